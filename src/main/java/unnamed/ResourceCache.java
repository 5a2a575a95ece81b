/*
 * Shares decoded sprites and avatars by name through RefCounter entries in cache: a load either
 * builds the object from bytes given by GameScreen and stores it with a count of 1, or increments
 * the existing entry, and release decrements and removes at zero. Animations are requested from
 * the server by numeric id: loadAnimation sends a packet and records a pending entry in locks, and
 * registerName later maps the id to a name and clears that entry. markUsed stamps names with a
 * rising counter, which evictLeastUsed uses to drop all but the 15 most recent names and their
 * listed companion files from GameScreen's caches.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ResourceCache {
  private static Hashtable cache = new Hashtable();
  private static Hashtable locks = new Hashtable();
  private static Hashtable nameById = new Hashtable();
  private static Hashtable useCounts = new Hashtable();
  private static int useCounter = 0;

  public static boolean isCacheFull() {
    // More than 120 entries counts as full; loadAnimation then reports success without loading
    // anything.
    return cache.size() > 120;
  }

  public static Sprite2 loadSprite(String name) {
    return loadImageSized(name, -1, -1, true);
  }

  public static Sprite2 loadImage(String name, boolean loadFlag) {
    return loadImageSized(name, -1, -1, loadFlag);
  }

  /**
   * The name is the cache key as given; a leading "/" is added only to the path passed to
   * GameScreen.
   */
  public static Avatar loadResource(String name, boolean loadFlag, boolean avatarFlag) {
    RefCounter entry = (RefCounter)cache.get(name);

    if (entry == null) {
      String path = name;

      if (!name.startsWith("/")) {
        path = new StringBuffer().append("/").append(path).toString();
      }
      byte[] data = GameScreen.loadResource(path, loadFlag, false);

      if (data == null) {
        return null;
      }

      Avatar avatar = new Avatar(data, avatarFlag);
      RefCounter newEntry = new RefCounter();
      newEntry.owner = avatar;
      avatar.key = name;
      newEntry.increment();
      cache.put(name, newEntry);
      return avatar;
    }
    // A hit returns the shared object and raises its count, so each load needs a matching release.
    entry.increment();

    return (Avatar)entry.owner;
  }

  public static Sprite2 loadImageSized(String name, int width, int height, boolean loadFlag) {
    RefCounter entry = (RefCounter)cache.get(name);

    if (entry == null) {
      // Unlike loadResource, "/" is always prepended here.
      byte[] data = GameScreen.loadResource(new StringBuffer().append("/").append(name).toString(), loadFlag, false);

      if (data == null)
        return null;

      Sprite2 sprite;
      // A width of -1 builds the sprite at the size given by its data.
      if (width == -1) {
        sprite = new Sprite2(data);
      } else {
        sprite = new Sprite2(data, width, height);
      }
      RefCounter newEntry = new RefCounter();
      newEntry.owner = sprite;
      sprite.name = name;
      newEntry.increment();
      cache.put(name, newEntry);
      return sprite;
    }
    entry.increment();

    return (Sprite2)entry.owner;
  }

  public static Avatar loadData(String name, boolean avatarFlag) {
    RefCounter entry = (RefCounter)cache.get(name);

    if (entry == null) {
      String path = name;

      if (!name.startsWith("/")) {
        path = new StringBuffer().append("/").append(path).toString();
      }
      // Same as loadResource except that bytes come from GameScreen.loadData.
      byte[] data = GameScreen.loadData(path, false);

      if (data == null) {
        return null;
      }

      Avatar avatar = new Avatar(data, avatarFlag);
      RefCounter newEntry = new RefCounter();
      newEntry.owner = avatar;
      avatar.key = name;

      newEntry.increment();
      cache.put(name, newEntry);

      return avatar;
    }
    entry.increment();

    return (Avatar)entry.owner;
  }

  public static void markUsed(String name)
  {
    // Each call gets a higher stamp than any before, and put replaces the old one, so a larger
    // stamp means more recent use.
    useCounter++;
    Integer stamp = new Integer(useCounter);
    useCounts.put(name, stamp);
  }

  public static void release(String name) {
    if (name == null)
    {
      return;
    }Object cached = cache.get(name);

    if (cached == null)
    {
      return;
    }RefCounter entry = (RefCounter)cached;
    // Removal happens once the count reaches zero; later releases of that name find no entry and
    // return early.
    if ((entry != null) && (entry.decrement() <= 0))
    {
      cache.remove(name);
    }
  }

  public static void registerName(int id, String name)
  {
    synchronized (locks) {
      nameById.put(new Integer(id), name);

      markUsed(name);

      Vector waiting = (Vector)locks.get(new Integer(id));

      waiting = null;
      // Clearing the pending entry stops loadAnimation from returning false for this id.
      locks.remove(new Integer(id));
    }
  }

  public static boolean loadAnimation(int id, TileHitScanner scanner)
  {
    // When the cache is full, true is returned without loading.
    if (isCacheFull())
    {
      return true;
    }Object cached = nameById.get(new Integer(id));

    // A known name the scanner accepts counts as loaded and has its stamp refreshed.
    if (cached != null) {
      String name = (String)cached;

      if (scanner.accepts(name)) {
        markUsed(name);

        return true;
      }
    }

    synchronized (locks) {
      cached = locks.get(new Integer(id));

      // A request already pending for this id returns false without sending again.
      if (cached != null) {
        return false;
      }
    }
    // Also accepts the default file name "ani-<id>-ani.act" before asking the server.
    if (scanner.accepts(new StringBuffer().append("ani-").append(Integer.toString(id)).append("-ani.act").toString())) {
      return true;
    }

    try
    {
      // The pending entry is stored only after sending succeeds, so after an IOException the next
      // call tries again.
      Packet packet = new Packet((byte) 20, (byte) 20);
      packet.writeInt(id);
      AppState.sendPacket(packet);
      packet = null;

      Vector waiting = new Vector();
      waiting.addElement(scanner);
      locks.put(new Integer(id), waiting);
      waiting = null;
    }
    catch (IOException e) {
    }
    return false;
  }

  public static void evictLeastUsed()
  {
    int i = 0;
    Enumeration keys = useCounts.keys();
    Vector nameList = new Vector();
    Vector countList = new Vector();
    while (keys.hasMoreElements()) {
      String str = (String)keys.nextElement();
      nameList.addElement(str);

      countList.addElement(useCounts.get(str));
      i++;
    }
    keys = null;

    // Fewer than 24 stamped names evicts nothing; with 30, the 15 oldest are dropped.
    if (i < 24)
    {
      nameList = null;
      countList = null;
      return;
    }
    String[] names = new String[i];
    Integer[] counts = new Integer[i];

    for (int j = 0; j < i; j++) {
      names[j] = ((String)nameList.elementAt(j));
      counts[j] = ((Integer)countList.elementAt(j));
    }
    nameList = null;
    countList = null;

    // most recently used first
    for (int k = 0; k < i; k++) {
      for (int m = k + 1; m < i; m++) {
        if (counts[m].intValue() > counts[k].intValue()) {
          String swapName = names[m];
          names[m] = names[k];
          names[k] = swapName;
          Integer swapCount = counts[m];
          counts[m] = counts[k];
          counts[k] = swapCount;
        }
      }
    }
    // everything past the 15 most recent entries is dropped
    for (int k = 15; k < i; k++) {
      // Finds an id mapped to this name, then removes the name from both tables and GameScreen's
      // cache.
      keys = nameById.keys();

      while (keys.hasMoreElements()) {
        Integer id = (Integer)keys.nextElement();
        String name = (String)nameById.get(id);

        if (name.equals(names[k])) {
          nameById.remove(id);
          useCounts.remove(name);
          name = names[k];

          if (!names[k].startsWith("/")) {
            name = new StringBuffer().append("/").append(name).toString();
          }

          GameScreen.removeCached(name);

          // "<name>.res" holds a comma-separated list of companion files; each non-empty part
          // ending in a comma is evicted, e.g. "a,b," removes a and b, and then the list itself is
          // removed.
          String resList = new StringBuffer().append(name).append(".res").toString();
          String entries = (String)GameScreen.resourceCache.get(resList);
          int start = 0;
          while (true) {
            int comma = entries.indexOf(44, start);
            if (comma < start) {
              break;
            }
            String part = entries.substring(start, comma);
            if (part.length() > 0)
              GameScreen.removeCached(part);
            start = comma + 1;
          }
          GameScreen.removeCached(resList);
          // Stops at the first matching id, so one id is removed per name.
          break;
        }
      }
    }
    keys = null;
    names = null;
    counts = null;
  }
}
