/*
 * Holds nodes by their short id and asks the node for the player's current map whether a target
 * can be reached. select collects candidates while asking and records the target and offsets on
 * success. findEntry then picks the candidate that starts at the player's current map.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ItemTable {
    public short currentId;
    public Hashtable nodeTable = new Hashtable();
    public short offsetX;
    public short offsetY;
    public Vector candidates;

    public void register(TechNode node) {
        this.nodeTable.put(new Short(node.nodeId), node);
    }

    public TechNode lookup(short nodeId) {
        return (TechNode) this.nodeTable.get(new Short(nodeId));
    }

    /**
     * candidates is replaced on every call, even a failed one, while currentId and the offsets
     * change only on success.
     */
    public boolean select(short targetId, short offsetX, short offsetY) {
        this.candidates = new Vector();
        TechNode root = this.lookup(Game.player.mapId);
        if (root != null && root.canReach(this.candidates, 0, targetId)) {
            this.currentId = targetId;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            return true;
        }
        return false;
    }

    public ShortRect findEntry() {
        if (this.candidates == null) {
            return null;
        }
        for (int i = 0; i < this.candidates.size(); i++) {
            ShortRect rect = (ShortRect) this.candidates.elementAt(i);
            if (rect.left == Game.player.mapId) {
                return rect;
            }
        }
        return null;
    }

    /**
     * A count of zero or less reads nothing further; a repeated nodeId replaces the earlier node.
     */
    public void load(DataInputStream input) throws IOException {
        short count = input.readShort();
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            TechNode node = new TechNode();
            node.readFrom(input);
            this.register(node);
        }
    }
}
