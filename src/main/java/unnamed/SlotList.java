/*
 * Tracks one current actor plus two lists of other actors, sorted by level: 1 goes to activeItems
 * and 0 to inactiveItems. Packets fill the lists (loadEntries), move an actor between them
 * (applyUpdate) and remove actors (removeEntries). Each actor's layer follows its place and
 * becomes -1, with its path dropped, once removed. When the local player leaves the active side,
 * its saved position is copied from the current actor and it is set to state 4.
 */
package unnamed;

import java.util.Vector;

public class SlotList {
    public static boolean enabled;
    public Vector activeItems = new Vector();
    public Vector inactiveItems = new Vector();
    /**
     * current is the first entry of a type 1 or 2 list and sits in neither vector; currentIndex
     * comes straight from the packet, and hasCurrent needs both.
     */
    public GameActor current;
    public int currentIndex = -1;

    public void addActive(GameActor a) {
        synchronized (this.activeItems) {
            this.activeItems.addElement(a);
        }
    }

    public void addInactive(GameActor a) {
        synchronized (this.inactiveItems) {
            this.inactiveItems.addElement(a);
        }
    }

    /**
     * Reads a byte list type, an int index, then parallel id, name, level and short arrays,
     * expected to match ids in length. Type 2 replaces the lists; other types add to them. Units
     * known to BattleUi.getUnit are reused as they are, while unknown ids become new Person
     * objects built from the packet.
     */
    public void loadEntries(Packet pkt) {
        byte listType = pkt.readByte();
        this.currentIndex = pkt.readInt();
        int[] ids = pkt.readIntArray();
        String[] names = pkt.readStringArray();
        int[] levels = pkt.readIntArray();
        short[] sizes = pkt.readShortArray();
        Person entry = null;

        if (listType == 2) {
            this.inactiveItems.removeAllElements();
            this.activeItems.removeAllElements();
        }

        for (int i = 0; i < ids.length; i++) {
            GameActor a = BattleUi.getUnit(ids[i]);
            if (a == null) {
                entry = new Person();
                a = entry;
                entry.id = ids[i];
                entry.name = names[i];
                entry.layer = (byte) levels[i];
                entry.mapId = sizes[i];
            }

            // For types 1 and 2 the first entry becomes current instead of joining a list.
            if (i == 0 && (listType == 1 || listType == 2)) {
                this.current = a;
                a.layer = (byte) levels[i];
            } else {
                this.assign(a, levels[i]);
                a.layer = (byte) levels[i];
            }
        }

        entry = null;
    }

    /**
     * Levels other than 0 or 1 leave the actor in neither list.
     */
    public void assign(GameActor a, int level) {
        switch (level) {
            case 1:
                this.addActive(a);
                break;
            case 0:
                this.addInactive(a);
        }
    }

    /**
     * The active list is searched first, and only the first match is removed.
     */
    public void removeById(int id) {
        int n = this.activeItems.size();
        GameActor a = null;

        int i;
        for (i = 0; i < n; i++) {
            a = (GameActor) this.activeItems.elementAt(i);
            if (a.id == id) {
                this.activeItems.removeElementAt(i);
                a.layer = -1;
                a.path = null;
                a = null;
                return;
            }
        }

        n = this.inactiveItems.size();
        a = null;

        for (i = 0; i < n; i++) {
            a = (GameActor) this.inactiveItems.elementAt(i);
            if (a.id == id) {
                this.inactiveItems.removeElementAt(i);
                a.layer = -1;
                a.path = null;
                a = null;
                return;
            }
        }

        a = null;
    }

    /**
     * Lookup order is current, then active, then inactive.
     */
    public GameActor findById(int id) {
        if (this.current != null && id == this.current.id) {
            return this.current;
        } else {
            int n = this.activeItems.size();

            GameActor a = null;
            int i;
            for (i = 0; i < n; i++) {
                a = (GameActor) this.activeItems.elementAt(i);
                if (a.id == id) {
                    return a;
                }
            }

            a = null;
            n = this.inactiveItems.size();
            a = null;

            for (i = 0; i < n; i++) {
                a = (GameActor) this.inactiveItems.elementAt(i);
                if (a.id == id) {
                    return a;
                }
            }

            a = null;
            return null;
        }
    }

    public void clearAll() {
        boolean local = false;
        // Checked before the loops, which set every listed actor's layer to -1, the player's
        // included; when true, current must be set because its position is copied.
        if (Game.player.layer == 1) {
            local = true;
        }

        GameActor a = null;
        int n = this.activeItems.size();

        int i;
        for (i = 0; i < n; i++) {
            a = (GameActor) this.activeItems.elementAt(i);
            a.layer = -1;
            a.path = null;
            a = null;
        }

        this.activeItems.removeAllElements();
        n = this.inactiveItems.size();

        for (i = 0; i < n; i++) {
            a = (GameActor) this.inactiveItems.elementAt(i);
            a.layer = -1;
            a.path = null;
            a = null;
        }

        this.inactiveItems.removeAllElements();
        if (local) {
            Game.player.savedX = this.current.posX;
            Game.player.savedY = this.current.posY;
            Game.player.setState((byte) 4);
        }

        this.reset();
    }

    /**
     * Inactive actors keep their paths.
     */
    public void clearLinks() {
        if (this.current != null) {
            this.current.path = null;
        }

        int n = this.activeItems.size();

        for (int i = 0; i < n; i++) {
            ((GameActor) this.activeItems.elementAt(i)).path = null;
        }

    }

    /**
     * Fresh vectors replace the old ones, so anything still holding the old vectors sees them
     * empty.
     */
    public void reset() {
        this.currentIndex = -1;
        this.current = null;
        this.activeItems.removeAllElements();
        this.inactiveItems.removeAllElements();
        this.activeItems = new Vector();
        this.inactiveItems = new Vector();
    }

    /**
     * Reads the target id and new level; an unknown id consumes both ints and changes nothing. The
     * layer always takes the new value, but an actor moves only if it was in the source list, so
     * current is relabelled without moving. Any level other than 1 counts as inactive.
     */
    public void applyUpdate(Packet pkt) {
        int targetId = pkt.readInt();
        int newLevel = pkt.readInt();
        GameActor a = this.findById(targetId);
        if (a != null) {
            a.layer = (byte) newLevel;
            if (a.layer == 1) {
                // Each branch locks only the list it removes from.
                synchronized (this.inactiveItems) {
                    if (this.inactiveItems.removeElement(a)) {
                        this.activeItems.addElement(a);
                    }
                }
            } else {
                synchronized (this.activeItems) {
                    if (this.activeItems.removeElement(a)) {
                        this.inactiveItems.addElement(a);
                        a.path = null;
                        a.setState((byte) 0);
                        if (a == Game.player) {
                            a.savedX = this.current.posX;
                            a.savedY = this.current.posY;
                            a.setState((byte) 4);
                        }
                    }
                }
            }

        }
    }

    /**
     * current leads to the first active actor; otherwise the result is the actor after a same-id
     * match. Example: active A, B, C gives C for B, and null for C or for an unlisted actor.
     */
    public GameActor nextOf(GameActor a) {
        int n = this.activeItems.size();
        if (a == this.current && n > 0) {
            return (GameActor) this.activeItems.elementAt(0);
        } else {
            GameActor b = null;

            for (int i = 0; i < n; i++) {
                b = (GameActor) this.activeItems.elementAt(i);
                if (b.id == a.id && i < n - 1) {
                    b = null;
                    return (GameActor) this.activeItems.elementAt(i + 1);
                }
            }

            b = null;
            return null;
        }
    }

    public boolean hasCurrent() {
        return this.current != null && this.currentIndex != -1;
    }

    /**
     * Type 1 clears everything and ignores the ids it read; other types remove each id in turn.
     */
    public void removeEntries(Packet pkt) {
        byte subType = pkt.readByte();
        int[] ids = pkt.readIntArray();
        if (subType == 1) {
            this.current.layer = -1;
            this.clearAll();
        } else {
            for (int i = 0; i < ids.length; i++) {
                // Computed before removeById, which resets the player's layer to -1.
                boolean local = ids[i] == Game.player.id && Game.player.layer == 1;
                this.removeById(ids[i]);
                if (local) {
                    Game.player.savedX = this.current.posX;
                    Game.player.savedY = this.current.posY;
                    Game.player.setState((byte) 4);
                }
            }
        }

        ids = null;
    }
}
