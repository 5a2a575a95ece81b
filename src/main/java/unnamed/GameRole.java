/*
 * Holds the local player's character: its stats, its skill, item, quest, mail, pet and NPC lists,
 * its equipment looks, and its movement on the tile map. readState parses the full server
 * snapshot, rebuilds every list and look in a fixed order, and ends by building the sprite with
 * createSprite. Each frame, tick finds the nearest person and visible monster and rotates the text
 * above the head. handleInput turns key flags into a direction for updateMove, and onIdle steps
 * the actor through findWalkablePath. moveTo starts automatic pathing through PathNavigator and
 * BattleUi.itemTable. The skill-map loaders all parse the same "/skillmap_" resource layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Fills in the GameActor fields it inherits (posX, posY, layer, flags, sprite, mountLook, the
 * style and fx bytes) from server data, and keeps the player-only state in the fields below.
 */
public class GameRole extends GameActor {

  public static byte[] cooldowns = new byte[13];

  public static boolean[] skillReady = new boolean[13];

  public static boolean autoMoving = false;

  /**
   * Indexed by the gender byte, which the code handles as 0 or 1 (see createSprite and
   * mapStateIndex).
   */
  public static final String[] GENDER_NAMES = new String[] { "\u5973", "\u7537" };

  /**
   * Indexed by the race byte, 0 or 1. paintLabel draws camp logo frame 4 for race 0 and frame 5
   * for race 1.
   */
  public static final String[] RACE_NAMES = new String[] { "\u4eba\u65cf",
      "\u9b54\u65cf" };

  /**
   * Nine names, indexed by classId 0 to 8, the range that createSprite, updateAnimIndex and
   * mapStateIndex handle.
   */
  public static final String[] CLASS_NAMES = new String[] { "\u72c2\u6218\u58eb",
      "\u5723\u9a91\u58eb", "\u5b88\u62a4\u8005", "\u6cd5\u5e08", "\u672f\u58eb", "\u7267\u5e08",
      "\u523a\u5ba2", "\u5f13\u7bad\u624b", "\u9b54\u5f13\u624b" };

  /**
   * Static, so the avatars in createSprite are loaded once for all GameRole instances, not once
   * per character.
   */
  public static boolean spritesLoaded = false;

  /**
   * Number of rotateChat calls that each head-text entry stays on screen before the next one
   * replaces it. chatIndex wraps back to 0 when it reaches this value.
   */
  public static int ANIM_FRAME_LIMIT = 100;

  /**
   * refreshChatTitle leaves out any candidate text equal to this. While it is "", empty self,
   * guild or spouse titles are never put in the rotation.
   */
  public static String lastTitle = "";

  public int[] attrs = new int[6];

  public String[] titles = new String[6];

  public boolean inTown = false;

  public int level;

  public byte gender;

  public int exp;

  public int faction;

  /**
   * Read from the snapshot. hasMoreSkills compares it with the current number of skill slots.
   */
  public short itemCursor;

  public short moveRange;

  public Vector kind12Items = new Vector();

  public Vector items = new Vector();

  public Vector equips = new Vector();

  public Vector kind18Items = new Vector();

  public Vector skillSlots = new Vector();

  public Vector itemSlots = new Vector();

  public Vector quests = new Vector();

  public Vector mails = new Vector();

  public int hpMax;

  public int mpMax;

  public int gold;

  public int diamonds;

  public int killStreak;

  public int fame;

  /**
   * Equipment entries keyed by a Byte slot number and filled by readState. Slot 10 holds the
   * mount, which tick checks every frame.
   */
  public Hashtable triggers = new Hashtable();

  public Vector friends = new Vector();

  public Vector blacklist = new Vector();

  /**
   * StatusRecord entries kept in ascending index order by sortMails. refreshChatTitle takes the
   * self title from the enabled entries here.
   */
  public Vector mailBox = new Vector();

  /**
   * QuestData entries. sortChatLines orders them by ascending category and puts every state-0
   * entry before the others.
   */
  public Vector chatLines = new Vector();

  /**
   * Tile records looked up by skillId in findPet, listPetIds and updatePet.
   */
  public Vector petData = new Vector();

  public int targetId = -1;

  public int maxChatLines = 4000;

  /**
   * Stays null until readState creates it, so findNpc, findNpcByName and removeNpc need a snapshot
   * to have been read first.
   */
  public Vector npcs;

  /**
   * Set from bit value 4 of the snapshot flags. While true, handleInput skips updateMove, so the
   * actor cannot walk, and paintLabel shows the stall label.
   */
  public boolean isStalled;

  public int lastMapId = -1;

  public byte routeIndexA;

  public byte routeIndexB;

  public int hpBase;

  public int mpBase;

  public int stance;

  public int stance2;

  public boolean waitingReply = false;

  public short lastPosX;

  public short lastPosY;

  public int lastTargetId;

  public byte pendingSkill = -1;

  /**
   * Nearest Person within reach, recomputed by every tick. It becomes pendingTarget when the
   * action key opens the player menu.
   */
  public GameActor focusTarget;

  /**
   * Nearest visible Monster within reach, recomputed by every tick. The action key calls accept(4)
   * on it.
   */
  public Monster hostileTarget;

  public GameActor pendingTarget;

  /**
   * Candidates gathered by tick. handleInput shows them in a selection menu when more than one is
   * present.
   */
  public Vector nearbyList = new Vector();

  public String nickname = "";

  /**
   * Active TimeLimit entries. setTimer keeps at most one per type, and tick advances each of them.
   */
  public Vector timers = new Vector();

  public Vector chatRotation = new Vector();

  /**
   * -1 means none. updateMove clears it whenever the direction changes.
   */
  public byte pendingMove = -1;

  /**
   * Set at the end of readState, once position and lists are in place.
   */
  public boolean routeSet = false;

  public byte classId;

  public int hp;

  public int maxHp;

  public int mp;

  public int maxMp;

  public int attack;

  public int defense;

  public int accuracy;

  public int moveSpeedBonus;

  public int intel;

  public int magicPower;

  public int armorPierce;

  public int resistPierce;

  public int initiative;

  public int physicalHit;

  public int skillHit;

  public int physicalDodge;

  public int skillDodge;

  public int physicalCrit;

  public int skillCrit;

  public int physicalCritResist;

  public int skillCritResist;

  public int lightResist;

  public int darkResist;

  public int poisonResist;

  public int fireResist;

  public int iceResist;

  public int thunderResist;

  public int value19;

  public int value20;

  public int freePoints;

  public int value22;

  public int value23;

  public int value24;

  public int value25;

  public int xpMax;

  public int xp;

  public int strengthBonus;

  public int agilityBonus;

  public int wisdomBonus;

  public int physiqueBonus;

  public int spiritBonus;

  public int strength;

  public int agility;

  public int wisdom;

  public int physique;

  public int spirit;

  public int value38;

  public int value39;

  public int value40;

  public int currentMapId = -1;

  public int selectedTab = -1;

  public ItemInfo currentMap;

  public ItemInfo lastMap;

  public SaveRecord marriage = null;

  public String spouseTitle = "";

  /**
   * Text drawn as "< text >" above the name by paintLabel. rotateChat refills it from chatItems.
   */
  public StringBuffer chatBubble = new StringBuffer();

  /**
   * Counts rotateChat calls from 0 to ANIM_FRAME_LIMIT - 1. A new entry is shown only when it is
   * 0.
   */
  public int chatIndex;

  /**
   * Index into chatItems of the entry now in chatBubble.
   */
  public int chatPos;

  /**
   * Head-text candidates (self title, guild name, spouse title) built by refreshChatTitle.
   */
  public Vector chatItems = new Vector();

  /**
   * Width of uiMainSprite frame 26, cached in readState. paintLabel adds it to the label width
   * when this actor is the team leader.
   */
  public int badgeWidth;

  /**
   * Pixel width of name in AppState.font, cached in readState so paintLabel need not measure it
   * every frame.
   */
  public int nameWidth;

  /**
   * Sideways direction, 2 or 3, that findWalkablePath tries first when a horizontal step is
   * blocked. It is switched to the other value when only the other one works.
   */
  private byte preferredRoute = 2;

  private byte defaultRoute = 0;

  /**
   * True while a moveTo route is active. isMoving returns it, and handleInput skips manual moves
   * while it is set.
   */
  private boolean routing = false;

  public PathNavigator pathFinder = new PathNavigator();

  /**
   * moveTo sets it false whenever it starts or cancels a route. setAutoMoving sets it back to
   * true, and applyState reports it.
   */
  public boolean autoMoving2 = true;

  /**
   * When above 0, paintLabel draws the badge frame with this number beside it.
   */
  public byte badgeCount = 0;

  public int energy = 0;

  public int maxEnergy = 0;

  /**
   * Frame index of the badge in uiMainSprite. readState caches its width in labelOffset and its
   * height in labelHeight.
   */
  private int badgeSize = 68;

  private int labelOffset = 0;

  private int labelHeight = 0;

  /**
   * 0 to 8 for gender 1 and 9 to 17 for gender 0, offset by classId; see updateAnimIndex.
   */
  public byte animIndex;

  public int typeId;

  /**
   * Last speed that getMoveSpeed worked out while in a team on layer 1.
   */
  public int currentSpeed;

  public String guildName = "";

  /**
   * Self title chosen by the last refreshChatTitle, or "" if none was added. paintLabel draws the
   * head text in colour 65535 when it matches this.
   */
  public String currentTitle = "";

  /**
   * When empty, paintLabel shows the name plus a fixed suffix for a stalling player instead.
   */
  public String stallName = "";

  public boolean autoAccept = false;

  public byte lastFacing;

  /**
   * Starts visible and with effects on, shifted by (-100, -100) and facing direction 1, until
   * readState supplies the real position.
   */
  public GameRole() {
    super();
    visible = true;
    hasFx = true;
    this.moveBy(-100, -100);
    this.setDirection((byte) 1);
  }

  public void setAutoMoving() {
    autoMoving2 = true;
  }

  /**
   * Reports autoMoving2: false from the moment moveTo starts or stops a route until setAutoMoving
   * is called.
   */
  public boolean applyState() {
    return autoMoving2;
  }

  // Back on the map after a battle: the player stands idle and the pet returns to its side.
  public void restoreState() {
    setState((byte) 0);
    snapToBody();
  }

  public boolean isMoving() {
    return routing;
  }

  /**
   * With enable false, cancels any route and returns true. With enable true, plans a path to a
   * cell on map targetId: directly when that is the current map, otherwise to the entry returned
   * by BattleUi.itemTable. Returns true only when a path was started, in which case the actor
   * enters state 7.
   */
  public boolean moveTo(boolean enable, short targetId, short cellX, short cellY) {
    if (enable) {
      // Automatic pathing is refused on layer 1, and routing stays unchanged.
      if (layer == 1) {
        return false;
      }
      // Cells are 16 pixels wide, so cell 5 becomes pixel 80. This matches the division by 16 in
      // findWalkablePath.
      short pixelX = (short) (cellX << 4);
      short pixelY = (short) (cellY << 4);
      this.routing = enable;
      // Destination on the current map: path straight there and record the target on the shared
      // table, creating the table on first use.
      if (targetId == mapId) {
        pathFinder.locatePath(posX, posY, pixelX, pixelY);
        setState((byte) 7);
        autoMoving2 = false;
        if (BattleUi.itemTable == null) {
          BattleUi.itemTable = new ItemTable();
        }
        BattleUi.itemTable.currentId = targetId;
        BattleUi.itemTable.offsetX = pixelX;
        BattleUi.itemTable.offsetY = pixelY;
        return true;
      }
      // A destination on another map needs a table left by an earlier same-map call. Without one
      // the route is dropped.
      if (BattleUi.itemTable == null) {
        this.routing = false;
        return false;
      }
      // When select rejects the destination, a failure popup is shown and routing is cleared.
      if (!BattleUi.itemTable.select(targetId, pixelX, pixelY)) {
        UiManager.showPopup("\u5931\u8d25", -1,
            "\u8def\u7a0b\u592a\u9065\u8fdc\u6216\u8005\u4e0d\u5141\u8bb8\u4ece\u8fd9\u91cc\u81ea\u52a8\u5bfb\u8def\u5230\u76ee\u6807\u5730\u70b9\uff0c\u8bf7\u4f7f\u7528<cff0000>\u4f20\u9001</c>\u529f\u80fd\u6765\u4f20\u9001",
            true, true, true);
        this.routing = false;
        return false;
      }
      // The rect's top and right fields are used as the x and y of the path goal on this map.
      ShortRect rect = BattleUi.itemTable.findEntry();
      if (rect != null) {
        pathFinder.locatePath(posX, posY, rect.top, rect.right);
        setState((byte) 7);
        autoMoving2 = false;
        return true;
      }
      this.routing = false;
      return false;
    }
    // Cancelling drops the actor to state 0 only if a route was active, so an actor that was not
    // routing keeps its state.
    if (this.routing)
      setState((byte) 0);
    this.routing = false;
    autoMoving2 = false;
    return true;
  }

  /**
   * Parses one Tile from a raw payload and appends it to petData without checking for an existing
   * skillId. A read error adds nothing.
   */
  public void loadPacket(byte[] bytes) {
    Tile tile = new Tile();
    ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
    DataInputStream dataStream = new DataInputStream(byteStream);
    try {
      tile.readFrom(dataStream);
    } catch (IOException e) {
      return;
    }
    petData.addElement(tile);
    try {
      dataStream.close();
      byteStream.close();
      dataStream = null;
      byteStream = null;
    } catch (Exception e) {
    }
  }

  /**
   * Replaces any entry with the same id, then re-sorts so the category and state order holds.
   */
  public void addChatLine(QuestData quest) {
    if (findChatLine(quest.id) != null)
      removeChatLine(quest.id);
    chatLines.addElement(quest);
    sortChatLines();
  }

  /**
   * Replaces any record with the same index and re-sorts. Returns true for a new record and false
   * when one was replaced.
   */
  public boolean addMail(StatusRecord mail) {
    StatusRecord old = findMail(mail.index);
    if (old != null)
      mailBox.removeElement(old);
    mailBox.addElement(mail);
    sortMails();
    return old == null;
  }

  /**
   * Clamps the result to 0..maxHp. For example, hp 90 with maxHp 100 plus 25 gives 100, and hp 10
   * minus 30 gives 0.
   */
  public void addHp(int amount) {
    int next = hp + amount;
    if (next > maxHp)
      next = maxHp;
    if (next < 0)
      next = 0;
    hp = next;
  }

  /**
   * Entries with kind 0 or below are ignored. An index at or past the end appends, so with 3 slots
   * index 7 lands at position 3.
   */
  public void addSkillSlot(ItemInfo skill, int index) {
    boolean valid = skill.kind > 0;
    if (valid)
      if (index >= skillSlots.size())
        skillSlots.addElement(skill);
      else
        skillSlots.insertElementAt(skill, index);
  }

  /**
   * Clamps the result to 0..maxMp, the same way addHp does.
   */
  public void addMp(int amount) {
    int next = mp + amount;
    if (next > maxMp)
      next = maxMp;
    if (next < 0)
      next = 0;
    mp = next;
  }

  /**
   * On the first call for any instance, loads the shared avatars into UiHelper. Then it picks one
   * by gender, race and classId and builds a new Sprite at the current position and facing.
   */
  public Sprite createSprite() {
    if (!spritesLoaded) {
      // Classes 1, 4, 6 and 8 use the lockedPlayer file for both genders. Classes 0, 3, 7, 2 and 5
      // each get a separate male and female file.
      UiHelper.teamAct = new Avatar(GameScreen.loadResource("/lockedPlayer.act", false, false), false);
      UiHelper.bodyAct = new Avatar(GameScreen.loadResource("/humanMaleSoldier.act", false, false), false, false);
      UiHelper.rankAct = new Avatar(GameScreen.loadResource("/humanFemaleMagician.act", false, false), false, false);
      UiHelper.buffAct = new Avatar(GameScreen.loadResource("/humanMaleMagician.act", false, false), false, false);
      UiHelper.weatherAct = new Avatar(GameScreen.loadResource("/humanFemaleArcher.act", false, false), false, false);
      UiHelper.shopAct = new Avatar(GameScreen.loadResource("/humanMaleArcher.act", false, false), false, false);
      UiHelper.guildAct = new Avatar(GameScreen.loadResource("/lockedPlayer.act", false, false), false);
      UiHelper.faceAct = new Avatar(GameScreen.loadResource("/lockedPlayer.act", false, false), false);
      UiHelper.tipAct = new Avatar(GameScreen.loadResource("/lockedPlayer.act", false, false), false);
      UiHelper.itemAct = new Avatar(GameScreen.loadResource("/lockedPlayer.act", false, false), false);
      UiHelper.raceAct = new Avatar(GameScreen.loadResource("/lockedPlayer.act", false, false), false);
      UiHelper.questAct = new Avatar(GameScreen.loadResource("/lockedPlayer.act", false, false), false);
      UiHelper.titleAct = new Avatar(GameScreen.loadResource("/humanFemaleGuard.act", false, false), false, false);
      UiHelper.skillAct = new Avatar(GameScreen.loadResource("/humanMaleGuard.act", false, false), false, false);
      UiHelper.cardAct = new Avatar(GameScreen.loadResource("/humanFemalePriest.act", false, false), false, false);
      UiHelper.mapAct = new Avatar(GameScreen.loadResource("/humanMalePriest.act", false, false), false, false);
      UiHelper.trophyAct = new Avatar(GameScreen.loadResource("/lockedPlayer.act", false, false), false);
      UiHelper.eventAct = new Avatar(GameScreen.loadResource("/lockedPlayer.act", false, false), false);
      // the demon race shares the human avatars
      UiHelper.statAct = UiHelper.eventAct;
      UiHelper.classAct = UiHelper.bodyAct;
      UiHelper.scrollAct = UiHelper.rankAct;
      UiHelper.keyAct = UiHelper.buffAct;
      UiHelper.effectAct = UiHelper.weatherAct;
      UiHelper.cursorAct = UiHelper.shopAct;
      UiHelper.skillIconAct = UiHelper.eventAct;
      UiHelper.petFoodAct = UiHelper.eventAct;
      UiHelper.soundAct = UiHelper.eventAct;
      UiHelper.coinAct = UiHelper.eventAct;
      UiHelper.portraitAct = UiHelper.eventAct;
      UiHelper.hudAct = UiHelper.eventAct;
      UiHelper.bannerAct = UiHelper.titleAct;
      UiHelper.gemAct = UiHelper.skillAct;
      UiHelper.tooltipAct = UiHelper.cardAct;
      UiHelper.dialogAct = UiHelper.mapAct;
      UiHelper.battleAct = UiHelper.eventAct;
      UiHelper.menuAct = UiHelper.eventAct;
      // Avatars built from class-specific files with the three-argument constructor are marked
      // unlocked; every lockedPlayer avatar is marked locked.
      UiHelper.teamAct.unlocked = false;
      UiHelper.bodyAct.unlocked = true;
      UiHelper.rankAct.unlocked = true;
      UiHelper.buffAct.unlocked = true;
      UiHelper.weatherAct.unlocked = true;
      UiHelper.shopAct.unlocked = true;
      UiHelper.guildAct.unlocked = false;
      UiHelper.faceAct.unlocked = false;
      UiHelper.tipAct.unlocked = false;
      UiHelper.itemAct.unlocked = false;
      UiHelper.raceAct.unlocked = false;
      UiHelper.questAct.unlocked = false;
      UiHelper.titleAct.unlocked = true;
      UiHelper.skillAct.unlocked = true;
      UiHelper.cardAct.unlocked = true;
      UiHelper.mapAct.unlocked = true;
      UiHelper.trophyAct.unlocked = false;
      UiHelper.eventAct.unlocked = false;
      // One call for each of the 18 loaded avatars. The aliases share these objects, so they are
      // covered too.
      UiHelper.teamAct.resetMirror();
      UiHelper.bodyAct.resetMirror();
      UiHelper.rankAct.resetMirror();
      UiHelper.buffAct.resetMirror();
      UiHelper.weatherAct.resetMirror();
      UiHelper.shopAct.resetMirror();
      UiHelper.guildAct.resetMirror();
      UiHelper.faceAct.resetMirror();
      UiHelper.tipAct.resetMirror();
      UiHelper.itemAct.resetMirror();
      UiHelper.raceAct.resetMirror();
      UiHelper.questAct.resetMirror();
      UiHelper.titleAct.resetMirror();
      UiHelper.skillAct.resetMirror();
      UiHelper.cardAct.resetMirror();
      UiHelper.mapAct.resetMirror();
      UiHelper.trophyAct.resetMirror();
      UiHelper.eventAct.resetMirror();
      spritesLoaded = true;
    }
    Avatar avatar = null;
    // Example: gender 1, race 1, classId 3 selects keyAct, which is buffAct, loaded from
    // humanMaleMagician.act.
    if (gender == 0 && race == 0 && classId == 0) {
      avatar = UiHelper.teamAct;
    } else if (gender == 1 && race == 0 && classId == 0) {
      avatar = UiHelper.bodyAct;
    } else if (gender == 0 && race == 1 && classId == 0) {
      avatar = UiHelper.statAct;
    } else if (gender == 1 && race == 1 && classId == 0) {
      avatar = UiHelper.classAct;
    } else if (gender == 0 && race == 0 && classId == 3) {
      avatar = UiHelper.rankAct;
    } else if (gender == 1 && race == 0 && classId == 3) {
      avatar = UiHelper.buffAct;
    } else if (gender == 0 && race == 1 && classId == 3) {
      avatar = UiHelper.scrollAct;
    } else if (gender == 1 && race == 1 && classId == 3) {
      avatar = UiHelper.keyAct;
    } else if (gender == 0 && race == 0 && classId == 7) {
      avatar = UiHelper.weatherAct;
    } else if (gender == 1 && race == 0 && classId == 7) {
      avatar = UiHelper.shopAct;
    } else if (gender == 0 && race == 1 && classId == 7) {
      avatar = UiHelper.effectAct;
    } else if (gender == 1 && race == 1 && classId == 7) {
      avatar = UiHelper.cursorAct;
    } else if (gender == 0 && race == 0 && classId == 2) {
      avatar = UiHelper.titleAct;
    } else if (gender == 1 && race == 0 && classId == 2) {
      avatar = UiHelper.skillAct;
    } else if (gender == 0 && race == 1 && classId == 2) {
      avatar = UiHelper.bannerAct;
    } else if (gender == 1 && race == 1 && classId == 2) {
      avatar = UiHelper.gemAct;
    } else if (gender == 0 && race == 0 && classId == 1) {
      avatar = UiHelper.guildAct;
    } else if (gender == 1 && race == 0 && classId == 1) {
      avatar = UiHelper.faceAct;
    } else if (gender == 0 && race == 1 && classId == 1) {
      avatar = UiHelper.skillIconAct;
    } else if (gender == 1 && race == 1 && classId == 1) {
      avatar = UiHelper.petFoodAct;
    } else if (gender == 0 && race == 0 && classId == 4) {
      avatar = UiHelper.tipAct;
    } else if (gender == 1 && race == 0 && classId == 4) {
      avatar = UiHelper.itemAct;
    } else if (gender == 0 && race == 1 && classId == 4) {
      avatar = UiHelper.soundAct;
    } else if (gender == 1 && race == 1 && classId == 4) {
      avatar = UiHelper.coinAct;
    } else if (gender == 0 && race == 0 && classId == 5) {
      avatar = UiHelper.cardAct;
    } else if (gender == 1 && race == 0 && classId == 5) {
      avatar = UiHelper.mapAct;
    } else if (gender == 0 && race == 1 && classId == 5) {
      avatar = UiHelper.tooltipAct;
    } else if (gender == 1 && race == 1 && classId == 5) {
      avatar = UiHelper.dialogAct;
    } else if (gender == 0 && race == 0 && classId == 6) {
      avatar = UiHelper.trophyAct;
    } else if (gender == 1 && race == 0 && classId == 6) {
      avatar = UiHelper.eventAct;
    } else if (gender == 0 && race == 1 && classId == 6) {
      avatar = UiHelper.battleAct;
    } else if (gender == 1 && race == 1 && classId == 6) {
      avatar = UiHelper.menuAct;
    } else if (gender == 0 && race == 0 && classId == 8) {
      avatar = UiHelper.raceAct;
    } else if (gender == 1 && race == 0 && classId == 8) {
      avatar = UiHelper.questAct;
    } else if (gender == 0 && race == 1 && classId == 8) {
      avatar = UiHelper.portraitAct;
    } else if (gender == 1 && race == 1 && classId == 8) {
      avatar = UiHelper.hudAct;
    }
    // A new sprite replaces the old one on every call. readState stores the returned value in
    // sprite as well.
    sprite = null;
    sprite = Sprite.create(avatar, getFacing(), posX, posY, true);
    return sprite;
  }

  /**
   * Called once per frame. It advances timers, picks the nearest person and monster, rotates the
   * head text and re-applies the mount look.
   */
  public void tick() {
    int index;
    for (index = 0; index < timers.size(); ++index)
      ((TimeLimit) timers.elementAt(index)).tick();
    // 2500 is a squared distance, so reach is under 50 pixels. dx 30, dy 40 gives 2500 and is left
    // out, while dx 30, dy 39 gives 2421 and is kept.
    int bestDistance = 2500;
    Person nearest = null;
    for (index = 0; index < BattleUi.persons.size(); ++index) {
      Person candidate = (Person) BattleUi.persons.elementAt(index);
      int dx = candidate.posX - posX;
      int dy = candidate.posY - posY;
      int distance = dx * dx + dy * dy;
      if (distance < bestDistance) {
        bestDistance = distance;
        nearest = candidate;
        // A candidate goes into nearbyList only when it is closer than every one checked before it
        // in this loop.
        nearbyList.addElement(candidate);
      }
    }
    focusTarget = nearest;
    // the NPC (or monster) in reach nearest to the player: fire or '5' talks to it, or lists it beside
    // the players in reach (handleInput)
    bestDistance = 2500;
    hostileTarget = null;
    for (index = 0; index < BattleUi.monsters.length; ++index) {
      Monster candidate = BattleUi.monsters[index];
      int dx = candidate.posX - posX;
      int dy = candidate.posY - posY;
      int distance = dx * dx + dy * dy;
      if (candidate.visible && distance < bestDistance) {
        bestDistance = distance;
        hostileTarget = candidate;
        nearbyList.addElement(candidate);
      }
    }
    rotateChat();
    // Re-checked every frame, so the mount look is dropped once the slot-10 entry's remaining
    // count reaches 0.
    EquipInfo mount = (EquipInfo) triggers.get(new Byte((byte) 10));
    if (mount != null && mount.remaining > 0)
      setMountLook((byte) mount.value);
    else
      setMountLook(noTarget());
  }

  /**
   * Same rules as addSkillSlot, applied to itemSlots.
   */
  public void addItemSlot(ItemInfo item, int index) {
    boolean valid = item.kind > 0;
    if (valid)
      if (index >= itemSlots.size())
        itemSlots.addElement(item);
      else
        itemSlots.insertElementAt(item, index);
  }

  /**
   * Keeps one timer per type. Type 1 counts as expired when totalMillis is 0 or less; other types
   * when remainingMillis is 0 or less. An expired timer removes the existing one of its type and
   * is not added, so sending an expired timer clears that type.
   */
  public void setTimer(TimeLimit timer) {
    TimeLimit existing = null;
    TimeLimit active = timer;
    if (timer.type != 1 && timer.remainingMillis <= 0L)
      active = null;
    else if (timer.type == 1 && timer.totalMillis <= 0L) {
      active = null;
    }
    int index = 0;
    while (index < timers.size()) {
      TimeLimit candidate = (TimeLimit) timers.elementAt(index);
      if (candidate.type == timer.type) {
        existing = candidate;
        break;
      }
      ++index;
    }
    if (existing != null)
      timers.removeElement(existing);
    if (active != null)
      timers.addElement(active);
  }

  /**
   * Steps only when this actor is the leader, no team slot is selected, or it is not on layer 1.
   * This is the same test that handleInput and updateMove use.
   */
  protected void onIdle() {
    if (Game.player == Game.slotList.current || Game.slotList.currentIndex == -1 || layer != 1)
      findWalkablePath(false);
  }

  /**
   * Builds a ScoreEntry from the arguments and re-sorts the list by compareScore.
   */
  public void addQuest(int questId, String text, byte type, int value) {
    ScoreEntry entry = new ScoreEntry();
    entry.id = questId;
    entry.name = text;
    entry.rank = type;
    entry.score = value;
    quests.addElement(entry);
    sortQuests();
  }

  /**
   * Draws the name, badges and head text above the actor. Returns offsetY lowered by one font
   * height, or by two when head text is shown. Returns 0 without drawing when settings entry 8 is
   * 1.
   */
  public int paintLabel(Graphics graphics, int offsetY, boolean flag) {
    if (BattleUi.settings != null)
      if (BattleUi.settings[8] == 1)
        return 0;
    StringBuffer buffer = new StringBuffer();
    if (isStalled) {
      if ("".equals(stallName)) {
        buffer.append(name);
        buffer.append("(\u6446\u644a\u4e2d)");
      } else
        buffer.append(stallName);
    } else
      buffer.append(name);
    // The label is centred 8 pixels right of the actor's screen x and sits 15 pixels above its
    // height.
    int centerX = getScreenX() + 8;
    int baseY = getScreenY() - (getHeight() + 15);
    int labelWidth = nameWidth;
    if (Game.slotList != null)
      if (Game.slotList.current == this)
        labelWidth += 2 + badgeWidth;
    // Left edge of the centred label. With labelWidth 60 it starts 30 pixels left of centerX.
    int labelX = centerX - (labelWidth >> 1);
    int color = 16777056;
    if (Game.slotList != null)
      if (Game.slotList.current == this) {
        UiHelper.uiMainSprite.drawFrameAnchored(graphics, 26, labelX + nameWidth
            + UiHelper.uiMainSprite.getFrameWidth(26) - 5, baseY
            - (AppState.fontHeight >> 1) - 2, 0, 6);
        // For the leader, the name shifts right by badgeWidth - 6 to make room for the leader
        // frame.
        labelX += -6 + badgeWidth;
      }
    int textColor = color;
    // Kill-streak colour bands: 5 to 20, 21 to 40, 41 to 80, and above 80. Streak 25 uses the
    // second band; streaks up to 4 keep the default colour.
    if (killStreak > 4 && killStreak <= 20)
      textColor = 16751001;
    else if (killStreak > 20 && killStreak <= 40)
      textColor = 16724787;
    else if (killStreak > 40 && killStreak <= 80)
      textColor = 15597568;
    else if (killStreak > 80) {
      textColor = 10027008;
    }
    UiHelper.drawShadowString(graphics, buffer.toString(), labelX, baseY - AppState.fontHeight,
        textColor, 0);
    // Frame 17 follows the name when flags bit value 2 is set, unless the actor is a non-leader
    // team member on layer 1.
    if (Game.slotList == null || Game.slotList.current == this || layer != 1)
      if ((flags & 2) != 0)
        UiHelper.uiMainSprite.drawFrame(graphics, 17, labelX + nameWidth, baseY
            - AppState.fontHeight);
    if (race == 0)
      UiHelper.campLogoSprite.drawFrame(graphics, 4, labelX - 15, baseY - 17);
    else if (race == 1)
      UiHelper.campLogoSprite.drawFrame(graphics, 5, labelX - 15, baseY - 17);
    // The badge frame is placed using frame 66's height, and the count is drawn labelOffset + 5
    // pixels right of the badge's left edge.
    if (badgeCount > 0) {
      UiHelper.uiMainSprite.drawFrame(graphics, badgeSize, labelX - 50, baseY
          - UiHelper.uiMainSprite.getFrameHeight(66) + 2);
      UiHelper.drawText(String.valueOf(badgeCount), graphics, labelX - 50
          + labelOffset + 5, baseY - 7, 33, -1);
    }
    // The bubble is centred on the width of the whole "< text >" string and drawn one line above
    // the name.
    if (!"".equals(chatBubble.toString())) {
      int bubbleX = getScreenX()
          + 8
          - (AppState.font.stringWidth(new StringBuffer().append("< ")
              .append(chatBubble.toString()).append(" >").toString()) >> 1);
      int bubbleY = baseY - AppState.fontHeight;
      if (chatBubble.toString().equals(currentTitle))
        UiHelper.drawShadowString(graphics,
            new StringBuffer().append("< ").append(chatBubble.toString())
                .append(" >").toString(), bubbleX, bubbleY - AppState.fontHeight,
            65535, 767);
      else
        UiHelper.drawShadowString(graphics,
            new StringBuffer().append("< ").append(chatBubble.toString())
                .append(" >").toString(), bubbleX, bubbleY - AppState.fontHeight,
            color, 0);
      // When the bubble shows the spouse title, frame 14 is drawn just left of the bubble text.
      if (chatBubble.toString().equals(spouseTitle))
        UiHelper.uiMainSprite.drawFrameAnchored(graphics, 14, bubbleX
            - UiHelper.uiMainSprite.getFrameWidth(14), bubbleY - AppState.fontHeight, 0, 20);
      offsetY -= AppState.fontHeight;
    }
    offsetY -= AppState.fontHeight;
    return offsetY;
  }

  /**
   * Only slots whose quality equals type are checked. Type 0 compares id with idHigh, any other
   * type compares with idLow. Returns the first match, or null.
   */
  public ItemInfo findSkill(int id, byte type) {
    for (int i = 0; i < skillSlots.size(); i++) {
      ItemInfo item = (ItemInfo) skillSlots.elementAt(i);
      if (type == item.quality) {
        if (type == 0) {
          if (item.idHigh == id) {
            return item;
          }
        } else {
          if (item.idLow == id) {
            return item;
          }
        }
      }
    }
    return null;
  }

  /**
   * Like findSkill, but skips earlier matches: counter 0 returns the first match and counter 1 the
   * second. Returns null when fewer matches exist.
   */
  public ItemInfo findSkillNth(int id, byte type, int counter) {
    int count = 0;
    for (int i = 0; i < skillSlots.size(); i++) {
      ItemInfo item = (ItemInfo) skillSlots.elementAt(i);
      if (type == item.quality) {
        if (type == 0) {
          if (item.idHigh == id) {
            if (count == counter) {
              return item;
            }
            count++;
          }
        } else {
          if (item.idLow == id) {
            if (count == counter) {
              return item;
            }
            count++;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns null for an out-of-range index instead of throwing.
   */
  public ItemInfo getSkillSlot(int index) {
    if (index >= 0 && index < skillSlots.size()) {
      return (ItemInfo) skillSlots.elementAt(index);
    } else
      return null;
  }

  /**
   * Same matching rule as findSkill, applied to itemSlots.
   */
  public ItemInfo findItem(int id, byte type) {
    for (int i = 0; i < itemSlots.size(); i++) {
      ItemInfo item = (ItemInfo) itemSlots.elementAt(i);
      if (item.quality == type) {
        if (item.quality == 0) {
          if (item.idHigh == id) {
            return item;
          }
        } else {
          if (item.idLow == id) {
            return item;
          }
        }
      }
    }
    return null;
  }

  /**
   * Searches skillSlots by idLow alone, whatever the quality.
   */
  public ItemInfo findItemById(int id) {
    for (int i = 0; i < skillSlots.size(); i++) {
      ItemInfo item = (ItemInfo) skillSlots.elementAt(i);
      if (item.idLow == id) {
        return item;
      }
    }
    return null;
  }

  public ItemInfo getItemSlot(int index) {
    if (index >= 0 && index < itemSlots.size()) {
      return (ItemInfo) itemSlots.elementAt(index);
    } else
      return null;
  }

  /**
   * Collects the skillSlots entries whose idLow equals the argument, in list order. Returns an
   * empty array when there are none.
   */
  public ItemInfo[] getNpcsByMap(int mapId) {
    Vector v = new Vector();
    for (int i = 0; i < skillSlots.size(); i++) {
      ItemInfo item = (ItemInfo) skillSlots.elementAt(i);
      if (item.idLow == mapId) {
        v.addElement(item);
      }
    }
    ItemInfo[] arr = new ItemInfo[v.size()];
    v.copyInto(arr);
    return arr;
  }

  /**
   * First entry with the id, or null. addChatLine and removeChatLine rely on it.
   */
  public QuestData findChatLine(int id) {
    for (int i = 0; i < chatLines.size(); i++) {
      QuestData entry = (QuestData) chatLines.elementAt(i);
      if (entry.id == id) {
        return entry;
      }
    }
    return null;
  }

  /**
   * First record whose index equals id, or null. addMail uses it to detect a replacement.
   */
  public StatusRecord findMail(int id) {
    for (int i = 0; i < mailBox.size(); i++) {
      StatusRecord mail = (StatusRecord) mailBox.elementAt(i);
      if (mail.index == id) {
        return mail;
      }
    }
    return null;
  }

  /**
   * Resource layout shared by all the skill-map loaders: a UTF title, a short width, a short
   * height, then width times height cells row by row. Each cell is a short head, and heads with
   * bit value 16384 set are followed by an int and a UTF name. This method returns the names in
   * file order, or an empty array on any read error.
   */
  public String[] loadSkillNames(int mapId) {
    Vector result = null;
    StringBuffer buffer = new StringBuffer("/skillmap_");
    buffer.append(mapId);
    byte[] bytes = GameScreen.loadData(buffer.toString(), false);
    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
      DataInputStream dataStream = new DataInputStream(byteStream);
      String title = dataStream.readUTF();
      short width = dataStream.readShort();
      short height = dataStream.readShort();
      result = new Vector();
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          short cellHead = dataStream.readShort();
          if ((cellHead & 16384) != 0) {
            int value = dataStream.readInt();
            String name = dataStream.readUTF();
            result.addElement(name);
          }
        }
      }
      dataStream.close();
      dataStream = null;
      byteStream.close();
      byteStream = null;
    } catch (Exception e) {
      e.printStackTrace();
      return new String[0];
    }
    String[] arr = new String[result.size()];
    for (int i = 0; i < result.size(); i++) {
      arr[i] = (String) result.elementAt(i);
    }
    bytes = null;
    return arr;
  }

  private byte noTarget() {
    return -1;
  }

  public ScoreEntry findQuest(int id) {
    int count = quests.size();
    for (int i = 0; i < count; i++) {
      ScoreEntry entry = (ScoreEntry) quests.elementAt(i);
      if (entry.id == id) {
        return entry;
      }
    }
    return null;
  }

  public int[] questIds() {
    int count = quests.size();
    int[] ids = new int[count];
    for (int i = 0; i < count; i++) {
      ScoreEntry tmp = (ScoreEntry) quests.elementAt(i);
      ids[i] = tmp.id;
    }
    return ids;
  }

  public int getMoveSpeed() {
    if (Game.slotList.hasCurrent() && layer == 1) {
      // team members move at the leader's speed
      if (Game.slotList.current.id == id) {
        return currentSpeed = moveSpeed + moveSpeedBonus;
      } else
        return currentSpeed = moveSpeed + ((Person) Game.slotList.current).offset;
    } else
      return moveSpeed + moveSpeedBonus;
  }

  public MapLayer findNpc(int id) {
    for (int i = 0; i < npcs.size(); i++) {
      MapLayer npc = (MapLayer) npcs.elementAt(i);
      if (npc.id == id) {
        return npc;
      }
    }
    return null;
  }

  public MapLayer findNpcByName(int id) {
    for (int i = 0; i < npcs.size(); i++) {
      MapLayer npc = (MapLayer) npcs.elementAt(i);
      if (npc.id == id) {
        return npc;
      }
    }
    return null;
  }

  public Tile findPet(int id) {
    for (int i = 0; i < petData.size(); i++) {
      Tile pet = (Tile) petData.elementAt(i);
      if (pet.skillId == id) {
        return pet;
      }
    }
    return null;
  }

  public int[] listPetIds(int type) {
    Vector arr = new Vector();
    for (int i = 0; i < petData.size(); i++) {
      Tile pet = (Tile) petData.elementAt(i);
      if (type == -1 || pet.type == type) {
        arr.addElement(pet);
      }
    }
    int[] ids = new int[arr.size()];
    for (int i = 0; i < arr.size(); i++) {
      ids[i] = ((Tile) arr.elementAt(i)).skillId;
    }
    return ids;
  }

  /**
   * Returns a [height][width] grid of cell heads. A read error ends the loop, and the grid is
   * returned as filled so far, or null if the error came before the size was known.
   */
  public short[][] loadSkillMap(int mapId) {
    short[][] result = null;
    StringBuffer buffer = new StringBuffer("/skillmap_");
    buffer.append(mapId);
    byte[] bytes = GameScreen.loadData(buffer.toString(), false);
    result = null;
    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
      DataInputStream dataStream = new DataInputStream(byteStream);
      String title = dataStream.readUTF();
      short width = dataStream.readShort();
      short height = dataStream.readShort();
      result = new short[height][width];
      if (result == null) {
        return null;
      }
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          short cellHead = dataStream.readShort();
          // bit 14 marks a cell that carries an id and a name
          if ((cellHead & 16384) == 0) {
            result[y][x] = (short) cellHead;
          } else {
            // Flagged cells keep the low 14 bits: head 16389 is flagged and is stored as 5. The
            // int and name that follow are read only to stay aligned.
            result[y][x] = (short) (cellHead & 16383);
            int value = dataStream.readInt();
            String name = dataStream.readUTF();
          }
        }
      }
      dataStream.close();
      dataStream = null;
      byteStream.close();
      byteStream = null;
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Reads only the leading UTF title. Returns null on any error.
   */
  public String loadSkillTitle(int mapId) {
    String result = null;
    StringBuffer buffer = new StringBuffer("/skillmap_");
    buffer.append(mapId);
    byte[] bytes = GameScreen.loadData(buffer.toString(), false);
    result = null;
    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
      DataInputStream dataStream = new DataInputStream(byteStream);
      result = dataStream.readUTF();
      dataStream.close();
      dataStream = null;
      byteStream.close();
      byteStream = null;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return result;
  }

  public int[] loadSkillIds(int mapId, int value) {
    Vector result = null;
    StringBuffer buffer = new StringBuffer("/skillmap_");
    buffer.append(mapId);
    byte[] bytes = GameScreen.loadData(buffer.toString(), false);
    result = null;
    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
      DataInputStream dataStream = new DataInputStream(byteStream);
      String title = dataStream.readUTF();
      short width = dataStream.readShort();
      short height = dataStream.readShort();
      result = new Vector();
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          short cellHead = dataStream.readShort();
          if ((cellHead & 16384) != 0) {
            int id = dataStream.readInt();
            // value 0 asks for packed cell positions, otherwise for the stored ids
            if (value == 0) {
              // Packs row and column into one int: row 3, column 7 gives 3 * 65536 + 7 = 196615.
              result.addElement(new Integer((y << 16) + x));
            } else
              result.addElement(new Integer(id));
            String name = dataStream.readUTF();
          }
        }
      }
      dataStream.close();
      dataStream = null;
      byteStream.close();
      byteStream = null;
    } catch (Exception e) {
      // Any read error returns an empty array, even if some cells were already collected.
      return new int[0];
    }
    int[] ids = new int[result.size()];
    for (int i = 0; i < result.size(); i++) {
      ids[i] = ((Integer) result.elementAt(i)).intValue();
    }
    bytes = null;
    return ids;
  }

  /**
   * Directions 0 and 8 move left, 1 and 9 right, 2 and 10 up, and 3 and 11 down. The 8 to 11 forms
   * are the ones set while mountLook is not -1. Any other direction gives (0, 0).
   */
  private int[] getMoveDelta() {
    int offsetX = 0;
    int offsetY = 0;

    switch (getDirection()) {
    case 0:
    case 8:
      offsetX = -getMoveSpeed();
      offsetY = 0;
      break;
    case 1:
    case 9:
      offsetX = getMoveSpeed();
      offsetY = 0;
      break;
    case 2:
    case 10:
      offsetX = 0;
      offsetY = -getMoveSpeed();
      break;
    case 3:
    case 11:
      offsetX = 0;
      offsetY = getMoveSpeed();
      break;
    }

    return new int[] { offsetX, offsetY };
  }

  // The steps of a quest in the log, or null when the quest is not there.
  public Vector findTaskQuests(int id) {
    QuestData quest = findChatLine(id);
    return quest != null ? quest.steps : null;
  }

  /**
   * Ids in the list's current sorted order.
   */
  public int[] chatLineIds() {
    int[] ids = new int[chatLines.size()];
    for (int i = 0; i < chatLines.size(); i++) {
      QuestData entry = (QuestData) chatLines.elementAt(i);
      ids[i] = entry.id;
    }
    return ids;
  }

  /**
   * Buckets stance minus value: -6 or below gives row 0, -5 to -3 gives 1, -2 to 2 gives 2, 3 to 5
   * gives 3, and 6 or above gives 4. For example, stance 10 against 14 gives -4 and row 1.
   */
  public int[] getStateRange(int value) {
    int index;
    int diff = stance - value;
    if (diff <= -6) {
      index = 0;
    } else if (diff <= -3) {
      index = 1;
    } else if (diff <= 2) {
      index = 2;
    } else if (diff <= 5) {
      index = 3;
    } else {
      index = 4;
    }
    return palettesB[index];
  }

  /**
   * Handles the action keys (flags 4 and 16), which are blocked while a reply is awaited, then the
   * movement keys. It then passes the chosen direction to updateMove unless a route or a stall is
   * active.
   */
  public void handleInput() {
    byte direction = getDirection();
    boolean moving = false;
    int speed = 0;

    if ((AppState.checkFlag(4, true) || AppState.checkFlag(16, true))
        && !Game.player.waitingReply) {
      // Moving focusTarget to the front and then hostileTarget leaves the monster first and the
      // person second in the menu.
      if (nearbyList.size() > 1) {
        if (focusTarget != null) {
          nearbyList.removeElement(focusTarget);
          nearbyList.insertElementAt(focusTarget, 0);
        }
        if (hostileTarget != null) {
          nearbyList.removeElement(hostileTarget);
          nearbyList.insertElementAt(hostileTarget, 0);
        }
        BattleUi.popupBanner = new PlayerSelectMenu("\u9644 \u8fd1", nearbyList);
      } else if (hostileTarget != null) {
        if (isStalled) {
          UiManager.clearPopup();
          UiManager.showPopup("\u63d0\u793a", -1, "\u6446\u644a\u65f6\u65e0\u6cd5\u64cd\u4f5c",
              true, false, false);
        } else
          hostileTarget.accept(4);
      } else if (focusTarget != null && focusTarget instanceof Person) {
        // Remembers the chosen person for the player-menu script, and consumes both action flags
        // so the same press is not handled twice.
        pendingTarget = focusTarget;
        UiManager.loadScript("playermenu");
        AppState.consumeFlag(4);
        AppState.consumeFlag(16);
      }
    }

    // Key pairs 0/13, 1/19, 2/15 and 3/17 select up, down, left and right (directions 2, 3, 0 and
    // 1), plus 8 when mounted. State 4 ignores them.
    if ((Game.player == Game.slotList.current || Game.slotList.currentIndex == -1 || layer != 1)
        && getState() != 4) {
      if (AppState.checkFlag(0, false) || AppState.checkFlag(13, false)) {
        direction = 2;
        if (mountLook != -1)
          direction = 10;
        moving = true;
        if (isStalled) {
          UiManager.showPopup("\u63d0\u793a", -1, "\u6446\u644a\u65f6\u65e0\u6cd5\u884c\u8d70",
              true, false, false);
        }
      } else if (AppState.checkFlag(1, false) || AppState.checkFlag(19, false)) {
        direction = 3;
        if (mountLook != -1)
          direction = 11;
        moving = true;
        if (isStalled)
          UiManager.showPopup("\u63d0\u793a", -1, "\u6446\u644a\u65f6\u65e0\u6cd5\u884c\u8d70",
              true, false, false);
      } else if (AppState.checkFlag(2, false) || AppState.checkFlag(15, false)) {
        direction = 0;
        if (mountLook != -1)
          direction = 8;
        moving = true;
        if (isStalled) {
          UiManager.showPopup("\u63d0\u793a", -1, "\u6446\u644a\u65f6\u65e0\u6cd5\u884c\u8d70",
              true, false, false);
        }
      } else if (AppState.checkFlag(3, false) || AppState.checkFlag(17, false)) {
        direction = 1;
        if (mountLook != -1)
          direction = 9;
        moving = true;
        if (isStalled) {
          UiManager.showPopup("\u63d0\u793a", -1, "\u6446\u644a\u65f6\u65e0\u6cd5\u884c\u8d70",
              true, false, false);
        }
      }
    }
    // A stalling player only gets the popup above. Neither a stall nor a route lets a key press
    // reach updateMove.
    if (!isMoving() && !isStalled) {
      updateMove(direction, moving);
    }
  }

  // Shortens the step until the target cells are free; when no step is possible,
  // tries to slide sideways unless only checking.
  private boolean findWalkablePath(boolean checkOnly) {
    // The step starts at full speed in the current direction. The collision box is the actor's
    // width and 10 pixels tall, ending 10 pixels above posY plus the step.
    int[] offsets = getMoveDelta();
    int stepX = offsets[0];
    int stepY = offsets[1];
    boolean leftEdge = false;
    boolean rightEdge = false;
    boolean bottomEdge = false;
    boolean topEdge = false;
    int width = getWidth();
    int height = 10;
    boolean free;
    do {
      free = true;
      int nextX = stepX + posX;
      int nextY = stepY + posY - 10;
      // A hit on one map edge turns the actor around. If the opposite edge was already hit in this
      // call, it turns to a vertical direction and the step is recomputed instead.
      if ((getDirection() == 1 || getDirection() == 9) && nextX < 0) {
        leftEdge = true;
        if (rightEdge) {
          int[] retry = getMoveDelta();
          stepX = retry[0];
          stepY = retry[1];
          nextX = stepX + posX;
          nextY = stepY + posY - 10;
          setDirection((byte) 3);
          if (mountLook != -1)
            setDirection((byte) 11);
        } else {
          setDirection((byte) 0);
          if (mountLook != -1)
            setDirection((byte) 8);
        }
      } else if ((getDirection() == 0 || getDirection() == 8) && nextX > BattleUi.mapColumns * 16) {
        rightEdge = true;
        if (leftEdge) {
          int[] retry = getMoveDelta();
          stepX = retry[0];
          stepY = retry[1];
          nextX = stepX + posX;
          nextY = stepY + posY - 10;
          setDirection((byte) 3);
          if (mountLook != -1)
            setDirection((byte) 11);
        } else {
          setDirection((byte) 1);
          if (mountLook != -1)
            setDirection((byte) 9);
        }
      } else if ((getDirection() == 3 || getDirection() == 11) && nextY < 0) {
        topEdge = true;
        if (bottomEdge) {
          setDirection((byte) 1);
          if (mountLook != -1)
            setDirection((byte) 9);
          int[] retry = getMoveDelta();
          stepX = retry[0];
          stepY = retry[1];
          nextX = stepX + posX;
          nextY = stepY + posY - 10;
        } else {
          setDirection((byte) 2);
          if (mountLook != -1)
            setDirection((byte) 10);
        }
      } else if ((getDirection() == 2 || getDirection() == 10)
          && nextY > BattleUi.mapRows * 16 + BattleUi.mapOffsetY + 10) {
        bottomEdge = true;
        if (topEdge) {
          setDirection((byte) 1);
          if (mountLook != -1)
            setDirection((byte) 9);
          int[] retry = getMoveDelta();
          stepX = retry[0];
          stepY = retry[1];
          nextX = stepX + posX;
          nextY = stepY + posY - 10;
        } else {
          setDirection((byte) 3);
          if (mountLook != -1)
            setDirection((byte) 11);
        }
      }
      // Collects the map cells at the leading edge of the box: the right side when moving right,
      // the bottom when moving down. It samples every 4 pixels and stores each cell as column +
      // row * mapColumns, without duplicates.
      Vector cells = new Vector();
      switch (getDirection()) {
      case 0:
      case 1:
      case 8:
      case 9: {
        int cellColumn = (nextX + (getDirection() != 1 && getDirection() != 9 ? 0 : width)) / 16;
        for (int y = nextY + height; y >= nextY; y -= 4) {
          int cellRow = y / 16;
          Integer cell = new Integer(cellColumn + cellRow * BattleUi.mapColumns);
          if (!cells.contains(cell))
            cells.addElement(cell);
        }
        break;
      }
      case 2:
      case 3:
      case 10:
      case 11: {
        int cellRow = (nextY + (getDirection() != 3 && getDirection() != 11 ? 0 : height)) / 16;
        for (int x = nextX + width; x >= nextX; x -= 4) {
          int cellColumn = x / 16;
          Integer cell = new Integer(cellColumn + cellRow * BattleUi.mapColumns);
          if (!cells.contains(cell))
            cells.addElement(cell);
        }
        break;
      }
      default:
        break;
      }
      int size = cells.size();
      for (int i = 0; i < size; i++) {
        if (!BattleUi.isFree((Integer) cells.elementAt(i))) {
          free = false;
          break;
        }
      }
      // Also blocked when the box would leave the map's horizontal extent, whatever the cells say.
      if (nextX < 0 || nextX + getWidth() > 16 * BattleUi.mapColumns)
        free = false;
      // A blocked step is shortened by one pixel and tried again. At speed 4, blocked at 4 and 3
      // but free at 2, the actor moves 2 pixels.
      if (!free) {
        switch (getDirection()) {
        case 0:
        case 8:
          stepX++;
          break;
        case 1:
        case 9:
          stepX--;
          break;
        case 2:
        case 10:
          stepY++;
          break;
        case 3:
        case 11:
          stepY--;
          break;
        default:
          break;
        }
      }
    } while ((stepX != 0 || stepY != 0) && !free);
    // A fully blocked step returns false. In normal mode it first tries sidesteps through
    // recursive check-only calls, which still move the actor when they find room.
    if (stepX == 0 && stepY == 0) {
      if (!checkOnly) {
        byte originDir = getDirection();
        switch (originDir) {
        case 0:
        case 1:
        case 8:
        case 9:
          // A horizontal block tries preferredRoute first and then the other vertical direction,
          // remembering that one if it worked.
          setDirection(preferredRoute);
          if (!findWalkablePath(true)) {
            if (preferredRoute == 2) {
              setDirection((byte) 3);
              if (findWalkablePath(true)) {
                preferredRoute = 3;
              }
            } else {
              setDirection((byte) 2);
              if (findWalkablePath(true)) {
                preferredRoute = 2;
              }
            }
          }
          // The original direction is restored, so the next step again tries the way the player is
          // pressing.
          setDirection(originDir);
          break;
        case 2:
        case 3:
        case 10:
        case 11: {
          int offset = posX % 16;
          // A vertical block tries a sideways step toward the facing side (0 or 1), then the
          // opposite side.
          setDirection(getFacing());
          if (!findWalkablePath(true))
            if (getFacing() == 0) {
              setDirection((byte) 1);
              findWalkablePath(true);
            } else {
              setDirection((byte) 0);
              findWalkablePath(true);
            }
          setDirection(originDir);
          break;
        }
        default:
          break;
        }
      }
      return false;
    }
    moveBy(stepX, stepY);
    return true;
  }

  /**
   * Reads the full server snapshot. The outer packet carries identity, position, a stats blob and
   * counters, and the blob is read field by field. Every read must stay in this order to match the
   * stream. Lists are cleared before they are refilled, so each snapshot replaces the earlier
   * state. Any throwable is passed on unchanged.
   */
  public void readState(Packet packet) {
    try {
      npcs = new Vector();
      id = packet.readInt();
      name = packet.readString();
      mapId = packet.readShort();
      typeId = packet.readInt();
      posX = packet.readShort();
      posY = packet.readShort();
      byte[] bytes = packet.readBytes();
      faction = packet.readInt();
      level = packet.readInt();
      flags = packet.readInt();
      // Bit value 4 of flags marks the stall. paintLabel also tests bit value 2 of the same flags.
      isStalled = (flags & 4) != 0;
      badgeCount = packet.readByte();
      energy = packet.readInt();
      maxEnergy = packet.readInt();
      ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
      DataInputStream dataStream = new DataInputStream(byteStream);
      // gender, race and classId are read before anything else in the blob because mapStateIndex,
      // updateAnimIndex and createSprite below depend on them.
      gender = dataStream.readByte();
      race = dataStream.readByte();
      classId = dataStream.readByte();
      stance = dataStream.readByte();
      stance2 = dataStream.readByte();
      hp = dataStream.readInt();
      maxHp = dataStream.readInt();
      mp = dataStream.readInt();
      maxMp = dataStream.readInt();
      exp = dataStream.readInt();
      itemCursor = dataStream.readShort();
      moveRange = dataStream.readShort();
      hpBase = dataStream.readInt();
      mpBase = dataStream.readInt();
      attack = dataStream.readInt();
      defense = dataStream.readInt();
      accuracy = dataStream.readInt();
      moveSpeedBonus = dataStream.readInt();
      intel = dataStream.readInt();
      magicPower = dataStream.readInt();
      usesCamera = true;
      visible = true;
      int subZ = 0;
      armorPierce = dataStream.readInt();
      resistPierce = dataStream.readInt();
      initiative = dataStream.readInt();
      physicalHit = dataStream.readInt();
      skillHit = dataStream.readInt();
      physicalDodge = dataStream.readInt();
      skillDodge = dataStream.readInt();
      physicalCrit = dataStream.readInt();
      skillCrit = dataStream.readInt();
      physicalCritResist = dataStream.readInt();
      skillCritResist = dataStream.readInt();
      lightResist = dataStream.readInt();
      darkResist = dataStream.readInt();
      poisonResist = dataStream.readInt();
      fireResist = dataStream.readInt();
      iceResist = dataStream.readInt();
      thunderResist = dataStream.readInt();
      value19 = dataStream.readInt();
      value20 = dataStream.readInt();
      freePoints = dataStream.readInt();
      value22 = dataStream.readInt();
      value23 = dataStream.readInt();
      value24 = dataStream.readInt();
      value25 = dataStream.readInt();
      xpMax = dataStream.readInt();
      xp = dataStream.readInt();
      strengthBonus = dataStream.readInt();
      agilityBonus = dataStream.readInt();
      wisdomBonus = dataStream.readInt();
      physiqueBonus = dataStream.readInt();
      spiritBonus = dataStream.readInt();
      strength = dataStream.readInt();
      agility = dataStream.readInt();
      wisdom = dataStream.readInt();
      physique = dataStream.readInt();
      spirit = dataStream.readInt();
      value38 = dataStream.readInt();
      value39 = dataStream.readInt();
      value40 = dataStream.readInt();
      routeIndexA = dataStream.readByte();
      routeIndexB = dataStream.readByte();
      hpMax = dataStream.readInt();
      mpMax = dataStream.readInt();
      killStreak = dataStream.readInt();
      fame = dataStream.readInt();
      petData.removeAllElements();
      byte petCount = dataStream.readByte();
      for (int i = 0; i < petCount; i++) {
        Tile pet = new Tile();
        pet.readFrom(dataStream);
        petData.addElement(pet);
      }
      chatLines.removeAllElements();
      byte chatCount = dataStream.readByte();
      for (int i = 0; i < chatCount; i++) {
        QuestData entry = new QuestData();
        entry.readFrom(dataStream);
        chatLines.addElement(entry);
      }
      sortChatLines();
      skillSlots.removeAllElements();
      short skillCount = dataStream.readShort();
      for (int i = 0; i < skillCount; i++) {
        ItemInfo item = new ItemInfo();
        item.readFrom(dataStream);
        skillSlots.addElement(item);
      }
      itemSlots.removeAllElements();
      short itemCount = dataStream.readShort();
      for (int i = 0; i < itemCount; i++) {
        ItemInfo item = new ItemInfo();
        item.readFrom(dataStream);
        itemSlots.addElement(item);
      }
      // Track which look slots appeared, so missing ones can be reset to none after the loop.
      boolean hasBody = false;
      boolean hasWeapon = false;
      boolean hasHead = false;
      boolean hasWing = false;
      boolean hasMount = false;

      items.removeAllElements();
      triggers.clear();
      short triggerCount = dataStream.readShort();
      for (int i = 0; i < triggerCount; i++) {
        EquipInfo entry = new EquipInfo();
        entry.readFrom(dataStream);
        // Keyed by slot, so a later entry for the same slot replaces the earlier one in the table
        // and re-applies its look.
        triggers.put(new Byte(entry.slot), entry);

        if (entry.slot == 0) {
          setBodyLook((byte) entry.value);
          setBodyTint(entry.tintId);
          hasBody = true;
        } else if (entry.slot == 4) {
          setWeaponLook((byte) entry.value);
          setWeaponTint(entry.tintId);
          hasWeapon = true;
        } else if (entry.slot == 6) {
          setHeadLook((byte) entry.value);
          setHeadTint(entry.tintId);
          hasHead = true;
        } else if (entry.slot == 7) {
          setWingLook((byte) entry.value);
          setWingTint(entry.tintId);
          hasWing = true;
        } else if (entry.slot == 10) {
          // A mount with no remaining count is stored but not shown, the same rule tick applies
          // every frame.
          if (entry.remaining > 0)
            setMountLook((byte) entry.value);
          else
            setMountLook(noTarget());
          setMountTint(entry.tintId);
          hasMount = true;
        }
      }
      if (!hasBody)
        setBodyLook(noTarget());
      if (!hasWeapon)
        setWeaponLook(noTarget());
      if (!hasHead)
        setHeadLook(noTarget());
      if (!hasWing)
        setWingLook(noTarget());
      if (!hasMount)
        setMountLook(noTarget());
      // A mounted actor starts facing direction 9, the mounted form of direction 1.
      if (mountLook != -1)
        setDirection((byte) 9);
      updateAnimIndex();
      sprite = createSprite();
      quests.removeAllElements();
      byte questCount = dataStream.readByte();
      for (int i = 0; i < questCount; i++) {
        ScoreEntry entry = new ScoreEntry();
        entry.id = dataStream.readInt();
        entry.name = dataStream.readUTF();
        entry.rank = dataStream.readByte();
        entry.score = dataStream.readInt();
        quests.addElement(entry);
      }
      sortQuests();
      // Pairs of an int and a UTF string that are read and discarded to keep the stream aligned.
      byte skipCount = dataStream.readByte();
      for (int i = 0; i < skipCount; i++) {
        dataStream.readInt();
        dataStream.readUTF();
      }
      mailBox.removeAllElements();
      byte mailCount = dataStream.readByte();
      for (int i = 0; i < mailCount; i++) {
        StatusRecord mail = new StatusRecord();
        mail.index = dataStream.readInt();
        mail.count = dataStream.readInt();
        mail.label = dataStream.readUTF();
        mail.enabled = dataStream.readBoolean();
        mailBox.addElement(mail);
      }
      gold = dataStream.readInt();
      diamonds = dataStream.readInt();
      guildName = dataStream.readUTF();
      byte timerCount = dataStream.readByte();
      for (int i = 0; i < timerCount; i++) {
        TimeLimit timer = new TimeLimit();
        timer.readFrom(dataStream);
        // Routed through setTimer, so expired timers are dropped and each type keeps only one
        // entry.
        setTimer(timer);
      }
      BattleUi.settings = new byte[32];
      dataStream.read(BattleUi.settings);
      // out-of-range settings fall back to defaults: 1 for entries 15 and 16, else 0
      for (int i = 0; i < BattleUi.settings.length; i++) {
        if (BattleUi.settings[i] < 0 || BattleUi.settings[i] > 1) {
          if (i != 15 && i != 16) {
            BattleUi.settings[i] = 0;
          } else
            BattleUi.settings[i] = 1;
        }
      }
      // The normalised settings are also stored under a named record.
      Callback.writeRecord("CROWN_OTHER_SETTING", BattleUi.settings);
      npcs.removeAllElements();
      byte npcCount = dataStream.readByte();
      for (int i = 0; i < npcCount; i++) {
        MapLayer person = new MapLayer();
        person.readState(dataStream);
        npcs.addElement(person);
      }
      // -1 means none. Otherwise the NPC with this id becomes the body, which is why the NPC list
      // must be read first.
      int marriageId = dataStream.readInt();
      if (marriageId != -1) {
        setBody(findNpc(marriageId));
      }
      moveBy(0, 0);
      routeSet = true;
      dataStream.close();
      dataStream = null;
      byteStream.close();
      byteStream = null;
      // Widths are cached here for paintLabel. refreshChatTitle then rebuilds the head text from
      // the new mails, guild name and settings.
      nameWidth = AppState.font.stringWidth(name);
      badgeWidth = UiHelper.uiMainSprite.getFrameWidth(26);
      refreshChatTitle();
      // Clears the shared GameActor.allActors list after every snapshot.
      GameActor.allActors.removeAllElements();
      labelOffset = UiHelper.uiMainSprite.getFrameWidth(badgeSize);
      labelHeight = UiHelper.uiMainSprite.getFrameHeight(badgeSize);
    } catch (Throwable localThrowable) {
      // Passes the original exception to the caller without wrapping it.
      throw rethrow(localThrowable);
    }
  }

  public boolean hasMoreSkills() {
    return itemCursor < skillSlots.size();
  }

  public void sortQuests() {
    // Locks the list so that other code synchronising on quests sees either the old order or the
    // new one.
    synchronized (quests) {
      ScoreEntry[] arr = new ScoreEntry[quests.size()];
      quests.copyInto(arr);
      for (int i = 0; i < arr.length; i++) {
        for (int j = i; j < arr.length; j++) {
          // Each position i takes the smallest of the remaining entries by compareScore. Equal
          // entries may change relative order.
          if (arr[j].compareScore(arr[i]) < 0) {
            ScoreEntry tmp = arr[j];
            arr[j] = arr[i];
            arr[i] = tmp;
          }
        }
      }
      quests.removeAllElements();
      for (int i = 0; i < arr.length; i++) {
        quests.addElement(arr[i]);
      }
    }
  }

  /**
   * Sorts by ascending category, then copies the state-0 entries first and the rest after, each
   * group keeping category order. Example: A (category 1, state 1) and B (category 2, state 0)
   * come out as B, A.
   */
  public void sortChatLines() {
    QuestData[] arr = new QuestData[chatLines.size()];
    chatLines.copyInto(arr);
    chatLines.removeAllElements();
    for (int i = 0; i < arr.length; i++) {
      for (int j = i; j < arr.length; j++) {
        if (arr[j].category < arr[i].category) {
          QuestData tmp = arr[j];
          arr[j] = arr[i];
          arr[i] = tmp;
        }
      }
    }

    for (int i = 0; i < arr.length; i++) {
      if (arr[i].state == 0) {
        chatLines.addElement(arr[i]);
      }
    }
    for (int i = 0; i < arr.length; i++) {
      if (arr[i].state != 0) {
        chatLines.addElement(arr[i]);
      }
    }
    arr = null;
  }

  /**
   * Ascending by index, the same order addMail keeps after each insert.
   */
  public void sortMails() {
    StatusRecord[] arr = new StatusRecord[mailBox.size()];
    mailBox.copyInto(arr);
    for (int i = 0; i < arr.length; i++) {
      for (int j = i + 1; j < arr.length; j++) {
        if (arr[j].index < arr[i].index) {
          StatusRecord tmp = arr[j];
          arr[j] = arr[i];
          arr[i] = tmp;
        }
      }
    }

    mailBox.removeAllElements();
    for (int i = 0; i < arr.length; i++) {
      mailBox.addElement(arr[i]);
    }
  }

  /**
   * Sets walking (state 1) or idle (state 0) only for an actor that may move itself and is not in
   * state 4. A direction change clears pendingMove and restarts the sprite animation at frame 0
   * for the new facing.
   */
  public void updateMove(byte direction, boolean moving) {
    if ((Game.player == Game.slotList.current || Game.slotList.currentIndex == -1 || layer != 1)
        && getState() != 4) {
      if (pendingMove != -1) {
        if (direction != getDirection())
          pendingMove = -1;
        setState((byte) 1);
      } else if (moving) {
        setState((byte) 1);
        if (direction != getDirection())
          pendingMove = -1;
      } else
        setState((byte) 0);
    }
    if (direction != getDirection()) {
      setDirection(direction);
      sprite.setFrame(0);
      sprite.setAnimation(getFacing());
    }
  }

  /**
   * Returns 1 when a quest with the id was removed and 0 when none matched.
   */
  public int removeQuest(int id) {
    ScoreEntry entry = findQuest(id);
    if (entry != null) {
      quests.removeElement(entry);
      return 1;
    }
    return 0;
  }

  /**
   * Removes by position and returns the removed slot, or null for an out-of-range index.
   */
  public ItemInfo removeSkill(int index) {
    ItemInfo skill = getSkillSlot(index);
    if (skill != null)
      skillSlots.removeElement(skill);
    return skill;
  }

  /**
   * Removing the NPC that is currently the body also clears the body.
   */
  public MapLayer removeNpc(int id) {
    MapLayer npc = findNpc(id);
    if (npc != null) {
      if (getBody() != null && id == getBody().id)
        setBody(null);
      npcs.removeElement(npc);
    }
    return npc;
  }

  /**
   * Removes by position and returns the removed item, or null for an out-of-range index.
   */
  public ItemInfo removeItem(int index) {
    ItemInfo item = getItemSlot(index);
    if (item != null)
      itemSlots.removeElement(item);
    return item;
  }

  /**
   * Removes only the first entry with the id and re-sorts only when something was removed.
   */
  public void removeChatLine(int id) {
    boolean changed = false;
    for (int i = 0; i < chatLines.size(); i++) {
      QuestData entry = (QuestData) chatLines.elementAt(i);
      if (entry.id == id) {
        chatLines.removeElement(entry);
        changed = true;
        break;
      }
    }
    if (changed)
      sortChatLines();
  }

  /**
   * List type 0 replaces every skill slot; any other type replaces every item slot. A short count
   * comes first, then the records.
   */
  public void readSkills(Packet packet) throws IOException {
    int listType = packet.readInt();
    byte[] bytes = packet.readBytes();
    ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
    DataInputStream dataStream = new DataInputStream(byteStream);
    short count = dataStream.readShort();
    if (listType == 0) {
      skillSlots.removeAllElements();
      for (int i = 0; i < count; i++) {
        ItemInfo item = new ItemInfo();
        item.readFrom(dataStream);
        skillSlots.addElement(item);
      }
    } else {
      itemSlots.removeAllElements();
      for (int i = 0; i < count; i++) {
        ItemInfo item = new ItemInfo();
        item.readFrom(dataStream);
        itemSlots.addElement(item);
      }
    }
    dataStream.close();
    byteStream.close();
    dataStream = null;
    byteStream = null;
  }

  /**
   * Weapon looks use base 3. Since base 3 is neither 0 nor 1, a missing weapon maps to the default
   * index rather than -1.
   */
  public void setWeaponLook(byte value) {
    styleB = mapStateIndex(value, (byte) 3);
  }

  /**
   * Gender 1 uses classId itself and gender 0 uses classId + 9, the same offsets as mapStateIndex.
   * Any other combination leaves the previous value.
   */
  public void updateAnimIndex() {
    if (gender == 1 && classId == 0) {
      animIndex = 0;
    } else if (gender == 1 && classId == 1) {
      animIndex = 1;
    } else if (gender == 1 && classId == 2) {
      animIndex = 2;
    } else if (gender == 1 && classId == 3) {
      animIndex = 3;
    } else if (gender == 1 && classId == 4) {
      animIndex = 4;
    } else if (gender == 1 && classId == 5) {
      animIndex = 5;
    } else if (gender == 1 && classId == 6) {
      animIndex = 6;
    } else if (gender == 1 && classId == 7) {
      animIndex = 7;
    } else if (gender == 1 && classId == 8) {
      animIndex = 8;
    }
    if (gender == 0 && classId == 0) {
      animIndex = 9;
    } else if (gender == 0 && classId == 1) {
      animIndex = 10;
    } else if (gender == 0 && classId == 2) {
      animIndex = 11;
    } else if (gender == 0 && classId == 3) {
      animIndex = 12;
    } else if (gender == 0 && classId == 4) {
      animIndex = 13;
    } else if (gender == 0 && classId == 5) {
      animIndex = 14;
    } else if (gender == 0 && classId == 6) {
      animIndex = 15;
    } else if (gender == 0 && classId == 7) {
      animIndex = 16;
    } else if (gender == 0 && classId == 8) {
      animIndex = 17;
    }
  }

  /**
   * Body looks use base 4, so a missing body maps to the default index like the weapon.
   */
  public void setBodyLook(byte value) {
    styleA = mapStateIndex(value, (byte) 4);
  }

  public void setMountLook(byte value) {
    this.mountLook = value;
  }

  /**
   * Wing looks use base 1, so -1 stays -1 and means no wing.
   */
  public void setWingLook(byte value) {
    styleD = mapStateIndex(value, (byte) 1);
  }

  /**
   * Head looks use base 0, so -1 stays -1 and means no headgear.
   */
  public void setHeadLook(byte value) {
    styleC = mapStateIndex(value, (byte) 0);
  }

  public void setBodyTint(byte value) {
    this.fxF = value;
  }

  public void setWeaponTint(byte value) {
    fxG = value;
  }

  public void setHeadTint(byte value) {
    this.fxH = value;
  }

  public void setWingTint(byte value) {
    fxI = value;
  }

  public void setMountTint(byte value) {
    fxJ = value;
  }

  /**
   * When chatIndex is 0, advances chatPos and shows that entry. After refreshChatTitle resets both
   * counters, three items are shown in the order 1, 2, 0. With one item it stays on 0, and with
   * none the bubble is emptied.
   */
  public void rotateChat() {
    if (chatIndex == 0) {
      int length = chatBubble.length();
      chatBubble.delete(0, length);
      chatPos++;
      if (chatPos >= chatItems.size()) {
        chatPos = 0;
      }
      if (chatItems.size() > 0) {
        chatBubble.append(chatItems.elementAt(chatPos));
      }
    }
    chatIndex++;
    if (chatIndex == ANIM_FRAME_LIMIT) {
      chatIndex = 0;
    }
  }

  public boolean hasPartner() {
    return marriage != null;
  }

  /**
   * Rebuilds the head-text rotation and resets its counters to 0.
   */
  public void refreshChatTitle() {
    String selfTitle = "";
    currentTitle = "";
    // Walks the player's mails from last to first, so the enabled record with the lowest position
    // wins.
    for (int i = Game.player.mailBox.size() - 1; i >= 0; i--) {
      StatusRecord mail = (StatusRecord) Game.player.mailBox.elementAt(i);
      if (mail.enabled) {
        selfTitle = mail.label;
      }
    }
    // With settings entry 18 at 0 and a partner set, the spouse title is the partner's nickname
    // plus a suffix chosen by gender. Without settings, spouseTitle keeps its earlier value.
    if (BattleUi.settings != null) {
      if (BattleUi.settings[18] == 0) {
        if (marriage != null) {
          if (gender == 1) {
            spouseTitle = new StringBuffer().append(marriage.getNickname())
                .append("\u7684\u8001\u516c").toString();
          } else {
            spouseTitle = new StringBuffer().append(marriage.getNickname())
                .append("\u7684\u8001\u5a46").toString();
          }
        } else {
          spouseTitle = "";
        }
      } else {
        spouseTitle = "";
      }
    }
    chatItems.removeAllElements();
    if (!lastTitle.equals(selfTitle)) {
      chatItems.addElement(selfTitle);
      currentTitle = selfTitle;
    }
    // The guild name joins the rotation only when settings entry 17 is 0.
    if (BattleUi.settings != null
        && BattleUi.settings[17] == 0
        && !lastTitle.equals(guildName)) {
      chatItems.addElement(guildName);
    }
    if (!lastTitle.equals(spouseTitle)) {
      chatItems.addElement(spouseTitle);
    }
    chatIndex = 0;
    chatPos = 0;
  }

  /**
   * State 0 removes the pet. Any other state stores the state and value, and clears the
   * description and the infoRequested flag.
   */
  public void updatePet(int id, int state, short value) {
    Tile pet = findPet(id);
    if (pet != null)
      if (state == 0) {
        petData.removeElement(pet);
      } else {
        pet.skillLevel = (byte) state;
        pet.description = null;
        pet.level = value;
        pet.infoRequested = false;
      }
  }

  /**
   * From 100000 up, shows count / 10000 with a fixed suffix: 123456 becomes "12" plus the suffix.
   * Smaller counts print as plain digits.
   */
  public static String formatMoney(int count) {
    if (count >= 100000) {
      int thousands = (int) (count / 10000);
      return new StringBuffer().append(Integer.toString(thousands))
          .append("\u4e07").toString();
    }
    return Integer.toString(count);
  }

  // Offsets a look index by the gender/class slot; bases 0 and 1 keep -1 as "none".
  public byte mapStateIndex(byte value, byte base) {
    // For other bases, -1 becomes 0, so the default look of the actor's gender and class is used.
    if (value == -1) {
      if (base == 0 || base == 1) {
        return -1;
      }

      value = 0;
    }

    // The base only decides how -1 is handled and is never added. Gender 0, classId 2 with value 3
    // gives 3 + 11 = 14.
    if ((gender == 1) && (classId == 0)) {
      return value;
    }

    if ((gender == 1) && (classId == 1)) {
      return (byte) (value + 1);
    }

    if ((gender == 1) && (classId == 2)) {
      return (byte) (value + 2);
    }

    if ((gender == 1) && (classId == 3)) {
      return (byte) (value + 3);
    }

    if ((gender == 1) && (classId == 4)) {
      return (byte) (value + 4);
    }

    if ((gender == 1) && (classId == 5)) {
      return (byte) (value + 5);
    }

    if ((gender == 1) && (classId == 6)) {
      return (byte) (value + 6);
    }

    if ((gender == 1) && (classId == 7)) {
      return (byte) (value + 7);
    }

    if ((gender == 1) && (classId == 8)) {
      return (byte) (value + 8);
    }

    if ((gender == 0) && (classId == 0)) {
      return (byte) (value + 9);
    }

    if ((gender == 0) && (classId == 1)) {
      return (byte) (value + 10);
    }

    if ((gender == 0) && (classId == 2)) {
      return (byte) (value + 11);
    }

    if ((gender == 0) && (classId == 3)) {
      return (byte) (value + 12);
    }

    if ((gender == 0) && (classId == 4)) {
      return (byte) (value + 13);
    }

    if ((gender == 0) && (classId == 5)) {
      return (byte) (value + 14);
    }

    if ((gender == 0) && (classId == 6)) {
      return (byte) (value + 15);
    }

    if ((gender == 0) && (classId == 7)) {
      return (byte) (value + 16);
    }

    if ((gender == 0) && (classId == 8)) {
      return (byte) (value + 17);
    }

    return -1;
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original throwable propagates as it is. The
    // RuntimeException return type lets callers write "throw rethrow(...)".
    throw (T) thrown;
  }
}
