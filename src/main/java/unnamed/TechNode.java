/*
 * Reads a node id and its outgoing links, then runs a bounded depth-first search over nodes looked
 * up in BattleUi.itemTable to tell whether a target id can be reached.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

class TechNode {
    public short nodeId;
    public Vector links = new Vector();

    public void readFrom(DataInputStream stream)
            throws IOException {
        this.nodeId = stream.readShort();
        // The count is a signed short, so a negative value reads no links.
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            ShortRect link = new ShortRect();
            link.read(stream);
            this.links.addElement(link);
        }
    }

    /**
     * path holds the links on the current route. A link is skipped when its bottom is this node or
     * equals the left of any link on path. A call deeper than 12 returns false at its first
     * followable link, and its caller tries other links. On success path keeps the route;
     * otherwise each added link is removed again.
     */
    public boolean canReach(Vector path, int depth, short targetId) {
        if (this.nodeId == targetId) {
            return true;
        }
        for (int i = 0; i < this.links.size(); i++) {
            boolean skip = false;
            ShortRect link = (ShortRect) this.links.elementAt(i);
            if (link.bottom == this.nodeId)
                skip = true;
            for (int j = 0; j < path.size(); j++) {
                ShortRect existing = (ShortRect) path.elementAt(j);
                if (link.bottom == existing.left)
                    skip = true;
            }
            if (!skip) {
                path.addElement(link);
                TechNode next = BattleUi.itemTable.lookup(link.bottom);
                if (next != null) {
                    if (depth > 12) {
                        path.removeElement(link);
                        return false;
                    }
                    if (next.canReach(path, depth + 1, targetId)) {
                        return true;
                    }
                }
                path.removeElement(link);
            }
        }
        return false;
    }
}
