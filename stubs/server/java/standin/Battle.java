// Part of the game server stand-in (standin.GameServer): battles. It puts one hostile monster on the
// map of every client that enters, opens a battle when the client meets it (the client's "battle"
// script asks with BATTLE_MEET once the monster has caught the player), plays the monster's side
// of each round from the role's and the monster's stats, and after the battle sends the role's new
// state. Each client has its own monster and battle; nothing is shared between clients.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.Packet;

public class Battle implements GameServer.Area {
    /** The monster: a wolf standing far from where roles start (so that it meets only those who go there). */
    public static final int MONSTER_ID = 700001;
    static final String MONSTER_NAME = "\u91ce\u72fc"; // 野狼
    public static final int MONSTER_X = 24;
    public static final int MONSTER_Y = 24;
    /** Its level: Monster.tick lets only monsters above level 4 chase the player. */
    static final int MONSTER_LEVEL = 5;
    static final int MONSTER_HP = 40;
    static final int MONSTER_ATTACK = 8;
    static final int MONSTER_DEFENSE = 3;
    public static final int MONSTER_EXP = 50;

    /** The role's battle stats: World.playerState sends attack 10 and defense 5 at level 1. */
    static final int ATTACK = 10;
    static final int DEFENSE = 5;
    /** The qi a skill costs (the battle script checks it too) and its damage factor. */
    public static final int SKILL_COST = 20;
    static final int SKILL_FACTOR = 2;
    /** Experience for a level: the xpMax that World.playerState sends. */
    static final int XP_MAX = 100;
    /** Seconds the player has for a command (BattleManager.stageTime). */
    static final short COMMAND_TIME = 30;

    /** Command kinds of BATTLE_COMMAND. */
    static final byte ATTACK_COMMAND = 0, SKILL_COMMAND = 1, ITEM_COMMAND = 2, FLEE_COMMAND = 3, WAIT_COMMAND = 4;

    /** Action types (unnamed.Action) and the unit attributes they change. */
    static final byte BASE = 0, PLAIN = 1, IDLE = 2, KEYS = 5, DAMAGE = 6, TOGGLE = 8, LIFT = 9, SHOW = 10, LABEL = 13;
    static final byte HP = 44, QI = 45;

    /** One client's monster and the battle against it. */
    static class Fight {
        int battleId;           // 0 while no battle is on
        int monsterHp;
        int playerHp;
        int playerMp;
        boolean over;
        boolean monsterFell;
    }

    final Map<GameServer.Session, Fight> fights = new HashMap<>();
    final Random random = new Random();
    int nextBattleId = 1;

    synchronized Fight fight(GameServer.Session session) {
        Fight f = fights.get(session);
        if (f == null) {
            f = new Fight();
            fights.put(session, f);
        }
        return f;
    }

    /** Entering: a fresh monster stands on the map (20/63). */
    @Override
    public void entered(GameServer server, GameServer.Session session) throws IOException {
        synchronized (this) {
            fights.put(session, new Fight());
        }
        Packet p = new Packet((byte) 20, (byte) 63);
        p.writeBytes(monster());
        session.send(p, 0);
    }

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        switch (code) {
        case GameServer.BATTLE_MEET:
            meet(session, p);
            return true;
        case GameServer.BATTLE_COMMAND:
            command(session, p);
            return true;
        case GameServer.BATTLE_CLOSED:
            closed(server, session, p);
            return true;
        default:
            return false;
        }
    }

    /** The monster as Monster.readState reads it: hostile (flags bit 0), standing on its cell. */
    static byte[] monster() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MONSTER_ID);
        out.writeUTF(MONSTER_NAME);
        out.writeShort(0);                  // look
        out.writeByte(MONSTER_X);
        out.writeByte(MONSTER_Y);
        out.writeByte(0);                   // faces left
        out.writeByte(3);                   // race 3: neutral
        out.writeInt(1);                    // flags: bit 0 hostile
        out.writeByte(MONSTER_LEVEL);
        out.writeByte(2);                   // speed
        out.writeByte(0);                   // no path: it stands
        out.writeByte(0);                   // boundsMode
        out.writeByte(0);                   // rank: plain
        out.writeUTF("");                   // speech
        return bytes.toByteArray();
    }

    /** BATTLE_MEET: i monsterId. The battle (24/3) with the request's sequence, then the facings (24/43). */
    void meet(GameServer.Session session, Packet p) throws IOException {
        int monsterId = p.readInt();
        World.Role role = session.role;
        Fight f = fight(session);
        if (role == null || monsterId != MONSTER_ID) {
            session.fail(p, 1, "\u602a\u7269\u5df2\u7ecf\u4e0d\u5728\u4e86"); // 怪物已经不在了
            return;
        }
        if (f.battleId != 0) {
            session.fail(p, 2, "\u6b63\u5728\u6218\u6597\u4e2d"); // 正在战斗中
            return;
        }
        synchronized (this) {
            f.battleId = nextBattleId++;
        }
        f.monsterHp = MONSTER_HP;
        f.playerHp = role.hp;
        f.playerMp = role.mp;
        f.over = false;
        f.monsterFell = false;
        session.reply(p, battle(role, f));
        Packet facings = new Packet((byte) 24, (byte) 43);
        facings.writeIntArray(new int[] {role.id, MONSTER_ID});
        facings.writeBytes(new byte[] {0, 1}); // the player faces left, the monster right
        session.send(facings, 0);
    }

    /** Packet 24/3 as BattleManager.readBattleData reads it: the player in team A, the monster in team D. */
    static Packet battle(World.Role role, Fight f) throws IOException {
        Packet p = new Packet((byte) 24, (byte) 3);
        p.writeByte((byte) 0);              // sceneType: a monster met on the map
        p.writeInt(f.battleId);
        p.writeShort((short) 1);            // speed: action frames a tick
        p.writeByte((byte) 0);              // stage: the round, kept by the battle script
        p.writeShort(COMMAND_TIME);         // stageTime
        persons(p, null, f);                // team B: no players on the monster's side
        // team D: the monster
        p.writeByte((byte) 1);
        p.writeIntArray(new int[] {MONSTER_ID});
        p.writeStringArray(new String[] {MONSTER_NAME});
        p.writeBooleanArray(new boolean[] {false});
        p.writeIntArray(new int[] {f.monsterHp});
        p.writeIntArray(new int[] {MONSTER_HP});
        p.writeIntArray(new int[] {0});
        p.writeIntArray(new int[] {0});
        p.writeBytes(new byte[] {MONSTER_LEVEL}); // level (attribute 57)
        p.writeIntArray(new int[] {2});     // speed
        p.writeBytes(new byte[] {MONSTER_LEVEL});
        p.writeIntArray(new int[] {-1});    // owner: none
        p.writeBytes(new byte[] {0});       // rank: plain
        persons(p, role, f);                // team A: the player
        // team C: no creatures on the player's side
        p.writeByte((byte) 0);
        p.writeIntArray(new int[0]);
        p.writeStringArray(new String[0]);
        p.writeIntArray(new int[0]);
        for (int i = 0; i < 4; i++) {
            p.writeIntArray(new int[0]);
        }
        p.writeBytes(new byte[0]);
        p.writeIntArray(new int[0]);
        p.writeBytes(new byte[0]);
        p.writeBytes(new byte[0]);
        p.writeByte((byte) 0);              // medicine cool-down (MedicalCureWait)
        return p;
    }

    /** A team of persons (B or A): the role alone, or none. */
    static void persons(Packet p, World.Role role, Fight f) throws IOException {
        int n = role == null ? 0 : 1;
        p.writeByte((byte) n);
        p.writeIntArray(n == 0 ? new int[0] : new int[] {role.id});
        p.writeStringArray(n == 0 ? new String[0] : new String[] {role.name});
        p.writeIntArray(n == 0 ? new int[0] : new int[] {f.playerHp});
        p.writeIntArray(n == 0 ? new int[0] : new int[] {role.maxHp});
        p.writeIntArray(n == 0 ? new int[0] : new int[] {f.playerMp});
        p.writeIntArray(n == 0 ? new int[0] : new int[] {role.maxMp});
        p.writeBytes(n == 0 ? new byte[0] : new byte[] {(byte) role.level});
        p.writeIntArray(n == 0 ? new int[0] : new int[] {6}); // speed
        p.writeBytes(n == 0 ? new byte[0] : new byte[] {role.gender});
        p.writeBytes(n == 0 ? new byte[0] : new byte[] {role.race});
        p.writeBytes(n == 0 ? new byte[0] : new byte[] {role.classId});
        // the look: the role's first four colours, then no mount (-1) and no effects
        byte[][] look = new byte[10][n];
        for (int k = 0; k < n; k++) {
            for (int i = 0; i < 4; i++) {
                look[i][k] = role.colours[i];
            }
            look[4][k] = -1;
        }
        for (int i = 0; i < 10; i++) {
            p.writeBytes(look[i]);
        }
        p.writeBytes(new byte[n]);          // rank
    }

    /**
     * BATTLE_COMMAND: b kind, i actorId, i targetId, i itemId. The round it starts goes back as
     * 24/42 with the request's sequence: the player's action, then the monster's, then the end of
     * the battle if it has ended.
     */
    void command(GameServer.Session session, Packet p) throws IOException {
        byte kind = p.readByte();
        int actor = p.readInt();
        int target = p.readInt();
        int itemKind = p.readInt();         // the item: its template (ItemInfo.idLow)
        World.Role role = session.role;
        Fight f = fight(session);
        if (role == null || f.battleId == 0 || f.over) {
            session.fail(p, 5, "\u6218\u6597\u5df2\u7ecf\u7ed3\u675f"); // 战斗已经结束
            return;
        }
        if (actor != role.id) {
            session.fail(p, 2, "\u4e0d\u80fd\u6307\u6325\u8be5\u5355\u4f4d"); // 不能指挥该单位
            return;
        }
        if ((kind == ATTACK_COMMAND || kind == SKILL_COMMAND) && (target != MONSTER_ID || f.monsterHp <= 0)) {
            session.fail(p, 1, "\u76ee\u6807\u4e0d\u5728\u6218\u6597\u4e2d"); // 目标不在战斗中
            return;
        }
        if (kind == SKILL_COMMAND && f.playerMp < SKILL_COST) {
            session.fail(p, 3, "\u6c14\u6570\u4e0d\u8db3"); // 气数不足
            return;
        }
        Items.Item medicine = kind == ITEM_COMMAND ? medicine(role, itemKind) : null;
        if (kind == ITEM_COMMAND && medicine == null) {
            session.fail(p, 4, "\u80cc\u5305\u91cc\u6ca1\u6709\u8fd9\u4ef6\u7269\u54c1"); // 背包里没有这件物品
            return;
        }
        if (kind < ATTACK_COMMAND || kind > WAIT_COMMAND) {
            session.fail(p, 6, "\u65e0\u6cd5\u6267\u884c"); // 无法执行
            return;
        }
        Round r = new Round();
        boolean fled = false;
        if (kind == ATTACK_COMMAND || kind == SKILL_COMMAND) {
            int damage = damage(ATTACK + 2 * (role.level - 1), MONSTER_DEFENSE);
            if (kind == SKILL_COMMAND) {
                damage *= SKILL_FACTOR;
                f.playerMp -= SKILL_COST;
                r.keys(role.id, QI, -SKILL_COST);
            }
            f.monsterHp = Math.max(0, f.monsterHp - damage);
            r.attack(role.id, MONSTER_ID, damage, f.monsterHp == 0);
        } else if (kind == FLEE_COMMAND) {
            fled = true;
            r.flee(role.id);
        } else if (medicine != null) {
            int healed = Math.min(role.maxHp - f.playerHp, medicine.kind.heal);
            f.playerHp += healed;
            r.keys(role.id, HP, healed);
            Items.Inventory items = Items.of(role);
            Packet bag;
            synchronized (items) {
                if (--medicine.count == 0) {
                    items.bag.remove(medicine);
                }
                bag = Items.list(role, 0, items.bag);
            }
            session.send(bag, 0);               // the bag without it, for the next 物品 list
        }
        if (!fled && f.monsterHp > 0) {
            int damage = damage(MONSTER_ATTACK, DEFENSE + (role.level - 1));
            f.playerHp = Math.max(0, f.playerHp - damage);
            r.attack(MONSTER_ID, role.id, damage, f.playerHp == 0);
        }
        if (fled) {
            end(role, f, r, false, "\u9003\u8dd1\u6210\u529f"); // 逃跑成功
        } else if (f.monsterHp == 0) {
            f.monsterFell = true;
            role.xp += MONSTER_EXP;
            while (role.xp >= XP_MAX) {
                role.xp -= XP_MAX;
                role.level++;
            }
            end(role, f, r, true, "\u6218\u6597\u80dc\u5229\uff0c\u83b7\u5f97\u7ecf\u9a8c" + MONSTER_EXP); // 战斗胜利，获得经验
        } else if (f.playerHp == 0) {
            f.playerHp = 1;                 // a fallen role gets up with 1 HP
            end(role, f, r, false, "\u6218\u6597\u5931\u8d25"); // 战斗失败
        }
        session.reply(p, r.packet());
    }

    /** A medicine of the given template in the role's bag (Items), or null. */
    static Items.Item medicine(World.Role role, int template) {
        Items.Inventory items = Items.of(role);
        synchronized (items) {
            for (Items.Item item : items.bag) {
                if (item.kind.id == template && item.kind.slot == 1 && item.count > 0) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The end of the battle: the message and the banner that closes it (Action TYPE_LIFT). */
    static void end(World.Role role, Fight f, Round r, boolean won, String text) {
        f.over = true;
        role.hp = f.playerHp;
        role.mp = f.playerMp;
        r.label(text);
        r.lift(won);
    }

    /** Attack less defence, with a little luck, at least 1. */
    int damage(int attack, int defense) {
        return Math.max(1, attack - defense + random.nextInt(3));
    }

    /**
     * BATTLE_CLOSED: i battleId, i x, i y: the client's battle view has closed, with the player at
     * pixel (x, y) of the map. The role's new state (10/23: experience, level, HP and qi, and that
     * place) follows, and a fallen monster leaves the map (20/62) for a fresh one (20/63).
     */
    void closed(GameServer server, GameServer.Session session, Packet p) throws IOException {
        p.readInt();
        int x = p.readInt();
        int y = p.readInt();
        World.Role role = session.role;
        Fight f = fight(session);
        if (role == null || f.battleId == 0) {
            return;
        }
        role.cellX = (short) (x >> 4);
        role.cellY = (short) ((y >> 4) - 1);
        if (!f.over) {                      // closed before the end: what the battle did stays
            role.hp = Math.max(1, f.playerHp);
            role.mp = f.playerMp;
        }
        f.battleId = 0;
        session.send(World.playerState(role), 0);
        if (f.monsterFell) {
            Packet gone = new Packet((byte) 20, (byte) 62);
            gone.writeInt(MONSTER_ID);
            session.send(gone, 0);
            entered(server, session);       // and a fresh one stands where it stood
        }
    }

    /** A round's actions on a timeline of frames, each as Action.parse reads it. */
    static class Round {
        final List<byte[]> actions = new ArrayList<>();
        int frame;

        DataOutputStream action(ByteArrayOutputStream bytes, byte type, int start, int frames) throws IOException {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(type);
            out.writeShort(start);
            out.writeShort(frames);
            return out;
        }

        void add(ByteArrayOutputStream bytes) {
            actions.add(bytes.toByteArray());
        }

        /** One unit's own action header: type, start frame, frames, the unit. */
        void unitAction(byte type, int start, int frames, int unit, int[] targets, byte[] tail) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = action(bytes, type, start, frames);
                out.writeInt(unit);
                if (targets != null) {
                    out.writeByte(targets.length);
                    for (int t : targets) {
                        out.writeInt(t);
                    }
                }
                if (tail != null) {
                    out.write(tail);
                }
                add(bytes);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A change of a unit's attribute over a few frames (TYPE_KEYS). */
        void keys(int unit, byte key, int amount) throws IOException {
            ByteArrayOutputStream tail = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(tail);
            out.writeByte(1);
            out.writeByte(key);
            out.writeInt(amount);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream head = action(bytes, KEYS, frame, 4);
            head.writeInt(unit);
            head.write(tail.toByteArray());
            add(bytes);
        }

        /** The attacker runs to the target, strikes, the damage shows and the HP drops, it runs back. */
        void attack(int attacker, int target, int damage, boolean fells) throws IOException {
            int t = frame;
            unitAction(BASE, t, 6, attacker, new int[] {target}, null);
            unitAction(PLAIN, t + 6, 6, attacker, new int[] {target}, new byte[] {0, 0, -1, 0}); // mode, repeat, frame, gap
            ByteArrayOutputStream number = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(number);
            out.writeInt(-damage);
            out.writeByte(0);               // kind: a number
            out.writeBoolean(false);        // critical
            out.writeByte(0);               // colour: red
            out.writeByte(0);               // mode
            // a number plays its frames + 5, at most 18 (Action.animateMove's arc)
            unitAction(DAMAGE, t + 9, 12, target, null, number.toByteArray());
            frame = t + 9;
            keys(target, HP, -damage);
            unitAction(IDLE, t + 12, 6, attacker, null, null);
            if (fells) {
                unitAction(TOGGLE, t + 14, 12, target, null, new byte[] {0, 0}); // fades out
                frame = t + 26;
            } else {
                frame = t + 20;
            }
        }

        /** The unit turns and runs off the stage (TYPE_SHOW with jump). */
        void flee(int unit) {
            unitAction(SHOW, frame, 16, unit, null, new byte[] {1});
            frame += 16;
        }

        /** A message in a box in the middle of the stage (TYPE_LABEL). */
        void label(String text) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = action(bytes, LABEL, frame, 25);
                out.writeUTF(text);
                out.writeInt(0xFFFFFF);     // text colour
                out.writeInt(0);            // delay
                out.writeInt(0x203040);     // background
                add(bytes);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The banner that ends the battle (TYPE_LIFT): up for a win, down otherwise. */
        void lift(boolean won) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = action(bytes, LIFT, frame, 20);
                out.writeBoolean(won);
                add(bytes);
                frame += 25;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Packet 24/42 as BattleManager.handleAction reads it: b count, then each action's bytes. */
        Packet packet() throws IOException {
            Packet p = new Packet((byte) 24, (byte) 42);
            p.writeByte((byte) actions.size());
            for (byte[] a : actions) {
                p.writeBytes(a);
            }
            return p;
        }
    }
}
