/*
 * Holds one map entity's stats, its Tile entries and its timed events; it fills them from saved or
 * received data and draws the entity through the inherited sprite. readState and readFromPacket
 * decode the same field sequence. The first reads from a DataInputStream; the second reads Packet
 * values, with the detailed block packed as one byte array. Both append Tiles to entries, sort
 * them by type into three skill vectors, store EquipInfo records by slot and pass events through
 * setEvent. addEntryFromBytes and updateEntry later change single Tiles and keep entries and the
 * three vectors in step, while findEntry and idsOfType query them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Fields such as id, power, level, armor, visible and sprite are inherited from Combatant and are
 * filled here alongside the ones declared below.
 */
public class MapLayer extends Combatant {
    public int wanderX;
    public int wanderY;
    public String title;
    public String subtitle;
    public byte flagA;
    public byte flagB;
    /**
     * Kept by scrollBy within 0..scrollMax, and overwritten by the readers.
     */
    public int hp;
    public int scrollMax;
    public byte modeA;
    public int cols;
    public int satiety;
    public int loyalty;
    public byte modeB;
    public int valueM;
    public int valueN;
    public int valueO;
    public int valueP;
    public int valueQ;
    public int valueR;
    public int valueS;
    public int valueT;
    public int valueU;
    public int stepSize;
    public String description;
    public int valueW;
    public int valueX;
    public int valueY;
    public int valueZ;
    public int extraA;
    public int extraB;
    public int extraC;
    public int extraD;
    public int extraE;
    public int extraF;
    /**
     * Short ids read just before each Tile of the detailed block, at the same index as the order
     * those Tiles were appended; addEntryFromBytes and updateEntry leave it unchanged.
     */
    public int[] entryIds;
    /**
     * Every Tile held; activeSkills, passiveSkills and counterSkills hold the Tiles of type 0, 1
     * and 2 from this vector.
     */
    public Vector entries = new Vector();
    public Vector activeSkills = new Vector();
    public Vector passiveSkills = new Vector();
    public Vector counterSkills = new Vector();
    /**
     * EquipInfo records keyed by a Byte of their slot; a later record with the same slot replaces
     * the earlier one.
     */
    public Hashtable lookupTable = new Hashtable();
    public Vector events = new Vector();
    public long wanderTime;
    public long wanderDelay;
    /**
     * Set by the readers; when false, every field of the detailed block keeps its previous value.
     */
    public boolean hasExtra;
    public int extraG;
    public int extraH;
    public int extraI;
    public int extraJ;
    public int extraK;
    public int extraL;
    public int extraM;
    public int extraN;
    public int extraO;
    public int extraP;
    public int extraQ;
    public int extraR;
    public int extraT;
    public int extraS;
    public int extraU;
    public int extraV;
    public int extraW;
    public int extraX;
    public int extraY;
    public int extraZ;

    /**
     * Starts visible so that paint draws it until the flag is cleared.
     */
    public MapLayer() {
        visible = true;
    }

    /**
     * 设置事件
     * @param event 事件
     */
    public void setEvent(TimeLimit event) {
        // An event of type 1 is judged by totalMillis and any other type by remainingMillis; a
        // non-positive value turns the call into a plain removal.
        TimeLimit oldEvent = null;
        TimeLimit newEvent = event;
        if ((event.type != 1) && (event.remainingMillis <= 0L))
            newEvent = null;
        else if ((event.type == 1) && (event.totalMillis <= 0L))
            newEvent = null;

        // Only the first stored event of the same type is found and removed, so calls replace
        // rather than stack. Example: a stored type 3 event followed by a new type 3 event with
        // remainingMillis 0 leaves no type 3 event at all.
        for (int i = 0; i < this.events.size(); i++) {
            TimeLimit myEvent = (TimeLimit) this.events.elementAt(i);
            if (myEvent.type == event.type) {
                oldEvent = myEvent;
                break;
            }
        }
        if (oldEvent != null)
            this.events.removeElement(oldEvent);
        if (newEvent != null) {
            this.events.addElement(newEvent);
        }
    }

    /**
     * 添加一个Tile
     * @param data 数据
     */
    public void addEntryFromBytes(byte[] data) {
        Tile entry = new Tile();
        ByteArrayInputStream currentByteStream = new ByteArrayInputStream(data);
        DataInputStream currentStream = new DataInputStream(currentByteStream);
        // A read failure drops the whole entry, and nothing is added to any vector.
        try {
            entry.readFrom(currentStream);
        } catch (IOException e) {
            return;
        }
        // No check is made for an existing skillId, so a repeated id is appended again and
        // findEntry keeps returning the earlier Tile.
        this.entries.addElement(entry);
        // Types other than 0, 1 and 2 stay only in entries.
        if (entry.type == 0)
            this.activeSkills.addElement(entry);
        else if (entry.type == 1)
            this.passiveSkills.addElement(entry);
        else if (entry.type == 2) {
            this.counterSkills.addElement(entry);
        }

        // Close errors are ignored because the entry is already stored.
        try {
            currentStream.close();
            currentByteStream.close();
            currentStream = null;
            currentByteStream = null;
        } catch (Exception e) {
        }
    }

    /**
     * 创建精灵
     * @return 返回精灵
     */
    public Sprite createSprite() {
        // Builds the sprite from UiHelper.monsterAct at the current facing and position, and
        // stores it in the inherited sprite field as well as returning it, so drawFrame later uses
        // this same object.
        return super.sprite = Sprite.create(UiHelper.monsterAct,this.getFacing(),this.posX,this.posY,true);
    }

    protected void tick() {
    }

    public void paint(Graphics g) {
        if (!this.visible) return; // skip hidden
        super.paint(g);
    }

    /**
     * 根据id寻找Tile
     * @param id Tile的id
     * @return Tile
     */
    public Tile findEntry(int id) {
        // Linear scan by skillId in insertion order; returns the first match, or null when no Tile
        // has that id.
        for (int i = 0; i < this.entries.size(); i++) {
            Tile entry = (Tile) this.entries.elementAt(i);
            if (entry.skillId == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 按照类型寻找Tile的Id
     * @param type Tile的类型，-1表示全部
     * @return Tile的Id
     */
    public int[] idsOfType(int type) {
        // Collects the matching Tiles first and then copies their skillIds, so the result keeps
        // the order of entries. Example: entries with types 0, 1, 0 and skillIds 5, 7, 9 give [5,
        // 9] for type 0 and [5, 7, 9] for -1; no match gives an empty array, not null.
        Vector list = new Vector();
        for (int i = 0; i < this.entries.size(); i++) {
            Tile entry = (Tile) this.entries.elementAt(i);
            if ((type != -1) && (entry.type != type))
                continue;
            list.addElement(entry);
        }
        int[] ids = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Tile entry = (Tile) list.elementAt(i);
            ids[i] = entry.skillId;
        }
        return ids;
    }

    /**
     * The read order here is the data format and must match both the writer and readFromPacket;
     * moving any read shifts every later field. An IOException stops reading silently, so fields
     * read so far are updated and the rest keep their old values.
     */
    public void readState(DataInputStream stream) {
        try {
            this.id = stream.readInt();
            this.title = stream.readUTF();
            this.subtitle = stream.readUTF();
            this.modeA = stream.readByte();
            this.flagB = stream.readByte();
            this.power = (int) stream.readInt();
            this.defense = (int) stream.readInt();
            this.range = (int) stream.readInt();
            // race takes the low 8 bits of range, so a range of 300 gives a race of 44.
            this.race = (byte) this.range;
            this.hp = (int) stream.readInt();
            this.scrollMax = (int) stream.readInt();
            this.minDamage = (int) stream.readInt();
            
            this.maxDamage = (int) stream.readInt();
            this.cols = stream.readInt();
            
            this.satiety = stream.readInt();
            this.loyalty = stream.readInt();
            this.stepSize = stream.readInt();
            
            this.description = stream.readUTF();
            this.hasExtra = stream.readBoolean();
            // The detailed block reads hp, scrollMax, minDamage and maxDamage again, so its values
            // overwrite the ones just read above.
            if (this.hasExtra) {

                this.level = stream.readByte();
                this.flagA = stream.readByte();
                this.flagB = stream.readByte();
                this.armor = stream.readByte();
                this.hp = (int) stream.readInt();
                this.scrollMax = (int) stream.readInt();
                this.minDamage = (int) stream.readInt();
                this.maxDamage = (int) stream.readInt();

                this.valueM = stream.readInt();
                this.valueN = stream.readInt();
                this.valueO = ((int) stream.readInt());
                this.valueP = stream.readInt();
                this.valueQ = stream.readInt();
                this.valueR = stream.readInt();
                this.valueS = stream.readInt();
                
                this.valueU = ((int) stream.readInt());
                this.valueT = ((int) stream.readInt());
                this.valueW = ((int) stream.readInt());
                this.valueX = ((int) stream.readInt());
                this.valueY = ((int) stream.readInt());
                this.valueZ = ((int) stream.readInt());

                this.extraA = ((int) stream.readInt());
                this.extraB = ((int) stream.readInt());
                this.extraC = ((int) stream.readInt());
                this.extraD = ((int) stream.readInt());
                this.extraE = ((int) stream.readInt());
                this.extraF = ((int) stream.readInt());
                this.extraG = (int) stream.readInt();
                this.extraH = (int) stream.readInt();
                this.extraI = (int) stream.readInt();
                this.extraJ = (int) stream.readInt();
                this.extraK = (int) stream.readInt();
                this.extraL = (int) stream.readInt();
                this.extraM = (int) stream.readInt();
                this.extraN = (int) stream.readInt();
                this.extraO = (int) stream.readInt();
                this.extraP = (int) stream.readInt();
                this.extraQ = (int) stream.readInt();
                this.extraR = (int) stream.readInt();
                this.extraT = (int) stream.readInt();
                this.extraS = (int) stream.readInt();
                this.extraU = (int) stream.readInt();
                this.extraV = (int) stream.readInt();
                this.extraW = (int) stream.readInt();
                this.extraX = (int) stream.readInt();
                this.extraY = (int) stream.readInt();
                this.extraZ = (int) stream.readInt();

                // The count is a signed byte. Each Tile is preceded by a short that goes into
                // entryIds at the same index. entries is not cleared first, so the new Tiles
                // follow any already held.
                byte size = stream.readByte();
                this.entryIds = new int[size];
                for (int i = 0; i < size; i++) {
                    this.entryIds[i] = stream.readShort();
                    Tile entry = new Tile();
                    entry.readFrom(stream);
                    this.entries.addElement(entry);
                }
                // This pass walks all of entries, not only the Tiles just read, and adds each one
                // to the vector for its type.
                for (int i = 0; i < this.entries.size(); i++) {
                    Tile entry = (Tile) this.entries.elementAt(i);
                    if (entry.type == 0)
                        this.activeSkills.addElement(entry);
                    else if (entry.type == 1)
                        this.passiveSkills.addElement(entry);
                    else if (entry.type == 2) {
                        this.counterSkills.addElement(entry);
                    }
                }

                // EquipInfo records are keyed by slot, so a repeated slot keeps only the last
                // record read.
                short size2 = stream.readShort();
                for (int i = 0; i < size2; i++) {
                    EquipInfo info = new EquipInfo();
                    info.readFrom(stream);
                    this.lookupTable.put(new Byte(info.slot), info);
                }
                // Events pass through setEvent, so expired ones are dropped and each one replaces
                // any stored event of the same type.
                size = stream.readByte();
                for (int i = 0; i < size; i++) {
                    TimeLimit event = new TimeLimit();
                    event.readFrom(stream);
                    setEvent(event);
                }

                this.modeB = stream.readByte();
            }
        } catch (IOException localIOException) {
        }
    }

    /**
     * Same field sequence as readState. The leading fields come through Packet's tagged reads, and
     * the detailed block arrives as one byte array that is decoded with a DataInputStream in
     * readState's order.
     */
    public void readFromPacket(Packet packet) {
        try {
            this.id = packet.readInt();
            this.title = packet.readString();
            this.subtitle = packet.readString();
            this.modeA = packet.readByte();
            this.flagB = packet.readByte();
            this.power = (int) packet.readInt();
            this.defense = (int) packet.readInt();
            this.range = (int) packet.readInt();
            this.race = (byte) this.range;
            this.hp = (int) packet.readInt();
            this.scrollMax = (int) packet.readInt();
            this.minDamage = (int) packet.readInt();
            
            this.maxDamage = (int) packet.readInt();
            this.cols = (int) packet.readInt();
            
            this.satiety = packet.readInt();
            this.loyalty = packet.readInt();
            this.stepSize = (int) packet.readInt();
            
            this.description = (String) packet.readString();
            this.hasExtra = packet.readBoolean();
            if (this.hasExtra) {
                // 附加数据以字节数组形式打包
                byte[] data = packet.readBytes();
                // The Packet reads declare no IOException, so only the decoding of this byte array
                // can raise one; it ends the method silently, leaving the fields read so far
                // updated.
                ByteArrayInputStream currentByteStream = new ByteArrayInputStream(data);
                DataInputStream currentStream = new DataInputStream(currentByteStream);

                this.level = currentStream.readByte();
                this.flagA = currentStream.readByte();
                this.flagB = currentStream.readByte();
                this.armor = currentStream.readByte();
                this.hp = (int) currentStream.readInt();
                this.scrollMax = (int) currentStream.readInt();
                this.minDamage = (int) currentStream.readInt();
                this.maxDamage = (int) currentStream.readInt();

                this.valueM = currentStream.readInt();
                this.valueN = currentStream.readInt();
                this.valueO = ((int) currentStream.readInt());
                this.valueP = currentStream.readInt();
                this.valueQ = currentStream.readInt();
                this.valueR = currentStream.readInt();
                this.valueS = currentStream.readInt();
                
                this.valueU = ((int) currentStream.readInt());
                this.valueT = ((int) currentStream.readInt());
                this.valueW = ((int) currentStream.readInt());
                this.valueX = ((int) currentStream.readInt());
                this.valueY = ((int) currentStream.readInt());
                this.valueZ = ((int) currentStream.readInt());

                this.extraA = ((int) currentStream.readInt());
                this.extraB = ((int) currentStream.readInt());
                this.extraC = ((int) currentStream.readInt());
                this.extraD = ((int) currentStream.readInt());
                this.extraE = ((int) currentStream.readInt());
                this.extraF = ((int) currentStream.readInt());
                this.extraG = (int) currentStream.readInt();
                this.extraH = (int) currentStream.readInt();
                this.extraI = (int) currentStream.readInt();
                this.extraJ = (int) currentStream.readInt();
                this.extraK = (int) currentStream.readInt();
                this.extraL = (int) currentStream.readInt();
                this.extraM = (int) currentStream.readInt();
                this.extraN = (int) currentStream.readInt();
                this.extraO = (int) currentStream.readInt();
                this.extraP = (int) currentStream.readInt();
                this.extraQ = (int) currentStream.readInt();
                this.extraR = (int) currentStream.readInt();
                this.extraT = (int) currentStream.readInt();
                this.extraS = (int) currentStream.readInt();
                this.extraU = (int) currentStream.readInt();
                this.extraV = (int) currentStream.readInt();
                this.extraW = (int) currentStream.readInt();
                this.extraX = (int) currentStream.readInt();
                this.extraY = (int) currentStream.readInt();
                this.extraZ = (int) currentStream.readInt();

                // Entries, skill vectors, EquipInfo records and events are handled exactly as in
                // readState, including the appending to whatever is already held.
                byte size = currentStream.readByte();
                this.entryIds = new int[size];
                for (int i = 0; i < size; i++) {
                    this.entryIds[i] = ((int) currentStream.readShort());
                    Tile entry = new Tile();
                    entry.readFrom(currentStream);
                    this.entries.addElement(entry);
                }
                for (int i = 0; i < this.entries.size(); i++) {
                    Tile entry = (Tile) this.entries.elementAt(i);
                    if (entry.type == 0)
                        this.activeSkills.addElement(entry);
                    else if (entry.type == 1)
                        this.passiveSkills.addElement(entry);
                    else if (entry.type == 2) {
                        this.counterSkills.addElement(entry);
                    }
                }

                short size2 = currentStream.readShort();
                for (int i = 0; i < size2; i++) {
                    EquipInfo info = new EquipInfo();
                    info.readFrom(currentStream);
                    this.lookupTable.put(new Byte(info.slot), info);
                }

                size = currentStream.readByte();
                for (int i = 0; i < size; i++) {
                    TimeLimit event = new TimeLimit();
                    event.readFrom(currentStream);
                    setEvent(event);
                }

                this.modeB = currentStream.readByte();
                currentByteStream.close();
                currentStream.close();
            }
        } catch (IOException localIOException) {
        }
    }

    public void scrollBy(int offset) {
        // Clamps hp + offset to 0..scrollMax, upper bound first. Example: with hp 8 and scrollMax
        // 10, an offset of 5 gives 10 and an offset of -20 gives 0. If scrollMax is negative, the
        // lower clamp runs last and hp becomes 0.
        int newOffset = this.hp + offset;
        if (newOffset > this.scrollMax)
            newOffset = this.scrollMax;
        if (newOffset < 0) {
            newOffset = 0;
        }
        this.hp = newOffset;
    }

    /**
     * 更新Tile
     * @param id Tile的ID
     * @param count 数量，为0时移除该Tile
     * @param extra 附加值
     */
    public void updateEntry(int id, int count, short extra) {
        // Ids with no matching Tile are ignored.
        Tile entry = findEntry(id);
        if (entry != null) {
            // Removing the Tile from all four vectors keeps the skill vectors drawn only from
            // entries; Vector.removeElement does nothing where the Tile is absent.
            if (count == 0) {
                this.entries.removeElement(entry);
                this.activeSkills.removeElement(entry);
                this.passiveSkills.removeElement(entry);
                this.counterSkills.removeElement(entry);
            } else {
                // count is cast to a byte, so 300 stores 44. description is set to null and
                // infoRequested to false, along with the new level from extra.
                entry.skillLevel = (byte) count;
                entry.description = null;
                entry.level = extra;
                entry.infoRequested = false;
            }
        }
    }

    /**
     * 画出标签
     * @param g 画布
     * @param width 未使用
     * @param drawAnchor 未使用
     * @return 始终返回0
     */
    public int paintLabel(Graphics g, int width, boolean drawAnchor) {
        if (this.title != null) {
            int labelWidth = AppState.font.stringWidth(this.title) + 5;
            int labelX = this.getX();
            // The title is placed one font height above getY() - getHeight() and starts at getX(),
            // so it is left-aligned on that point rather than centred.
            int labelY = this.getY() - this.getHeight() - AppState.font.getHeight();
            UiHelper.drawShadowString(g, this.title, labelX, labelY, 65535, 0);
        }
        return 0;
    }

    /**
     * Loads through ResourceCache with getPower() only while dirty is false, then shows frame 1 at
     * (x, y); entity.sprite is used without a check, so it must be non-null by then.
     */
    public static void drawFrame(MapLayer entity, Graphics g, int x, int y) {
        if (!entity.dirty)
            ResourceCache.loadAnimation(entity.getPower(), entity);
        entity.sprite.applyFrame();
        entity.sprite.setFrame(1);
        entity.sprite.drawAt(g, x, y);
    }
}
