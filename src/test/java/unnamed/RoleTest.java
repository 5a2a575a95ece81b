package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GameServer;

/** A new account creates a role on the role screen, sees it listed, and enters the world with it. */
public class RoleTest {
    static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer(0, 0, false);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void createARoleAndEnterTheWorld() throws Exception {
        Client.start(server.httpPort);
        Client.key(Client.FIRE);
        Client.login("newcomer", "pw");
        assertEquals("登录成功", Client.waitPopup(20000));

        // fire on the first, empty place opens the new role; down to the name line and type it
        Client.waitUntil(() -> Client.scriptObject("login", CreateRoleScreen.class) != null, 10000);
        Client.key(Client.FIRE);
        for (int i = 0; i < 3; i++) {
            Client.key(Client.DOWN);
        }
        Client.key(Client.FIRE);
        Form name = Client.waitForm(5000);
        Client.fill(name, new String[] {"勇者"});
        Client.command(name, Command.OK);
        Client.waitUntil(() -> GameScreen.display.getCurrent() == GameScreen.instance, 5000);
        Client.key(Client.LEFT_SOFT);
        assertEquals("角色创建成功", Client.waitPopup(10000));
        Client.waitUntil(Client::popupClosed, 10000);

        // the new role is listed and selected: fire enters the world with it
        Client.waitUntil(() -> ((java.util.Vector) Client.field(
                Client.scriptObject("login", CreateRoleScreen.class), "roles")).size() == 1, 5000);
        Thread.sleep(300);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> BattleUi.battleActive && UiManager.getScreen().size() == 1, 20000);
        assertEquals("勇者", Game.player.name);
        assertEquals(1, Game.player.level);
        assertTrue(Game.player.maxHp > 0 && Game.player.hp == Game.player.maxHp);
        assertEquals("base", Client.top().name);
    }
}
