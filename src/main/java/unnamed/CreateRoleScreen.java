/*
 * Runs a character select and create screen that switches between two states held in the state
 * field. In state 0, onShow reads AppState key flags to move a wrap-around cursor over four slots
 * filled by addRole, opens and closes a popup Menu through editMode, and raises enterRequested or
 * finished2 for the caller to poll. Paint draws the four slot cards and a detail panel for the
 * role under the cursor. State 1 is entered through setState(1), which builds a fresh RoleInfo;
 * that role is edited one field at a time, and paint shows a preview sprite above four rows.
 * Thirty-six Sprite fields, one for each faction, gender and class combination, are shared by both
 * states and by every slot, so each draw first copies the needed colour values onto the chosen
 * sprite.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Builds on BaseWidget, whose inherited finished and pressed fields decide whether onShow reads
 * input at all. Its helpers scrollUp, updateLabels, drawLabels, drawHeader, drawItemFrame,
 * drawRoundedPanel, drawBox and drawTag are used for the frame and text around the content drawn
 * here.
 */
public class CreateRoleScreen
  extends BaseWidget
{
  /**
   * The constructor creates each of these sprites once, and code in this class never replaces
   * them. Which faction, gender and class combination a sprite shows is set only by the if chains
   * in onShow and paint, not by its field name. For example, faction 0, gender 0, class 0 draws
   * humanFemaleBerserker2, and faction 0, gender 1, class 1 draws demonFemaleBerserker2.
   */
  private Sprite humanFemaleBerserker = null;
  private Sprite demonFemaleBerserker2 = null;
  private Sprite humanMaleGuardian = null;
  private Sprite humanMaleMage = null;
  private Sprite humanMaleReserved3 = null;
  private Sprite humanMalePriest = null;
  private Sprite humanMaleReserved4 = null;
  private Sprite humanMaleArcher = null;
  private Sprite humanMaleReserved5 = null;
  private Sprite humanFemaleBerserker2 = null;
  private Sprite humanFemaleReserved2 = null;
  private Sprite humanFemaleGuardian = null;
  private Sprite humanFemaleMage = null;
  private Sprite humanFemaleReserved3 = null;
  private Sprite humanFemalePriest = null;
  private Sprite humanFemaleReserved4 = null;
  private Sprite humanFemaleArcher = null;
  private Sprite humanFemaleReserved5 = null;
  private Sprite demonMaleBerserker = null;
  private Sprite demonMaleReserved2 = null;
  private Sprite demonMaleGuardian = null;
  private Sprite demonMaleMage = null;
  private Sprite demonMaleReserved3 = null;
  private Sprite demonMalePriest = null;
  private Sprite demonMaleReserved4 = null;
  private Sprite demonMaleArcher = null;
  private Sprite demonMaleReserved5 = null;
  private Sprite demonFemaleBerserker = null;
  private Sprite demonFemaleReserved2 = null;
  private Sprite demonFemaleGuardian = null;
  private Sprite demonFemaleMage = null;
  private Sprite demonFemaleReserved3 = null;
  private Sprite demonFemalePriest = null;
  private Sprite demonFemaleReserved4 = null;
  private Sprite demonFemaleArcher = null;
  private Sprite demonFemaleReserved5 = null;
  
  /**
   * Set true in state 0 when confirm is pressed on an occupied slot. No code in this class sets it
   * back to false, so the caller has to reset it after acting on it, or the request stays raised.
   */
  public boolean enterRequested;
  
  /**
   * Popup with two items, drawn and given input only while editMode is 1. Both items start
   * disabled and are enabled only while a role exists at selectedIndex; addRole and each state-0
   * onShow call recompute this.
   */
  private Menu roleMenu;
  
  /**
   * Holds RoleInfo entries in the order addRole appended them, so slot i shows element i. Nothing
   * here caps the size, but paint and the animation loop only visit slots 0 to 3.
   */
  private Vector roles = new Vector();
  /**
   * 0 shows the slot list and 1 shows the creation editor. It changes only through setState, which
   * also creates editedRole when entering 1.
   */
  private byte state = 0;
  
  /**
   * 0 lets the keys move the slot cursor and confirm. 1 means roleMenu is open: it is painted over
   * the slots and given onShow each call until a closing flag puts this back to 0.
   */
  private byte editMode = 0;
  
  /**
   * Left margin and top of the slot area. The constructor sets them to 10 and AppState.lineSpacing
   * + 5; the slot cards, the detail panel and the state-1 row panel are all placed from them.
   */
  private int originX;
  private int originY;
  /**
   * Right edge of the content, screenWidth - 10. Paint takes contentWidth - originX as the usable
   * span, so on a 240-pixel screen the span is 230 - 10 = 220.
   */
  private int contentWidth;
  /**
   * Fixed at 85. Avatars are drawn at baseY + avatarY - 10 inside their cards, and the detail
   * panel starts at originY + 2 * avatarY, which is 170 below originY.
   */
  private int avatarY;
  /**
   * Slot cursor kept in 0..3 by wrapping over slotFlags.length. A value at or past roles.size()
   * means an empty slot, which confirm turns into a create request.
   */
  private int selectedIndex = 0;
  /**
   * Copies selectedIndex after each cursor move in onShow. Its starting value is read from
   * selectedIndex when the field is initialised, so it starts at 0.
   */
  private int lastIndex = this.selectedIndex;
  /**
   * Row cursor for state 1: 0 is gender, 1 faction, 2 class, 3 name. It wraps within 0..3.
   * setState(1) resets it to 0, and getSelection returns it whenever state is not 0.
   */
  private int menuCursor;
  /**
   * Only the length of this array, 4, is read here; it is the slot count used when the cursor
   * wraps.
   */
  private int[] slotFlags = new int[4];
  
  /**
   * Text box framed by drawItemFrame in the detail area. It holds the selected role's name, or a
   * prompt when the slot is empty. onShow calls update on it each state-0 call and reset whenever
   * the cursor moves.
   */
  private TextBox infoPanel;
  
  /**
   * Role under construction in state 1. State becomes 1 only through setState, which always
   * creates this object first, so the state-1 code in onShow and paint can dereference it without
   * checking.
   */
  private RoleInfo editedRole;
  
  /**
   * Two names indexed by faction. Faction cycling in onShow wraps over this length. The detail
   * panel compares the displayed value to the first entry's text to choose campLogoSprite frame 4
   * or 5.
   */
  private String[] factionNames = { "人族", "魔族" };
  /**
   * Nine names indexed by classIndex, which class cycling wraps over, so classIndex stays in 0..8.
   * A role passed to addRole with a classIndex outside that range makes paint throw
   * ArrayIndexOutOfBoundsException when it is selected.
   */
  private String[] classNames = { "狂战士", "待开放2", "守护者", "法师", "待开放3", "牧师", "待开放4", "弓箭手", "待开放5" };
  
  /**
   * Five labels in the same order as infoValues. The paint loop starts at index 1, because the
   * name is shown through infoPanel instead. The loop picks each row's drawing style by comparing
   * label text, so editing a label string changes which branch draws that row.
   */
  private String[] infoLabels = { "姓名：", "阵营：", "职业：", "等级：", "场景：" };
  
  /**
   * Holds the name text. Its form is pushed to the display when confirm is pressed on row 3 in
   * state 1; its current value is what the name box draws and what getNameInput returns.
   */
  private InputValidator nameInput;
  
  /**
   * Refilled by paint from the selected role on every state-0 draw, with the same indexes as
   * infoLabels. The values are never kept between frames.
   */
  private String[] infoValues = new String[5];
  
  /**
   * Set true whenever the slot cursor moves backward (scrollUpPending) or forward
   * (scrollDownPending). They start true as well.
   */
  private boolean scrollUpPending = true;
  private boolean scrollDownPending = true;
  
  /**
   * Create request: set when confirm lands on an empty slot, reported by hasFinished and cleared
   * only through setFinished.
   */
  private boolean finished2;
  
  /**
   * Sets up the layout numbers, creates all thirty-six sprites and the popup menu, the info box
   * and the name input. There are no roles yet, so both menu items start disabled.
   */
  public CreateRoleScreen()
  {
    // With a 240-pixel-wide screen this gives originX 10 and contentWidth 230, so slot cards span
    // 220 pixels. originY follows the font's line spacing so the cards clear the top line.
    this.originX = 10;
    this.originY = AppState.lineSpacing + 5;
    this.contentWidth = GameScreen.screenWidth - 10;
    this.avatarY = 85;
    
    // Each sprite is created from a different UiHelper act table with the same remaining
    // arguments. The pairing of table to field here, and of field to combination in the if chains,
    // decides which art a given faction, gender and class shows.
    this.humanFemaleBerserker = Sprite.create(UiHelper.bodyAct, 2, 0, 0, true);
    this.humanFemaleBerserker2 = Sprite.create(UiHelper.teamAct, 2, 0, 0, true);
    this.humanMaleMage = Sprite.create(UiHelper.buffAct, 2, 0, 0, true);
    this.humanFemaleMage = Sprite.create(UiHelper.rankAct, 2, 0, 0, true);
    this.humanMaleArcher = Sprite.create(UiHelper.shopAct, 2, 0, 0, true);
    this.humanFemaleArcher = Sprite.create(UiHelper.weatherAct, 2, 0, 0, true);
    this.humanMaleGuardian = Sprite.create(UiHelper.skillAct, 2, 0, 0, true);
    this.humanFemaleGuardian = Sprite.create(UiHelper.titleAct, 2, 0, 0, true);
    this.humanMaleReserved3 = Sprite.create(UiHelper.itemAct, 2, 0, 0, true);
    this.humanFemaleReserved3 = Sprite.create(UiHelper.tipAct, 2, 0, 0, true);
    this.humanMaleReserved5 = Sprite.create(UiHelper.questAct, 2, 0, 0, true);
    this.humanFemaleReserved5 = Sprite.create(UiHelper.raceAct, 2, 0, 0, true);
    this.demonFemaleBerserker2 = Sprite.create(UiHelper.faceAct, 2, 0, 0, true);
    this.humanFemaleReserved2 = Sprite.create(UiHelper.guildAct, 2, 0, 0, true);
    this.humanMalePriest = Sprite.create(UiHelper.mapAct, 2, 0, 0, true);
    this.humanFemalePriest = Sprite.create(UiHelper.cardAct, 2, 0, 0, true);
    this.humanMaleReserved4 = Sprite.create(UiHelper.eventAct, 2, 0, 0, true);
    this.humanFemaleReserved4 = Sprite.create(UiHelper.trophyAct, 2, 0, 0, true);
    this.demonMaleBerserker = Sprite.create(UiHelper.classAct, 2, 0, 0, true);
    this.demonFemaleBerserker = Sprite.create(UiHelper.statAct, 2, 0, 0, true);
    this.demonMaleMage = Sprite.create(UiHelper.keyAct, 2, 0, 0, true);
    this.demonFemaleMage = Sprite.create(UiHelper.scrollAct, 2, 0, 0, true);
    this.demonMaleArcher = Sprite.create(UiHelper.cursorAct, 2, 0, 0, true);
    this.demonFemaleArcher = Sprite.create(UiHelper.effectAct, 2, 0, 0, true);
    this.demonMaleGuardian = Sprite.create(UiHelper.gemAct, 2, 0, 0, true);
    this.demonFemaleGuardian = Sprite.create(UiHelper.bannerAct, 2, 0, 0, true);
    this.demonMaleReserved3 = Sprite.create(UiHelper.coinAct, 2, 0, 0, true);
    this.demonFemaleReserved3 = Sprite.create(UiHelper.soundAct, 2, 0, 0, true);
    this.demonMaleReserved5 = Sprite.create(UiHelper.hudAct, 2, 0, 0, true);
    this.demonFemaleReserved5 = Sprite.create(UiHelper.portraitAct, 2, 0, 0, true);
    this.demonMaleReserved2 = Sprite.create(UiHelper.petFoodAct, 2, 0, 0, true);
    this.demonFemaleReserved2 = Sprite.create(UiHelper.skillIconAct, 2, 0, 0, true);
    this.demonMalePriest = Sprite.create(UiHelper.dialogAct, 2, 0, 0, true);
    this.demonFemalePriest = Sprite.create(UiHelper.tooltipAct, 2, 0, 0, true);
    this.demonMaleReserved4 = Sprite.create(UiHelper.menuAct, 2, 0, 0, true);
    this.demonFemaleReserved4 = Sprite.create(UiHelper.battleAct, 2, 0, 0, true);
    
    // Item 0 becomes roleMenu selection 0 and item 1 becomes selection 1; getSelection returns
    // that index in state 0 so the caller can act on it.
    String[] items = { "进  入", "删  除" };
    this.roleMenu = new Menu("人物选择", items, null, Menu.MODE_GRID);
    // Both items stay disabled until addRole adds a role or onShow finds one at the cursor.
    this.roleMenu.setItemEnabled(0, false);
    this.roleMenu.setItemEnabled(1, false);
    // The box width equals the slot span, contentWidth - originX, so the info frame lines up with
    // the cards.
    this.infoPanel = new TextBox("", this.contentWidth - this.originX, 1);
    
    // Created once and reused, so the name typed there persists across visits to state 1 until the
    // caller changes it.
    this.nameInput = new InputValidator("输入名称", "名字", "", 10, 0, false);
  }
  
  //添加角色到列表，并启用“进入”“删除”菜单项
  public void addRole(String name, byte gender, byte faction, byte classIndex, String scene, byte level, byte color0, byte color1, byte color2, byte color3, byte color4, byte color5, byte color6, byte color7)
  {
    // The screen passes itself as the RoleInfo's first argument; the eight colour bytes go through
    // unchanged. Adding any role enables both menu items, whatever slot the cursor is on; the next
    // state-0 onShow sets them again from the cursor's slot.
    RoleInfo info = new RoleInfo(this, name, gender, faction, classIndex, scene, level, color0, color1, color2, color3, color4, color5, color6, color7);
    this.roles.addElement(info);
    this.roleMenu.setItemEnabled(0, true);
    this.roleMenu.setItemEnabled(1, true);
  }
  
  /**
   * Called to advance the screen and read input. After super.onShow, a finished widget only clears
   * pressed. A widget that is not yet pressed only sets pressed, so input is first read on the
   * next call. Otherwise the state-0 or state-1 branch runs: it moves cursors, raises requests and
   * animates the sprites in view.
   */
  public void onShow()
  {
    super.onShow();
    if (this.finished)
    {
      // Clearing pressed here means that once finished is cleared again, the first call only
      // re-arms pressed and does not act on a key flag still set from before.
      this.pressed = false;
    }
    else if (this.pressed)
    {
      // Each state-0 call runs the same steps in order: scroll helper, info box update, menu
      // enable refresh, one input action, the four slot animations, and then the popup handling
      // when editMode is 1.
      if (this.state == 0)
      {
        scrollUp();
        if (this.infoPanel != null)
          this.infoPanel.update();
        // Recomputed on every call because setSelectedIndex or a cursor move may have left the
        // cursor on an empty slot, where enter and delete have nothing to act on.
        if (getSelectedRole() == null)
        {
          this.roleMenu.setItemEnabled(0, false);
          this.roleMenu.setItemEnabled(1, false);
        }
        else
        {
          this.roleMenu.setItemEnabled(0, true);
          this.roleMenu.setItemEnabled(1, true);
        }
        // The move keys work only while the popup is closed. Worked example for moving back:
        // selectedIndex 0 becomes -1, which wraps to 3. Resetting infoPanel lets the new role's
        // name start fresh in the box.
        if ((this.editMode == 0) && ((AppState.checkFlag(2, true)) || (AppState.checkFlag(15, true))))
        {
          this.selectedIndex -= 1;
          if (this.selectedIndex < 0)
            this.selectedIndex = (this.slotFlags.length - 1);
          this.lastIndex = this.selectedIndex;
          this.scrollUpPending = true;
          this.infoPanel.reset();
        }
        else if ((this.editMode == 0) && ((AppState.checkFlag(3, true)) || (AppState.checkFlag(17, true))))
        {
          // Moving forward from slot 3 gives 4, which is not below slotFlags.length, so it wraps
          // to 0. Empty slots stay selectable so that confirm can start a new role there.
          this.selectedIndex += 1;
          if (this.selectedIndex >= this.slotFlags.length)
            this.selectedIndex = 0;
          this.lastIndex = this.selectedIndex;
          this.scrollDownPending = true;
          this.infoPanel.reset();
        }
        else if ((this.editMode == 0) && ((AppState.checkFlag(16, false)) || (AppState.checkFlag(4, false))))
        {
          //空位则创建人物，否则进入游戏
          if (this.selectedIndex >= this.roles.size())
          {
            // Only the request is raised here; the screen does not change state itself. The caller
            // is expected to poll hasFinished and call setState(1) to open the editor.
            this.finished2 = true;
          }
          else
          {
            // A request for the caller, which can read getSelectedRole or getSelectedIndex to
            // learn which role to enter.
            this.enterRequested = true;
          }
        }
        else if (AppState.checkFlag(9, true))
        {
          // Because this sits in the same else-if chain, flag 9 opens the popup only on a call
          // where none of the move or confirm branches above matched. It is also checked while the
          // popup is already open, where it leaves editMode at 1.
          this.editMode = 1;
        }
        // Every occupied slot among the four advances its sprite, not only the selected one. Slots
        // holding the same combination share one sprite, so that sprite is updated once for each
        // such slot in the same call.
        for (int slot = 0; slot < 4; slot++)
        {
          RoleInfo role = getRoleAt(slot);
          if (role != null)
          {
            // / and % bind tighter than <<, so this is ((tickCount / 100) % 2) << 1, which gives
            // frame 0 or 2. For example, tickCount 250 gives 2 % 2 = 0, so frame 0, and tickCount
            // 150 gives 1, shifted to 2. The pose therefore flips every 100 ticks.
            int frame = (int)(GameScreen.tickCount / 100L) % 2 << 1;
            if ((role.faction == 0) && (role.gender == 0) && (role.classIndex == 0))
            {
              // The frame is set and applied only when it differs, so applyFrame runs once per
              // flip rather than on every call. update still runs every call to move the sprite's
              // own animation.
              if (frame != this.humanFemaleBerserker2.getFrame())
              {
                this.humanFemaleBerserker2.setFrame(frame);
                this.humanFemaleBerserker2.applyFrame();
              }
              this.humanFemaleBerserker2.update();
            }
            else if ((role.faction == 0) && (role.gender == 1) && (role.classIndex == 0))
            {
              // Faction 0, gender 1, class 0 uses humanFemaleBerserker. This is also the sprite
              // state 1 falls back to, because the state-1 chains have no explicit case for this
              // combination.
              if (frame != this.humanFemaleBerserker.getFrame())
              {
                this.humanFemaleBerserker.setFrame(frame);
                this.humanFemaleBerserker.applyFrame();
              }
              this.humanFemaleBerserker.update();
            }
            else if ((role.faction == 0) && (role.gender == 0) && (role.classIndex == 3))
            {
              // Faction 0, gender 0, class 3 is animated on humanFemaleMage. The remaining
              // branches repeat the same frame-check-then-update pattern, each on its own sprite.
              if (frame != this.humanFemaleMage.getFrame())
              {
                this.humanFemaleMage.setFrame(frame);
                this.humanFemaleMage.applyFrame();
              }
              this.humanFemaleMage.update();
            }
            else if ((role.faction == 0) && (role.gender == 1) && (role.classIndex == 3))
            {
              if (frame != this.humanMaleMage.getFrame())
              {
                this.humanMaleMage.setFrame(frame);
                this.humanMaleMage.applyFrame();
              }
              this.humanMaleMage.update();
            }
            else if ((role.faction == 0) && (role.gender == 0) && (role.classIndex == 7))
            {
              if (frame != this.humanFemaleArcher.getFrame())
              {
                this.humanFemaleArcher.setFrame(frame);
                this.humanFemaleArcher.applyFrame();
              }
              this.humanFemaleArcher.update();
            }
            else if ((role.faction == 0) && (role.gender == 1) && (role.classIndex == 7))
            {
              if (frame != this.humanMaleArcher.getFrame())
              {
                this.humanMaleArcher.setFrame(frame);
                this.humanMaleArcher.applyFrame();
              }
              this.humanMaleArcher.update();
            }
            else if ((role.faction == 1) && (role.gender == 0) && (role.classIndex == 0))
            {
              if (frame != this.demonFemaleBerserker.getFrame())
              {
                this.demonFemaleBerserker.setFrame(frame);
                this.demonFemaleBerserker.applyFrame();
              }
              this.demonFemaleBerserker.update();
            }
            else if ((role.faction == 1) && (role.gender == 1) && (role.classIndex == 0))
            {
              if (frame != this.demonMaleBerserker.getFrame())
              {
                this.demonMaleBerserker.setFrame(frame);
                this.demonMaleBerserker.applyFrame();
              }
              this.demonMaleBerserker.update();
            }
            else if ((role.faction == 1) && (role.gender == 0) && (role.classIndex == 3))
            {
              if (frame != this.demonFemaleMage.getFrame())
              {
                this.demonFemaleMage.setFrame(frame);
                this.demonFemaleMage.applyFrame();
              }
              this.demonFemaleMage.update();
            }
            else if ((role.faction == 1) && (role.gender == 1) && (role.classIndex == 3))
            {
              if (frame != this.demonMaleMage.getFrame())
              {
                this.demonMaleMage.setFrame(frame);
                this.demonMaleMage.applyFrame();
              }
              this.demonMaleMage.update();
            }
            else if ((role.faction == 1) && (role.gender == 0) && (role.classIndex == 7))
            {
              if (frame != this.demonFemaleArcher.getFrame())
              {
                this.demonFemaleArcher.setFrame(frame);
                this.demonFemaleArcher.applyFrame();
              }
              this.demonFemaleArcher.update();
            }
            else if ((role.faction == 1) && (role.gender == 1) && (role.classIndex == 7))
            {
              if (frame != this.demonMaleArcher.getFrame())
              {
                this.demonMaleArcher.setFrame(frame);
                this.demonMaleArcher.applyFrame();
              }
              this.demonMaleArcher.update();
            }
            else if ((role.faction == 0) && (role.gender == 0) && (role.classIndex == 1))
            {
              if (frame != this.humanFemaleReserved2.getFrame())
              {
                this.humanFemaleReserved2.setFrame(frame);
                this.humanFemaleReserved2.applyFrame();
              }
              this.humanFemaleReserved2.update();
            }
            else if ((role.faction == 0) && (role.gender == 1) && (role.classIndex == 1))
            {
              // Faction 0, gender 1, class 1 animates demonFemaleBerserker2. The paint and state-1
              // chains choose the same sprite for this combination, so the frame set here is the
              // one drawn.
              if (frame != this.demonFemaleBerserker2.getFrame())
              {
                this.demonFemaleBerserker2.setFrame(frame);
                this.demonFemaleBerserker2.applyFrame();
              }
              this.demonFemaleBerserker2.update();
            }
            else if ((role.faction == 0) && (role.gender == 0) && (role.classIndex == 4))
            {
              if (frame != this.humanFemaleReserved3.getFrame())
              {
                this.humanFemaleReserved3.setFrame(frame);
                this.humanFemaleReserved3.applyFrame();
              }
              this.humanFemaleReserved3.update();
            }
            else if ((role.faction == 0) && (role.gender == 1) && (role.classIndex == 4))
            {
              if (frame != this.humanMaleReserved3.getFrame())
              {
                this.humanMaleReserved3.setFrame(frame);
                this.humanMaleReserved3.applyFrame();
              }
              this.humanMaleReserved3.update();
            }
            else if ((role.faction == 0) && (role.gender == 0) && (role.classIndex == 8))
            {
              if (frame != this.humanFemaleReserved5.getFrame())
              {
                this.humanFemaleReserved5.setFrame(frame);
                this.humanFemaleReserved5.applyFrame();
              }
              this.humanFemaleReserved5.update();
            }
            else if ((role.faction == 0) && (role.gender == 1) && (role.classIndex == 8))
            {
              if (frame != this.humanMaleReserved5.getFrame())
              {
                this.humanMaleReserved5.setFrame(frame);
                this.humanMaleReserved5.applyFrame();
              }
              this.humanMaleReserved5.update();
            }
            else if ((role.faction == 1) && (role.gender == 0) && (role.classIndex == 1))
            {
              if (frame != this.demonFemaleReserved2.getFrame())
              {
                this.demonFemaleReserved2.setFrame(frame);
                this.demonFemaleReserved2.applyFrame();
              }
              this.demonFemaleReserved2.update();
            }
            else if ((role.faction == 1) && (role.gender == 1) && (role.classIndex == 1))
            {
              if (frame != this.demonMaleReserved2.getFrame())
              {
                this.demonMaleReserved2.setFrame(frame);
                this.demonMaleReserved2.applyFrame();
              }
              this.demonMaleReserved2.update();
            }
            else if ((role.faction == 1) && (role.gender == 0) && (role.classIndex == 4))
            {
              if (frame != this.demonFemaleReserved3.getFrame())
              {
                this.demonFemaleReserved3.setFrame(frame);
                this.demonFemaleReserved3.applyFrame();
              }
              this.demonFemaleReserved3.update();
            }
            else if ((role.faction == 1) && (role.gender == 1) && (role.classIndex == 4))
            {
              if (frame != this.demonMaleReserved3.getFrame())
              {
                this.demonMaleReserved3.setFrame(frame);
                this.demonMaleReserved3.applyFrame();
              }
              this.demonMaleReserved3.update();
            }
            else if ((role.faction == 1) && (role.gender == 0) && (role.classIndex == 8))
            {
              if (frame != this.demonFemaleReserved5.getFrame())
              {
                this.demonFemaleReserved5.setFrame(frame);
                this.demonFemaleReserved5.applyFrame();
              }
              this.demonFemaleReserved5.update();
            }
            else if ((role.faction == 1) && (role.gender == 1) && (role.classIndex == 8))
            {
              if (frame != this.demonMaleReserved5.getFrame())
              {
                this.demonMaleReserved5.setFrame(frame);
                this.demonMaleReserved5.applyFrame();
              }
              this.demonMaleReserved5.update();
            }
            else if ((role.faction == 0) && (role.gender == 0) && (role.classIndex == 2))
            {
              // The guardian combinations (class 2) come late in this chain. Order does not matter
              // for correctness, because every branch tests all three fields and no two branches
              // match the same role.
              if (frame != this.humanFemaleGuardian.getFrame())
              {
                this.humanFemaleGuardian.setFrame(frame);
                this.humanFemaleGuardian.applyFrame();
              }
              this.humanFemaleGuardian.update();
            }
            else if ((role.faction == 0) && (role.gender == 1) && (role.classIndex == 2))
            {
              if (frame != this.humanMaleGuardian.getFrame())
              {
                this.humanMaleGuardian.setFrame(frame);
                this.humanMaleGuardian.applyFrame();
              }
              this.humanMaleGuardian.update();
            }
            else if ((role.faction == 0) && (role.gender == 0) && (role.classIndex == 5))
            {
              if (frame != this.humanFemalePriest.getFrame())
              {
                this.humanFemalePriest.setFrame(frame);
                this.humanFemalePriest.applyFrame();
              }
              this.humanFemalePriest.update();
            }
            else if ((role.faction == 0) && (role.gender == 1) && (role.classIndex == 5))
            {
              if (frame != this.humanMalePriest.getFrame())
              {
                this.humanMalePriest.setFrame(frame);
                this.humanMalePriest.applyFrame();
              }
              this.humanMalePriest.update();
            }
            else if ((role.faction == 0) && (role.gender == 0) && (role.classIndex == 6))
            {
              if (frame != this.humanFemaleReserved4.getFrame())
              {
                this.humanFemaleReserved4.setFrame(frame);
                this.humanFemaleReserved4.applyFrame();
              }
              this.humanFemaleReserved4.update();
            }
            else if ((role.faction == 0) && (role.gender == 1) && (role.classIndex == 6))
            {
              if (frame != this.humanMaleReserved4.getFrame())
              {
                this.humanMaleReserved4.setFrame(frame);
                this.humanMaleReserved4.applyFrame();
              }
              this.humanMaleReserved4.update();
            }
            else if ((role.faction == 1) && (role.gender == 0) && (role.classIndex == 2))
            {
              if (frame != this.demonFemaleGuardian.getFrame())
              {
                this.demonFemaleGuardian.setFrame(frame);
                this.demonFemaleGuardian.applyFrame();
              }
              this.demonFemaleGuardian.update();
            }
            else if ((role.faction == 1) && (role.gender == 1) && (role.classIndex == 2))
            {
              if (frame != this.demonMaleGuardian.getFrame())
              {
                this.demonMaleGuardian.setFrame(frame);
                this.demonMaleGuardian.applyFrame();
              }
              this.demonMaleGuardian.update();
            }
            else if ((role.faction == 1) && (role.gender == 0) && (role.classIndex == 5))
            {
              if (frame != this.demonFemalePriest.getFrame())
              {
                this.demonFemalePriest.setFrame(frame);
                this.demonFemalePriest.applyFrame();
              }
              this.demonFemalePriest.update();
            }
            else if ((role.faction == 1) && (role.gender == 1) && (role.classIndex == 5))
            {
              if (frame != this.demonMalePriest.getFrame())
              {
                this.demonMalePriest.setFrame(frame);
                this.demonMalePriest.applyFrame();
              }
              this.demonMalePriest.update();
            }
            else if ((role.faction == 1) && (role.gender == 0) && (role.classIndex == 6))
            {
              if (frame != this.demonFemaleReserved4.getFrame())
              {
                this.demonFemaleReserved4.setFrame(frame);
                this.demonFemaleReserved4.applyFrame();
              }
              this.demonFemaleReserved4.update();
            }
            else if ((role.faction == 1) && (role.gender == 1) && (role.classIndex == 6))
            {
              if (frame != this.demonMaleReserved4.getFrame())
              {
                this.demonMaleReserved4.setFrame(frame);
                this.demonMaleReserved4.applyFrame();
              }
              this.demonMaleReserved4.update();
            }
          }
        }
        // This runs after the slot animations in the same call, so the popup opened by flag 9
        // first receives input on a later call. The enable state is refreshed again before
        // roleMenu.onShow, so the open popup reflects the current slot.
        if (this.editMode == 1)
        {
          if (getSelectedRole() == null)
          {
            this.roleMenu.setItemEnabled(0, false);
            this.roleMenu.setItemEnabled(1, false);
          }
          else
          {
            this.roleMenu.setItemEnabled(0, true);
            this.roleMenu.setItemEnabled(1, true);
          }
          // roleMenu reads the key flags itself in its own onShow. Its current item is what
          // getSelection returns while state is 0.
          this.roleMenu.onShow();
          // Flags 10, 16 or 4 close the popup; 16 and 4 are also the flags that confirm the slot
          // when the popup is closed.
          if ((AppState.checkFlag(10, true)) || (AppState.checkFlag(16, true)) || (AppState.checkFlag(4, true)))
            this.editMode = 0;
        }
      }
      else if (this.state == 1)
      {
        // The two soft-key labels are reapplied on every state-1 call; drawLabels shows them at
        // the bottom in paint.
        updateLabels("确定", "返回");
        scrollUp();
        
        // Default for the one combination not listed below, faction 0, gender 1, class 0, which
        // matches the sprite state 0 uses for it. The chain then picks the sprite for the edited
        // role in the same way as the slot loop and paint, so the preview animates the sprite that
        // paint draws.
        Sprite role = this.humanFemaleBerserker;
        if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 0))
          role = this.humanFemaleBerserker2;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 3))
          role = this.humanFemaleMage;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 3))
          role = this.humanMaleMage;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 7))
          role = this.humanFemaleArcher;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 7))
          role = this.humanMaleArcher;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 0))
          role = this.demonFemaleBerserker;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 0))
          role = this.demonMaleBerserker;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 3))
          role = this.demonFemaleMage;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 3))
          role = this.demonMaleMage;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 7))
          role = this.demonFemaleArcher;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 7))
          role = this.demonMaleArcher;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 1))
          role = this.humanFemaleReserved2;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 1))
          role = this.demonFemaleBerserker2;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 5))
          role = this.humanFemalePriest;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 5))
          role = this.humanMalePriest;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 8))
          role = this.humanFemaleReserved5;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 8))
          role = this.humanMaleReserved5;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 6))
          role = this.humanFemaleReserved4;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 6))
          role = this.humanMaleReserved4;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 2))
          role = this.humanFemaleGuardian;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 2))
          role = this.humanMaleGuardian;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 4))
          role = this.humanFemaleReserved3;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 4))
          role = this.humanMaleReserved3;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 1))
          role = this.demonFemaleReserved2;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 1))
          role = this.demonMaleReserved2;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 5))
          role = this.demonFemalePriest;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 5))
          role = this.demonMalePriest;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 8))
          role = this.demonFemaleReserved5;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 8))
          role = this.demonMaleReserved5;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 6))
          role = this.demonFemaleReserved4;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 6))
          role = this.demonMaleReserved4;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 2))
          role = this.demonFemaleGuardian;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 2))
          role = this.demonMaleGuardian;
        else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 4))
          role = this.demonFemaleReserved3;
        else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 4))
          role = this.demonMaleReserved3;
        
        // Same formula as in state 0: frame 0 or 2, flipping every 100 ticks. The sprite is shared
        // with the slot cards, so this frame is the one they will show too.
        int frame = (int)(GameScreen.tickCount / 100L) % 2 << 1;
        if (frame != role.getFrame())
        {
          role.setFrame(frame);
          role.applyFrame();
        }
        role.update();
        // The row cursor wraps in both directions: moving up from 0 goes to 3, the name row, and
        // moving down from 3 returns to 0.
        if (AppState.checkFlag(0, true))
        {
          this.menuCursor -= 1;
          if (this.menuCursor < 0) {
            this.menuCursor = 3;
          }
        }
        else if (AppState.checkFlag(1, true))
        {
          this.menuCursor += 1;
          if (this.menuCursor >= 4) {
            this.menuCursor = 0;
          }
        }
        else if (AppState.checkFlag(2, true))
        {
          if (this.editedRole == null) {
            return;
          }
          switch (this.menuCursor)
          {
          case 0: 
            // Gender has two values, so 1 - gender flips 0 and 1. Both change directions therefore
            // do the same thing on this row.
            this.editedRole.gender = ((byte)(1 - this.editedRole.gender));
            break;
          case 1: 
            // Worked example: faction 0 minus 1 is -1, which wraps to factionNames.length - 1 = 1.
            // The byte cast keeps the field's type; the value stays within 0..1.
            this.editedRole.faction = ((byte)(this.editedRole.faction - 1));
            if (this.editedRole.faction < 0) {
              this.editedRole.faction = ((byte)(this.factionNames.length - 1));
            }
            break;
          case 2: 
            // Class 0 minus 1 wraps to 8, the last of the nine classNames, so every class index,
            // including those of still-closed classes, can be chosen.
            this.editedRole.classIndex = ((byte)(this.editedRole.classIndex - 1));
            if (this.editedRole.classIndex < 0) {
              this.editedRole.classIndex = ((byte)(this.classNames.length - 1));
            }
            break;
          default:
            break;
          }
        }
        else if (AppState.checkFlag(3, true))
        {
          if (this.editedRole == null) {
            return;
          }
          switch (this.menuCursor)
          {
          case 0: 
            this.editedRole.gender = ((byte)(1 - this.editedRole.gender));
            break;
          case 1: 
            // Faction 1 plus 1 reaches 2, which is not below factionNames.length, so it wraps to
            // 0.
            this.editedRole.faction = ((byte)(this.editedRole.faction + 1));
            if (this.editedRole.faction >= this.factionNames.length) {
              this.editedRole.faction = 0;
            }
            break;
          case 2: 
            // Class 8 plus 1 reaches 9, which is not below classNames.length, so it wraps to 0.
            // Row 3 and other cursor values ignore the change keys.
            this.editedRole.classIndex = ((byte)(this.editedRole.classIndex + 1));
            if (this.editedRole.classIndex >= this.classNames.length) {
              this.editedRole.classIndex = 0;
            }
            break;
          default:
            break;
          }
        }
        else if ((this.menuCursor == 3) && 
          ((AppState.checkFlag(4, true)) || (AppState.checkFlag(11, true)) || (AppState.checkFlag(12, true)) || (AppState.checkFlag(13, true)) || (AppState.checkFlag(14, true)) || 
          (AppState.checkFlag(15, true)) || (AppState.checkFlag(16, true)) || (AppState.checkFlag(17, true)) || (AppState.checkFlag(18, true)) || (AppState.checkFlag(19, true)) || 
          (AppState.checkFlag(20, true)))) {
          // On the name row, any of the confirm or key flags 4 and 11 to 20 hands the display to
          // the name form. The typed text is read back later through nameInput.getValue() in paint
          // and in getNameInput.
          GameScreen.display.setCurrent(this.nameInput.getForm());
        }
      }
    }
    else {
      // First call after the widget was shown: pressed is armed and nothing else happens, so a key
      // held while arriving is not acted on.
      this.pressed = true;
    }
  }
  
  /**
   * Maps a slot number to the role added at that position. For slots past the last added role it
   * returns null, which the callers treat as an empty card. It is called only with 0..3.
   */
  private RoleInfo getRoleAt(int index)
  {
    if (index < this.roles.size()) {
      return (RoleInfo)this.roles.elementAt(index);
    }
    return null;
  }
  
  /**
   * Faction of the role being created, or -1 when no editor role exists yet; the caller reads it
   * after creation is confirmed.
   */
  public int getFaction()
  {
    if (this.editedRole != null) {
      return this.editedRole.faction;
    }
    return -1;
  }
  
  /**
   * Class index of the role being created, in 0..8, or -1 before setState(1) has ever run.
   */
  public int getClassIndex()
  {
    if (this.editedRole != null) {
      return this.editedRole.classIndex;
    }
    return -1;
  }
  
  public int getSelectedIndex()
  {
    return this.selectedIndex;
  }
  
  /**
   * Unlike the two getters above, this falls back to 0 rather than -1 when no editor role exists,
   * so a 0 result does not by itself show that a role is being edited.
   */
  public int getGender()
  {
    if (this.editedRole != null) {
      return this.editedRole.gender;
    }
    return 0;
  }
  
  /**
   * In state 0 this returns the popup's current item, 0 for enter or 1 for delete. In other states
   * it returns the editor row, 0..3.
   */
  public int getSelection()
  {
    if (this.state == 0) {
      return this.roleMenu.getSelection();
    }
    return this.menuCursor;
  }
  
  /**
   * Returns null when the cursor is on an empty slot, including when there are no roles at all.
   * onShow uses this to decide whether enter and delete are offered.
   */
  public RoleInfo getSelectedRole()
  {
    if ((this.roles.size() > 0) && (this.roles.size() > this.selectedIndex)) {
      return (RoleInfo)this.roles.elementAt(this.selectedIndex);
    }
    return null;
  }
  
  /**
   * Returns originX, which only the constructor sets, to 10.
   */
  public int getStatus()
  {
    return this.originX;
  }
  
  /**
   * Polled by the caller: true after confirm on an empty slot, until setFinished(false) is called.
   */
  public boolean hasFinished()
  {
    return this.finished2;
  }
  
  /**
   * Draws the current state. State 0 draws four cards with avatars, the detail panel for the
   * selected slot, the soft labels and, when open, the popup. State 1 draws the header, a preview
   * card, a colour assignment for the preview sprite, and the four editor rows.
   */
  public void paint(Graphics g)
  {
    if (this.state == 0)
    {
      // The span is split into four equal columns. Worked example: on a 240-pixel screen span =
      // 230 - 10 = 220 and cellStep = 220 >> 2 = 55, so the cards start at x = 10, 65, 120 and
      // 175.
      int span = this.contentWidth - this.originX;
      int cellStep = span >> 2;
      int count = 4;
      int cellX = this.originX;
      int baseY = this.originY;
      for (int slot = 0; slot < count; slot++)
      {
        RoleInfo role = getRoleAt(slot);
        // Each card is a filled rounded rectangle, 45 by 70, with two outlines of different
        // colours. The second outline sits 1 pixel inside and is 2 pixels smaller, giving a double
        // border. Empty slots get the same card.
        g.setColor(5912103);
        g.fillRoundRect(cellX + 3, baseY + 15, 45, 70, 5, 5);
        g.setColor(2892322);
        g.drawRoundRect(cellX + 3, baseY + 15, 45, 70, 5, 5);
        g.setColor(16559727);
        g.drawRoundRect(cellX + 4, baseY + 16, 43, 68, 5, 5);
        
        if (slot == this.selectedIndex)
        {
          // The selection marker depends on screen size: on screens 240 pixels high or less,
          // uiMainSprite frame 27 is drawn above the card; otherwise uiFrameSprite frame 5 is
          // drawn near its bottom.
          if (GameScreen.screenHeight <= 240) {
            UiHelper.uiMainSprite.drawFrame(g, 27, cellX + 20, baseY - 12);
          } else {
            UiHelper.uiFrameSprite.drawFrame(g, 5, cellX + 6, baseY + 70);
          }
        }
        // With the -5 below, the avatar is drawn at cellX + 18 and baseY + avatarY - 10, which is
        // baseY + 75 from the constructor's avatarY of 85.
        int offsetX = 23;
        if (role != null) {
          if ((role.gender == 0) && (role.faction == 0) && (role.classIndex == 0))
          {
            // A sprite is shared by every slot holding the same combination, so its avatar colours
            // are overwritten from the role just before each draw. Two roles of one combination
            // thus each show their own colours. Color4 and defaultColor4 are never copied in this
            // loop.
            this.humanFemaleBerserker2.avatar.color0 = role.color0;
            this.humanFemaleBerserker2.avatar.color1 = role.color1;
            this.humanFemaleBerserker2.avatar.color2 = role.color2;
            this.humanFemaleBerserker2.avatar.color3 = role.color3;
            this.humanFemaleBerserker2.avatar.color5 = role.color5;
            this.humanFemaleBerserker2.avatar.defaultColor0 = role.defaultColor0;
            this.humanFemaleBerserker2.avatar.defaultColor1 = role.defaultColor1;
            this.humanFemaleBerserker2.avatar.defaultColor2 = role.defaultColor2;
            // For this combination and the other faction 0 berserker, mage, and the gender 0
            // archer, defaultColor3 is forced to -1 while color3 comes from the role.
            this.humanFemaleBerserker2.avatar.defaultColor3 = -1;
            this.humanFemaleBerserker2.avatar.defaultColor5 = role.defaultColor5;
            this.humanFemaleBerserker2.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 0) && (role.classIndex == 0))
          {
            this.humanFemaleBerserker.avatar.color0 = role.color0;
            this.humanFemaleBerserker.avatar.color1 = role.color1;
            this.humanFemaleBerserker.avatar.color2 = role.color2;
            this.humanFemaleBerserker.avatar.color3 = role.color3;
            this.humanFemaleBerserker.avatar.color5 = role.color5;
            this.humanFemaleBerserker.avatar.defaultColor0 = role.defaultColor0;
            this.humanFemaleBerserker.avatar.defaultColor1 = role.defaultColor1;
            this.humanFemaleBerserker.avatar.defaultColor2 = role.defaultColor2;
            this.humanFemaleBerserker.avatar.defaultColor3 = -1;
            this.humanFemaleBerserker.avatar.defaultColor5 = role.defaultColor5;
            this.humanFemaleBerserker.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 0) && (role.classIndex == 3))
          {
            this.humanFemaleMage.avatar.color0 = role.color0;
            this.humanFemaleMage.avatar.color1 = role.color1;
            this.humanFemaleMage.avatar.color2 = role.color2;
            this.humanFemaleMage.avatar.color3 = role.color3;
            this.humanFemaleMage.avatar.color5 = role.color5;
            this.humanFemaleMage.avatar.defaultColor0 = role.defaultColor0;
            this.humanFemaleMage.avatar.defaultColor1 = role.defaultColor1;
            this.humanFemaleMage.avatar.defaultColor2 = role.defaultColor2;
            this.humanFemaleMage.avatar.defaultColor3 = -1;
            this.humanFemaleMage.avatar.defaultColor5 = role.defaultColor5;
            this.humanFemaleMage.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 0) && (role.classIndex == 3))
          {
            this.humanMaleMage.avatar.color0 = role.color0;
            this.humanMaleMage.avatar.color1 = role.color1;
            this.humanMaleMage.avatar.color2 = role.color2;
            this.humanMaleMage.avatar.color3 = role.color3;
            this.humanMaleMage.avatar.color5 = role.color5;
            this.humanMaleMage.avatar.defaultColor0 = role.defaultColor0;
            this.humanMaleMage.avatar.defaultColor1 = role.defaultColor1;
            this.humanMaleMage.avatar.defaultColor2 = role.defaultColor2;
            this.humanMaleMage.avatar.defaultColor3 = -1;
            this.humanMaleMage.avatar.defaultColor5 = role.defaultColor5;
            this.humanMaleMage.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 0) && (role.classIndex == 7))
          {
            this.humanFemaleArcher.avatar.color0 = role.color0;
            this.humanFemaleArcher.avatar.color1 = role.color1;
            this.humanFemaleArcher.avatar.color2 = role.color2;
            this.humanFemaleArcher.avatar.color3 = role.color3;
            this.humanFemaleArcher.avatar.color5 = role.color5;
            this.humanFemaleArcher.avatar.defaultColor0 = role.defaultColor0;
            this.humanFemaleArcher.avatar.defaultColor1 = role.defaultColor1;
            this.humanFemaleArcher.avatar.defaultColor2 = role.defaultColor2;
            this.humanFemaleArcher.avatar.defaultColor3 = -1;
            this.humanFemaleArcher.avatar.defaultColor5 = role.defaultColor5;
            this.humanFemaleArcher.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 0) && (role.classIndex == 7))
          {
            this.humanMaleArcher.avatar.color0 = role.color0;
            this.humanMaleArcher.avatar.color1 = role.color1;
            this.humanMaleArcher.avatar.color2 = role.color2;
            // For this combination, and for many of the branches below, the role's defaultColor3
            // is kept but color3 is forced to -1, the reverse of the branches above.
            this.humanMaleArcher.avatar.color3 = -1;
            this.humanMaleArcher.avatar.color5 = role.color5;
            this.humanMaleArcher.avatar.defaultColor0 = role.defaultColor0;
            this.humanMaleArcher.avatar.defaultColor1 = role.defaultColor1;
            this.humanMaleArcher.avatar.defaultColor2 = role.defaultColor2;
            this.humanMaleArcher.avatar.defaultColor3 = role.defaultColor3;
            this.humanMaleArcher.avatar.defaultColor5 = role.defaultColor5;
            this.humanMaleArcher.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 1) && (role.classIndex == 0))
          {
            this.demonFemaleBerserker.avatar.color0 = role.color0;
            this.demonFemaleBerserker.avatar.color1 = role.color1;
            this.demonFemaleBerserker.avatar.color2 = role.color2;
            this.demonFemaleBerserker.avatar.color3 = -1;
            this.demonFemaleBerserker.avatar.color5 = role.color5;
            this.demonFemaleBerserker.avatar.defaultColor0 = role.defaultColor0;
            this.demonFemaleBerserker.avatar.defaultColor1 = role.defaultColor1;
            this.demonFemaleBerserker.avatar.defaultColor2 = role.defaultColor2;
            this.demonFemaleBerserker.avatar.defaultColor3 = role.defaultColor3;
            this.demonFemaleBerserker.avatar.defaultColor5 = role.defaultColor5;
            this.demonFemaleBerserker.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 1) && (role.classIndex == 0))
          {
            this.demonMaleBerserker.avatar.color0 = role.color0;
            this.demonMaleBerserker.avatar.color1 = role.color1;
            this.demonMaleBerserker.avatar.color2 = role.color2;
            this.demonMaleBerserker.avatar.color3 = -1;
            this.demonMaleBerserker.avatar.color5 = role.color5;
            this.demonMaleBerserker.avatar.defaultColor0 = role.defaultColor0;
            this.demonMaleBerserker.avatar.defaultColor1 = role.defaultColor1;
            this.demonMaleBerserker.avatar.defaultColor2 = role.defaultColor2;
            this.demonMaleBerserker.avatar.defaultColor3 = role.defaultColor3;
            this.demonMaleBerserker.avatar.defaultColor5 = role.defaultColor5;
            this.demonMaleBerserker.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 1) && (role.classIndex == 3))
          {
            this.demonFemaleMage.avatar.color0 = role.color0;
            this.demonFemaleMage.avatar.color1 = role.color1;
            this.demonFemaleMage.avatar.color2 = role.color2;
            this.demonFemaleMage.avatar.color3 = -1;
            this.demonFemaleMage.avatar.color5 = role.color5;
            this.demonFemaleMage.avatar.defaultColor0 = role.defaultColor0;
            this.demonFemaleMage.avatar.defaultColor1 = role.defaultColor1;
            this.demonFemaleMage.avatar.defaultColor2 = role.defaultColor2;
            this.demonFemaleMage.avatar.defaultColor3 = role.defaultColor3;
            this.demonFemaleMage.avatar.defaultColor5 = role.defaultColor5;
            this.demonFemaleMage.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 1) && (role.classIndex == 3))
          {
            this.demonMaleMage.avatar.color0 = role.color0;
            this.demonMaleMage.avatar.color1 = role.color1;
            this.demonMaleMage.avatar.color2 = role.color2;
            this.demonMaleMage.avatar.color3 = -1;
            this.demonMaleMage.avatar.color5 = role.color5;
            this.demonMaleMage.avatar.defaultColor0 = role.defaultColor0;
            this.demonMaleMage.avatar.defaultColor1 = role.defaultColor1;
            this.demonMaleMage.avatar.defaultColor2 = role.defaultColor2;
            this.demonMaleMage.avatar.defaultColor3 = role.defaultColor3;
            this.demonMaleMage.avatar.defaultColor5 = role.defaultColor5;
            this.demonMaleMage.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 1) && (role.classIndex == 7))
          {
            this.demonFemaleArcher.avatar.color0 = role.color0;
            this.demonFemaleArcher.avatar.color1 = role.color1;
            this.demonFemaleArcher.avatar.color2 = role.color2;
            this.demonFemaleArcher.avatar.color3 = -1;
            this.demonFemaleArcher.avatar.color5 = role.color5;
            this.demonFemaleArcher.avatar.defaultColor0 = role.defaultColor0;
            this.demonFemaleArcher.avatar.defaultColor1 = role.defaultColor1;
            this.demonFemaleArcher.avatar.defaultColor2 = role.defaultColor2;
            this.demonFemaleArcher.avatar.defaultColor3 = role.defaultColor3;
            this.demonFemaleArcher.avatar.defaultColor5 = role.defaultColor5;
            this.demonFemaleArcher.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 1) && (role.classIndex == 7))
          {
            this.demonMaleArcher.avatar.color0 = role.color0;
            this.demonMaleArcher.avatar.color1 = role.color1;
            this.demonMaleArcher.avatar.color2 = role.color2;
            this.demonMaleArcher.avatar.color3 = -1;
            this.demonMaleArcher.avatar.color5 = role.color5;
            this.demonMaleArcher.avatar.defaultColor0 = role.defaultColor0;
            this.demonMaleArcher.avatar.defaultColor1 = role.defaultColor1;
            this.demonMaleArcher.avatar.defaultColor2 = role.defaultColor2;
            this.demonMaleArcher.avatar.defaultColor3 = role.defaultColor3;
            this.demonMaleArcher.avatar.defaultColor5 = role.defaultColor5;
            this.demonMaleArcher.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 0) && (role.classIndex == 2))
          {
            // The guardian combinations (class 2) and the class 1 combinations copy all five
            // colours and defaults from the role with nothing forced to -1.
            this.humanFemaleGuardian.avatar.color0 = role.color0;
            this.humanFemaleGuardian.avatar.color1 = role.color1;
            this.humanFemaleGuardian.avatar.color2 = role.color2;
            this.humanFemaleGuardian.avatar.color3 = role.color3;
            this.humanFemaleGuardian.avatar.color5 = role.color5;
            this.humanFemaleGuardian.avatar.defaultColor0 = role.defaultColor0;
            this.humanFemaleGuardian.avatar.defaultColor1 = role.defaultColor1;
            this.humanFemaleGuardian.avatar.defaultColor2 = role.defaultColor2;
            this.humanFemaleGuardian.avatar.defaultColor3 = role.defaultColor3;
            this.humanFemaleGuardian.avatar.defaultColor5 = role.defaultColor5;
            this.humanFemaleGuardian.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 0) && (role.classIndex == 2))
          {
            this.humanMaleGuardian.avatar.color0 = role.color0;
            this.humanMaleGuardian.avatar.color1 = role.color1;
            this.humanMaleGuardian.avatar.color2 = role.color2;
            this.humanMaleGuardian.avatar.color3 = role.color3;
            this.humanMaleGuardian.avatar.color5 = role.color5;
            this.humanMaleGuardian.avatar.defaultColor0 = role.defaultColor0;
            this.humanMaleGuardian.avatar.defaultColor1 = role.defaultColor1;
            this.humanMaleGuardian.avatar.defaultColor2 = role.defaultColor2;
            this.humanMaleGuardian.avatar.defaultColor3 = role.defaultColor3;
            this.humanMaleGuardian.avatar.defaultColor5 = role.defaultColor5;
            this.humanMaleGuardian.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 0) && (role.classIndex == 4))
          {
            this.humanFemaleReserved3.avatar.color0 = role.color0;
            this.humanFemaleReserved3.avatar.color1 = role.color1;
            this.humanFemaleReserved3.avatar.color2 = role.color2;
            this.humanFemaleReserved3.avatar.color3 = -1;
            this.humanFemaleReserved3.avatar.color5 = role.color5;
            this.humanFemaleReserved3.avatar.defaultColor0 = role.defaultColor0;
            this.humanFemaleReserved3.avatar.defaultColor1 = role.defaultColor1;
            this.humanFemaleReserved3.avatar.defaultColor2 = role.defaultColor2;
            this.humanFemaleReserved3.avatar.defaultColor3 = role.defaultColor3;
            this.humanFemaleReserved3.avatar.defaultColor5 = role.defaultColor5;
            this.humanFemaleReserved3.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 0) && (role.classIndex == 4))
          {
            this.humanMaleReserved3.avatar.color0 = role.color0;
            this.humanMaleReserved3.avatar.color1 = role.color1;
            this.humanMaleReserved3.avatar.color2 = role.color2;
            this.humanMaleReserved3.avatar.color3 = -1;
            this.humanMaleReserved3.avatar.color5 = role.color5;
            this.humanMaleReserved3.avatar.defaultColor0 = role.defaultColor0;
            this.humanMaleReserved3.avatar.defaultColor1 = role.defaultColor1;
            this.humanMaleReserved3.avatar.defaultColor2 = role.defaultColor2;
            this.humanMaleReserved3.avatar.defaultColor3 = role.defaultColor3;
            this.humanMaleReserved3.avatar.defaultColor5 = role.defaultColor5;
            this.humanMaleReserved3.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 0) && (role.classIndex == 8))
          {
            this.humanFemaleReserved5.avatar.color0 = role.color0;
            this.humanFemaleReserved5.avatar.color1 = role.color1;
            this.humanFemaleReserved5.avatar.color2 = role.color2;
            this.humanFemaleReserved5.avatar.color3 = -1;
            this.humanFemaleReserved5.avatar.color5 = role.color5;
            this.humanFemaleReserved5.avatar.defaultColor0 = role.defaultColor0;
            this.humanFemaleReserved5.avatar.defaultColor1 = role.defaultColor1;
            this.humanFemaleReserved5.avatar.defaultColor2 = role.defaultColor2;
            this.humanFemaleReserved5.avatar.defaultColor3 = role.defaultColor3;
            this.humanFemaleReserved5.avatar.defaultColor5 = role.defaultColor5;
            this.humanFemaleReserved5.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 0) && (role.classIndex == 8))
          {
            this.humanMaleReserved5.avatar.color0 = role.color0;
            this.humanMaleReserved5.avatar.color1 = role.color1;
            this.humanMaleReserved5.avatar.color2 = role.color2;
            this.humanMaleReserved5.avatar.color3 = -1;
            this.humanMaleReserved5.avatar.color5 = role.color5;
            this.humanMaleReserved5.avatar.defaultColor0 = role.defaultColor0;
            this.humanMaleReserved5.avatar.defaultColor1 = role.defaultColor1;
            this.humanMaleReserved5.avatar.defaultColor2 = role.defaultColor2;
            this.humanMaleReserved5.avatar.defaultColor3 = role.defaultColor3;
            this.humanMaleReserved5.avatar.defaultColor5 = role.defaultColor5;
            this.humanMaleReserved5.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 1) && (role.classIndex == 2))
          {
            this.demonFemaleGuardian.avatar.color0 = role.color0;
            this.demonFemaleGuardian.avatar.color1 = role.color1;
            this.demonFemaleGuardian.avatar.color2 = role.color2;
            this.demonFemaleGuardian.avatar.color3 = role.color3;
            this.demonFemaleGuardian.avatar.color5 = role.color5;
            this.demonFemaleGuardian.avatar.defaultColor0 = role.defaultColor0;
            this.demonFemaleGuardian.avatar.defaultColor1 = role.defaultColor1;
            this.demonFemaleGuardian.avatar.defaultColor2 = role.defaultColor2;
            this.demonFemaleGuardian.avatar.defaultColor3 = role.defaultColor3;
            this.demonFemaleGuardian.avatar.defaultColor5 = role.defaultColor5;
            this.demonFemaleGuardian.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 1) && (role.classIndex == 2))
          {
            this.demonMaleGuardian.avatar.color0 = role.color0;
            this.demonMaleGuardian.avatar.color1 = role.color1;
            this.demonMaleGuardian.avatar.color2 = role.color2;
            this.demonMaleGuardian.avatar.color3 = role.color3;
            this.demonMaleGuardian.avatar.color5 = role.color5;
            this.demonMaleGuardian.avatar.defaultColor0 = role.defaultColor0;
            this.demonMaleGuardian.avatar.defaultColor1 = role.defaultColor1;
            this.demonMaleGuardian.avatar.defaultColor2 = role.defaultColor2;
            this.demonMaleGuardian.avatar.defaultColor3 = role.defaultColor3;
            this.demonMaleGuardian.avatar.defaultColor5 = role.defaultColor5;
            this.demonMaleGuardian.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 1) && (role.classIndex == 4))
          {
            this.demonFemaleReserved3.avatar.color0 = role.color0;
            this.demonFemaleReserved3.avatar.color1 = role.color1;
            this.demonFemaleReserved3.avatar.color2 = role.color2;
            this.demonFemaleReserved3.avatar.color3 = -1;
            this.demonFemaleReserved3.avatar.color5 = role.color5;
            this.demonFemaleReserved3.avatar.defaultColor0 = role.defaultColor0;
            this.demonFemaleReserved3.avatar.defaultColor1 = role.defaultColor1;
            this.demonFemaleReserved3.avatar.defaultColor2 = role.defaultColor2;
            this.demonFemaleReserved3.avatar.defaultColor3 = role.defaultColor3;
            this.demonFemaleReserved3.avatar.defaultColor5 = role.defaultColor5;
            this.demonFemaleReserved3.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 1) && (role.classIndex == 4))
          {
            this.demonMaleReserved3.avatar.color0 = role.color0;
            this.demonMaleReserved3.avatar.color1 = role.color1;
            this.demonMaleReserved3.avatar.color2 = role.color2;
            this.demonMaleReserved3.avatar.color3 = -1;
            this.demonMaleReserved3.avatar.color5 = role.color5;
            this.demonMaleReserved3.avatar.defaultColor0 = role.defaultColor0;
            this.demonMaleReserved3.avatar.defaultColor1 = role.defaultColor1;
            this.demonMaleReserved3.avatar.defaultColor2 = role.defaultColor2;
            this.demonMaleReserved3.avatar.defaultColor3 = role.defaultColor3;
            this.demonMaleReserved3.avatar.defaultColor5 = role.defaultColor5;
            this.demonMaleReserved3.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 1) && (role.classIndex == 8))
          {
            this.demonFemaleReserved5.avatar.color0 = role.color0;
            this.demonFemaleReserved5.avatar.color1 = role.color1;
            this.demonFemaleReserved5.avatar.color2 = role.color2;
            this.demonFemaleReserved5.avatar.color3 = -1;
            this.demonFemaleReserved5.avatar.color5 = role.color5;
            this.demonFemaleReserved5.avatar.defaultColor0 = role.defaultColor0;
            this.demonFemaleReserved5.avatar.defaultColor1 = role.defaultColor1;
            this.demonFemaleReserved5.avatar.defaultColor2 = role.defaultColor2;
            this.demonFemaleReserved5.avatar.defaultColor3 = role.defaultColor3;
            this.demonFemaleReserved5.avatar.defaultColor5 = role.defaultColor5;
            this.demonFemaleReserved5.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 1) && (role.classIndex == 8))
          {
            this.demonMaleReserved5.avatar.color0 = role.color0;
            this.demonMaleReserved5.avatar.color1 = role.color1;
            this.demonMaleReserved5.avatar.color2 = role.color2;
            this.demonMaleReserved5.avatar.color3 = -1;
            this.demonMaleReserved5.avatar.color5 = role.color5;
            this.demonMaleReserved5.avatar.defaultColor0 = role.defaultColor0;
            this.demonMaleReserved5.avatar.defaultColor1 = role.defaultColor1;
            this.demonMaleReserved5.avatar.defaultColor2 = role.defaultColor2;
            this.demonMaleReserved5.avatar.defaultColor3 = role.defaultColor3;
            this.demonMaleReserved5.avatar.defaultColor5 = role.defaultColor5;
            this.demonMaleReserved5.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 0) && (role.classIndex == 1))
          {
            this.humanFemaleReserved2.avatar.color0 = role.color0;
            this.humanFemaleReserved2.avatar.color1 = role.color1;
            this.humanFemaleReserved2.avatar.color2 = role.color2;
            this.humanFemaleReserved2.avatar.color3 = role.color3;
            this.humanFemaleReserved2.avatar.color5 = role.color5;
            this.humanFemaleReserved2.avatar.defaultColor0 = role.defaultColor0;
            this.humanFemaleReserved2.avatar.defaultColor1 = role.defaultColor1;
            this.humanFemaleReserved2.avatar.defaultColor2 = role.defaultColor2;
            this.humanFemaleReserved2.avatar.defaultColor3 = role.defaultColor3;
            this.humanFemaleReserved2.avatar.defaultColor5 = role.defaultColor5;
            this.humanFemaleReserved2.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 0) && (role.classIndex == 1))
          {
            this.demonFemaleBerserker2.avatar.color0 = role.color0;
            this.demonFemaleBerserker2.avatar.color1 = role.color1;
            this.demonFemaleBerserker2.avatar.color2 = role.color2;
            this.demonFemaleBerserker2.avatar.color3 = role.color3;
            this.demonFemaleBerserker2.avatar.color5 = role.color5;
            this.demonFemaleBerserker2.avatar.defaultColor0 = role.defaultColor0;
            this.demonFemaleBerserker2.avatar.defaultColor1 = role.defaultColor1;
            this.demonFemaleBerserker2.avatar.defaultColor2 = role.defaultColor2;
            this.demonFemaleBerserker2.avatar.defaultColor3 = role.defaultColor3;
            this.demonFemaleBerserker2.avatar.defaultColor5 = role.defaultColor5;
            this.demonFemaleBerserker2.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 0) && (role.classIndex == 5))
          {
            this.humanFemalePriest.avatar.color0 = role.color0;
            this.humanFemalePriest.avatar.color1 = role.color1;
            this.humanFemalePriest.avatar.color2 = role.color2;
            this.humanFemalePriest.avatar.color3 = -1;
            this.humanFemalePriest.avatar.color5 = role.color5;
            this.humanFemalePriest.avatar.defaultColor0 = role.defaultColor0;
            this.humanFemalePriest.avatar.defaultColor1 = role.defaultColor1;
            this.humanFemalePriest.avatar.defaultColor2 = role.defaultColor2;
            this.humanFemalePriest.avatar.defaultColor3 = role.defaultColor3;
            this.humanFemalePriest.avatar.defaultColor5 = role.defaultColor5;
            this.humanFemalePriest.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 0) && (role.classIndex == 5))
          {
            this.humanMalePriest.avatar.color0 = role.color0;
            this.humanMalePriest.avatar.color1 = role.color1;
            this.humanMalePriest.avatar.color2 = role.color2;
            this.humanMalePriest.avatar.color3 = -1;
            this.humanMalePriest.avatar.color5 = role.color5;
            this.humanMalePriest.avatar.defaultColor0 = role.defaultColor0;
            this.humanMalePriest.avatar.defaultColor1 = role.defaultColor1;
            this.humanMalePriest.avatar.defaultColor2 = role.defaultColor2;
            this.humanMalePriest.avatar.defaultColor3 = role.defaultColor3;
            this.humanMalePriest.avatar.defaultColor5 = role.defaultColor5;
            this.humanMalePriest.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 0) && (role.classIndex == 6))
          {
            this.humanFemaleReserved4.avatar.color0 = role.color0;
            this.humanFemaleReserved4.avatar.color1 = role.color1;
            this.humanFemaleReserved4.avatar.color2 = role.color2;
            this.humanFemaleReserved4.avatar.color3 = -1;
            this.humanFemaleReserved4.avatar.color5 = role.color5;
            this.humanFemaleReserved4.avatar.defaultColor0 = role.defaultColor0;
            this.humanFemaleReserved4.avatar.defaultColor1 = role.defaultColor1;
            this.humanFemaleReserved4.avatar.defaultColor2 = role.defaultColor2;
            this.humanFemaleReserved4.avatar.defaultColor3 = role.defaultColor3;
            this.humanFemaleReserved4.avatar.defaultColor5 = role.defaultColor5;
            this.humanFemaleReserved4.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 0) && (role.classIndex == 6))
          {
            this.humanMaleReserved4.avatar.color0 = role.color0;
            this.humanMaleReserved4.avatar.color1 = role.color1;
            this.humanMaleReserved4.avatar.color2 = role.color2;
            this.humanMaleReserved4.avatar.color3 = -1;
            this.humanMaleReserved4.avatar.color5 = role.color5;
            this.humanMaleReserved4.avatar.defaultColor0 = role.defaultColor0;
            this.humanMaleReserved4.avatar.defaultColor1 = role.defaultColor1;
            this.humanMaleReserved4.avatar.defaultColor2 = role.defaultColor2;
            this.humanMaleReserved4.avatar.defaultColor3 = role.defaultColor3;
            this.humanMaleReserved4.avatar.defaultColor5 = role.defaultColor5;
            this.humanMaleReserved4.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 1) && (role.classIndex == 1))
          {
            this.demonFemaleReserved2.avatar.color0 = role.color0;
            this.demonFemaleReserved2.avatar.color1 = role.color1;
            this.demonFemaleReserved2.avatar.color2 = role.color2;
            this.demonFemaleReserved2.avatar.color3 = role.color3;
            this.demonFemaleReserved2.avatar.color5 = role.color5;
            this.demonFemaleReserved2.avatar.defaultColor0 = role.defaultColor0;
            this.demonFemaleReserved2.avatar.defaultColor1 = role.defaultColor1;
            this.demonFemaleReserved2.avatar.defaultColor2 = role.defaultColor2;
            this.demonFemaleReserved2.avatar.defaultColor3 = role.defaultColor3;
            this.demonFemaleReserved2.avatar.defaultColor5 = role.defaultColor5;
            this.demonFemaleReserved2.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 1) && (role.classIndex == 1))
          {
            this.demonMaleReserved2.avatar.color0 = role.color0;
            this.demonMaleReserved2.avatar.color1 = role.color1;
            this.demonMaleReserved2.avatar.color2 = role.color2;
            this.demonMaleReserved2.avatar.color3 = role.color3;
            this.demonMaleReserved2.avatar.color5 = role.color5;
            this.demonMaleReserved2.avatar.defaultColor0 = role.defaultColor0;
            this.demonMaleReserved2.avatar.defaultColor1 = role.defaultColor1;
            this.demonMaleReserved2.avatar.defaultColor2 = role.defaultColor2;
            this.demonMaleReserved2.avatar.defaultColor3 = role.defaultColor3;
            this.demonMaleReserved2.avatar.defaultColor5 = role.defaultColor5;
            this.demonMaleReserved2.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 1) && (role.classIndex == 5))
          {
            this.demonFemalePriest.avatar.color0 = role.color0;
            this.demonFemalePriest.avatar.color1 = role.color1;
            this.demonFemalePriest.avatar.color2 = role.color2;
            this.demonFemalePriest.avatar.color3 = -1;
            this.demonFemalePriest.avatar.color5 = role.color5;
            this.demonFemalePriest.avatar.defaultColor0 = role.defaultColor0;
            this.demonFemalePriest.avatar.defaultColor1 = role.defaultColor1;
            this.demonFemalePriest.avatar.defaultColor2 = role.defaultColor2;
            this.demonFemalePriest.avatar.defaultColor3 = role.defaultColor3;
            this.demonFemalePriest.avatar.defaultColor5 = role.defaultColor5;
            this.demonFemalePriest.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 1) && (role.classIndex == 5))
          {
            this.demonMalePriest.avatar.color0 = role.color0;
            this.demonMalePriest.avatar.color1 = role.color1;
            this.demonMalePriest.avatar.color2 = role.color2;
            this.demonMalePriest.avatar.color3 = -1;
            this.demonMalePriest.avatar.color5 = role.color5;
            this.demonMalePriest.avatar.defaultColor0 = role.defaultColor0;
            this.demonMalePriest.avatar.defaultColor1 = role.defaultColor1;
            this.demonMalePriest.avatar.defaultColor2 = role.defaultColor2;
            this.demonMalePriest.avatar.defaultColor3 = role.defaultColor3;
            this.demonMalePriest.avatar.defaultColor5 = role.defaultColor5;
            this.demonMalePriest.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 0) && (role.faction == 1) && (role.classIndex == 6))
          {
            this.demonFemaleReserved4.avatar.color0 = role.color0;
            this.demonFemaleReserved4.avatar.color1 = role.color1;
            this.demonFemaleReserved4.avatar.color2 = role.color2;
            this.demonFemaleReserved4.avatar.color3 = -1;
            this.demonFemaleReserved4.avatar.color5 = role.color5;
            this.demonFemaleReserved4.avatar.defaultColor0 = role.defaultColor0;
            this.demonFemaleReserved4.avatar.defaultColor1 = role.defaultColor1;
            this.demonFemaleReserved4.avatar.defaultColor2 = role.defaultColor2;
            this.demonFemaleReserved4.avatar.defaultColor3 = role.defaultColor3;
            this.demonFemaleReserved4.avatar.defaultColor5 = role.defaultColor5;
            this.demonFemaleReserved4.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
          else if ((role.gender == 1) && (role.faction == 1) && (role.classIndex == 6))
          {
            this.demonMaleReserved4.avatar.color0 = role.color0;
            this.demonMaleReserved4.avatar.color1 = role.color1;
            this.demonMaleReserved4.avatar.color2 = role.color2;
            this.demonMaleReserved4.avatar.color3 = -1;
            this.demonMaleReserved4.avatar.color5 = role.color5;
            this.demonMaleReserved4.avatar.defaultColor0 = role.defaultColor0;
            this.demonMaleReserved4.avatar.defaultColor1 = role.defaultColor1;
            this.demonMaleReserved4.avatar.defaultColor2 = role.defaultColor2;
            this.demonMaleReserved4.avatar.defaultColor3 = role.defaultColor3;
            this.demonMaleReserved4.avatar.defaultColor5 = role.defaultColor5;
            this.demonMaleReserved4.drawAt(g, cellX + offsetX - 5, baseY + this.avatarY - 10);
          }
        }
        // Advance to the next column even for empty slots, so slot i always sits at originX + i *
        // cellStep.
        cellX += cellStep;
      }
      // The detail panel always follows the cursor, not the last role entered, and shows a prompt
      // instead when the cursor is on an empty slot.
      RoleInfo selected = getSelectedRole();
      
      int startX = this.originX;
      // avatarY << 1 is 170, so the rows start 170 below originY. On screens 240 pixels high or
      // less they start 50 higher, at originY + 120, to fit.
      int startY = this.originY + (this.avatarY << 1);
      if (GameScreen.screenHeight <= 240) startY = this.originY + (this.avatarY << 1) - 50;
      int rowY = startY;
      if (selected != null)
      {
        // Rebuilt on every draw, so edits to the RoleInfo show at once. Faction picks the first
        // name only for 0, so any nonzero faction shows the second name. Level becomes decimal
        // text, and classIndex indexes classNames directly.
        this.infoValues[0] = selected.name;
        this.infoValues[1] = (selected.faction == 0 ? this.factionNames[0] : this.factionNames[1]);
        this.infoValues[2] = this.classNames[selected.classIndex];
        this.infoValues[3] = String.valueOf(selected.level);
        this.infoValues[4] = selected.scene;
        // Only the name goes into infoPanel; the other four values are drawn below by the label
        // loop.
        this.infoPanel.setText(this.infoValues[0]);
        
        // Rows are drawn lineOffset above rowY: 15 normally, 5 on small screens, where the frame
        // below also starts 20 pixels lower, at rowY - 30 instead of rowY - 50.
        int lineOffset = 15;
        if (GameScreen.screenHeight <= 240)
        {
          drawItemFrame(g, this.infoPanel, startX, rowY - 30, span, (GameScreen.screenHeight >> 1) - 35, 8388608);
          lineOffset = 5;
        }
        else
        {
          drawItemFrame(g, this.infoPanel, startX, rowY - 50, span, (GameScreen.screenHeight >> 1) - 35, 8388608);
        }
        // Layout traced with h = fontHeight + 3. Row 1, faction, is drawn at startY in the left
        // column. Row 2, class, is at startY + h. The idx == 2 step then resets rowY and moves
        // right, so row 3, level, lands at startY + h in the right column. The idx == 3 step moves
        // back left, so row 4, scene, is at startY + 2h.
        for (int idx = 1; idx < this.infoLabels.length; idx++)
        {
          if (this.infoLabels[idx].equals("阵营："))
          {
            // The value starts 4 character widths plus 5 from startX. The faction logo sits at 7
            // character widths and the gender character at 9, so the three items share one line.
            UiHelper.drawShadowString(g, this.infoLabels[idx], startX + 15, rowY - lineOffset, -1, 0);
            // Logo frame 4 is drawn when the value matches the first faction name and frame 5
            // otherwise, the same pair paint uses for the preview card in state 1.
            if (this.infoValues[idx].equals("人族"))
            {
              UiHelper.drawShadowString(g, this.infoValues[idx], startX + (AppState.charWidth << 2) + 5, rowY - lineOffset, -1, 0);
              UiHelper.campLogoSprite.drawFrame(g, 4, startX + AppState.charWidth * 7, rowY - lineOffset + 3);
            }
            else
            {
              UiHelper.drawShadowString(g, this.infoValues[idx], startX + (AppState.charWidth << 2) + 5, rowY - lineOffset, -1, 0);
              UiHelper.campLogoSprite.drawFrame(g, 5, startX + AppState.charWidth * 7, rowY - lineOffset + 3);
            }
            // Gender 0 shows the same character that the state-1 editor shows for gender 0, and
            // any other value shows the second character.
            UiHelper.drawShadowString(g, selected.gender == 0 ? "女" : "男", startX + AppState.charWidth * 9, rowY - lineOffset, -1, 0);
          }
          else if (this.infoLabels[idx].equals("职业："))
          {
            UiHelper.drawShadowString(g, this.infoLabels[idx], startX + 15, rowY - lineOffset, -1, 0);
            // The class name's text colour is picked by comparing it against two specific
            // classNames entries. Every other class, including the still-closed ones, falls
            // through to the third colour.
            if (this.infoValues[idx].equals("狂战士"))
            {
              UiHelper.drawShadowString(g, this.infoValues[idx], startX + (AppState.charWidth << 2) + 5, rowY - lineOffset, 13777980, 0);
            }
            else if (this.infoValues[idx].equals("法师"))
            {
              UiHelper.drawShadowString(g, this.infoValues[idx], startX + (AppState.charWidth << 2) + 5, rowY - lineOffset, 2003199, 0);
            }
            else
            {
              UiHelper.drawShadowString(g, this.infoValues[idx], startX + (AppState.charWidth << 2) + 5, rowY - lineOffset, 52480, 0);
            }
          }
          else if (this.infoLabels[idx].equals("场景："))
          {
            UiHelper.drawShadowString(g, this.infoLabels[idx], startX + 15, rowY - lineOffset, -1, 0);
            // Unlike the faction and class rows, the scene value always uses one fixed colour.
            UiHelper.drawShadowString(g, this.infoValues[idx], startX + (AppState.charWidth << 2) + 5, rowY - lineOffset, 5241739, 0);
          }
          else
          {
            // Only the level row reaches this branch; it draws a uiMainSprite icon where the other
            // rows draw their label text, then the value through drawText 35 pixels from startX.
            UiHelper.uiMainSprite.drawFrame(g, 23, startX + 10, rowY - lineOffset + 6);
            UiHelper.drawText(this.infoValues[idx].toString(), g, startX + 35, rowY - lineOffset + 6, 20, 0);
          }
          // 第二项后换到右列，第三项后回到左列
          if (idx == 2)
          {
            rowY = startY;
            startX += (AppState.charWidth << 2) + (AppState.charWidth << 1) + 10;
          }
          else if (idx == 3)
          {
            startX = this.originX;
          }
          // Applied after the column switch, which is why row 3 lands one step below startY rather
          // than on it.
          rowY = rowY + AppState.fontHeight + 3;
        }
      }
      else
      {
        // With no role at the cursor, the box shows a prompt to create one. The frame is placed as
        // in the occupied case, but from originX.
        this.infoPanel.setText("按确定创建人物");
        if (GameScreen.screenHeight <= 240) {
          drawItemFrame(g, this.infoPanel, this.originX, rowY - 30, span, (GameScreen.screenHeight >> 1) - 35, 8388608);
        } else {
          drawItemFrame(g, this.infoPanel, this.originX, rowY - 50, span, (GameScreen.screenHeight >> 1) - 35, 8388608);
        }
      }
      // The soft-key labels sit 15 pixels above the bottom edge in both states.
      drawLabels(g, GameScreen.screenHeight - 15);
      // Painted last so the open popup covers the cards and detail panel.
      if (this.editMode == 1) {
        this.roleMenu.paint(g);
      }
    }
    else if (this.state == 1)
    {
      // State 1 assumes editedRole exists, which setState(1) ensures before state can be 1.
      drawHeader(g, 0, 0, "创建角色", false, 11134198);
      // Same combination-to-sprite mapping as the onShow chain, with humanFemaleBerserker as the
      // fallback for faction 0, gender 1, class 0. If this chain and the onShow chain disagreed,
      // the preview would show a sprite that onShow was not animating.
      Sprite role = this.humanFemaleBerserker;
      if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 0)) {
        role = this.humanFemaleBerserker2;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 3)) {
        role = this.humanFemaleMage;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 3)) {
        role = this.humanMaleMage;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 7)) {
        role = this.humanFemaleArcher;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 7)) {
        role = this.humanMaleArcher;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 0)) {
        role = this.demonFemaleBerserker;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 0)) {
        role = this.demonMaleBerserker;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 3)) {
        role = this.demonFemaleMage;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 3)) {
        role = this.demonMaleMage;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 7)) {
        role = this.demonFemaleArcher;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 7)) {
        role = this.demonMaleArcher;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 1)) {
        role = this.demonFemaleBerserker2;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 1)) {
        role = this.humanFemaleReserved2;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 4)) {
        role = this.humanFemaleReserved3;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 4)) {
        role = this.humanMaleReserved3;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 8)) {
        role = this.humanFemaleReserved5;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 8)) {
        role = this.humanMaleReserved5;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 1)) {
        role = this.demonFemaleReserved2;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 1)) {
        role = this.demonMaleReserved2;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 4)) {
        role = this.demonFemaleReserved3;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 4)) {
        role = this.demonMaleReserved3;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 8)) {
        role = this.demonFemaleReserved5;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 8)) {
        role = this.demonMaleReserved5;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 2)) {
        role = this.humanMaleGuardian;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 2)) {
        role = this.humanFemaleGuardian;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 5)) {
        role = this.humanFemalePriest;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 5)) {
        role = this.humanMalePriest;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 6)) {
        role = this.humanFemaleReserved4;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 0) && (this.editedRole.classIndex == 6)) {
        role = this.humanMaleReserved4;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 2)) {
        role = this.demonFemaleGuardian;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 2)) {
        role = this.demonMaleGuardian;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 5)) {
        role = this.demonFemalePriest;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 5)) {
        role = this.demonMalePriest;
      } else if ((this.editedRole.gender == 0) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 6)) {
        role = this.demonFemaleReserved4;
      } else if ((this.editedRole.gender == 1) && (this.editedRole.faction == 1) && (this.editedRole.classIndex == 6)) {
        role = this.demonMaleReserved4;
      }
      
//人族男狂战士
      if ((this.editedRole.gender==1) && (this.editedRole.faction==0) && (this.editedRole.classIndex==0))
      {
          // These assignments set each colour slot of the preview sprite to an index that depends
          // only on gender and class: gender 1 class c gets c, gender 0 class c gets 9 + c. Color5
          // is always -1. Faction does not change the numbers; the faction 1 blocks below repeat
          // them.
          role.avatar.color0 = 0;
          role.avatar.color1 = 0;
          role.avatar.color2 = 0;
          role.avatar.color3 = 0;
          role.avatar.color4 = 0;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==0) && (this.editedRole.classIndex==1))
      {
          role.avatar.color0 = 1;
          role.avatar.color1 = 1;
          role.avatar.color2 = 1;
          role.avatar.color3 = 1;
          role.avatar.color4 = 1;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==0) && (this.editedRole.classIndex==2))
      {
          role.avatar.color0 = 2;
          role.avatar.color1 = 2;
          role.avatar.color2 = 2;
          role.avatar.color3 = 2;
          role.avatar.color4 = 2;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==0) && (this.editedRole.classIndex==3))
      {
          role.avatar.color0 = 3;
          role.avatar.color1 = 3;
          role.avatar.color2 = 3;
          // For classes 3 to 8, color3 is left untouched, so it keeps whatever the slot list or an
          // earlier preview last wrote into this shared sprite.
          role.avatar.color4 = 3;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==0) && (this.editedRole.classIndex==4))
      {
          role.avatar.color0 = 4;
          role.avatar.color1 = 4;
          role.avatar.color2 = 4;
          role.avatar.color4 = 4;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==0) && (this.editedRole.classIndex==5))
      {
          role.avatar.color0 = 5;
          role.avatar.color1 = 5;
          role.avatar.color2 = 5;
          role.avatar.color4 = 5;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==0) && (this.editedRole.classIndex==6))
      {
          role.avatar.color0 = 6;
          role.avatar.color1 = 6;
          role.avatar.color2 = 6;
          role.avatar.color4 = 6;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==0) && (this.editedRole.classIndex==7))
      {
          role.avatar.color0 = 7;
          role.avatar.color1 = 7;
          role.avatar.color2 = 7;
          role.avatar.color4 = 7;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==0) && (this.editedRole.classIndex==8))
      {
          role.avatar.color0 = 8;
          role.avatar.color1 = 8;
          role.avatar.color2 = 8;
          role.avatar.color4 = 8;
          role.avatar.color5 = -1;
      }
//人族女狂战士
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==0) && (this.editedRole.classIndex==0))
      {
          // Gender 0 starts at 9: worked example, gender 0 class 2 gets 9 + 2 = 11 in color0 to
          // color4.
          role.avatar.color0 = 9;
          role.avatar.color1 = 9;
          role.avatar.color2 = 9;
          role.avatar.color3 = 9;
          role.avatar.color4 = 9;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==0) && (this.editedRole.classIndex==1))
      {
          role.avatar.color0 = 10;
          role.avatar.color1 = 10;
          role.avatar.color2 = 10;
          role.avatar.color3 = 10;
          role.avatar.color4 = 10;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==0) && (this.editedRole.classIndex==2))
      {
          role.avatar.color0 = 11;
          role.avatar.color1 = 11;
          role.avatar.color2 = 11;
          role.avatar.color3 = 11;
          role.avatar.color4 = 11;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==0) && (this.editedRole.classIndex==3))
      {
          role.avatar.color0 = 12;
          role.avatar.color1 = 12;
          role.avatar.color2 = 12;
          role.avatar.color4 = 12;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==0) && (this.editedRole.classIndex==4))
      {
          role.avatar.color0 = 13;
          role.avatar.color1 = 13;
          role.avatar.color2 = 13;
          role.avatar.color4 = 13;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==0) && (this.editedRole.classIndex==5))
      {
          role.avatar.color0 = 14;
          role.avatar.color1 = 14;
          role.avatar.color2 = 14;
          role.avatar.color4 = 14;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==0) && (this.editedRole.classIndex==6))
      {
          role.avatar.color0 = 15;
          role.avatar.color1 = 15;
          role.avatar.color2 = 15;
          role.avatar.color4 = 15;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==0) && (this.editedRole.classIndex==7))
      {
          role.avatar.color0 = 16;
          role.avatar.color1 = 16;
          role.avatar.color2 = 16;
          role.avatar.color4 = 16;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==0) && (this.editedRole.classIndex==8))
      {
          role.avatar.color0 = 17;
          role.avatar.color1 = 17;
          role.avatar.color2 = 17;
          role.avatar.color4 = 17;
          role.avatar.color5 = -1;
      }
//魔族男狂战士
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==1) && (this.editedRole.classIndex==0))
      {
          // Same numbers as the faction 0, gender 1 blocks above, although the sprite differs; the
          // faction choice is carried only by which sprite was picked.
          role.avatar.color0 = 0;
          role.avatar.color1 = 0;
          role.avatar.color2 = 0;
          role.avatar.color3 = 0;
          role.avatar.color4 = 0;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==1) && (this.editedRole.classIndex==1))
      {
          role.avatar.color0 = 1;
          role.avatar.color1 = 1;
          role.avatar.color2 = 1;
          role.avatar.color3 = 1;
          role.avatar.color4 = 1;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==1) && (this.editedRole.classIndex==2))
      {
          role.avatar.color0 = 2;
          role.avatar.color1 = 2;
          role.avatar.color2 = 2;
          role.avatar.color3 = 2;
          role.avatar.color4 = 2;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==1) && (this.editedRole.classIndex==3))
      {
          role.avatar.color0 = 3;
          role.avatar.color1 = 3;
          role.avatar.color2 = 3;
          role.avatar.color4 = 3;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==1) && (this.editedRole.classIndex==4))
      {
          role.avatar.color0 = 4;
          role.avatar.color1 = 4;
          role.avatar.color2 = 4;
          role.avatar.color4 = 4;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==1) && (this.editedRole.classIndex==5))
      {
          role.avatar.color0 = 5;
          role.avatar.color1 = 5;
          role.avatar.color2 = 5;
          role.avatar.color4 = 5;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==1) && (this.editedRole.classIndex==6))
      {
          role.avatar.color0 = 6;
          role.avatar.color1 = 6;
          role.avatar.color2 = 6;
          role.avatar.color4 = 6;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==1) && (this.editedRole.classIndex==7))
      {
          role.avatar.color0 = 7;
          role.avatar.color1 = 7;
          role.avatar.color2 = 7;
          role.avatar.color4 = 7;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==1) && (this.editedRole.faction==1) && (this.editedRole.classIndex==8))
      {
          role.avatar.color0 = 8;
          role.avatar.color1 = 8;
          role.avatar.color2 = 8;
          role.avatar.color4 = 8;
          role.avatar.color5 = -1;
      }
//魔族女狂战士
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==1) && (this.editedRole.classIndex==0))
      {
          role.avatar.color0 = 9;
          role.avatar.color1 = 9;
          role.avatar.color2 = 9;
          role.avatar.color3 = 9;
          role.avatar.color4 = 9;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==1) && (this.editedRole.classIndex==1))
      {
          role.avatar.color0 = 10;
          role.avatar.color1 = 10;
          role.avatar.color2 = 10;
          role.avatar.color3 = 10;
          role.avatar.color4 = 10;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==1) && (this.editedRole.classIndex==2))
      {
          role.avatar.color0 = 11;
          role.avatar.color1 = 11;
          role.avatar.color2 = 11;
          role.avatar.color3 = 11;
          role.avatar.color4 = 11;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==1) && (this.editedRole.classIndex==3))
      {
          role.avatar.color0 = 12;
          role.avatar.color1 = 12;
          role.avatar.color2 = 12;
          role.avatar.color4 = 12;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==1) && (this.editedRole.classIndex==4))
      {
          role.avatar.color0 = 13;
          role.avatar.color1 = 13;
          role.avatar.color2 = 13;
          role.avatar.color4 = 13;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==1) && (this.editedRole.classIndex==5))
      {
          role.avatar.color0 = 14;
          role.avatar.color1 = 14;
          role.avatar.color2 = 14;
          role.avatar.color4 = 14;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==1) && (this.editedRole.classIndex==6))
      {
          role.avatar.color0 = 15;
          role.avatar.color1 = 15;
          role.avatar.color2 = 15;
          role.avatar.color4 = 15;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==1) && (this.editedRole.classIndex==7))
      {
          role.avatar.color0 = 16;
          role.avatar.color1 = 16;
          role.avatar.color2 = 16;
          role.avatar.color4 = 16;
          role.avatar.color5 = -1;
      }
      else if ((this.editedRole.gender==0) && (this.editedRole.faction==1) && (this.editedRole.classIndex==8))
      {
          role.avatar.color0 = 17;
          role.avatar.color1 = 17;
          role.avatar.color2 = 17;
          role.avatar.color4 = 17;
          role.avatar.color5 = -1;
      }
      
      // The card sits 25 pixels below the header line, or 10 on small screens. The row panel
      // starts panelOffset below the card, 90 normally or 70 on small screens, so the card's
      // 70-pixel height leaves a gap.
      int panelY = Layout.topY + AppState.lineSpacing + 25;
      int panelOffset = 90;
      if (GameScreen.screenHeight <= 240)
      {
        panelY = Layout.topY + AppState.lineSpacing + 10;
        panelOffset = 70;
      }
      // The vertical anchor for the preview comes from the first frame of humanFemaleBerserker
      // whatever sprite is shown, so all combinations stand on the same line.
      int anchorY = this.humanFemaleBerserker.getFrameHeight(0, 0) - 18;
      
      g.setColor(5912103);
      // - binds tighter than >>, so the left edge is ((screenWidth - 85) >> 1) + 12. Worked
      // example: a 240-pixel screen gives 155 >> 1 = 77, plus 12 = 89. The two outlines are 1 and
      // 2 pixels further in.
      g.fillRoundRect((GameScreen.screenWidth - 85 >> 1) + 12, panelY, 50, 70, 5, 5);
      
      g.setColor(16559727);
      g.drawRoundRect((GameScreen.screenWidth - 85 >> 1) + 13, panelY + 1, 50, 69, 5, 5);
      
      g.setColor(2892322);
      g.drawRoundRect((GameScreen.screenWidth - 85 >> 1) + 14, panelY + 2, 48, 67, 5, 5);
      
      // The selection marker is drawn before the sprite so the sprite appears over it, 8 pixels
      // above the sprite's anchor.
      UiHelper.uiFrameSprite.drawFrame(g, 5, (GameScreen.screenWidth >> 1) - 24, panelY + anchorY - 8);
      
      role.drawAt(g, (GameScreen.screenWidth >> 1) - 10, panelY + anchorY);
      // Logo frame 4 for faction 0 and frame 5 for any other faction, matching the frames the slot
      // detail panel uses; it sits 54 pixels above the sprite anchor.
      if (this.editedRole.faction == 0) {
        UiHelper.campLogoSprite.drawFrame(g, 4, (GameScreen.screenWidth - 100 >> 1) + 3, panelY + anchorY - 54);
      } else {
        UiHelper.campLogoSprite.drawFrame(g, 5, (GameScreen.screenWidth - 100 >> 1) + 3, panelY + anchorY - 54);
      }
      // The panel's height holds five rows of lineSpacing + 4, enough for the four rows drawn
      // below plus their spacing.
      drawRoundedPanel(g, this.originX, panelY + panelOffset, GameScreen.screenWidth - 20, (AppState.lineSpacing + 4) * 5);
      
      int labelY = panelY + panelOffset + 15;
      int labelX = this.originX + 25;
      // Each row's box starts 5 pixels above the label baseline used for text. boxX is measured
      // from the first label and reused for all four rows, so the boxes line up in one column.
      int boxY = labelY - 5;
      int boxHeight = AppState.lineSpacing + 4;
      String label = "性  别";
      // Worked example: a 240-pixel screen gives a box width of (240 - 20) >> 1 = 110.
      int boxWidth = GameScreen.screenWidth - 20 >> 1;
      int boxX = labelX + AppState.font.stringWidth(label) + 10;
      drawBox(g, boxX, boxY, boxWidth, boxHeight);
      
      UiHelper.drawOutlinedStringDefault(g, label, labelX, labelY, 16777215, 991291, 20);
      
      // The gender row is centred on the width of a single character; the same value serves for
      // both gender characters.
      int textWidth = AppState.font.stringWidth("男");
      // Centring: textX = boxX + ((boxWidth - textWidth) >> 1), since - binds tighter than >>.
      int textX = boxX + (boxWidth - textWidth >> 1);
      if (this.menuCursor == 0)
      {
        // The highlighted row gets a tag behind its text and two arrow frames on either side that
        // move in and out.
        drawTag(g, textX - 10, boxY + 4, textWidth + 20, AppState.fontHeight - 2, 15984063, 15984063);
        
        // Makes a back-and-forth offset from an 8-step tick cycle: ticks 0 to 4 give 0 to 4, then
        // 5, 6 and 7 give 2, 1 and 0. The left arrow moves right by the offset and the right arrow
        // moves left by the same amount.
        int bounce = (int)(GameScreen.tickCount % 8L);
        if (bounce > 4) {
          bounce = 7 - bounce;
        }
        UiHelper.uiMainSprite.drawFrameAnchored(g, 4, textX - 15 + bounce, boxY + (boxHeight >> 1), 0, 10);
        UiHelper.uiMainSprite.drawFrameAnchored(g, 5, textX + textWidth + 15 - bounce, boxY + (boxHeight >> 1), 0, 6);
      }
      g.setColor(0);
      // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the text's bottom sits 4 pixels above the
      // box bottom, starting at textX.
      g.drawString(this.editedRole.gender == 0 ? "女" : "男", textX, boxY + boxHeight - 4, 36);
      
      // Each later row moves the box down by boxHeight + 4 and the label by fontHeight + 10.
      boxY += boxHeight + 4;
      labelY += AppState.fontHeight + 10;
      drawBox(g, boxX, boxY, boxWidth, boxHeight);
      
      UiHelper.drawOutlinedStringDefault(g, "阵  营", labelX, labelY, 16777215, 991291, 20);
      
      // The faction name is recentred on each draw from its own width, since the two names may
      // differ in width.
      textWidth = AppState.font.stringWidth(this.factionNames[this.editedRole.faction]);
      textX = boxX + (boxWidth - textWidth >> 1);
      if (this.menuCursor == 1)
      {
        drawTag(g, textX - 10, boxY + 4, textWidth + 20, AppState.fontHeight - 2, 15984063, 15984063);
        
        int bounce = (int)(GameScreen.tickCount % 8L);
        if (bounce > 4) {
          bounce = 7 - bounce;
        }
        UiHelper.uiMainSprite.drawFrameAnchored(g, 4, textX - 15 + bounce, boxY + (boxHeight >> 1), 0, 10);
        UiHelper.uiMainSprite.drawFrameAnchored(g, 5, textX + textWidth + 15 - bounce, boxY + (boxHeight >> 1), 0, 6);
      }
      g.setColor(0);
      g.drawString(this.factionNames[this.editedRole.faction], textX, boxY + boxHeight - 4, 36);
      
      boxY += boxHeight + 4;
      labelY += AppState.fontHeight + 10;
      drawBox(g, boxX, boxY, boxWidth, boxHeight);
      
      UiHelper.drawOutlinedStringDefault(g, "职  业", labelX, labelY, 16777215, 991291, 20);
      
      // classIndex indexes classNames directly, so it must be in 0..8; the onShow wrapping keeps
      // it there.
      textWidth = AppState.font.stringWidth(this.classNames[this.editedRole.classIndex]);
      textX = boxX + (boxWidth - textWidth >> 1);
      if (this.menuCursor == 2)
      {
        drawTag(g, textX - 10, boxY + 4, textWidth + 20, AppState.fontHeight - 2, 15984063, 15984063);
        
        int bounce = (int)(GameScreen.tickCount % 8L);
        if (bounce > 4) {
          bounce = 7 - bounce;
        }
        UiHelper.uiMainSprite.drawFrameAnchored(g, 4, textX - 15 + bounce, boxY + (boxHeight >> 1), 0, 10);
        UiHelper.uiMainSprite.drawFrameAnchored(g, 5, textX + textWidth + 15 - bounce, boxY + (boxHeight >> 1), 0, 6);
      }
      g.setColor(0);
      g.drawString(this.classNames[this.editedRole.classIndex], textX, boxY + boxHeight - 4, 36);
      
      boxY += boxHeight + 4;
      labelY += AppState.fontHeight + 10;
      drawBox(g, boxX, boxY, boxWidth, boxHeight);
      
      UiHelper.drawOutlinedStringDefault(g, "姓  名", labelX, labelY, 16777215, 991291, 20);
      String name = this.editedRole.name;
      
      textX = boxX + (boxWidth - AppState.font.stringWidth(name) >> 1);
      // The name box has no tag or arrows; the highlight is the box's fill colour, which changes
      // when the cursor reaches row 3.
      if (this.menuCursor == 3) {
        g.setColor(15984063);
      } else {
        g.setColor(13411183);
      }
      g.fillRect(boxX, boxY, boxWidth, boxHeight);
      if (this.nameInput != null)
      {
        // Capping the measured width at the box width makes a long name start at boxX and run off
        // the right side rather than start left of the box. Worked example: a 140-pixel name in a
        // 110-pixel box is drawn from boxX.
        int inputWidth = AppState.font.stringWidth(this.nameInput.getValue());
        if (inputWidth > boxWidth) {
          inputWidth = boxWidth;
        }
        g.setColor(0);
        // The clip keeps an overlong name inside the box. Anchor 20 is Graphics.TOP |
        // Graphics.LEFT, so the text top sits 3 pixels below the box top.
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        g.drawString(this.nameInput.getValue(), boxX + (boxWidth - inputWidth >> 1), 
          boxY + 3, 20);
      }
      // Restores the full-screen clip; without it, drawLabels and later frames would be cut to the
      // name box.
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      
      // Drawn last in state 1 with the labels set by updateLabels in onShow.
      drawLabels(g, GameScreen.screenHeight - 15);
    }
  }
  
  /**
   * Expects a slot number in 0..3, the range onShow wraps within; the value is stored as given and
   * lastIndex is not updated.
   */
  public void setSelectedIndex(int selectedIndex)
  {
    this.selectedIndex = selectedIndex;
  }
  
  /**
   * Only entering state 1 creates a new editor role, so earlier edits are discarded each time.
   * Going back to 0 keeps editedRole, and the faction, class and gender getters keep reporting it.
   */
  public void setState(byte state)
  {
    this.state = state;
    if (state == 1)
    {
      // The new role starts as gender 1, faction 0, class 0 at level 1, with an empty name and
      // scene, the first four colour bytes -1 and the last four 0. The cursor goes back to the
      // gender row.
      this.editedRole = new RoleInfo(this, "", (byte)1, (byte)0, (byte)0, "", (byte)1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)0, (byte)0, (byte)0, (byte)0);
      
      this.menuCursor = 0;
    }
  }
  
  /**
   * The only way to clear finished2 once confirm on an empty slot has set it.
   */
  public void setFinished(boolean finished)
  {
    this.finished2 = finished;
  }
  
  /**
   * Only acts while an editor role exists. name must not be null, since equals is called on it
   * after it has been stored.
   */
  public void setRoleName(String name)
  {
    if (this.editedRole != null)
    {
      this.editedRole.name = name;
      if (name.equals("")) {
        this.editedRole.name = "";
      }
    }
  }
  
  /**
   * Returns the text held by the name input, which is what the name box in state 1 draws,
   * independent of editedRole.name.
   */
  public String getNameInput()
  {
    return this.nameInput.getValue();
  }
}
