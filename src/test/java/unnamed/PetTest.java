package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The "pet" screen over the role's two pets: a pet's details come with the screen's own 46/1,
 * the other pet is made the one that follows the player, and a pet is let go after the question.
 */
public class PetTest extends StandInTest {
    static final int UP = -1;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int BACK = -7;


    @Test
    public void fetchDetailsChangeTheActivePetAndReleaseOne() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("keeper", "驯兽师");
        // the pet of the role's state (10/23), which follows it, and the one given on entering (46/3)
        Client.waitUntil(() -> Game.player.npcs.size() == 2, 5000);
        MapLayer fox = (MapLayer) Game.player.npcs.elementAt(0);
        MapLayer turtle = (MapLayer) Game.player.npcs.elementAt(1);
        assertEquals("小狐", fox.title);
        assertEquals("小龟", turtle.title);
        assertEquals(fox, Game.player.getBody());
        assertFalse(fox.hasExtra);

        // the info tab needs the details: the screen asks (46/1) and shows them once 46/2 is in
        Client.openScript("pet");
        Client.waitUntil(() -> Client.scriptObject("pet", PetMenuScreen.class) != null, 5000);
        PetMenuScreen screen = (PetMenuScreen) Client.scriptObject("pet", PetMenuScreen.class);
        assertEquals(fox.id, screen.getSelectedPetId());
        Client.key(RIGHT);
        Client.waitUntil(() -> Game.player.findNpc(fox.id).hasExtra && !PetMenuScreen.reloadPending, 10000);
        MapLayer details = Game.player.findNpc(fox.id);
        assertEquals(2, details.modeB);                  // free points
        assertEquals("扑咬", ((Tile) details.activeSkills.elementAt(0)).name);
        assertEquals("灵敏", ((Tile) details.passiveSkills.elementAt(0)).name);
        assertEquals("铜项链", ((EquipInfo) details.lookupTable.get(new Byte((byte) 21))).name);
        assertEquals(details, Game.player.getBody());
        // the skills tab shows the first skill's text, which the server sends for it (21/98)
        Client.key(RIGHT);
        Client.key(RIGHT);
        Client.waitUntil(() -> Tile.infoCache.get(new Integer(Tile.makeKey(9101, 1))) != null, 10000);

        // back on the roster, the other pet's 出战 makes it the one that follows (the HUD's)
        Client.key(LEFT);
        Client.key(LEFT);
        Client.key(LEFT);
        Client.waitUntil(() -> screen.getTab() == 0, 5000);
        Client.key(Client.DOWN);
        Client.waitUntil(() -> screen.getSelectedPetId() == turtle.id, 5000);
        Client.key(Client.LEFT_SOFT);
        Client.waitUntil(() -> Client.scriptGlobals("pet")[0] == 1, 5000);
        Client.key(Client.FIRE);
        assertEquals("宠物已出战", Client.waitPopup(10000));
        assertEquals(turtle.id, Game.player.getBody().id);
        Client.waitUntil(Client::popupClosed, 5000);

        // the pet that follows is not let go: the server's message shows
        assertEquals("出战的宠物不能放生，请先让它休息", release());
        assertEquals(2, Game.player.npcs.size());
        Client.key(Client.FIRE);
        Client.waitUntil(Client::popupClosed, 5000);

        // the first one is let go after the question
        Client.key(UP);
        Client.waitUntil(() -> screen.getSelectedPetId() == fox.id, 5000);
        assertEquals("宠物已放生", release());
        assertEquals(1, Game.player.npcs.size());
        assertEquals(null, Game.player.findNpc(fox.id));
        assertEquals(turtle.id, Game.player.getBody().id);
        Client.waitUntil(Client::popupClosed, 5000);
        Client.key(BACK);
        Client.waitView("base", 5000);
        assertNotNull(Game.player.getBody());
        assertTrue(Game.player.getBody().sprite != null);
    }

    /** The roster menu's 放生 on the pet under the cursor, 放生 on the question, and the answer's message. */
    static String release() throws Exception {
        // the script's state: back on the list (0) before the key, its menu (1) up after it
        Client.waitUntil(() -> Client.scriptGlobals("pet")[0] == 0, 5000);
        Client.key(Client.LEFT_SOFT);
        Client.waitUntil(() -> Client.scriptGlobals("pet")[0] == 1, 5000);
        Client.key(RIGHT);
        Client.key(Client.FIRE);
        String question = Client.waitPopup(5000);
        assertTrue(question.startsWith("确定要放生"));
        Client.key(LEFT);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> !Client.popupClosed() && !question.equals(Client.waitPopup(1000)), 10000);
        return Client.waitPopup(1000);
    }
}
