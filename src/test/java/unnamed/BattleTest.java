package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Battle;
/**
 * The player walks into the stand-in's hostile monster, which catches it and opens the battle;
 * the player flees, meets it again, has an item refused by the server, spends its qi on skills
 * until the battle code refuses one, and attacks until the monster falls; then meets the fresh
 * one, takes a medicine and flees, and after logging in again meets it once more.
 */
public class BattleTest extends StandInTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** The battle script's globals: its state and the menu's cursor; the state of the command menu. */
    static final int STATE = 0, CURSOR = 10, COMMAND = 2;


    /**
     * Walks into the monster: left or right to its column, then up or down until it has caught
     * the player and the command menu is up; the key held down till then has not moved the cursor.
     */
    static void meet(Monster monster) throws Exception {
        Client.waitUntil(() -> Game.player.maxChatLines == 0, 10000);
        if (Game.player.posX < monster.posX - 8) {
            Client.hold(RIGHT, () -> Game.player.posX >= monster.posX - 8, 15000);
        } else if (Game.player.posX > monster.posX + 8) {
            Client.hold(LEFT, () -> Game.player.posX <= monster.posX + 8, 15000);
        }
        int key = Game.player.posY < monster.posY ? DOWN : UP;
        GameScreen.instance.keyPressed(key);
        menu();
        Thread.sleep(300);
        GameScreen.instance.keyReleased(key);
        assertEquals(0, Client.scriptGlobals("battle")[CURSOR]);
        assertEquals(monster.id, BattleManager.teamD[0].id);
    }

    /** The battle script's state, -1 when the battle view is not on top. */
    static int state() throws Exception {
        ViewManager top = Client.top();
        if (top == null || !"battle".equals(top.name)) {
            return -1;
        }
        return ((int[]) Client.field(Client.field(top, "dispatcher"), "globals"))[STATE];
    }

    /** Waits for the battle script's command menu. */
    static void menu() throws Exception {
        Client.waitUntil(() -> state() == COMMAND, 20000);
    }

    /** From the menu: the entry `entry` places down, then fire, and fire again on the first enemy. */
    static void command(int entry) throws Exception {
        menu();
        for (int i = 0; i < entry; i++) {
            Client.key(DOWN);
        }
        Client.key(Client.FIRE);
        Client.key(Client.FIRE);
    }

    static void backOnTheMap() throws Exception {
        Client.waitUntil(() -> BattleManager.battleId == -1 && UiManager.getScreen().size() == 1
                && "base".equals(Client.top().name), 20000);
        assertTrue(!Game.player.inWorldSpace && !BattleUi.shown);
    }

    @Test
    public void fightTheMonsterToItsEnd() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("fighter", "斗士");
        Client.waitUntil(() -> BattleUi.findMonster(Battle.MONSTER_ID) != null, 10000);
        Monster monster = BattleUi.findMonster(Battle.MONSTER_ID);
        meet(monster);
        assertEquals(40, BattleManager.teamD[0].getCurrentHp());
        assertTrue(Game.player.inWorldSpace && BattleManager.teamA[0].inWorldSpace);
        int hp = Game.player.hp;

        // flee: the battle ends, back on the map with the base view alone, the monster still there
        command(3);
        backOnTheMap();
        assertNotNull(BattleUi.findMonster(Battle.MONSTER_ID));

        // after the rest, into it again
        meet(monster);

        // a medicine the server's bag doesn't hold, first in the client's bag: the server refuses
        // it, the message shows and the menu comes back
        ItemInfo medicine = new ItemInfo();
        medicine.quality = 1;
        medicine.extraKind = 1;
        medicine.name = "金创药";
        Game.player.skillSlots.insertElementAt(medicine, 0);
        Client.key(DOWN);
        Client.key(DOWN);
        Client.key(Client.FIRE);
        Client.key(Client.FIRE);
        assertEquals("背包里没有这件物品", Client.waitPopup(5000));
        Client.key(Client.FIRE);
        Game.player.skillSlots.removeElement(medicine);

        // two skills spend 40 of the 50 qi and hurt the monster; the third is refused, and says why
        int mp = Game.player.mp;
        command(1);
        Client.waitUntil(() -> BattleManager.teamD[0].getCurrentHp() < 40, 10000);
        command(1);
        menu();
        assertEquals(mp - 2 * Battle.SKILL_COST, Game.player.mp);
        Client.key(DOWN);
        Client.key(Client.FIRE);
        assertEquals("气数不足", Client.waitPopup(5000));
        Client.key(Client.FIRE);
        menu();
        Client.key(UP);

        // attacks until it falls: the battle ends with the experience gained, and the monster is gone
        while (true) {
            Client.waitUntil(() -> BattleManager.battleId == -1 || state() == COMMAND, 20000);
            if (BattleManager.battleId == -1) {
                break;
            }
            Client.key(Client.FIRE);
            Client.key(Client.FIRE);
            Client.waitUntil(() -> BattleManager.battleId == -1 || state() != COMMAND, 10000);
        }
        backOnTheMap();
        Client.waitUntil(() -> Game.player.xp == Battle.MONSTER_EXP, 10000);
        assertTrue(Game.player.hp < hp);
        assertNull(BattleManager.currentScene);

        // a fresh monster stands in place of the fallen one: into it, a 小还丹 heals and leaves the
        // bag at once, and away
        Client.waitUntil(() -> BattleUi.findMonster(Battle.MONSTER_ID) != null
                && BattleUi.findMonster(Battle.MONSTER_ID) != monster, 10000);
        meet(BattleUi.findMonster(Battle.MONSTER_ID));
        int before = BattleManager.teamA[0].getCurrentHp();
        int pills = StallTest.inBag("小还丹");
        command(2);
        Client.waitUntil(() -> BattleManager.teamA[0].getCurrentHp() > before, 10000);
        Client.waitUntil(() -> StallTest.inBag("小还丹") == pills - 1, 5000);
        assertTrue(BattleManager.battleId != -1);
        command(3);
        backOnTheMap();

        // logged in again from the main menu ('1'; 重新登录 is row 5, column 1), the monster meets the player again
        Client.key('1');
        Client.waitView("mainmenu", 5000);
        for (int i = 0; i < 5; i++) {
            Client.key(DOWN);
        }
        Client.key(RIGHT);
        Client.key(Client.FIRE);
        Client.enterAgain("fighter");
        Client.waitUntil(() -> BattleUi.findMonster(Battle.MONSTER_ID) != null, 10000);
        meet(BattleUi.findMonster(Battle.MONSTER_ID));
    }
}
