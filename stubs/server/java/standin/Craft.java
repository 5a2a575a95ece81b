// Part of the game server stand-in (standin.GameServer): crafting. A few recipes, each turning
// materials of the role's bag (Items) and gold into an item. This area keeps the role's gold (in the
// player state, 10/23); the bag goes out whole as 21/85 list 0.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Packet;

public class Craft implements GameServer.Area {
    /** The client's CraftScreen asks for a category's recipes: b category (0 weapons, 1 armour, 2 trinkets, 3 goods). */
    static final int RECIPES = 21 << 8 | 72;

    static class Recipe {
        final int id;
        final byte category;
        final Items.Kind product;
        final int gold;
        final Items.Kind[] materials;
        final int[] counts;

        Recipe(int id, int category, Items.Kind product, int gold, Items.Kind[] materials, int[] counts) {
            this.id = id;
            this.category = (byte) category;
            this.product = product;
            this.gold = gold;
            this.materials = materials;
            this.counts = counts;
        }
    }

    static final Items.Kind ORE = new Items.Kind(1001, "\u94c1\u77ff\u77f3", 1, -1, 1, 0, 0, "\u953b\u9020\u6b66\u5668\u7684\u6750\u6599"); // 铁矿石
    static final Items.Kind WOOD = new Items.Kind(1002, "\u6728\u6750", 1, -1, 1, 0, 0, "\u953b\u9020\u6b66\u5668\u7684\u6750\u6599");     // 木材
    static final Items.Kind HIDE = new Items.Kind(1003, "\u517d\u76ae", 1, -1, 1, 0, 0, "\u5236\u4f5c\u62a4\u7532\u7684\u6750\u6599");     // 兽皮
    static final Items.Kind COPPER = new Items.Kind(1004, "\u94dc\u77ff", 1, -1, 1, 0, 0, "\u5236\u4f5c\u9970\u54c1\u7684\u6750\u6599");   // 铜矿
    static final Items.Kind HERB = new Items.Kind(1005, "\u8349\u836f", 1, -1, 1, 0, 0, "\u5408\u6210\u836f\u6c34\u7684\u6750\u6599");     // 草药

    static final Recipe[] RECIPE_LIST = {
        new Recipe(1, 0, Items.SWORD, 100,
                new Items.Kind[] {ORE, WOOD}, new int[] {2, 1}),
        new Recipe(2, 1, new Items.Kind(2002, "\u76ae\u7532", 0, 4, 1, 0, 0, "\u8f7b\u4fbf\u7684\u76ae\u7532"), 80,  // 皮甲
                new Items.Kind[] {HIDE}, new int[] {3}),
        new Recipe(3, 2, new Items.Kind(2003, "\u94dc\u6212\u6307", 1, -1, 1, 0, 0, "\u6734\u7d20\u7684\u94dc\u6212\u6307"), 50,  // 铜戒指
                new Items.Kind[] {COPPER}, new int[] {2}),
        // listed with the trinkets: the craft screen's tabs are categories 0-2
        new Recipe(4, 2, new Items.Kind(2004, "\u56de\u590d\u836f\u6c34", 1, 1, 1, 50, 0, "\u6062\u590d\u5c11\u91cf\u751f\u547d"), 10,  // 回复药水
                new Items.Kind[] {HERB}, new int[] {2}),
    };


    /** A role's bag (Items' inventory); its gold is the role's own. */
    static class Stock {
        World.Role role;
        Items.Inventory items;

        int count(Items.Kind kind) {
            int n = 0;
            for (Items.Item item : items.bag) {
                if (item.kind == kind) {
                    n += item.count;
                }
            }
            return n;
        }

        /** Takes n of a kind out of the bag. */
        void take(Items.Kind kind, int n) {
            for (int i = items.bag.size() - 1; i >= 0 && n > 0; i--) {
                Items.Item item = items.bag.get(i);
                if (item.kind == kind) {
                    int taken = Math.min(n, item.count);
                    item.count -= taken;
                    n -= taken;
                    if (item.count == 0) {
                        items.bag.remove(i);
                    }
                }
            }
        }
    }

    static final Map<Integer, Stock> STOCKS = new HashMap<>();

    static synchronized Stock stock(World.Role role) {
        Stock stock = STOCKS.get(role.id);
        if (stock == null) {
            stock = new Stock();
            stock.role = role;
            stock.items = Items.of(role);
            STOCKS.put(role.id, stock);
        }
        return stock;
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

    /** 21/85 list 0: the role's whole bag. */
    static void sendBag(GameServer.Session session) throws IOException {
        Items.Inventory items = Items.of(session.role);
        synchronized (items) {
            session.send(Items.list(session.role, 0, items.bag), 0);
        }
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
                craftable[i] = missing(stock, r) < 0 && stock.role.gold >= r.gold;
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
            if (stock.role.gold < r.gold) {
                session.fail(p, 3, "\u91d1\u94b1\u4e0d\u8db3"); // 金钱不足
                return;
            }
            for (int i = 0; i < r.materials.length; i++) {
                stock.take(r.materials[i], r.counts[i]);
            }
            stock.role.gold -= r.gold;
            stock.items.add(stock.items.bag, r.product, 1);
        }
        Skills.sendState(session);
        Packet answer = new Packet(p.type, p.subtype);
        answer.writeString("\u953b\u9020\u6210\u529f\uff0c\u83b7\u5f97" + r.product.name); // 锻造成功，获得
        session.reply(p, answer);
    }
}
