/*
 * Holds one item's data as read from a packet, and renders the item's icon and a wrapped tooltip.
 * The tooltip text is built from the name, the description and requirement checks against
 * Game.player. Icons and descriptions that are not yet on hand are requested from the server once
 * each, and static tables record pending requests and store the replies. cacheIcon files a reply
 * under the icon id, and cacheName files it under a 64-bit key built from idHigh and idLow. Until
 * a reply is cached, drawing uses a default sprite and getDescription returns a fixed message;
 * setLayout must run before drawTooltip.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class ItemInfo {

    // Static caches
    public static Hashtable requestTimes = new Hashtable();
    /**
     * requestTimes maps icon id to request time and this table maps the 64-bit item key to request
     * time, both as truncated int millis; an entry marks a request in flight and blocks repeats
     * until cacheIcon or cacheName removes it.
     */
    public static Hashtable requestTimesByKey = new Hashtable();
    /**
     * Icon id (Integer) to Sprite2, filled by cacheIcon and read by both draw methods.
     */
    public static Hashtable itemIcons = new Hashtable();
    public static Hashtable unusedTable = new Hashtable();
    /**
     * 64-bit item key (Long) to text; getDescription adopts this text as the description once it
     * arrives.
     */
    public static Hashtable itemNames = new Hashtable();

    // --- Fields ---
    public byte kind;
    public byte subKind;
    public byte pad;
    public byte extraKind;
    public byte bindType;
    public byte flagsByte;
    public byte grade;
    public byte slot;
    public byte quality;
    public byte sortOrder;
    /**
     * setLayout sets 16 and drawTooltip switches to 32 when it flips the box above the point; the
     * value stays 32 until setLayout runs again, and only 16 adds the 10 px text offset.
     */
    public int arrowStyle;
    /**
     * Horizontal offset used when centring the tooltip; prepareLayout turns -1 into 10.
     */
    public int padding;
    public int value;
    public int iconId;
    public int reserved;
    /**
     * Any nonzero value makes getDescription drop the description and requirement lines.
     */
    public int showMore = 0;
    public int price;
    public int sellPrice;

    /**
     * idHigh and idLow together form the 64-bit key used by the request and name tables.
     */
    public int idHigh;
    public int idLow;
    /**
     * Computed by prepareLayout from the wrapped text.
     */
    public int tooltipWidth;
    public int tooltipHeight;
    /**
     * maxWidth, maxHeight, anchorX and anchorY are the bounds set by setLayout that keep the
     * tooltip inside its area.
     */
    public int maxWidth;
    public int maxHeight;
    public int anchorX;
    public int anchorY;
    public byte bindFlag;
    public byte tier;

    public int stack;
    public int equipPos;
    public int sellPos;
    public int bagPos;
    public String name;
    public String description;
    public String extraText;

    public short flags;
    public short extraFlags;
    public short requiredLevel;
    public short requiredClass;
    public short requiredCamp;

    /**
     * iconRequested is set only after a send succeeds; descriptionRequested is set after the first
     * request attempt.
     */
    public boolean iconRequested;
    public boolean descriptionRequested;

    public PagedText tooltip;

    // Values the scripts set and read on an item; no packet in this client carries them.
    public int starLevel;
    public int refineLevel;
    public byte slotFlag;
    public int expireTime;
    public int gemCount;
    public int useCount;
    public int cooldown;

    /**
     * Filled only when readFrom meets the -1 marker; otherwise left as it was.
     */
    public Attribute[] attributes;

    // --- Instance methods ---

    public ItemInfo() {
        extraText = "";
        iconRequested = false;
        descriptionRequested = false;
        tooltip = null;
        equipPos = -1;
        sellPos = -1;
        bagPos = -1;
    }

    /**
     * Copies identity, display and position fields but not flags, requirements, prices or
     * attributes, so the copy shows no requirement lines and needs setLayout before drawTooltip.
     */
    public ItemInfo(ItemInfo other) {
        extraText = "";
        iconRequested = false;
        descriptionRequested = false;
        tooltip = null;
        equipPos = -1;
        sellPos = -1;
        bagPos = -1;
        this.idHigh = other.idHigh;
        this.kind = other.kind;
        this.name = other.name;
        this.quality = other.quality;
        this.sortOrder = other.sortOrder;
        this.bindType = other.bindType;
        this.flagsByte = other.flagsByte;
        this.extraText = other.extraText;
        this.description = other.description;
        this.iconId = other.iconId;
        this.idLow = other.idLow;
        this.grade = other.grade;
        this.tier = other.tier;
        this.stack = other.stack;
        this.sellPos = other.sellPos;
        this.bagPos = other.bagPos;
        this.equipPos = other.equipPos;
    }

    public boolean isEquippable() {
        return (flagsByte & 1) != 0;
    }

    public boolean isStackable() {
        return (flagsByte & 2) != 0;
    }

    public boolean isDisabled() {
        return (flags & 64) != 0;
    }

    public boolean isVisible() {
        return (flags & 1) != 0;
    }

    /**
     * Bit 4 wins over bit 16; otherwise flags is returned with bit 64 cleared, e.g. 0x14 gives 4
     * and 0x41 gives 1.
     */
    public int getCategory() {
        if ((flags & 4) != 0) {
            return 4;
        }
        if ((flags & 16) != 0) {
            return 16;
        }
        return flags & 0xFFFFFFBF;
    }

    /**
     * A missing sprite triggers a one-time request, ignoring errors, and frame 0 of the default
     * sprite is drawn meanwhile.
     */
    public void drawIcon(Graphics g, int x, int y, int alignment) {
        Integer key = new Integer(iconId);
        Sprite2 sprite = (Sprite2) itemIcons.get(key);
        if (sprite == null) {
            try {
                requestIconIfNeeded();
            } catch (Exception e) {
            }
            UiHelper.defaultIconSprite.drawFrameAnchored(g, 0, x, y, 0, alignment);
        } else {
            sprite.drawFrameAnchored(g, 0, x, y, 0, alignment);
        }
    }

    public void drawTooltip(Graphics g, int srcX, int srcY) {
        int x = srcX;
        int y = srcY;
        // If the box would pass the bottom bound, it is placed above the point with a 20 px gap,
        // and the arrow style changes.
        if (srcY + tooltipHeight > anchorY + maxHeight) {
            y = srcY - (tooltipHeight + 20);
            arrowStyle = 32;
        }
        // Centring applies only when the box is narrower than the bound, e.g. padding 10 and width
        // 100 give 10-100+50+6 = -34; with srcX 20 and anchorX 0, shiftedX is -14, which is pushed
        // right to 0.
        if (tooltipWidth < maxWidth) {
            int centered = padding - tooltipWidth + (tooltipWidth >> 1) + 6;
            int shiftedX = srcX + centered;
            if (shiftedX + tooltipWidth > anchorX + maxWidth) {
                int overflow = shiftedX + tooltipWidth - (anchorX + maxWidth);
                x = shiftedX - overflow;
                centered -= overflow;
            } else if (shiftedX < anchorX) {
                int excess = anchorX - shiftedX;
                x = shiftedX + excess;
                centered += excess;
            } else {
                x = shiftedX;
            }
        }
        // Keeps the box at least 5 px from the left and top edges.
        if (x <= 5) {
            x = 5;
        }
        if (y <= 5) {
            y = 5;
        }
        BaseWidget.drawAlignedFrame(g, x, y, tooltipWidth, tooltipHeight, 991291, 15984063, 13411183, arrowStyle);
        int yOff = 0;
        if (arrowStyle == 16) {
            yOff = 10;
        }
        if (tooltip != null) {
            tooltip.drawWithShadow(g, x + 4, y + yOff, 4068355, 12762787, true);
        }
    }

    public String getDescription() {
        if (description == null) {
            // E.g. idHigh 1 and idLow 2 give key 4294967298.
            long key = ((long) idHigh << 32) + (long) idLow;
            String cached = (String) itemNames.get(new Long(key));
            if (cached == null) {
                try {
                    loadDescription();
                } catch (Exception e) {
                }
                // Returns a fixed message without building a layout; the request is made at most
                // once per instance.
                return "\u6b63\u5728\u5237\u65b0\u7269\u54c1\u4fe1\u606f...";
            }
            // prepareLayout calls getDescription again, which now takes the non-null branch, so
            // the tooltip is rebuilt from the full text.
            description = cached;
            prepareLayout();
        }
        StringBuffer sb = new StringBuffer(100);
        // The name is wrapped in a <c…> colour tag whose hex value comes from the palette entry
        // for sortOrder.
        sb.append("<c").append(Integer.toHexString(UiHelper.getPaletteColor(sortOrder))).append(">").append(name).append("</c>");
        // Quality 8 puts the description on its own line under the name.
        if (quality == 8) {
            sb.append('\n');
        }
        // Marks where the name part ends so that showMore can cut everything after it.
        int nameEnd = sb.length();
        sb.append(description);
        // The level line appears only above 1, and it is tagged red when the player's level is
        // lower.
        if (requiredLevel > 1) {
            if (requiredLevel > Game.player.level) {
                sb.append("\n<cff0000>\u9700\u8981\u7ea7\u522b(").append(requiredLevel).append(")</c>");
            } else {
                sb.append("\n\u9700\u8981\u7ea7\u522b(").append(requiredLevel).append(')');
            }
        }
        // The mask is tested at bit classId; 0 and 137 (bits 1, 8 and 128 together, the three
        // listed) add no line.
        if (requiredClass != 0 && requiredClass != 137) {
            if ((requiredClass & (1 << Game.player.classId)) == 0) {
                sb.append("\n<cff0000>\u9700\u8981\u804c\u4e1a(");
                if ((requiredClass & 1) != 0) {
                    sb.append("\u6218\u58eb ");
                }
                if ((requiredClass & 8) != 0) {
                    sb.append("\u6cd5\u5e08 ");
                }
                if ((requiredClass & 128) != 0) {
                    sb.append("\u6e38\u4fa0 ");
                }
                sb.append(")</c>");
            } else {
                sb.append("\n\u9700\u8981\u804c\u4e1a(");
                if ((requiredClass & 1) != 0) {
                    sb.append("\u6218\u58eb ");
                }
                if ((requiredClass & 8) != 0) {
                    sb.append("\u6cd5\u5e08 ");
                }
                if ((requiredClass & 128) != 0) {
                    sb.append("\u6e38\u4fa0 ");
                }
                sb.append(')');
            }
        }
        // Tested at bit race; 0 and 3 (both listed bits) add no line.
        if (requiredCamp != 0 && requiredCamp != 3) {
            if ((requiredCamp & (1 << Game.player.race)) == 0) {
                sb.append("\n<cff0000>\u9700\u8981\u9635\u8425(");
                if ((requiredCamp & 1) != 0) {
                    sb.append("\u4eba\u65cf ");
                }
                if ((requiredCamp & 2) != 0) {
                    sb.append("\u9b54\u65cf ");
                }
                sb.append(")</c>");
            } else {
                sb.append("\n\u9700\u8981\u9635\u8425(");
                if ((requiredCamp & 1) != 0) {
                    sb.append("\u4eba\u65cf ");
                }
                if ((requiredCamp & 2) != 0) {
                    sb.append("\u9b54\u65cf ");
                }
                sb.append(')');
            }
        }
        String result = null;
        // Keeps the name and replaces the rest with a fixed hint string.
        if (showMore != 0) {
            sb.delete(nameEnd, sb.length());
            sb.append("\n\u6309OK\u952e\u67e5\u770b\u8be6\u7ec6\u4fe1\u606f");
            result = sb.toString();
        } else {
            result = sb.toString();
        }
        sb = null;
        return result;
    }

    public int getQuality() {
        return quality;
    }

    /**
     * Fields are read in wire order, and changing any read breaks every later field.
     */
    public void readFrom(DataInputStream in) {
        try {
            this.idHigh = in.readInt();
            this.kind = in.readByte();
            this.subKind = in.readByte();
            this.pad = in.readByte();
            this.price = in.readInt();
            this.name = in.readUTF();
            this.quality = in.readByte();
            this.flags = in.readShort();
            this.extraFlags = in.readShort();
            this.requiredLevel = in.readShort();
            this.requiredClass = in.readShort();
            this.requiredCamp = in.readShort();
            this.sortOrder = in.readByte();
            this.value = in.readInt();
            this.sellPrice = in.readInt();
            this.bindType = in.readByte();
            this.flagsByte = in.readByte();
            this.extraText = in.readUTF();
            this.description = in.readUTF();
            this.iconId = in.readInt();
            this.idLow = in.readInt();
            this.extraKind = in.readByte();
            this.grade = in.readByte();
            // An int equal to -1 opens an attribute block made of one skipped byte, a count byte
            // and that many Attribute records; any other value means no block.
            if (in.readInt() == -1) {
                in.readByte(); // skip unknown byte
                int count = in.readByte();
                this.attributes = new Attribute[count];
                for (int i = 0; i < count; i++) {
                    this.attributes[i] = new Attribute();
                    this.attributes[i].readFrom(in);
                }
            }
            this.bindFlag = in.readByte();
            this.slot = in.readByte();
            // Closes the stream after the last field, so callers must not read from it again.
            in.close();
            in = null;
        } catch (IOException e) {
        }
    }

    /**
     * Overwrites the packet fields up to extraKind, but leaves grade, bindFlag, slot, attributes,
     * layout and request flags unchanged.
     */
    public void copyFrom(ItemInfo other) {
        this.idHigh = other.idHigh;
        this.kind = other.kind;
        this.subKind = other.subKind;
        this.pad = other.pad;
        this.price = other.price;
        this.name = other.name;
        this.quality = other.quality;
        this.flags = other.flags;
        this.extraFlags = other.extraFlags;
        this.requiredLevel = other.requiredLevel;
        this.requiredClass = other.requiredClass;
        this.requiredCamp = other.requiredCamp;
        this.sortOrder = other.sortOrder;
        this.value = other.value;
        this.sellPrice = other.sellPrice;
        this.bindType = other.bindType;
        this.flagsByte = other.flagsByte;
        this.extraText = other.extraText;
        this.description = other.description;
        this.iconId = other.iconId;
        this.idLow = other.idLow;
        this.extraKind = other.extraKind;
    }

    /**
     * Quality 0 sends the flag true; the static table also blocks duplicate requests across
     * instances.
     */
    private void loadDescription() throws IOException {
        if (description == null && !descriptionRequested) {
            if (quality == 0) {
                requestItem(true, idHigh, idLow);
            } else {
                requestItem(false, idHigh, idLow);
            }
            descriptionRequested = true;
        }
    }

    /**
     * iconId -1 means there is nothing to fetch; a failed send leaves the flag clear so the next
     * draw retries.
     */
    private void requestIconIfNeeded() throws IOException {
        if (iconId != -1 && !iconRequested) {
            boolean sent = requestIcon(iconId);
            if (sent) {
                iconRequested = true;
            }
        }
    }

    /**
     * Wraps at maxWidth-5, then narrows the box to text width + 10 when that saves more than 10
     * px, e.g. max 200 with text 120 gives 130. Height is lines × lineSpacing + 6, e.g. 3 × 16 + 6
     * = 54.
     */
    private void prepareLayout() {
        int calcWidth = maxWidth;
        tooltip = new PagedText(getDescription(), calcWidth - 5, -1);
        int textWidth = tooltip.getMaxWidth();
        if (calcWidth - textWidth > 10) {
            calcWidth = textWidth + 10;
        }
        tooltipWidth = calcWidth;
        tooltipHeight = tooltip.getLineCount() * AppState.lineSpacing + 6;
        if (padding == -1) {
            padding = 10;
        }
    }

    /**
     * Resets the arrow style to 16 and rebuilds the layout; call it again whenever the bounds
     * change.
     */
    public void setLayout(int x, int y, int pad, int width, int height) {
        anchorX = x;
        anchorY = y;
        arrowStyle = 16;
        padding = pad;
        maxWidth = width;
        maxHeight = height;
        prepareLayout();
    }

    // --- Static methods ---

    public static void requestItem(boolean cacheType, int idHigh, int idLow) throws IOException {
        // Sends packet 21/53 with the flag, idLow, idHigh and false, in that order, only if no
        // request for this key is pending.
        long key = ((long) idHigh << 32) + (long) idLow;
        if (requestTimesByKey.get(new Long(key)) == null) {
            Packet p = new Packet((byte) 21, (byte) 53);
            p.writeBoolean(cacheType);
            p.writeInt(idLow);
            p.writeInt(idHigh);
            p.writeBoolean(false);
            AppState.sendPacket(p);
            requestTimesByKey.put(new Long(key), new Integer((int) System.currentTimeMillis()));
        }
    }

    /**
     * Returns true when a request is already pending or was just sent; when sendPacket returns
     * Integer.MAX_VALUE nothing is recorded, so the next call retries.
     */
    public static boolean requestIcon(int iconId) throws IOException {
        Integer key = new Integer(iconId);
        if (requestTimes.get(key) == null) {
            Packet p = new Packet((byte) 21, (byte) 55);
            p.writeInt(iconId);
            if (AppState.sendPacket(p) < Integer.MAX_VALUE) {
                requestTimes.put(key, new Integer((int) System.currentTimeMillis()));
                return true;
            } else {
                p = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the pending entry so the key can be requested again, and stores the text.
     */
    public static void cacheName(String name, int idHigh, int idLow) {
        long key = ((long) idHigh << 32) + (long) idLow;
        requestTimesByKey.remove(new Long(key));
        itemNames.put(new Long(key), name);
    }

    /**
     * Clears the pending entry, stores the sprite and prepares its frame-set cache when it has
     * one.
     */
    public static void cacheIcon(Sprite2 sprite, int iconId) {
        requestTimes.remove(new Integer(iconId));
        itemIcons.put(new Integer(iconId), sprite);
        if (sprite.frameSet != null) {
            sprite.frameSet.prepareCache();
        }
    }

    /**
     * Works like drawIcon but keeps no per-instance flag and relies on requestTimes alone to avoid
     * repeat requests.
     */
    public static void drawIconById(Graphics g, int x, int y, int alignment, int iconId) {
        Integer key = new Integer(iconId);
        Sprite2 sprite = (Sprite2) itemIcons.get(key);
        if (sprite == null) {
            try {
                requestIcon(iconId);
            } catch (Exception e) {
            }
            UiHelper.defaultIconSprite.drawFrameAnchored(g, 0, x, y, 0, alignment);
        } else {
            sprite.drawFrameAnchored(g, 0, x, y, 0, alignment);
        }
    }
}
