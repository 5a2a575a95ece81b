package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import com.melmelix.crown.CrownMIDlet;
import standin.WorldArea;

/**
 * In the world: the main menu from the hotkeys, the settings screen, quitting, and the settings after the MIDlet
 * starts again; the server's pop-ups.
 */
public class MainMenuTest extends StandInTest {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int RIGHT = -4;
    static final int RIGHT_SOFT = -7;
    static final int KEY_1 = 49;
    static final String ACCOUNT = "settler";

    @BeforeClass
    public static void enter() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld(ACCOUNT, "定居者");
    }

    @Test
    public void mainMenuSettingsQuitAndStartAgain() throws Exception {
        // '1' opens the main menu over the world, back closes it; the left soft key opens it too
        Client.key(KEY_1);
        Client.waitView("mainmenu", 5000);
        assertNotNull(Client.scriptObject("mainmenu", Menu.class));
        assertTrue("the world shows under the menu", UiManager.isIdle());
        Client.key(RIGHT_SOFT);
        Client.waitView("base", 5000);
        Client.key(Client.LEFT_SOFT);
        Client.waitView("mainmenu", 5000);

        // 设置 is entry 15 (row 5, column 0)
        for (int i = 0; i < 5; i++) {
            Client.key(DOWN);
        }
        Client.key(Client.FIRE);
        Client.waitView("settings", 5000);
        assertTrue("the player's name is shown", label() != 0);
        // fire puts the row cursor on: 画面效果 (row 0) to low, 自己名字 (row 2) to off; the left soft key saves
        Client.key(Client.FIRE);
        Client.key(RIGHT);
        Client.key(DOWN);
        Client.key(DOWN);
        Client.key(RIGHT);
        Client.key(Client.LEFT_SOFT);
        Client.waitView("base", 5000);
        assertEquals(1, BattleUi.settings[8]);
        assertEquals(1, BattleUi.displayQuality);
        assertEquals("the player's name is hidden", 0, label());

        // quit (entry 17: row 5, column 2): the loop ends and the MIDlet saves its settings
        Client.key(KEY_1);
        Client.waitView("mainmenu", 5000);
        for (int i = 0; i < 5; i++) {
            Client.key(DOWN);
        }
        Client.key(RIGHT);
        Client.key(RIGHT);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> CrownMIDlet.instance == null, 5000);
        assertEquals(1, Callback.readRecord("CROWN_OTHER_SETTING")[8]);
        assertEquals(1, Callback.readRecord("CROWN_DISPLAY_QUANLIT")[0]);

        // start again in this JVM, whose record store is kept: the settings are read back at the start. A new
        // start on a phone begins with fresh classes; here the statics that the start reads or sets are put back
        // as a fresh class has them.
        Field layoutReady = GameScreen.class.getDeclaredField("layoutReady");
        layoutReady.setAccessible(true);
        layoutReady.set(null, false);
        BattleUi.settings = null;
        BattleUi.displayQuality = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Client.waitView("logo", 20000);
        Client.waitUntil(() -> BattleUi.settings != null, 5000);
        assertEquals(1, BattleUi.settings[8]);
        assertEquals(1, BattleUi.displayQuality);
        // and in the world again the server's copy (10/23) agrees
        Client.key(Client.FIRE);
        Client.enterAgain(ACCOUNT);
        assertEquals(1, BattleUi.settings[8]);
        assertEquals(0, label());
    }

    @Test
    public void theServersPopUpsShow() throws Exception {
        WorldArea.notice(server, "公告", "服务器将于十分钟后维护", 0, 0);
        Client.waitUntil(() -> UiManager.popup != null && "服务器将于十分钟后维护".equals(UiManager.popup.title), 5000);
        Client.key(RIGHT_SOFT);
        Client.waitUntil(() -> UiManager.popup == null, 5000);
        WorldArea.effect(server, "攻击力提高了");
        Client.waitUntil(() -> UiManager.popup != null && "攻击力提高了".equals(UiManager.popup.title), 5000);
        WorldArea.tip(server, 2, "欢迎来到新手村");
        Client.waitUntil(() -> GameScreen.overlay.isPressed(), 5000);
        // a key closes the pop-up and the tip
        Client.key(RIGHT_SOFT);
        Client.waitUntil(() -> UiManager.popup == null && !GameScreen.overlay.isPressed(), 5000);
    }

    /** What the player's name label takes up over the head: 0 when it is hidden. */
    static int label() {
        Graphics g = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
        return Game.player.paintLabel(g, 0, true);
    }
}
