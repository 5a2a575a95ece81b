package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NPC talk and the village quest against the stand-in: the village head's dialog, taking the
 * quest, the quest log and the task panel, auto-path to the smith and stopping it, abandoning
 * the quest from the task list, walking back by the world map; then taking it again, walking by
 * the task list, reporting to the smith and handing it in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest extends StandInTest {
    static final int QUEST = 2001;
    static final int RIGHT = -4;
    static final int LEFT = -3;
    static final int RIGHT_SOFT = -7;
    /** Where auto-path takes the player for the quest's first step: beside the smith. */
    static final int TARGET_X = 224;
    static final int TARGET_Y = 208;


    @BeforeClass
    public static void enter() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("questor", "旅人");
    }

    /** The dialog is up: the quest's option, then OK on its page. */
    static void confirmQuest() throws Exception {
        Client.waitUntil(() -> Client.scriptObject("npctalk", OptionPanel.class) != null, 5000);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> Client.scriptObject("npctalk", LootPanel.class) != null, 5000);
        Client.key(Client.FIRE);
    }

    static boolean taskLine(String text) {
        for (int i = 0; i < QuestData.activeTasks.size(); i++) {
            if (text.equals(((Object[]) QuestData.activeTasks.elementAt(i))[1])) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_takeAQuestWalkStopAndAbandonIt() throws Exception {
        Client.hold(RIGHT, () -> Game.player.hostileTarget != null, 5000);
        assertEquals("村长", Game.player.hostileTarget.name);
        Client.key(Client.FIRE);
        Client.waitView("npctalk", 5000);
        confirmQuest();
        Client.waitUntil(() -> Game.player.findChatLine(QUEST) != null, 5000);
        assertEquals("初到新手村", Game.player.findChatLine(QUEST).title);
        Client.waitUntil(() -> taskLine("拜访【新手村】的【铁匠】"), 5000);

        // yes to auto-path, then the right soft key stops it on the way
        assertEquals("接受任务：初到新手村，是否自动寻路？", Client.waitGamePopup(5000));
        Client.key(Client.FIRE);
        Client.waitUntil(Game.player::isMoving, 5000);
        Client.key(RIGHT_SOFT);
        Client.waitUntil(() -> !Game.player.isMoving(), 10000);
        assertFalse(Game.player.posX == TARGET_X && Game.player.posY == TARGET_Y);

        // the task list (as the main menu opens it): the quest's menu, 放弃, yes
        UiManager.loadScript("tasklist");
        Client.waitView("tasklist", 5000);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> Client.scriptObject("tasklist", Menu.class) != null, 5000);
        Client.key(RIGHT);
        Client.key(RIGHT);
        Client.key(Client.FIRE);
        assertEquals("要放弃这个任务吗？\n ", Client.waitPopup(5000));
        Client.key(LEFT);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> Game.player.findChatLine(QUEST) == null, 5000);
        Client.key(RIGHT_SOFT);
        Client.waitUntil(() -> "base".equals(Client.top().name), 5000);

        // the world map: the player's place, its NPCs, the first (the head): walked to and talked to
        Client.key('7');
        Client.waitView("worldmap", 5000);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> Client.scriptObject("worldmap", Menu.class) != null, 5000);
        Client.key(Client.FIRE);
        Client.waitView("npctalk", 10000);
        assertEquals("村长", Game.player.hostileTarget.name);
    }

    @Test
    public void b_takeItAgainReportToTheSmithAndHandItIn() throws Exception {
        confirmQuest();
        assertEquals("接受任务：初到新手村，是否自动寻路？", Client.waitGamePopup(5000));
        Client.key(RIGHT);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> UiManager.popup == null, 5000);

        // 寻路 from the task list: auto-path to the smith, who is talked to on arrival
        UiManager.loadScript("tasklist");
        Client.waitView("tasklist", 5000);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> Client.scriptObject("tasklist", Menu.class) != null, 5000);
        Client.key(Client.FIRE);
        Client.waitView("npctalk", 15000);
        assertEquals(TARGET_X, Game.player.posX);
        assertEquals(TARGET_Y, Game.player.posY);
        assertEquals("铁匠", Game.player.hostileTarget.name);
        confirmQuest();
        Client.waitUntil(() -> Game.player.findChatLine(QUEST).state == 3, 5000);

        // the step is done: yes to auto-path back to the head, then hand it in
        assertEquals("完成任务：<cff9900>初到新手村</c>，是否自动寻路？", Client.waitGamePopup(5000));
        Client.key(Client.FIRE);
        Client.waitView("npctalk", 15000);
        assertEquals("村长", Game.player.hostileTarget.name);
        confirmQuest();
        Client.waitUntil(() -> Game.player.findChatLine(QUEST) == null, 5000);
        assertEquals("完成任务：初到新手村，获得经验 100", Client.waitGamePopup(5000));
        assertNull(Game.player.findChatLine(QUEST));
    }
}
