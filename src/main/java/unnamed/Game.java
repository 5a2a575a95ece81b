/*
 * Holds the application-wide static objects together with a string-keyed Hashtable of settings.
 * initPlatformInfo fills the table with the platform strings and with a channel number read from a
 * bundled resource. Its getters return 0 or "" when a key is absent.
 */
package unnamed;

import com.melmelix.crown.CrownMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Game
{
  private static Hashtable values = new Hashtable();
  public static String hogVersion = "2.11-CHANNEL103";
  public static String appVersion = "2.11";
  public static String platformModel = "N81";
  public static String sdkFlag = "1";
  public static int channelId = 0;
  public static int serverIndex = 1;
  public static ScoreRecord playerInfo = new ScoreRecord();
  public static GameRole player = new GameRole();
  public static SlotList slotList = new SlotList();
  public static boolean loaded = false;
  
  public static Object getValue(String key)
  {
    return values.get(key);
  }
  
  public static int getInt(String key)
  {
    // Any value stored under the key must be an Integer (putInt stores one). A value of another
    // type stored through putValue would throw ClassCastException here.
    return 
      values.containsKey(key) ? ((Integer)values.get(key)).intValue() : 0;
  }
  
  public static String getString(String key)
  {
    return 
      values.containsKey(key) ? (String)values.get(key) : "";
  }
  
  public static int readChannel()
  {
    // Stays -1 when the resource is absent or holds fewer than four bytes, because the readInt
    // failure is swallowed.
    int result = -1;
    InputStream is = CrownMIDlet.getResource("/channel");
    DataInputStream dis;
    if (is != null)
    {
      dis = new DataInputStream(is);
      try
      {
        result = dis.readInt();
      }
      catch (IOException e) {}
      finally
      {
        try
        {
          dis.close();
        }
        catch (IOException e) {}
      }
    }
    return result;
  }
  
  /**
   * First-paint set-up (GameScreen.initLayout): the platform values the scripts read.
   * AppState.startSession makes the player of the session.
   */
  public static void initGame()
  {
    initPlatformInfo();
  }
  
  public static void initPlatformInfo()
  {
    putValue("hogModel", platformModel);
    putValue("hogVersion", hogVersion);
    putValue("ver", appVersion);
    // channelId is kept in the field and in the table, so a missing resource stores -1 in both.
    channelId = readChannel();
    putInt("channelSubId", channelId);
  }
  
  public static void putInt(String key, int value)
  {
    values.put(key, new Integer(value));
  }
  
  public static void putValue(String key, Object value)
  {
    values.put(key, value);
  }
}
