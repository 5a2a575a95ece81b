// Part of the game server stand-in (standin.GameServer): the world it sends when a role enters.
// Each method builds one packet, unfinished, with the client's own Packet class, in the field order
// and types of the client's reader named on it; the server finishes and sends it. The map is the
// package shipped in the client's jar as /s1.pkg (30x30 cells, tileset /tileset.png).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.Packet;

public class World {
    /** The map every role enters: the scene package /s1.pkg in the client's jar. */
    public static final short MAP_ID = 1;
    /** The cell a new role starts on (walkable in /s1.pkg). */
    public static final short START_X = 6;
    public static final short START_Y = 6;
    /** The map's name, shown as a role's scene in the role list. */
    public static final String MAP_NAME = "\u65b0\u624b\u6751"; // 新手村

    /** What the stand-in knows of a role; the rest of the player state is sent as plain defaults. */
    public static class Role {
        public int id;
        public String name;
        public byte gender = 1;   // 0 female, 1 male (GameRole.GENDER_NAMES)
        public byte race;         // 0 human, 1 demon (GameRole.RACE_NAMES)
        public byte classId;      // 0..8, GameRole.CLASS_NAMES
        /** The look the role was created with (CreateRoleScreen.addRole's eight colour bytes). */
        public byte[] colours = {-1, -1, -1, -1, 0, 0, 0, 0};
        public int level = 1;
        public short mapId = MAP_ID;
        public short cellX = START_X;
        public short cellY = START_Y;
        public int hp = 100;
        public int maxHp = 100;
        public int mp = 50;
        public int maxMp = 50;
        /** Experience towards the next level (value27 of the state; the level takes 100). */
        public int xp;
        /** The 32 saved settings, the client's defaults (1 for 15 and 16) until it saves its own. */
        public byte[] settings = new byte[32];
        /** Money (GameRole.gold); Trade moves it between roles. */
        public int gold = 1000;

        public Role(int id, String name) {
            this.id = id;
            this.name = name;
            settings[15] = 1;
            settings[16] = 1;
        }
    }

    /** Packet 10/23, read by GameRole.readState: the player's whole state. */
    public static Packet playerState(Role role) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream blob = new DataOutputStream(bytes);
        blob.writeByte(role.gender);
        blob.writeByte(role.race);
        blob.writeByte(role.classId);
        blob.writeByte(0);                  // stance
        blob.writeByte(0);                  // stance2
        blob.writeInt(role.hp);
        blob.writeInt(role.maxHp);
        blob.writeInt(role.mp);
        blob.writeInt(role.maxMp);
        blob.writeInt(0);                   // exp
        blob.writeShort(40);                // itemCursor: size of the bag (skillSlots)
        blob.writeShort(40);                // moveRange: size of the store (itemSlots)
        int[] stats = {10, 10, 10, 5, 5, 0, 5}; // hpBase mpBase attack defense accuracy moveSpeedBonus intel
        for (int i = 0; i < stats.length; i++) {
            blob.writeInt(stats[i]);
        }
        for (int i = 1; i <= 40; i++) {     // magicPower..value40; 21 freePoints, 26 xpMax, 27 xp
            blob.writeInt(i == 26 ? 100 : i == 27 ? role.xp : Skills.value(role, i));
        }
        blob.writeByte(0);                  // routeIndexA
        blob.writeByte(0);                  // routeIndexB
        blob.writeInt(0);                   // hpMax (wins)
        blob.writeInt(0);                   // mpMax (losses)
        blob.writeInt(0);                   // killStreak
        blob.writeInt(0);                   // fame
        Skills.writeSkills(blob, role);     // petData: the role's skills (Tile)
        blob.writeByte(0);                  // chatLines (QuestData) count
        Items.writeState(role, blob);       // bag (skillSlots), warehouse (itemSlots), worn items
        blob.writeByte(0);                  // quests (ScoreEntry) count
        blob.writeByte(0);                  // skipped (int, UTF) count
        Skills.writeTitles(blob, role);     // mailBox: the role's titles (StatusRecord)
        blob.writeInt(role.gold);           // gold
        blob.writeInt(0);                   // diamonds
        blob.writeUTF("");                  // guildName
        blob.writeByte(0);                  // timers (TimeLimit) count
        blob.write(role.settings);          // the 32 settings
        Pets.write(role, blob);             // pets (MapLayer), then the one that follows the player

        Packet p = new Packet((byte) 10, (byte) 23);
        p.writeInt(role.id);
        p.writeString(role.name);
        p.writeShort(role.mapId);
        p.writeInt(0);                      // typeId
        p.writeShort((short) (role.cellX << 4));       // posX, pixels
        p.writeShort((short) ((role.cellY + 1) << 4)); // posY, pixels: the foot line
        p.writeBytes(bytes.toByteArray());
        p.writeInt(0);                      // faction
        p.writeInt(role.level);
        p.writeInt(Stalls.flags(role));     // flags: 4 keeps a stall (GameRole.isStalled)
        p.writeByte((byte) 0);              // badgeCount
        p.writeInt(0);                      // energy
        p.writeInt(0);                      // maxEnergy
        return p;
    }

    /** Packet 20/40, read into BattleUi.startBattle: the role enters its map on its cell. */
    public static Packet enterMap(Role role) throws IOException {
        Packet p = new Packet((byte) 20, (byte) 40);
        p.writeShort(role.mapId);
        p.writeShort(role.cellX);
        p.writeShort(role.cellY);
        p.writeByte((byte) 0);              // mode, echoed in the client's position updates
        p.writeInt(role.mapId);             // the scene's key on the server
        return p;
    }

    /**
     * Packet 20/64: the map's NPCs (each a Monster.readState blob) and map objects (none). The client
     * draws a standing NPC with /npc.act and one that walks a path with /defmonster.act.
     */
    public static Packet mapPopulation() throws IOException {
        Packet p = new Packet((byte) 20, (byte) 64);
        p.writeByte((byte) 2);
        p.writeBytes(npc(900001, "\u6751\u957f", 10, 6, 0, null));   // 村长, standing
        p.writeBytes(npc(900002, "\u94c1\u5320", 12, 12, 1, new byte[] {16, 12})); // 铁匠, walks to (16,12) and back
        p.writeByte((byte) 0);              // map objects
        p.writeBoolean(false);              // mapFlag
        return p;
    }

    /** One Monster.readState blob: a friendly NPC (race 3, not hostile) on a cell, with an optional path. */
    static byte[] npc(int id, String name, int cellX, int cellY, int direction, byte[] path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeUTF(name);                 // "name" or "name&label"
        out.writeShort(0);                  // look
        out.writeByte(cellX);
        out.writeByte(cellY);
        out.writeByte(direction);           // 0 faces left, 1 right
        out.writeByte(3);                   // race 3: neutral
        out.writeInt(0);                    // flags: bit 0 hostile, bits 1-3 frame
        out.writeByte(1);                   // level
        out.writeByte(2);                   // speed, pixels a tick
        int steps = path == null ? 0 : path.length / 2;
        out.writeByte(steps);               // path cells (column, row) after the start cell
        for (int i = 0; i < steps * 2; i++) {
            out.writeByte(path[i]);
        }
        out.writeByte(0);                   // boundsMode: 4 no sprite, 8 map-object act
        out.writeByte(0);                   // rank: 0 plain, 1 elite, 2 boss
        out.writeUTF("");                   // speech
        return bytes.toByteArray();
    }

    /** Packet 20/72: the loading screen goes up (the client runs its "loading" script) or down. */
    public static Packet loading(boolean on) throws IOException {
        Packet p = new Packet((byte) 20, (byte) 72);
        p.writeString("");                  // text, shown on "off" after a battle view
        p.writeBoolean(on);
        return p;
    }
}
