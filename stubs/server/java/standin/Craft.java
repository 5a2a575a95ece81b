// Part of the game server stand-in (standin.GameServer): crafting. A few recipes, each turning
// materials of the role's bag and gold into an item. This area keeps the role's bag (materials and
// what was crafted, sent whole as 21/85 list 0) and its gold (in the player state, 10/23).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.Packet;

public class Craft implements GameServer.Area {
    /** The client's CraftScreen asks for a category's recipes: b category (0 weapons, 1 armour, 2 trinkets, 3 goods). */
    static final int RECIPES = 21 << 8 | 72;
    static final int BAG = 21 << 8 | 85;           // i list (0 the bag), B(s n, n x ItemInfo)

    static final int START_GOLD = 500;

    /** An item kind: its id (ItemInfo.idHigh), name, icon and text. */
    static class Kind {
        final int id;
        final String name;
        final String text;

        Kind(int id, String name, String text) {
            this.id = id;
            this.name = name;
            this.text = text;
        }
    }

    static class Recipe {
        final int id;
        final byte category;
        final Kind product;
        final int gold;
        final Kind[] materials;
        final int[] counts;

        Recipe(int id, int category, Kind product, int gold, Kind[] materials, int[] counts) {
            this.id = id;
            this.category = (byte) category;
            this.product = product;
            this.gold = gold;
            this.materials = materials;
            this.counts = counts;
        }
    }

    static final Kind ORE = new Kind(1001, "\u94c1\u77ff\u77f3", "\u953b\u9020\u6b66\u5668\u7684\u6750\u6599"); // 铁矿石
    static final Kind WOOD = new Kind(1002, "\u6728\u6750", "\u953b\u9020\u6b66\u5668\u7684\u6750\u6599");     // 木材
    static final Kind HIDE = new Kind(1003, "\u517d\u76ae", "\u5236\u4f5c\u62a4\u7532\u7684\u6750\u6599");     // 兽皮
    static final Kind COPPER = new Kind(1004, "\u94dc\u77ff", "\u5236\u4f5c\u9970\u54c1\u7684\u6750\u6599");   // 铜矿
    static final Kind HERB = new Kind(1005, "\u8349\u836f", "\u5408\u6210\u836f\u6c34\u7684\u6750\u6599");     // 草药

    static final Recipe[] RECIPE_LIST = {
        new Recipe(1, 0, new Kind(2001, "\u94c1\u5251", "\u4e00\u628a\u7ed3\u5b9e\u7684\u94c1\u5251"), 100,  // 铁剑
                new Kind[] {ORE, WOOD}, new int[] {2, 1}),
        new Recipe(2, 1, new Kind(2002, "\u76ae\u7532", "\u8f7b\u4fbf\u7684\u76ae\u7532"), 80,  // 皮甲
                new Kind[] {HIDE}, new int[] {3}),
        new Recipe(3, 2, new Kind(2003, "\u94dc\u6212\u6307", "\u6734\u7d20\u7684\u94dc\u6212\u6307"), 50,  // 铜戒指
                new Kind[] {COPPER}, new int[] {2}),
        new Recipe(4, 3, new Kind(2004, "\u56de\u590d\u836f\u6c34", "\u6062\u590d\u5c11\u91cf\u751f\u547d"), 10,  // 回复药水
                new Kind[] {HERB}, new int[] {2}),
    };

    /** What a new role carries: enough for the sword, not for the others. */
    static final Kind[] START_BAG = {ORE, WOOD, HERB};
    static final int[] START_COUNTS = {3, 2, 1};

    /** A role's bag and gold. */
    static class Stock {
        int gold = START_GOLD;
        final Map<Kind, Integer> bag = new LinkedHashMap<>();

        int count(Kind kind) {
            Integer n = bag.get(kind);
            return n == null ? 0 : n;
        }
    }

    static final Map<Integer, Stock> STOCKS = new HashMap<>();

    static synchronized Stock stock(World.Role role) {
        Stock stock = STOCKS.get(role.id);
        if (stock == null) {
            stock = new Stock();
            for (int i = 0; i < START_BAG.length; i++) {
                stock.bag.put(START_BAG[i], START_COUNTS[i]);
            }
            STOCKS.put(role.id, stock);
        }
        return stock;
    }

    /** The player state's gold. */
    static int gold(World.Role role) {
        Stock stock = stock(role);
        synchronized (stock) {
            return stock.gold;
        }
    }

    static Recipe recipe(int id) {
        for (Recipe r : RECIPE_LIST) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** The first material the stock lacks for the recipe, or -1 when it has them all. */
    static int missing(Stock stock, Recipe r) {
        for (int i = 0; i < r.materials.length; i++) {
            if (stock.count(r.materials[i]) < r.counts[i]) {
                return i;
            }
        }
        return -1;
    }

    /** 21/85 list 0: the role's whole bag, one ItemInfo per kind it holds. */
    static void sendBag(GameServer.Session session) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Stock stock = stock(session.role);
        synchronized (stock) {
            out.writeShort(stock.bag.size());
            int place = 1;
            for (Map.Entry<Kind, Integer> e : stock.bag.entrySet()) {
                writeItem(out, e.getKey(), e.getValue(), place++);
            }
        }
        Packet p = new Packet((byte) 21, (byte) 85);
        p.writeInt(0);
        p.writeBytes(bytes.toByteArray());
        session.send(p, 0);
    }

    /** One ItemInfo as ItemInfo.readFrom reads it: kind is the stack count, idLow the item's own id. */
    static void writeItem(DataOutputStream out, Kind kind, int count, int itemId) throws IOException {
        out.writeInt(kind.id);              // idHigh: the kind
        out.writeByte(count);               // kind: how many
        out.writeByte(0);                   // subKind
        out.writeByte(0);                   // pad
        out.writeInt(0);                    // price
        out.writeUTF(kind.name);
        out.writeByte(1);                   // quality
        out.writeShort(0);                  // flags
        out.writeShort(0);                  // extraFlags
        out.writeShort(1);                  // requiredLevel
        out.writeShort(-1);                 // requiredClass: every class
        out.writeShort(-1);                 // requiredCamp: every race
        out.writeByte(0);                   // sortOrder
        out.writeInt(0);                    // value
        out.writeInt(0);                    // sellPrice
        out.writeByte(0);                   // bindType
        out.writeByte(0);                   // flagsByte
        out.writeUTF("");                   // extraText
        out.writeUTF(kind.text);            // description
        out.writeInt(kind.id);              // iconId
        out.writeInt(itemId);               // idLow
        out.writeByte(0);                   // extraKind
        out.writeByte(0);                   // grade
        out.writeInt(0);                    // no attribute list
        out.writeByte(0);                   // bindFlag
        out.writeByte(0);                   // slot
    }

    @Override
    public void entered(GameServer server, GameServer.Session session) throws IOException {
        sendBag(session);
    }

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        if (session.role == null) {
            return false;
        }
        switch (code) {
        case RECIPES:
            recipes(session, p);
            return true;
        case GameServer.CRAFT_MATERIALS:
            materials(session, p);
            return true;
        case GameServer.CRAFT_MAKE:
            make(session, p);
            return true;
        default:
            return false;
        }
    }

    /** The category's recipes, in the fields CraftScreen.setItemData takes (see GameServer.CRAFT_MATERIALS). */
    void recipes(GameServer.Session session, Packet p) throws IOException {
        byte category = p.readByte();
        List<Recipe> list = new ArrayList<>();
        for (Recipe r : RECIPE_LIST) {
            if (r.category == category) {
                list.add(r);
            }
        }
        int n = list.size();
        int[] kinds = new int[n];
        String[] names = new String[n];
        String[] texts = new String[n];
        short[] levels = new short[n];
        short[] golds = new short[n];
        int[] none = new int[n];
        boolean[] craftable = new boolean[n];
        int[] ids = new int[n];
        byte[] categories = new byte[n];
        Stock stock = stock(session.role);
        synchronized (stock) {
            for (int i = 0; i < n; i++) {
                Recipe r = list.get(i);
                kinds[i] = r.product.id;
                names[i] = r.product.name;
                texts[i] = r.product.text;
                levels[i] = 1;
                golds[i] = (short) r.gold;
                craftable[i] = missing(stock, r) < 0 && stock.gold >= r.gold;
                ids[i] = r.id;
                categories[i] = r.category;
            }
        }
        Packet answer = new Packet(p.type, p.subtype);
        answer.writeByte((byte) n);
        answer.writeIntArray(kinds);        // item kinds
        answer.writeIntArray(kinds);        // icons
        answer.writeStringArray(names);
        answer.writeStringArray(texts);
        answer.writeShortArray(levels);
        answer.writeShortArray(golds);
        for (int i = 0; i < 5; i++) {
            answer.writeIntArray(none);     // strength, agility, wisdom, constitution, spirit needed
        }
        answer.writeBooleanArray(craftable);
        answer.writeIntArray(ids);
        answer.writeBytes(categories);
        session.reply(p, answer);
    }

    /** What a recipe takes and what the bag holds of it. */
    void materials(GameServer.Session session, Packet p) throws IOException {
        Recipe r = recipe(p.readInt());
        if (r == null) {
            session.fail(p, 1, "\u6ca1\u6709\u8fd9\u4e2a\u914d\u65b9"); // 没有这个配方
            return;
        }
        int n = r.materials.length;
        int[] icons = new int[n];
        String[] names = new String[n];
        byte[] need = new byte[n];
        byte[] have = new byte[n];
        Stock stock = stock(session.role);
        synchronized (stock) {
            for (int i = 0; i < n; i++) {
                icons[i] = r.materials[i].id;
                names[i] = r.materials[i].name;
                need[i] = (byte) r.counts[i];
                have[i] = (byte) Math.min(stock.count(r.materials[i]), 127);
            }
        }
        Packet answer = new Packet(p.type, p.subtype);
        answer.writeInt(r.gold);
        answer.writeString(r.product.name);
        answer.writeByte((byte) n);
        answer.writeIntArray(icons);
        answer.writeStringArray(names);
        answer.writeBytes(need);
        answer.writeBytes(have);
        session.reply(p, answer);
    }

    /** Takes the materials and gold and puts the item in the bag; refused while something is short. */
    void make(GameServer.Session session, Packet p) throws IOException {
        Recipe r = recipe(p.readInt());
        if (r == null) {
            session.fail(p, 1, "\u6ca1\u6709\u8fd9\u4e2a\u914d\u65b9");
            return;
        }
        Stock stock = stock(session.role);
        synchronized (stock) {
            int lack = missing(stock, r);
            if (lack >= 0) {
                session.fail(p, 2, "\u6750\u6599\u4e0d\u8db3\uff1a" + r.materials[lack].name + " " // 材料不足：
                        + stock.count(r.materials[lack]) + "/" + r.counts[lack]);
                return;
            }
            if (stock.gold < r.gold) {
                session.fail(p, 3, "\u91d1\u94b1\u4e0d\u8db3"); // 金钱不足
                return;
            }
            for (int i = 0; i < r.materials.length; i++) {
                int left = stock.count(r.materials[i]) - r.counts[i];
                if (left > 0) {
                    stock.bag.put(r.materials[i], left);
                } else {
                    stock.bag.remove(r.materials[i]);
                }
            }
            stock.gold -= r.gold;
            stock.bag.put(r.product, stock.count(r.product) + 1);
        }
        Skills.sendState(session);
        Packet answer = new Packet(p.type, p.subtype);
        answer.writeString("\u953b\u9020\u6210\u529f\uff0c\u83b7\u5f97" + r.product.name); // 锻造成功，获得
        session.reply(p, answer);
    }
}
