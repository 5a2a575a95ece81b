package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import standin.WorldArea;

/**
 * The world: the map and its NPCs, walking with the direction keys, the position the stand-in keeps, and the NPCs the
 * server hides, shows, removes and adds.
 */
public class WorldTest extends StandInTest {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int RIGHT = -4;
    static final String ACCOUNT = "walker";

    @BeforeClass
    public static void enter() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld(ACCOUNT, "行者");
    }

    @Test
    public void walkAndEnterAgainWhereThePlayerStood() throws Exception {
        assertEquals(30, BattleUi.mapColumns);
        assertNotNull(BattleUi.findMonster(900001));
        assertEquals("铁匠", BattleUi.findMonster(900002).name);

        // up against the map's top row, which is blocked: the foot stops 10 pixels into the row below it
        Client.hold(UP, 2000);
        assertEquals(26, Game.player.posY);
        // down and to the right: the camera follows
        Client.hold(DOWN, 1000);
        assertTrue(Game.player.posY > 60);
        int cameraX = BattleUi.cameraX;
        int x = Game.player.posX;
        Client.hold(RIGHT, 1200);
        assertTrue(Game.player.posX > x + 48);
        assertTrue(BattleUi.cameraX > cameraX);

        // the last position update has gone out (GameScreen.tickTimer, 21/92)
        Client.waitUntil(() -> Game.player.lastPosX == Game.player.posX && Game.player.lastPosY == Game.player.posY, 15000);
        int cellX = Game.player.posX >> 4;
        int cellY = Game.player.posY >> 4;
        Thread.sleep(500);

        // back to the login from the main menu ('1'; 重新登录 is entry 16: row 5, column 1), and in again
        Client.key(49);
        Client.waitView("mainmenu", 5000);
        for (int i = 0; i < 5; i++) {
            Client.key(DOWN);
        }
        Client.key(RIGHT);
        Client.key(Client.FIRE);
        Client.enterAgain(ACCOUNT);
        assertEquals(cellX << 4, Game.player.posX);
        assertEquals(cellY << 4, Game.player.posY);
    }

    @Test
    public void theServerHidesShowsRemovesAndAddsNpcs() throws Exception {
        // the blacksmith walks its path (it may rest a while at each end)
        Monster smith = BattleUi.findMonster(900002);
        int smithX = smith.posX;
        Client.waitUntil(() -> smith.posX != smithX, 20000);

        Monster chief = BattleUi.findMonster(900001);
        WorldArea.hideNpc(server, 900001);
        Client.waitUntil(() -> !chief.visible, 5000);
        Client.waitUntil(() -> !drawn(chief), 1000);
        WorldArea.showNpc(server, 900001);
        Client.waitUntil(() -> chief.visible && drawn(chief), 5000);

        WorldArea.addNpc(server, 900003, "商人", 7, 8);
        Client.waitUntil(() -> BattleUi.findMonster(900003) != null, 5000);
        Monster trader = BattleUi.findMonster(900003);
        assertEquals("商人", trader.name);
        assertEquals(7 << 4, trader.posX);
        assertEquals(9 << 4, trader.posY);
        WorldArea.removeNpc(server, 900003);
        Client.waitUntil(() -> BattleUi.findMonster(900003) == null, 5000);
        assertFalse(drawn(trader));
        assertNull(BattleUi.findMonster(900003));
    }

    /** Whether the world draws the actor this frame (BattleUi's list of actors by foot line). */
    static boolean drawn(GameActor actor) throws Exception {
        java.lang.reflect.Field f = BattleUi.class.getDeclaredField("drawList");
        f.setAccessible(true);
        return ((Vector) f.get(null)).contains(actor);
    }
}
