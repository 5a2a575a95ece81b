/*
 * Turns server update packets into changes on Game.player, its pet body and UI state, and returns
 * the chat lines those changes produce. receivePacket either parks a packet in pendingPackets
 * while the player is in world space or hands it straight to processPacket. flushPending later
 * runs the parked packets and stores their lines in messages, where drainMessages collects them.
 * processPacket splits a packet into sub-blocks and routes each one, by its first byte, to at most
 * one private handler; each handler skips that byte, reads a one-byte entry count and then the
 * entries. Every handler catches its own IOException, so a short block keeps whatever state it
 * already applied and whatever text it already built.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 处理
 */
public class PacketHandler {
    /**
     * Packets whose leading byte was 1 while Game.player.inWorldSpace was set, kept in arrival
     * order; receivePacket fills it and flushPending empties it.
     */
    public static Vector pendingPackets = new Vector();
    public static PacketHandler instance = null;
    /**
     * Chat lines produced by flushPending, held here until drainMessages takes and clears them.
     */
    public static Vector messages = new Vector();

    /**
     * 0x06 添加物品
     */
    private static String applyItems(byte[] data) {
        // Handles sub-block 0x06: reads entries made of an item record and an int count, and
        // passes each pair to Game.player.addItemSlot. It builds no text, so the result stays
        // empty and processPacket discards it.
        String result = "";

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            // The first byte is the sub-block type that processPacket already dispatched on; it is
            // read only to move past it.
            dataInputStream.readByte();
            // The count is a signed byte, so a value of 128 or more reads as negative and the loop
            // runs zero times.
            byte ItemsCount = dataInputStream.readByte();
            for (int i = 0; i < ItemsCount; i++) {
                ItemInfo item = new ItemInfo();
                item.readFrom(dataInputStream);
                // The int count follows the item record, so ItemInfo.readFrom must consume exactly
                // that record's bytes or every later entry is misread.
                int count = dataInputStream.readInt();
                Game.player.addItemSlot(item, count);
            }
            // The streams are closed only after a complete read; if a read fails, control jumps to
            // the catch and items already added stay added.
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Copies the queued lines into an array sized from the current count, then empties the queue;
     * with nothing queued it returns an empty array.
     */
    public static String[] drainMessages() {
        String[] msgs = new String[messages.size()];
        messages.copyInto(msgs);
        messages.removeAllElements();
        return msgs;
    }

    private static String applyStatusUpdates(byte[] data) {
        EquipInfo equip;
        // Handles sub-block 0x0A: each entry is an EquipInfo record stored in Game.player.triggers
        // under its slot, and slots 0, 4, 6, 7 and 10 also update the player's drawn look. Every
        // entry, whatever its slot, adds a line with the prefix 穿上 and the entry's name.
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            byte slotCount = dataInputStream.readByte();
            equip = null;
            for (int i = 0; i < slotCount; i++) {
                // A fresh EquipInfo is made for each entry because the object itself is stored in
                // triggers; reusing one object would leave every stored slot pointing at the same
                // record.
                equip = new EquipInfo();
                equip.readFrom(dataInputStream);
                // Keying by the slot byte means a later entry for the same slot replaces the
                // earlier one; updateDbEntries later finds these stored entries by id rather than
                // by slot.
                Game.player.triggers.put(new Byte(equip.slot), equip);
                // Slots without a case here are still stored in triggers and still reported; they
                // only skip the appearance update.
                switch (equip.slot) {
                    case 0:

                        // The style value is equip.value plus an offset chosen by gender and
                        // class: classId for gender 1, and 9 plus classId for gender 0. For
                        // example gender 0, classId 3 and value 2 give 12 + 2 = 14. Any other
                        // gender, or a classId outside 0 to 8, leaves styleA unchanged, and the
                        // sum is cast to byte. Because keys 56 and 57 in applyPlayerAttributes set
                        // classId and gender, a 0x01 block placed earlier in the same packet
                        // changes which offset applies here.
                        if (Game.player.gender == 1 && Game.player.classId == 0) {
                            Game.player.styleA = (byte) equip.value;
                        } else if (Game.player.gender == 1 && Game.player.classId == 1) {
                            Game.player.styleA = (byte) (1 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 2) {
                            Game.player.styleA = (byte) (2 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 3) {
                            Game.player.styleA = (byte) (3 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 4) {
                            Game.player.styleA = (byte) (4 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 5) {
                            Game.player.styleA = (byte) (5 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 6) {
                            Game.player.styleA = (byte) (6 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 7) {
                            Game.player.styleA = (byte) (7 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 8) {
                            Game.player.styleA = (byte) (8 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 0) {
                            Game.player.styleA = (byte) (9 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 1) {
                            Game.player.styleA = (byte) (10 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 2) {
                            Game.player.styleA = (byte) (11 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 3) {
                            Game.player.styleA = (byte) (12 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 4) {
                            Game.player.styleA = (byte) (13 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 5) {
                            Game.player.styleA = (byte) (14 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 6) {
                            Game.player.styleA = (byte) (15 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 7) {
                            Game.player.styleA = (byte) (16 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 8) {
                            Game.player.styleA = (byte) (17 + equip.value);
                        }

                        // The tint and the dirty flag are set for every slot 0 entry, even when no
                        // style branch matched.
                        Game.player.fxF = equip.tintId;
                        Game.player.dirty = true;
                        break;

                    // Same gender and class offsets as slot 0, written to styleB, with the tint
                    // going to fxG.
                    case 4: // Flag 0x04

                        if (Game.player.gender == 1 && Game.player.classId == 0) {
                            Game.player.styleB = (byte) equip.value;
                        } else if (Game.player.gender == 1 && Game.player.classId == 1) {
                            Game.player.styleB = (byte) (1 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 2) {
                            Game.player.styleB = (byte) (2 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 3) {
                            Game.player.styleB = (byte) (3 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 4) {
                            Game.player.styleB = (byte) (4 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 5) {
                            Game.player.styleB = (byte) (5 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 6) {
                            Game.player.styleB = (byte) (6 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 7) {
                            Game.player.styleB = (byte) (7 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 8) {
                            Game.player.styleB = (byte) (8 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 0) {
                            Game.player.styleB = (byte) (9 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 1) {
                            Game.player.styleB = (byte) (10 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 2) {
                            Game.player.styleB = (byte) (11 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 3) {
                            Game.player.styleB = (byte) (12 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 4) {
                            Game.player.styleB = (byte) (13 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 5) {
                            Game.player.styleB = (byte) (14 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 6) {
                            Game.player.styleB = (byte) (15 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 7) {
                            Game.player.styleB = (byte) (16 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 8) {
                            Game.player.styleB = (byte) (17 + equip.value);
                        }

                        Game.player.fxG = equip.tintId;
                        Game.player.dirty = true;
                        break;

                    // Same offsets again, written to styleC, with the tint in fxH.
                    case 6: // Flag 0x06

                        if (Game.player.gender == 1 && Game.player.classId == 0) {
                            Game.player.styleC = (byte) equip.value;
                        } else if (Game.player.gender == 1 && Game.player.classId == 1) {
                            Game.player.styleC = (byte) (1 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 2) {
                            Game.player.styleC = (byte) (2 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 3) {
                            Game.player.styleC = (byte) (3 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 4) {
                            Game.player.styleC = (byte) (4 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 5) {
                            Game.player.styleC = (byte) (5 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 6) {
                            Game.player.styleC = (byte) (6 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 7) {
                            Game.player.styleC = (byte) (7 + equip.value);
                        } else if (Game.player.gender == 1 && Game.player.classId == 8) {
                            Game.player.styleC = (byte) (8 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 0) {
                            Game.player.styleC = (byte) (9 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 1) {
                            Game.player.styleC = (byte) (10 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 2) {
                            Game.player.styleC = (byte) (11 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 3) {
                            Game.player.styleC = (byte) (12 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 4) {
                            Game.player.styleC = (byte) (13 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 5) {
                            Game.player.styleC = (byte) (14 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 6) {
                            Game.player.styleC = (byte) (15 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 7) {
                            Game.player.styleC = (byte) (16 + equip.value);
                        } else if (Game.player.gender == 0 && Game.player.classId == 8) {
                            Game.player.styleC = (byte) (17 + equip.value);
                        }

                        Game.player.fxH = equip.tintId;
                        Game.player.dirty = true;
                        break;

                    // Same offsets, written to styleD with the tint in fxI; only the order of the
                    // operands differs, which does not change the sum.
                    case 7: // Flag 0x07

                        if (Game.player.gender == 1 && Game.player.classId == 0) {
                            Game.player.styleD = (byte) equip.value;
                        } else if (Game.player.gender == 1 && Game.player.classId == 1) {
                            Game.player.styleD = (byte) (equip.value + 1);
                        } else if (Game.player.gender == 1 && Game.player.classId == 2) {
                            Game.player.styleD = (byte) (equip.value + 2);
                        } else if (Game.player.gender == 1 && Game.player.classId == 3) {
                            Game.player.styleD = (byte) (equip.value + 3);
                        } else if (Game.player.gender == 1 && Game.player.classId == 4) {
                            Game.player.styleD = (byte) (equip.value + 4);
                        } else if (Game.player.gender == 1 && Game.player.classId == 5) {
                            Game.player.styleD = (byte) (equip.value + 5);
                        } else if (Game.player.gender == 1 && Game.player.classId == 6) {
                            Game.player.styleD = (byte) (equip.value + 6);
                        } else if (Game.player.gender == 1 && Game.player.classId == 7) {
                            Game.player.styleD = (byte) (equip.value + 7);
                        } else if (Game.player.gender == 1 && Game.player.classId == 8) {
                            Game.player.styleD = (byte) (equip.value + 8);
                        } else if (Game.player.gender == 0 && Game.player.classId == 0) {
                            Game.player.styleD = (byte) (equip.value + 9);
                        } else if (Game.player.gender == 0 && Game.player.classId == 1) {
                            Game.player.styleD = (byte) (equip.value + 10);
                        } else if (Game.player.gender == 0 && Game.player.classId == 2) {
                            Game.player.styleD = (byte) (equip.value + 11);
                        } else if (Game.player.gender == 0 && Game.player.classId == 3) {
                            Game.player.styleD = (byte) (equip.value + 12);
                        } else if (Game.player.gender == 0 && Game.player.classId == 4) {
                            Game.player.styleD = (byte) (equip.value + 13);
                        } else if (Game.player.gender == 0 && Game.player.classId == 5) {
                            Game.player.styleD = (byte) (equip.value + 14);
                        } else if (Game.player.gender == 0 && Game.player.classId == 6) {
                            Game.player.styleD = (byte) (equip.value + 15);
                        } else if (Game.player.gender == 0 && Game.player.classId == 7) {
                            Game.player.styleD = (byte) (equip.value + 16);
                        } else if (Game.player.gender == 0 && Game.player.classId == 8) {
                            Game.player.styleD = (byte) (equip.value + 17);
                        }

                        Game.player.fxI = equip.tintId;
                        Game.player.dirty = true;
                        break;

                    case 10: // Flag 10

                        // Slot 10 copies its value into both avatar.color5 and mountLook instead
                        // of using the gender and class offsets.
                        Game.player.sprite.avatar.color5 = (byte) equip.value;
                        Game.player.mountLook = (byte) equip.value;
                        Game.player.dirty = true;
                        // Current animation 3 becomes 11 and animation 2 becomes 10; any other
                        // current animation is left as it is.
                        if (Game.player.sprite.getAnimation() == 3) {
                            Game.player.sprite.setAnimation(11);
                        } else if (Game.player.sprite.getAnimation() == 2) {
                            Game.player.sprite.setAnimation(10);
                        }

                        Game.player.fxJ = equip.tintId;
                        break;
                }
                // This line runs for every entry read, so the block adds one line per entry,
                // including entries whose slot had no case.
                result.append("穿上").append(equip.name);
                result.append('\n');
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        equip = null;
        return result.toString();
    }

    /*
     * 0x02 获得物品
     */
    private static String applyItemGains(byte[] data) {
        // Handles sub-block 0x02: each entry is an item record plus an int count, added through
        // Game.player.addSkillSlot, and each entry adds a line naming the item.
        StringBuffer result = new StringBuffer(100);

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            byte ItemsCount = dataInputStream.readByte();
            ItemInfo item = null;
            for (int i = 0; i < ItemsCount; i++) {
                item = new ItemInfo();
                item.readFrom(dataInputStream);
                int count = dataInputStream.readInt();
                // 加物品
                Game.player.addSkillSlot(item, count);
                // The figure after x is item.kind as read from the record; the separate count read
                // above goes only to addSkillSlot.
                result.append("获得 ").append(item.name).append(" x ").append(item.kind).append('\n');
            }
            item = null;
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        String strResult = result.toString();
        result = null;
        return strResult;
    }

    /**
     * 收包..
     */
    public static String[] receivePacket(Packet packet) {
        // Only the leading byte decides: 1 while the player is in world space defers the packet,
        // and anything else processes it now. A deferred packet yields no lines here; its lines
        // come out later through flushPending and messages.
        if (packet.readByte() == 1 && Game.player.inWorldSpace) {
            // The same Packet object is queued, not a copy.
            pendingPackets.addElement(packet);
            // reset is called on both paths after the peek, because processPacket expects to start
            // at the leading byte, which it skips itself.
            packet.reset();
            return new String[0];
        } else {
            packet.reset();
            return processPacket(packet);
        }
    }

    /*
     * 0x04更新包物品数量
     */
    private static String applyItemCountChanges(byte[] data) {
        // Handles sub-block 0x04: each entry carries a kind flag, an id, a quality, a slot index
        // read as a short and a new count. The slot is looked up among the skill slots for flag 0
        // and among the item slots otherwise, and the count is applied only when the found entry's
        // quality and idLow both match.
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            byte ItemsCount = dataInputStream.readByte();
            ItemInfo item = null;
            for (int i = 0; i < ItemsCount; i++) {
                int ItemKey = dataInputStream.readByte();
                int ItemId = dataInputStream.readInt();
                // The cast to byte keeps the quality signed, the same as readByte already returns
                // it.
                int ItemQuality = (byte) dataInputStream.readByte();
                int ItemLevel = dataInputStream.readShort();
                // The new count is a signed byte and overwrites item.kind directly rather than
                // being added to it.
                int count = dataInputStream.readByte();

                if (ItemKey == 0) { // 装备

                    item = Game.player.getSkillSlot(ItemLevel);

                } else {

                    item = Game.player.getItemSlot(ItemLevel);

                }

                // With no entry at that slot, or one whose quality or idLow differ, the entry is
                // skipped and produces no text.
                if (item != null && item.quality == ItemQuality && item.idLow == ItemId) {
                    // offset is the change from the old count: an old count of 5 and a new one of
                    // 8 give +3 and a gained-3 line, while 5 and 2 give -3 and a lost-3 line.
                    int offset = count - item.kind;

                    item.kind = (byte) count;
                    // Only flag 0 entries produce text and set BaseWidget.debugMode; changes to
                    // item slots are applied silently.
                    if (ItemKey == 0) {
                        if (offset > 0) {
                            result.append("获得 ").append(item.name).append(" x ").append(Math.abs(offset));
                            BaseWidget.debugMode = true;
                        } else if (offset < 0) {
                            result.append("失去 ").append(item.name).append(" x ").append(Math.abs(offset));

                            BaseWidget.debugMode = true;
                        }
                        // The newline is appended for every matched flag 0 entry, including one
                        // whose count did not change.
                        result.append('\n');
                    }
                }
            }
            item = null;
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        String strResult = result.toString();
        result = null;
        return strResult;
    }

    /*
     * 0x17 宠物穿上装备
     */
    private static String applyPetEquips(byte[] data) {
        // Handles sub-block 0x17: equipment records are stored in the pet body's lookupTable under
        // their slot, with one 穿上 line each.
        StringBuffer result = new StringBuffer(50);

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            byte itemsCount = dataInputStream.readByte();
            EquipInfo item = null;

            // Without a pet body nothing is read beyond the count, and the block contributes no
            // text.
            MapLayer mapLayer = Game.player.getBody();
            if (mapLayer == null) {
                return "";
            }

            for (int i = 0; i < itemsCount; i++) {
                // A new EquipInfo is made per entry because each one is kept in lookupTable.
                item = new EquipInfo();
                item.readFrom(dataInputStream);
                // As with the player's triggers, an entry replaces any earlier one for the same
                // slot.
                mapLayer.lookupTable.put(new Byte(item.slot), item);
                result.append("穿上").append(item.name);
                result.append('\n');
            }
            item = null;
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        String strResult = result.toString();
        result = null;
        return strResult;
    }

    /*
     * 0x01 修改人物数值, 0x15 修改宠物数值
     */
    private static String applyPlayerAttributes(byte[] data, int param) {
        // Applies key and value pairs either to Game.player (param 0) or to the pet body (any
        // other param). For the pet, a missing body ends the block at once with no text. For the
        // player the body may be null, because pet fields are touched only in the non-zero
        // branches, and keys 99 to 102 require param 1.
        MapLayer mapLayer = Game.player.getBody();
        if (param != 0 && mapLayer == null) {
            return "";
        }

        StringBuffer result = new StringBuffer(50); //拼接
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            // One entry count covers the whole block; each iteration reads one key byte and then
            // that key's value.
            byte infoCount = dataInputStream.readByte();
            for (int i = 0; i < infoCount; i++) {
                // Every key is followed by a four-byte int except key 84, which is followed by a
                // UTF string. The value must be read even when it is not stored, or every
                // following pair would be read at the wrong offset.
                int attrKey = dataInputStream.readByte();
                switch (attrKey) {
                    case -20:
                        // Key -20 applies to the player for either param, as do the marriage keys
                        // -3, -2 and -1.
                        Game.player.diamonds = dataInputStream.readInt();
                        break;
                    // Key -4's value is read and dropped only to keep the stream aligned.
                    case -4:
                        dataInputStream.readInt();
                        break;
                    case -3:
                        // The value goes to marriage.setCoins, and its gap to marriage.getLevel
                        // decides the text. A value of 500 against 200 gives 300, which is under
                        // 100000 and is shown as the points still needed; a gap of 100000 or more
                        // shows the top-rank line instead.
                        int upgradeIntimacy = dataInputStream.readInt();
                        Game.player.marriage.setCoins(upgradeIntimacy);
                        int remaining = upgradeIntimacy - Game.player.marriage.getLevel();
                        if (remaining < 100000) {
                            result.append("距离婚姻升级还有：").append(remaining).append(" 点亲密度\n");
                        } else {
                            result.append("婚姻已升为最高级!");
                        }
                        break;
                    case -2:
                        int marriageLevel = dataInputStream.readInt();
                        Game.player.marriage.setSlot(marriageLevel);
                        result.append("当前婚姻级别：").append(marriageLevel).append('\n');
                        break;
                    case -1:
                        int intimacy = dataInputStream.readInt();
                        Game.player.marriage.setLevel(intimacy);
                        result.append("当前婚姻亲密度：").append(intimacy).append('\n');
                        break;
                    // From here most keys follow one pattern: the int goes to a named player field
                    // for param 0 and to a pet-body field otherwise, and only some keys add a line
                    // of text.
                    case 6:
                        int attrValue6 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.hpBase = attrValue6;
                        } else {
                            mapLayer.valueM = attrValue6;
                        }
                        break;
                    case 7:
                        int attrValue7 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.mpBase = attrValue7;
                        } else {
                            mapLayer.valueN = attrValue7;
                        }
                        break;
                    case 8:
                        int attrValue8 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.attack = attrValue8;
                        } else {
                            mapLayer.valueO = attrValue8;
                        }
                        break;
                    case 9:
                        int attrValue9 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.defense = attrValue9;
                        } else {
                            mapLayer.valueP = attrValue9;
                        }
                        break;
                    case 10:
                        int attrValue10 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.accuracy = attrValue10;
                        } else {
                            mapLayer.valueQ = attrValue10;
                        }
                        break;
                    case 11:
                        int attrValue11 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.intel = attrValue11;
                        } else {
                            mapLayer.valueR = attrValue11;
                        }
                        break;
                    case 14:
                        int attrValue14 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.magicPower = attrValue14;
                        } else {
                            mapLayer.valueS = attrValue14;
                        }
                        break;
                    case 15:
                        int attrValue15 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.armorPierce = attrValue15;
                        } else {
                            mapLayer.valueU = attrValue15;
                        }
                        break;
                    case 16:
                        int attrValue16 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.resistPierce = attrValue16;
                        } else {
                            mapLayer.valueT = attrValue16;
                        }
                        break;
                    case 17:
                        int attrValue17 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.initiative = attrValue17;
                        } else {
                            mapLayer.valueW = attrValue17;
                        }
                        break;
                    case 18:
                        int attrValue18 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.physicalHit = attrValue18;
                        } else {
                            mapLayer.valueX = attrValue18;
                        }
                        break;
                    case 19:
                        int attrValue19 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.skillHit = attrValue19;
                        } else {
                            mapLayer.valueY = attrValue19;
                        }
                        break;
                    case 20:
                        int attrValue20 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.physicalDodge = attrValue20;
                        } else {
                            mapLayer.valueZ = attrValue20;
                        }
                        break;
                    case 21:
                        int attrValue21 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.skillDodge = attrValue21;
                        } else {
                            mapLayer.extraA = attrValue21;
                        }
                        break;
                    case 22:
                        int attrValue22 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.physicalCrit = attrValue22;
                        } else {
                            mapLayer.extraB = attrValue22;
                        }
                        break;
                    case 23:
                        int attrValue23 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.skillCrit = attrValue23;
                        } else {
                            mapLayer.extraC = attrValue23;
                        }
                        break;
                    case 24:
                        int attrValue24 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.physicalCritResist = attrValue24;
                        } else {
                            mapLayer.extraD = attrValue24;
                        }
                        break;
                    case 25:
                        int attrValue25 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.skillCritResist = attrValue25;
                        } else {
                            mapLayer.extraE = attrValue25;
                        }
                        break;
                    case 26:
                        int attrValue26 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.lightResist = attrValue26;
                        } else {
                            mapLayer.extraF = attrValue26;
                        }
                        break;
                    case 27:
                        int attrValue27 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.darkResist = attrValue27;
                        } else {
                            mapLayer.extraG = attrValue27;
                        }
                        break;
                    case 28:
                        int attrValue28 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.poisonResist = attrValue28;
                        } else {
                            mapLayer.extraH = attrValue28;
                        }
                        break;
                    case 29:
                        int attrValue29 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.fireResist = attrValue29;
                        } else {
                            mapLayer.extraI = attrValue29;
                        }
                        break;
                    case 30:
                        int attrValue30 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.iceResist = attrValue30;
                        } else {
                            mapLayer.extraJ = attrValue30;
                        }
                        break;
                    case 31:
                        int attrValue31 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.thunderResist = attrValue31;
                        } else {
                            mapLayer.extraK = attrValue31;
                        }
                        break;
                    case 40:
                        int attrValue40 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.value19 = attrValue40;
                        } else {
                            mapLayer.extraL = attrValue40;
                        }
                        break;
                    case 41:
                        int attrValue41 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.value20 = attrValue41;
                        } else {
                            mapLayer.extraM = attrValue41;
                        }
                        break;
                    case 42:
                        int attrValue42 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.maxHp = attrValue42;
                        } else {
                            mapLayer.scrollMax = attrValue42;
                        }
                        break;
                    // Keys 43, 45, 46, 55, 59, 60, 62, 81 to 83, 89, 90, 92 to 95 and 97 change
                    // only the player; for the pet their value is read and ignored.
                    case 43:
                        int attrValue43 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.maxMp = attrValue43;
                        }
                        break;
                    case 44:
                        int attrValue44 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.hp = attrValue44;
                        } else {
                            mapLayer.hp = attrValue44;
                        }
                        // The HP line is added for both player and pet, while MP below is reported
                        // only for the player.
                        result.append("HP: ").append(attrValue44).append('\n');
                        break;
                    case 45:
                        int attrValue45 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.mp = attrValue45;
                            result.append("MP: ").append(attrValue45).append('\n');
                        }
                        break;
                    case 46:
                        int attrValue46 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.moveSpeedBonus = attrValue46;
                        }
                        break;
                    case 55:
                        int attrValue55 = dataInputStream.readInt();
                        if (param == 0) {
                            // Values stored into byte or short fields are cast, so only their low
                            // bits are kept; 300 stored as a byte becomes 44.
                            Game.player.race = (byte) attrValue55;
                            result.append("阵营: ").append(attrValue55).append('\n');
                        }
                        break;
                    case 56:
                        int attrValue56 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.classId = (byte) attrValue56;
                        } else {
                            mapLayer.flagA = (byte) attrValue56;
                        }
                        // Class and gender lines are reported for both targets; on the player
                        // these two fields feed the style offsets in applyStatusUpdates.
                        result.append("职业: ").append(attrValue56).append('\n');
                        break;
                    case 57:
                        int attrValue57 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.gender = (byte) attrValue57;
                        } else {
                            mapLayer.modeA = (byte) attrValue57;
                        }
                        result.append("性别: ").append(attrValue57).append('\n');
                        break;
                    case 58:
                        int attrValue58 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.freePoints = attrValue58;
                            result.append("能力点: ").append(attrValue58).append('\n');
                        } else {
                            mapLayer.modeB = (byte) attrValue58;
                        }
                        break;
                    case 59:
                        int attrValue59 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.value22 = attrValue59;
                        }
                        break;
                    case 60:
                        int attrValue60 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.badgeCount = (byte) attrValue60;
                        }
                        break;
                    case 62:
                        int attrValue62 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.energy = attrValue62;
                        }
                        break;
                    case 63:
                        int attrValue63 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.level = attrValue63;
                        } else {
                            mapLayer.flagB = (byte) attrValue63;
                        }
                        // The level line is added whether the value went to the player's level or
                        // to the pet's flagB.
                        result.append("级别: ").append(attrValue63).append('\n');
                        break;
                    case 64:
                        int attrValue64 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.xpMax = attrValue64;
                        } else {
                            mapLayer.maxDamage = attrValue64;
                        }
                        break;
                    case 65:
                        int attrValue65 = dataInputStream.readInt();
                        if (param == 0) {
                            // Only an increase is reported, and as the difference: xp 100 and a
                            // new value of 150 add the line +50, while a drop just overwrites. For
                            // the pet the same logic runs against mapLayer.minDamage.
                            if (attrValue65 > Game.player.xp) {
                                int bonus = attrValue65 - Game.player.xp;
                                Game.player.xp = attrValue65;
                                result.append("经验: +").append(bonus).append('\n');
                            } else {
                                Game.player.xp = attrValue65;
                            }
                        } else if (attrValue65 > mapLayer.minDamage) {
                            int bonus = attrValue65 - mapLayer.minDamage;
                            mapLayer.minDamage = attrValue65;
                            result.append("经验: +").append(bonus).append('\n');
                        } else {
                            mapLayer.minDamage = attrValue65;
                        }
                        break;
                    case 68:
                        int attrValue68 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.strengthBonus = attrValue68;
                        } else {
                            mapLayer.extraN = attrValue68;
                        }
                        break;
                    case 69:
                        int attrValue69 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.agilityBonus = attrValue69;
                        } else {
                            mapLayer.extraO = attrValue69;
                        }
                        break;
                    case 70:
                        int attrValue70 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.wisdomBonus = attrValue70;
                        } else {
                            mapLayer.extraP = attrValue70;
                        }
                        break;
                    case 71:
                        int attrValue71 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.physiqueBonus = attrValue71;
                        } else {
                            mapLayer.extraQ = attrValue71;
                        }
                        break;
                    case 72:
                        int attrValue72 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.spiritBonus = attrValue72;
                        } else {
                            mapLayer.extraR = attrValue72;
                        }
                        break;
                    case 73:
                        int attrValue73 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.strength = attrValue73;
                        } else {
                            mapLayer.extraT = attrValue73;
                        }
                        break;
                    case 74:
                        int attrValue74 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.agility = attrValue74;
                        } else {
                            mapLayer.extraS = attrValue74;
                        }
                        break;
                    case 75:
                        int attrValue75 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.wisdom = attrValue75;
                        } else {
                            mapLayer.extraU = attrValue75;
                        }
                        break;
                    case 76:
                        int attrValue76 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.physique = attrValue76;
                        } else {
                            mapLayer.extraV = attrValue76;
                        }
                        break;
                    case 77:
                        int attrValue77 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.spirit = attrValue77;
                        } else {
                            mapLayer.extraW = attrValue77;
                        }
                        break;
                    case 78:
                        int attrValue78 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.value38 = attrValue78;
                        } else {
                            mapLayer.extraX = attrValue78;
                        }
                        break;
                    case 79:
                        int attrValue79 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.value39 = attrValue79;
                        } else {
                            mapLayer.extraY = attrValue79;
                        }
                        break;
                    case 80:
                        int attrValue80 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.value40 = attrValue80;
                        } else {
                            mapLayer.extraZ = attrValue80;
                        }
                        break;
                    case 81:
                        int attrValue81 = dataInputStream.readInt();
                        if (param == 0) {
                            // Unlike most keys this one is a delta added to gold, with negatives
                            // clamped at zero: gold 30 and a delta of -50 give -20, which becomes
                            // 0. The line shows the delta, not the new total.
                            Game.player.gold += attrValue81;
                            if (Game.player.gold < 0) {
                                Game.player.gold = 0;
                            }
                            result.append("游戏币: ").append(UiHelper.formatMoney(attrValue81)).append('\n');
                        }
                        break;
                    case 82:
                        int attrValue82 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.itemCursor = (short) attrValue82;
                            result.append("背包大小: ").append(attrValue82).append('\n');
                            // Key 82 also sets Game.player.inTown, besides storing the value as a
                            // short.
                            Game.player.inTown = true;
                        }
                        break;
                    case 83:
                        int attrValue83 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.moveRange = (short) attrValue83;
                            result.append("仓库大小: ").append(attrValue83).append('\n');
                        }
                        break;
                    case 84:
                        // Key 84 carries text instead of an int and applies whatever param is: it
                        // starts a fresh UiHelper.levelUpAct sprite as the player's speech and
                        // adds the text as a line.
                        String attrText84 = dataInputStream.readUTF();
                        Game.player.speech = Sprite.create(UiHelper.levelUpAct, 0, 0, 0, false);
                        result.append(attrText84).append('\n');
                        break;
                    case 86:
                        // The int names a battle monster, looked up through BattleUi.findMonster;
                        // if none matches, the value is consumed and nothing changes. This key
                        // also ignores param.
                        int targetKey = dataInputStream.readInt();
                        Monster monster = BattleUi.findMonster(targetKey);
                        if (monster != null) {
                            monster.speech = Sprite.create(UiHelper.levelUpAct, 0, 0, 0, false);
                        }
                        break;
                    case 89:
                        int attrValue89 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.routeIndexA = (byte) attrValue89;
                            result.append("切磋胜数: ").append(attrValue89).append('\n');
                        }
                        break;
                    case 90:
                        int attrValue90 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.routeIndexB = (byte) attrValue90;
                            result.append("切磋败数: ").append(attrValue90).append('\n');
                        }
                        break;
                    case 92:
                        int attrValue92 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.hpMax = attrValue92;
                            result.append("pk胜利次数: ").append(attrValue92).append('\n');
                        }
                        break;
                    case 93:
                        int attrValue93 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.mpMax = attrValue93;
                            result.append("pk失败次数: ").append(attrValue93).append('\n');
                        }
                        break;
                    case 94:
                        int attrValue94 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.killStreak = attrValue94;
                            result.append("罪行点数: ").append(attrValue94).append('\n');
                        }
                        break;
                    case 95:
                        int attrValue95 = dataInputStream.readInt();
                        if (param == 0) {
                            Game.player.fame = attrValue95;
                            result.append("荣誉点数: ").append(attrValue95).append('\n');
                        }
                        break;
                    case 97:
                        int attrValue97 = dataInputStream.readInt();
                        if (param == 0) {
                            // Another delta clamped at zero, this time applied to exp, with the
                            // delta shown in the line.
                            Game.player.exp += attrValue97;
                            if (Game.player.exp < 0) {
                                Game.player.exp = 0;
                            }
                            result.append("白金币: ").append(attrValue97).append('\n');
                        }
                        break;
                    case 99:
                        int attrValue99 = dataInputStream.readInt();
                        // Keys 99 to 102 apply only when param is exactly 1, which is what
                        // processPacket passes for 0x15.
                        if (param == 1) {
                            mapLayer.cols = attrValue99; //宠物活跃度
                            result.append("宠物活跃度：").append(attrValue99).append('\n');
                        }
                        break;
                    case 100:
                        int attrValue100 = dataInputStream.readInt();
                        if (param == 1) {
                            mapLayer.satiety = attrValue100; //宠物满腹度
                            result.append("宠物满腹度：").append(attrValue100).append('\n');
                        }
                        break;
                    case 101:
                        int attrValue101 = dataInputStream.readInt();
                        if (param == 1) {
                            mapLayer.loyalty = attrValue101; //宠物忠诚度
                            result.append("宠物忠诚度：").append(attrValue101).append('\n');
                        }
                        break;
                    case 102:
                        int attrValue102 = dataInputStream.readInt();
                        if (param == 1) {
                            mapLayer.stepSize = attrValue102;
                        }
                        break;
                    default:
                        // Unknown keys are taken to carry an int, which is read so that the next
                        // key starts at the right byte.
                        dataInputStream.readInt();
                        break;
                }
            }

            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
            mapLayer = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        String strResult = result.toString();
        result = null;
        return strResult;
    }

    /**
     * 0x07 清空物品数量
     *
     */
    private static String clearItemFlags(byte[] data) {
        // Handles sub-block 0x07: each int id is looked up with Game.player.findItemById and a
        // found item's kind is set to 0; ids with no match are skipped. No text is produced.
        String result = "";
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            byte ItemsCount = dataInputStream.readByte();
            for (int i = 0; i < ItemsCount; i++) {
                int itemId = dataInputStream.readInt();
                ItemInfo item = Game.player.findItemById(itemId);
                if (item != null) {
                    item.kind = 0;
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 0x03 删除物品
     *
     */
    private static String removeItems(byte[] data) {
        // Handles sub-block 0x03: each int is passed to Game.player.removeSkill, and a returned
        // item with non-zero quality is reported as lost and has its kind cleared.
        StringBuffer result = new StringBuffer(50);

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            byte ItemsCount = dataInputStream.readByte();
            ItemInfo item = null;
            // BaseWidget.debugMode is set before the loop, so even a block with no entries sets
            // it.
            BaseWidget.debugMode = true;
            for (int i = 0; i < ItemsCount; i++) {
                int itemLevel = dataInputStream.readInt();
                item = Game.player.removeSkill(itemLevel);
                // A null return or a quality of 0 gives no line and leaves the returned item's
                // kind as it was.
                if (item != null && item.quality != 0) {
                    result.append("失去 ").append(item.name).append('\n');
                    item.kind = 0;
                }
            }
            item = null;
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }


        String strResult = result.toString();
        result = null;
        return strResult;
    }

    /**
     * 包 0x19 按编号移除条目
     *
     */
    private static String clearEntries(byte[] data) {
        // Handles sub-block 0x19: each int key is passed to Game.player.removeNpc. Nothing is ever
        // appended, so the result is empty and processPacket adds no pet-prefixed line for this
        // block.
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            // The count is read as in every other block, even though each entry here is a bare int
            // key.
            byte CountCount = dataInputStream.readByte();
            for (int i = 0; i < CountCount; i++) {
                int removeKey = dataInputStream.readInt();
                Game.player.removeNpc(removeKey);
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        String strResult = result.toString();
        result = null;
        return strResult;
    }


    /**
     * Handles sub-block 0x16: for each int id, the pet body's lookupTable is searched for an entry
     * with that id, and the first match found is removed by its slot and reported with 失去.
     */
    private static String removePetItems(byte[] data) {
        StringBuffer result = new StringBuffer(50);//拼接
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            byte ItemsCount = dataInputStream.readByte();
            for (int i = 0; i < ItemsCount; i++) {
                int ItemId = dataInputStream.readInt();
                // The body is fetched per entry; when it is missing, the id has still been read,
                // so later entries stay aligned.
                MapLayer mapLayer = Game.player.getBody();
                if (mapLayer != null) {
                    byte Key = -1;
                    EquipInfo item = null;
                    for (Enumeration enumeration = mapLayer.lookupTable.keys(); enumeration.hasMoreElements();) {
                        item = (EquipInfo) mapLayer.lookupTable.get(enumeration.nextElement());
                        // The table is keyed by slot, not id, so finding the slot takes a scan of
                        // the entries; the scan stops at the first match in enumeration order.
                        if (item.id == ItemId) {
                            Key = item.slot;
                            break;
                        }
                    }
                    if (Key != -1) {
                        // Removal uses the slot found during the scan and happens after the
                        // enumeration has ended.
                        item = (EquipInfo) mapLayer.lookupTable.remove(new Byte(Key));
                        result.append("失去 ").append(item.name);
                        result.append('\n');
                    }
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        String strResult = result.toString();
        result = null;
        return strResult;
    }

    /**
     * Handles sub-block 0x7F: reads count strings in DataInputStream's UTF format and returns each
     * as one line, without touching game state.
     */
    private static String readStrings(byte[] data) {
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            byte textCount = dataInputStream.readByte();
            String text = "";
            for (int i = 0; i < textCount; i++) {
                text = dataInputStream.readUTF();
                result.append(text).append('\n');
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        String strResult = result.toString();
        result = null;
        return strResult;
    }

    /*
     * 0x09 称号更新
     */
    private static String applyTitles(byte[] data) {
        // Handles sub-block 0x09: each StatusRecord is handed to Game.player.addMail, and a
        // new-title line is added only when that call returns true. refreshChatTitle runs after
        // every entry, new or not.
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            byte carryCount = dataInputStream.readByte();
            StatusRecord title = null;
            for (int i = 0; i < carryCount; i++) {
                title = new StatusRecord();
                title.read(dataInputStream);
                boolean newTitle = Game.player.addMail(title);
                Game.player.refreshChatTitle();
                if (newTitle) {
                    result.append("你获得了一个新的称号：").append(title.label).append('\n');
                }
            }
            title = null;
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        String strResult = result.toString();
        result = null;
        return strResult;
    }

    /**
     * Skips the leading byte, reads how many sub-blocks follow, then takes each sub-block as one
     * byte array from packet.readBytes and dispatches on its first byte. Types with no case here
     * are skipped, so an unknown block does not shift the ones after it.
     */
    public static String[] processPacket(Packet packet) {
        StringBuffer result = new StringBuffer(100);

        packet.readByte();
        // The sub-block count is a signed byte, so at most 127 sub-blocks are processed per
        // packet.
        byte Carry = packet.readByte();
        for (int i = 0; i < Carry; i++) {
            byte[] subData = packet.readBytes();
            // subData must hold at least its type byte; each handler then reads that same byte
            // again and ignores it.
            switch (subData[0]) {
                case 0x01:
                    // 0x01 passes param 0 so attributes land on the player; 0x15 below passes 1
                    // for the pet.
                    result.append(applyPlayerAttributes(subData, 0));
                    break;
                // Every 0x02 block sets ParticleSystem.canOpen before its items are read, even
                // when it holds none.
                case 0x02:
                    //粒子效果
                    ParticleSystem.canOpen = true;
                    result.append(applyItemGains(subData));
                    break;
                case 0x03:
                    result.append(removeItems(subData));
                    break;
                case 0x04:
                    result.append(applyItemCountChanges(subData));
                    break;
                // 0x06 and 0x07 change state only; their return values are empty and discarded.
                case 0x06:
                    //加物品了
                    applyItems(subData);
                    break;
                case 0x07:
                    clearItemFlags(subData);
                    break;
                case 0x09:
                    result.append(applyTitles(subData));
                    break;
                case 0x0A:
                    result.append(applyStatusUpdates(subData));
                    break;
                case 0x0C: // 12
                    result.append(updateDbEntries(subData));
                    break;
                case 0x0D:
                    result.append(updateAttributes(subData));
                    break;

                // Pet blocks get the [宠] prefix only when they produced text. It is added once in
                // front of the whole block, so after the final split only the block's first line
                // carries it.
                case 0x15: // 21
                    // str is declared here and reused by the following cases; this compiles
                    // because a switch body is one scope, and each of those cases assigns str
                    // before reading it.
                    String str = applyPlayerAttributes(subData, 1);
                    if (str.length() > 0) {
                        result.append("[宠]").append(str);
                    }
                    break;

                case 0x16: // 22
                    str = removePetItems(subData);
                    if (str.length() > 0) {
                        result.append("[宠]").append(str);
                    }
                    break;

                case 0x17: // 23
                    str = applyPetEquips(subData);
                    if (str.length() > 0) {
                        result.append("[宠]").append(str);
                    }
                    break;

                case 0x18: // 24
                    str = updatePetEntries(subData);
                    if (str.length() > 0) {
                        result.append("[宠]").append(str);
                    }
                    break;

                case 0x19: // 25
                    str = clearEntries(subData);
                    if (str.length() > 0) {
                        result.append("[宠]").append(str);
                    }
                    break;
                // The cast gives the byte value 127 that the switch compares subData[0] against.
                case (byte) 0x7F: // 127
                    result.append(readStrings(subData));
                    break;
            }
        }

        int len = result.length();
        // Handlers end each line with a newline, so the last one is trimmed before splitting,
        // which leaves the text ending on its final message.
        if (len >= 1 && result.charAt(len - 1) == '\n') {
            result.deleteCharAt(len - 1);
        }
        String strResult = result.toString();
        result = null;
        String[] msgs = UiHelper.splitString(strResult, '\n');
        strResult = null;
        return msgs;
    }

    /**
     * Takes a snapshot of the deferred packets while holding the Vector's own lock, clears the
     * queue, and only then processes the snapshot outside the lock. Vector.addElement locks the
     * same object, so a packet added by receivePacket lands either in this snapshot or in the next
     * one, never between the copy and the clear.
     */
    public static void flushPending() {
        Object[] packets = null;
        synchronized (PacketHandler.pendingPackets) {
            packets = new Object[PacketHandler.pendingPackets.size()];
            PacketHandler.pendingPackets.copyInto(packets);
            PacketHandler.pendingPackets.removeAllElements();
        }
        for (int i = 0; i < packets.length; i++) {
            // Packets are processed in the order they were queued, and each packet's lines are
            // appended to messages in the same order.
            String[] msgs = processPacket((Packet) packets[i]);
            for (int j = 0; j < msgs.length; j++) {
                messages.addElement(msgs[j]);
            }
        }
        packets = null;
        return;
    }


    /**
     * 包 0x0C 更新已穿装备信息
     *
     */
    private static String updateDbEntries(byte[] data) {
        // Handles sub-block 0x0C: each EquipInfo record is passed to update on every entry in
        // Game.player.triggers whose id matches it; records with no match change nothing. It
        // produces no text.
        String result = "";
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            byte ItemsCount = dataInputStream.readByte();
            EquipInfo entry = null;
            for (int i = 0; i < ItemsCount; i++) {
                entry = new EquipInfo();
                // Entries are matched by id, not by slot, so a record can update an item stored
                // under any slot.
                entry.readFrom(dataInputStream);
                EquipInfo temp = null;
                // The scan does not stop at the first match, so several stored entries sharing an
                // id are all updated.
                for (Enumeration enumeration = Game.player.triggers.keys(); enumeration.hasMoreElements();) {
                    temp = (EquipInfo) Game.player.triggers.get(enumeration.nextElement());
                    if (temp != null && temp.id == entry.id) {
                        temp.update(entry);
                    }
                }
                temp = null;
            }
            entry = null;
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /*
     * 包 0x0D 修改物品属性
     */
    private static String updateAttributes(byte[] data) {
        // Handles sub-block 0x0D: each ItemInfo record is matched by idHigh and quality, first
        // among the player's skill slots and then among the items, and the entry found takes the
        // record's data through copyFrom.
        StringBuffer result = new StringBuffer(50);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            byte ItemsCount = dataInputStream.readByte();
            ItemInfo item = null;
            for (int i = 0; i < ItemsCount; i++) {
                item = new ItemInfo();
                item.readFrom(dataInputStream);
                // Skill slots are searched first, so when both lists hold a match only the skill
                // slot's entry is updated.
                ItemInfo extra = Game.player.findSkill(item.idHigh, item.quality);
                if (extra != null) {
                    extra.copyFrom(item);
                } else {
                    ItemInfo temp = Game.player.findItem(item.idHigh, item.quality);
                    if (temp != null) {
                        temp.copyFrom(item);
                    }
                }
                // The update line is added for every record, including one that matched neither
                // list.
                result.append("属性更新:").append(item.name).append('\n');
            }
            item = null;
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            //异常信息
            ex.printStackTrace();
        }
        String strResult = result.toString();
        result = null;
        return strResult;
    }

    /**
     * 包 0x18 更新宠物装备信息
     *
     */
    private static String updatePetEntries(byte[] data) {
        // Handles sub-block 0x18, the pet body's counterpart of updateDbEntries: matching entries
        // in lookupTable are updated by id. With no pet body it returns before reading any
        // records, and it never produces text.
        String result = "";
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            byte ItemsCount = dataInputStream.readByte();
            EquipInfo entry = null;
            MapLayer mapLayer = Game.player.getBody();
            if (mapLayer == null) {
                return result;
            }
            for (int i = 0; i < ItemsCount; i++) {
                entry = new EquipInfo();
                entry.readFrom(dataInputStream);
                EquipInfo temp = null;
                // As in updateDbEntries, every entry is checked, so all pet entries sharing the
                // record's id are updated.
                for (Enumeration enumeration = mapLayer.lookupTable.keys(); enumeration.hasMoreElements();) {
                    temp = (EquipInfo) mapLayer.lookupTable.get(enumeration.nextElement());
                    if (temp != null && temp.id == entry.id) {
                        temp.update(entry);
                    }
                }
                temp = null;
            }
            entry = null;
            dataInputStream.close();
            byteArrayInputStream.close();
            dataInputStream = null;
            byteArrayInputStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
