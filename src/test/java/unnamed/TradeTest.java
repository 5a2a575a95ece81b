package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Two players trade face to face on the stand-in: the MIDlet's player offers a bag item on the
 * trade screen, the other (over a socket) money; both lock and confirm, and the item and money
 * change hands. Offering more money than the player has is refused with a message, and a
 * cancelled trade leaves both bags as they were.
 */
public class TradeTest extends StandInTest {
    static final int RIGHT = -4;
    static final int BACK = -7;


    static Packet trade(int subtype, int tradeId) throws Exception {
        Packet p = new Packet((byte) 28, (byte) subtype);
        p.writeInt(tradeId);
        return p;
    }

    static Object focused() throws Exception {
        Field f = Event.class.getDeclaredField("focused");
        f.setAccessible(true);
        return f.get(null);
    }

    /** Down through the panel's focus rows until this component has the focus. */
    static void focusOn(Object component) throws Exception {
        for (int i = 0; i < 8 && focused() != component; i++) {
            Client.key(Client.DOWN);
        }
        assertTrue(focused() == component);
    }

    /** Waits for a trade state (28/47) in which the other side's lock (1) or confirm (3) is on. */
    static void awaitOther(SocketPeer peer, int field) throws Exception {
        while (true) {
            Packet state = peer.await(28, 47, -1, 5000);
            state.readInt();
            boolean[] flags = {state.readBoolean(), state.readBoolean(), state.readBoolean(), state.readBoolean()};
            if (flags[field]) {
                return;
            }
        }
    }

    /** The names in a 21/85 bag list. */
    static String names(Packet list) throws Exception {
        list.readInt();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(list.readBytes()));
        StringBuilder names = new StringBuilder();
        for (int n = in.readShort(); n > 0; n--) {
            ItemInfo item = new ItemInfo();
            item.readFrom(in);
            names.append(item.name).append(' ');
        }
        return names.toString();
    }

    @Test
    public void aTradeMovesAnItemAndMoney() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("seller", "商人");
        SocketPeer peer = new SocketPeer(server.socketPort);
        peer.enterWorld("buyer", "买家");
        Client.waitUntil(() -> BattleUi.findPerson(peer.roleId) != null
                && Game.player.focusTarget == BattleUi.findPerson(peer.roleId), 10000);
        Client.waitUntil(() -> Game.player.skillSlots.size() > 1, 5000);
        int before = Game.player.skillSlots.size();
        assertEquals("小还丹", ((ItemInfo) Game.player.skillSlots.elementAt(0)).name);

        // 交易 in the other player's menu opens the trade screen on both sides
        Client.openPlayerMenu();
        Client.key('2');
        Client.waitView("f2ftrade", 10000);
        Packet opened = peer.await(28, 28, -1, 5000);
        int tradeId = opened.readInt();
        assertEquals("商人", opened.readString());
        assertEquals("买家", ItemLists.title);

        // fire on the first bag item offers it; the other side sees it, the player's cell is locked
        Thread.sleep(300);
        Client.key(Client.FIRE);
        Packet offered = peer.await(28, 27, -1, 5000);
        offered.readInt();
        assertFalse(offered.readBoolean());
        assertTrue(offered.readBoolean());
        Client.waitUntil(() -> ItemLists.slotsA.size() == 1 && ItemLists.listener.isLocked(0), 5000);
        assertEquals("小还丹", ((ItemInfo) ItemLists.slotsA.elementAt(0)).name);

        // the other side offers money
        Packet money = trade(43, tradeId);
        money.writeInt(300);
        assertFalse(peer.request(money).isFlagged());
        Client.waitUntil(() -> ItemLists.rightId == 300, 5000);

        // more money than the player has: refused with a message
        Object field = Client.scriptObject("f2ftrade", EditableItem.class);
        focusOn(field);
        Client.key(Client.FIRE);
        Form form = Client.waitForm(5000);
        Client.fill(form, new String[] {"5000"});
        Client.command(form, Command.OK);
        assertEquals("你没有这么多金钱", Client.waitPopup(10000));
        Client.waitUntil(Client::popupClosed, 10000);
        assertEquals(0, ItemLists.leftId);

        // a negative amount fails the form's check: the error form shows and nothing goes out
        Client.key(Client.FIRE);
        form = Client.waitForm(5000);
        Client.fill(form, new String[] {"-5"});
        Client.command(form, Command.OK);
        Client.waitUntil(() -> "输入错误".equals(GameScreen.display.getCurrent().getTitle()), 5000);
        Thread.sleep(1500);
        assertTrue(Client.popupClosed());
        Client.command((Form) GameScreen.display.getCurrent(), Command.BACK);
        Client.command(form, Command.BACK);

        // both lock and confirm: the goods and the money change hands
        Client.key(Client.DOWN);
        Client.key(Client.FIRE);
        awaitOther(peer, 1);
        Packet lock = trade(44, tradeId);
        lock.writeBoolean(true);
        assertFalse(peer.request(lock).isFlagged());
        Client.key(RIGHT);
        Client.key(Client.FIRE);
        awaitOther(peer, 3);
        assertFalse(peer.request(trade(45, tradeId)).isFlagged());
        String bag = names(peer.await(21, 85, -1, 5000));
        assertTrue(bag, bag.contains("小还丹"));
        Packet paid = peer.await(10, 24, -1, 5000);
        paid.readByte();
        paid.readByte();
        DataInputStream part = new DataInputStream(new ByteArrayInputStream(paid.readBytes()));
        assertEquals(0x01, part.readByte());
        assertEquals(1, part.readByte());
        assertEquals(81, part.readByte());
        assertEquals(-300, part.readInt());
        peer.await(28, 29, -1, 5000);
        Client.waitView("base", 5000);
        Client.waitUntil(() -> Game.player.skillSlots.size() == before - 1, 5000);
        String left = ((ItemInfo) Game.player.skillSlots.elementAt(0)).name;
        assertFalse("小还丹".equals(left));

        // a trade the other side asks for and the player cancels: both bags stay as they were
        synchronized (peer.received) {
            peer.received.clear();
        }
        Packet ask = new Packet((byte) 28, (byte) 40);
        ask.writeInt(Game.player.id);
        assertFalse(peer.request(ask).isFlagged());
        Client.waitView("f2ftrade", 10000);
        int second = peer.await(28, 28, -1, 5000).readInt();
        Client.pressUntil(Client.FIRE, () -> ItemLists.slotsA.size() == 1, 8000);
        Client.key(BACK);
        peer.await(28, 29, -1, 5000);
        Client.waitView("base", 5000);
        assertEquals(before - 1, Game.player.skillSlots.size());
        assertEquals(left, ((ItemInfo) Game.player.skillSlots.elementAt(0)).name);
        assertTrue(peer.request(trade(45, second)).isFlagged());
        synchronized (peer.received) {
            for (Packet p : peer.received) {
                assertFalse(p.type == 21 && p.subtype == 85);
            }
        }
        peer.close();
    }
}
