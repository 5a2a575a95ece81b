package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The login script against the game server stand-in: a wrong password shows the server's text, the right one logs in. */
public class LoginTest extends StandInTest {
    @Test
    public void wrongPasswordShowsTheServersTextAndTheRightOneLogsIn() throws Exception {
        Client.start(server.httpPort);
        Client.key(Client.FIRE);
        Client.login("tester", "secret");
        assertEquals("登录成功", Client.waitPopup(20000));

        // drop the session and log in again with a wrong password, then the right one
        AppState.startSession(false);
        Client.login("tester", "wrong");
        assertEquals("密码错误", Client.waitPopup(20000));
        Client.key(Client.FIRE);
        Client.login("tester", "secret");
        assertEquals("登录成功", Client.waitPopup(20000));
    }
}
