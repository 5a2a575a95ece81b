// Part of the game server stand-in (standin.GameServer): the world around the player.
//  - The player's position updates (21/92) are kept on the role, so that entering again puts the
//    player where it stood.
//  - The map's NPCs can be hidden, shown, removed and added (20/60 to 20/63) for every client in
//    the world; what has changed is sent again to each client that enters after 20/64.
//  - The role's 32 saved settings (SETTINGS_SAVE) are kept on the role and go out in its 10/23.
//  - The server's own pop-ups (20/51, 21/51, 21/106, 20/86) are sent to every client in the world.
// The NPC and pop-up methods are how the stand-in is told to send them (a test calls them).
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import unnamed.Packet;

public class WorldArea implements GameServer.Area {
    /** The NPC changes of one server since it started. */
    static class Npcs {
        final Set<Integer> hidden = new LinkedHashSet<>();
        final Set<Integer> removed = new LinkedHashSet<>();
        final Map<Integer, byte[]> added = new LinkedHashMap<>();
    }

    static final Map<GameServer, Npcs> NPCS = new WeakHashMap<>();

    static synchronized Npcs npcs(GameServer server) {
        return NPCS.computeIfAbsent(server, s -> new Npcs());
    }

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        switch (code) {
        case GameServer.POSITION:
            position(session, p);
            p.reset();
            Players.moved(server, session, p);
            return true;
        case GameServer.SETTINGS_SAVE:
            saveSettings(session, p);
            return true;
        default:
            return false;
        }
    }

    /** After the map's 20/64: the NPCs hidden, removed or added since the server started. */
    @Override
    public void entered(GameServer server, GameServer.Session session) throws IOException {
        Npcs npcs = npcs(server);
        synchronized (npcs) {
            for (byte[] npc : npcs.added.values()) {
                session.send(addPacket(npc), 0);
            }
            for (int id : npcs.removed) {
                session.send(idPacket(62, id), 0);
            }
            for (int id : npcs.hidden) {
                session.send(idPacket(60, id), 0);
            }
        }
    }

    /** 21/92: i targetId, i posX, i posY (pixels, the foot line), b mode. No answer. */
    static void position(GameServer.Session session, Packet p) {
        p.readInt();
        int x = p.readInt();
        int y = p.readInt();
        World.Role role = session.role;
        if (role != null && x >= 0 && y >= 16) {
            role.cellX = (short) (x >> 4);
            role.cellY = (short) ((y >> 4) - 1);
        }
    }

    /** SETTINGS_SAVE: B the 32 setting bytes; answered with no fields. */
    static void saveSettings(GameServer.Session session, Packet p) throws IOException {
        byte[] bytes = p.readBytes();
        World.Role role = session.role;
        if (role == null) {
            session.fail(p, 1, "\u672a\u8fdb\u5165\u6e38\u620f"); // 未进入游戏
            return;
        }
        for (int i = 0; i < role.settings.length && i < bytes.length; i++) {
            role.settings[i] = bytes[i];
        }
        session.reply(p, new Packet(p.type, p.subtype));
    }

    // ---- NPCs ----

    /** 20/60: the NPC is hidden. */
    public static void hideNpc(GameServer server, int id) throws IOException {
        Npcs npcs = npcs(server);
        synchronized (npcs) {
            npcs.hidden.add(id);
        }
        toAll(server, idPacket(60, id));
    }

    /** 20/61: a hidden NPC shows again. */
    public static void showNpc(GameServer server, int id) throws IOException {
        Npcs npcs = npcs(server);
        synchronized (npcs) {
            npcs.hidden.remove(id);
        }
        toAll(server, idPacket(61, id));
    }

    /** 20/62: the NPC leaves the map. */
    public static void removeNpc(GameServer server, int id) throws IOException {
        Npcs npcs = npcs(server);
        synchronized (npcs) {
            npcs.added.remove(id);
            npcs.hidden.remove(id);
            npcs.removed.add(id);
        }
        toAll(server, idPacket(62, id));
    }

    /** 20/63: a standing NPC comes onto the map at a cell (or replaces the one with its id). */
    public static void addNpc(GameServer server, int id, String name, int cellX, int cellY) throws IOException {
        byte[] npc = World.npc(id, name, cellX, cellY, 0, null);
        Npcs npcs = npcs(server);
        synchronized (npcs) {
            npcs.removed.remove(id);
            npcs.hidden.remove(id);
            npcs.added.put(id, npc);
        }
        toAll(server, addPacket(npc));
    }

    static Packet idPacket(int subtype, int id) throws IOException {
        Packet p = new Packet((byte) 20, (byte) subtype);
        p.writeInt(id);
        return p;
    }

    /** 20/63: B one Monster.readState blob. */
    static Packet addPacket(byte[] npc) throws IOException {
        Packet p = new Packet((byte) 20, (byte) 63);
        p.writeBytes(npc);
        return p;
    }

    // ---- the server's pop-ups ----

    /**
     * 20/51: S title, S text, b closeMode, i timeoutMs, i dialogType. Type 1 is the yes/no that opens
     * "addvalue" on yes; any other a message, which closes on any key (closeMode 1) or by itself
     * after the timeout.
     */
    public static void notice(GameServer server, String title, String text, int timeoutMs, int dialogType)
            throws IOException {
        Packet p = new Packet((byte) 20, (byte) 51);
        p.writeString(title);
        p.writeString(text);
        p.writeByte((byte) 1);
        p.writeInt(timeoutMs);
        p.writeInt(dialogType);
        toAll(server, p);
    }

    /** 21/51: i, S text, i, i, i: the "效果" pop-up. */
    public static void effect(GameServer server, String text) throws IOException {
        Packet p = new Packet((byte) 21, (byte) 51);
        p.writeInt(0);
        p.writeString(text);
        p.writeInt(0);
        p.writeInt(0);
        p.writeInt(0);
        toAll(server, p);
    }

    /** 21/106: b side (0 left, 1 right, 2 top, 3 bottom), S text: the tip window slides in. */
    public static void tip(GameServer server, int side, String text) throws IOException {
        Packet p = new Packet((byte) 21, (byte) 106);
        p.writeByte((byte) side);
        p.writeString(text);
        toAll(server, p);
    }

    /**
     * 20/86: i iconId (-1 ends the banner), i count, i countdown, i kind (0..6: how the particles
     * move), i minSpeed, i maxSpeed, z cycleFrames: the HUD's particle banner of an item icon,
     * which the client asks for with 21/55.
     */
    public static void hint(GameServer server, int iconId, int count, int countdown, int kind) throws IOException {
        Packet p = new Packet((byte) 20, (byte) 86);
        p.writeInt(iconId);
        p.writeInt(count);
        p.writeInt(countdown);
        p.writeInt(kind);
        p.writeInt(2);
        p.writeInt(6);
        p.writeBoolean(true);
        toAll(server, p);
    }

    static void toAll(GameServer server, Packet p) throws IOException {
        for (GameServer.Session session : server.inWorld()) {
            session.send(p, 0);
        }
    }
}
