// Part of the game server stand-in (standin.GameServer): marriage. A proposal is put to the other
// player as a question (Players.ask); a yes records the marriage for both, which then get their
// partner's record (50/6, read by SaveRecord.loadFrom into GameRole.marriage) and the result
// (50/16); the partner's coming and going updates it (50/8). A divorce ends it for both (50/16).
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unnamed.Packet;

public class Marriage implements GameServer.Area {
    /** Intimacy a couple needs for the next love level. */
    static final int NEXT_LEVEL = 100;

    /** One marriage, shared by both roles. */
    static class Couple {
        World.Role a;
        World.Role b;
        String date;
        int intimacy;
        int level = 1;

        World.Role partner(World.Role role) {
            return role == a ? b : a;
        }
    }

    static final Object LOCK = new Object();
    /** The marriage of each married role, by role id. */
    static final Map<Integer, Couple> couples = new HashMap<>();

    static Couple of(World.Role role) {
        synchronized (LOCK) {
            return couples.get(role.id);
        }
    }

    /** The partner's name, for others' view of a role (Person's spouse line), or null. */
    static String spouseName(World.Role role) {
        Couple c = of(role);
        return c == null ? null : c.partner(role).name;
    }

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        switch (code) {
        case GameServer.PROPOSE:
            propose(server, session, p);
            return true;
        case GameServer.DIVORCE:
            divorce(server, session, p);
            return true;
        default:
            return false;
        }
    }

    /** A married role gets its record; its partner learns it is online. */
    @Override
    public void entered(GameServer server, GameServer.Session session) throws IOException {
        Couple c = of(session.role);
        if (c != null) {
            session.send(record(server, c, session.role), 0);
            status(server, c.partner(session.role), session.role, true);
        }
    }

    @Override
    public void left(GameServer server, GameServer.Session session) throws IOException {
        Couple c = of(session.role);
        if (c != null) {
            status(server, c.partner(session.role), session.role, false);
        }
    }

    /**
     * 50/6, the partner as SaveRecord.loadFrom reads it: i intimacy, i love level, i intimacy of the
     * next level, S wedding date, i partner id, S partner name, i score, b weapon, b gender, b tier,
     * b class, i exp, z online, i gold, S where the partner is, s, s, i, i, i, i, b, b, b, b (looks).
     */
    static Packet record(GameServer server, Couple c, World.Role to) throws IOException {
        World.Role partner = c.partner(to);
        Packet p = new Packet((byte) 50, (byte) 6);
        p.writeInt(c.intimacy);
        p.writeInt(c.level);
        p.writeInt(NEXT_LEVEL * c.level);
        p.writeString(c.date);
        p.writeInt(partner.id);
        p.writeString(partner.name);
        p.writeInt(0);
        p.writeByte((byte) 0);
        p.writeByte(partner.gender);
        p.writeByte((byte) 0);
        p.writeByte(partner.classId);
        p.writeInt(0);
        writeStatus(p, Players.online(server, partner.id));
        return p;
    }

    /** The partner's state, as both 50/6 and 50/8 carry it: z online, i gold, S where, then stats and looks. */
    static void writeStatus(Packet p, boolean online) throws IOException {
        p.writeBoolean(online);
        p.writeInt(0);
        p.writeString(online ? World.MAP_NAME : "");
        p.writeShort((short) 0);
        p.writeShort((short) 0);
        p.writeInt(0);
        p.writeInt(0);
        p.writeInt(0);
        p.writeInt(0);
        for (int i = 0; i < 4; i++) {
            p.writeByte((byte) -1);
        }
    }

    /** 50/8 to `to`, if it is in the world: its partner came or went. */
    static void status(GameServer server, World.Role to, World.Role partner, boolean online) throws IOException {
        GameServer.Session s = Players.session(server, to.id);
        if (s != null) {
            Packet p = new Packet((byte) 50, (byte) 8);
            writeStatus(p, online);
            s.send(p, 0);
        }
    }

    /** 50/16: b action (1 marry, 2 divorce), i partner id, z done, S message. */
    static Packet result(int action, int partnerId, boolean done, String message) throws IOException {
        Packet p = new Packet((byte) 50, (byte) 16);
        p.writeByte((byte) action);
        p.writeInt(partnerId);
        p.writeBoolean(done);
        p.writeString(message);
        return p;
    }

    static String refusal(World.Role me, World.Role other) {
        synchronized (LOCK) {
            if (couples.containsKey(other.id)) {
                return other.name + "\u5df2\u6709\u4f34\u4fa3"; // 已有伴侣
            }
            if (couples.containsKey(me.id)) {
                return "\u4f60\u5df2\u6709\u4f34\u4fa3"; // 你已有伴侣
            }
        }
        return null;
    }

    /**
     * PROPOSE: the other player is asked; yes marries them. Refused: 1 oneself, 2 not in the world,
     * 3 either is married.
     */
    void propose(GameServer server, GameServer.Session session, Packet p) throws IOException {
        int id = p.readInt();
        World.Role me = session.role;
        if (id == me.id) {
            session.fail(p, 1, "\u4e0d\u80fd\u5411\u81ea\u5df1\u6c42\u5a5a"); // 不能向自己求婚
            return;
        }
        GameServer.Session other = Players.session(server, id);
        if (other == null) {
            session.fail(p, 2, "\u8be5\u73a9\u5bb6\u4e0d\u5728\u7ebf"); // 该玩家不在线
            return;
        }
        String refused = refusal(me, other.role);
        if (refused != null) {
            session.fail(p, 3, refused);
            return;
        }
        Players.ask(other, me.name + "\u5411\u4f60\u6c42\u5a5a\uff0c\u662f\u5426\u540c\u610f\uff1f", (srv, yes) -> { // 向你求婚，是否同意？
            if (!yes) {
                session.send(result(1, other.role.id, false,
                    other.role.name + "\u62d2\u7edd\u4e86\u4f60\u7684\u6c42\u5a5a"), 0); // 拒绝了你的求婚
                return;
            }
            Couple c = new Couple();
            String late;
            synchronized (LOCK) {
                late = refusal(me, other.role);
                if (late == null) {
                    c.a = me;
                    c.b = other.role;
                    c.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                    couples.put(me.id, c);
                    couples.put(other.role.id, c);
                }
            }
            if (late != null) {
                other.send(result(1, me.id, false, late), 0);
                return;
            }
            married(srv, c);
        });
        Players.ok(session, p, "\u5df2\u5411" + other.role.name + "\u6c42\u5a5a\uff0c\u7b49\u5f85\u5bf9\u65b9\u56de\u5e94"); // 已向…求婚，等待对方回应
    }

    /** Both get their partner's record and the news; everyone sees the new spouse lines. */
    static void married(GameServer server, Couple c) throws IOException {
        for (World.Role r : new World.Role[] {c.a, c.b}) {
            GameServer.Session s = Players.session(server, r.id);
            if (s != null) {
                s.send(record(server, c, r), 0);
                s.send(result(1, c.partner(r).id, true, ""), 0);
            }
        }
        reshow(server, c);
    }

    /** Others see both roles again (their spouse lines). */
    static void reshow(GameServer server, Couple c) throws IOException {
        for (GameServer.Session s : server.inWorld()) {
            for (World.Role r : new World.Role[] {c.a, c.b}) {
                if (s.role != r) {
                    s.send(Players.shown(r), 0);
                }
            }
        }
    }

    /** DIVORCE: both get 50/16, which clears the record. Refused: 1 not married. */
    void divorce(GameServer server, GameServer.Session session, Packet p) throws IOException {
        Couple c;
        synchronized (LOCK) {
            c = couples.remove(session.role.id);
            if (c != null) {
                couples.remove(c.partner(session.role).id);
            }
        }
        if (c == null) {
            session.fail(p, 1, "\u4f60\u8fd8\u6ca1\u6709\u4f34\u4fa3"); // 你还没有伴侣
            return;
        }
        for (World.Role r : new World.Role[] {c.a, c.b}) {
            GameServer.Session s = Players.session(server, r.id);
            if (s != null) {
                s.send(result(2, c.partner(r).id, true, ""), 0);
            }
        }
        reshow(server, c);
        Players.ok(session, p, "");
    }
}
