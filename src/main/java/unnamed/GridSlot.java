/*
 * Holds one grid entry: a payload object tagged with a numeric type and group, a start index, and
 * a slot. The constructor sets both start and origin to srcItem, and slot stays 0 until setSlot is
 * called. For type 3, getStackCount casts the payload to PagedText and returns its line count;
 * every other type counts as 1.
 */
package unnamed;

public class GridSlot {
    private int start;
    private int slot;
    private int origin;
    private Object data;
    public boolean enabled = true;
    private int group;
    private int type;

    public GridSlot(final int srcItem, final int type, final Object data, final int group) {
        this.data = data;
        this.type = type;
        this.group = group;
        origin = srcItem;
        start = srcItem;
    }

    public int getGroup() {
        return group;
    }

    public Object getData() {
        return data;
    }

    public int getStackCount() {
        // A type-3 entry whose payload is not a PagedText throws ClassCastException here.
        return (type == 3) ? ((PagedText) data).getLineCount() : 1;
    }

    public int getSlot() {
        return slot;
    }

    public int getStart() {
        return start;
    }

    public int getType() {
        return type;
    }

    public void setData(final Object data) {
        this.data = data;
    }

    public void setSlot(final int slot) {
        this.slot = slot;
    }

    public void setStart(final int start) {
        this.start = start;
    }

    public void setOrigin(final int origin) {
        this.origin = origin;
    }

    public void setType(final int type) {
        this.type = type;
    }
}
