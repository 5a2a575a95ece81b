package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/**
 * Crafting against the stand-in: a recipe without its materials is refused with the server's
 * message; one with them takes the materials and gold and puts the item in the bag.
 */
public class CraftTest extends StandInTest {
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int BACK = -7;

    static int count(String name) {
        Vector bag = Game.player.skillSlots;
        for (int i = 0; i < bag.size(); i++) {
            ItemInfo item = (ItemInfo) bag.elementAt(i);
            if (item.name.equals(name)) {
                return item.kind;
            }
        }
        return 0;
    }

    @Test
    public void craftAnItem() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("smith", "工匠");
        Client.waitUntil(() -> count("铁矿石") == 3, 5000);
        int gold = Game.player.gold;

        Client.openScript("craft");
        Client.waitUntil(() -> Client.scriptObject("craft", CraftScreen.class) != null, 5000);
        CraftScreen screen = (CraftScreen) Client.scriptObject("craft", CraftScreen.class);
        // it opens on armour: the leather armour wants hides the bag has none of
        Client.waitUntil(() -> screen.itemNames != null && screen.itemNames.length == 1, 10000);
        assertEquals("皮甲", screen.getItemName());
        Client.key(Client.LEFT_SOFT);
        assertEquals("材料不足：兽皮 0/3", Client.waitPopup(10000));
        Client.key(Client.FIRE);
        Client.waitUntil(Client::popupClosed, 5000);

        // trinkets: the ring and the potion
        Client.key(RIGHT);
        Client.waitUntil(() -> screen.itemNames != null && screen.itemNames.length == 2
                && "回复药水".equals(screen.itemNames[1]), 10000);
        Client.key(LEFT);
        Client.waitUntil(() -> "皮甲".equals(screen.getItemName()), 10000);

        // weapons: the sword's materials, then the sword made
        Client.key(LEFT);
        Client.waitUntil(() -> "铁剑".equals(screen.getItemName()), 10000);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> Client.field(Client.scriptObject("craft", CraftScreen.class), "materialNames") != null, 10000);
        CraftScreen materials = (CraftScreen) Client.scriptObject("craft", CraftScreen.class);
        assertEquals("铁剑", Client.field(materials, "title"));
        assertEquals(3, ((byte[]) Client.field(materials, "materialOwned"))[0]);
        // the screen's own "please wait" goes by itself, then Back goes back to the recipes
        Client.waitUntil(() -> UiManager.popup == null, 5000);
        Client.key(BACK);
        Client.waitUntil(() -> Client.scriptObject("craft", CraftScreen.class) == screen, 5000);

        Client.key(Client.LEFT_SOFT);
        assertEquals("锻造成功，获得铁剑", Client.waitPopup(10000));
        assertEquals(1, count("铁剑"));
        assertEquals(1, count("铁矿石"));
        assertEquals(1, count("木材"));
        assertEquals(gold - 100, Game.player.gold);
        // the recipes come again (the screen's "please wait" goes when they are in)
        Client.waitUntil(() -> UiManager.popup == null, 5000);
        Client.key(Client.FIRE);
        Client.waitUntil(Client::popupClosed, 5000);

        // not enough ore for a second one
        Client.waitUntil(() -> !screen.isCraftable(), 10000);
        Client.key(Client.LEFT_SOFT);
        assertEquals("材料不足：铁矿石 1/2", Client.waitPopup(10000));
        Client.key(Client.FIRE);
        Client.key(BACK);
        Client.waitUntil(() -> Client.top().name.equals("base"), 5000);
        assertNull(Client.scriptObject("craft", CraftScreen.class));
    }
}
