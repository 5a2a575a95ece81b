/*
 * Holds a timed entry read from a stream, made of a label, a count, a rate and two millisecond
 * values. type selects the behaviour: type 1 keeps the total fixed, other types let tick count
 * remainingMillis down by wall-clock time, and formatTime shows that value as hours:minutes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Fields: type (byte), label (String), count (int), rate (double),
 *         totalMillis (long), remainingMillis (long)
 */
public class TimeLimit {
    public byte type; // 1 shows totalMillis, otherwise remainingMillis counts down
    public String label;
    public int count;
    public double rate;
    public long totalMillis;
    public long remainingMillis;
    /**
     * Set at construction and by each tick; readFrom leaves it, so the first tick after reading
     * subtracts the time since construction.
     */
    public long lastTickMillis;

    public TimeLimit() {
        this.lastTickMillis = System.currentTimeMillis();
    }

    public void tick() {
        if (this.type == 1) {
            return;
        }
        // Subtracts the wall time since the last tick; the remaining time can go below zero.
        this.remainingMillis -= System.currentTimeMillis() - this.lastTickMillis;
        this.lastTickMillis = System.currentTimeMillis();
    }

    /**
     * Types 1 and 2 each get their own value, and every other type shares a third; getShadowColor
     * follows the same split.
     */
    public int getColor() {
        if (this.type == 1) {
            return 16729381;
        } else if (this.type == 2) {
            return 3373055;
        } else {
            return 16768886;
        }
    }

    public int getShadowColor() {
        if (this.type == 1) {
            return 4530722;
        } else if (this.type == 2) {
            return 1122867;
        } else {
            return 0;
        }
    }

    public String formatTime() {
        if (this.type == 1) {
            return String.valueOf(this.totalMillis);
        } else {
            // Rounds up to the next minute, e.g. 125000 ms gives 2+1 = 3, so "0:03"; 3600000 ms
            // gives 61, so "1:01".
            int totalMin = (int) (this.remainingMillis / 1000L / 60L) + 1;
            int min = totalMin % 60;
            int hours = totalMin / 60;
            String minStr = String.valueOf(min);
            if (minStr.length() < 2) {
                minStr = new StringBuffer().append("0").append(minStr).toString();
            }
            return new StringBuffer().append(hours).append(":").append(minStr).toString();
        }
    }

    /**
     * Reads in wire order; lastTickMillis is not read.
     */
    public void readFrom(DataInputStream in) throws IOException {
        this.type = in.readByte();
        this.label = in.readUTF();
        this.count = in.readInt();
        this.rate = in.readDouble();
        this.totalMillis = in.readLong();
        this.remainingMillis = in.readLong();
    }
}
