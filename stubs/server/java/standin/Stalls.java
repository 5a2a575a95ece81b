// Part of the game server stand-in (standin.GameServer): the personal stall (摆摊). A role opens one
// with a name and goods from its bag (the "stall" script); its own state (10/23) then carries flag
// bit 4 (GameRole.isStalled), and the others on the map see it (21/40, Person flag bit 4 and the
// stall's name) and may view its goods and buy one: the good moves from the owner's bag to the
// buyer's (21/85 to both) and the owner is told (28/93). No money changes hands: the client carries
// no price for a stall's goods. It closes on request or when the role leaves the world.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Packet;

public class Stalls implements GameServer.Area {
    static class Stall {
        String name;
        /** In the order the owner sent them, so a good's place is its sellPos; null once sold. */
        final List<Items.Item> goods = new ArrayList<>();
    }

    /** The open stall of each role keeping one, by role id. */
    static final Map<Integer, Stall> stalls = new HashMap<>();

    static synchronized Stall of(World.Role role) {
        return stalls.get(role.id);
    }

    /** The actor flags of a role (10/23 and 21/40): 4 while it keeps a stall. */
    static int flags(World.Role role) {
        return of(role) == null ? 0 : 4;
    }

    /** The stall's name, "" for none. */
    static String name(World.Role role) {
        Stall s = of(role);
        return s == null ? "" : s.name;
    }

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        switch (code) {
        case GameServer.STALL_OPEN: {
            Stall stall = new Stall();
            stall.name = p.readString().trim();
            Items.Inventory inv = Items.of(session.role);
            for (int n = p.readInt(); n > 0; n--) {
                Items.Item item = inv.find(p.readInt());
                if (item != null && inv.bag.contains(item)) {
                    stall.goods.add(item);
                }
            }
            if (stall.goods.isEmpty()) {
                session.fail(p, 1, "\u8bf7\u9009\u62e9\u8981\u6446\u7684\u7269\u54c1"); // 请选择要摆的物品
                return true;
            }
            synchronized (Stalls.class) {
                stalls.put(session.role.id, stall);
            }
            changed(server, session);
            Players.ok(session, p, "");
            return true;
        }
        case GameServer.STALL_CLOSE:
            synchronized (Stalls.class) {
                stalls.remove(session.role.id);
            }
            changed(server, session);
            Players.ok(session, p, "");
            return true;
        case GameServer.STALL_VIEW:
        case GameServer.STALL_BUY: {
            World.Role owner = Players.role(server, p.readInt());
            Stall stall = owner == null ? null : of(owner);
            if (stall == null) {
                session.fail(p, 1, "\u5bf9\u65b9\u6ca1\u6709\u6446\u644a"); // 对方没有摆摊
            } else if (code == GameServer.STALL_VIEW || buy(server, session, p, owner, stall)) {
                session.reply(p, goods(p, stall));
            }
            return true;
        }
        default:
            return false;
        }
    }

    /**
     * STALL_BUY after its roleId: the good (i idHigh) moves from the owner's bag to the buyer's, and
     * the owner hears of it (28/93). False when refused.
     */
    static boolean buy(GameServer server, GameServer.Session session, Packet p, World.Role owner, Stall stall)
            throws IOException {
        Items.Inventory from = Items.of(owner);
        Items.Inventory to = Items.of(session.role);
        Items.Item good = from.find(p.readInt());
        int place;
        synchronized (Stalls.class) {
            place = stall.goods.indexOf(good);
            if (place < 0 || !from.bag.contains(good)) {
                session.fail(p, 2, "\u8fd9\u4ef6\u7269\u54c1\u5df2\u7ecf\u5356\u51fa"); // 这件物品已经卖出
                return false;
            }
            if (to.bag.size() >= Items.BAG_SIZE) {
                session.fail(p, 3, "\u80cc\u5305\u5df2\u6ee1"); // 背包已满
                return false;
            }
            stall.goods.set(place, null);
            from.bag.remove(good);
            to.add(to.bag, good.kind, good.count);
        }
        Packet sold = new Packet((byte) 28, (byte) 93);
        sold.writeInt(place);
        sold.writeInt(good.count);
        GameServer.Session seller = Players.session(server, owner.id);
        seller.send(sold, 0);
        seller.send(Items.list(owner, 0, from.bag), 0);
        session.send(Items.list(session.role, 0, to.bag), 0);
        return true;
    }

    /** The answer to STALL_VIEW and STALL_BUY: the stall's name and the goods it still has. */
    static synchronized Packet goods(Packet request, Stall stall) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int n = 0;
        for (Items.Item item : stall.goods) {
            if (item != null) {
                Items.writeItem(out, item);
                n++;
            }
        }
        Packet answer = new Packet(request.type, request.subtype);
        answer.writeString(stall.name);
        answer.writeInt(n);
        answer.writeBytes(bytes.toByteArray());
        return answer;
    }

    /** The role's own state and the others' view of it follow its stall. */
    static void changed(GameServer server, GameServer.Session session) throws IOException {
        session.send(World.playerState(session.role), 0);
        for (GameServer.Session other : server.inWorld()) {
            if (other != session && other.role.mapId == session.role.mapId) {
                other.send(Players.shown(session.role), 0);
            }
        }
    }

    @Override
    public void left(GameServer server, GameServer.Session session) {
        synchronized (Stalls.class) {
            stalls.remove(session.role.id);
        }
    }
}
