package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The personal stall: another player's stall shows on its label and, from the player menu, its
 * goods; the player opens one from the main menu with a name and an item of the bag, the other
 * player sees it, and the player closes it.
 */
public class StallTest extends StandInTest {
    /** 摆摊 in the main menu: entry 18 (row 6, column 0). */
    static void openStallScreen() throws Exception {
        Client.key('1');
        Client.waitView("mainmenu", 5000);
        for (int i = 0; i < 6; i++) {
            Client.key(Client.DOWN);
        }
        Client.key(Client.FIRE);
        Client.waitView("stall", 5000);
    }

    @Test
    public void stallOpensShowsAndCloses() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("seller", "摊主");
        SocketPeer peer = new SocketPeer(server.socketPort);
        peer.enterWorld("buyer", "买家");
        Client.waitUntil(() -> BattleUi.findPerson(peer.roleId) != null, 10000);
        Person buyer = BattleUi.findPerson(peer.roleId);

        // the other player opens a stall with its sword (third in a new role's bag)
        Packet open = new Packet((byte) 28, (byte) 50);
        open.writeString("剑摊");
        open.writeInt(1);
        open.writeInt(3);
        assertTrue(!peer.request(open).isFlagged());
        Client.waitUntil(() -> (buyer.flags & 4) != 0 && "剑摊".equals(buyer.nickname), 5000);

        // its menu offers 摊位 (entry 7), which lists the goods
        Client.waitUntil(() -> Game.player.focusTarget == buyer, 5000);
        Client.openPlayerMenu();
        Client.key('7');
        Client.waitView("stall", 5000);
        Vector goods = (Vector) Client.scriptObject("stall", Vector.class);
        Client.waitUntil(() -> goods.size() == 1, 5000);
        assertEquals("铁剑", ((ItemInfo) goods.elementAt(0)).name);
        Client.key(PlayersTest.BACK);
        Client.waitView("base", 5000);

        // the player's own stall: fire on the first bag item, up twice to the name, then open it
        openStallScreen();
        Client.key(Client.FIRE);
        Client.key(Client.UP);
        Client.key(Client.UP);
        Client.key(Client.FIRE);
        Form form = Client.waitForm(5000);
        Client.fill(form, new String[] {"好货"});
        Client.command(form, Command.OK);
        Client.waitUntil(() -> GameScreen.display.getCurrent() == GameScreen.instance, 5000);
        Client.key(Client.LEFT_SOFT);
        Client.waitView("base", 5000);
        assertTrue(Game.player.isStalled);
        assertEquals("好货", Game.player.stallName);
        assertEquals(1, GameActor.allActors.size());
        Packet view = new Packet((byte) 28, (byte) 52);
        view.writeInt(Game.player.id);
        Packet seen = peer.request(view);
        assertEquals("好货", seen.readString());
        assertEquals(1, seen.readInt());

        // 收摊 ends it
        openStallScreen();
        Client.key(Client.LEFT_SOFT);
        Client.waitUntil(() -> !Game.player.isStalled, 5000);
        assertEquals(0, GameActor.allActors.size());
        assertTrue(peer.request(view).isFlagged());
    }
}
