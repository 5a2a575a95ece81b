/*
 * Mutable holder of one record: level, id and exp as ints, two flags, and name, title and guild
 * strings.
 */
package unnamed;

public class ScoreRecord {
   public int level;
   public int id;
   public int exp;
   public boolean hasPet;
   public boolean hasMount;
   public String playerName;
   public String title;
   public String guild;
}
