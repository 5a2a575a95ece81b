package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player info screen against the stand-in: a title turned on, free points given to an
 * attribute (no more than there are) and sent; then the skill tree: a skill's description, and
 * learning it adds it to the skill list.
 */
public class PlayerInfoTest extends StandInTest {
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int BACK = -7;
    static final int POUND = 35;

    @BeforeClass
    public static void enter() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("sage", "贤者");
    }

    @Test
    public void titleAndPoints() throws Exception {
        Client.openScript("playerinfo");
        Client.waitUntil(() -> Client.scriptObject("playerinfo", AttributeScreen.class) != null, 5000);
        AttributeScreen screen = (AttributeScreen) Client.scriptObject("playerinfo", AttributeScreen.class);
        int free = Game.player.freePoints;
        int strength = Game.player.strength;
        assertTrue(free > 0);

        // the titles tab: OK turns the first title on
        Client.key(LEFT);
        Client.key(LEFT);
        assertEquals(2, screen.getSelectedTab());
        StatusRecord title = (StatusRecord) Game.player.mailBox.elementAt(0);
        assertFalse(title.enabled);
        Client.key(Client.LEFT_SOFT);
        assertTrue(title.enabled);

        // the points tab: fire to edit, right gives strength a point per press, never more than the free points
        Client.key(RIGHT);
        assertEquals(3, screen.getSelectedTab());
        Client.key(Client.FIRE);
        for (int i = 0; i < free + 2; i++) {
            Client.key(RIGHT);
        }
        assertEquals(0, screen.getRemainingPoints());
        assertEquals(strength + free, screen.getBaseAttributes()[0]);
        Client.key(Client.LEFT_SOFT);
        Client.waitUntil(() -> Game.player.freePoints == 0, 10000);
        assertEquals(strength + free, Game.player.strength);
        // the state the server sent again keeps the title on
        assertTrue(((StatusRecord) Game.player.mailBox.elementAt(0)).enabled);

        Client.key(BACK);
        Client.waitUntil(() -> Client.top().name.equals("base"), 5000);
    }

    @Test
    public void learnASkill() throws Exception {
        Client.openScript("learnskill");
        Client.waitUntil(() -> Client.scriptObject("learnskill", ScrollGrid.class) != null, 5000);
        ScrollGrid tree = (ScrollGrid) Client.scriptObject("learnskill", ScrollGrid.class);
        // the pointer starts on the tree's first skill: its text comes from the server
        int first = Game.player.loadSkillIds(Game.player.classId, 1)[0];
        Client.waitUntil(() -> Tile.infoCache.get(new Integer(Tile.makeKey(first, 1))) != null, 10000);
        assertTrue(((String) Tile.infoCache.get(new Integer(Tile.makeKey(first, 1)))).startsWith(Game.player.loadSkillNames(Game.player.classId)[0]));
        assertEquals(0, Game.player.petData.size());

        Client.key(Client.LEFT_SOFT);
        assertEquals("学会了" + Game.player.loadSkillNames(Game.player.classId)[0], Client.waitPopup(10000));
        assertEquals(1, Game.player.petData.size());
        assertEquals(first, ((Tile) Game.player.petData.elementAt(0)).skillId);
        Client.key(Client.FIRE);
        Client.waitUntil(Client::popupClosed, 5000);

        // a skill of the second row needs a higher level: the server's message
        Client.key(Client.DOWN);
        assertEquals(1, tree.getCursorRow());
        Client.key(Client.LEFT_SOFT);
        assertEquals("需要人物等级6", Client.waitPopup(10000));
        assertEquals(1, Game.player.petData.size());
        Client.key(Client.FIRE);
        Client.waitUntil(Client::popupClosed, 5000);

        // the list holds the learnt skill
        Client.key(POUND);
        MenuScreen list = (MenuScreen) Client.scriptObject("learnskill", MenuScreen.class);
        Client.waitUntil(() -> list != null && list.pressed, 5000);
        Object rows = ((java.util.Hashtable) Client.field(Client.field(list, "mainList"), "itemMap")).get("名称");
        assertEquals(1, ((Object[]) Client.field(rows, "values")).length);

        // back to the tree, and back out
        Client.key(BACK);
        Client.key(BACK);
        Client.waitUntil(() -> Client.top().name.equals("base"), 5000);
    }
}
