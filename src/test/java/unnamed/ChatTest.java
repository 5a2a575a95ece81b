package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import standin.GameServer;

/**
 * Chat between the MIDlet and two more clients that speak the client's frames over a plain socket:
 * the chat form refuses an empty line and sends a world line to everyone; a line from another
 * player comes back as a toast, a bubble over that player and a line in the history; a whisper
 * reaches its target alone.
 */
public class ChatTest extends StandInTest {
    static final int RIGHT = -4;
    /** Another client: the client's frames over a socket, its fields coded with the client's Packet. */
    static class Peer {
        final Socket socket;
        final DataOutputStream out;
        final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();
        int sequence;

        Peer(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        in.readInt();                  // "HOGP"
                        received.addAll(GameServer.readFrame(in).packets);
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(Packet p) throws IOException {
            p.finish();
            out.write(GameServer.frame(0, ++sequence, p.data));
            out.flush();
        }

        /** The next packet of this type and subtype, skipping others. */
        Packet next(int type, int subtype) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                Packet p = received.poll(100, TimeUnit.MILLISECONDS);
                if (p != null && p.type == type && p.subtype == subtype) {
                    p.reset();
                    return p;
                }
            }
            throw new AssertionError("no " + type + "/" + subtype);
        }

        /** Logs in, creates a role and enters the world with it; the role's id. */
        int enter(String account, String roleName) throws Exception {
            Packet login = new Packet((byte) 10, (byte) 1);
            login.writeString(account);
            login.writeString("pw");
            send(login);
            next(10, 1);
            Packet create = new Packet((byte) 10, (byte) 2);
            create.writeString(roleName);
            for (int i = 0; i < 3; i++) {
                create.writeByte((byte) 0);
            }
            for (int i = 0; i < 8; i++) {
                create.writeByte((byte) (i < 4 ? -1 : 0));
            }
            send(create);
            int id = next(10, 2).readInt();
            Packet enter = new Packet((byte) 10, (byte) 3);
            enter.writeInt(id);
            send(enter);
            next(10, 3);
            return id;
        }

        /** A line in ChatForm's layout. */
        void say(int channel, String text) throws IOException {
            Packet p = new Packet((byte) 22, (byte) 1);
            p.writeInt(0);
            p.writeString("");
            p.writeInt(channel);
            p.writeString("");
            p.writeString(text);
            p.writeInt(-1);
            p.writeInt(0);
            p.writeInt(-1);
            p.writeInt(0);
            send(p);
        }

        /** The next chat line: sender id, sender name, channel, whisper target and text. */
        Object[] line() throws Exception {
            Packet p = next(22, 1);
            return new Object[] {p.readInt(), p.readString(), p.readInt(), p.readString(), p.readString()};
        }
    }

    @SuppressWarnings("unchecked")
    static Vector<String> history(int tab) {
        Vector<String> lines = (Vector<String>) Game.getValue("CHAT_" + tab);
        return lines == null ? new Vector<String>() : lines;
    }

    static int panelLines() throws Exception {
        ChatPanel panel = (ChatPanel) Client.scriptObject("chatlog", ChatPanel.class);
        TextBlock block = (TextBlock) ((Hashtable) Client.field(panel, "messageLists")).get("聊天信息");
        return block == null ? -1 : block.lines.length;
    }

    @Test
    public void aWorldLineReachesEveryoneAndAWhisperOnlyItsTarget() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("chatA", "甲");
        Peer b = new Peer(server.socketPort);
        int idB = b.enter("chatB", "乙");
        Peer c = new Peer(server.socketPort);
        c.enter("chatC", "丙");
        // 乙 stands near 甲 (the world's own route for other players is not this job's)
        Person near = new Person();
        near.id = idB;
        near.name = "乙";
        BattleUi.persons.addElement(near);

        // the history screen, on the world tab; its left soft key opens the chat form there
        UiManager.loadScript("chatlog");
        Client.waitView("chatlog", 5000);
        Client.key(RIGHT);
        Client.key(Client.LEFT_SOFT);
        Form form = Client.waitForm(5000);
        assertEquals("聊天", form.getTitle());
        Client.fill(form, new String[] {"  "});
        Client.command(form, Command.OK);
        assertSame(form, GameScreen.display.getCurrent());
        assertEquals("内容:消息不能为空", ((TextField) form.get(0)).getLabel());
        Client.fill(form, new String[] {"大家好"});
        Client.command(form, Command.OK);
        Client.waitUntil(() -> GameScreen.display.getCurrent() == GameScreen.instance, 5000);

        Object[] heard = b.line();
        assertEquals(Game.player.id, heard[0]);
        assertEquals("甲", heard[1]);
        assertEquals(-1, heard[2]);
        assertEquals("大家好", heard[4]);
        assertEquals("大家好", c.line()[4]);
        Client.waitUntil(() -> history(1).contains("甲: 大家好"), 5000);
        Client.waitUntil(() -> panelLines() == 1, 5000);

        b.say(-1, "你好甲");
        Client.waitUntil(() -> history(1).contains("乙: 你好甲"), 5000);
        assertTrue(ChatForm.messageItems.contains("[世]乙: 你好甲"));
        assertNotNull(Client.field(near, "bubble3"));
        Client.waitUntil(() -> panelLines() == 2, 5000);
        assertEquals("你好甲", c.line()[4]);
        assertEquals("你好甲", b.line()[4]);

        // 私聊, five tabs on: a whisper form, to 乙
        for (int i = 0; i < 5; i++) {
            Client.key(RIGHT);
        }
        Client.key(Client.LEFT_SOFT);
        form = Client.waitForm(5000);
        Client.fill(form, new String[] {"悄悄话", "乙"});
        Client.command(form, Command.OK);
        Object[] whisper = b.line();
        assertEquals("乙", whisper[3]);
        assertEquals("悄悄话", whisper[4]);
        Client.waitUntil(() -> history(6).contains("你对乙说: 悄悄话"), 5000);
        Client.waitUntil(() -> panelLines() == 1, 5000);
        // 丙's next line is the next world line: the whisper never reached it
        b.say(-1, "完毕");
        assertEquals("完毕", c.line()[4]);
        BattleUi.persons.removeElement(near);
    }
}
