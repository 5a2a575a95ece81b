package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Chat between the MIDlet and two more clients that speak the client's frames over a plain socket:
 * the chat form refuses an empty line and sends a world line to everyone; a line from another
 * player comes back as a toast, a bubble over that player and a line in the history; a whisper
 * reaches its target alone, from the history's 私聊 tab and from a player's menu.
 */
public class ChatTest extends StandInTest {
    static final int RIGHT = -4;
    /** A line in ChatForm's layout, from another client. */
    static void say(SocketPeer peer, int channel, String text) throws IOException {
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
        peer.send(p);
    }

    /** The next chat line another client gets: sender id, sender name, channel, whisper target and text. */
    static Object[] line(SocketPeer peer) throws Exception {
        Packet p = peer.await(22, 1, -1, 10000);
        return new Object[] {p.readInt(), p.readString(), p.readInt(), p.readString(), p.readString()};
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
        SocketPeer b = new SocketPeer(server.socketPort);
        b.enterWorld("chatB", "乙");
        SocketPeer c = new SocketPeer(server.socketPort);
        c.enterWorld("chatC", "丙");
        // 乙 stands near 甲
        Client.waitUntil(() -> BattleUi.findPerson(b.roleId) != null, 10000);
        Person near = BattleUi.findPerson(b.roleId);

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

        Object[] heard = line(b);
        assertEquals(Game.player.id, heard[0]);
        assertEquals("甲", heard[1]);
        assertEquals(-1, heard[2]);
        assertEquals("大家好", heard[4]);
        assertEquals("大家好", line(c)[4]);
        Client.waitUntil(() -> history(1).contains("甲: 大家好"), 5000);
        Client.waitUntil(() -> panelLines() == 1, 5000);

        say(b, -1, "你好甲");
        Client.waitUntil(() -> history(1).contains("乙: 你好甲"), 5000);
        assertTrue(ChatForm.messageItems.contains("[世]乙: 你好甲"));
        assertNotNull(Client.field(near, "bubble3"));
        Client.waitUntil(() -> panelLines() == 2, 5000);
        assertEquals("你好甲", line(c)[4]);
        assertEquals("你好甲", line(b)[4]);

        // 私聊, five tabs on: a whisper form, to 乙
        for (int i = 0; i < 5; i++) {
            Client.key(RIGHT);
        }
        Client.key(Client.LEFT_SOFT);
        form = Client.waitForm(5000);
        Client.fill(form, new String[] {"悄悄话", "乙"});
        Client.command(form, Command.OK);
        Object[] whisper = line(b);
        assertEquals("乙", whisper[3]);
        assertEquals("悄悄话", whisper[4]);
        Client.waitUntil(() -> history(6).contains("你对乙说: 悄悄话"), 5000);
        Client.waitUntil(() -> panelLines() == 1, 5000);

        // 私聊 in 乙's player menu: a whisper form to 乙
        Client.key(Client.RIGHT_SOFT);
        Client.waitView("base", 5000);
        Game.player.pendingTarget = near;
        UiManager.loadScript("playermenu");
        Client.waitUntil(() -> Client.scriptObject("playermenu", Menu.class) != null, 5000);
        Client.key('4');
        form = Client.waitForm(5000);
        ((TextField) form.get(0)).setString("再说一句");
        Client.command(form, Command.OK);
        whisper = line(b);
        assertEquals("乙", whisper[3]);
        assertEquals("再说一句", whisper[4]);
        // 丙's next line is the next world line: the whispers never reached it
        say(b, -1, "完毕");
        assertEquals("完毕", line(c)[4]);
    }
}
