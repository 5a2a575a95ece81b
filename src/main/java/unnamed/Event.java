/*
 * Acts as a container Component that collects children in a Vector, freezes them into an array in
 * finishLayout, then positions, paints and shows them. Focus is one static Component shared by
 * every container, and setFocus moves the selected flag with it. The focus methods step through a
 * row grid that callers build with setRowCount, setRowSize and setCell. They return the neighbour
 * without focusing it, leaving that to the caller.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Event extends Component {
    private Component[] children2 = new Component[0];
    private Vector pendingChildren = new Vector();
    private Listener layout;
    private boolean laidOut;

    protected static Component focused;

    protected byte alignment;

    private Component[][] grid;
    private ViewManager host;
    private boolean visible2 = true;

    /**
     * The parent is set even when the child is already present; children must be added before
     * finishLayout, which discards the pending list.
     */
    public void addChild(Component child) {
        child.parent = this;
        if (indexOf(child) == -1) {
            pendingChildren.addElement(child);
        }
    }

    /**
     * Searches the pending list before layout and the fixed array after it, so an index refers to
     * different storage in the two phases.
     */
    public int indexOf(Component c) {
        if (laidOut) {
            for (int i = 0; i < children2.length; ++i) {
                if (children2[i] == c) {
                    return i;
                }
            }
        } else {
            int count = pendingChildren.size();
            for (int i = 0; i < count; ++i) {
                if (pendingChildren.elementAt(i) == c) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Order matters: children are fixed first, then onEnter lays out this container, then nested
     * Event children are finished in reverse order, so each child is already offset before its own
     * children are placed. laidOut is set last, and paintChildren draws nothing until then.
     */
    public void finishLayout() {
        int size = pendingChildren.size();
        children2 = new Component[size];
        pendingChildren.copyInto(children2);
        pendingChildren.removeAllElements();
        pendingChildren = null;

        onEnter();

        for (int i = size - 1; i >= 0; --i) {
            if (children2[i] instanceof Event) {
                ((Event) children2[i]).finishLayout();
            }
        }

        laidOut = true;
    }

    /**
     * Passing null clears the focus, and the previously focused component loses its selected flag
     * either way.
     */
    public static void setFocus(Component focus) {
        if (Event.focused != null) {
            Event.focused.selected = false;
        }
        Event.focused = focus;
        if (Event.focused != null) {
            Event.focused.selected = true;
        }
    }

    public void setRowCount(int rowCount) {
        // Rows stay null until setRowSize sizes them; findFocusPosition and the focus methods
        // assume every row is sized.
        grid = new Component[rowCount][];
    }

    public void setRowSize(int index, int size) {
        if (index < 0 || index >= grid.length) {
            return;
        }
        grid[index] = new Component[size];
    }

    public void setCell(Component cell, int row, int col) {
        if (row < 0 || row >= grid.length
                || col < 0 || col >= grid[row].length) {
            return;
        }

        grid[row][col] = cell;
    }

    /**
     * Returns {row, col} of the shared focused component in this grid, or {-1, -1} when it is
     * absent or no grid exists.
     */
    public int[] findFocusPosition() {
        int[] retPos = new int[2];
        retPos[0] = -1;
        retPos[1] = -1;

        if (grid != null && focused != null) {
            for (int row = 0; row < grid.length; ++row) {
                for (int col = 0; col < grid[row].length; ++col) {
                    if (grid[row][col] == focused) {
                        retPos[0] = row;
                        retPos[1] = col;
                        return retPos;
                    }
                }
            }
        }

        return retPos;
    }

    public Component focusPrevious() {
        if (focused == null) {
            if (grid != null) {
                // With nothing focused, the previous item is the last cell of the last row.
                int row = grid.length;
                if (row != 0) {
                    int col = grid[row - 1].length;
                    if (col != 0) {
                        return grid[row - 1][col - 1];
                    }
                }
            }

        } else {
            int[] pos = findFocusPosition();
            if (pos[0] != -1 && pos[1] != -1) {
                // Vertical moves always land on column 0 of the adjacent row; past the first or
                // last row the result is null.
                int focusRow = pos[0] - 1;
                if (focusRow >= 0) {
                    return grid[focusRow][0];
                }
            }
        }

        return null;
    }

    public Component focusNext() {
        if (focused == null) {
            if (grid != null) {
                return grid[0][0];
            }

        } else {
            int[] pos = findFocusPosition();
            if (pos[0] != -1 && pos[1] != -1) {
                int focusRow = pos[0] + 1;
                if (focusRow < grid.length) {
                    return grid[focusRow][0];
                }
            }
        }

        return null;
    }

    public Component focusLeft() {
        int[] pos = findFocusPosition();
        if (pos[0] != -1 && pos[1] != -1) {
            int focusCol = pos[1] - 1;
            if (focusCol >= 0) {
                return grid[pos[0]][focusCol];
            }
        }

        return null;
    }

    public Component focusRight() {
        int[] pos = findFocusPosition();
        if (pos[0] != -1 && pos[1] != -1) {
            int focusCol = pos[1] + 1;
            if (focusCol < grid[pos[0]].length) {
                return grid[pos[0]][focusCol];
            }
        }

        return null;
    }

    public void onEnter() {
        if (layout == null) {
            positionChildren();
        } else {
            layout.onEvent(this);
        }
    }

    /**
     * Adds this container's position to each child's own x and y, so a container at (10, 20) moves
     * a child at (5, 5) to (15, 25). Children with a null parent are skipped.
     */
    public void positionChildren() {
        for (int i = children2.length - 1; i >= 0; --i) {
            if (children2[i].parent == null) {
                continue;
            }

            children2[i].setPosition(
                    this.x + children2[i].x,
                    this.y + children2[i].y);
        }
    }

    public void paint(Graphics g) {
        paintChildren(g);
    }

    public void paintChildren(Graphics g) {
        if (laidOut == false) {
            return;
        }

        if (this.children2 == null) {
            return;
        }

        int length = this.children2.length;
        // Children are painted in array order, so later ones appear on top.
        for (int i = 0; i < length; ++i) {
            this.children2[i].paint(g);
        }
    }

    public void onShow() {
        if (this.children2 == null) {
            return;
        }

        for (int i = this.children2.length - 1; i >= 0; --i) {
            // Only children that are both visible and selected get onShow.
            if (this.children2[i].isVisible() && this.children2[i].selected) {
                this.children2[i].onShow();
            }
        }
    }

    public void handleKey(int key) {
        return;
    }

    public void setHost(ViewManager host) {
        this.host = host;
    }

    public Component getFocused() {
        return Event.focused;
    }

    public boolean isVisible2() {
        return visible2;
    }

    public void setVisible2(boolean visible2) {
        this.visible2 = visible2;
    }
}
