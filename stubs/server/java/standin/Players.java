// Part of the game server stand-in (standin.GameServer): the other players. Every role in the world
// is shown to the others (21/40 with a Person.readState blob, 21/42 when it leaves) and its moves
// are relayed; a player's information and worn items are sent on request (21/44); teams (SlotList's
// 32/15 and 32/7), friend lists (21/31, 21/32) and yes/no questions put to a player on another's
// behalf (ASK/ANSWER, also used by Marriage) are kept here, in memory.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Packet;

public class Players implements GameServer.Area {
    /** Players in a team at most, the leader included. */
    static final int TEAM_SIZE = 5;
    /** Speed bonus the client adds to a shown player's walking speed (pixels a tick). */
    static final byte WALK_SPEED = 4;

    /** A team: the leader first, then the members in the order they joined. */
    static class Team {
        final int id;
        final List<World.Role> roles = new ArrayList<>();

        Team(int id) {
            this.id = id;
        }
    }

    /** What a question answered yes or no does. */
    interface Answer {
        void answered(GameServer server, boolean yes) throws IOException;
    }

    static class Question {
        GameServer.Session to;
        Answer answer;
    }

    static final Object LOCK = new Object();
    /** The team of each role in one, by role id. */
    static final Map<Integer, Team> teams = new HashMap<>();
    /** Each role's friends, by role id, in the order they were added. */
    static final Map<Integer, Set<Integer>> friends = new HashMap<>();
    static final Map<Integer, Question> questions = new HashMap<>();
    static int nextId = 1;

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        switch (code) {
        case GameServer.PLAYER_VIEW:
            view(server, session, p);
            return true;
        case GameServer.FRIEND_ADD:
            addFriend(server, session, p);
            return true;
        case GameServer.FRIEND_REMOVE:
            removeFriend(server, session, p);
            return true;
        case GameServer.TEAM_INVITE:
            invite(server, session, p);
            return true;
        case GameServer.TEAM_LEAVE:
            leave(server, session, p);
            return true;
        case GameServer.TEAM_PICK:
            pick(server, session, p);
            return true;
        case GameServer.ANSWER:
            answer(server, session, p);
            return true;
        default:
            return false;
        }
    }

    /** Others and the newcomer see each other; its friends learn it is online, it gets its friend list. */
    @Override
    public void entered(GameServer server, GameServer.Session session) throws IOException {
        for (GameServer.Session other : server.inWorld()) {
            if (other != session && other.role.mapId == session.role.mapId) {
                session.send(shown(other.role), 0);
                other.send(shown(session.role), 0);
            }
        }
        List<Integer> mine;
        synchronized (LOCK) {
            mine = new ArrayList<>(friends.getOrDefault(session.role.id, new LinkedHashSet<>()));
        }
        for (int id : mine) {
            World.Role friend = role(server, id);
            if (friend != null) {
                session.send(friendEntry(server, friend), 0);
            }
        }
        onlineChanged(server, session.role, true);
    }

    @Override
    public void left(GameServer server, GameServer.Session session) throws IOException {
        for (GameServer.Session other : server.inWorld()) {
            Packet gone = new Packet((byte) 21, (byte) 42);
            gone.writeInt(session.role.id);
            other.send(gone, 0);
        }
        removeFromTeam(server, session.role);
        onlineChanged(server, session.role, false);
        synchronized (LOCK) {
            questions.values().removeIf(q -> q.to == session);
        }
    }

    /** 21/92 (i target, i x, i y, b mode): the others see the player walk there. */
    static void moved(GameServer server, GameServer.Session session, Packet p) throws IOException {
        if (session.role == null) {
            return;
        }
        p.readInt();
        int x = p.readInt();
        int y = p.readInt();
        for (GameServer.Session other : server.inWorld()) {
            if (other != session && other.role.mapId == session.role.mapId) {
                other.send(shown(session.role, x, y), 0);
            }
        }
    }

    /** The session in the world with this role, or null. */
    static GameServer.Session session(GameServer server, int roleId) {
        for (GameServer.Session s : server.inWorld()) {
            if (s.role.id == roleId) {
                return s;
            }
        }
        return null;
    }

    /** Any role on the server by id (in the world or not), or null. */
    static World.Role role(GameServer server, int roleId) {
        synchronized (server) {
            for (GameServer.Account account : server.accounts.values()) {
                for (World.Role r : account.roles) {
                    if (r.id == roleId) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    static World.Role roleNamed(GameServer server, String name) {
        synchronized (server) {
            for (GameServer.Account account : server.accounts.values()) {
                for (World.Role r : account.roles) {
                    if (r.name.equals(name)) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    static void ok(GameServer.Session session, Packet request, String text) throws IOException {
        Packet answer = new Packet(request.type, request.subtype);
        answer.writeString(text);
        session.reply(request, answer);
    }

    /** A line over the world for one player (21/106, the client's top tip). */
    static void tip(GameServer.Session session, String text) throws IOException {
        Packet p = new Packet((byte) 21, (byte) 106);
        p.writeByte((byte) 0);
        p.writeString(text);
        session.send(p, 0);
    }

    /** Puts a yes/no question to a player; the answer (ANSWER) runs `then`. */
    static void ask(GameServer.Session to, String text, Answer then) throws IOException {
        int id;
        synchronized (LOCK) {
            id = nextId++;
            Question q = new Question();
            q.to = to;
            q.answer = then;
            questions.put(id, q);
        }
        Packet p = new Packet((byte) (GameServer.ASK >> 8), (byte) GameServer.ASK);
        p.writeInt(id);
        p.writeString(text);
        to.send(p, 0);
    }

    void answer(GameServer server, GameServer.Session session, Packet p) throws IOException {
        int id = p.readInt();
        boolean yes = p.readBoolean();
        Question q;
        synchronized (LOCK) {
            q = questions.get(id);
            if (q != null && q.to == session) {
                questions.remove(id);
            } else {
                q = null;
            }
        }
        if (q == null) {
            session.fail(p, 1, "\u8be5\u8bf7\u6c42\u5df2\u5931\u6548"); // 该请求已失效
            return;
        }
        ok(session, p, "");
        q.answer.answered(server, yes);
    }

    // ---- being seen ----

    static Packet shown(World.Role role) throws IOException {
        return shown(role, role.cellX << 4, (role.cellY + 1) << 4);
    }

    /** 21/40: i id, S name, i level, b state, B a Person.readState blob at pixel (x, y). */
    static Packet shown(World.Role role, int x, int y) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);                   // tier
        out.writeByte(0);                   // moveFlag
        out.writeShort(role.mapId);
        out.writeInt(role.mapId);           // the map instance: one per map here
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(0);                   // situation
        out.writeByte(role.level);
        out.writeByte(role.race);
        out.writeByte(role.classId);
        out.writeUTF(role.name);
        out.writeByte(role.gender);
        out.writeByte(0);                   // flag
        out.writeUTF("");                   // caption (title)
        out.writeInt(0);                    // faction
        out.writeInt(0);
        out.writeUTF("");                   // subtitle (guild)
        out.writeShort(role.hp);
        out.writeShort(role.mp);
        out.writeShort(role.maxHp);
        out.writeShort(role.maxMp);
        writeLook(out);
        out.writeByte(WALK_SPEED);          // speed bonus
        out.writeInt(-1);                   // no pet follows
        out.writeUTF("");
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(0);
        out.writeByte(0);
        String spouse = Marriage.spouseName(role);
        out.writeUTF(spouse == null ? "" : spouse);
        out.writeByte(spouse == null ? -1 : role.gender == 1 ? 1 : 0); // -1 none, 0 wife, 1 husband
        out.writeInt(Stalls.flags(role));   // flags: 4 keeps a stall
        out.writeByte(0);                   // badge
        out.writeUTF(Stalls.name(role));    // nickname (the stall's name)
        Packet p = new Packet((byte) 21, (byte) 40);
        p.writeInt(role.id);
        p.writeString(role.name);
        p.writeInt(role.level);
        p.writeByte((byte) 0);
        p.writeBytes(bytes.toByteArray());
        return p;
    }

    /** The ten look bytes: no worn looks (the class's default), no mount. */
    static void writeLook(DataOutputStream out) throws IOException {
        out.writeByte(-1);                  // styleA
        out.writeByte(0);                   // fxF
        out.writeByte(-1);                  // styleB
        out.writeByte(0);                   // fxG
        out.writeByte(-1);                  // styleC
        out.writeByte(0);                   // fxH
        out.writeByte(-1);                  // styleD
        out.writeByte(0);                   // fxI
        out.writeByte(-1);                  // mount
        out.writeByte(0);                   // fxJ
    }

    /**
     * PLAYER_VIEW: 21/44 (i id, i 1, B s count + EquipInfo pieces, B a Person.readBrief blob), then
     * the answer. Refused: 1 not in the world.
     */
    void view(GameServer server, GameServer.Session session, Packet p) throws IOException {
        int id = p.readInt();
        GameServer.Session other = session(server, id);
        if (other == null) {
            session.fail(p, 1, "\u8be5\u73a9\u5bb6\u4e0d\u5728\u7ebf"); // 该玩家不在线
            return;
        }
        World.Role role = other.role;
        Items.Inventory inv = Items.of(role);
        ByteArrayOutputStream equip = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(equip);
        synchronized (inv) {
            e.writeShort(inv.worn.size());
            for (Items.Item item : inv.worn.values()) {
                Items.writeWorn(e, item);
            }
        }
        ByteArrayOutputStream brief = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(brief);
        b.writeUTF(role.name);
        b.writeByte(role.gender);
        b.writeByte(role.race);
        b.writeByte(role.classId);
        b.writeByte(role.level);
        b.writeInt(role.hp);
        b.writeInt(role.maxHp);
        b.writeInt(role.mp);
        b.writeInt(role.maxMp);
        b.writeInt(0);                      // pk wins
        b.writeInt(0);                      // pk losses
        b.writeInt(0);                      // speed
        b.writeInt(0);                      // luck
        b.writeInt(0);                      // sin points
        b.writeInt(0);                      // wealth
        b.writeUTF("");                     // caption (title)
        b.writeUTF("");                     // subtitle (guild)
        writeLook(b);
        b.writeInt(-1);                     // pet: none
        b.writeUTF("");
        b.writeInt(0);
        b.writeInt(-1);
        b.writeInt(0);
        b.writeInt(0);
        String spouse = Marriage.spouseName(role);
        b.writeUTF(spouse == null ? "" : spouse);
        b.writeByte(spouse == null ? -1 : role.gender == 1 ? 1 : 0);
        b.writeInt(Stalls.flags(role));     // flags, as in 21/40
        b.writeByte(0);                     // badge
        b.writeUTF(Stalls.name(role));      // nickname
        Packet info = new Packet((byte) 21, (byte) 44);
        info.writeInt(role.id);
        info.writeInt(1);
        info.writeBytes(equip.toByteArray());
        info.writeBytes(brief.toByteArray());
        session.send(info, 0);
        ok(session, p, "");
    }

    // ---- friends ----

    static boolean online(GameServer server, int roleId) {
        return session(server, roleId) != null;
    }

    /** 21/31: i id, S name, b type (0 friend), i state (1 online, 0 not). */
    static Packet friendEntry(GameServer server, World.Role friend) throws IOException {
        Packet p = new Packet((byte) 21, (byte) 31);
        p.writeInt(friend.id);
        p.writeString(friend.name);
        p.writeByte((byte) 0);
        p.writeInt(online(server, friend.id) ? 1 : 0);
        return p;
    }

    /** 21/32 to those online who keep this role as a friend: its new state. */
    static void onlineChanged(GameServer server, World.Role role, boolean online) throws IOException {
        for (GameServer.Session s : server.inWorld()) {
            boolean keeps;
            synchronized (LOCK) {
                keeps = friends.getOrDefault(s.role.id, new LinkedHashSet<>()).contains(role.id);
            }
            if (keeps && s.role != role) {
                Packet p = new Packet((byte) 21, (byte) 32);
                p.writeIntArray(new int[] {role.id});
                p.writeIntArray(new int[] {online ? 1 : 0});
                s.send(p, 0);
            }
        }
    }

    /** FRIEND_ADD: refused 1 oneself, 2 no such role, 3 already a friend. */
    void addFriend(GameServer server, GameServer.Session session, Packet p) throws IOException {
        String name = p.readString().trim();
        World.Role friend = roleNamed(server, name);
        if (friend == session.role) {
            session.fail(p, 1, "\u4e0d\u80fd\u6dfb\u52a0\u81ea\u5df1\u4e3a\u597d\u53cb"); // 不能添加自己为好友
            return;
        }
        if (friend == null) {
            session.fail(p, 2, "\u6ca1\u6709\u8fd9\u4e2a\u73a9\u5bb6"); // 没有这个玩家
            return;
        }
        synchronized (LOCK) {
            Set<Integer> mine = friends.computeIfAbsent(session.role.id, k -> new LinkedHashSet<>());
            if (!mine.add(friend.id)) {
                friend = null;
            }
        }
        if (friend == null) {
            session.fail(p, 3, name + "\u5df2\u662f\u4f60\u7684\u597d\u53cb"); // 已是你的好友
            return;
        }
        session.send(friendEntry(server, friend), 0);
        ok(session, p, "\u5df2\u5c06" + name + "\u52a0\u4e3a\u597d\u53cb"); // 已将…加为好友
    }

    /** FRIEND_REMOVE: refused 1 not a friend. */
    void removeFriend(GameServer server, GameServer.Session session, Packet p) throws IOException {
        int id = p.readInt();
        boolean removed;
        synchronized (LOCK) {
            removed = friends.getOrDefault(session.role.id, new LinkedHashSet<>()).remove(id);
        }
        if (!removed) {
            session.fail(p, 1, "\u5bf9\u65b9\u4e0d\u662f\u4f60\u7684\u597d\u53cb"); // 对方不是你的好友
            return;
        }
        World.Role friend = role(server, id);
        ok(session, p, "\u5df2\u5220\u9664\u597d\u53cb" + (friend == null ? "" : friend.name)); // 已删除好友
    }

    // ---- teams ----

    /**
     * TEAM_INVITE: the invitee is asked; yes makes a team with the inviter as leader, or adds the
     * invitee to the inviter's team. Refused: 1 oneself, 2 not in the world, 3 already in a team,
     * 4 the inviter is a member, not the leader, 5 the team is full.
     */
    void invite(GameServer server, GameServer.Session session, Packet p) throws IOException {
        int id = p.readInt();
        World.Role me = session.role;
        if (id == me.id) {
            session.fail(p, 1, "\u4e0d\u80fd\u9080\u8bf7\u81ea\u5df1"); // 不能邀请自己
            return;
        }
        GameServer.Session other = session(server, id);
        if (other == null) {
            session.fail(p, 2, "\u8be5\u73a9\u5bb6\u4e0d\u5728\u7ebf"); // 该玩家不在线
            return;
        }
        String refused = inviteRefusal(me, other.role);
        if (refused != null) {
            session.fail(p, 3, refused);
            return;
        }
        ask(other, me.name + "\u9080\u8bf7\u4f60\u52a0\u5165\u961f\u4f0d", (srv, yes) -> { // 邀请你加入队伍
            if (!yes) {
                tip(session, other.role.name + "\u62d2\u7edd\u4e86\u4f60\u7684\u7ec4\u961f\u9080\u8bf7"); // 拒绝了你的组队邀请
                return;
            }
            if (session(srv, me.id) == null) {
                tip(other, me.name + "\u5df2\u4e0d\u5728\u7ebf"); // 已不在线
                return;
            }
            String late = inviteRefusal(me, other.role);
            if (late != null) {
                tip(other, late);
                return;
            }
            join(srv, me, other.role);
        });
        ok(session, p, "\u5df2\u5411" + other.role.name + "\u53d1\u51fa\u7ec4\u961f\u9080\u8bf7"); // 已向…发出组队邀请
    }

    static String inviteRefusal(World.Role me, World.Role other) {
        synchronized (LOCK) {
            Team mine = teams.get(me.id);
            if (teams.containsKey(other.id)) {
                return other.name + "\u5df2\u6709\u961f\u4f0d"; // 已有队伍
            }
            if (mine != null && mine.roles.get(0) != me) {
                return "\u53ea\u6709\u961f\u957f\u53ef\u4ee5\u9080\u8bf7"; // 只有队长可以邀请
            }
            if (mine != null && mine.roles.size() >= TEAM_SIZE) {
                return "\u961f\u4f0d\u5df2\u6ee1"; // 队伍已满
            }
        }
        return null;
    }

    static void join(GameServer server, World.Role leader, World.Role member) throws IOException {
        Team team;
        synchronized (LOCK) {
            team = teams.get(leader.id);
            if (team == null) {
                team = new Team(nextId++);
                team.roles.add(leader);
                teams.put(leader.id, team);
            }
            team.roles.add(member);
            teams.put(member.id, team);
        }
        sendTeam(server, team);
    }

    /** 32/15 to every member: b 2 (replace), i team, i[] ids (leader first), S[] names, i[] 1 (following), s[] maps. */
    static void sendTeam(GameServer server, Team team) throws IOException {
        List<World.Role> roles;
        synchronized (LOCK) {
            roles = new ArrayList<>(team.roles);
        }
        int[] ids = new int[roles.size()];
        String[] names = new String[roles.size()];
        int[] levels = new int[roles.size()];
        short[] maps = new short[roles.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = roles.get(i).id;
            names[i] = roles.get(i).name;
            levels[i] = 1;
            maps[i] = roles.get(i).mapId;
        }
        for (World.Role r : roles) {
            GameServer.Session s = session(server, r.id);
            if (s != null) {
                Packet p = new Packet((byte) 32, (byte) 15);
                p.writeByte((byte) 2);
                p.writeInt(team.id);
                p.writeIntArray(ids);
                p.writeStringArray(names);
                p.writeIntArray(levels);
                p.writeShortArray(maps);
                s.send(p, 0);
            }
        }
    }

    /** 32/7: b kind (1 the team is gone for this player, 0 these members left), i[] ids. */
    static void sendRemoved(GameServer server, World.Role to, int kind, int[] ids) throws IOException {
        GameServer.Session s = session(server, to.id);
        if (s != null) {
            Packet p = new Packet((byte) 32, (byte) 7);
            p.writeByte((byte) kind);
            p.writeIntArray(ids);
            s.send(p, 0);
        }
    }

    /** The role leaves its team; a team left with one player, or without its leader, ends. */
    static boolean removeFromTeam(GameServer server, World.Role role) throws IOException {
        Team team;
        List<World.Role> rest;
        boolean ends;
        synchronized (LOCK) {
            team = teams.remove(role.id);
            if (team == null) {
                return false;
            }
            ends = team.roles.get(0) == role || team.roles.size() <= 2;
            team.roles.remove(role);
            rest = new ArrayList<>(team.roles);
            if (ends) {
                for (World.Role r : rest) {
                    teams.remove(r.id);
                }
            }
        }
        sendRemoved(server, role, 1, new int[] {role.id});
        for (World.Role r : rest) {
            if (ends) {
                sendRemoved(server, r, 1, new int[0]);
            } else {
                sendRemoved(server, r, 0, new int[] {role.id});
            }
        }
        return true;
    }

    /** TEAM_LEAVE: refused 1 not in a team. */
    void leave(GameServer server, GameServer.Session session, Packet p) throws IOException {
        if (!removeFromTeam(server, session.role)) {
            session.fail(p, 1, "\u4f60\u4e0d\u5728\u961f\u4f0d\u4e2d"); // 你不在队伍中
            return;
        }
        ok(session, p, "\u4f60\u5df2\u79bb\u5f00\u961f\u4f0d"); // 你已离开队伍
    }

    /**
     * 32/19, a pick in the team list: the leader asks the picked member to leave the team.
     * Refused: 1 not in a team, 2 not the leader, 3 not in this team.
     */
    void pick(GameServer server, GameServer.Session session, Packet p) throws IOException {
        int id = p.readInt();
        World.Role member = null;
        int refused = 0;
        synchronized (LOCK) {
            Team team = teams.get(session.role.id);
            if (team == null) {
                refused = 1;
            } else if (team.roles.get(0) != session.role) {
                refused = 2;
            } else {
                for (World.Role r : team.roles) {
                    if (r.id == id && r != session.role) {
                        member = r;
                    }
                }
                if (member == null) {
                    refused = 3;
                }
            }
        }
        // no view waits for this answer (the list closes on the pick): the text also goes up as a tip
        String[] texts = {"", "\u4f60\u4e0d\u5728\u961f\u4f0d\u4e2d",
            "\u53ea\u6709\u961f\u957f\u53ef\u4ee5\u8bf7\u79bb\u961f\u5458",  // 只有队长可以请离队员
            "\u5bf9\u65b9\u4e0d\u5728\u4f60\u7684\u961f\u4f0d\u4e2d"}; // 对方不在你的队伍中
        if (refused != 0) {
            session.fail(p, refused, texts[refused]);
            tip(session, texts[refused]);
        } else {
            removeFromTeam(server, member);
            String text = member.name + "\u5df2\u88ab\u8bf7\u79bb\u961f\u4f0d"; // 已被请离队伍
            ok(session, p, text);
            tip(session, text);
        }
    }
}
