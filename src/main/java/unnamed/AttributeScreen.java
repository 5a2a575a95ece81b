/*
 * Shows the player's character sheet as four tab pages: a portrait with resource bars and a value
 * list, a derived-ability list, a profile page with a selectable record list, and a page for
 * spending free attribute points. The constructor snapshots Game.player and builds four ListMenus
 * through initPanel, and the refresh methods copy hero fields into string rows for those menus.
 * Each onShow call handles input for the current page: cycling tabs, toggling a mailBox record and
 * sending a packet, or moving points between attributes. paint draws the tab strip and the
 * selected page, and the lastVisibleIndex it records drives the tab scrolling in onShow. Callers
 * read the point allocation back through the getters and isChanged.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class AttributeScreen extends BaseWidget {
    private final int TAB_ABILITY = 0;
    private final int TAB_VALUE = 1;
    private final int TAB_SHARE = 2;
    private final int TAB_NONE = -1;
    private final int TAB_ADD_POINTS = 3;
    /**
     * One title per tab; the array's length is the tab count that onShow wraps around and that
     * paint shows as the denominator of the page counter.
     */
    private String[] tabTitles = {"\u57fa\u7840", "\u80fd\u529b", "\u6269\u5c55", "\u5347\u7ea7"};
    /**
     * Row hints for whichever menu was filled last: loadAbilityValues sets 16 entries and
     * refreshChoiceMenu replaces the array with one entry per mailBox record, so the field only
     * matches the menu refreshed most recently.
     */
    private String[] tipTexts;
    /**
     * Index of the shown page: 0 portrait and values, 1 ability list, 2 profile and record list, 3
     * point allocation; paint's switch and onShow's branches both key on it.
     */
    private int selectedTab;
    private int panelX;
    private int panelWidth;
    private int titleY;
    private int panelHeight;
    private int contentY;
    private int contentBottom;
    private int listHeight;
    /**
     * Points still unspent in this session; starts at hero.freePoints and moves by one for each
     * point added to or taken from an attribute.
     */
    private int remainingPoints;
    private int maxTabWidth;
    /**
     * Index of the first tab drawn in the tab strip; onShow moves it so the selected tab stays in
     * view.
     */
    private int scrollOffset;
    /**
     * Last tab index that fitted in the strip on the most recent paint; onShow compares
     * selectedTab against it, so it is only current once paint has run.
     */
    private int lastVisibleIndex;
    private GameRole hero;
    private ListMenu abilityMenu;
    private ListMenu attributeMenu;
    private ListMenu choiceMenu;
    private ListMenu valueMenu;
    /**
     * Stays empty when the hero has no marriage at construction time; it is not refreshed later.
     */
    private String partnerName = "";
    /**
     * Set in initPanel when the tab titles plus spacing are wider than maxTabWidth; paint then
     * adds a page counter to the title bar.
     */
    private boolean tabsOverflow;
    private boolean hasPoints;
    /**
     * True while remainingPoints differs from hero.freePoints, i.e. while the allocation page
     * holds points not yet spent on the hero.
     */
    private boolean hasChanges;
    /**
     * Color array handed to abilityMenu with each of its columns; it has 19 entries for 16 ability
     * rows.
     */
    private int[] colors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFA7025, 0xFA7025, 0xFA7025, 0xFA7025, 0x379BFF, 0x379BFF, 0x379BFF, 0x379BFF, 0x10E776, 0x10E776, 0x10E776, 0x10E776, 0xEFD90C, 0xEFD90C};
    private int iconX = 68;
    /**
     * Horizontal shift of the badge count; zero on the tutorial path, otherwise the width of
     * sprite frame 66, set in initPanel.
     */
    private int levelOffset = 0;
    private String[] abilityNames = {"\u780d\u4f24", "\u523a\u4f24", "\u780d\u9632", "\u523a\u9632", "\u547d\u4e2d", "\u7cbe\u51c6", "\u8eb2\u95ea", "\u62b5\u6297", "\u91cd\u51fb", "\u9b54\u7206", "\u62db\u67b6", "\u5f3a\u97e7", "\u6cd5\u80fd", "\u5148\u624b", "\u7834\u7532", "\u6444\u9b42"};
    private String[] valueNames = {"\u529b\u91cf", "\u667a\u6167", "\u7cbe\u795e", "\u654f\u6377", "\u4f53\u9b44", "\u706b\u6297", "\u51b0\u6297", "\u96f7\u6297", "\u6697\u6297", "\u5149\u6297", "\u6bd2\u6297"};
    /**
     * Holds 18 hero fields in fixed slots; the ability list shows slots 2 to 17, pairing 2 with 3
     * and 4 with 5 as ranges.
     */
    private int[] abilityValues = new int[18];
    private String[] attributeNames = {"\u529b\u91cf", "\u654f\u6377", "\u667a\u6167", "\u4f53\u9b44", "\u7cbe\u795e"};
    /**
     * Working attribute values; point allocation edits this array directly and
     * refreshAttributeList renders it without reloading from the hero.
     */
    private int[] baseAttributes = new int[5];
    /**
     * Floor for each attribute on the allocation page; loadAttributes sets it to the loaded value,
     * so removing points can only undo points added in this session unless setMinValues lowers it.
     */
    private int[] minAttributes = new int[5];
    /**
     * Bonus part of each attribute, shown in brackets next to the base value.
     */
    private int[] attributeBonuses = new int[5];
    /**
     * Draws the label of the enabled mailBox record on the profile page; paint resets its text on
     * every frame.
     */
    private TextBox titleLabel;

    /**
     * Reads Game.player once; later refreshes read fields of this same object, so changes to the
     * hero show after a refresh but a new player object does not.
     */
    public AttributeScreen() {
        this.hero = Game.player;
        if (this.hero.marriage != null) {
            this.partnerName = this.hero.marriage.getNickname();
        }
        this.initPanel();
    }

    /**
     * Copies the hero's combat fields into abilityValues and rebuilds the 16 ability hints; called
     * again before each ability list refresh and by getAbilityValues, so values are always read
     * fresh from the hero.
     */
    public void loadAbilityValues() {
        this.abilityValues[0] = this.hero.maxHp;
        this.abilityValues[1] = this.hero.maxMp;
        this.abilityValues[2] = this.hero.hpBase;
        this.abilityValues[3] = this.hero.attack;
        this.abilityValues[4] = this.hero.mpBase;
        this.abilityValues[5] = this.hero.defense;
        this.abilityValues[6] = this.hero.accuracy;
        this.abilityValues[7] = this.hero.intel;
        this.abilityValues[8] = this.hero.physicalHit;
        this.abilityValues[9] = this.hero.skillHit;
        this.abilityValues[10] = this.hero.physicalDodge;
        this.abilityValues[11] = this.hero.skillDodge;
        this.abilityValues[12] = this.hero.physicalCrit;
        this.abilityValues[13] = this.hero.skillCrit;
        this.abilityValues[14] = this.hero.physicalCritResist;
        this.abilityValues[15] = this.hero.skillCritResist;
        this.abilityValues[16] = this.hero.magicPower;
        this.abilityValues[17] = this.hero.initiative;
        this.tipTexts = new String[16];
        this.tipTexts[0] = "\u51b3\u5b9a\u89d2\u8272\u7684\u8fd1\u8eab\u7269\u7406\u4f24\u5bb3\u80fd\u529b";
        this.tipTexts[1] = "\u51b3\u5b9a\u89d2\u8272\u7684\u8fdc\u7a0b\u7269\u7406\u4f24\u5bb3\u80fd\u529b";
        this.tipTexts[2] = "\u51b3\u5b9a\u89d2\u8272\u7684\u8fd1\u8eab\u7269\u7406\u9632\u5fa1\u80fd\u529b";
        this.tipTexts[3] = "\u51b3\u5b9a\u89d2\u8272\u7684\u8fdc\u7a0b\u7269\u7406\u9632\u5fa1\u80fd\u529b";
        this.tipTexts[4] = "\u5f71\u54cd\u89d2\u8272\u7684\u7269\u7406\u653b\u51fb\u7684\u547d\u4e2d\u7387";
        this.tipTexts[5] = "\u5f71\u54cd\u89d2\u8272\u7684\u6280\u80fd\u653b\u51fb\u7684\u547d\u4e2d\u7387";
        this.tipTexts[6] = "\u5b8c\u5168\u514d\u75ab\u7269\u7406\u653b\u51fb\u7684\u6570\u503c";
        this.tipTexts[7] = "\u5b8c\u5168\u514d\u75ab\u6280\u80fd\u653b\u51fb\u7684\u6570\u503c";
        this.tipTexts[8] = "\u5f71\u54cd\u89d2\u8272\u7684\u7269\u7406\u653b\u51fb\u66b4\u51fb\u7684\u6570\u503c";
        this.tipTexts[9] = "\u5f71\u54cd\u89d2\u8272\u7684\u6280\u80fd\u653b\u51fb\u66b4\u51fb\u7684\u6570\u503c";
        this.tipTexts[10] = "\u514d\u75ab\u7269\u7406\u66b4\u51fb\u7684\u6570\u503c";
        this.tipTexts[11] = "\u514d\u75ab\u6280\u80fd\u66b4\u51fb\u7684\u6570\u503c";
        this.tipTexts[12] = "\u51b3\u5b9a\u89d2\u8272\u9b54\u6cd5\u4f24\u5bb3\u80fd\u529b";
        this.tipTexts[13] = "\u5f71\u54cd\u89d2\u8272\u6218\u6597\u4e2d\u653b\u51fb\u51fa\u624b\u5148\u540e\u7684\u6570\u503c";
        this.tipTexts[14] = "\u5f71\u54cd\u89d2\u8272\u5ffd\u89c6\u5bf9\u65b9\u62a4\u7532\u9632\u5fa1\u7684\u80fd\u529b\uff0c\u7834\u7532\u503c\u8d8a\u9ad8\uff0c\u5ffd\u89c6\u5bf9\u65b9\u62a4\u7532\u9632\u5fa1\u7684\u80fd\u529b\u8d8a\u9ad8";
        this.tipTexts[15] = "\u5f71\u54cd\u89d2\u8272\u5ffd\u89c6\u5bf9\u65b9\u6297\u6027\u9632\u5fa1\u7684\u80fd\u529b\uff0c\u7a7f\u900f\u503c\u8d8a\u9ad8\uff0c\u5ffd\u89c6\u5bf9\u65b9\u6297\u6027\u9632\u5fa1\u7684\u80fd\u529b\u8d8a\u9ad8";
    }

    /**
     * Fills abilityMenu's three columns: names, values and hints. The first two rows are ranges,
     * e.g. hpBase 12 and attack 30 give "12-30"; the last two rows read armorPierce and
     * resistPierce straight from the hero because abilityValues has no slots for them.
     */
    public void refreshAbilityMenu() {
        this.loadAbilityValues();
        String[] items = new String[16];
        items[0] = String.valueOf(this.abilityValues[2]) + "-" + String.valueOf(this.abilityValues[3]);
        items[1] = String.valueOf(this.abilityValues[4]) + "-" + String.valueOf(this.abilityValues[5]);
        items[2] = String.valueOf(this.abilityValues[6]);
        items[3] = String.valueOf(this.abilityValues[7]);
        items[4] = String.valueOf(this.abilityValues[8]);
        items[5] = String.valueOf(this.abilityValues[9]);
        items[6] = String.valueOf(this.abilityValues[10]);
        items[7] = String.valueOf(this.abilityValues[11]);
        items[8] = String.valueOf(this.abilityValues[12]);
        items[9] = String.valueOf(this.abilityValues[13]);
        items[10] = String.valueOf(this.abilityValues[14]);
        items[11] = String.valueOf(this.abilityValues[15]);
        items[12] = String.valueOf(this.abilityValues[16]);
        items[13] = String.valueOf(this.abilityValues[17]);
        items[14] = String.valueOf(this.hero.armorPierce);
        items[15] = String.valueOf(this.hero.resistPierce);
        // Ability names and value strings are index-aligned, 16 rows each, so abilityNames and
        // items must stay the same length.
        this.abilityMenu.setItems("\u80fd\u529b", this.abilityNames, 0, this.colors, null);
        this.abilityMenu.setItems("\u6570\u503c", items, 1, this.colors, null);
        this.abilityMenu.setItems("tip:fun", this.tipTexts, 0, this.colors, null);
    }

    /**
     * Loads base and bonus attributes in the order strength, agility, wisdom, physique, spirit,
     * which must match attributeNames, and resets each minimum to the loaded base.
     */
    public void loadAttributes() {
        this.baseAttributes[0] = this.hero.strength;
        this.baseAttributes[1] = this.hero.agility;
        this.baseAttributes[2] = this.hero.wisdom;
        this.baseAttributes[3] = this.hero.physique;
        this.baseAttributes[4] = this.hero.spirit;
        this.attributeBonuses[0] = this.hero.strengthBonus;
        this.attributeBonuses[1] = this.hero.agilityBonus;
        this.attributeBonuses[2] = this.hero.wisdomBonus;
        this.attributeBonuses[3] = this.hero.physiqueBonus;
        this.attributeBonuses[4] = this.hero.spiritBonus;
        for (int i = 0; i < 5; ++i) {
            this.minAttributes[i] = this.baseAttributes[i];
        }
    }

    /**
     * Reloads from the hero, which discards any unsaved point allocation, then formats each row as
     * base with the signed bonus in brackets: base 12 with bonus 3 gives "12(+3)", bonus -2 gives
     * "12(-2)", and bonus 0 gives "12(+0)".
     */
    public void refreshAttributeMenu() {
        this.loadAttributes();
        int length = this.baseAttributes.length;
        String[] items = new String[length];
        for (int i = 0; i < length; ++i) {
            if (this.attributeBonuses[i] >= 0) {
                items[i] = String.valueOf(this.baseAttributes[i]) + "(" + "+" + String.valueOf(this.attributeBonuses[i]) + ")";
            } else {
                items[i] = String.valueOf(this.baseAttributes[i]) + "(" + String.valueOf(this.attributeBonuses[i]) + ")";
            }
        }
        this.attributeMenu.setItems("\u5c5e\u6027", this.attributeNames, 0, null, null);
        this.attributeMenu.setItems("\u6570\u503c", items, 15, null, null);
    }

    /**
     * Same formatting as refreshAttributeMenu but without reloading, so it shows in-progress edits
     * in baseAttributes; onShow uses it after every point change.
     */
    public void refreshAttributeList() {
        int length = this.baseAttributes.length;
        String[] items = new String[length];
        for (int i = 0; i < length; ++i) {
            if (this.attributeBonuses[i] >= 0) {
                items[i] = String.valueOf(this.baseAttributes[i]) + "(" + "+" + String.valueOf(this.attributeBonuses[i]) + ")";
            } else {
                items[i] = String.valueOf(this.baseAttributes[i]) + "(" + String.valueOf(this.attributeBonuses[i]) + ")";
            }
        }
        this.attributeMenu.setItems("\u5c5e\u6027", this.attributeNames, 0, null, null);
        this.attributeMenu.setItems("\u6570\u503c", items, 15, null, null);
    }

    /**
     * Builds one identical hint per mailBox record, then loads the record labels into choiceMenu.
     * With an empty mailBox the menu is left as it was and tipTexts becomes an empty array.
     */
    public void refreshChoiceMenu() {
        int size = this.hero.mailBox.size();
        this.tipTexts = new String[size];
        for (int i = 0; i < size; ++i) {
            this.tipTexts[i] = "\u6309'\u786e\u5b9a'\u952e\u6216'5'\u952e\u9009\u62e9\u79f0\u53f7";
        }
        if (size > 0) {
            String[] items = new String[size];
            for (int j = 0; j < size; ++j) {
                items[j] = ((StatusRecord) this.hero.mailBox.elementAt(j)).label;
            }
            this.choiceMenu.setItems("\u9009\u62e9\u79f0\u53f7", items, 0, null, null);
            this.choiceMenu.setItems("tip:fun", this.tipTexts, 0, null, null);
        }
    }

    /**
     * Rows follow valueNames: the first five are base plus bonus for strength, wisdom, spirit,
     * agility and physique, e.g. strength 12 with bonus 3 shows "15"; the other six are resist
     * values read unchanged.
     */
    public void refreshValueMenu() {
        String[] items = new String[11];
        items[0] = String.valueOf(this.hero.strength + this.hero.strengthBonus);
        items[1] = String.valueOf(this.hero.wisdom + this.hero.wisdomBonus);
        items[2] = String.valueOf(this.hero.spirit + this.hero.spiritBonus);
        items[3] = String.valueOf(this.hero.agility + this.hero.agilityBonus);
        items[4] = String.valueOf(this.hero.physique + this.hero.physiqueBonus);
        items[5] = String.valueOf(this.hero.fireResist);
        items[6] = String.valueOf(this.hero.iceResist);
        items[7] = String.valueOf(this.hero.thunderResist);
        items[8] = String.valueOf(this.hero.darkResist);
        items[9] = String.valueOf(this.hero.lightResist);
        items[10] = String.valueOf(this.hero.poisonResist);
        this.valueMenu.setItems("\u5c5e\u6027", this.valueNames, 0, null, null);
        this.valueMenu.setItems("\u6570\u503c", items, 1, null, null);
    }

    /**
     * Picks the start tab, computes the layout from screen size and line spacing, creates the four
     * menus, fills them, and measures whether the tab titles fit on one row. Must run before
     * onShow or paint, since both use the menus it builds.
     */
    public void initPanel() {
        // On the tutorial path the screen opens on the allocation page, sets the shared
        // BaseWidget.enabled flag that paint checks before drawing the guide cursor, and shows a
        // timed overlay message.
        if (GameRole.skillReady[1]) {
            this.selectedTab = 3;
            BaseWidget.enabled = true;
            GameScreen.overlay.show("<cff0000> \u63d0\u793a\uff1a</c><c00ff00> \u6309\u65b9\u5411\u53f3\u952e </c>\u53ef\u589e\u52a0\u5c5e\u6027\u70b9\uff0c\u5efa\u8bae\uff1a\u6218\u58eb\u7cfb\u52a0<cff0000> \u529b\u91cf </c>\uff0c\u6cd5\u5e08\u7cfb\u52a0<c0099ff> \u667a\u6167 </c>\uff0c\u730e\u4eba\u7cfb\u52a0<c00ff00> \u654f\u6377 </c>\uff0c\u7136\u540e<c00ff00> \u6309\u5de6\u8f6f\u4ef6\u786e\u5b9a </c>\uff1b\u5176\u4ed6\u53ef\u770b\u5e2e\u52a9", 200, 3);
            GameScreen.overlay.show();
        } else {
            this.selectedTab = 0;
            this.levelOffset = UiHelper.uiMainSprite.getFrameWidth(66);
        }
        // A pending tab from GameScreen.lastAction overrides either choice and is cleared to -1 so
        // it applies only once.
        if (GameScreen.lastAction != -1) {
            this.selectedTab = GameScreen.lastAction;
            GameScreen.lastAction = -1;
        }
        this.panelX = 0;
        this.panelWidth = GameScreen.screenWidth;
        this.titleY = 5;
        this.panelHeight = AppState.lineSpacing;
        this.contentY = this.panelHeight + this.titleY;
        this.contentBottom = this.panelHeight + this.titleY + 5;
        // Counts whole lines that fit below the title area with one line to spare, then drops one
        // more line and converts back to pixels: height 320, spacing 20 gives contentBottom 30,
        // (320-30-20)/20 = 13 lines, then (13-1)*20 = 240 pixels.
        this.listHeight = (GameScreen.screenHeight - this.contentBottom - AppState.lineSpacing) / AppState.lineSpacing;
        this.listHeight = (this.listHeight - 1) * AppState.lineSpacing;
        String[] columns = {"\u80fd\u529b", "\u6570\u503c", "tip:fun"};
        String[] attributeColumns = {"\u5c5e\u6027", "\u6570\u503c"};
        String[] choiceColumns = {"\u9009\u62e9\u79f0\u53f7", "tip:fun"};
        String[] valueColumns = {"\u5c5e\u6027", "\u6570\u503c"};
        // One offset array per menu, each with as many entries as that menu has columns.
        int[] columnOffsets = {GameScreen.screenWidth >> 1, GameScreen.screenWidth >> 1, 0};
        int[] columnOffsets2 = {AppState.font.stringWidth("\u516d\u516d\u516d\u516d\u516d\u516d"), GameScreen.screenWidth >> 2};
        int[] columnOffsets3 = {(GameScreen.screenWidth >> 1) + (GameScreen.screenWidth >> 2), 0};
        int[] columnOffsets4 = {GameScreen.screenWidth >> 1, GameScreen.screenWidth >> 1};
        this.abilityMenu = new ListMenu(this.panelX, this.contentBottom, GameScreen.screenWidth, this.listHeight + 6, columns, columnOffsets, 1, true);
        // Sized for exactly five rows plus a 6-pixel margin, one per attribute; it starts
        // unfocused so the allocation page opens in browse mode.
        this.attributeMenu = new ListMenu(this.panelX, this.contentBottom, this.panelWidth, 5 * AppState.lineSpacing + 6, attributeColumns, columnOffsets2, 1);
        this.attributeMenu.focused = false;
        // Same whole-line fitting as listHeight, but for the lower half of the screen: height 320,
        // spacing 20, contentY 25 gives (160-25+30-20)/20 = 7 lines, then (7-1)*20 = 120 pixels.
        int height = (GameScreen.screenHeight / 2 - this.contentY + 30 - AppState.lineSpacing) / AppState.lineSpacing;
        height = (height - 1) * AppState.lineSpacing;
        this.choiceMenu = new ListMenu(this.panelX + 5, (GameScreen.screenHeight >> 1) + 12, GameScreen.screenWidth - 10, height + 6, choiceColumns, columnOffsets3, 1, true);
        this.valueMenu = new ListMenu(this.panelX + 5, (GameScreen.screenHeight >> 1) + 10, GameScreen.screenWidth - 10, (AppState.lineSpacing << 2) + 6, valueColumns, columnOffsets4, 1, true);
        // Filling order matters for tipTexts: refreshChoiceMenu runs after refreshAbilityMenu and
        // leaves the field holding the per-record hints.
        this.refreshAbilityMenu();
        this.refreshAttributeMenu();
        this.refreshChoiceMenu();
        this.refreshValueMenu();
        // The session starts with all of the hero's free points unspent; hasPoints records whether
        // any exist at open time.
        this.remainingPoints = this.hero.freePoints;
        if (this.remainingPoints > 0) {
            this.hasPoints = true;
        } else {
            this.hasPoints = false;
        }
        this.titleLabel = new TextBox("", (this.panelWidth >> 1) - 5 * AppState.charWidth, 2);
        int tabsWidth = 0;
        this.maxTabWidth = GameScreen.screenWidth - 4 * AppState.charWidth;
        this.scrollOffset = 0;
        // Tabs need paging when their titles do not fit in one row
        for (int i = 0; i < this.tabTitles.length; ++i) {
            // Each tab costs its text width plus a 5-pixel gap, the same step paint uses when
            // placing tabs; the loop stops at the first overflow since one is enough to set the
            // flag.
            tabsWidth += AppState.font.stringWidth(this.tabTitles[i]) + 5;
            if (tabsWidth > this.maxTabWidth) {
                this.tabsOverflow = true;
                break;
            }
        }
    }

    /**
     * Handles one round of input. When pressed is false it only sets pressed on the screen and its
     * four menus, so keys are acted on from the next call; when finished it clears those flags
     * instead.
     */
    @Override
    public void onShow() {
        super.onShow();
        if (this.finished) {
            this.pressed = false;
            this.abilityMenu.pressed = false;
            this.choiceMenu.pressed = false;
            this.attributeMenu.pressed = false;
            this.valueMenu.pressed = false;
        } else if (this.pressed) {
            this.scrollUp();
            // Tab switching is blocked while the attribute menu is in edit mode, because the same
            // two flags then add or remove points.
            if (!this.attributeMenu.checked) {
                // Flag 2 steps back a tab and wraps: from tab 0 it goes to tab 3, the last index.
                if (AppState.checkFlag(2, true)) {
                    --this.selectedTab;
                    if (this.selectedTab < 0) {
                        this.selectedTab = this.tabTitles.length - 1;
                    }
                    // Entering the ability page reloads it from the hero; entering the allocation
                    // page redraws the list from baseAttributes without reloading, so unsaved
                    // edits survive a tab change.
                    if (this.selectedTab == 1) {
                        this.refreshAbilityMenu();
                    }
                    if (this.selectedTab == 3) {
                        this.refreshAttributeList();
                    }
                    // Only the profile and allocation pages get a left soft-key label; the other
                    // pages pass null for it.
                    if (this.selectedTab == 2) {
                        this.updateLabels("\u786e\u5b9a", "\u8fd4\u56de");
                    } else if (this.selectedTab == 3) {
                        this.updateLabels("\u52a0\u70b9", "\u8fd4\u56de");
                    } else {
                        this.updateLabels(null, "\u8fd4\u56de");
                    }
                } else if (AppState.checkFlag(3, true)) {
                    ++this.selectedTab;
                    if (this.selectedTab >= this.tabTitles.length) {
                        this.selectedTab = 0;
                    }
                    if (this.selectedTab == 1) {
                        this.refreshAbilityMenu();
                    }
                    if (this.selectedTab == 3) {
                        this.refreshAttributeList();
                    }
                    if (this.selectedTab == 2) {
                        this.updateLabels("\u786e\u5b9a", "\u8fd4\u56de");
                    } else if (this.selectedTab == 3) {
                        this.updateLabels("\u52a0\u70b9", "\u8fd4\u56de");
                    } else {
                        this.updateLabels(null, "\u8fd4\u56de");
                    }
                }
            }
            if (this.selectedTab == 1) {
                this.abilityMenu.onShow();
            } else if (this.selectedTab == 2) {
                this.titleLabel.update();
                this.choiceMenu.onShow();
                // The selection indexes hero.mailBox directly, so the menu rows must still line up
                // with the mailBox contents.
                final int selection = this.choiceMenu.getSelection();
                if (this.hero.mailBox.size() > 0) {
                    final StatusRecord statusRecord = (StatusRecord) this.hero.mailBox.elementAt(selection);
                    // Any of flags 4, 16 or 9 toggles the selected record: an enabled record is
                    // switched off, a disabled one is switched on.
                    if (AppState.checkFlag(4, true) || AppState.checkFlag(16, true) || AppState.checkFlag(9, true)) {
                        if (statusRecord.enabled) {
                            // The packet carries the record index and the new state; the local
                            // enabled flag is changed only after both writes return without an
                            // IOException.
                            final Packet packet = new Packet((byte) 21, (byte) 100);
                            try {
                                packet.writeInt(statusRecord.index);
                                packet.writeBoolean(false);
                                statusRecord.enabled = false;
                            } catch (IOException ignored) {
                            }
                            AppState.sendPacket(packet);
                        } else {
                            final Packet packet = new Packet((byte) 21, (byte) 100);
                            try {
                                packet.writeInt(statusRecord.index);
                                packet.writeBoolean(true);
                                // Only one record can be active at a time
                                for (int i = this.hero.mailBox.size() - 1; i >= 0; --i) {
                                    ((StatusRecord) this.hero.mailBox.elementAt(i)).enabled = false;
                                }
                                // Set after the loop clears every record, so the selected record
                                // ends up the only enabled one.
                                statusRecord.enabled = true;
                            } catch (IOException ignored) {
                            }
                            AppState.sendPacket(packet);
                        }
                        // Runs after either branch so the hero's displayed label follows the new
                        // enabled state.
                        Game.player.refreshChatTitle();
                    }
                }
            } else if (this.selectedTab == 3) {
                // Reset on every call so the labels stay right even if another path changed them.
                this.updateLabels("\u52a0\u70b9", "\u8fd4\u56de");
                // Flag 4 flips edit mode: checked and focused are both inverted, so they stay in
                // step when they start in step.
                if (AppState.checkFlag(4, true)) {
                    if (this.attributeMenu.checked) {
                        this.attributeMenu.checked = false;
                    } else {
                        this.attributeMenu.checked = true;
                    }
                    if (this.attributeMenu.focused) {
                        this.attributeMenu.focused = false;
                    } else {
                        this.attributeMenu.focused = true;
                    }
                }
                if (this.attributeMenu.checked) {
                    // Removing a point: value 11 with minimum 10 becomes 10 and refunds one point;
                    // value 10 would drop to 9, so it is clamped back to 10 and nothing is
                    // refunded.
                    if (AppState.checkFlag(2, true)) {
                        final int selection = this.attributeMenu.getSelection();
                        int value = this.baseAttributes[selection];
                        --value;
                        if (value < this.minAttributes[selection]) {
                            value = this.minAttributes[selection];
                        } else {
                            ++this.remainingPoints;
                        }
                        this.baseAttributes[selection] = value;
                        // Comparing counts is enough here because attributes cannot go below their
                        // minimums: with minimums at the loaded values, equal counts mean every
                        // attribute is back where it started.
                        if (this.remainingPoints == this.hero.freePoints) {
                            this.hasChanges = false;
                        } else {
                            this.hasChanges = true;
                        }
                    } else if (AppState.checkFlag(3, true)) {
                        final int selection = this.attributeMenu.getSelection();
                        int value = this.baseAttributes[selection];
                        if (this.remainingPoints > 0) {
                            ++value;
                            --this.remainingPoints;
                            this.baseAttributes[selection] = value;
                        }
                        if (this.remainingPoints == this.hero.freePoints) {
                            this.hasChanges = false;
                        } else {
                            this.hasChanges = true;
                        }
                    }
                    // Redraws from the edited array, not from the hero, so the change shows at
                    // once.
                    this.refreshAttributeList();
                    this.attributeMenu.onShow();
                }
            } else if (this.selectedTab == 0) {
                this.valueMenu.onShow();
            }
            // Scrolls the tab strip one step per call when the selection passes the last tab
            // drawn, and jumps back when it moves before the first. With four tabs where only 0 to
            // 2 fit, moving to 3 gives scrollOffset 1; wrapping to 0 resets it to 0.
            if (this.selectedTab > this.lastVisibleIndex) {
                ++this.scrollOffset;
            } else if (this.selectedTab < this.scrollOffset) {
                this.scrollOffset = this.selectedTab;
            }
        } else {
            // Arms input on this screen and every menu together, so the first call after opening
            // acts on no key.
            this.pressed = true;
            this.abilityMenu.pressed = true;
            this.choiceMenu.pressed = true;
            this.attributeMenu.pressed = true;
            this.valueMenu.pressed = true;
        }
    }

    /**
     * Draws the background, the title bar and the tab strip, then the page for selectedTab, then
     * the soft-key labels; on page 0 the labels are skipped while pressed is false.
     */
    public void paint(Graphics g) {
        g.setColor(74802);
        g.fillRect(this.panelX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(5912103);
        g.fillRoundRect(20, this.titleY - 1, GameScreen.screenWidth - 40, this.panelHeight, 2, 2);
        g.setColor(16559727);
        g.drawRoundRect(20, this.titleY - 2, GameScreen.screenWidth - 40, this.panelHeight + 1, 2, 2);
        // The first tab starts to the right of sprite frames 18 and 19 plus a 6-pixel gap.
        int tabX = this.panelX + UiHelper.uiMainSprite.getFrameWidth(18) + UiHelper.uiMainSprite.getFrameWidth(19) + 6;
        // When the tabs do not all fit, a counter such as "2/4" shows the 1-based selected tab and
        // the tab count.
        if (this.tabsOverflow) {
            final int pageX = GameScreen.screenWidth - 1 - UiHelper.uiMainSprite.getFrameWidth(5) - UiHelper.uiMainSprite.getFrameWidth(19);
            UiHelper.drawText(String.valueOf(this.selectedTab + 1) + "/" + String.valueOf(this.tabTitles.length), g, pageX - 5, this.titleY + this.panelHeight - 1, 40, -1);
        }
        int tabsWidth = 0;
        for (int i = this.scrollOffset; i < this.tabTitles.length; ++i) {
            // The first tab after scrollOffset is always drawn, even if too wide; each later tab
            // is drawn only while the running width plus its own text width stays within
            // maxTabWidth.
            if (i == this.scrollOffset || tabsWidth + AppState.font.stringWidth(this.tabTitles[i]) <= this.maxTabWidth) {
                // Reaching the last tab means everything from scrollOffset on fits, so it becomes
                // lastVisibleIndex.
                if (i == this.tabTitles.length - 1) {
                    this.lastVisibleIndex = i;
                }
                int textColor = 6712688;
                int outlineColor = 2892322;
                // The selected tab gets a filled, outlined box behind its text and its own text
                // color.
                if (i == this.selectedTab) {
                    outlineColor = 2892322;
                    textColor = 11134198;
                    g.setColor(9002575);
                    g.fillRect(tabX - 2, this.titleY + 1, AppState.font.stringWidth(this.tabTitles[i]) + 2, AppState.fontHeight - 3);
                    g.setColor(16559727);
                    g.drawRect(tabX - 2, this.titleY + 1, AppState.font.stringWidth(this.tabTitles[i]) + 2, AppState.fontHeight - 3);
                }
                UiHelper.drawOutlinedStringDefault(g, this.tabTitles[i], tabX, this.titleY + 1, textColor, outlineColor, 20);
                tabX += AppState.font.stringWidth(this.tabTitles[i]) + 5;
                tabsWidth += AppState.font.stringWidth(this.tabTitles[i]) + 5;
            } else {
                // The first tab that does not fit ends the row, so the tab before it is the last
                // one visible.
                this.lastVisibleIndex = i - 1;
                break;
            }
        }
        switch (this.selectedTab) {
            case -1: {
                this.drawInsetFrame(g, this.panelX, this.contentY, this.panelWidth, this.listHeight);
                break;
            }
            case 1: {
                // Menus are only drawn while the screen is not finished; the frame and labels
                // still are.
                if (!this.finished) {
                    this.abilityMenu.paint(g);
                    break;
                }
                break;
            }
            case 0: {
                // Clears any clip left by earlier drawing before the full-screen portrait is
                // drawn.
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // Copies the hero's style fields onto the avatar before drawing, so the portrait
                // matches the current look fields.
                this.hero.sprite.avatar.color0 = this.hero.styleA;
                this.hero.sprite.avatar.color1 = this.hero.styleB;
                this.hero.sprite.avatar.color2 = this.hero.styleC;
                this.hero.sprite.avatar.color3 = this.hero.styleD;
                this.hero.sprite.avatar.color5 = this.hero.mountLook;
                this.hero.sprite.avatar.defaultColor0 = this.hero.fxF;
                this.hero.sprite.avatar.defaultColor1 = this.hero.fxG;
                this.hero.sprite.avatar.defaultColor2 = this.hero.fxH;
                this.hero.sprite.avatar.defaultColor3 = this.hero.fxI;
                this.hero.sprite.avatar.defaultColor5 = this.hero.fxJ;
                this.hero.sprite.drawAt(g, (GameScreen.screenWidth >> 2) - 20, (GameScreen.screenHeight >> 1) - 20);
                // Returns from paint, not just the case, so the name, bars, value list and
                // soft-key labels appear only once input is armed.
                if (!this.pressed) {
                    return;
                }
                final int boxX = (GameScreen.screenWidth >> 1) - 20;
                final int boxY = this.contentY + 10;
                final String roleName = this.hero.name;
                final int nameWidth = AppState.font.stringWidth(roleName) + 40;
                // The name box runs from just left of centre to 20 pixels from the right edge, and
                // the clip cuts a name that is wider than the box.
                int boxWidth = GameScreen.screenWidth - boxX - 20;
                g.setColor(13411183);
                g.fillRect(boxX, boxY, boxWidth, AppState.lineSpacing);
                g.setClip(boxX, boxY, boxWidth, AppState.lineSpacing);
                // Centres by half the spare width, since subtraction binds before the shift: box
                // 120 wide and name 60 wide start 30 pixels in.
                UiHelper.drawOutlinedStringDefault(g, this.hero.name, boxX + (boxWidth - AppState.font.stringWidth(roleName) >> 1), boxY + AppState.lineSpacing, 2396927, 0, 36);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // race, gender and classId must each be valid indexes into their name arrays.
                final String description = GameRole.RACE_NAMES[this.hero.race] + GameRole.GENDER_NAMES[this.hero.gender] + GameRole.CLASS_NAMES[this.hero.classId];
                final int descY = boxY + (AppState.lineSpacing + 5);
                g.setColor(13411183);
                g.fillRect(boxX, descY, boxWidth, AppState.lineSpacing);
                UiHelper.drawOutlinedStringDefault(g, description, boxX + (boxWidth - AppState.font.stringWidth(description) >> 1), descY + AppState.lineSpacing, 16777215, 0, 36);
                final int iconLeft = 10;
                final int iconTop = this.contentY;
                final int levelLabelWidth = AppState.font.stringWidth("\u7b49\u7ea7 ") + 26;
                UiHelper.uiMainSprite.drawFrame(g, 23, iconLeft, iconTop + 10);
                UiHelper.drawText(String.valueOf(this.hero.level), g, iconLeft + 22, iconTop + 18, 33, -1);
                UiHelper.uiMainSprite.drawFrame(g, this.iconX, iconLeft + 44, iconTop + 10);
                // The badge count is shifted by levelOffset, which depends on whether the screen
                // opened on the tutorial path.
                UiHelper.drawText(String.valueOf(this.hero.badgeCount), g, iconLeft + 40 + this.levelOffset, iconTop + 18, 33, -1);
                final String hpText = this.hero.hp + "/" + this.hero.maxHp;
                final String mpText = this.hero.mp + "/" + this.hero.maxMp;
                final String energyText = this.hero.energy + "/" + this.hero.maxEnergy;
                final String xpText = this.hero.xp + "/" + this.hero.xpMax;
                // Bars start just left of centre, are half the screen minus 10 wide, and sit 15
                // pixels apart.
                int barWidth = (GameScreen.screenWidth >> 1) - 10;
                int barX = (GameScreen.screenWidth >> 1) - 10;
                int barY = (GameScreen.screenHeight >> 2) + 20;
                g.setColor(991291);
                g.drawRect(barX, barY + 3, barWidth, 8);
                g.setColor(4680544);
                g.fillRect(barX + 1, barY + 4, barWidth - 1, 7);
                // maxHp must be nonzero here. The fill is drawn only when hp is at least 1% of
                // max: hp 1 of 200 gives 100/200 = 0 and no fill. Fill width is hp*barWidth/maxHp
                // minus 1, e.g. 50 of 200 on a 110-pixel bar gives 27 - 1 = 26 pixels.
                if (this.hero.hp * 100 / this.hero.maxHp > 0) {
                    g.setColor(14177844);
                    g.fillRect(barX + 1, barY + 4, this.hero.hp * barWidth / this.hero.maxHp - 1, 2);
                    g.setColor(13764878);
                    g.fillRect(barX + 1, barY + 7, this.hero.hp * barWidth / this.hero.maxHp - 1, 2);
                    g.setColor(9438729);
                    g.fillRect(barX + 1, barY + 9, this.hero.hp * barWidth / this.hero.maxHp - 1, 2);
                    g.setColor(16114135);
                    g.fillRect(barX + 1, barY + 6, this.hero.hp * barWidth / this.hero.maxHp - 1, 1);
                }
                UiHelper.uiMainSprite.drawFrameAnchored(g, 20, barX - 25, barY + 12, 0, 36);
                UiHelper.drawText(hpText, g, barX + 26, barY + 11, 36, -1);
                barY += 15;
                g.setColor(991291);
                g.drawRect(barX, barY + 3, barWidth, 8);
                g.setColor(4680544);
                g.fillRect(barX + 1, barY + 4, barWidth - 1, 7);
                // Same stripes as the hp bar; maxMp must also be nonzero here.
                if (this.hero.mp * 100 / this.hero.maxMp > 0) {
                    g.setColor(2591677);
                    g.fillRect(barX + 1, barY + 4, this.hero.mp * barWidth / this.hero.maxMp - 1, 2);
                    g.setColor(617396);
                    g.fillRect(barX + 1, barY + 7, this.hero.mp * barWidth / this.hero.maxMp - 1, 2);
                    g.setColor(273275);
                    g.fillRect(barX + 1, barY + 9, this.hero.mp * barWidth / this.hero.maxMp - 1, 2);
                    g.setColor(14281453);
                    g.fillRect(barX + 1, barY + 6, this.hero.mp * barWidth / this.hero.maxMp - 1, 1);
                }
                UiHelper.uiMainSprite.drawFrameAnchored(g, 21, barX - 25, barY + 12, 0, 36);
                UiHelper.drawText(mpText, g, barX + 26, barY + 10, 36, -1);
                barY += 15;
                g.setColor(991291);
                g.drawRect(barX, barY + 3, barWidth, 8);
                g.setColor(4680544);
                g.fillRect(barX + 1, barY + 4, barWidth - 1, 7);
                // Energy and xp check their maximum first, so a zero maximum leaves the percentage
                // at 0 and the bar empty.
                int energyPercent = 0;
                if (this.hero.maxEnergy > 0) {
                    energyPercent = this.hero.energy * 100 / this.hero.maxEnergy;
                }
                if (energyPercent > 0) {
                    g.setColor(6660920);
                    g.fillRect(barX + 1, barY + 4, this.hero.energy * barWidth / this.hero.maxEnergy - 1, 2);
                    g.setColor(6660920);
                    g.fillRect(barX + 1, barY + 7, this.hero.energy * barWidth / this.hero.maxEnergy - 1, 2);
                    g.setColor(3437829);
                    g.fillRect(barX + 1, barY + 9, this.hero.energy * barWidth / this.hero.maxEnergy - 1, 2);
                    g.setColor(14937815);
                    g.fillRect(barX + 1, barY + 6, this.hero.energy * barWidth / this.hero.maxEnergy - 1, 1);
                }
                UiHelper.uiMainSprite.drawFrameAnchored(g, 22, barX - 25, barY + 12, 0, 36);
                UiHelper.drawText(energyText, g, barX + 26, barY + 11, 36, -1);
                barY += 15;
                g.setColor(991291);
                g.drawRect(barX, barY + 3, barWidth, 8);
                g.setColor(4680544);
                g.fillRect(barX + 1, barY + 4, barWidth - 1, 7);
                int xpPercent = 0;
                if (this.hero.xpMax > 0) {
                    xpPercent = this.hero.xp * 100 / this.hero.xpMax;
                }
                if (xpPercent > 0) {
                    // Once xp reaches xpMax the bar is drawn full width rather than scaled, so it
                    // cannot overrun when xp exceeds the maximum.
                    if (this.hero.xp < this.hero.xpMax) {
                        g.setColor(13905661);
                        g.fillRect(barX + 1, barY + 4, this.hero.xp * barWidth / this.hero.xpMax - 1, 2);
                        g.setColor(10694397);
                        g.fillRect(barX + 1, barY + 7, this.hero.xp * barWidth / this.hero.xpMax - 1, 2);
                        g.setColor(5505186);
                        g.fillRect(barX + 1, barY + 9, this.hero.xp * barWidth / this.hero.xpMax - 1, 2);
                        g.setColor(14937815);
                        g.fillRect(barX + 1, barY + 6, this.hero.xp * barWidth / this.hero.xpMax - 1, 1);
                    } else {
                        g.setColor(13905661);
                        g.fillRect(barX + 1, barY + 4, 1 * barWidth / 1 - 1, 2);
                        g.setColor(10694397);
                        g.fillRect(barX + 1, barY + 7, 1 * barWidth / 1 - 1, 2);
                        g.setColor(5505186);
                        g.fillRect(barX + 1, barY + 9, 1 * barWidth / 1 - 1, 2);
                        g.setColor(14937815);
                        g.fillRect(barX + 1, barY + 6, 1 * barWidth / 1 - 1, 1);
                    }
                }
                UiHelper.uiMainSprite.drawFrameAnchored(g, 67, barX - 21, barY + 12, 0, 36);
                UiHelper.drawText(xpText, g, barX + 26, barY + 11, 36, -1);
                if (!this.finished) {
                    this.valueMenu.paint(g);
                    break;
                }
                break;
            }
            case 2: {
                // The profile page draws two label columns over an inset frame with the record
                // list below them; each row is fontHeight + 2 pixels under the previous one.
                this.drawInsetFrame(g, this.panelX + 5, this.contentY + 10, this.panelWidth - 10, (GameScreen.screenHeight >> 1) - 30);
                final int indent = this.panelX + 10;
                int labelX = this.panelX + indent;
                final int wealthY = this.contentY + 15;
                // The first label's width is reused as the value offset for every row in both
                // columns, so the values line up.
                final int labelWidth = AppState.font.stringWidth("\u8d22   \u5bcc  ");
                g.setColor(0);
                g.drawString("\u8d22   \u5bcc", labelX, wealthY, 20);
                UiHelper.drawNumberDefault(g, this.hero.exp, labelX + labelWidth, wealthY + 5, 0, 20);
                labelX = this.panelX + indent;
                final int fameY = wealthY + (AppState.fontHeight + 2);
                g.drawString("\u8363\u8a89\u70b9", labelX, fameY, 20);
                UiHelper.drawText(Integer.toString(this.hero.fame), g, labelX + labelWidth, fameY + 5, 20, 0);
                labelX = this.panelX + indent;
                final int partnerY = fameY + (AppState.fontHeight + 2);
                g.drawString("\u4f34   \u4fa3", labelX, partnerY, 20);
                g.drawString(this.partnerName, labelX + labelWidth, partnerY, 20);
                labelX = this.panelX + indent;
                final int guildY = partnerY + (AppState.fontHeight + 2);
                g.drawString("\u516c   \u4f1a", labelX, guildY, 20);
                g.drawString(this.hero.guildName, labelX + labelWidth, guildY, 20);
                String label = null;
                labelX = this.panelX + indent;
                final int titleRowY = guildY + (AppState.fontHeight + 2);
                g.drawString("\u79f0   \u53f7", labelX, titleRowY, 20);
                // Shows the first enabled record's label; onShow keeps at most one record enabled,
                // and if none is enabled the row is left blank.
                for (int j = 0; j < this.hero.mailBox.size(); ++j) {
                    final StatusRecord record = (StatusRecord) this.hero.mailBox.elementAt(j);
                    if (record.enabled) {
                        this.titleLabel.setText(record.label);
                        label = record.label;
                        break;
                    }
                }
                final int titleX = labelX + labelWidth;
                if (label != null) {
                    this.titleLabel.draw(g, titleX, titleRowY, 15792814, 991291);
                }
                int rightX = this.panelX + indent + (GameScreen.screenWidth >> 1) + 15;
                int rightY = this.contentY + 15;
                g.drawString("pk\u80dc\u6570", rightX, rightY, 20);
                UiHelper.drawText(Integer.toString(this.hero.hpMax), g, rightX + labelWidth, rightY + 5, 20, 0);
                rightX = this.panelX + indent + (GameScreen.screenWidth >> 1) + 15;
                rightY += AppState.fontHeight + 2;
                g.drawString("pk\u80dc\u7387", rightX, rightY, 20);
                final int rateX = rightX + labelWidth;
                int winRate = 0;
                // Ratio of hpMax to hpMax + mpMax as a whole percentage, e.g. 30 and 10 give
                // 3000/40 = 75; a zero sum shows 0 instead of dividing.
                if (this.hero.mpMax + this.hero.hpMax != 0) {
                    winRate = this.hero.hpMax * 100 / (this.hero.mpMax + this.hero.hpMax);
                }
                UiHelper.drawText(Integer.toString(winRate), g, rateX, rightY + 5, 20, 0);
                rightX = this.panelX + indent + (GameScreen.screenWidth >> 1) + 15;
                rightY += AppState.fontHeight + 2;
                g.drawString("\u7f6a\u6076\u70b9", rightX, rightY, 20);
                UiHelper.drawText(Integer.toString(this.hero.killStreak), g, rightX + labelWidth, rightY + 5, 20, 0);
                if (!this.finished) {
                    this.choiceMenu.paint(g);
                    break;
                }
                break;
            }
            // The allocation page draws the attribute list, a box with the unspent point count
            // under its five rows, and a hint frame one row lower.
            case 3: {
                if (!this.finished) {
                    this.attributeMenu.paint(g);
                    g.setColor(15195064);
                    // The count box is placed from the menu's getStatus() plus getExtent()
                    // horizontally and getLimit() plus five rows vertically, matching the five-row
                    // height given in initPanel.
                    g.fillRect(this.attributeMenu.getStatus() + this.attributeMenu.getExtent() - 110, this.attributeMenu.getLimit() + 5 * AppState.lineSpacing + 6, 102, AppState.fontHeight);
                    g.setColor(2892322);
                    g.drawString("\u53ef\u7528\u70b9\u6570", this.attributeMenu.getStatus() + this.attributeMenu.getExtent() - 108, this.attributeMenu.getLimit() + 5 * AppState.lineSpacing + 6, 0);
                    UiHelper.drawText(Integer.toString(this.remainingPoints), g, this.attributeMenu.getStatus() + this.attributeMenu.getExtent() - 35, this.attributeMenu.getLimit() + 5 * AppState.lineSpacing + 12, 20, -1);
                }
                this.drawInsetFrame(g, this.panelX + 5, this.attributeMenu.getLimit() + 6 * AppState.lineSpacing + 15, this.panelWidth - 10, AppState.lineSpacing);
                UiHelper.drawShadowString(g, "\u63d0\u793a\uff1a\u6309\u201c\u786e\u5b9a\u201d\u952e\u8fdb\u5165\u9009\u62e9", this.panelX + 5 + (this.panelWidth - 10 - AppState.font.stringWidth("\u63d0\u793a\uff1a\u6309\u201c\u9009\u62e9\u201d\u952e\u8fdb\u5165\u9009\u62e9") >> 1), this.attributeMenu.getLimit() + 6 * AppState.lineSpacing + 17, -1, 0);
                // Tutorial cursor points at the attribute row suggested for the hero's class
                if (GameRole.skillReady[1] && BaseWidget.enabled) {
                    // Classes 0 to 2 get the cursor one row above getLimit(), classes 3 to 5 one
                    // row below, and 6 to 8 at getLimit(); any other class gets no cursor.
                    if (Game.player.classId == 2 || Game.player.classId == 1 || Game.player.classId == 0) {
                        this.drawCursor(g, ListItems.lastRight, this.attributeMenu.getLimit() - AppState.lineSpacing);
                        break;
                    }
                    if (Game.player.classId == 3 || Game.player.classId == 4 || Game.player.classId == 5) {
                        this.drawCursor(g, ListItems.lastRight, this.attributeMenu.getLimit() + AppState.lineSpacing);
                        break;
                    }
                    if (Game.player.classId == 8 || Game.player.classId == 7 || Game.player.classId == 6) {
                        this.drawCursor(g, ListItems.lastRight, this.attributeMenu.getLimit());
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
        }
        // Runs for every page except page 0 before input is armed, where paint has already
        // returned.
        this.drawLabels(g, GameScreen.screenHeight - 15);
    }

    public int getSelectedTab() {
        return this.selectedTab;
    }

    /**
     * Returns the working array itself, so the caller sees later edits and can change the values
     * shown.
     */
    public int[] getBaseAttributes() {
        return this.baseAttributes;
    }

    /**
     * Reloads from the hero first, so the result reflects current hero fields rather than the last
     * refresh.
     */
    public int[] getAbilityValues() {
        this.loadAbilityValues();
        return this.abilityValues;
    }

    public int getRemainingPoints() {
        return this.remainingPoints;
    }

    /**
     * Copies one minimum per attribute; values must have at least as many entries as
     * minAttributes, or the copy throws ArrayIndexOutOfBoundsException. Lowering a minimum lets
     * points be removed past the loaded value and refunded, so remainingPoints can then exceed
     * hero.freePoints.
     */
    public void setMinValues(final int[] values) {
        for (int i = 0; i < this.minAttributes.length; ++i) {
            this.minAttributes[i] = values[i];
        }
    }

    /**
     * Becomes true after a point is added or removed and false again when the unspent count
     * returns to hero.freePoints.
     */
    public boolean isChanged() {
        return this.hasChanges;
    }
}
