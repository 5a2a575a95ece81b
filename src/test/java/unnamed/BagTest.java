package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bag and equipment scripts against the stand-in: a role's items reach the bag, an item is
 * worn through the bag and taken off on the equipment screen, items are used, read, moved to the
 * warehouse and back, and a refused action shows the server's text.
 */
public class BagTest extends StandInTest {
    /* bag.egs globals: state (0 browsing the grid, 4 details), form (0 bag, 1 warehouse), menu (0 while none) */
    static final int STATE = 0;
    static final int FORM = 1;
    static final int MENU = 5;

    @BeforeClass
    public static void enter() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("packer", "行者");
    }

    static int bagIndex(String name) {
        Vector bag = Game.player.skillSlots;
        for (int i = 0; i < bag.size(); i++) {
            if (((ItemInfo) bag.elementAt(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static ItemInfo bagItem(String name) {
        int i = bagIndex(name);
        return i < 0 ? null : (ItemInfo) Game.player.skillSlots.elementAt(i);
    }

    static EquipInfo worn(int slot) {
        return (EquipInfo) Game.player.triggers.get(new Byte((byte) slot));
    }

    /** Opens the bag with the '3' key; the cursor starts on the first cell. */
    static void openBag() throws Exception {
        Client.key('3');
        Client.waitView("bag", 5000);
        Thread.sleep(200);
    }

    /** Moves the cursor of a freshly opened grid to a cell: right wraps to the next row. */
    static void cursorTo(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            Client.key(Client.RIGHT);
        }
    }

    /** OK on the cell under the cursor, then the menu entry with the given shortcut digit. */
    static void act(char entry) throws Exception {
        Client.key(Client.LEFT_SOFT);
        Client.waitUntil(() -> Client.scriptGlobals("bag")[MENU] != 0, 5000);
        Thread.sleep(200);
        Client.key(entry);
    }

    static void closeTo(String view) throws Exception {
        Client.key(Client.RIGHT_SOFT);
        Client.waitView(view, 5000);
    }

    @Test
    public void wearAnItemFromTheBagTakeItOffAndWearItAgainOnTheEquipmentScreen() throws Exception {
        assertNotNull(bagItem("铁剑"));
        openBag();
        cursorTo(bagIndex("铁剑"));
        act('1');                                   // 装备
        Client.waitUntil(() -> worn(6) != null, 10000);
        assertEquals("铁剑", worn(6).name);
        assertEquals(-1, bagIndex("铁剑"));
        Client.waitNoServerPopup(5000);
        closeTo("base");

        // the equipment tutorial: quest 1003 done, then a change-set that gains items (the
        // reward, another job's: an empty part stands for it) opens the equipment screen
        Packet done = new Packet((byte) 20, (byte) 6);
        done.writeInt(1003);
        done.writeBoolean(true);
        Client.receive(done);
        Packet reward = new Packet((byte) 10, (byte) 24);
        reward.writeByte((byte) 0);
        reward.writeByte((byte) 1);
        reward.writeBytes(new byte[] {0x02, 0});
        Client.receive(reward);
        Client.waitView("equipment", 5000);
        Thread.sleep(200);

        // the sword is in the 武器 cell (6): take it off
        Client.key(Client.DOWN);
        Client.key(Client.RIGHT);
        Client.key(Client.RIGHT);
        MenuScreen panel = (MenuScreen) Client.scriptObject("equipment", MenuScreen.class);
        assertEquals(6, panel.statusBar.getSelection());
        Client.key(Client.FIRE);
        Thread.sleep(300);
        Client.key('1');                            // 卸下
        Client.waitUntil(() -> worn(6) == null && bagIndex("铁剑") >= 0, 10000);
        Client.waitNoServerPopup(5000);

        // fire on the empty cell shows the bag's equipment: wear the sword from there
        Client.key(Client.FIRE);
        Thread.sleep(300);
        Vector equipment = Game.player.items;
        int at = equipment.indexOf(bagItem("铁剑"));
        assertTrue(at >= 0);
        cursorTo(at);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> worn(6) != null && bagIndex("铁剑") < 0, 10000);
        Client.waitNoServerPopup(5000);
        closeTo("base");
    }

    @Test
    public void useReadMoveAndRefusals() throws Exception {
        // at full health the pill is refused with the server's text
        openBag();
        cursorTo(bagIndex("小还丹"));
        act('1');                                   // 使用
        assertEquals("生命值已满", Client.waitPopup(10000));
        Client.key(Client.FIRE);
        Client.waitUntil(Client::popupClosed, 5000);

        // the tonic raises the role's health for good and one fewer is left
        int maxHp = Game.player.maxHp;
        closeTo("base");
        openBag();
        cursorTo(bagIndex("强身丹"));
        act('1');
        Client.waitUntil(() -> Game.player.maxHp == maxHp + 10, 10000);
        assertEquals(1, bagItem("强身丹").kind);
        Client.waitNoServerPopup(5000);

        // its details open on the server's text
        act('2');                                   // 详情
        Client.waitUntil(() -> Client.scriptGlobals("bag")[STATE] == 4, 10000);
        assertTrue(ItemScreen.title.contains("生命上限"));
        Client.key(Client.RIGHT_SOFT);
        Client.waitUntil(() -> Client.scriptGlobals("bag")[STATE] == 0, 5000);
        closeTo("base");

        // OK on an empty cell does nothing
        openBag();
        int items = Game.player.skillSlots.size();
        cursorTo(items + 1);
        Client.key(Client.LEFT_SOFT);
        Thread.sleep(500);
        assertEquals(0, Client.scriptGlobals("bag")[STATE]);
        assertEquals(0, Client.scriptGlobals("bag")[MENU]);
        assertEquals(items, Game.player.skillSlots.size());
        closeTo("base");

        // the pills go into the warehouse and come back
        openBag();
        int pills = bagItem("小还丹").kind;
        cursorTo(bagIndex("小还丹"));
        act('4');                                   // 仓库
        Thread.sleep(300);                          // the warehouse form opens on the bag tab;
        Client.key(Client.FIRE);                    // fire puts the cursor into the grid
        for (int i = 0; i < bagIndex("小还丹"); i++) {
            Client.key(Client.RIGHT);
        }
        act('1');                                   // 存入
        Client.waitUntil(() -> Game.player.itemSlots.size() == 1, 10000);
        assertNull(bagItem("小还丹"));
        assertEquals(pills, ((ItemInfo) Game.player.itemSlots.elementAt(0)).kind);
        Client.key(Client.FIRE);                    // the cursor off: right shows the warehouse
        Client.key(Client.RIGHT);
        act('1');                                   // 取出
        Client.waitUntil(() -> Game.player.itemSlots.isEmpty() && bagItem("小还丹") != null, 10000);
        assertEquals(pills, bagItem("小还丹").kind);
        closeTo("bag");
        assertEquals(0, Client.scriptGlobals("bag")[FORM]);
        closeTo("base");
    }

    @Test
    public void aMedicineShowsItsTextAndItsMenuFollowsTheArrows() throws Exception {
        openBag();
        cursorTo(bagIndex("小还丹"));
        TextBox text = (TextBox) Client.field(((MenuScreen) Client.scriptObject("bag", MenuScreen.class)).list, "nameBox");
        Client.waitUntil(() -> text.getText().contains("恢复50点生命"), 5000);

        // 使用 详情 丢弃 / 仓库: right, right, up (onto 仓库), left is 丢弃
        Client.key(Client.LEFT_SOFT);
        Client.waitUntil(() -> Client.scriptGlobals("bag")[MENU] != 0, 5000);
        Thread.sleep(200);
        for (int k : new int[] {Client.RIGHT, Client.RIGHT, Client.UP, Client.LEFT, Client.FIRE}) {
            Client.key(k);
        }
        assertTrue(Client.waitPopup(5000).startsWith("确定丢弃 小还丹"));
        Client.key(Client.FIRE);                    // 取消
        Client.waitUntil(Client::popupClosed, 5000);
        assertNotNull(bagItem("小还丹"));
        closeTo("base");
    }
}
