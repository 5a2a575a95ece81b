// Part of the game server stand-in (standin.GameServer): each role's bag, worn items and
// warehouse, kept in memory by role id, and the requests of the bag and equipment screens (the
// scripts bag.egs and equipment.egs): item names and details (21/53, answered by 21/54), icons
// (21/55, answered by 21/56 with the blank placeholder sheet), using, wearing, taking off,
// dropping, and moving items between the bag and the warehouse. The results reach the client as
// the packets its Java code reads: the change-set (GameServer.CHANGE_SET, PacketHandler), the
// item lists (21/85, GameRole.readSkills) and the take-off result (21/21). World.playerState
// carries the three lists when the role enters (writeState).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.Packet;

public class Items implements GameServer.Area {
    /* Codes the client's Java code sends and reads. */
    static final int ITEM_INFO = 21 << 8 | 53;   // z equipment, i idLow, i idHigh, z show
    //     answer 21/54: i idLow, i idHigh, z show, S text, B sockets (none), S name, i iconId,
    //     B socket items (none)
    static final int ICON = 21 << 8 | 55;        // i iconId; answer 21/56: i iconId, B sheet
    static final int LIST = 21 << 8 | 85;        // i 0 bag / 1 warehouse, B(s n, n x ItemInfo)
    static final int TAKE_OFF_RESULT = 21;       // 21/21: b result, S text, i id, i 0

    /** Places in the bag and the warehouse: World.playerState sends them as the two sizes. */
    public static final int BAG_SIZE = 40;
    public static final int STORE_SIZE = 40;

    /* Change-set parts (PacketHandler.processPacket). */
    static final int ATTRIBUTES = 0x01, GAINED = 0x02, REMOVED = 0x03, COUNTS = 0x04, WORN = 0x0A, TEXT = 0x7F;
    /* Player attribute keys of a 0x01 part (PacketHandler.applyPlayerAttributes). */
    static final int MAX_HP = 42, HP = 44;

    /** What an item is: its template. quality 0 is equipment, worn in `slot`; other items stack. */
    static class Kind {
        final int id;
        final String name;
        final byte quality;
        final byte slot;      // equipment: the EquipmentPanel cell; 1 marks a medicine
        final int level;
        final int heal;       // HP a use restores
        final int vigour;     // max HP a use adds for good
        final String text;
        final byte colour;    // UiHelper.paletteColors index of the name

        Kind(int id, String name, int quality, int slot, int level, int heal, int vigour, String text) {
            this.id = id;
            this.name = name;
            this.quality = (byte) quality;
            this.slot = (byte) slot;
            this.level = level;
            this.heal = heal;
            this.vigour = vigour;
            this.text = text;
            this.colour = (byte) (quality == 0 ? 2 : 1);
        }

        int iconId() {
            return 1000 + id;
        }

        String type() {
            switch (slot) {
            case 0: return "头盔";
            case 4: return "衣服";
            case 6: return "武器";
            default: return "药品";
            }
        }
    }

    static final Kind PILL = new Kind(101, "小还丹", 1, 1, 1, 50, 0, "恢复50点生命");
    static final Kind TONIC = new Kind(102, "强身丹", 1, 1, 1, 10, 10, "生命上限永久增加10点");
    static final Kind SWORD = new Kind(201, "铁剑", 0, 6, 1, 0, 0, "一把普通的铁剑");
    static final Kind ROBE = new Kind(202, "布衣", 0, 4, 1, 0, 0, "粗布缝制的衣服");
    static final Kind CAP = new Kind(203, "皮帽", 0, 0, 5, 0, 0, "结实的皮帽");
    static final Kind[] KINDS = {PILL, TONIC, SWORD, ROBE, CAP};

    /** One item a role owns; uid is its idHigh on the client (and, worn, its EquipInfo id). */
    static class Item {
        final int uid;
        final Kind kind;
        int count;

        Item(int uid, Kind kind, int count) {
            this.uid = uid;
            this.kind = kind;
            this.count = count;
        }
    }

    /** A role's items: the bag and the warehouse in the client's order, the worn items by slot. */
    static class Inventory {
        final List<Item> bag = new ArrayList<>();
        final List<Item> store = new ArrayList<>();
        final Map<Byte, Item> worn = new TreeMap<>();
        int nextUid = 1;

        Item add(List<Item> list, Kind kind, int count) {
            Item item = new Item(nextUid++, kind, count);
            list.add(item);
            return item;
        }

        Item find(int uid) {
            for (List<Item> list : lists()) {
                for (Item item : list) {
                    if (item.uid == uid) {
                        return item;
                    }
                }
            }
            return null;
        }

        List<List<Item>> lists() {
            List<List<Item>> all = new ArrayList<>();
            all.add(bag);
            all.add(new ArrayList<>(worn.values()));
            all.add(store);
            return all;
        }
    }

    static final Map<Integer, Inventory> INVENTORIES = new HashMap<>();

    /** The role's items; a new role starts with a few. */
    static synchronized Inventory of(World.Role role) {
        Inventory inv = INVENTORIES.get(role.id);
        if (inv == null) {
            inv = new Inventory();
            inv.add(inv.bag, PILL, 5);
            inv.add(inv.bag, TONIC, 2);
            inv.add(inv.bag, SWORD, 1);
            inv.add(inv.bag, ROBE, 1);
            inv.add(inv.bag, CAP, 1);
            // crafting materials: enough for the sword, not for the others
            inv.add(inv.bag, Craft.ORE, 3);
            inv.add(inv.bag, Craft.WOOD, 2);
            inv.add(inv.bag, Craft.HERB, 1);
            INVENTORIES.put(role.id, inv);
        }
        return inv;
    }

    /** The bag, the warehouse and the worn items, where GameRole.readState reads them in 10/23. */
    public static void writeState(World.Role role, DataOutputStream out) throws IOException {
        Inventory inv = of(role);
        synchronized (inv) {
            writeBag(role, out, inv.bag);
            out.writeShort(inv.store.size());
            for (Item item : inv.store) {
                writeItem(out, item);
            }
            List<byte[]> mounts = Mounts.wornItems(role);
            out.writeShort(inv.worn.size() + mounts.size());
            for (Item item : inv.worn.values()) {
                writeWorn(out, item);
            }
            for (byte[] mount : mounts) {
                out.write(mount);
            }
        }
    }

    /** The bag's items, then the mount items the role keeps in it (Mounts). */
    static void writeBag(World.Role role, DataOutputStream out, List<Item> bag) throws IOException {
        List<byte[]> mounts = Mounts.bagItems(role);
        out.writeShort(bag.size() + mounts.size());
        for (Item item : bag) {
            writeItem(out, item);
        }
        for (byte[] mount : mounts) {
            out.write(mount);
        }
    }

    /** One item in the fields of ItemInfo.readFrom. */
    static void writeItem(DataOutputStream o, Item item) throws IOException {
        Kind k = item.kind;
        o.writeInt(item.uid);               // idHigh
        o.writeByte(item.count);            // kind: how many
        o.writeByte(0);                     // subKind
        o.writeByte(0);                     // pad
        o.writeInt(0);                      // price
        o.writeUTF(k.name);
        o.writeByte(k.quality);
        o.writeShort(1);                    // flags: bit 0 shown
        o.writeShort(0);                    // extraFlags
        o.writeShort(k.level);              // requiredLevel
        o.writeShort(0x1FF);                // requiredClass: every class
        o.writeShort(3);                    // requiredCamp: both
        o.writeByte(k.colour);              // sortOrder
        o.writeInt(0);                      // value
        o.writeInt(0);                      // sellPrice
        o.writeByte(0);                     // bindType
        o.writeByte(k.quality == 0 ? 1 : 2); // flagsByte: 1 equippable, 2 stackable
        o.writeUTF("");                     // extraText
        o.writeUTF(k.text);                 // description
        o.writeInt(k.iconId());
        o.writeInt(k.id);                   // idLow: the template
        o.writeByte(k.slot);                // extraKind
        o.writeByte(0);                     // grade
        o.writeInt(0);                      // no requirement list (-1 starts one)
        o.writeByte(0);                     // bindFlag
        o.writeByte(0);                     // slot
    }

    /** One worn item in the fields of EquipInfo.readFrom; its id is the item's uid. */
    static void writeWorn(DataOutputStream o, Item item) throws IOException {
        Kind k = item.kind;
        o.writeInt(item.uid);               // id
        o.writeInt(item.uid);               // idHigh
        o.writeByte(1);                     // kind
        o.writeByte(0);                     // subKind
        o.writeByte(0);                     // pad
        o.writeUTF(k.name);
        o.writeByte(k.quality);
        o.writeByte(k.colour);              // sortOrder
        o.writeInt(0);                      // value: the look (0, the plain one)
        o.writeUTF(k.text);                 // description
        o.writeInt(k.iconId());
        o.writeInt(k.id);                   // storedId
        o.writeByte(0);                     // tintId
        o.writeInt(0);                      // remaining
        o.writeByte(k.slot);
    }

    /** A change-set (GameServer.CHANGE_SET) built part by part. */
    static class ChangeSet {
        final List<byte[]> parts = new ArrayList<>();
        ByteArrayOutputStream part;
        DataOutputStream out;
        int count;

        /** Starts a part of the given kind; its entries follow through out, counted by entry(). */
        DataOutputStream start(int kind) {
            close();
            part = new ByteArrayOutputStream();
            out = new DataOutputStream(part);
            count = 0;
            part.write(kind);
            part.write(0);                  // the entry count, set on close
            return out;
        }

        void entry() {
            count++;
        }

        void close() {
            if (part != null) {
                byte[] bytes = part.toByteArray();
                bytes[1] = (byte) count;
                parts.add(bytes);
                part = null;
            }
        }

        void attribute(int key, int value) throws IOException {
            start(ATTRIBUTES).writeByte(key);
            out.writeInt(value);
            entry();
        }

        void text(String line) throws IOException {
            start(TEXT).writeUTF(line);
            entry();
        }

        Packet packet() throws IOException {
            close();
            Packet p = new Packet((byte) (GameServer.CHANGE_SET >> 8), (byte) GameServer.CHANGE_SET);
            p.writeByte((byte) 0);          // applied at once, even on the battle stage
            p.writeByte((byte) parts.size());
            for (byte[] bytes : parts) {
                p.writeBytes(bytes);
            }
            return p;
        }
    }

    static byte[] iconSheet;

    /** The blank icon sheet shipped in the client's jar (the default icon's placeholder). */
    static synchronized byte[] iconSheet() throws IOException {
        if (iconSheet == null) {
            try (InputStream in = Items.class.getResourceAsStream("/defaultIcon.idg")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                iconSheet = bytes.toByteArray();
            }
        }
        return iconSheet;
    }

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        if (code == ICON) {
            int iconId = p.readInt();
            Packet answer = new Packet((byte) 21, (byte) 56);
            answer.writeInt(iconId);
            answer.writeBytes(iconSheet());
            session.reply(p, answer);
            return true;
        }
        if (code != ITEM_INFO && code != GameServer.ITEM_USE && code != GameServer.ITEM_EQUIP
                && code != GameServer.ITEM_DROP && code != GameServer.ITEM_MOVE && code != GameServer.ITEM_TAKE_OFF) {
            return false;
        }
        if (session.role == null) {
            session.fail(p, 5, "请先进入游戏");
            return true;
        }
        Inventory inv = of(session.role);
        synchronized (inv) {
            switch (code) {
            case ITEM_INFO:
                info(session, p, inv);
                break;
            case GameServer.ITEM_USE:
                use(session, p, inv);
                break;
            case GameServer.ITEM_EQUIP:
                wear(session, p, inv);
                break;
            case GameServer.ITEM_TAKE_OFF:
                takeOff(session, p, inv);
                break;
            case GameServer.ITEM_DROP:
                drop(session, p, inv);
                break;
            default:
                move(session, p, inv);
            }
        }
        return true;
    }

    /** 21/54 for an item the role owns (by idHigh), else for the template (by idLow). */
    void info(GameServer.Session session, Packet p, Inventory inv) throws IOException {
        p.readBoolean();
        int idLow = p.readInt();
        int idHigh = p.readInt();
        boolean show = p.readBoolean();
        Item item = inv.find(idHigh);
        Kind kind = item != null ? item.kind : null;
        for (Kind k : KINDS) {
            if (kind == null && k.id == idLow) {
                kind = k;
            }
        }
        Packet answer = new Packet((byte) 21, (byte) 54);
        answer.writeInt(idLow);
        answer.writeInt(idHigh);
        answer.writeBoolean(show);
        if (kind == null) {
            answer.writeString("未知物品");
            answer.writeBytes(new byte[0]);
            answer.writeString("未知物品");
            answer.writeInt(-1);
        } else {
            StringBuilder text = new StringBuilder();
            text.append("类型：").append(kind.type()).append('\n');
            if (kind.level > 1) {
                text.append("需要等级：").append(kind.level).append('\n');
            }
            if (item != null && kind.quality != 0) {
                text.append("数量：").append(item.count).append('\n');
            }
            text.append(kind.text);
            answer.writeString(text.toString());
            answer.writeBytes(new byte[0]);
            answer.writeString(kind.name);
            answer.writeInt(kind.iconId());
        }
        answer.writeBytes(new byte[0]);
        session.reply(p, answer);
    }

    /** Uses a bag item: its effect on the role, then one fewer of it. */
    void use(GameServer.Session session, Packet p, Inventory inv) throws IOException {
        Item item = inv.find(p.readInt());
        World.Role role = session.role;
        if (item == null || !inv.bag.contains(item)) {
            session.fail(p, 1, "没有这件物品");
            return;
        }
        Kind k = item.kind;
        if (k.quality == 0) {
            session.fail(p, 2, "装备不能使用，请选择“装备”");
            return;
        }
        if (k.vigour == 0 && role.hp >= role.maxHp) {
            session.fail(p, 3, "生命值已满");
            return;
        }
        ChangeSet set = new ChangeSet();
        set.text("使用了 " + k.name);
        role.maxHp += k.vigour;
        role.hp = Math.min(role.maxHp, role.hp + k.heal);
        if (k.vigour != 0) {
            set.attribute(MAX_HP, role.maxHp);
        }
        set.attribute(HP, role.hp);
        lose(set, inv, item, 1);
        session.send(set.packet(), p.value);
    }

    /** Takes `n` of a bag item away: a count change, or its removal when none are left. */
    static void lose(ChangeSet set, Inventory inv, Item item, int n) throws IOException {
        int index = inv.bag.indexOf(item);
        item.count -= n;
        if (item.count > 0) {
            DataOutputStream out = set.start(COUNTS);
            out.writeByte(0);               // the bag
            out.writeInt(item.kind.id);     // idLow
            out.writeByte(item.kind.quality);
            out.writeShort(index);
            out.writeByte(item.count);
            set.entry();
        } else {
            inv.bag.remove(index);
            set.start(REMOVED).writeInt(index);
            set.entry();
        }
    }

    /** Wears a piece of equipment from the bag; what it replaces goes back into the bag. */
    void wear(GameServer.Session session, Packet p, Inventory inv) throws IOException {
        Item item = inv.find(p.readInt());
        if (item == null || !inv.bag.contains(item)) {
            session.fail(p, 1, "没有这件物品");
            return;
        }
        Kind k = item.kind;
        if (k.quality != 0) {
            session.fail(p, 2, "这不是装备");
            return;
        }
        if (k.level > session.role.level) {
            session.fail(p, 3, "等级不足，需要" + k.level + "级");
            return;
        }
        ChangeSet set = new ChangeSet();
        int index = inv.bag.indexOf(item);
        inv.bag.remove(index);
        set.start(REMOVED).writeInt(index);
        set.entry();
        Item old = inv.worn.put(k.slot, item);
        writeWorn(set.start(WORN), item);
        set.entry();
        if (old != null) {
            inv.bag.add(old);
            writeItem(set.start(GAINED), old);
            set.out.writeInt(inv.bag.size() - 1);
            set.entry();
        }
        session.send(set.packet(), p.value);
    }

    /** Takes off a worn piece (by its id) into the bag: the bag list, then 21/21. */
    void takeOff(GameServer.Session session, Packet p, Inventory inv) throws IOException {
        int id = p.readInt();
        Item item = null;
        for (Item worn : inv.worn.values()) {
            if (worn.uid == id) {
                item = worn;
            }
        }
        Packet answer = new Packet((byte) 21, (byte) TAKE_OFF_RESULT);
        if (item == null) {
            answer.writeByte((byte) 1);
            answer.writeString("没有穿着这件装备");
        } else if (inv.bag.size() >= BAG_SIZE) {
            answer.writeByte((byte) 1);
            answer.writeString("背包已满");
        } else {
            inv.worn.remove(item.kind.slot);
            inv.bag.add(item);
            session.send(list(session.role, 0, inv.bag), 0);
            answer.writeByte((byte) 0);
            answer.writeString("卸下了 " + item.kind.name);
        }
        answer.writeInt(id);
        answer.writeInt(0);
        session.reply(p, answer);
    }

    /** Drops a bag item, all of a stack. */
    void drop(GameServer.Session session, Packet p, Inventory inv) throws IOException {
        Item item = inv.find(p.readInt());
        if (item == null || !inv.bag.contains(item)) {
            session.fail(p, 1, "没有这件物品");
            return;
        }
        ChangeSet set = new ChangeSet();
        if (item.kind.quality == 0) {
            // the client names only dropped items that are not equipment
            set.text("丢弃了 " + item.kind.name);
        }
        lose(set, inv, item, item.count);
        session.send(set.packet(), p.value);
    }

    /** Moves an item between the bag (0) and the warehouse (1); a stack joins one of its kind. */
    void move(GameServer.Session session, Packet p, Inventory inv) throws IOException {
        int from = p.readByte() == 0 ? 0 : 1;
        Item item = inv.find(p.readInt());
        List<Item> source = from == 0 ? inv.bag : inv.store;
        List<Item> target = from == 0 ? inv.store : inv.bag;
        if (item == null || !source.contains(item)) {
            session.fail(p, 1, "没有这件物品");
            return;
        }
        Item stack = null;
        for (Item other : target) {
            if (item.kind.quality != 0 && other.kind == item.kind) {
                stack = other;
            }
        }
        if (stack == null && target.size() >= (from == 0 ? STORE_SIZE : BAG_SIZE)) {
            session.fail(p, 2, from == 0 ? "仓库已满" : "背包已满");
            return;
        }
        source.remove(item);
        if (stack != null) {
            stack.count += item.count;
        } else {
            target.add(item);
        }
        session.send(list(session.role, from, source), 0);
        session.send(list(session.role, 1 - from, target), p.value);
    }

    /** 21/85: a whole list, 0 the bag, 1 the warehouse. */
    static Packet list(World.Role role, int which, List<Item> items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (which == 0) {
            writeBag(role, out, items);
        } else {
            out.writeShort(items.size());
            for (Item item : items) {
                writeItem(out, item);
            }
        }
        Packet p = new Packet((byte) (LIST >> 8), (byte) LIST);
        p.writeInt(which);
        p.writeBytes(bytes.toByteArray());
        return p;
    }
}
