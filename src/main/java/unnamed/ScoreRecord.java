package unnamed;

public class ScoreRecord {
   public int level;
   public int score;
   public int lives;
   public boolean soundOn;
   public boolean hintsOn;
   public String playerName;
   public String mapName;
   public String saveTag;
}
