// Part of the game server stand-in (standin.GameServer): chat. A line the client's ChatForm sends
// (22/1) goes to the roles in the world that hear its channel, in the layout PacketHandler2 reads
// (the sender's id and name filled in), and back to the sender as the server's echo. A whisper
// ("/name text") goes to the named role alone and back to the sender. What cannot be delivered
// comes back to the sender as a line of the server's own (sender id 0).
package standin;

import java.io.IOException;

import unnamed.Packet;

public class Chat implements GameServer.Area {
    /* ChatForm's channel codes. */
    static final int WORLD = -1;
    static final int AREA = -2;
    static final int GUILD = -3;
    static final int TEAM = -5;
    static final int FACTION = -11;

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        if (code != GameServer.CHAT) {
            return false;
        }
        p.readInt();
        p.readString();
        int channel = p.readInt();
        p.readString();
        String text = p.readString();
        int[] link = {p.readInt(), p.readInt(), p.readInt(), p.readInt()};
        World.Role from = session.role;
        if (from == null || text.trim().length() == 0) {
            return true;
        }
        if (text.startsWith("/")) {
            whisper(server, session, channel, text, link);
            return true;
        }
        if (channel == TEAM) {
            notice(session, "你还没有队伍");
            return true;
        }
        if (channel == GUILD) {
            notice(session, "你还没有加入公会");
            return true;
        }
        for (GameServer.Session other : server.inWorld()) {
            if (other == session || hears(channel, from, other.role)) {
                deliver(other, line(from, channel, "", text, link));
            }
        }
        return true;
    }

    /** The world channel reaches everyone in the world, the area one the map, the faction one the race. */
    static boolean hears(int channel, World.Role from, World.Role to) {
        if (channel == AREA) {
            return to.mapId == from.mapId;
        }
        if (channel == FACTION) {
            return to.race == from.race;
        }
        return true;
    }

    /** A client that has gone away meanwhile misses the line; the sender's connection stays. */
    static void deliver(GameServer.Session to, Packet line) {
        try {
            to.send(line, 0);
        } catch (IOException e) {
            // the other client's connection is closing
        }
    }

    /** "/name text": to the role of that name in the world, and back to the sender. */
    void whisper(GameServer server, GameServer.Session session, int channel, String text, int[] link) throws IOException {
        int space = text.indexOf(' ');
        String name = space < 0 ? text.substring(1) : text.substring(1, space);
        String message = space < 0 ? "" : text.substring(space + 1);
        if (message.trim().length() == 0) {
            notice(session, "请输入私聊内容");
            return;
        }
        if (name.equals(session.role.name)) {
            notice(session, "不能和自己私聊");
            return;
        }
        for (GameServer.Session other : server.inWorld()) {
            if (other.role.name.equals(name)) {
                deliver(other, line(session.role, channel, name, message, link));
                session.send(line(session.role, channel, name, message, link), 0);
                return;
            }
        }
        notice(session, "玩家" + name + "不在线");
    }

    /** 22/1 as PacketHandler2 reads it: i senderId, S senderName, i channel, S whisper target, S text, 4 x i. */
    static Packet line(World.Role from, int channel, String target, String text, int[] link) throws IOException {
        Packet p = new Packet((byte) 22, (byte) 1);
        p.writeInt(from == null ? 0 : from.id);
        p.writeString(from == null ? "" : from.name);
        p.writeInt(channel);
        p.writeString(target);
        p.writeString(text);
        for (int value : link) {
            p.writeInt(value);
        }
        return p;
    }

    /** A line of the server's own to one client. */
    static void notice(GameServer.Session session, String text) throws IOException {
        session.send(line(null, 0, "", text, new int[] {-1, 0, -1, 0}), 0);
    }
}
