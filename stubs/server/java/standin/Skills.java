// Part of the game server stand-in (standin.GameServer): a role's attribute points, titles and
// skills. The player state (10/23, World.playerState) carries them; a change is answered by that
// state sent again. The skill trees are the client's own /skillmap_<classId> files, read from the
// classpath: a skill's id, name and place; the row of its place sets the level it needs.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.Packet;

public class Skills implements GameServer.Area {
    /* Codes the client's Java code sends or reads. */
    static final int TITLE = 21 << 8 | 100;       // i title index, z on: untracked, no answer
    static final int SKILL_INFO = 21 << 8 | 97;   // i skillId, b level; answered 21/98 i, b, S text
    static final int SKILL_ADDED = 42 << 8 | 5;   // i owner (-1 the player), i 0, B Tile
    static final int SKILL_LEVEL = 42 << 8 | 6;   // i owner, i skillId, b level (0 removes), i level needed, i 0

    /** Free points a new role has, and its five base attributes (str, agi, wis, con, spi). */
    static final int START_POINTS = 5;
    static final int START_ATTRIBUTE = 5;
    /** Levels a skill has; level n of a skill in row r needs the role's level 1 + 5r + 5(n-1). */
    static final int MAX_SKILL_LEVEL = 3;
    /** The titles every role holds from the start. */
    static final String[] START_TITLES = {"\u521d\u5165\u6c5f\u6e56", "\u65b0\u624b\u6751\u6c11"}; // 初入江湖, 新手村民

    static class Title {
        int index;
        String label;
        boolean on;
    }

    /** What this area keeps of a role. */
    static class Sheet {
        int freePoints = START_POINTS;
        final int[] base = {START_ATTRIBUTE, START_ATTRIBUTE, START_ATTRIBUTE, START_ATTRIBUTE, START_ATTRIBUTE};
        final List<Title> titles = new ArrayList<>();
        final Map<Integer, Integer> skills = new LinkedHashMap<>(); // skill id -> level, learnt order
    }

    static class Skill {
        int id;
        int row;
        String name;
    }

    static final Map<Integer, Sheet> SHEETS = new HashMap<>();

    static synchronized Sheet sheet(World.Role role) {
        Sheet sheet = SHEETS.get(role.id);
        if (sheet == null) {
            sheet = new Sheet();
            for (int i = 0; i < START_TITLES.length; i++) {
                Title t = new Title();
                t.index = i + 1;
                t.label = START_TITLES[i];
                sheet.titles.add(t);
            }
            SHEETS.put(role.id, sheet);
        }
        return sheet;
    }

    /** The skills of a class's tree, as the client's /skillmap_<classId> holds them; none without one. */
    static List<Skill> tree(int classId) throws IOException {
        List<Skill> skills = new ArrayList<>();
        try (InputStream in = Skills.class.getResourceAsStream("/skillmap_" + classId)) {
            if (in == null) {
                return skills;
            }
            DataInputStream data = new DataInputStream(in);
            data.readUTF();
            int width = data.readShort();
            int height = data.readShort();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if ((data.readShort() & 0x4000) != 0) {
                        Skill s = new Skill();
                        s.id = data.readInt();
                        s.name = data.readUTF();
                        s.row = y;
                        skills.add(s);
                    }
                }
            }
        }
        return skills;
    }

    static Skill find(World.Role role, int id) throws IOException {
        for (Skill s : tree(role.classId)) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    static int levelNeeded(Skill s, int skillLevel) {
        return 1 + 5 * s.row + 5 * (skillLevel - 1);
    }

    /** The 40 ints magicPower..value40 of the player state: 21 the free points, 33..37 the base attributes. */
    static int value(World.Role role, int i) {
        Sheet sheet = sheet(role);
        synchronized (sheet) {
            if (i == 21) {
                return sheet.freePoints;
            }
            return i >= 33 && i <= 37 ? sheet.base[i - 33] : 0;
        }
    }

    /** The player state's skills (petData): a count, then each as a Tile. */
    static void writeSkills(DataOutputStream out, World.Role role) throws IOException {
        Sheet sheet = sheet(role);
        synchronized (sheet) {
            out.writeByte(sheet.skills.size());
            for (Map.Entry<Integer, Integer> e : sheet.skills.entrySet()) {
                out.write(tile(find(role, e.getKey()), e.getValue()));
            }
        }
    }

    /** The player state's titles (mailBox, StatusRecord): a count, then i index, i count, UTF label, z on. */
    static void writeTitles(DataOutputStream out, World.Role role) throws IOException {
        Sheet sheet = sheet(role);
        synchronized (sheet) {
            out.writeByte(sheet.titles.size());
            for (Title t : sheet.titles) {
                out.writeInt(t.index);
                out.writeInt(0);
                out.writeUTF(t.label);
                out.writeBoolean(t.on);
            }
        }
    }

    /** One skill as Tile.readFrom reads it. */
    static byte[] tile(Skill s, int level) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(s.id);
        out.writeByte(0);                   // type 0: a skill with levels
        out.writeByte(level);
        out.writeShort(levelNeeded(s, level));
        out.writeByte(s.row);               // category: its row in the tree
        out.writeInt(-1);                   // no icon
        out.writeUTF(s.name);
        out.writeByte(MAX_SKILL_LEVEL);
        return bytes.toByteArray();
    }

    /** The role's whole state again, then what the state does not carry of the stand-in's areas (the bag). */
    static void sendState(GameServer.Session session) throws IOException {
        session.send(World.playerState(session.role), 0);
        Craft.sendBag(session);
    }

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        if (session.role == null) {
            return false;
        }
        switch (code) {
        case GameServer.ATTRIBUTE_POINTS:
            assign(session, p);
            return true;
        case TITLE:
            title(session, p);
            return true;
        case SKILL_INFO:
            describe(session, p);
            return true;
        case GameServer.SKILL_LEARN:
            learn(session, p);
            return true;
        default:
            return false;
        }
    }

    /** New base attributes: none lower than now, the points added no more than the free points. */
    void assign(GameServer.Session session, Packet p) throws IOException {
        int[] wanted = p.readIntArray();
        Sheet sheet = sheet(session.role);
        synchronized (sheet) {
            int added = 0;
            for (int i = 0; i < 5; i++) {
                if (wanted[i] < sheet.base[i]) {
                    session.fail(p, 1, "\u5c5e\u6027\u70b9\u4e0d\u80fd\u6536\u56de"); // 属性点不能收回
                    return;
                }
                added += wanted[i] - sheet.base[i];
            }
            if (added > sheet.freePoints) {
                session.fail(p, 2, "\u53ef\u7528\u70b9\u6570\u4e0d\u8db3"); // 可用点数不足
                return;
            }
            System.arraycopy(wanted, 0, sheet.base, 0, 5);
            sheet.freePoints -= added;
        }
        sendState(session);
        Packet answer = new Packet(p.type, p.subtype);
        answer.writeInt(sheet.freePoints);
        session.reply(p, answer);
    }

    /** A title on (the others off) or off. */
    void title(GameServer.Session session, Packet p) {
        int index = p.readInt();
        boolean on = p.readBoolean();
        Sheet sheet = sheet(session.role);
        synchronized (sheet) {
            for (Title t : sheet.titles) {
                if (t.index == index) {
                    t.on = on;
                } else if (on) {
                    t.on = false;
                }
            }
        }
    }

    void describe(GameServer.Session session, Packet p) throws IOException {
        int id = p.readInt();
        byte level = p.readByte();
        Skill s = find(session.role, id);
        int shown = Math.max(1, Math.min(level, MAX_SKILL_LEVEL));
        String text = s == null ? "\u672a\u77e5\u6280\u80fd" // 未知技能
                : s.name + "\n\u7b2c" + shown + "\u7ea7\uff1a\u4f24\u5bb3+" + (20 * shown) + "\n\u9700\u8981\u4eba\u7269\u7b49\u7ea7"
                + levelNeeded(s, shown); // name, 第n级：伤害+x, 需要人物等级m
        Packet answer = new Packet((byte) 21, (byte) 98);
        answer.writeInt(id);
        answer.writeByte(level);
        answer.writeString(text);
        session.reply(p, answer);
    }

    /** A skill of the role's tree learnt (42/5) or raised a level (42/6), when the role's level allows. */
    void learn(GameServer.Session session, Packet p) throws IOException {
        int id = p.readInt();
        Skill s = find(session.role, id);
        if (s == null) {
            session.fail(p, 1, "\u6ca1\u6709\u8fd9\u4e2a\u6280\u80fd"); // 没有这个技能
            return;
        }
        Sheet sheet = sheet(session.role);
        int next;
        synchronized (sheet) {
            Integer now = sheet.skills.get(id);
            next = now == null ? 1 : now + 1;
            if (next > MAX_SKILL_LEVEL) {
                session.fail(p, 2, s.name + "\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7"); // 已达最高等级
                return;
            }
            if (session.role.level < levelNeeded(s, next)) {
                session.fail(p, 3, "\u9700\u8981\u4eba\u7269\u7b49\u7ea7" + levelNeeded(s, next)); // 需要人物等级
                return;
            }
            sheet.skills.put(id, next);
        }
        Packet push;
        if (next == 1) {
            push = new Packet((byte) 42, (byte) 5);
            push.writeInt(-1);
            push.writeInt(0);
            push.writeBytes(tile(s, 1));
        } else {
            push = new Packet((byte) 42, (byte) 6);
            push.writeInt(-1);
            push.writeInt(id);
            push.writeByte((byte) next);
            push.writeInt(levelNeeded(s, next));
            push.writeInt(0);
        }
        session.send(push, 0);
        Packet answer = new Packet(p.type, p.subtype);
        answer.writeString(next == 1 ? "\u5b66\u4f1a\u4e86" + s.name // 学会了
                : s.name + "\u63d0\u5347\u5230" + next + "\u7ea7"); // 提升到n级
        session.reply(p, answer);
    }
}
