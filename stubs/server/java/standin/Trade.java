// Part of the game server stand-in (standin.GameServer): face-to-face trade between two players in
// the world. A request opens the trade screen on both sides (28/28); each side offers bag items and
// money (28/27 to both), locks its offer and confirms; once both have confirmed the goods and money
// change hands (the bags go out again as 21/85) and the trade ends (28/29), as it does when either
// side cancels or leaves.
//
// The goods a role owns are the items area's bag (Items.of(role).bag, sent in 10/23); money
// changes go out in the change-set.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Packet;

public class Trade implements GameServer.Area {
    /** Places in a trade offer (ItemLists.maxSlots) and in a bag. */
    static final int OFFER_SLOTS = 8;
    static final int BAG_SIZE = 40;
    /** The change-set of Items (GameServer.CHANGE_SET there), part 0x01 key 81: gold +/-. */
    static final int CHANGE_SET = 10 << 8 | 24;

    /** One side of a trade: the bag places it offers (in offer order), its money, lock and confirm. */
    static class Side {
        GameServer.Session session;
        World.Role role;
        final List<Integer> offered = new ArrayList<>();
        int money;
        boolean locked;
        boolean confirmed;
    }

    static class Deal {
        int id;
        Side a = new Side();
        Side b = new Side();

        Side side(GameServer.Session s) {
            return a.session == s ? a : b.session == s ? b : null;
        }

        Side other(Side s) {
            return s == a ? b : a;
        }
    }

    static final Object LOCK = new Object();
    /** The trade each role in one is in, by role id. */
    static final Map<Integer, Deal> deals = new HashMap<>();
    static int nextId = 1;

    /** The role's bag: the items area's. */
    static List<Items.Item> bag(World.Role role) {
        return Items.of(role).bag;
    }

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        switch (code) {
        case GameServer.TRADE_REQUEST:
            request(server, session, p);
            return true;
        case GameServer.TRADE_OFFER:
        case GameServer.TRADE_WITHDRAW:
        case GameServer.TRADE_MONEY:
        case GameServer.TRADE_LOCK:
        case GameServer.TRADE_CONFIRM:
        case GameServer.TRADE_CANCEL:
            change(server, session, p, code);
            return true;
        default:
            return false;
        }
    }

    @Override
    public void left(GameServer server, GameServer.Session session) throws IOException {
        Deal deal;
        synchronized (LOCK) {
            deal = deals.get(session.role.id);
        }
        if (deal != null) {
            end(deal, "\u5bf9\u65b9\u5df2\u79bb\u5f00\uff0c\u4ea4\u6613\u53d6\u6d88"); // 对方已离开，交易取消
        }
    }

    /** 21/85: i 0 (the bag), B(s n, n x ItemInfo). */
    static Packet bagList(World.Role role) throws IOException {
        return Items.list(role, 0, bag(role));
    }

    /**
     * TRADE_REQUEST: both sides get 28/28 and the trade screen. Refused: 1 oneself, 2 not in the
     * world, 3 either is trading already.
     */
    void request(GameServer server, GameServer.Session session, Packet p) throws IOException {
        int id = p.readInt();
        if (id == session.role.id) {
            session.fail(p, 1, "\u4e0d\u80fd\u548c\u81ea\u5df1\u4ea4\u6613"); // 不能和自己交易
            return;
        }
        GameServer.Session other = Players.session(server, id);
        if (other == null) {
            session.fail(p, 2, "\u8be5\u73a9\u5bb6\u4e0d\u5728\u7ebf"); // 该玩家不在线
            return;
        }
        Deal deal = new Deal();
        synchronized (LOCK) {
            if (deals.containsKey(session.role.id) || deals.containsKey(id)) {
                deal = null;
            } else {
                deal.id = nextId++;
                deal.a.session = session;
                deal.a.role = session.role;
                deal.b.session = other;
                deal.b.role = other.role;
                deals.put(session.role.id, deal);
                deals.put(id, deal);
            }
        }
        if (deal == null) {
            session.fail(p, 3, "\u5bf9\u65b9\u6b63\u5728\u4ea4\u6613\u4e2d"); // 对方正在交易中
            return;
        }
        opened(deal.a, deal);
        opened(deal.b, deal);
        Players.ok(session, p, "");
    }

    static void opened(Side side, Deal deal) throws IOException {
        Packet open = new Packet((byte) 28, (byte) 28);
        open.writeInt(deal.id);
        open.writeString(deal.other(side).role.name);
        side.session.send(open, 0);
    }

    /** The requests on a trade that is open: each is answered, or refused with the reason. */
    void change(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        int tradeId = p.readInt();
        Deal deal;
        synchronized (LOCK) {
            deal = deals.get(session.role.id);
        }
        if (deal == null || deal.id != tradeId) {
            session.fail(p, 1, "\u4ea4\u6613\u5df2\u7ed3\u675f"); // 交易已结束
            return;
        }
        Side me = deal.side(session);
        Side other = deal.other(me);
        if (code == GameServer.TRADE_CANCEL) {
            Players.ok(session, p, "");
            end(deal, "\u4ea4\u6613\u5df2\u53d6\u6d88"); // 交易已取消
            return;
        }
        if (code == GameServer.TRADE_LOCK) {
            boolean locked = p.readBoolean();
            synchronized (LOCK) {
                me.locked = locked;
                me.confirmed = false;
                other.confirmed = false;
            }
            Players.ok(session, p, "");
            state(deal);
            return;
        }
        if (code == GameServer.TRADE_CONFIRM) {
            synchronized (LOCK) {
                if (!me.locked || !other.locked) {
                    code = 0;
                } else {
                    me.confirmed = true;
                }
            }
            if (code == 0) {
                session.fail(p, 2, "\u53cc\u65b9\u9501\u5b9a\u540e\u624d\u80fd\u786e\u8ba4"); // 双方锁定后才能确认
                state(deal);
                return;
            }
            Players.ok(session, p, "");
            if (other.confirmed) {
                exchange(server, deal);
            } else {
                state(deal);
            }
            return;
        }
        // the offer changes: only while unlocked; any change withdraws both confirmations
        if (me.locked) {
            session.fail(p, 3, "\u5df2\u9501\u5b9a\uff0c\u4e0d\u80fd\u66f4\u6539"); // 已锁定，不能更改
            return;
        }
        List<Items.Item> bag = bag(me.role);
        if (code == GameServer.TRADE_MONEY) {
            int amount = p.readInt();
            if (amount < 0 || amount > me.role.gold) {
                session.fail(p, 4, "\u4f60\u6ca1\u6709\u8fd9\u4e48\u591a\u91d1\u94b1"); // 你没有这么多金钱
                return;
            }
            synchronized (LOCK) {
                me.money = amount;
            }
            update(deal, me, -1, false, -1);
        } else if (code == GameServer.TRADE_OFFER) {
            int index = p.readInt();
            int refused = 0;
            synchronized (LOCK) {
                if (index < 0 || index >= bag.size()) {
                    refused = 5;
                } else if (me.offered.contains(index)) {
                    refused = 6;
                } else if (me.offered.size() >= OFFER_SLOTS) {
                    refused = 7;
                } else {
                    me.offered.add(index);
                }
            }
            if (refused != 0) {
                String[] texts = {"\u6ca1\u6709\u8fd9\u4ef6\u7269\u54c1", // 没有这件物品
                    "\u8be5\u7269\u54c1\u5df2\u653e\u5165", "\u4ea4\u6613\u680f\u5df2\u6ee1"}; // 该物品已放入, 交易栏已满
                session.fail(p, refused, texts[refused - 5]);
                return;
            }
            update(deal, me, me.offered.size() - 1, true, index);
        } else {
            int place = p.readInt();
            int index;
            synchronized (LOCK) {
                index = place >= 0 && place < me.offered.size() ? me.offered.remove(place) : -1;
            }
            if (index < 0) {
                session.fail(p, 8, "\u4ea4\u6613\u680f\u91cc\u6ca1\u6709\u8fd9\u4ef6\u7269\u54c1"); // 交易栏里没有这件物品
                return;
            }
            update(deal, me, place, false, index);
        }
        synchronized (LOCK) {
            me.confirmed = false;
            other.confirmed = false;
        }
        Players.ok(session, p, "");
        state(deal);
    }

    /**
     * 28/27 to both sides for a change of `side`'s offer: i trade, z own side, z an item is there,
     * i that side's money, i count, i place in the offer list (-1: only the money), i bag index
     * (the owner's bag cell to lock or unlock), then the item (B ItemInfo) when there is one.
     */
    static void update(Deal deal, Side side, int place, boolean added, int index) throws IOException {
        Items.Item good = null;
        if (added) {
            synchronized (LOCK) {
                good = bag(side.role).get(index);
            }
        }
        for (Side to : new Side[] {deal.a, deal.b}) {
            Packet p = new Packet((byte) 28, (byte) 27);
            p.writeInt(deal.id);
            p.writeBoolean(to == side);
            p.writeBoolean(good != null);
            p.writeInt(side.money);
            p.writeInt(good == null ? 0 : good.count);
            p.writeInt(place);
            p.writeInt(index);
            if (good != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                Items.writeItem(new DataOutputStream(bytes), good);
                p.writeBytes(bytes.toByteArray());
            }
            to.session.send(p, 0);
        }
    }

    /** TRADE_STATE to both: their own and the other side's lock and confirm. */
    static void state(Deal deal) throws IOException {
        for (Side to : new Side[] {deal.a, deal.b}) {
            Side other = deal.other(to);
            Packet p = new Packet((byte) (GameServer.TRADE_STATE >> 8), (byte) GameServer.TRADE_STATE);
            synchronized (LOCK) {
                p.writeInt(deal.id);
                p.writeBoolean(to.locked);
                p.writeBoolean(other.locked);
                p.writeBoolean(to.confirmed);
                p.writeBoolean(other.confirmed);
            }
            to.session.send(p, 0);
        }
    }

    /** The trade ends for both: 28/29 closes the screens, a tip says why. */
    static void end(Deal deal, String why) throws IOException {
        synchronized (LOCK) {
            if (deals.get(deal.a.role.id) != deal) {
                return;
            }
            deals.remove(deal.a.role.id);
            deals.remove(deal.b.role.id);
        }
        for (Side to : new Side[] {deal.a, deal.b}) {
            to.session.send(new Packet((byte) 28, (byte) 29), 0);
            Players.tip(to.session, why);
        }
    }

    /** Both confirmed: the offered goods and money change hands, if both bags have room and the money is there. */
    static void exchange(GameServer server, Deal deal) throws IOException {
        String refused = null;
        synchronized (LOCK) {
            List<Items.Item> bagA = bag(deal.a.role);
            List<Items.Item> bagB = bag(deal.b.role);
            if (deal.a.money > deal.a.role.gold || deal.b.money > deal.b.role.gold) {
                refused = "\u91d1\u94b1\u4e0d\u8db3\uff0c\u4ea4\u6613\u53d6\u6d88"; // 金钱不足，交易取消
            } else if (bagA.size() - deal.a.offered.size() + deal.b.offered.size() > BAG_SIZE
                    || bagB.size() - deal.b.offered.size() + deal.a.offered.size() > BAG_SIZE) {
                refused = "\u80cc\u5305\u5df2\u6ee1\uff0c\u4ea4\u6613\u53d6\u6d88"; // 背包已满，交易取消
            } else {
                List<Items.Item> fromA = take(bagA, deal.a.offered);
                List<Items.Item> fromB = take(bagB, deal.b.offered);
                // each item gets an id of its new owner's
                for (Items.Item item : fromB) {
                    Items.of(deal.a.role).add(bagA, item.kind, item.count);
                }
                for (Items.Item item : fromA) {
                    Items.of(deal.b.role).add(bagB, item.kind, item.count);
                }
                deal.a.role.gold += deal.b.money - deal.a.money;
                deal.b.role.gold += deal.a.money - deal.b.money;
            }
        }
        if (refused != null) {
            end(deal, refused);
            return;
        }
        for (Side to : new Side[] {deal.a, deal.b}) {
            to.session.send(bagList(to.role), 0);
            int delta = deal.other(to).money - to.money;
            if (delta != 0) {
                to.session.send(goldChange(delta), 0);
            }
        }
        end(deal, "\u4ea4\u6613\u6210\u529f"); // 交易成功
    }

    /** The goods at these bag places, taken out of the bag. */
    static List<Items.Item> take(List<Items.Item> bag, List<Integer> places) {
        List<Items.Item> taken = new ArrayList<>();
        for (int index : places) {
            taken.add(bag.get(index));
        }
        bag.removeAll(taken);
        return taken;
    }

    /** The change-set with part 0x01, key 81: the money gained or lost. join Items: Items.ChangeSet. */
    static Packet goldChange(int delta) throws IOException {
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(part);
        out.writeByte(0x01);
        out.writeByte(1);
        out.writeByte(81);
        out.writeInt(delta);
        Packet p = new Packet((byte) (CHANGE_SET >> 8), (byte) CHANGE_SET);
        p.writeByte((byte) 0);              // applied at once
        p.writeByte((byte) 1);
        p.writeBytes(part.toByteArray());
        return p;
    }
}
