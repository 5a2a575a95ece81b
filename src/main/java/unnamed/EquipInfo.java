package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A worn piece of equipment (player, pet or another player), kept in a Hashtable by its slot byte.
 * It is an item record as far as the item screens go, plus what it changes on the wearer:
 * the look index (value), the tint, and for a mount the time left.
 */
public class EquipInfo extends ItemInfo {

    /** This piece's own id, used to take it off or to match an update. */
    public int id;
    /** The item's low id; copied into idLow where the piece is listed among bag items. */
    public int storedId;
    /** Tint index of the look. */
    public byte tintId;
    /** Time left on a mount; the mount is drawn only while it is above 0. */
    public int remaining;

    /**
     * Reads one piece. The item fields come in ItemInfo.readFrom's order, the slot last as there:
     * id:int, idHigh:int, kind:byte, subKind:byte, pad:byte, name:UTF, quality:byte, sortOrder:byte, value(look):int,
     * description:UTF, iconId:int, storedId:int, tintId:byte, remaining:int, slot:byte.
     */
    public void readFrom(DataInputStream in) {
        try {
            this.id = in.readInt();
            this.idHigh = in.readInt();
            this.kind = in.readByte();
            this.subKind = in.readByte();
            this.pad = in.readByte();
            this.name = in.readUTF();
            this.quality = in.readByte();
            this.sortOrder = in.readByte();
            this.value = in.readInt();
            this.description = in.readUTF();
            this.iconId = in.readInt();
            this.storedId = in.readInt();
            this.tintId = in.readByte();
            this.remaining = in.readInt();
            this.slot = in.readByte();
        } catch (IOException e) {
        }
    }

    /** Takes the changed state of the same piece; it keeps its id and slot. */
    public void update(EquipInfo other) {
        this.idHigh = other.idHigh;
        this.kind = other.kind;
        this.subKind = other.subKind;
        this.pad = other.pad;
        this.name = other.name;
        this.quality = other.quality;
        this.sortOrder = other.sortOrder;
        this.value = other.value;
        this.description = other.description;
        this.iconId = other.iconId;
        this.storedId = other.storedId;
        this.tintId = other.tintId;
        this.remaining = other.remaining;
    }
}
