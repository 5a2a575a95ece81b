package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The personal stall: another player's stall shows on its label and, from the player menu, its
 * goods; the player buys one, and is refused once the stall has closed. The player opens one from
 * the main menu with a name and two items of the bag, the other player sees it and buys one, the
 * player's stall screen shows the good left and the sale, and the player closes it.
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

    /** How many of the named item the player's bag holds. */
    static int inBag(String name) {
        int n = 0;
        for (Object o : Game.player.skillSlots) {
            if (o != null && name.equals(((ItemInfo) o).name)) {
                n += ((ItemInfo) o).kind;
            }
        }
        return n;
    }

    @Test
    public void stallOpensShowsAndCloses() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("seller", "摊主");
        SocketPeer peer = new SocketPeer(server.socketPort);
        peer.enterWorld("buyer", "买家");
        Client.waitUntil(() -> BattleUi.findPerson(peer.roleId) != null, 10000);
        Person buyer = BattleUi.findPerson(peer.roleId);

        // the other player opens a stall with its sword and robe (third and fourth in a new role's bag)
        Packet open = new Packet((byte) 28, (byte) 50);
        open.writeString("剑摊");
        open.writeInt(2);
        open.writeInt(3);
        open.writeInt(4);
        assertTrue(!peer.request(open).isFlagged());
        Client.waitUntil(() -> (buyer.flags & 4) != 0 && "剑摊".equals(buyer.nickname), 5000);

        // its menu offers 摊位 (entry 7), which lists the goods
        Client.waitUntil(() -> Game.player.focusTarget == buyer, 5000);
        Client.openPlayerMenu();
        Client.key('7');
        Client.waitView("stall", 5000);
        Vector goods = (Vector) Client.scriptObject("stall", Vector.class);
        Client.waitUntil(() -> goods.size() == 2, 5000);
        assertEquals("铁剑", ((ItemInfo) goods.elementAt(0)).name);

        // 购买 takes the sword into the player's bag; its owner hears of the sale (28/93: the good's
        // place, the count) and the list keeps the robe
        Client.key(Client.LEFT_SOFT);
        Client.waitUntil(() -> goods.size() == 1 && inBag("铁剑") == 2, 5000);
        Packet sale = peer.await(28, 93, -1, 5000);
        assertEquals(0, sale.readInt());
        assertEquals(1, sale.readInt());

        // once the stall has closed, buying the robe is refused with a message
        assertTrue(!peer.request(new Packet((byte) 28, (byte) 51)).isFlagged());
        Client.key(Client.LEFT_SOFT);
        assertEquals("对方没有摆摊", Client.waitPopup(5000));
        Client.key(Client.FIRE);
        Client.key(PlayersTest.BACK);
        Client.waitView("base", 5000);

        // the player's own stall: fire on the first two bag items (5 小还丹, 2 强身丹), up twice to
        // the name, then open it
        openStallScreen();
        Client.key(Client.FIRE);
        Client.key(Client.RIGHT);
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
        assertEquals(2, GameActor.allActors.size());
        Packet view = new Packet((byte) 28, (byte) 52);
        view.writeInt(Game.player.id);
        Packet seen = peer.request(view);
        assertEquals("好货", seen.readString());
        assertEquals(2, seen.readInt());

        // the other player buys the 小还丹: the player's bag loses them, the stall keeps the 强身丹,
        // and the sale is recorded with the count sold
        Packet buy = new Packet((byte) 28, (byte) 53);
        buy.writeInt(Game.player.id);
        buy.writeInt(((ItemInfo) GameActor.allActors.elementAt(0)).idHigh);
        assertTrue(!peer.request(buy).isFlagged());
        Client.waitUntil(() -> GameActor.pendingActors.size() == 1 && inBag("小还丹") == 0, 5000);
        assertTrue(Game.player.isStalled);
        assertEquals(1, GameActor.allActors.size());
        assertEquals("强身丹", ((ItemInfo) GameActor.allActors.elementAt(0)).name);
        assertEquals(2, inBag("强身丹"));
        ItemInfo record = (ItemInfo) GameActor.pendingActors.elementAt(0);
        assertEquals("小还丹", record.name);
        assertEquals(5, record.bagPos);

        // the stall screen shows the open stall: the good left, then the sale records
        openStallScreen();
        assertEquals(1, Client.scriptGlobals("stall")[0]);
        boolean recordsShown = false;
        for (Object o : (Object[]) Client.field(Client.field(Client.top(), "dispatcher"), "heap")) {
            recordsShown |= o instanceof SyncListener && Client.field(o, "items") == GameActor.pendingActors;
        }
        assertTrue(recordsShown);

        // 收摊 ends it, and the records go with it
        Client.key(Client.LEFT_SOFT);
        Client.waitUntil(() -> !Game.player.isStalled, 5000);
        assertEquals(0, GameActor.allActors.size());
        assertEquals(0, GameActor.pendingActors.size());
        assertTrue(peer.request(view).isFlagged());
    }
}
