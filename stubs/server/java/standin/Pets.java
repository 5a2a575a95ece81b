// Part of the game server stand-in (standin.GameServer): a role's pets, for the "pet" script over
// the client's PetMenuScreen. A new role has one pet, which follows it; on its first entry into the
// world it is given a second (46/3). The roster goes out in the player's state (10/23, through
// write) without the pets' details; the pet screen asks for a pet's details with 46/1 and gets
// them in 46/2. The screen's actions (GameServer.PET_ACTIVE, PET_POINTS, PET_RELEASE) change this
// state, and the answers carry what the client reads: the pet again in 46/2, or the whole state
// in 10/23 when a pet leaves the roster (nothing else in the client's reading removes one).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Packet;

public class Pets implements GameServer.Area {
    /* Codes the client's Java code itself sends. */
    static final int DETAILS = 46 << 8 | 1;       // i petId (PetMenuScreen), answered with 46/2
    static final int SKILL_INFO = 21 << 8 | 97;   // i skillId, b level (Tile), answered with 21/98

    /**
     * The pet's combat values in the order the client reads them after the first eight fields of
     * the details (MapLayer.readFromPacket, valueM to extraZ), each under the attribute code the
     * change-set uses for it (PacketHandler.applyPlayerAttributes). What PetMenuScreen shows of
     * them: 6/8 and 7/9 the two damage ranges, 10 and 11 the defences, 15 to 20 and 21 to 25 the
     * other combat values, 26 to 31 the resistances, 40 and 41, 68 to 71 the bonuses and 73 to 76
     * the base attributes (strength, agility, wisdom, physique).
     */
    static final int[] STAT_CODES = {6, 7, 8, 9, 10, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
            25, 26, 27, 28, 29, 30, 31, 40, 41, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80};
    /** The base attributes points go to (PET_POINTS 0 to 3). */
    static final int[] BASE_CODES = {73, 74, 75, 76};

    /** A skill as Tile.readFrom reads it; type 0 active, 1 passive, 2 counter. */
    static class Skill {
        int id;
        byte type;
        byte level;
        String name;
        String description;

        Skill(int id, int type, int level, String name, String description) {
            this.id = id;
            this.type = (byte) type;
            this.level = (byte) level;
            this.name = name;
            this.description = description;
        }
    }

    static class Pet {
        int id;
        String name;
        String kind;           // the pet's species (subtitle)
        byte gender;           // 0 or 1 (the icon on the info page)
        byte level;
        int look;              // the animation id: /ani-<look>-ani.act in the client's jar
        int hp;
        int maxHp;
        int exp;
        int maxExp;
        int activity;
        int satiety;
        int loyalty;
        String description;
        byte stars;
        byte personality;      // 0..21 (PetMenuScreen.getAttrName)
        byte armor;
        byte freePoints;
        final Map<Integer, Integer> stats = new HashMap<>();
        final List<Skill> skills = new ArrayList<>();
        /** Worn pieces (slots 21 to 24), each an EquipInfo record. */
        final List<byte[]> equipment = new ArrayList<>();
    }

    /** One role's pets: the roster, the one that follows it (-1 none), and whether it got its gift. */
    static class State {
        final List<Pet> roster = new ArrayList<>();
        int active = -1;
        boolean given;
    }

    static final Map<Integer, State> states = new HashMap<>();
    static int nextId = 810001;

    /** The role's pets; a new role starts with its first pet following it. */
    static synchronized State state(World.Role role) {
        State state = states.get(role.id);
        if (state == null) {
            state = new State();
            Pet pet = fox();
            state.roster.add(pet);
            state.active = pet.id;
            states.put(role.id, state);
        }
        return state;
    }

    static Pet fox() {
        Pet pet = new Pet();
        pet.id = nextId++;
        pet.name = "\u5c0f\u72d0";                       // 小狐
        pet.kind = "\u7075\u72d0";                       // 灵狐
        pet.gender = 0;
        pet.level = 3;
        pet.look = 501;
        pet.hp = 80;
        pet.maxHp = 120;
        pet.exp = 30;
        pet.maxExp = 200;
        pet.activity = 50;
        pet.satiety = 85;
        pet.loyalty = 65;
        pet.description = "\u673a\u7075\u7684\u5c0f\u72d0\u72f8";    // 机灵的小狐狸
        pet.stars = 1;
        pet.personality = 5;
        pet.armor = 4;
        pet.freePoints = 2;
        int[] values = {12, 8, 18, 11, 9, 7, 0, 2, 1, 6, 15, 10, 5, 4, 3, 2, 4, 3, 5, 5, 5, 10, 10, 10,
                1, 8, 2, 3, 1, 1, 0, 14, 16, 9, 11, 0, 0, 0, 0};
        for (int i = 0; i < STAT_CODES.length; i++) {
            pet.stats.put(STAT_CODES[i], values[i]);
        }
        pet.skills.add(new Skill(9101, 0, 1, "\u6251\u54ac", "\u6251\u4e0a\u53bb\u54ac\u4e00\u53e3\uff0c\u9020\u6210\u7269\u7406\u4f24\u5bb3")); // 扑咬
        pet.skills.add(new Skill(9102, 1, 1, "\u7075\u654f", "\u88ab\u52a8\uff1a\u8eb2\u95ea\u63d0\u9ad8")); // 灵敏
        pet.equipment.add(equip(nextId++, "\u94dc\u9879\u94fe", "\u7cbe\u81f4\u7684\u94dc\u9879\u94fe", (byte) 21)); // 铜项链
        return pet;
    }

    static Pet turtle() {
        Pet pet = new Pet();
        pet.id = nextId++;
        pet.name = "\u5c0f\u9f9f";                       // 小龟
        pet.kind = "\u7389\u9f9f";                       // 玉龟
        pet.gender = 1;
        pet.level = 1;
        pet.look = 502;
        pet.hp = 150;
        pet.maxHp = 150;
        pet.exp = 0;
        pet.maxExp = 100;
        pet.activity = 40;
        pet.satiety = 100;
        pet.loyalty = 40;
        pet.description = "\u6162\u541e\u541e\u7684\u5c0f\u4e4c\u9f9f";  // 慢吞吞的小乌龟
        pet.stars = 0;
        pet.personality = 13;
        pet.armor = 9;
        pet.freePoints = 0;
        int[] values = {5, 3, 8, 5, 16, 15, 0, 0, 0, 2, 8, 6, 2, 6, 1, 1, 8, 7, 6, 6, 8, 4, 12, 6,
                3, 2, 0, 0, 1, 4, 0, 9, 6, 8, 17, 0, 0, 0, 0};
        for (int i = 0; i < STAT_CODES.length; i++) {
            pet.stats.put(STAT_CODES[i], values[i]);
        }
        pet.skills.add(new Skill(9201, 0, 1, "\u7f29\u58f3", "\u7f29\u8fdb\u58f3\u91cc\uff0c\u9632\u5fa1\u5927\u589e")); // 缩壳
        pet.skills.add(new Skill(9202, 2, 1, "\u53cd\u523a", "\u53cd\u51fb\uff1a\u53d7\u5230\u653b\u51fb\u65f6\u53cd\u4f24\u5bf9\u624b")); // 反刺
        return pet;
    }

    /** One worn piece of a pet, in EquipInfo.readFrom's order; it has no icon (-1). */
    static byte[] equip(int id, String name, String description, byte slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(id);                   // id
            out.writeInt(id);                   // idHigh
            out.writeByte(2);                   // kind
            out.writeByte(0);                   // subKind
            out.writeByte(0);                   // pad
            out.writeUTF(name);
            out.writeByte(2);                   // quality
            out.writeByte(2);                   // sortOrder: the name's colour
            out.writeInt(0);                    // value: look
            out.writeUTF(description);
            out.writeInt(-1);                   // iconId: none
            out.writeInt(id);                   // storedId
            out.writeByte(0);                   // tintId
            out.writeInt(0);                    // remaining
            out.writeByte(slot);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Pet find(State state, int id) {
        for (Pet pet : state.roster) {
            if (pet.id == id) {
                return pet;
            }
        }
        return null;
    }

    /** The pets part of 10/23 (GameRole.readState): b count, each pet without details, i the following pet. */
    static void write(World.Role role, DataOutputStream out) throws IOException {
        State state = state(role);
        synchronized (state) {
            out.writeByte(state.roster.size());
            for (Pet pet : state.roster) {
                out.writeInt(pet.id);
                out.writeUTF(pet.name);
                out.writeUTF(pet.kind);
                out.writeByte(pet.gender);
                out.writeByte(pet.level);
                out.writeInt(pet.look);
                out.writeInt(0);                // defense: not shown for a pet
                out.writeInt(0);                // range (race): not shown for a pet
                out.writeInt(pet.hp);
                out.writeInt(pet.maxHp);
                out.writeInt(pet.exp);
                out.writeInt(pet.maxExp);
                out.writeInt(pet.activity);
                out.writeInt(pet.satiety);
                out.writeInt(pet.loyalty);
                out.writeInt(0);                // stepSize
                out.writeUTF(pet.description);
                out.writeBoolean(false);        // no details: the pet screen asks for them (46/1)
            }
            out.writeInt(state.active);
        }
    }

    /** 46/2 (the pet with its details) or 46/3 (a new pet, without them): MapLayer.readFromPacket. */
    static Packet packet(int subtype, Pet pet, boolean details) throws IOException {
        Packet p = new Packet((byte) 46, (byte) subtype);
        p.writeInt(pet.id);
        p.writeString(pet.name);
        p.writeString(pet.kind);
        p.writeByte(pet.gender);
        p.writeByte(pet.level);
        p.writeInt(pet.look);
        p.writeInt(0);
        p.writeInt(0);
        p.writeInt(pet.hp);
        p.writeInt(pet.maxHp);
        p.writeInt(pet.exp);
        p.writeInt(pet.maxExp);
        p.writeInt(pet.activity);
        p.writeInt(pet.satiety);
        p.writeInt(pet.loyalty);
        p.writeInt(0);
        p.writeString(pet.description);
        p.writeBoolean(details);
        if (details) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(pet.stars);
            out.writeByte(pet.personality);
            out.writeByte(pet.level);
            out.writeByte(pet.armor);
            out.writeInt(pet.hp);
            out.writeInt(pet.maxHp);
            out.writeInt(pet.exp);
            out.writeInt(pet.maxExp);
            for (int code : STAT_CODES) {
                out.writeInt(pet.stats.get(code));
            }
            out.writeByte(pet.skills.size());
            for (int i = 0; i < pet.skills.size(); i++) {
                Skill skill = pet.skills.get(i);
                out.writeShort(i);              // the entry's place
                out.writeInt(skill.id);         // Tile.readFrom
                out.writeByte(skill.type);
                out.writeByte(skill.level);
                out.writeShort(skill.level);    // the level shown on the icon
                out.writeByte(0);               // category
                out.writeInt(-1);               // iconId: none
                out.writeUTF(skill.name);
                if (skill.type == 0) {
                    out.writeByte(5);           // maxLevel
                }
            }
            out.writeShort(pet.equipment.size());
            for (byte[] piece : pet.equipment) {
                out.write(piece);
            }
            out.writeByte(0);                   // timed effects
            out.writeByte(pet.freePoints);
            p.writeBytes(bytes.toByteArray());
        }
        return p;
    }

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        if (session.role == null) {
            return false;
        }
        State state = state(session.role);
        switch (code) {
        case DETAILS: {
            Packet answer;
            synchronized (state) {
                Pet pet = find(state, p.readInt());
                if (pet == null) {
                    session.fail(p, 1, "\u5ba0\u7269\u4e0d\u5b58\u5728");   // 宠物不存在
                    return true;
                }
                answer = packet(2, pet, true);
            }
            session.reply(p, answer);
            return true;
        }
        case SKILL_INFO: {
            int id = p.readInt();
            byte level = p.readByte();
            String text = null;
            synchronized (state) {
                for (Pet pet : state.roster) {
                    for (Skill skill : pet.skills) {
                        if (skill.id == id) {
                            text = skill.description;
                        }
                    }
                }
            }
            if (text == null) {
                return false;                   // not a pet's skill
            }
            Packet answer = new Packet((byte) 21, (byte) 98);
            answer.writeInt(id);
            answer.writeByte(level);
            answer.writeString(text);
            session.reply(p, answer);
            return true;
        }
        case GameServer.PET_ACTIVE: {
            int id = p.readInt();
            synchronized (state) {
                if (id != -1 && find(state, id) == null) {
                    session.fail(p, 1, "\u5ba0\u7269\u4e0d\u5b58\u5728");
                    return true;
                }
                state.active = id;
            }
            session.reply(p, new Packet(p.type, p.subtype));
            return true;
        }
        case GameServer.PET_POINTS: {
            int id = p.readInt();
            int attribute = p.readByte();
            Packet pet;
            synchronized (state) {
                Pet found = find(state, id);
                if (found == null) {
                    session.fail(p, 1, "\u5ba0\u7269\u4e0d\u5b58\u5728");
                    return true;
                }
                if (attribute < 0 || attribute >= BASE_CODES.length) {
                    session.fail(p, 3, "\u6ca1\u6709\u8fd9\u9879\u5c5e\u6027");     // 没有这项属性
                    return true;
                }
                if (found.freePoints <= 0) {
                    session.fail(p, 2, "\u6ca1\u6709\u53ef\u5206\u914d\u7684\u70b9\u6570"); // 没有可分配的点数
                    return true;
                }
                found.freePoints--;
                found.stats.put(BASE_CODES[attribute], found.stats.get(BASE_CODES[attribute]) + 1);
                pet = packet(2, found, true);
            }
            session.send(pet, 0);
            session.reply(p, new Packet(p.type, p.subtype));
            return true;
        }
        case GameServer.PET_RELEASE: {
            int id = p.readInt();
            synchronized (state) {
                Pet pet = find(state, id);
                if (pet == null) {
                    session.fail(p, 1, "\u5ba0\u7269\u4e0d\u5b58\u5728");
                    return true;
                }
                if (state.active == id) {
                    session.fail(p, 2, "\u51fa\u6218\u7684\u5ba0\u7269\u4e0d\u80fd\u653e\u751f\uff0c\u8bf7\u5148\u8ba9\u5b83\u4f11\u606f"); // 出战的宠物不能放生，请先让它休息
                    return true;
                }
                state.roster.remove(pet);
            }
            session.send(World.playerState(session.role), 0);
            session.reply(p, new Packet(p.type, p.subtype));
            return true;
        }
        default:
            return false;
        }
    }

    /** The first entry gives the role its second pet (46/3). */
    @Override
    public void entered(GameServer server, GameServer.Session session) throws IOException {
        State state = state(session.role);
        Packet gift;
        synchronized (state) {
            if (state.given) {
                return;
            }
            state.given = true;
            Pet pet = turtle();
            state.roster.add(pet);
            gift = packet(3, pet, false);
        }
        session.send(gift, 0);
    }
}
