// Part of the game server stand-in (standin.GameServer): the personal stall (摆摊). A role opens one
// with a name and goods from its bag (the "stall" script); its own state (10/23) then carries flag
// bit 4 (GameRole.isStalled), and the others on the map see it (21/40, Person flag bit 4 and the
// stall's name) and may view its goods. It closes on request or when the role leaves the world.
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
        case GameServer.STALL_VIEW: {
            World.Role owner = Players.role(server, p.readInt());
            Stall stall = owner == null ? null : of(owner);
            if (stall == null) {
                session.fail(p, 1, "\u5bf9\u65b9\u6ca1\u6709\u6446\u644a"); // 对方没有摆摊
                return true;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            synchronized (Items.of(owner)) {
                for (Items.Item item : stall.goods) {
                    Items.writeItem(out, item);
                }
            }
            Packet answer = new Packet(p.type, p.subtype);
            answer.writeString(stall.name);
            answer.writeInt(stall.goods.size());
            answer.writeBytes(bytes.toByteArray());
            session.reply(p, answer);
            return true;
        }
        default:
            return false;
        }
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
