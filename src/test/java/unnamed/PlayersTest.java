package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Two players on the stand-in: the MIDlet's and one over a socket. The MIDlet's player sees the
 * other next to it (in the nearby list beside an NPC), opens its menu, views its worn items, forms
 * a team with it both ways (a member's team list holds the leader), leaves, adds it as a friend,
 * opens a whisper to it from the friend list and removes it again; refused requests show the stand-in's message.
 */
public class PlayersTest extends StandInTest {
    static final int RIGHT = -4;
    static final int LEFT = -3;
    static final int BACK = -7;


    static Packet packet(int type, int subtype) {
        return new Packet((byte) type, (byte) subtype);
    }

    /** Fire next to the other player opens its menu; a digit picks an entry. */
    static void pick(char digit) throws Exception {
        Client.openPlayerMenu();
        Client.key(digit);
    }

    /** The message popup of the top view, then the view under it once the popup has gone. */
    static String message(String viewAfter) throws Exception {
        String text = Client.waitPopup(10000);
        Client.waitUntil(Client::popupClosed, 10000);
        Client.waitView(viewAfter, 10000);
        return text;
    }

    /** The other player walks to where the player stands (its position update), into its reach. */
    static void meet(SocketPeer peer, Person mate) throws Exception {
        Packet walk = packet(21, 92);
        walk.writeInt(0);
        walk.writeInt(Game.player.posX);
        walk.writeInt(Game.player.posY);
        walk.writeByte((byte) 0);
        peer.send(walk);
        Client.waitUntil(() -> Game.player.focusTarget == mate, 10000);
    }

    @Test
    public void playersMeetTeamUpAndMakeFriends() throws Exception {
        Client.start(server.httpPort);
        Client.enterWorld("hero", "勇者");
        SocketPeer peer = new SocketPeer(server.socketPort);
        peer.enterWorld("mate", "伙伴");

        // the other player stands next to the player: the nearest one is the one fire is about
        Client.waitUntil(() -> BattleUi.findPerson(peer.roleId) != null, 10000);
        Person mate = BattleUi.findPerson(peer.roleId);
        assertEquals("伙伴", mate.name);
        Client.waitUntil(() -> Game.player.focusTarget == mate, 5000);

        // beside an NPC too, fire lists both nearby: the NPC first, the other player under it
        Client.hold(RIGHT, () -> Game.player.hostileTarget != null, 5000);
        meet(peer, mate);
        Client.pressUntil(Client.FIRE, () -> BattleUi.popupBanner instanceof PlayerSelectMenu, 5000);
        Client.key(Client.DOWN);
        Client.key(Client.FIRE);
        Client.waitUntil(() -> Client.scriptObject("playermenu", Menu.class) != null, 5000);
        assertTrue(Game.player.pendingTarget == mate);

        // view: the piece it wears (the sword, third in a new role's bag, in cell 6) under the cursor
        // of the 装备 tab, details on OK
        Packet wear = packet(21, 121);
        wear.writeInt(3);
        peer.await(10, 24, peer.send(wear), 5000);
        Client.key('1');
        Client.waitView("netplayerinfo", 10000);
        PlayerInfoScreen info = (PlayerInfoScreen) Client.scriptObject("netplayerinfo", PlayerInfoScreen.class);
        assertNotNull(info);
        Client.key(RIGHT);
        Client.key(Client.FIRE);
        Client.key(Client.DOWN);
        Client.key(RIGHT);
        Client.key(RIGHT);
        Client.waitUntil(() -> info.getSelectedItem() != null, 5000);
        assertEquals("铁剑", info.getSelectedItem().name);
        Client.key(Client.LEFT_SOFT);
        Client.waitUntil(() -> Client.scriptObject("netplayerinfo", ItemScreen.class) != null, 5000);
        assertTrue(ItemScreen.title.startsWith("铁剑"));
        Client.key(BACK);
        Client.key(BACK);
        Client.waitView("base", 5000);
        Client.hold(LEFT, () -> Game.player.hostileTarget == null, 5000);
        meet(peer, mate);

        // team: the player invites, the other says yes; both see the team with the player leading
        pick('3');
        assertEquals("已向伙伴发出组队邀请", message("base"));
        Packet asked = peer.await(20, 111, -1, 5000);
        int askId = asked.readInt();
        assertEquals("勇者邀请你加入队伍", asked.readString());
        Packet yes = packet(20, 112);
        yes.writeInt(askId);
        yes.writeBoolean(true);
        peer.request(yes);
        Packet team = peer.await(32, 15, -1, 5000);
        team.readByte();
        team.readInt();
        assertEquals(Game.player.id, team.readIntArray()[0]);
        Client.waitUntil(() -> Game.slotList.hasCurrent(), 5000);
        assertTrue(Game.slotList.current == Game.player);
        assertTrue(Game.slotList.activeItems.contains(mate));

        // leaving it: the team is gone on both sides
        pick('7');
        assertEquals("你已离开队伍", message("base"));
        assertTrue(!Game.slotList.hasCurrent());
        assertEquals(1, peer.await(32, 7, -1, 5000).readByte());

        // the other way: the other player invites, the player answers yes in the base view's popup
        Packet invite = packet(32, 40);
        invite.writeInt(Game.player.id);
        assertTrue(!peer.request(invite).isFlagged());
        assertTrue(Client.waitPopup(5000).startsWith("伙伴邀请你加入队伍"));
        Client.key(LEFT);
        Client.key(Client.LEFT_SOFT);
        Client.waitUntil(() -> Game.slotList.hasCurrent() && Game.slotList.current == mate, 5000);
        assertEquals(1, Game.player.layer);

        // the leader walks off, away from the NPCs (its position update): the player follows it
        int startX = Game.player.posX;
        Packet walk = packet(21, 92);
        walk.writeInt(0);
        walk.writeInt(startX - 64);
        walk.writeInt(Game.player.posY);
        walk.writeByte((byte) 0);
        peer.send(walk);
        Client.waitUntil(() -> mate.posX < startX - 32 && Game.player.posX < startX - 16, 10000);
        // the player's team list (队伍, '*' in the main menu) holds the leader
        Client.key(Client.LEFT_SOFT);
        Client.waitView("mainmenu", 5000);
        Client.key('*');
        Client.waitUntil(() -> BattleUi.popupBanner instanceof PlayerSelectMenu, 5000);
        assertTrue(((GameActor[]) Client.field(BattleUi.popupBanner, "items"))[0] == mate);
        Client.key(BACK);
        Client.waitUntil(() -> BattleUi.popupBanner == null, 5000);

        // the leader picks the player in its team list: the player is out of the team
        Packet out = packet(32, 19);
        out.writeInt(Game.player.id);
        assertTrue(!peer.request(out).isFlagged());
        Client.waitUntil(() -> !Game.slotList.hasCurrent(), 5000);

        // friends: added from the player's menu, listed, removed from the friend screen
        pick('5');
        assertEquals("已将伙伴加为好友", message("base"));
        assertEquals("伙伴", Game.player.findQuest(peer.roleId).name);
        UiManager.loadScript("friends");
        Client.waitView("friends", 5000);
        // 私聊 there: a whisper form to the friend
        Client.pressUntil(Client.LEFT_SOFT, () -> Client.scriptObject("friends", Menu.class) != null, 5000);
        Client.key('1');
        Form chat = Client.waitForm(5000);
        assertEquals("伙伴", ((TextField) chat.get(1)).getString());
        Client.command(chat, Command.BACK);
        Client.pressUntil(Client.LEFT_SOFT, () -> Client.scriptObject("friends", Menu.class) != null, 5000);
        Client.key('2');
        Client.waitPopup(5000);
        Client.key(LEFT);
        Client.key(Client.LEFT_SOFT);
        assertEquals("已删除好友伙伴", message("friends"));
        assertTrue(Game.player.findQuest(peer.roleId) == null);

        // refused: a name nobody has, from the friend screen's form
        Client.pressUntil(Client.LEFT_SOFT, () -> Client.scriptObject("friends", Menu.class) != null, 5000);
        Client.key('1');
        Form form = Client.waitForm(5000);
        Client.fill(form, new String[] {"无名氏"});
        Client.command(form, Command.OK);
        assertEquals("没有这个玩家", message("friends"));
        Client.key(BACK);
        Client.waitView("base", 5000);

        // refused: inviting oneself, and a player who is not there
        Game.player.pendingTarget = Game.player;
        UiManager.loadScript("playermenu");
        Client.waitView("playermenu", 5000);
        Client.waitUntil(() -> Client.scriptObject("playermenu", Menu.class) != null, 5000);
        Client.key('3');
        assertEquals("不能邀请自己", message("base"));
        peer.close();
        Client.waitUntil(() -> BattleUi.findPerson(peer.roleId) == null, 5000);
        Game.player.pendingTarget = mate;
        UiManager.loadScript("playermenu");
        Client.waitView("playermenu", 5000);
        Client.waitUntil(() -> Client.scriptObject("playermenu", Menu.class) != null, 5000);
        Client.key('3');
        assertEquals("该玩家不在线", message("base"));
    }
}
