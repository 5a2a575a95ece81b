package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Top-up against the billing stand-in: the server's question opens "addvalue", a charge is recorded
 * and answered unpaid, and the record with its status outlives a restart, also when a later answer
 * changes the status.
 */
public class TopUpTest extends StandInTest {
    static final int LEFT = -3;
    static final int RIGHT_SOFT = -7;
    static Record record(int id) {
        for (int i = 0; i < AppState.records.size(); i++) {
            Record r = (Record) AppState.records.elementAt(i);
            if (r.rowIndex == id) {
                return r;
            }
        }
        return null;
    }

    /** What the MIDlet does on its way out and in again: the records saved, then read afresh. */
    static void restart() {
        AppState.saveRecords();
        AppState.records = new Vector();
        AppState.recordsDirty = false;
        AppState.loadRecords();
    }

    @Test
    public void aChargeIsRecordedUnpaidAndItsStatusOutlivesARestart() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("payer", "丁");
        // a menu's top-up entry: the server asks, and "是" (one to the left of the default) opens addvalue
        AppState.sendPacket(new Packet((byte) 28, (byte) 83));
        Client.waitUntil(() -> UiManager.popup != null && UiManager.popup.choiceFlags != null, 10000);
        assertEquals("是否前往充值？", UiManager.popup.title);
        Client.key(LEFT);
        Client.key(Client.FIRE);
        Client.waitView("addvalue", 5000);
        Client.waitUntil(() -> Client.scriptObject("addvalue", int[].class) != null, 10000);

        // the first offer, confirmed: recorded, sent, and answered unpaid (1 等待)
        Client.key(Client.FIRE);
        assertTrue(Client.waitPopup(5000).startsWith("充值10元"));
        Client.key(LEFT);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> record(1) != null && record(1).colIndex == 1, 10000);
        Client.waitUntil(() -> UiManager.popup != null, 5000);
        assertEquals("订单已提交，尚未支付：10元 (100元宝)", UiManager.popup.title);

        restart();
        assertEquals(1, record(1).colIndex);
        // a later answer that changes the status is kept too
        Packet failed = new Packet((byte) 28, (byte) 81);
        failed.writeInt(1);
        failed.writeInt(4);
        failed.writeString("订单已关闭");
        failed.finish();
        AppState.queuePacket(failed);
        Client.waitUntil(() -> record(1).colIndex == 4, 5000);
        restart();
        assertEquals(4, record(1).colIndex);

        // the server's text closes first; then back to the world, on a fresh base view
        Client.key(RIGHT_SOFT);
        Client.waitUntil(() -> UiManager.popup == null, 5000);
        Client.key(RIGHT_SOFT);
        Client.waitUntil(() -> Client.top() != null && Client.top().name.equals("base")
                && UiManager.getScreen().size() == 1, 5000);
    }
}
