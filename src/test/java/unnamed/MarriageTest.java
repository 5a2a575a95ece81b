package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Marriage on the stand-in: the MIDlet's player proposes from another player's menu, the other
 * (over a socket) says yes, and both get the partner's record; the partner panel shows it; a
 * proposal to a married player is refused with a message; a divorce from the panel clears it.
 */
public class MarriageTest extends StandInTest {
    static final int LEFT = -3;


    /** The other player answers the question put to it. */
    static void answer(SocketPeer peer, boolean yes) throws Exception {
        Packet asked = peer.await(20, 111, -1, 5000);
        Packet answer = new Packet((byte) 20, (byte) 112);
        answer.writeInt(asked.readInt());
        answer.writeBoolean(yes);
        assertFalse(peer.request(answer).isFlagged());
    }

    static Packet propose(SocketPeer from, int to) throws Exception {
        Packet p = new Packet((byte) 50, (byte) 30);
        p.writeInt(to);
        return from.request(p);
    }

    /** The player's menu about `target`, 求婚 picked; the stand-in's answer pops up. */
    static String proposeTo(Person target) throws Exception {
        Game.player.pendingTarget = target;
        UiManager.loadScript("playermenu");
        Client.waitView("playermenu", 5000);
        Client.waitUntil(() -> Client.scriptObject("playermenu", Menu.class) != null, 5000);
        Client.key('6');
        String text = Client.waitPopup(10000);
        Client.waitUntil(Client::popupClosed, 10000);
        Client.waitView("base", 5000);
        return text;
    }

    @Test
    public void twoPlayersMarryAndDivorce() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("groom", "新郎");
        SocketPeer bride = new SocketPeer(server.socketPort);
        bride.enterWorld("bride", "新娘");
        SocketPeer rival = new SocketPeer(server.socketPort);
        rival.enterWorld("rival", "情敌");
        Client.waitUntil(() -> BattleUi.findPerson(bride.roleId) != null, 10000);

        // the other player is married already: a proposal to her is refused with a message
        assertFalse(propose(rival, bride.roleId).isFlagged());
        answer(bride, true);
        bride.await(50, 6, -1, 5000);
        bride.await(50, 16, -1, 5000);
        rival.await(50, 16, -1, 5000);
        assertEquals("新娘已有伴侣", proposeTo(BattleUi.findPerson(bride.roleId)));
        Packet divorce = new Packet((byte) 50, (byte) 31);
        assertFalse(rival.request(divorce).isFlagged());
        assertEquals(2, bride.await(50, 16, -1, 5000).readByte());
        synchronized (bride.received) {
            bride.received.clear();
        }

        // the player proposes, she says yes: both get the partner's record
        assertEquals("已向新娘求婚，等待对方回应", proposeTo(BattleUi.findPerson(bride.roleId)));
        answer(bride, true);
        Client.waitUntil(() -> Game.player.marriage != null, 5000);
        assertEquals("新娘", Game.player.marriage.getNickname());
        assertEquals(bride.roleId, Game.player.marriage.getRank());
        assertTrue(Game.player.marriage.isActive());
        Packet record = bride.await(50, 6, -1, 5000);
        record.readInt();
        record.readInt();
        record.readInt();
        record.readString();
        assertEquals(Game.player.id, record.readInt());
        assertEquals("新郎", record.readString());
        Packet married = bride.await(50, 16, -1, 5000);
        assertEquals(1, married.readByte());
        married.readInt();
        assertTrue(married.readBoolean());
        Client.waitUntil(() -> UiManager.popup != null, 5000);
        assertTrue(UiManager.popup.title.startsWith("恭喜你们"));
        Client.key(-7);
        Client.waitUntil(() -> UiManager.popup == null, 5000);

        // the partner panel shows her
        UiManager.loadScript("partner");
        Client.waitView("partner", 5000);
        CompanionPanel panel = (CompanionPanel) Client.scriptObject("partner", CompanionPanel.class);
        assertNotNull(panel);
        assertEquals("伴侣爱称 : 新娘", panel.nicknameText);
        assertEquals("伴侣状态 : 在线", panel.statusText);

        // divorce from the panel: OK, 离婚, yes
        Client.pressUntil(Client.LEFT_SOFT, () -> Client.scriptObject("partner", Menu.class) != null, 5000);
        Client.key('1');
        Client.waitPopup(5000);
        Client.key(LEFT);
        Client.key(Client.LEFT_SOFT);
        Client.waitUntil(() -> Game.player.marriage == null, 5000);
        Packet divorced = bride.await(50, 16, -1, 5000);
        assertEquals(2, divorced.readByte());
        Client.waitUntil(() -> ((CompanionPanel) Client.scriptObject("partner", CompanionPanel.class)).nicknameText
                .equals("伴侣爱称 :  无"), 5000);
        bride.close();
        rival.close();
    }
}
