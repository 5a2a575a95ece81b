/*
 * Drives a five-tab pet screen over the roster held in Game.player: a roster list, an info page
 * with bars and base stats, four equipment slots, a three-by-six skill grid, and a table of combat
 * stats. onShow runs the input side each call. It reads key flags, moves the tab, roster, slot or
 * skill cursors, and asks for pet details when needed. paint then draws whichever tab is current.
 * The two share cursor state. paint writes lastVisibleTab, which the next onShow reads to scroll
 * the tab bar. The details request from sendPetCommand completes only when outside code sets
 * reloadPending, which onShow then acts on.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * All cursor fields wrap within fixed ranges: currentTab 0..4, selectedPet 0..3, itemSlot 0..3,
 * skillCol 0..2 and skillRow 0..5. paint relies on these ranges to index its arrays and loops.
 */
public class PetMenuScreen extends BaseWidget {
    private final int TAB_MANAGE = 0;
    private final int TAB_INFO = 1;
    private final int TAB_EQUIP = 2;
    private final int TAB_SKILL = 3;
    private final int TAB_DETAIL = 4;
    private final int MODE_BASIC = 0;
    private final int MODE_DETAIL = 1;
    /**
     * The five tab labels. Their order fixes what each currentTab value means in onShow and paint:
     * 0 roster, 1 info, 2 equipment, 3 skills, 4 stat table.
     */
    private String[] tabNames = {"\u7ba1\u7406", "\u4fe1\u606f", "\u88c5\u5907", "\u6280\u80fd", "\u8be6\u60c5"};
    /**
     * Roster source whose npcs vector holds the MapLayer entries listed on tab 0 and indexed by
     * selectedPet.
     */
    private GameRole petRoster;
    private ListMenu statsTable;
    private ListMenu attrTable;
    /**
     * Row index into the four roster rows. It can point past petCount, in which case
     * getSelectedPet returns null and the row paints as empty.
     */
    private int selectedPet;
    private int currentTab;
    /**
     * Index of the first tab drawn in the tab bar. It is raised or lowered in onShow so that
     * currentTab stays on screen.
     */
    private int tabScroll;
    /**
     * Last tab that fit on the bar at the latest paint. onShow compares currentTab against it to
     * decide whether to scroll.
     */
    private int lastVisibleTab;
    private int tabBarWidth;
    private boolean tabsOverflow;
    /**
     * True while the skill grid cursor is active on tab 3. While it is set, the shared direction
     * flags move the grid cursor instead of switching tabs.
     */
    private boolean editing;
    /**
     * Static, so it is shared by every instance. Only value 0 lets onShow switch tabs or move the
     * roster and slot cursors, and value 1 blocks toggling the skill cursor.
     */
    public static int viewMode = 0;
    /**
     * Selects the grid row, meaning the skill category (0..2). It is passed as the row argument of
     * getSkill despite its name.
     */
    private int skillCol;
    /**
     * Selects the grid column within a category (0..5). It is passed as the column argument of
     * getSkill.
     */
    private int skillRow;
    /**
     * itemSlot (0..3) and itemKeyCode (21..24) always move together, so itemKeyCode equals
     * itemSlot + 21. That key is what getItem looks up in the pet's lookupTable.
     */
    private int itemSlot;
    private int itemKeyCode;
    private int rowColor;
    private int panelHeight;
    private int rowHeight;
    /**
     * Roster index of the pet matching getActivePet by petId, or -1 when there is none. paint
     * marks that row, and isSelectedActive compares against it.
     */
    private int activePetIndex = -1;
    private int petCount;
    private int panelWidth;
    private int iconSize = 22;
    /**
     * Pet shown on tabs 1 to 4. onShow refreshes it from selectedPet on every call, so it is null
     * whenever the selection is past the roster.
     */
    private MapLayer pet;
    private TextBox descLabel;
    private TextBox valueLabel;
    private TextBox bonusLabel;
    /**
     * Static flag raised from outside once requested pet details are available. onShow consumes
     * it: it closes the popup, marks details ready and rebuilds both tables.
     */
    public static boolean reloadPending;
    /**
     * Four slot labels indexed by itemSlot. drawItemSlot falls back to them when the selected slot
     * holds no equipment.
     */
    private String[] slotNames = {"\u9879\u94fe", "\u62a4\u77f3", "\u5b9d\u7389", "\u76d4\u7532"};
    /**
     * Six row labels for attrTable. Their order must match the six values built in fillAttrTable.
     */
    private static String[] resistNames = {"\u706b\u6297", "\u51b0\u6297", "\u96f7\u6297", "\u6697\u6297", "\u5149\u6297", "\u6bd2\u6297"};
    /**
     * Per-row colors passed to statsTable for both columns. It has 19 entries, enough to cover the
     * 18 stat rows.
     */
    private int[] slotColors = {16777215, 16777215, 16777215, 16777215, 16777215, 16412709, 16412709, 16412709, 16412709, 3644415, 3644415, 3644415, 3644415, 1107830, 1107830, 1107830, 1107830, 15718668, 15718668};
    /**
     * Eighteen row labels for statsTable. Index i labels values[i] in fillStatsTable.
     */
    private static String[] combatStatNames = {"\u780d\u4f24", "\u523a\u4f24", "\u780d\u9632", "\u523a\u9632", "\u62a4\u7532", "\u547d\u4e2d", "\u7cbe\u51c6", "\u8eb2\u95ea", "\u62b5\u6297", "\u91cd\u51fb", "\u9b54\u7206", "\u62db\u67b6", "\u5f3a\u97e7", "\u56de\u547d", "\u6cd5\u80fd", "\u5148\u624b", "\u7834\u7532", "\u6444\u9b42"};
    /**
     * Scratch copy of seventeen pet fields, filled by loadPetStats. Slot 0 holds scrollMax, which
     * fillStatsTable never displays.
     */
    private int[] petStats = new int[17];
    /**
     * Set once the selected pet's detail fields can be shown. Tab 1 paints nothing and the tables
     * are not refilled until it is true. Moving the roster cursor clears it.
     */
    private boolean detailsReady;
    /**
     * Labels drawn beside the three skill grid rows, in the order activeSkills, passiveSkills,
     * counterSkills.
     */
    private String[] skillCategories = {"\u4e3b\u52a8\u6280", "\u88ab\u52a8\u6280", "\u53cd\u51fb\u6280"};
    private TextBox skillDescLabel;

    /**
     * The roster must be bound before initLayout, because initLayout reads its size and active
     * pet.
     */
    public PetMenuScreen() {
        this.petRoster = Game.player;
        this.initLayout();
    }

    /**
     * Computes all geometry from the current screen size, finds the active pet, builds the labels
     * and tables, and puts the cursor on the active pet. It requires petRoster to be set.
     */
    public void initLayout() {
        // Leaves room of four character widths beside the tabs, for the page indicator drawn when
        // the tabs overflow.
        this.tabBarWidth = GameScreen.screenWidth - 4 * AppState.charWidth;
        this.panelHeight = 115;
        this.rowHeight = 30;
        this.tabScroll = 0;
        this.panelWidth = GameScreen.screenWidth - 10;
        int totalWidth = 0;
        // Sums each label width plus 5 px of spacing and stops at the first sum over the bar
        // width. For example, five labels 30 px wide give 175 px, which fits a 200 px bar and
        // leaves tabsOverflow false.
        for (int idx = 0; idx < this.tabNames.length; ++idx) {
            totalWidth += AppState.font.stringWidth(this.tabNames[idx]) + 5;
            if (totalWidth > this.tabBarWidth) {
                this.tabsOverflow = true;
                break;
            }
        }
        // Finds the roster index of the active pet by comparing petId. activePetIndex stays -1
        // when there is no active pet or no match. findPetIndex repeats this logic for later
        // refreshes.
        this.petCount = this.petRoster.npcs.size();
        if (this.petRoster.getBody() != null) {
            for (int idx = 0; idx < this.petCount; ++idx) {
                if (((MapLayer)this.petRoster.npcs.elementAt(idx)).id != this.petRoster.getBody().id) continue;
                this.activePetIndex = idx;
                break;
            }
        }
        this.descLabel = new TextBox("", this.panelWidth - 32, 3 * AppState.fontHeight, 2);
        this.valueLabel = new TextBox("", this.panelWidth / 2, 2);
        this.bonusLabel = new TextBox("", this.panelWidth / 2, 2);
        this.skillDescLabel = new TextBox("", this.panelWidth - 10, 3);
        this.itemKeyCode = 21;
        // Column widths for the stats table: two halves of the screen plus a trailing zero entry.
        // attrWidths below has only the two halves.
        int[] statWidths = new int[]{GameScreen.screenWidth >> 1, GameScreen.screenWidth >> 1, 0};
        final String[] attrHeaders = new String[]{"\u5c5e\u6027", "\u6570\u503c"};
        final String[] statHeaders = new String[]{"\u80fd\u529b", "\u6570\u503c"};
        final int[] attrWidths = new int[]{GameScreen.screenWidth >> 1, GameScreen.screenWidth >> 1};
        // Fits as many rows as the screen allows below a two-line top band, minus one for the
        // header. With screenHeight 320 and lineSpacing 20 this gives (320 - 40) / 20 - 1 = 13
        // rows, a table 266 px tall.
        int statRows = (GameScreen.screenHeight - (AppState.lineSpacing << 1)) / AppState.lineSpacing - 1;
        this.statsTable = new ListMenu(5, AppState.lineSpacing + 10, GameScreen.screenWidth - 10, statRows * AppState.lineSpacing + 6, statHeaders, statWidths, 1);
        // The attribute table is fixed at y 225, so only the height below 240 is used. A 320 px
        // screen with lineSpacing 20 gets (320 - 240) / 20 - 1 = 3 rows.
        final int attrRows = (GameScreen.screenHeight - 240) / AppState.lineSpacing - 1;
        this.attrTable = new ListMenu(5, 225, this.panelWidth, attrRows * AppState.lineSpacing + 6, attrHeaders, attrWidths, 1);
        // Starts the cursor on the active pet's row when there is one, otherwise on row 0.
        if (this.activePetIndex == -1) {
            this.selectedPet = 0;
        } else {
            this.selectedPet = this.activePetIndex;
        }
    }

    /**
     * Copies the fields fillStatsTable needs into petStats. It dereferences pet, so it must only
     * run when a pet is selected.
     */
    public void loadPetStats() {
        this.petStats[0] = this.pet.scrollMax;
        this.petStats[1] = this.pet.valueM;
        this.petStats[2] = this.pet.valueO;
        this.petStats[3] = this.pet.valueN;
        this.petStats[4] = this.pet.valueP;
        this.petStats[5] = this.pet.valueQ;
        this.petStats[6] = this.pet.valueR;
        this.petStats[7] = this.pet.valueX;
        this.petStats[8] = this.pet.valueY;
        this.petStats[9] = this.pet.extraC;
        this.petStats[10] = this.pet.extraB;
        this.petStats[11] = this.pet.valueZ;
        this.petStats[12] = this.pet.extraA;
        this.petStats[13] = this.pet.extraD;
        this.petStats[14] = this.pet.extraE;
        this.petStats[15] = this.pet.extraM;
        this.petStats[16] = this.pet.valueW;
    }

    /**
     * Rebuilds both columns of statsTable from the current pet, one string per combatStatNames
     * entry. Callers invoke it only after detailsReady is true.
     */
    public void fillStatsTable() {
        this.loadPetStats();
        String[] values = new String[18];
        // The two damage rows show a min-max range. For example, slashDamageMin 12 and
        // slashDamageMax 18 render as "12-18".
        values[0] = new StringBuffer().append(String.valueOf(this.petStats[1])).append("-").append(String.valueOf(this.petStats[2])).toString();
        values[1] = new StringBuffer().append(String.valueOf(this.petStats[3])).append("-").append(String.valueOf(this.petStats[4])).toString();
        values[2] = String.valueOf(this.petStats[5]);
        values[3] = String.valueOf(this.petStats[6]);
        // Rows 4, 13, 16 and 17 read straight from pet because loadPetStats does not copy those
        // fields.
        values[4] = String.valueOf(this.pet.armor);
        values[5] = String.valueOf(this.petStats[7]);
        values[6] = String.valueOf(this.petStats[8]);
        values[7] = String.valueOf(this.petStats[9]);
        values[8] = String.valueOf(this.petStats[10]);
        values[9] = String.valueOf(this.petStats[11]);
        values[10] = String.valueOf(this.petStats[12]);
        values[11] = String.valueOf(this.petStats[13]);
        values[12] = String.valueOf(this.petStats[14]);
        values[13] = String.valueOf(this.pet.extraL);
        values[14] = String.valueOf(this.petStats[15]);
        values[15] = String.valueOf(this.petStats[16]);
        values[16] = String.valueOf(this.pet.valueU);
        values[17] = String.valueOf(this.pet.valueT);
        // Column 0 receives the labels and column 1 the values. Both use slotColors so each label
        // and value pair shares a color.
        this.statsTable.setItems("\u80fd\u529b", combatStatNames, 0, this.slotColors, null);
        this.statsTable.setItems("\u6570\u503c", values, 1, this.slotColors, null);
        // Sets the table's dirty flag after replacing its contents.
        this.statsTable.dirty = true;
    }

    /**
     * Fills attrTable with the six resistance values of the current pet, in the same order as
     * resistNames. It must only run when pet is non-null.
     */
    public void fillAttrTable() {
        String[] values = new String[resistNames.length];
        values[0] = String.valueOf(this.pet.extraI);
        values[1] = String.valueOf(this.pet.extraJ);
        values[2] = String.valueOf(this.pet.extraK);
        values[3] = String.valueOf(this.pet.extraG);
        values[4] = String.valueOf(this.pet.extraF);
        values[5] = String.valueOf(this.pet.extraH);
        this.attrTable.setItems("\u5c5e\u6027", resistNames, 0, null, null);
        this.attrTable.setItems("\u6570\u503c", values, 1, null, null);
        this.attrTable.dirty = true;
    }

    /**
     * Processes one step of input. Roster size and active index are refreshed first, so the later
     * bounds checks use current data. The first call with pressed false only sets pressed and
     * returns, so input is handled starting from the following call.
     */
    @Override
    public void onShow() {
        super.onShow();
        this.petCount = this.petRoster.npcs.size();
        this.activePetIndex = this.findPetIndex();
        // A finished screen handles no input and resets pressed, so a later reuse starts with the
        // skipped first call again.
        if (this.finished) {
            this.pressed = false;
            return;
        }
        if (this.pressed) {
            this.scrollUp();
            // Re-reads the selected pet on every call, so a roster change between calls is picked
            // up before any field of pet is used.
            this.pet = this.getSelectedPet();
            // This completes a details request started below. Once outside code raises the flag,
            // any popup is closed, details are marked ready and both tables are refilled, whatever
            // tab is showing, as long as a pet is selected.
            if (PetMenuScreen.reloadPending) {
                UiManager.clearPopup();
                PetMenuScreen.reloadPending = false;
                this.detailsReady = true;
                if (this.pet != null) {
                    this.fillStatsTable();
                    this.fillAttrTable();
                }
            }
            // Tab switching is blocked while the skill cursor is active, because flags 2 and 3
            // double as skill cursor moves on tab 3.
            if (!this.editing && PetMenuScreen.viewMode == 0) {
                if (AppState.checkFlag(2, true)) {
                    // Steps back one tab, wrapping from tab 0 to the last tab (4).
                    --this.currentTab;
                    if (this.currentTab < 0) {
                        this.currentTab = this.tabNames.length - 1;
                    }
                    // With no pet in the selected row, the tab is forced back to the roster and a
                    // notice popup is shown. The tab only changes when a pet exists.
                    if (this.pet == null) {
                        this.currentTab = 0;
                        UiManager.clearPopup();
                        UiManager.showPopup("", -1, "\u60a8\u9009\u62e9\u7684\u5ba0\u7269\u4e0d\u5b58\u5728\u3002", true, true, true);
                    } else if (!this.pet.hasExtra) {
                        this.sendPetCommand();
                        UiManager.clearPopup();
                        UiManager.showPopup("", -1, "\u8bf7\u7a0d\u5019...", true, true, false);
                    } else {
                        this.detailsReady = true;
                    }
                    // The tables are refilled only for the tab they appear on. Tab 4 shows
                    // statsTable and tab 1 shows attrTable.
                    if (this.currentTab == 4 && this.detailsReady) {
                        this.fillStatsTable();
                    }
                    if (this.currentTab == 1 && this.detailsReady) {
                        this.fillAttrTable();
                    }
                } else if (AppState.checkFlag(3, true)) {
                    // Same steps as the branch above, moving forward and wrapping from the last
                    // tab to 0.
                    ++this.currentTab;
                    if (this.currentTab >= this.tabNames.length) {
                        this.currentTab = 0;
                    }
                    if (this.pet == null) {
                        this.currentTab = 0;
                        UiManager.clearPopup();
                        UiManager.showPopup("", -1, "\u60a8\u9009\u62e9\u7684\u5ba0\u7269\u4e0d\u5b58\u5728\u3002", true, true, true);
                    } else if (!this.pet.hasExtra) {
                        this.sendPetCommand();
                        UiManager.clearPopup();
                        UiManager.showPopup("", -1, "\u8bf7\u7a0d\u5019...", true, true, false);
                    } else {
                        this.detailsReady = true;
                    }
                    if (this.currentTab == 4 && this.detailsReady) {
                        this.fillStatsTable();
                    }
                    if (this.currentTab == 1 && this.detailsReady) {
                        this.fillAttrTable();
                    }
                }
            }
            // Flag 4 toggles the skill cursor, but only on tab 3 and only when viewMode is not 1.
            if (this.currentTab == 3 && PetMenuScreen.viewMode != 1 && AppState.checkFlag(4, true)) {
                if (this.editing) {
                    this.editing = false;
                } else {
                    this.editing = true;
                }
            }
            if (this.currentTab == 0) {
                this.updateLabels("\u64cd\u4f5c", "\u8fd4\u56de");
                if (PetMenuScreen.viewMode == 0) {
                    // The roster cursor cycles over all four rows, wrapping 0 to 3 and 3 to 0,
                    // whether or not those rows hold a pet. Clearing detailsReady makes the next
                    // tab switch check or request details for the newly selected pet.
                    if (AppState.checkFlag(0, true) || AppState.checkFlag(13, true)) {
                        --this.selectedPet;
                        if (this.selectedPet < 0) {
                            this.selectedPet = 3;
                        }
                        this.detailsReady = false;
                    } else if (AppState.checkFlag(1, true) || AppState.checkFlag(19, true)) {
                        ++this.selectedPet;
                        if (this.selectedPet >= 4) {
                            this.selectedPet = 0;
                        }
                        this.detailsReady = false;
                    }
                }
            } else if (this.currentTab == 1) {
                this.updateLabels("\u52a0\u70b9", "\u8fd4\u56de");
                this.attrTable.onShow();
            } else if (this.currentTab == 2) {
                // Equipment slot moves only apply in view mode 0. The label scroll positions still
                // advance here so long text keeps scrolling.
                if (PetMenuScreen.viewMode == 0) {
                    if (this.valueLabel != null) {
                        this.valueLabel.update();
                    }
                    this.descLabel.update();
                    if (AppState.checkFlag(0, true) || AppState.checkFlag(13, true)) {
                        // Moves itemSlot and itemKeyCode down together and wraps both. For
                        // example, slot 0 with key 21 becomes slot 3 with key 24, which keeps key
                        // = slot + 21.
                        --this.itemSlot;
                        --this.itemKeyCode;
                        if (this.itemKeyCode < 21) {
                            this.itemKeyCode = 24;
                        }
                        if (this.itemSlot < 0) {
                            this.itemSlot = 3;
                        }
                        // Scroll positions restart so the new slot's text begins from its start.
                        this.valueLabel.reset();
                        this.descLabel.reset();
                        this.bonusLabel.reset();
                    } else if (AppState.checkFlag(1, true) || AppState.checkFlag(19, true)) {
                        ++this.itemSlot;
                        ++this.itemKeyCode;
                        if (this.itemKeyCode >= 25) {
                            this.itemKeyCode = 21;
                        }
                        if (this.itemSlot >= 4) {
                            this.itemSlot = 0;
                        }
                        this.valueLabel.reset();
                        this.descLabel.reset();
                        this.bonusLabel.reset();
                    }
                }
                // Looks up the selected slot's equipment with the same Byte key paint uses. With
                // no item only descLabel is cleared, and paint then skips valueLabel for that
                // slot.
                EquipInfo equip = this.getItem(new Byte((byte)this.itemKeyCode), this.pet);
                if (equip != null) {
                    this.valueLabel.setText(equip.name);
                    this.descLabel.setText(equip.description);
                } else {
                    this.descLabel.setText("");
                }
                this.updateLabels("\u64cd\u4f5c", "\u8fd4\u56de");
            } else if (this.currentTab == 3) {
                this.updateLabels(null, "\u8fd4\u56de");
                // In the skill grid, flags 3/17 and 2/15 move across the six columns and flags
                // 0/13 and 1/19 move between the three category rows. Each move wraps at its edge
                // and restarts the description scroll.
                if (this.editing) {
                    if (AppState.checkFlag(3, true) || AppState.checkFlag(17, true)) {
                        ++this.skillRow;
                        if (this.skillRow > 5) {
                            this.skillRow = 0;
                        }
                        this.skillDescLabel.reset();
                    } else if (AppState.checkFlag(2, true) || AppState.checkFlag(15, true)) {
                        --this.skillRow;
                        if (this.skillRow < 0) {
                            this.skillRow = 5;
                        }
                        this.skillDescLabel.reset();
                    } else if (AppState.checkFlag(0, true) || AppState.checkFlag(13, true)) {
                        --this.skillCol;
                        if (this.skillCol < 0) {
                            this.skillCol = 2;
                        }
                        this.skillDescLabel.reset();
                    } else if (AppState.checkFlag(1, true) || AppState.checkFlag(19, true)) {
                        ++this.skillCol;
                        if (this.skillCol > 2) {
                            this.skillCol = 0;
                        }
                        this.skillDescLabel.reset();
                    }
                    this.skillDescLabel.update();
                }
            } else if (this.currentTab == 4) {
                this.statsTable.onShow();
                this.updateLabels(null, "\u8fd4\u56de");
            }
            // Scrolls the tab bar by one tab per call when the current tab lies past the last one
            // painted. A wrap back below the first drawn tab jumps straight to it. With tabs 0 to
            // 3 visible, moving to tab 4 sets tabScroll to 1, and the next paint recomputes
            // lastVisibleTab.
            if (this.currentTab > this.lastVisibleTab) {
                ++this.tabScroll;
            } else if (this.currentTab < this.tabScroll) {
                this.tabScroll = this.currentTab;
            }
        } else {
            // Arms input handling for the next call.
            this.pressed = true;
        }
    }

    /**
     * Draws the frame, the tab bar and the current tab's page, then the soft-key labels. It also
     * records lastVisibleTab for onShow, so the tab bar must be painted before the next input step
     * reads it.
     */
    @Override
    public void paint(Graphics graphics) {
        graphics.setColor(74802);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(74802);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(5912103);
        graphics.fillRoundRect(20, 4, GameScreen.screenWidth - 40, AppState.lineSpacing, 2, 2);
        graphics.setColor(16559727);
        graphics.drawRoundRect(20, 4, GameScreen.screenWidth - 40, AppState.lineSpacing, 2, 2);
        // Tabs start to the right of two sprite frames plus 6 px of padding.
        int tabX = UiHelper.uiMainSprite.getFrameWidth(18) + UiHelper.uiMainSprite.getFrameWidth(19) + 6;
        // The page indicator appears only when initLayout found that the tabs do not all fit. It
        // shows the one-based tab number over the tab count, for example "5/5".
        if (this.tabsOverflow) {
            int pageX = GameScreen.screenWidth - 1 - UiHelper.uiMainSprite.getFrameWidth(5) - UiHelper.uiMainSprite.getFrameWidth(19);
            UiHelper.drawText(new StringBuffer().append(this.currentTab + 1).append("/").append(this.tabNames.length).toString(), graphics, pageX - 5, 5 + AppState.lineSpacing - 1, 40, -1);
        }
        int tabWidthSum = 0;
        // The first visible tab is always drawn, even if it is wider than the bar. Each later tab
        // is drawn only if its label still fits, and the loop stops at the first one that does
        // not.
        for (int tabIdx = this.tabScroll; tabIdx < this.tabNames.length; ++tabIdx) {
            if (tabIdx != this.tabScroll && tabWidthSum + AppState.font.stringWidth(this.tabNames[tabIdx]) > this.tabBarWidth) {
                this.lastVisibleTab = tabIdx - 1;
                break;
            }
            // Reaching the final tab means the whole remainder fit, so it becomes the last visible
            // tab.
            if (tabIdx == this.tabNames.length - 1) {
                this.lastVisibleTab = tabIdx;
            }
            int tabTextColor = 6712688;
            int tabShadowColor = 2892322;
            // The current tab gets a filled, outlined box sized to its label, plus a brighter text
            // color.
            if (tabIdx == this.currentTab) {
                tabShadowColor = 2892322;
                tabTextColor = 11134198;
                graphics.setColor(9002575);
                graphics.fillRect(tabX - 2, 7, AppState.font.stringWidth(this.tabNames[tabIdx]) + 2, AppState.fontHeight - 3);
                graphics.setColor(16559727);
                graphics.drawRect(tabX - 2, 7, AppState.font.stringWidth(this.tabNames[tabIdx]) + 2, AppState.fontHeight - 3);
            }
            UiHelper.drawOutlinedStringDefault(graphics, this.tabNames[tabIdx], tabX, AppState.lineSpacing + 4, tabTextColor, tabShadowColor, 36);
            tabX += AppState.font.stringWidth(this.tabNames[tabIdx]) + 5;
            tabWidthSum += AppState.font.stringWidth(this.tabNames[tabIdx]) + 5;
        }
        int contentX = 5;
        int contentY = AppState.lineSpacing + 10;
        // Roster tab: a portrait and name box for the selected pet, then star, satiety and loyalty
        // rows, then the four roster rows.
        if (this.currentTab == 0) {
            int portraitW = 80;
            int nameY = contentY + 5;
            BaseWidget.drawRoundedFrame(graphics, contentX + portraitW, contentY + 2, 120, AppState.fontHeight + 3, 0);
            UiHelper.uiFrameSprite.drawFrame(graphics, 5, contentX + 20, contentY + 70);
            if (this.pet != null) {
                MapLayer.drawFrame(this.pet, graphics, contentX + 15 + (UiHelper.uiFrameSprite.getFrameWidth(5) >> 1), contentY + 75);
                // Centers the name in the 120 px box. The shift applies to (120 - width), so a 48
                // px name starts 36 px into the box.
                UiHelper.drawShadowString(graphics, this.pet.title, contentX + portraitW + (120 - AppState.font.stringWidth(this.pet.title) >> 1), nameY, 16777215, 991291);
                // The pet's personality label is resolved by getAttrName and drawn above the
                // portrait.
                UiHelper.drawShadowString(graphics, this.getAttrName(this.pet.flagA), contentX + 15, contentY, -1, 0);
            } else {
                UiHelper.drawShadowString(graphics, "\u7a7a", contentX + portraitW + (120 - AppState.charWidth >> 1), nameY, 16777215, 991291);
            }
            int levelY = nameY + (AppState.fontHeight + 5);
            UiHelper.drawShadowString(graphics, "\u661f\u7ea7", contentX + portraitW, levelY, 16777215, 991291);
            if (this.pet != null) {
                int starX = contentX + portraitW + AppState.font.stringWidth("\u6ee1\u8179\u5ea6 ");
                // Counts down from starLevel to 0, so it draws starLevel + 1 icons. For example,
                // starLevel 2 gives 3 icons.
                for (int starIdx = this.pet.level; starIdx >= 0; --starIdx) {
                    UiHelper.petSprite.drawFrame(graphics, 13, starX, levelY + 5);
                    starX += UiHelper.petSprite.getFrameWidth(13) + 2;
                }
            }
            int fullY = levelY + (AppState.fontHeight + 5);
            UiHelper.drawShadowString(graphics, "\u6ee1\u8179\u5ea6", contentX + portraitW, fullY, 16777215, 991291);
            int fullStars = 0;
            if (this.pet != null) {
                // Satiety maps to 0..5 icons in bands of twenty: 1..19 gives 1, up to 80..100
                // gives 5. Values of 0 or less, or over 100, show no icons.
                if (this.pet.satiety >= 1 && this.pet.satiety <= 19) {
                    fullStars = 1;
                } else if (this.pet.satiety >= 20 && this.pet.satiety <= 39) {
                    fullStars = 2;
                } else if (this.pet.satiety >= 40 && this.pet.satiety <= 59) {
                    fullStars = 3;
                } else if (this.pet.satiety >= 60 && this.pet.satiety <= 79) {
                    fullStars = 4;
                } else if (this.pet.satiety >= 80 && this.pet.satiety <= 100) {
                    fullStars = 5;
                }
                int fullX = contentX + portraitW + AppState.font.stringWidth("\u6ee1\u8179\u5ea6 ");
                for (int fullIdx = 0; fullIdx < fullStars; ++fullIdx) {
                    UiHelper.petSprite.drawFrame(graphics, 14, fullX, fullY + 5);
                    fullX += UiHelper.petSprite.getFrameWidth(14) + 2;
                }
            }
            int loyaltyY = fullY + (AppState.fontHeight + 5);
            UiHelper.drawShadowString(graphics, "\u5fe0\u8bda\u5ea6", contentX + portraitW, loyaltyY, 16777215, 991291);
            int loyaltyStars = 0;
            if (this.pet != null) {
                // Loyalty uses the same bands as satiety but draws frame 14 of uiMainSprite
                // instead of petSprite.
                if (this.pet.loyalty >= 1 && this.pet.loyalty <= 19) {
                    loyaltyStars = 1;
                } else if (this.pet.loyalty >= 20 && this.pet.loyalty <= 39) {
                    loyaltyStars = 2;
                } else if (this.pet.loyalty >= 40 && this.pet.loyalty <= 59) {
                    loyaltyStars = 3;
                } else if (this.pet.loyalty >= 60 && this.pet.loyalty <= 79) {
                    loyaltyStars = 4;
                } else if (this.pet.loyalty >= 80 && this.pet.loyalty <= 100) {
                    loyaltyStars = 5;
                }
                int loyaltyX = contentX + portraitW + AppState.font.stringWidth("\u5fe0\u8bda\u5ea6 ");
                for (int loyaltyIdx = 0; loyaltyIdx < loyaltyStars; ++loyaltyIdx) {
                    UiHelper.uiMainSprite.drawFrame(graphics, 14, loyaltyX, loyaltyY + 5);
                    loyaltyX += UiHelper.uiMainSprite.getFrameWidth(14) + 2;
                }
            }
            // The rows start 5 px below the top panel and are spaced rowHeight + 5 apart. With
            // rowHeight 30 they are 35 px apart.
            int rowY = contentY + (this.panelHeight + 5);
            for (int rowIdx = 0; rowIdx < 4; ++rowIdx) {
                if (rowIdx == this.selectedPet) {
                    this.rowColor = 16771473;
                } else {
                    this.rowColor = 11040082;
                }
                drawRoundedFill(graphics, contentX, rowY, this.panelWidth, this.rowHeight, this.rowColor);
                // Rows past the roster size show the empty-slot label, so all four rows are always
                // drawn.
                if (rowIdx < this.petCount) {
                    MapLayer slotPet = (MapLayer)this.petRoster.npcs.elementAt(rowIdx);
                    UiHelper.drawShadowString(graphics, slotPet.title, contentX + (this.panelWidth - AppState.font.stringWidth(slotPet.title) >> 1), rowY + 5, 16777215, 991291);
                    // The level icon and number sit three quarters of the way across the panel,
                    // vertically centered in the row.
                    UiHelper.uiMainSprite.drawFrame(graphics, 23, this.panelWidth - (this.panelWidth >> 2), rowY + (this.rowHeight - 7 >> 1));
                    UiHelper.drawText(String.valueOf(slotPet.level), graphics, this.panelWidth - (this.panelWidth >> 2) + 20, rowY + (this.rowHeight - 7 >> 1), 0, 0);
                } else {
                    UiHelper.drawShadowString(graphics, "\u7a7a", contentX + (this.panelWidth - AppState.charWidth >> 1), rowY + 5, 16777215, 991291);
                }
                // Marks the row of the active pet, found by petId in onShow.
                if (rowIdx == this.activePetIndex) {
                    UiHelper.uiMainSprite.drawFrame(graphics, 1, contentX + 3, rowY + 10);
                }
                rowY += this.rowHeight + 5;
            }
        } else if (this.currentTab == 1) {
            // The info page draws only once details are ready. Until then the tab body stays
            // empty.
            if (this.detailsReady) {
                int leftW = 120;
                int leftX = 5;
                int infoY = AppState.lineSpacing + 10;
                UiHelper.uiMainSprite.drawFrame(graphics, 23, leftX, infoY);
                UiHelper.drawText(String.valueOf(this.pet.level), graphics, leftX + 20, infoY, 0, -1);
                infoY += 40;
                UiHelper.uiFrameSprite.drawFrame(graphics, 5, leftX + 20, infoY);
                MapLayer.drawFrame(this.pet, graphics, leftX + 15 + (UiHelper.uiFrameSprite.getFrameWidth(5) >> 1), infoY + 5);
                // iconType 0 selects frame 8 and any other value selects frame 7.
                if (this.pet.modeA == 0) {
                    UiHelper.petSprite.drawFrame(graphics, 8, leftX, infoY);
                } else {
                    UiHelper.petSprite.drawFrame(graphics, 7, leftX, infoY);
                }
                String hpText = new StringBuffer().append(this.pet.hp).append("/").append(this.pet.scrollMax).toString();
                String expText = new StringBuffer().append(this.pet.minDamage).append("/").append(this.pet.maxDamage).toString();
                int barW = GameScreen.screenWidth >> 1;
                int barX = (GameScreen.screenWidth >> 1) - 40;
                infoY -= 20;
                UiHelper.uiMainSprite.drawFrameAnchored(graphics, 20, barX, infoY, 0, 36);
                // A negative hp shows a star placeholder instead of the "hp/max" text.
                if (this.pet.hp < 0) {
                    UiHelper.drawStars(graphics, barX + 26, infoY - 5);
                } else {
                    UiHelper.drawText(hpText, graphics, barX + 26, infoY, 36, -1);
                }
                graphics.setColor(991291);
                graphics.drawRect(barX, infoY + 3, barW, 5);
                graphics.setColor(4680544);
                graphics.fillRect(barX + 1, infoY + 4, barW - 1, 4);
                // Skips the fill when hp is under 1% of scrollMax. Otherwise it draws four
                // one-pixel lines, in row order 4, 6, 7, 5, each hp * barW / scrollMax - 1 px
                // long. For example, hp 50, scrollMax 200 and barW 120 give 29 px.
                if (this.pet.hp * 100 / this.pet.scrollMax > 0) {
                    graphics.setColor(14177844);
                    graphics.fillRect(barX + 1, infoY + 4, this.pet.hp * barW / this.pet.scrollMax - 1, 1);
                    graphics.setColor(13764878);
                    graphics.fillRect(barX + 1, infoY + 6, this.pet.hp * barW / this.pet.scrollMax - 1, 1);
                    graphics.setColor(9438729);
                    graphics.fillRect(barX + 1, infoY + 7, this.pet.hp * barW / this.pet.scrollMax - 1, 1);
                    graphics.setColor(16114135);
                    graphics.fillRect(barX + 1, infoY + 5, this.pet.hp * barW / this.pet.scrollMax - 1, 1);
                }
                infoY += 24;
                UiHelper.uiMainSprite.drawFrameAnchored(graphics, 22, barX, infoY, 0, 36);
                UiHelper.drawText(expText, graphics, barX + 26, infoY, 36, -1);
                graphics.setColor(991291);
                graphics.drawRect(barX, infoY + 3, barW, 5);
                graphics.setColor(4680544);
                graphics.fillRect(barX + 1, infoY + 4, barW - 1, 4);
                int expPct = 0;
                // The experience ratio is computed only when maxExp is positive, so a zero maxExp
                // leaves expPct at 0 and skips the fill and its divisions.
                if (this.pet.maxDamage > 0) {
                    expPct = this.pet.minDamage * 100 / this.pet.maxDamage;
                }
                if (expPct > 0) {
                    graphics.setColor(6660920);
                    graphics.fillRect(barX + 1, infoY + 4, this.pet.minDamage * barW / this.pet.maxDamage - 1, 1);
                    graphics.setColor(6660920);
                    graphics.fillRect(barX + 1, infoY + 6, this.pet.minDamage * barW / this.pet.maxDamage - 1, 1);
                    graphics.setColor(3437829);
                    graphics.fillRect(barX + 1, infoY + 7, this.pet.minDamage * barW / this.pet.maxDamage - 1, 1);
                    graphics.setColor(14937815);
                    graphics.fillRect(barX + 1, infoY + 5, this.pet.minDamage * barW / this.pet.maxDamage - 1, 1);
                }
                int statX = 5;
                int statY = 100;
                drawInsetFrame(graphics, statX, statY, this.panelWidth, leftW);
                // Draws the personality diamond on the right side of the stat panel, as a 60 x 60
                // area.
                this.drawTriangleIcon(graphics, this.pet.flagA, statX + this.panelWidth - 90, statY + 30, 60, 60);
                int labelX = 20;
                // Vertically centers four rows of fontHeight + 5 in the 120 px panel. With
                // fontHeight 16 this gives (120 - 84) / 2 + 2 = 20 px below statY.
                int labelY = statY + ((leftW - (AppState.fontHeight + 5 << 2) >> 1) + 2);
                graphics.setColor(0);
                graphics.fillRect(labelX - 5, labelY + (AppState.fontHeight - 5 >> 1), 5, 5);
                UiHelper.drawShadowString(graphics, "\u529b\u91cf", labelX + 5, labelY, -1, 0);
                UiHelper.petSprite.drawFrame(graphics, 11, labelX + AppState.font.stringWidth("\u529b\u91cf") + 15, labelY + 5);
                // Each base stat is shown as "value+bonus", next to its label and icon frame.
                UiHelper.drawText(String.valueOf(new StringBuffer().append(this.pet.extraT).append("+").append(this.pet.extraN).toString()), graphics, labelX + AppState.font.stringWidth("\u529b\u91cf") + 40, labelY + 7, 0, -1);
                int agilityY = labelY + (AppState.fontHeight + 5);
                graphics.setColor(0);
                graphics.fillRect(labelX - 5, agilityY + (AppState.fontHeight - 5 >> 1), 5, 5);
                UiHelper.drawShadowString(graphics, "\u654f\u6377", labelX + 5, agilityY, -1, 0);
                UiHelper.petSprite.drawFrame(graphics, 9, labelX + AppState.font.stringWidth("\u654f\u6377") + 15, agilityY + 5);
                UiHelper.drawText(String.valueOf(new StringBuffer().append(this.pet.extraS).append("+").append(this.pet.extraO).toString()), graphics, labelX + AppState.font.stringWidth("\u654f\u6377") + 40, agilityY + 7, 0, -1);
                int wisdomY = agilityY + (AppState.fontHeight + 5);
                graphics.setColor(0);
                graphics.fillRect(labelX - 5, wisdomY + (AppState.fontHeight - 5 >> 1), 5, 5);
                UiHelper.drawShadowString(graphics, "\u667a\u6167", labelX + 5, wisdomY, -1, 0);
                UiHelper.petSprite.drawFrame(graphics, 10, labelX + AppState.font.stringWidth("\u667a\u6167") + 15, wisdomY + 5);
                UiHelper.drawText(String.valueOf(new StringBuffer().append(this.pet.extraU).append("+").append(this.pet.extraP).toString()), graphics, labelX + AppState.font.stringWidth("\u667a\u6167") + 40, wisdomY + 7, 0, -1);
                int bodyY = wisdomY + (AppState.fontHeight + 5);
                graphics.setColor(0);
                graphics.fillRect(labelX - 5, bodyY + (AppState.fontHeight - 5 >> 1), 5, 5);
                UiHelper.drawShadowString(graphics, "\u4f53\u9b44", labelX + 5, bodyY, -1, 0);
                UiHelper.petSprite.drawFrame(graphics, 12, labelX + AppState.font.stringWidth("\u4f53\u9b44") + 15, bodyY + 5);
                UiHelper.drawText(String.valueOf(new StringBuffer().append(this.pet.extraV).append("+").append(this.pet.extraQ).toString()), graphics, labelX + AppState.font.stringWidth("\u4f53\u9b44") + 40, bodyY + 7, 0, -1);
                int hintX = GameScreen.screenWidth >> 1;
                int hintY = AppState.fontHeight + 5;
                // The free-point count is drawn near the top, starting at mid-screen.
                UiHelper.drawShadowString(graphics, new StringBuffer().append("\u53ef\u52a0\u70b9\u6b21\u6570\uff1a").append(this.pet.modeB).toString(), hintX + 5, hintY + 2, 16776960, 0);
                int screenRight = GameScreen.screenWidth - 80;
                this.attrTable.paint(graphics);
            }
        } else if (this.currentTab == 2) {
            int leftX = 5;
            int topY = AppState.lineSpacing + 10;
            drawInsetFrame(graphics, leftX, topY, this.panelWidth, this.panelHeight);
            if (this.pet != null) {
                UiHelper.uiFrameSprite.drawFrame(graphics, 5, leftX + 20, topY + 70);
                MapLayer.drawFrame(this.pet, graphics, leftX + 15 + (UiHelper.uiFrameSprite.getFrameWidth(5) >> 1), topY + 75);
            }
            // The selected item is looked up with itemKeyCode, while each slot below uses slotIdx
            // + 21. The two agree on the selected slot because key = slot + 21.
            EquipInfo equip = this.getItem(new Byte((byte)this.itemKeyCode), this.pet);
            leftX += 80;
            // Places the first of four 22 px slots a quarter of the leftover height down. With
            // panelHeight 115 that is (115 - 88) / 4 = 6 px. Slots are then iconSize + 5 apart.
            int slotY = topY + (this.panelHeight - (this.iconSize << 2) >> 2);
            for (int slotIdx = 0; slotIdx < 4; ++slotIdx) {
                EquipInfo slotItem = this.getItem(new Byte((byte)(slotIdx + 21)), this.pet);
                graphics.setColor(4601665);
                graphics.fillRect(leftX + 5, slotY + 5, this.iconSize - 9, this.iconSize - 9);
                graphics.setColor(3615283);
                graphics.drawRect(leftX + 4, slotY + 4, this.iconSize - 8, this.iconSize - 8);
                graphics.setColor(2892322);
                graphics.drawRect(leftX + 3, slotY + 3, this.iconSize - 6, this.iconSize - 6);
                // Non-selected slots reuse one bonusLabel, setting its text right before drawing
                // it. The selected slot draws valueLabel, whose text and scroll are kept by
                // onShow.
                if (slotItem != null && slotIdx != this.itemSlot) {
                    this.bonusLabel.setText(slotItem.name);
                    this.bonusLabel.drawWrappedLinesDefault(graphics, leftX + this.iconSize + 3, slotY, 15792814, 991291);
                } else if (slotItem != null && slotIdx == this.itemSlot) {
                    this.valueLabel.drawWrappedLinesDefault(graphics, leftX + this.iconSize + 3, slotY, 15792814, 991291);
                }
                // The selected slot gets two extra outline rectangles and a rounded border. Other
                // slots get a single inner outline.
                if (slotIdx == this.itemSlot) {
                    graphics.setColor(991291);
                    graphics.drawRect(leftX + 2, slotY + 2, this.iconSize - 4, this.iconSize - 4);
                    graphics.setColor(16567952);
                    graphics.drawRect(leftX + 1, slotY + 1, this.iconSize - 2, this.iconSize - 2);
                    graphics.setColor(991291);
                    graphics.drawRoundRect(leftX, slotY, this.iconSize, this.iconSize, 3, 3);
                } else {
                    graphics.setColor(991291);
                    graphics.drawRect(leftX + 2, slotY + 2, this.iconSize - 4, this.iconSize - 4);
                }
                if (slotItem != null) {
                    slotItem.drawIcon(graphics, leftX + (this.iconSize >> 1), slotY + (this.iconSize >> 1), 3);
                }
                slotY += this.iconSize + 5;
            }
            int bottomX = 5;
            int bottomY = AppState.lineSpacing + 10 + this.panelHeight + 10;
            drawInsetFrame(graphics, bottomX, bottomY, this.panelWidth, this.panelHeight);
            graphics.setColor(16567952);
            graphics.fillRect(bottomX + 5, bottomY + 5, this.panelWidth - 13, AppState.fontHeight);
            graphics.setColor(2892322);
            graphics.drawRect(bottomX + 5, bottomY + 5, this.panelWidth - 13, AppState.fontHeight);
            this.drawItemSlot(graphics, equip, bottomX, bottomY);
        } else if (this.currentTab == 3) {
            int leftX = 5;
            int topY = AppState.lineSpacing + 10;
            drawInsetFrame(graphics, leftX, topY, this.panelWidth, this.panelHeight);
            Tile tile = null;
            leftX += 60;
            // Centers the grid's three rows (three icons plus 20 px) in the panel. With iconSize
            // 22 and panelHeight 115 this gives (115 - 86) / 2 = 14 px.
            int gridY = topY + (this.panelHeight - (3 * this.iconSize + 20) >> 1);
            for (int gridRow = 0; gridRow < 3; ++gridRow) {
                for (int gridCol = 0; gridCol < 6; ++gridCol) {
                    switch (gridRow) {
                        case 0: {
                            // Each row takes its tile from the list for its category. Columns past
                            // the list size leave tile null, so an empty cell is drawn.
                            if (gridCol >= this.pet.activeSkills.size()) break;
                            tile = (Tile)this.pet.activeSkills.elementAt(gridCol);
                            break;
                        }
                        case 1: {
                            if (gridCol >= this.pet.passiveSkills.size()) break;
                            tile = (Tile)this.pet.passiveSkills.elementAt(gridCol);
                            break;
                        }
                        case 2: {
                            if (gridCol >= this.pet.counterSkills.size()) break;
                            tile = (Tile)this.pet.counterSkills.elementAt(gridCol);
                            break;
                        }
                    }
                    if (tile == null) {
                        graphics.setColor(4601665);
                        graphics.fillRect(leftX + 5, gridY + 5, this.iconSize - 9, this.iconSize - 9);
                        graphics.setColor(3615283);
                        graphics.drawRect(leftX + 4, gridY + 4, this.iconSize - 8, this.iconSize - 8);
                        graphics.setColor(2892322);
                        graphics.drawRect(leftX + 3, gridY + 3, this.iconSize - 6, this.iconSize - 6);
                    } else {
                        graphics.setColor(4601665);
                        graphics.fillRect(leftX + 5, gridY + 5, this.iconSize - 9, this.iconSize - 9);
                        graphics.setColor(3615283);
                        graphics.drawRect(leftX + 4, gridY + 4, this.iconSize - 8, this.iconSize - 8);
                        graphics.setColor(2892322);
                        graphics.drawRect(leftX + 3, gridY + 3, this.iconSize - 6, this.iconSize - 6);
                    }
                    if (tile != null) {
                        tile.drawIcon(graphics, leftX + (this.iconSize >> 1), gridY + (this.iconSize >> 1), 3);
                    }
                    // The cursor frame is drawn only while editing. skillCol picks the row and
                    // skillRow the column.
                    if (gridRow == this.skillCol && gridCol == this.skillRow && this.editing) {
                        graphics.setColor(991291);
                        graphics.drawRect(leftX + 2, gridY + 2, this.iconSize - 4, this.iconSize - 4);
                        graphics.setColor(16567952);
                        graphics.drawRect(leftX + 1, gridY + 1, this.iconSize - 2, this.iconSize - 2);
                        graphics.setColor(991291);
                        graphics.drawRect(leftX, gridY, this.iconSize, this.iconSize);
                    }
                    if (tile != null) {
                        UiHelper.drawText(String.valueOf(tile.level), graphics, leftX + this.iconSize, gridY + this.iconSize, 40, -1);
                    }
                    // tile is reset for every cell, so an empty cell never reuses the previous
                    // cell's skill.
                    tile = null;
                    leftX += this.iconSize + 3;
                }
                UiHelper.drawShadowString(graphics, this.skillCategories[gridRow], 10, gridY, -1, 0);
                // Returns to the grid's left edge for the next row. The row pitch is iconSize +
                // 10.
                leftX = 65;
                gridY += this.iconSize + 10;
            }
            int bottomX = 5;
            int bottomY = AppState.lineSpacing + 10 + this.panelHeight + 10;
            drawInsetFrame(graphics, bottomX, bottomY, this.panelWidth, this.panelHeight);
            bottomX += 5;
            bottomY += 10;
            // Uses the same row and column pairing as the cursor frame above.
            Tile selected = this.getSkill(this.skillCol, this.skillRow);
            if (selected != null) {
                UiHelper.drawShadowString(graphics, selected.name, bottomX, bottomY, 15792814, 991291);
                int descY = bottomY + AppState.lineSpacing;
                // Only the first two lines of the description are used. The first is drawn
                // plainly, and the second goes through skillDescLabel so it wraps and scrolls.
                String[] descLines = this.splitLines(selected.getDescription());
                UiHelper.drawShadowString(graphics, descLines[0], bottomX, descY, -1, 991291);
                int descY2 = descY + AppState.lineSpacing;
                if (descLines.length > 1) {
                    this.skillDescLabel.setText(descLines[1]);
                    this.skillDescLabel.drawWrappedLinesDefault(graphics, bottomX, descY2, -1, 991291);
                }
            }
        } else if (this.currentTab == 4) {
            this.statsTable.paint(graphics);
        }
        // Soft-key labels set by updateLabels in onShow are drawn 15 px above the bottom edge on
        // every tab.
        this.drawLabels(graphics, GameScreen.screenHeight - 15);
    }

    private String[] splitLines(final String text) {
        return UiHelper.splitLines(text);
    }

    /**
     * row selects the skill list (0 active, 1 passive, 2 counter) and col the index within it. Any
     * other row, or a col past the list size, returns null. pet must be non-null.
     */
    private Tile getSkill(final int row, final int col) {
        switch (row) {
            case 0: {
                if (col < this.pet.activeSkills.size()) {
                    return (Tile)this.pet.activeSkills.elementAt(col);
                }
                return null;
            }
            case 1: {
                if (col < this.pet.passiveSkills.size()) {
                    return (Tile)this.pet.passiveSkills.elementAt(col);
                }
                return null;
            }
            case 2: {
                if (col < this.pet.counterSkills.size()) {
                    return (Tile)this.pet.counterSkills.elementAt(col);
                }
                return null;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Asks the server for the selected row's pet details, using message type 46 subtype 1 and the
     * pet's id. The reply is seen only through reloadPending. If writeInt throws, the exception is
     * ignored and the packet is still sent.
     */
    public void sendPetCommand() {
        Packet packet = new Packet((byte)46, (byte)1);
        try {
            packet.writeInt(((MapLayer)this.petRoster.npcs.elementAt(this.selectedPet)).id);
        }
        catch (IOException ex) {}
        AppState.sendPacket(packet);
    }

    /**
     * Returns -1 when the cursor is on a row past the roster. It assumes selectedPet is not
     * negative.
     */
    public int getSelectedPetId() {
        if (this.selectedPet < this.petCount) {
            return ((MapLayer)this.petRoster.npcs.elementAt(this.selectedPet)).id;
        }
        return -1;
    }

    /**
     * Returns null for a negative index or one past petCount, so callers must check for null
     * before using the result.
     */
    public MapLayer getSelectedPet() {
        if (this.selectedPet >= 0) {
            if (this.selectedPet < this.petCount) {
                return (MapLayer)this.petRoster.npcs.elementAt(this.selectedPet);
            }
            return null;
        }
        return null;
    }

    public int getTab() {
        return this.currentTab;
    }

    /**
     * Also refreshes petCount as a side effect. Returns -1 when there is no active pet or its
     * petId is not in the roster.
     */
    public int findPetIndex() {
        this.petCount = this.petRoster.npcs.size();
        if (this.petRoster.getBody() != null) {
            for (int idx = 0; idx < this.petCount; ++idx) {
                if (((MapLayer)this.petRoster.npcs.elementAt(idx)).id == this.petRoster.getBody().id) {
                    return idx;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Looks up the selected equipment key in the pet's table and casts the result to ItemInfo. pet
     * must be non-null.
     */
    public ItemInfo getSkillDef() {
        return (ItemInfo)this.pet.lookupTable.get(new Byte((byte)this.itemKeyCode));
    }

    /**
     * Heads the bottom equipment panel with the item name in its quality color. With no item it
     * shows the slot label for itemSlot, and the final fallback label only for an out-of-range
     * slot. The description scrolls 30 px below.
     */
    private void drawItemSlot(final Graphics graphics, final EquipInfo equip, final int x, final int y) {
        if (equip != null) {
            int textWidth = AppState.font.stringWidth(equip.name);
            UiHelper.drawShadowString(graphics, equip.name, x + (this.panelWidth - textWidth >> 1), y + 6, UiHelper.getPaletteColor(equip.quality), 0);
        } else if (this.itemSlot < this.slotNames.length && this.itemSlot >= 0) {
            int textWidth = AppState.font.stringWidth(this.slotNames[this.itemSlot]);
            UiHelper.drawShadowString(graphics, this.slotNames[this.itemSlot], x + (this.panelWidth - textWidth >> 1), y + 6, -1, 0);
        } else {
            int textWidth = AppState.font.stringWidth("\u6682\u7a7a");
            UiHelper.drawShadowString(graphics, "\u6682\u7a7a", x + (this.panelWidth - textWidth >> 1), y + 6, -1, 0);
        }
        this.descLabel.drawWrappedLinesDefault(graphics, x + 10, y + 30, 15792814, 991291);
    }

    /**
     * Returns null both when owner is null and when the key is missing, so paint and onShow can
     * call it with no pet selected.
     */
    private EquipInfo getItem(final Object key, final MapLayer owner) {
        Object found = null;
        if (owner != null) {
            found = owner.lookupTable.get(key);
        }
        if (found != null) {
            return (EquipInfo)found;
        }
        return null;
    }

    /**
     * Draws a diamond chart for a personality kind. There is a marker sprite at each tip (19 top,
     * 16 left, 17 bottom, 18 right), a base diamond, and an inner diamond whose tips extend from
     * the center by percentages of the half-width or half-height.
     */
    private void drawTriangleIcon(final Graphics graphics, final int kind, final int x, final int y, final int w, final int h) {
        int bw = UiHelper.petSprite.getFrameWidth(19);
        UiHelper.petSprite.drawFrame(graphics, 19, x + (w - bw >> 1), y - bw);
        UiHelper.petSprite.drawFrame(graphics, 16, x - bw, y + (h - bw >> 1));
        UiHelper.petSprite.drawFrame(graphics, 17, x + (w - bw >> 1), y + h);
        UiHelper.petSprite.drawFrame(graphics, 18, x + w, y + (h - bw >> 1));
        int pctA = 0;
        int pctB = 0;
        int pctC = 0;
        int pctD = 0;
        final int midX = x + (w >> 1);
        final int topX = y;
        final int leftPx = x;
        final int midY = y + (h >> 1);
        final int midX2 = x + (w >> 1);
        final int bottomY = y + h;
        final int rightX = x + w;
        final int rightY = y + (h >> 1);
        graphics.setColor(538728);
        graphics.fillTriangle(midX, topX, leftPx, midY, rightX, rightY);
        graphics.fillTriangle(leftPx, midY, midX2, bottomY, rightX, rightY);
        // pctA sets the top reach, pctB the left, pctC the bottom and pctD the right. Kinds 18 to
        // 21 share even 40s. Any kind outside 0..21 leaves all four at 0.
        switch (kind) {
            case 0: {
                pctD = 60;
                pctB = 20;
                pctC = 40;
                pctA = 40;
                break;
            }
            case 1: {
                pctD = 40;
                pctB = 60;
                pctC = 20;
                pctA = 40;
                break;
            }
            case 2: {
                pctD = 20;
                pctB = 40;
                pctC = 60;
                pctA = 40;
                break;
            }
            case 3: {
                pctD = 40;
                pctB = 20;
                pctC = 40;
                pctA = 60;
                break;
            }
            case 4: {
                pctD = 70;
                pctB = 20;
                pctC = 35;
                pctA = 35;
                break;
            }
            case 5: {
                pctD = 35;
                pctB = 70;
                pctC = 20;
                pctA = 35;
                break;
            }
            case 6: {
                pctD = 20;
                pctB = 35;
                pctC = 70;
                pctA = 35;
                break;
            }
            case 7: {
                pctD = 40;
                pctB = 40;
                pctC = 20;
                pctA = 60;
                break;
            }
            case 8: {
                pctD = 80;
                pctB = 20;
                pctC = 30;
                pctA = 30;
                break;
            }
            case 9: {
                pctD = 30;
                pctB = 80;
                pctC = 20;
                pctA = 30;
                break;
            }
            case 10: {
                pctD = 20;
                pctB = 30;
                pctC = 80;
                pctA = 30;
                break;
            }
            case 11: {
                pctD = 20;
                pctB = 40;
                pctC = 40;
                pctA = 60;
                break;
            }
            case 12: {
                pctD = 90;
                pctB = 10;
                pctC = 30;
                pctA = 30;
                break;
            }
            case 13: {
                pctD = 30;
                pctB = 90;
                pctC = 10;
                pctA = 30;
                break;
            }
            case 14: {
                pctD = 10;
                pctB = 30;
                pctC = 90;
                pctA = 30;
                break;
            }
            case 15: {
                pctD = 35;
                pctB = 20;
                pctC = 35;
                pctA = 70;
                break;
            }
            case 16: {
                pctD = 20;
                pctB = 35;
                pctC = 35;
                pctA = 70;
                break;
            }
            case 17: {
                pctD = 35;
                pctB = 35;
                pctC = 20;
                pctA = 70;
                break;
            }
            case 18: {
                pctD = 40;
                pctB = 40;
                pctC = 40;
                pctA = 40;
                break;
            }
            case 19: {
                pctD = 40;
                pctB = 40;
                pctC = 40;
                pctA = 40;
                break;
            }
            case 20: {
                pctD = 40;
                pctB = 40;
                pctC = 40;
                pctA = 40;
                break;
            }
            case 21: {
                pctD = 40;
                pctB = 40;
                pctC = 40;
                pctA = 40;
                break;
            }
        }
        int cx = x + (w >> 1);
        // Each inner tip sits at pct% of the half-size from the center. For kind 0 with a 60 x 60
        // box: top at y + 18, left at x + 24, bottom at y + 42 and right at x + 48. With all
        // percentages 0 the inner diamond collapses to the center.
        int triY1 = y + (100 - pctA) * (h >> 1) / 100;
        int triX1 = x + (100 - pctB) * (w >> 1) / 100;
        int triY2 = y + (h >> 1);
        int cx2 = cx;
        int triY3 = y + (h >> 1) + pctC * (h >> 1) / 100;
        int triX3 = x + (w >> 1) + pctD * (w >> 1) / 100;
        int triY4 = triY2;
        graphics.setColor(59608);
        // The inner diamond is drawn as two triangles sharing the left-right axis, the same way as
        // the base diamond above.
        graphics.fillTriangle(cx, triY1, triX1, triY2, triX3, triY4);
        graphics.fillTriangle(triX1, triY2, cx2, triY3, triX3, triY4);
        int lx1 = x + (w >> 1);
        int ly1 = y;
        int lx2 = x;
        int ly2 = y + (h >> 1);
        int lx3 = x + (w >> 1);
        int ly3 = y + h;
        int lx4 = x + w;
        int ly4 = y + (h >> 1);
        // Outlines the outer diamond, then draws its two diagonals across the center.
        graphics.setColor(6863096);
        graphics.drawLine(lx1, ly1, lx2, ly2);
        graphics.drawLine(lx2, ly2, lx3, ly3);
        graphics.drawLine(lx3, ly3, lx4, ly4);
        graphics.drawLine(lx4, ly4, lx1, ly1);
        graphics.setColor(4215000);
        graphics.drawLine(lx1, ly1, lx3, ly3);
        graphics.drawLine(lx2, ly2, lx4, ly4);
    }

    /**
     * True when the cursor row is the active pet's row. When there is no active pet, it is false
     * for every row from 0 to 3.
     */
    public boolean isSelectedActive() {
        if (this.selectedPet == this.activePetIndex) {
            return true;
        }
        return false;
    }

    /**
     * Maps a personality kind from 0 to 21 to its label and returns an empty string for any other
     * kind. Kinds 0 to 3 return the same four labels shown beside the base stats on the info tab.
     */
    public String getAttrName(final int kind) {
        switch (kind) {
            case 0: {
                return "\u529b\u91cf";
            }
            case 1: {
                return "\u654f\u6377";
            }
            case 2: {
                return "\u667a\u6167";
            }
            case 3: {
                return "\u4f53\u9b44";
            }
            case 4: {
                return "\u5b9e\u5e72";
            }
            case 5: {
                return "\u7eaf\u771f";
            }
            case 6: {
                return "\u5bc2\u5bde";
            }
            case 7: {
                return "\u83bd\u649e";
            }
            case 8: {
                return "\u52c7\u6b66";
            }
            case 9: {
                return "\u6e29\u987a";
            }
            case 10: {
                return "\u60a0\u95f2";
            }
            case 11: {
                return "\u987d\u76ae";
            }
            case 12: {
                return "\u70ed\u8840";
            }
            case 13: {
                return "\u7a33\u91cd";
            }
            case 14: {
                return "\u51b7\u9759";
            }
            case 15: {
                return "\u6025\u8e81";
            }
            case 16: {
                return "\u8f7b\u6d6e";
            }
            case 17: {
                return "\u6dd8\u6c14";
            }
            case 18: {
                return "\u9b44\u529b";
            }
            case 19: {
                return "\u654f\u9510";
            }
            case 20: {
                return "\u6df1\u5c42";
            }
            case 21: {
                return "\u987d\u56fa";
            }
            default: {
                return "";
            }
        }
    }
}
