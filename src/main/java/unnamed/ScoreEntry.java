/*
 * Score record. compareScore returns -1 when this score is higher and 1 otherwise, so a tie never
 * yields 0.
 */
package unnamed;

public class ScoreEntry {
    public int id;
    public String name;
    public int score;
    public byte rank;

    public int compareScore(ScoreEntry other) {
        if (other.score >= this.score) {
            return 1;
        } else if (other.score < this.score) {
            return -1;
        } else {
            return 0;
        }
    }
}
