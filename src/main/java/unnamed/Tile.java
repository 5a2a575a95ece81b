/*
 * Describes one skill read from a stream; its description and icon are fetched from the server on
 * first use. The static requestTimes table blocks repeat info requests per key until cacheInfo
 * stores the reply text in infoCache, after which getDescription returns that text. Icons use
 * ItemInfo's request table and icon sprites, and a default icon is drawn until the real one
 * arrives.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Tile
{
  public int skillId;
  public boolean iconRequested;
  public int iconId;
  public String description;
  public String name;
  public short level;
  public byte skillLevel;
  public byte maxLevel;
  public byte category;
  public byte type;
  public boolean infoRequested = false;
  public static Hashtable requestTimes = new Hashtable();
  public static Hashtable infoCache = new Hashtable();
  
  public static int makeKey(int skillId, int skillLevel)
  {
    // Packs the level into the low 8 bits. Example: skillId 5 and level 3 give 5*256+3=1283.
    return skillId << 8 | skillLevel;
  }
  
  public static void requestInfo(int skillId, byte skillLevel)
    throws IOException
  {
    // One packet goes out per key. The entry stays until cacheInfo removes it, and the stored time
    // is never read here.
    if (requestTimes.get(new Integer(makeKey(skillId, skillLevel))) == null)
    {
      Packet pkt = new Packet((byte)21, (byte)97);
      pkt.writeInt(skillId);
      pkt.writeByte(skillLevel);
      
      AppState.sendPacket(pkt);
      
      requestTimes.put(new Integer(makeKey(skillId, skillLevel)), new Integer((int)System.currentTimeMillis()));
    }
  }
  
  public static void cacheInfo(int skillId, byte skillLevel, String desc)
  {
    int key = makeKey(skillId, skillLevel);
    requestTimes.remove(new Integer(key));
    infoCache.put(new Integer(key), desc);
  }
  
  public Tile() {}
  
  public Tile(int skillId, byte skillLevel)
  {
    this.name = "技能";
    this.level = 1;
    this.maxLevel = 1;
    this.skillId = skillId;
    this.skillLevel = skillLevel;
  }
  
  public String getDescription()
  {
    if (this.description != null) {
      return this.description;
    }
    // The text is not known yet: a request is made at most once per instance and per key, and a
    // placeholder is returned meanwhile.
    String cached = (String)infoCache.get(new Integer(makeKey(this.skillId, this.skillLevel)));
    if (cached == null)
    {
      try
      {
        requestDescription();
      }
      catch (Exception e) {}
      return "获取信息中...";
    }
    // The reply is kept on the instance, so later calls skip the table lookup.
    this.description = cached;
    return this.description;
  }
  
  public void drawIcon(Graphics g, int x, int y, int anchor)
  {
    Sprite2 sprite = (Sprite2)ItemInfo.itemIcons.get(new Integer(this.iconId));
    if (sprite == null)
    {
      try
      {
        requestIcon();
      }
      catch (Exception exception) {}
      // The default icon is drawn until the sprite appears in ItemInfo.itemIcons.
      UiHelper.defaultIconSprite.drawFrameAnchored(g, 0, x, y, 0, anchor);
    }
    else
    {
      sprite.drawFrameAnchored(g, 0, x, y, 0, anchor);
    }
  }
  
  private void requestIcon()
    throws IOException
  {
    // An iconId of -1 means there is no icon to request.
    if ((this.iconId != -1) && (!this.iconRequested))
    {
      if (ensureIcon(this.iconId)) {
        this.iconRequested = true;
      }
    }
  }
  
  public static boolean ensureIcon(int resId)
    throws IOException
  {
    if (ItemInfo.requestTimes.get(new Integer(resId)) == null)
    {
      Packet pkt = new Packet((byte)21, (byte)55);
      pkt.writeInt(resId);
      
      // The request is recorded only when sendPacket returns less than Integer.MAX_VALUE.
      // Otherwise false is returned, iconRequested stays unset and the next draw tries again.
      if (AppState.sendPacket(pkt) < Integer.MAX_VALUE) {
        ItemInfo.requestTimes.put(new Integer(resId), new Integer((int)System.currentTimeMillis()));
      } else {
        return false;
      }
      return true;
    }
    return true;
  }
  
  public void readFrom(DataInputStream input)
    throws IOException
  {
    this.skillId = input.readInt();
    this.type = input.readByte();
    this.skillLevel = input.readByte();
    this.level = input.readShort();
    this.category = input.readByte();
    this.iconId = input.readInt();
    this.name = input.readUTF();
    // The max level is only present in the stream when type is 0; for other types it keeps its
    // earlier value. A read error is passed on to the caller.
    if (this.type == 0) {
      this.maxLevel = input.readByte();
    }
  }
  
  private void requestDescription()
    throws IOException
  {
    if ((this.description == null) && (!this.infoRequested))
    {
      requestInfo(this.skillId, this.skillLevel);
      this.infoRequested = true;
    }
  }
}
