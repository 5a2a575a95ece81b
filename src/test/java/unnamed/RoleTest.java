package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new account creates a role on the role screen, sees it listed, and enters the world with it. */
public class RoleTest extends StandInTest {
    @Test
    public void createARoleAndEnterTheWorld() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("newcomer", "勇者");
        assertEquals("勇者", Game.player.name);
        assertEquals(1, Game.player.level);
        assertTrue(Game.player.maxHp > 0 && Game.player.hp == Game.player.maxHp);
        assertEquals("base", Client.top().name);
    }
}
