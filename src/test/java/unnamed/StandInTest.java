package unnamed;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.GameServer;

/** Base of the tests that run the client against the game server stand-in, started on free ports. */
public abstract class StandInTest {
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
}
