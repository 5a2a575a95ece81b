// Stand-in for the game server, which can't be had: a plain server on loopback that speaks the
// client's own frames ("HOGP" header, frame sequence, XOR checksum) over a socket and over HTTP,
// codes its fields with the client's own Packet class, and answers the requests the client sends.
// It keeps its accounts in memory. It is not the real server and does no more than the client needs.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Packet;

public class GameServer {
    /*
     * Requests for which the client's Java code names no packet: the scripts and this stand-in
     * agree on these codes (type << 8 | subtype), all clear of the codes the client already uses.
     * A reply goes back with the request's code and frame sequence; an error reply is flagged
     * (command 1) and holds an int code and a message.
     */
    public static final int LOGIN = 10 << 8 | 1;         // S account, S password
    //     answer, the role list: i accountId, i roleCount, then per role i roleId, S name,
    //     b gender, b race, b classId, S scene, i level, 8 x b colours
    public static final int ROLE_CREATE = 10 << 8 | 2;   // S name, b gender, b race, b classId, 8 x b colours
    //     answer: i roleId of the new role, then the role list (the new role last); refused:
    //     1 no name, 2 name taken (on the whole server), 3 class not open, 4 no free place,
    //     5 not logged in
    public static final int ROLE_ENTER = 10 << 8 | 3;    // i roleId
    //     answer: i roleId, then the world as pushes (sequence 0): 10/23, 20/72 on, 20/40,
    //     20/64, 20/72 off; refused: 1 no such role on the account
    // top-up (23): the "addvalue" screen and the billing side (Billing.java)
    public static final int TOPUP_OFFERS = 28 << 8 | 82;  // no fields
    //     answer: i count, then per offer i offerId, S label
    public static final int TOPUP_CHARGE = 28 << 8 | 80;  // i recordId, i offerId (untracked by the client)
    //     answer: 28/81 i recordId, i status (1 等待, 4 失败), S text
    public static final int TOPUP_ASK = 28 << 8 | 83;     // no fields: for a menu's top-up entry
    //     answer: the 20/51 question of type 1 (S title, S text, b closeMode, i timeoutMs,
    //     i dialogType 1), whose "是" opens "addvalue"

    /* Player info and skills (standin.Skills), crafting (standin.Craft). */
    public static final int ATTRIBUTE_POINTS = 10 << 8 | 41; // i[] the five new base values (str, agi, wis, con, spi)
    //     answer: the player state again (10/23 push), then i free points left; refused: 1 a value
    //     lower than now, 2 more points than the free ones
    public static final int SKILL_LEARN = 42 << 8 | 15;      // i skillId: learn it, or its next level
    //     answer: 42/5 (new) or 42/6 (next level) push, then S text; refused: 1 not in the role's
    //     tree, 2 at its top level, 3 the role's level too low
    public static final int CRAFT_MATERIALS = 21 << 8 | 73;  // i recipeId
    //     answer: i gold, S product name, b n, i[] icons, S[] names, B needed, B in the bag
    //     (CraftScreen.setMaterialData). The recipes (the client's 21/72, b category) are answered
    //     b n, i[] item kinds, i[] icons, S[] names, S[] texts, s[] levels, s[] gold, 5 x i[]
    //     attributes needed, z[] craftable, i[] recipe ids, B categories (CraftScreen.setItemData)
    public static final int CRAFT_MAKE = 21 << 8 | 74;       // i recipeId
    //     answer: the player state (10/23) and the bag (21/85 list 0) pushed, then S text;
    //     refused: 1 no such recipe, 2 a material short (the message names it), 3 not enough gold

    // bag and equipment (Items; the scripts bag.egs and equipment.egs). An item is named by its
    // idHigh, which the stand-in makes unique among a role's items (a worn item's EquipInfo id is
    // the same number).
    public static final int ITEM_USE = 21 << 8 | 120;    // i idHigh of a bag item
    //     answer: the change-set of the result (CHANGE_SET, carrying the request's sequence);
    //     refused: 1 no such item in the bag, 2 equipment, 3 no effect now (生命值已满)
    public static final int ITEM_EQUIP = 21 << 8 | 121;  // i idHigh of a bag item of quality 0
    //     answer: change-set: 0x03 out of the bag, 0x0A worn, 0x02 the piece it replaced back
    //     into the bag; refused: 1 no such item in the bag, 2 not equipment, 3 level too low
    public static final int ITEM_DROP = 21 << 8 | 122;   // i idHigh of a bag item (the whole stack)
    //     answer: change-set 0x04 or 0x03 (and a 0x7F line for equipment); refused: 1 no such item
    public static final int ITEM_MOVE = 21 << 8 | 123;   // b from (0 bag, 1 warehouse), i idHigh
    //     answer: 21/85 with the source list (sequence 0), then 21/85 with the other list (the
    //     request's sequence); refused: 1 no such item there, 2 the other list is full
    public static final int ITEM_TAKE_OFF = 21 << 8 | 21; // i id of a worn item (EquipInfo.id)
    //     answer: 21/85 with the bag (sequence 0), then 21/21 b result (0 taken off, 1 refused),
    //     S text, i id, i 0 (the request's sequence), which the client's Java code reads
    public static final int CHANGE_SET = 10 << 8 | 24;
    //     The change-set, read by PacketHandler.receivePacket (PacketHandler2, type 10): what the
    //     player gained, lost or changed. Any area sends it, as a push (sequence 0) or as the
    //     answer to the request whose result it is. b deferred (1: held in PacketHandler.
    //     pendingPackets while the player is on the battle stage, GameActor.inWorldSpace, until
    //     PacketHandler.flushPending; 0: applied at once), b n, then n parts, each B(b kind,
    //     b count, count entries). Kinds and their entries (DataOutputStream fields):
    //       0x01 player attributes: b key, i value (PacketHandler.applyPlayerAttributes: 42 maxHp,
    //            43 maxMp, 44 hp, 45 mp, 8 attack, 9 defense, 58 free points, 63 level, 64 xpMax,
    //            65 xp, 81 gold, 82/83 bag/warehouse size, -1..-3 marriage, ...)
    //       0x02 bag items gained: ItemInfo (ItemInfo.readFrom), i the bag index it goes in at
    //            (also lets the equipment and ride tutorials open, ParticleSystem.canOpen)
    //       0x03 bag items removed: i bag index (one after another, each on the list as it is)
    //       0x04 item counts: b list (0 bag, else warehouse), i idLow, b quality, s index, b count
    //       0x06 warehouse items added: ItemInfo, i index
    //       0x07 bag items emptied: i idLow
    //       0x09 titles: StatusRecord (StatusRecord.read)
    //       0x0A worn items: EquipInfo (EquipInfo.readFrom), put under its slot, look included
    //       0x0C worn items changed: EquipInfo, matched by id
    //       0x0D item fields changed: ItemInfo, matched by idHigh (quality 0) or idLow
    //       0x15 attributes of the pet that follows the player, keys as 0x01
    //       0x16 its worn items removed: i id; 0x17 its worn items: EquipInfo;
    //       0x18 its worn items changed: EquipInfo; 0x19 pets removed: i pet id
    //       0x7F lines of text: UTF
    //     The client shows the lines the parts describe in a popup.
    // NPC talk and quests (standin.Quests)
    public static final int NPC_TALK = 20 << 8 | 65;     // i npcId, b op, i value
    //     the client's own talk request is op 0 (value 0): the stand-in pushes 20/50 "npctalk"
    //     (the dialog script), answers with a talk page and sends 20/66; the dialog script sends
    //     op 1 (value questId) for the quest page and op 2 (value questId) to take, report or
    //     hand in the quest. Answers: b kind, then kind 0 talk page: i npcId, S text,
    //     S[] options, i[] option values (0 leaves); kind 1 quest page: i npcId, i questId,
    //     S title, S text, S[] lines, S OK label; kind 2 nothing more (the dialog closes)
    public static final int QUEST_ABANDON = 20 << 8 | 115; // i questId
    //     answer: empty, then 20/2 takes the quest out of the log; refused: 1 no such quest

    // mount and pets: the "ride" and "pet" scripts, standin.Mounts and Pets
    public static final int MOUNT_RIDE = 21 << 8 | 124;     // i itemId of a mount item in the bag
    //     answer: empty, after the player's state (10/23) with the mount worn in slot 10 (the one
    //     ridden before goes back to the bag); refused: 1 no such mount in the bag
    public static final int MOUNT_DISMOUNT = 21 << 8 | 125; // i itemId of the worn mount
    //     answer: empty, after 21/21 (the worn piece comes off) and 10/23 (the mount is back in
    //     the bag); refused: 1 not riding that mount
    public static final int PET_ACTIVE = 46 << 8 | 10;      // i petId, or -1: the pet that follows
    //     the player, or none (it rests); answer: empty; refused: 1 no such pet
    public static final int PET_POINTS = 46 << 8 | 11;      // i petId, b 0 strength, 1 agility,
    //     2 wisdom, 3 physique: one of the pet's free points; answer: empty, after the pet in 46/2;
    //     refused: 1 no such pet, 2 no free points, 3 no such attribute
    public static final int PET_RELEASE = 46 << 8 | 12;     // i petId: the pet is let go
    //     answer: empty, after 10/23 without it; refused: 1 no such pet, 2 it follows the player

    // battle: the "battle" script and standin.Battle
    public static final int BATTLE_MEET = 24 << 8 | 1;      // i monsterId
    //     the monster that caught the player (BattleManager.engage). Answer: the battle, 24/3
    //     (BattleManager.readBattleData), then the facings 24/43 (sequence 0); refused: 1 the
    //     monster is not on the map, 2 a battle is on
    public static final int BATTLE_COMMAND = 24 << 8 | 10;  // b kind, i actorId, i targetId, i itemId
    //     one unit's command for the round: kind 0 attack, 1 skill, 2 item, 3 flee, 4 wait (the
    //     unit cannot act). Answer: 24/42, the round's actions (BattleManager.handleAction: b count,
    //     then each Action's bytes), ending with Action.TYPE_LIFT when the battle is over; refused:
    //     1 no such target, 2 not the player's unit, 3 not enough qi, 4 no such item, 5 no battle,
    //     6 no such command. Untracked by the client (CodeTable)
    public static final int BATTLE_CLOSED = 24 << 8 | 30;   // i battleId, i x, i y
    //     the battle view has closed, the player standing at pixel (x, y) of the map; no answer:
    //     the role's state 10/23 follows, and 20/62 when the monster fell. Untracked by the client
    //     (CodeTable)
    // w10-11, the world, the base view and settings (WorldArea):
    public static final int SETTINGS_SAVE = 10 << 8 | 32; // B the 32 setting bytes (natives 1173/1174)
    //     answer: no fields; they go out in the role's 10/23 from then on; refused: 1 not in the world

    /*
     * Other players, teams, friends, trade and marriage (Players.java, Trade.java,
     * Marriage.java). Each request is answered with its own code and sequence holding S text (a
     * message for the player, "" for none), or refused with a flagged reply (i code, S message).
     */
    public static final int PLAYER_VIEW = 21 << 8 | 45;   // i roleId; pushes 21/44 first
    public static final int FRIEND_ADD = 21 << 8 | 33;    // S role name; pushes 21/31 first
    public static final int FRIEND_REMOVE = 21 << 8 | 34; // i roleId
    public static final int TEAM_INVITE = 32 << 8 | 40;   // i roleId; the invitee is asked (ASK)
    public static final int TEAM_LEAVE = 32 << 8 | 41;    // (no fields)
    public static final int ASK = 20 << 8 | 111;          // pushed: i askId, S question (yes/no)
    public static final int ANSWER = 20 << 8 | 112;       // i askId, z yes
    public static final int TRADE_REQUEST = 28 << 8 | 40; // i roleId; both sides get 28/28 (i tradeId,
    //     S the other's name), which opens "f2ftrade"
    public static final int TRADE_OFFER = 28 << 8 | 41;   // i tradeId, i bag index; both get 28/27
    public static final int TRADE_WITHDRAW = 28 << 8 | 42; // i tradeId, i place in the own offer list
    public static final int TRADE_MONEY = 28 << 8 | 43;   // i tradeId, i amount; both get 28/27
    public static final int TRADE_LOCK = 28 << 8 | 44;    // i tradeId, z locked
    public static final int TRADE_CONFIRM = 28 << 8 | 45; // i tradeId; once both confirmed the goods
    //     and money change hands: 21/85 bags, 28/29 to both
    public static final int TRADE_CANCEL = 28 << 8 | 46;  // i tradeId; both get 28/29
    public static final int TRADE_STATE = 28 << 8 | 47;   // pushed: i tradeId, z own lock, z other's
    //     lock, z own confirm, z other's confirm
    public static final int PROPOSE = 50 << 8 | 30;       // i roleId; the other is asked (ASK), a yes
    //     marries them: 50/6 records and 50/16 (b 1, i, z true, S "") to both
    public static final int DIVORCE = 50 << 8 | 31;       // (no fields): 50/16 (b 2, i, z true, S "") to both
    // the personal stall (摆摊): the "stall" script and standin.Stalls
    public static final int STALL_OPEN = 28 << 8 | 50;    // S name, i n, n x i idHigh of a bag item;
    //     answer S "", after 10/23 (flag 4) to the owner and 21/40 to the others; refused: 1 no goods
    public static final int STALL_CLOSE = 28 << 8 | 51;   // (no fields): answer S "", after 10/23 and 21/40
    public static final int STALL_VIEW = 28 << 8 | 52;    // i roleId; answer: S name, i n, B n x ItemInfo
    //     (ItemInfo.readFrom); refused: 1 no stall
    public static final int STALL_BUY = 28 << 8 | 53;     // i roleId, i idHigh of a good; answer as
    //     STALL_VIEW; the owner gets 28/93 (i sellPos, i count) and 21/85; refused: 1 no stall, 2 sold, 3 bag full

    /** Places on the client's role screen, so roles an account may have. */
    static final int MAX_ROLES = 4;
    /** Classes the role screen offers as "not open yet" (待开放): refused on creation. */
    static final int[] CLOSED_CLASSES = {1, 4, 6, 8};

    /* Codes the client's Java code itself sends or reads. */
    static final int KEEP_ALIVE = 80 << 8 | 4;            // i 0, answered with i 0
    static final int HTTP_POLL = 80 << 8 | 1;             // an empty poll of the HTTP transport
    static final int HTTP_LOGOUT = 80 << 8 | 3;           // the HTTP transport closes
    static final int POSITION = 21 << 8 | 92;             // the player's position in the world; no answer
    // chat (17): ChatForm's line, i 0, S "", i channel, S "", S text ("/name text" whispers),
    // i linkType, i linkCount, i linkExtra, i special; untracked. Relayed as 22/1 i senderId
    // (0: the server), S senderName, i channel, S whisper target ("" on a channel), S text, and
    // the four ints as sent (Chat.java)
    static final int CHAT = 22 << 8 | 1;
    static final int TEAM_PICK = 32 << 8 | 19;            // i personId: a pick in the team list

    static final byte[] MAGIC = {'H', 'O', 'G', 'P'};

    /** The ports; 0 asks for any free one, and start() puts the bound port here. */
    public int httpPort;
    public int socketPort;
    /** Hand out the HTTP transport instead of the socket one. */
    final boolean overHttp;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<Integer, Session> httpSessions = new HashMap<>();
    final List<Session> socketSessions = new ArrayList<>();
    int nextId = 1;
    ServerSocket socketServer;
    HttpServer httpServer;

    static class Account {
        int id;
        String name;
        String password;
        final List<World.Role> roles = new ArrayList<>();
    }

    /** One client: a socket connection, or an HTTP session id. */
    class Session {
        final int id;
        Account account;
        World.Role role;                             // the role it entered the world with
        OutputStream out;                            // the socket's stream, or null over HTTP
        final List<byte[]> outbox = new ArrayList<>(); // frames waiting for the next HTTP poll

        Session(int id) {
            this.id = id;
        }

        /** Sends a finished packet as one frame carrying the given sequence. */
        synchronized void send(Packet p, int sequence) throws IOException {
            p.finish();
            byte[] frame = frame(id, sequence, p.data);
            if (out != null) {
                out.write(frame);
                out.flush();
            } else {
                outbox.add(frame);
            }
        }

        void reply(Packet request, Packet answer) throws IOException {
            send(answer, request.value);
        }

        void fail(Packet request, int code, String message) throws IOException {
            Packet p = new Packet(request.type, request.subtype);
            p.command = 1;
            p.writeInt(code);
            p.writeString(message);
            reply(request, p);
        }
    }

    public GameServer(int httpPort, int socketPort, boolean overHttp) {
        this.httpPort = httpPort;
        this.socketPort = socketPort;
        this.overHttp = overHttp;
    }

    public static void main(String[] args) throws IOException {
        boolean http = args.length > 0 && args[0].equals("--http");
        GameServer server = new GameServer(8350, 8351, http);
        server.start();
        System.out.println("game server stand-in: http://127.0.0.1:" + server.httpPort
                + ", socket://127.0.0.1:" + server.socketPort);
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        socketServer = new ServerSocket(socketPort, 50, loopback);
        socketPort = socketServer.getLocalPort();
        Thread acceptor = new Thread(this::acceptSockets, "stand-in sockets");
        acceptor.setDaemon(true);
        acceptor.start();
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/", this::http);
        httpServer.start();
        httpPort = httpServer.getAddress().getPort();
    }

    public void stop() throws IOException {
        httpServer.stop(0);
        socketServer.close();
    }

    /** The game address the client connects to after it fetched the server list. */
    String gameUrl() {
        return overHttp ? "http://127.0.0.1:" + httpPort : "socket://127.0.0.1:" + socketPort;
    }

    public static byte[] frame(int sessionId, int sequence, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(MAGIC);
        out.writeInt(sessionId);
        out.writeInt(sequence);
        out.writeInt(18 + body.length);
        out.writeShort(1);
        out.write(body);
        byte sum = 0;
        for (byte b : bytes.toByteArray()) {
            sum ^= b;
        }
        out.write(sum);
        return bytes.toByteArray();
    }

    /** One client frame: the session id it names and its packets. */
    public static class Frame {
        int sessionId;
        public final List<Packet> packets = new ArrayList<>();
    }

    /** Reads one client frame after its magic; each packet carries the frame's sequence. */
    public static Frame readFrame(DataInputStream in) throws IOException {
        Frame frame = new Frame();
        frame.sessionId = in.readInt();
        int sequence = in.readInt();
        int length = in.readInt();
        int count = in.readShort();
        byte[] body = new byte[length - 18];
        in.readFully(body);
        in.readByte(); // checksum
        int offset = 0;
        for (int i = 0; i < count; i++) {
            int size = (int) Packet.readUnsigned(body, offset + 3, 4) & 0xffffff;
            Packet p = new Packet(body, offset, size);
            p.value = sequence;
            frame.packets.add(p);
            offset += size;
        }
        return frame;
    }

    /** Skips whatever the client sends before a frame (its connect prefix) up to the magic. */
    static boolean seekMagic(InputStream in) throws IOException {
        int matched = 0;
        while (matched < MAGIC.length) {
            int b = in.read();
            if (b < 0) {
                return false;
            }
            matched = b == MAGIC[matched] ? matched + 1 : (b == MAGIC[0] ? 1 : 0);
        }
        return true;
    }

    void acceptSockets() {
        while (!socketServer.isClosed()) {
            try {
                Socket socket = socketServer.accept();
                Thread t = new Thread(() -> serve(socket), "stand-in client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket socket) {
        Session session;
        synchronized (this) {
            session = new Session(nextId++);
            socketSessions.add(session);
        }
        try (Socket s = socket) {
            session.out = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (seekMagic(in)) {
                for (Packet p : readFrame(in).packets) {
                    handle(session, p);
                }
            }
        } catch (IOException e) {
            // the client went away
        }
        synchronized (this) {
            socketSessions.remove(session);
        }
        left(session);
    }

    /** A client that was in the world has gone: the areas let the others know. */
    void left(Session session) {
        if (session.role == null) {
            return;
        }
        for (Area area : AREAS) {
            try {
                area.left(this, session);
            } catch (IOException e) {
                // a client that went away too
            }
        }
    }

    /** The clients that have entered the world with a role. */
    synchronized List<Session> inWorld() {
        List<Session> all = new ArrayList<>(socketSessions);
        all.addAll(httpSessions.values());
        all.removeIf(s -> s.role == null);
        return all;
    }

    void http(HttpExchange exchange) throws IOException {
        byte[] answer;
        if (exchange.getRequestMethod().equals("POST")) {
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            Session session = null;
            while (seekMagic(in)) {
                Frame frame = readFrame(in);
                synchronized (this) {
                    session = httpSessions.get(frame.sessionId);
                    if (session == null) {
                        session = new Session(nextId++);
                        httpSessions.put(session.id, session);
                    }
                }
                for (Packet p : frame.packets) {
                    handle(session, p);
                }
            }
            if (session != null) {
                synchronized (session) {
                    for (byte[] f : session.outbox) {
                        frames.write(f);
                    }
                    session.outbox.clear();
                }
            }
            answer = frames.toByteArray();
        } else {
            // the probe and the server list: the game address, written as the scripts read it
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(gameUrl());
            answer = bytes.toByteArray();
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) {
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    void handle(Session session, Packet p) throws IOException {
        p.reset();
        int code = (p.type & 0xff) << 8 | (p.subtype & 0xff);
        switch (code) {
        case KEEP_ALIVE: {
            Packet answer = new Packet(p.type, p.subtype);
            answer.writeInt(0);
            session.reply(p, answer);
            break;
        }
        case HTTP_POLL:
            break;
        case HTTP_LOGOUT:
            synchronized (this) {
                httpSessions.remove(session.id);
            }
            left(session);
            break;
        case LOGIN:
            login(session, p);
            break;
        case ROLE_CREATE:
            createRole(session, p);
            break;
        case ROLE_ENTER:
            enter(session, p);
            break;
        default:
            for (Area area : AREAS) {
                if (area.handle(this, session, p, code)) {
                    return;
                }
            }
            System.out.println("stand-in: no answer for " + (p.type & 0xff) + "/" + (p.subtype & 0xff));
        }
    }

    /** An unknown account is opened with the password it brings; a known one must match it. */
    void login(Session session, Packet p) throws IOException {
        String name = p.readString().trim();
        String password = p.readString();
        if (name.length() == 0 || password.length() == 0) {
            session.fail(p, 1, "请输入账号和密码");
            return;
        }
        Account account;
        synchronized (this) {
            account = accounts.get(name);
            if (account == null) {
                account = new Account();
                account.id = nextId++;
                account.name = name;
                account.password = password;
                accounts.put(name, account);
            }
        }
        if (!account.password.equals(password)) {
            session.fail(p, 2, "密码错误");
            return;
        }
        session.account = account;
        Packet answer = new Packet(p.type, p.subtype);
        writeRoles(answer, account);
        session.reply(p, answer);
    }

    /** The role list: i accountId, i roleCount, then each role. */
    synchronized void writeRoles(Packet p, Account account) throws IOException {
        p.writeInt(account.id);
        p.writeInt(account.roles.size());
        for (World.Role role : account.roles) {
            p.writeInt(role.id);
            p.writeString(role.name);
            p.writeByte(role.gender);
            p.writeByte(role.race);
            p.writeByte(role.classId);
            p.writeString(World.MAP_NAME);
            p.writeInt(role.level);
            for (int i = 0; i < 8; i++) {
                p.writeByte(role.colours[i]);
            }
        }
    }

    /** A new role on the logged-in account; a role name is taken once on the whole server. */
    void createRole(Session session, Packet p) throws IOException {
        String name = p.readString().trim();
        byte gender = p.readByte();
        byte race = p.readByte();
        byte classId = p.readByte();
        byte[] colours = new byte[8];
        for (int i = 0; i < 8; i++) {
            colours[i] = p.readByte();
        }
        Account account = session.account;
        if (account == null) {
            session.fail(p, 5, "请先登录");
            return;
        }
        if (name.length() == 0) {
            session.fail(p, 1, "请输入角色名");
            return;
        }
        for (int closed : CLOSED_CLASSES) {
            if (classId == closed) {
                session.fail(p, 3, "该职业暂未开放");
                return;
            }
        }
        World.Role role;
        synchronized (this) {
            if (account.roles.size() >= MAX_ROLES) {
                session.fail(p, 4, "角色已满");
                return;
            }
            for (Account other : accounts.values()) {
                for (World.Role taken : other.roles) {
                    if (taken.name.equals(name)) {
                        session.fail(p, 2, "角色名已被使用");
                        return;
                    }
                }
            }
            role = new World.Role(nextId++, name);
            role.gender = gender == 0 ? 0 : (byte) 1;
            role.race = race == 1 ? 1 : (byte) 0;
            role.classId = classId < 0 || classId > 8 ? 0 : classId;
            role.colours = colours;
            account.roles.add(role);
        }
        Packet answer = new Packet(p.type, p.subtype);
        answer.writeInt(role.id);
        writeRoles(answer, account);
        session.reply(p, answer);
    }

    /** The chosen role enters its map: the answer, then the world in the order the client reads it. */
    void enter(Session session, Packet p) throws IOException {
        int roleId = p.readInt();
        World.Role role = null;
        synchronized (this) {
            if (session.account != null) {
                for (World.Role r : session.account.roles) {
                    if (r.id == roleId) {
                        role = r;
                    }
                }
            }
        }
        if (role == null) {
            session.fail(p, 1, "角色不存在");
            return;
        }
        Packet answer = new Packet(p.type, p.subtype);
        answer.writeInt(role.id);
        session.reply(p, answer);
        session.send(World.playerState(role), 0);
        session.send(World.loading(true), 0);
        session.send(World.enterMap(role), 0);
        session.send(World.mapPopulation(), 0);
        session.send(World.loading(false), 0);
        session.role = role;
        for (Area area : AREAS) {
            area.entered(this, session);
        }
    }

    /** A part of the game the stand-in answers for: its requests, and what it sends on entering. */
    interface Area {
        /** Answers the request and returns true when the code is this area's. */
        boolean handle(GameServer server, Session session, Packet p, int code) throws IOException;

        default void entered(GameServer server, Session session) throws IOException {
        }

        /** The session's client has left the world (its connection closed). */
        default void left(GameServer server, Session session) throws IOException {
        }
    }

    /** The areas, asked in turn for each request no case above answers. */
    static final Area[] AREAS = {
        // chat (17) and top-up (23)
        new Chat(),
        new Billing(),
        // attributes, titles and skills; crafting
        new Skills(),
        new Craft(),
        // bag and equipment
        new Items(),
        // NPC talk and quests
        new Quests(),
        // mount and pets
        new Mounts(), new Pets(),
        // battle
        new Battle(),
        new WorldArea(), // w10-11: the world, the base view and settings
        // other players, teams and friends; trade; marriage
        new Players(), new Trade(), new Marriage(),
        new Stalls(), // the personal stall
    };
}
