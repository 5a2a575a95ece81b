// Part of the game server stand-in (standin.GameServer): talking to the map's NPCs and the one
// quest of the village (talk to the village head, visit the smith, come back and hand it in), the
// quest log and markers it drives, and the route data the client's auto-path walks on. Each
// packet is built with the client's own Packet class in the field order of the client's reader
// named on it. The quest state of each role is kept in memory.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.Packet;

public class Quests implements GameServer.Area {
    /** The village head gives the quest and takes it back; the smith is the one to visit. */
    static final int HEAD = 900001;
    static final int SMITH = 900002;
    static final int QUEST = 2001;
    static final String QUEST_TITLE = "\u521d\u5230\u65b0\u624b\u6751"; // 初到新手村
    /** The quest's steps (Quest.id): visit the smith, report back to the head. */
    static final int STEP_VISIT = 1;
    static final int STEP_REPORT = 2;
    /** Cells the client's auto-path walks to: beside the smith's walk, beside the head. */
    static final short[] SMITH_CELL = {14, 13};
    static final short[] HEAD_CELL = {11, 7};

    /** A role's quest: not taken, taken (visit the smith), visited (hand it in), handed in. */
    static final int NONE = 0, TAKEN = 1, VISITED = 2, DONE = 3;
    /** 20/65 ops: talk (the client's own request), show the quest page, do its action. */
    static final byte TALK = 0, PAGE = 1, CONFIRM = 2;
    /** 20/65 answer kinds: a talk page, a quest page, nothing more to show. */
    static final byte TALK_PAGE = 0, QUEST_PAGE = 1, CLOSE = 2;
    /** Quest marker labels over an NPC (20/9): a quest to take, a step here, a quest to hand in. */
    static final byte MARK_OFFER = 0, MARK_STEP = 1, MARK_HAND_IN = 3;

    final Map<World.Role, Integer> states = new HashMap<>();

    int state(World.Role role) {
        synchronized (states) {
            Integer state = states.get(role);
            return state == null ? NONE : state;
        }
    }

    void setState(World.Role role, int state) {
        synchronized (states) {
            states.put(role, state);
        }
    }

    @Override
    public boolean handle(GameServer server, GameServer.Session session, Packet p, int code) throws IOException {
        if (code == GameServer.NPC_TALK) {
            talk(session, p);
            return true;
        }
        if (code == GameServer.QUEST_ABANDON) {
            abandon(session, p);
            return true;
        }
        return false;
    }

    /** Entering: the route graph and the map's path for auto-path, then the role's quest as it stands. */
    @Override
    public void entered(GameServer server, GameServer.Session session) throws IOException {
        session.send(routeGraph(), 0);
        session.send(path(), 0);
        int state = state(session.role);
        if (state == TAKEN || state == VISITED) {
            session.send(questLog(false), 0);
            session.send(stepProgress(state == VISITED), 0);
            if (state == VISITED) {
                session.send(questProgress(), 0);
            }
        }
        session.send(markers(state), 0);
    }

    void talk(GameServer.Session session, Packet p) throws IOException {
        int npc = p.readInt();
        byte op = p.readByte();
        int value = p.readInt();
        World.Role role = session.role;
        if (role == null || (npc != HEAD && npc != SMITH)) {
            session.fail(p, 1, "\u8fd9\u91cc\u6ca1\u6709\u53ef\u4ee5\u4ea4\u8c08\u7684\u4eba"); // 这里没有可以交谈的人
            return;
        }
        int state = state(role);
        if (op == TALK) {
            // the dialog script goes up first, so that the page that follows reaches it; then
            // 20/66 gives the player's keys back
            Packet open = new Packet((byte) 20, (byte) 50);
            open.writeString("npctalk");
            open.writeBytes(new byte[0]);
            session.send(open, 0);
            session.reply(p, talkPage(npc, state));
            session.send(new Packet((byte) 20, (byte) 66), 0);
        } else if (op == PAGE && value == QUEST && action(npc, state) != null) {
            session.reply(p, questPage(npc, state));
        } else if (op == CONFIRM && value == QUEST && action(npc, state) != null) {
            Packet close = new Packet((byte) 20, (byte) 65);
            close.writeByte(CLOSE);
            session.reply(p, close);
            advance(session, npc, state);
        } else {
            Packet close = new Packet((byte) 20, (byte) 65);
            close.writeByte(CLOSE);
            session.reply(p, close);
        }
    }

    /** What this NPC does with the quest in this state (the quest page's OK label), or null. */
    static String action(int npc, int state) {
        if (npc == HEAD && state == NONE) {
            return "\u63a5\u53d7"; // 接受
        }
        if (npc == SMITH && state == TAKEN || npc == HEAD && state == VISITED) {
            return "\u5b8c\u6210"; // 完成
        }
        return null;
    }

    /** 20/65 talk page: b kind, i npcId, S text, S[] options, i[] option values (0 leaves). */
    static Packet talkPage(int npc, int state) throws IOException {
        String text;
        if (npc == HEAD) {
            text = state == NONE ? "\u5e74\u8f7b\u4eba\uff0c\u6b22\u8fce\u6765\u5230\u65b0\u624b\u6751\u3002\u6751\u91cc\u7684\u94c1\u5320\u4e00\u76f4\u60f3\u89c1\u89c1\u65b0\u6765\u7684\u4eba\u3002"
                    // 年轻人，欢迎来到新手村。村里的铁匠一直想见见新来的人。
                    : state == TAKEN ? "\u94c1\u5320\u5c31\u5728\u6751\u5b50\u5357\u8fb9\u3002"
                    // 铁匠就在村子南边。
                    : state == VISITED ? "\u94c1\u5320\u90a3\u8fb9\u600e\u4e48\u6837\u4e86\uff1f"
                    // 铁匠那边怎么样了？
                    : "\u65b0\u624b\u6751\u6b22\u8fce\u4f60\u3002"; // 新手村欢迎你。
        } else {
            text = state == TAKEN ? "\u4f60\u5c31\u662f\u6751\u957f\u8bf4\u7684\u90a3\u4e2a\u5e74\u8f7b\u4eba\u5427\uff1f"
                    // 你就是村长说的那个年轻人吧？
                    : "\u6253\u94c1\u9700\u8981\u529b\u6c14\u3002"; // 打铁需要力气。
        }
        boolean offers = action(npc, state) != null;
        Packet p = new Packet((byte) 20, (byte) 65);
        p.writeByte(TALK_PAGE);
        p.writeInt(npc);
        p.writeString(text);
        String leave = "\u79bb\u5f00"; // 离开
        p.writeStringArray(offers ? new Object[] {QUEST_TITLE, leave} : new Object[] {leave});
        p.writeIntArray(offers ? new int[] {QUEST, 0} : new int[] {0});
        return p;
    }

    /** 20/65 quest page: b kind, i npcId, i questId, S title, S text, S[] lines, S OK label. */
    static Packet questPage(int npc, int state) throws IOException {
        String text;
        String[] lines;
        if (state == NONE) {
            text = "\u6751\u957f\u8ba9\u4f60\u53bb\u62dc\u8bbf\u6751\u5b50\u5357\u8fb9\u7684\u94c1\u5320\uff0c\u7136\u540e\u56de\u6765\u590d\u547d\u3002";
            // 村长让你去拜访村子南边的铁匠，然后回来复命。
            lines = new String[] {"\u4efb\u52a1\u76ee\u6807\uff1a\u62dc\u8bbf\u3010\u65b0\u624b\u6751\u3011\u7684\u3010\u94c1\u5320\u3011",
                    // 任务目标：拜访【新手村】的【铁匠】
                    "\u4efb\u52a1\u5956\u52b1\uff1a\u7ecf\u9a8c 100"}; // 任务奖励：经验 100
        } else if (state == TAKEN) {
            text = "\u6751\u957f\u8ba9\u4f60\u6765\u7684\uff1f\u597d\uff0c\u6211\u8bb0\u4e0b\u4e86\u3002\u56de\u53bb\u544a\u8bc9\u4ed6\u5427\u3002";
            // 村长让你来的？好，我记下了。回去告诉他吧。
            lines = new String[] {"\u4efb\u52a1\u76ee\u6807\uff1a\u56de\u590d \u6751\u957f"}; // 任务目标：回复 村长
        } else {
            text = "\u505a\u5f97\u597d\uff01\u8fd9\u662f\u4f60\u7684\u5956\u52b1\u3002"; // 做得好！这是你的奖励。
            lines = new String[] {"\u4efb\u52a1\u5956\u52b1\uff1a\u7ecf\u9a8c 100"}; // 任务奖励：经验 100
        }
        Packet p = new Packet((byte) 20, (byte) 65);
        p.writeByte(QUEST_PAGE);
        p.writeInt(npc);
        p.writeInt(QUEST);
        p.writeString(QUEST_TITLE);
        p.writeString(text);
        p.writeStringArray(lines);
        p.writeString(action(npc, state));
        return p;
    }

    /** The quest's action at this NPC: taken, visited or handed in, with what the client must hear of it. */
    void advance(GameServer.Session session, int npc, int state) throws IOException {
        if (npc == HEAD && state == NONE) {
            setState(session.role, TAKEN);
            session.send(questLog(false), 0);
            session.send(stepProgress(false), 0);
            session.send(markers(TAKEN), 0);
        } else if (npc == SMITH && state == TAKEN) {
            setState(session.role, VISITED);
            session.send(stepProgress(true), 0);
            session.send(questProgress(), 0);
            session.send(markers(VISITED), 0);
        } else if (npc == HEAD && state == VISITED) {
            setState(session.role, DONE);
            Packet done = new Packet((byte) 20, (byte) 6);
            done.writeInt(QUEST);
            done.writeBoolean(true);
            session.send(done, 0);
            session.send(questLog(true), 0);
            session.send(markers(DONE), 0);
            session.send(popup("\u5b8c\u6210\u4efb\u52a1\uff1a" + QUEST_TITLE + "\uff0c\u83b7\u5f97\u7ecf\u9a8c 100"), 0);
            // 完成任务：初到新手村，获得经验 100
        }
    }

    /** 20/115 abandon: i questId; 20/2 takes the quest out of the log, then the empty answer. */
    void abandon(GameServer.Session session, Packet p) throws IOException {
        int questId = p.readInt();
        int state = session.role == null ? NONE : state(session.role);
        if (questId != QUEST || (state != TAKEN && state != VISITED)) {
            session.fail(p, 1, "\u6ca1\u6709\u8fd9\u4e2a\u4efb\u52a1"); // 没有这个任务
            return;
        }
        setState(session.role, NONE);
        // the log first: the answer then finds the quest gone
        session.send(questLog(true), 0);
        session.send(markers(NONE), 0);
        session.reply(p, new Packet(p.type, p.subtype));
    }

    /** 20/2: i questId, B QuestData (QuestData.readFrom), b 0 adds it to the log, 1 removes it. */
    static Packet questLog(boolean remove) throws IOException {
        Packet p = new Packet((byte) 20, (byte) 2);
        p.writeInt(QUEST);
        p.writeBytes(remove ? new byte[0] : questData());
        p.writeByte(remove ? (byte) 1 : 0);
        return p;
    }

    static byte[] questData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);                    // parent quest: none
        out.writeInt(QUEST);
        out.writeByte(0);                   // category: 主线任务
        out.writeByte(0);                   // type: 正常任务
        out.writeByte(0);                   // state
        out.writeUTF(QUEST_TITLE);          // title
        out.writeUTF(QUEST_TITLE);          // subtitle, shown when it is taken
        out.writeUTF("\u6751\u957f\u8ba9\u4f60\u53bb\u62dc\u8bbf\u6751\u5b50\u5357\u8fb9\u7684\u94c1\u5320\uff0c\u7136\u540e\u56de\u6765\u590d\u547d\u3002");
        out.writeUTF("");                   // note
        out.writeByte(2);                   // steps (Quest.read)
        // step type 0: giver, title and target name, then the target's map and cell
        out.writeInt(STEP_VISIT);
        out.writeByte(0);
        out.writeByte(0);
        out.writeUTF("\u62dc\u8bbf");       // 拜访
        out.writeUTF(World.MAP_NAME);
        out.writeUTF("\u94c1\u5320");       // 铁匠
        out.writeShort(World.MAP_ID);
        out.writeShort(SMITH_CELL[0]);
        out.writeShort(SMITH_CELL[1]);
        // step type 4: giver and target name
        out.writeInt(STEP_REPORT);
        out.writeByte(4);
        out.writeByte(0);
        out.writeUTF("\u56de\u590d");       // 回复
        out.writeUTF("\u6751\u957f");       // 村长
        out.writeByte(0);                   // prerequisites
        out.writeByte(1);                   // level
        out.writeByte(0);                   // rewards
        return bytes.toByteArray();
    }

    /** 20/12 of the visit step: i quest << 16 | step, S text, i progress, b state (3 done), s map, s x, s y. */
    static Packet stepProgress(boolean done) throws IOException {
        Packet p = new Packet((byte) 20, (byte) 12);
        p.writeInt(QUEST << 16 | STEP_VISIT);
        p.writeString("\u62dc\u8bbf\u3010" + World.MAP_NAME + "\u3011\u7684\u3010\u94c1\u5320\u3011" + (done ? "(\u5b8c\u6210)" : ""));
        p.writeInt(done ? 1 : 0);
        p.writeByte(done ? (byte) 3 : 0);
        p.writeShort((short) -1);
        p.writeShort((short) 0);
        p.writeShort((short) 0);
        return p;
    }

    /** 20/12 of the whole quest (progress -1): done, to be handed in at the head's cell. */
    static Packet questProgress() throws IOException {
        Packet p = new Packet((byte) 20, (byte) 12);
        p.writeInt(QUEST);
        p.writeString("\u56de\u590d \u6751\u957f"); // 回复 村长
        p.writeInt(-1);
        p.writeByte((byte) 3);
        p.writeShort(World.MAP_ID);
        p.writeShort(HEAD_CELL[0]);
        p.writeShort(HEAD_CELL[1]);
        return p;
    }

    /** 20/9: z refresh, i[] NPC ids, B their labels. */
    static Packet markers(int state) throws IOException {
        int[] ids;
        byte[] labels;
        if (state == NONE) {
            ids = new int[] {HEAD};
            labels = new byte[] {MARK_OFFER};
        } else if (state == TAKEN) {
            ids = new int[] {SMITH};
            labels = new byte[] {MARK_STEP};
        } else if (state == VISITED) {
            ids = new int[] {HEAD};
            labels = new byte[] {MARK_HAND_IN};
        } else {
            ids = new int[0];
            labels = new byte[0];
        }
        Packet p = new Packet((byte) 20, (byte) 9);
        p.writeBoolean(true);
        p.writeIntArray(ids);
        p.writeBytes(labels);
        return p;
    }

    /** 20/51: S title, S text, b closeMode, i timeout ms, i dialog type (0 plain). */
    static Packet popup(String text) throws IOException {
        Packet p = new Packet((byte) 20, (byte) 51);
        p.writeString("\u4efb\u52a1"); // 任务
        p.writeString(text);
        p.writeByte((byte) 1);
        p.writeInt(0);
        p.writeInt(0);
        return p;
    }

    /**
     * 20/92: the route graph between maps, B(i version, s nodes, per node s map id, s links, per
     * link s from map, s exit x, s exit y, s to map). The stand-in has one map: no links.
     */
    static Packet routeGraph() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeShort(1);
        out.writeShort(World.MAP_ID);
        out.writeShort(0);
        Packet p = new Packet((byte) 20, (byte) 92);
        p.writeBytes(bytes.toByteArray());
        return p;
    }

    /** Waypoints of the map's roads (pixels, the foot line), walked between in order. */
    static final short[] PATH_X = {96, 176, 176, 288, 288, 96};
    static final short[] PATH_Y = {128, 128, 224, 224, 352, 352};

    /** 20/91: the map's path, B(s map id, b n, n x s x, n x s y) (PathNavigator.load). */
    static Packet path() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(World.MAP_ID);
        out.writeByte(PATH_X.length);
        for (short x : PATH_X) {
            out.writeShort(x);
        }
        for (short y : PATH_Y) {
            out.writeShort(y);
        }
        Packet p = new Packet((byte) 20, (byte) 91);
        p.writeBytes(bytes.toByteArray());
        return p;
    }
}
