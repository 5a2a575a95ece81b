/*
 * Shows a crafting screen in one of three modes, chosen by the constructor's menuType. Mode 1 has
 * category tabs over an item list, mode 2 has a single list, and mode 3 shows a panel of needed
 * materials and gold. requestCraft sends the request packet and shows a waiting popup. setItemData
 * and setMaterialData store the arrays that paint reads, and computeScrollLayout and
 * updateScrollBar size the visible window from the item count. Each onShow call handles input: it
 * moves categoryIndex and selectedIndex with wraparound and keeps scrollOffset around the
 * selection. The static refreshPending flag makes the next onShow send a fresh request.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class CraftScreen extends BaseWidget {
    private int originX;
    private int originY;
    private int panelWidth;
    private int listY;
    /**
     * Category sent in the mode 1 request; starts at the second tab and wraps over menuItems in
     * onShow.
     */
    private byte categoryIndex = 1;
    /**
     * 1, 2 or 3 picks the layout, input handling and request; any other value leaves the screen
     * blank, because paint checks only these three.
     */
    private byte menuType;
    private int selectedIndex;
    private int itemCount;
    /**
     * Side in pixels of each square icon cell; rows are spaced rowSize + 3 apart in the list.
     */
    private int rowSize;
    private boolean showScrollBar;
    /**
     * Track height in pixels, rounded down to a whole multiple of scrollBarStep so every item gets
     * the same share of the track.
     */
    private int scrollBarLength;
    private int scrollBarStep;
    /**
     * Number of rows drawn at once, never more than itemCount after computeScrollLayout.
     */
    private int visibleRows;
    /**
     * Index of the first drawn row; onShow keeps selectedIndex within scrollOffset .. scrollOffset
     * + visibleRows - 1.
     */
    private int scrollOffset;
    private final byte MODE_PRIMARY = 1;
    private final byte MODE_SECONDARY = 2;
    private final byte MODE_TERTIARY = 3;
    private int titleY;
    private int headerHeight;
    private String[] menuItems;
    /**
     * Item count from setItemData; the selection wraps at this bound.
     */
    private byte itemTotal;
    private int[] itemIds;
    private byte[] itemCategories;
    private int[] itemTypes;
    private int[] itemIconIds;
    public String[] itemNames;
    private String[] itemDescriptions;
    private TextBox titleText;
    private TextBox infoText;
    private TextBox goldText;
    private short[] requiredLevels;
    private short[] itemValues;
    private int[] requiredStrength;
    private int[] requiredDexterity;
    private int[] requiredIntelligence;
    private int[] requiredConstitution;
    private int[] requiredSpirit;
    /**
     * Per-item flag; it picks the label suffix and colour in paint and is returned by isCraftable.
     */
    private boolean[] craftable;
    private int goldCost;
    private int materialCount;
    private int[] materialCounts;
    private String[] materialNames;
    private String title;
    private byte[] materialNeeds;
    private byte[] materialOwned;
    private ItemInfo previewSprite;
    /**
     * One shared instance that getItemPreview overwrites and returns, so a caller holding it sees
     * later selections.
     */
    private ItemInfo itemPreview;
    private int previousIndex;
    /**
     * Set by other code to make the next onShow send a new request and reset the selection to 0.
     */
    public static boolean refreshPending;
    /**
     * Height of the mode 3 frame; paint enlarges it when the gold lines run past it.
     */
    private int bottomY;

    public CraftScreen(byte menuType) {
        this.rowSize = 25;
        this.showScrollBar = false;
        this.scrollBarLength = 0;
        this.scrollBarStep = 0;
        this.itemIds = null;
        this.itemCategories = null;
        this.itemDescriptions = null;
        this.craftable = null;
        this.title = null;
        this.previewSprite = new ItemInfo();
        this.itemPreview = new ItemInfo();
        this.previousIndex = -1;
        // Modes 1 and 3 share this branch and get three category tabs; mode 2 gets one fixed tab.
        // Mode 3 never reads the tabs, and its requestCraft call sends no packet but still shows
        // the popup.
        if (menuType != 1 && menuType != 3) {
            if (menuType == 2) {
                this.menuType = menuType;
                this.originY = AppState.lineSpacing;
                this.originX = 0;
                this.titleY = 5;
                this.headerHeight = AppState.lineSpacing;
                this.panelWidth = GameScreen.screenWidth;
                // The list area ends 40 pixels above mid-screen; on a 320-pixel-high screen, listY
                // = 160 - 40 = 120.
                this.listY = (GameScreen.screenHeight >> 1) - 40;
                this.titleText = new TextBox("", this.panelWidth - 30, 2);
                this.infoText = new TextBox("", GameScreen.screenWidth - 50, 2);
                // The box is narrowed by the width of the label drawn in front of it, so label and
                // box fit in half the screen.
                this.goldText = new TextBox("", (GameScreen.screenWidth >> 1) - AppState.font.stringWidth("\u9700\u804c\u4e1a\uff1a") - 10, 2);
                this.menuItems = new String[1];
                this.menuItems[0] = "\u7269\u54c1\u5408\u6210";
                this.itemDescriptions = null;
                this.itemNames = null;
                this.bottomY = GameScreen.screenHeight >> 1;
                requestCraft(menuType);
            }
        } else {
            this.menuType = menuType;
            this.originY = AppState.lineSpacing;
            this.originX = 0;
            this.titleY = 5;
            this.headerHeight = AppState.lineSpacing;
            this.panelWidth = GameScreen.screenWidth;
            this.listY = (GameScreen.screenHeight >> 1) - 40;
            this.itemDescriptions = null;
            this.itemNames = null;
            this.titleText = new TextBox("", this.panelWidth - 30, 2);
            this.infoText = new TextBox("", GameScreen.screenWidth - 50, 2);
            this.goldText = new TextBox("", (GameScreen.screenWidth >> 1) - AppState.font.stringWidth("\u9700\u804c\u4e1a\uff1a") - 10, 2);
            this.menuItems = new String[3];
            this.menuItems[0] = "\u6b66\u5668";
            this.menuItems[1] = "\u9632\u5177";
            this.menuItems[2] = "\u9970\u54c1";
            this.bottomY = GameScreen.screenHeight >> 1;
            requestCraft(menuType);
        }
        this.scrolling = false;
    }

    /**
     * Must run after setItemData, since it reads itemTotal. Example: listY 120, headerHeight 20
     * and rowSize 25 give (120 - 20) / 27 = 3 rows, cut to itemCount when there are fewer items.
     */
    public void computeScrollLayout() {
        this.itemCount = this.itemTotal;
        this.visibleRows = (this.listY - this.headerHeight) / (this.rowSize + 2);
        if (this.itemCount < this.visibleRows) {
            this.visibleRows = this.itemCount;
        }
    }

    /**
     * The bar shows only when items overflow the window, so itemCount is at least 1 there and the
     * division is safe. With listY 120 the track is 110: 10 items give step 11 and length 110,
     * while 7 items give step 15 and length 105.
     */
    public void updateScrollBar() {
        if (this.itemCount > this.visibleRows) {
            this.showScrollBar = true;
            this.scrollBarLength = this.listY - 10;
            this.scrollBarStep = this.scrollBarLength / this.itemCount;
            this.scrollBarLength = this.scrollBarStep * this.itemCount;
        } else {
            this.showScrollBar = false;
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // The first call after creation or a reset only sets pressed, so input is handled from the
        // second call on; a finished screen clears pressed.
        if (this.finished) {
            this.pressed = false;
        } else if (this.pressed) {
            if (this.menuType == 1 || this.menuType == 2) {
                // Mode 3 shows only the right label, because it has no action on a selected row.
                updateLabels("\u64cd\u4f5c", "\u8fd4\u56de");
            } else if (this.menuType == 3) {
                updateLabels(null, "\u8fd4\u56de");
            }

            // The selection goes back to 0 because the new item list may be shorter than the old
            // one.
            if (refreshPending) {
                requestCraft(this.menuType);
                refreshPending = false;
                this.selectedIndex = 0;
            }

            if (this.menuType == 1) {
                // Changing category resets the selection and asks the server for that category's
                // list; the tab index wraps from 0 to the last tab and back.
                if (AppState.checkFlag(22, true) || AppState.checkFlag(2, true)) {
                    this.categoryIndex--;
                    if (this.categoryIndex < 0) {
                        this.categoryIndex = (byte) (this.menuItems.length - 1);
                    }
                    this.selectedIndex = 0;
                    requestCraft(this.menuType);
                    this.scrolling = true;
                } else if (AppState.checkFlag(21, true) || AppState.checkFlag(3, true)) {
                    this.categoryIndex = (byte) (this.categoryIndex + 1);
                    if (this.categoryIndex >= this.menuItems.length) {
                        this.categoryIndex = 0;
                    }
                    this.selectedIndex = 0;
                    requestCraft(this.menuType);
                    this.scrolling = true;
                }

                // Up and down wrap at the ends; with itemTotal 5, moving up from 0 lands on 4.
                if (AppState.checkFlag(0, true) || AppState.checkFlag(13, true)) {
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.itemTotal - 1;
                    }
                    this.scrolling = true;
                } else if (AppState.checkFlag(1, true) || AppState.checkFlag(19, true)) {
                    this.selectedIndex++;
                    if (this.selectedIndex >= this.itemTotal) {
                        this.selectedIndex = 0;
                    }
                    this.scrolling = true;
                }

                // The three boxes restart from their first character so the new item's text does
                // not continue the old scroll position.
                if (this.scrolling) {
                    this.titleText.reset();
                    this.infoText.reset();
                    this.goldText.reset();
                }

                // Setting the description clears scrolling again, so the boxes reset only on the
                // frame the selection changed.
                if (this.itemDescriptions != null && this.itemDescriptions.length > 0) {
                    this.titleText.setText(this.itemDescriptions[this.selectedIndex]);
                    this.scrolling = false;
                }
            }

            if (this.menuType == 2) {
                if (AppState.checkFlag(0, true) || AppState.checkFlag(13, true)) {
                    this.selectedIndex--;
                    this.scrolling = true;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.itemTotal - 1;
                    }
                } else if (AppState.checkFlag(1, true) || AppState.checkFlag(19, true)) {
                    this.selectedIndex++;
                    this.scrolling = true;
                    if (this.selectedIndex >= this.itemTotal) {
                        this.selectedIndex = 0;
                    }
                }

                if (this.scrolling) {
                    this.titleText.reset();
                    this.infoText.reset();
                    this.goldText.reset();
                }

                if (this.itemDescriptions != null && this.itemDescriptions.length > 0) {
                    this.titleText.setText(this.itemDescriptions[this.selectedIndex]);
                    this.scrolling = false;
                }
            }

            // Keep the selected row inside the visible window
            if (this.scrollOffset + this.visibleRows <= this.selectedIndex) {
                // Selection below the window: with scrollOffset 0, visibleRows 3 and selectedIndex
                // 3, the offset becomes 1, so row 3 is the last one shown.
                this.scrollOffset = this.selectedIndex - this.visibleRows + 1;
            }

            // Selection above the window, for example after wrapping from the last item back to 0,
            // pulls the window up so the selection is the top row.
            if (this.scrollOffset > this.selectedIndex) {
                this.scrollOffset = this.selectedIndex;
            }

            // Advances each text box's own scroll once per frame.
            this.titleText.update();
            this.infoText.update();
            this.goldText.update();
            scrollUp();
        } else {
            this.pressed = true;
        }
    }

    @Override
    public void paint(Graphics graphics) {
        // Modes 1 and 2 draw the list and the details; mode 3 draws the material panel.
        if (this.menuType == 1 || this.menuType == 2) {
            int rowX = 0;
            int rowY = 0;
            if (this.menuType == 1) {
                graphics.setColor(74802);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.setColor(5912103);
                graphics.fillRoundRect(20, this.titleY - 3, GameScreen.screenWidth - 40, this.headerHeight, 2, 2);
                graphics.setColor(16559727);
                graphics.drawRoundRect(20, this.titleY - 3, GameScreen.screenWidth - 40, this.headerHeight, 2, 2);

                // Back-and-forth offset for the category arrows
                int phase = (int) (GameScreen.tickCount % 8L);
                // tickCount % 8 gives 0..7, folded to the sequence 0,1,2,3,4,2,1,0, so the arrows
                // pulse inward and back.
                if (phase > 4) {
                    phase = 7 - phase;
                }

                UiHelper.uiMainSprite.drawFrameAnchored(graphics, 4, 5 + phase, this.titleY, 0, 20);
                UiHelper.uiMainSprite.drawFrameAnchored(graphics, 5, GameScreen.screenWidth - 5 - phase, this.titleY, 0, 24);

                // The tabs begin to the right of the left arrow frame and one more frame, plus 6
                // pixels of margin.
                int tabX = this.originX + UiHelper.uiMainSprite.getFrameWidth(5) + UiHelper.uiMainSprite.getFrameWidth(18) + 6;
                for (int idx = 0; idx < this.menuItems.length; idx++) {
                    int textColor = 6712688;
                    int backColor = 2892322;

                    // Only the current category gets a filled and outlined box behind its text,
                    // sized to the text width plus 2.
                    if (idx == this.categoryIndex) {
                        backColor = 2892322;
                        textColor = 11134198;
                        graphics.setColor(9002575);
                        graphics.fillRect(tabX - 2, this.titleY - 1, AppState.font.stringWidth(this.menuItems[idx]) + 2, AppState.fontHeight - 2);
                        graphics.setColor(16559727);
                        graphics.drawRect(tabX - 2, this.titleY - 1, AppState.font.stringWidth(this.menuItems[idx]) + 2, AppState.fontHeight - 2);
                    }

                    UiHelper.drawOutlinedStringDefault(graphics, this.menuItems[idx], tabX, this.titleY - 1, textColor, backColor, 20);
                    // Tabs are packed left to right, each advanced by its text width plus a
                    // 5-pixel gap.
                    tabX += AppState.font.stringWidth(this.menuItems[idx]) + 5;
                }

                rowY = this.titleY + AppState.fontHeight + 10;
                rowX = this.originX + 8;
                drawInsetFrame(graphics, this.originX + 5, rowY, this.panelWidth - 10, this.listY);
                rowY += 8;
            } else {
                drawHeader(graphics, 0, 0, "\u7269\u54c1\u5408\u6210", false, 11134198);
                rowY = this.titleY + AppState.fontHeight + 10;
                rowX = this.originX + 8;
                drawInsetFrame(graphics, this.originX + 5, rowY, this.panelWidth - 10, this.listY);
                rowY += 8;
            }

            // The lower frame holds the details of the selected item, 20 pixels below the list
            // area.
            drawInsetFrame(graphics, this.originX + 5, this.originY + this.listY + 20, this.panelWidth - 10, this.listY + 5);

            // Reads every per-item array at idx, so setItemData must have given arrays at least
            // scrollOffset + visibleRows long.
            for (int idx = this.scrollOffset; idx < this.scrollOffset + this.visibleRows; idx++) {
                graphics.setColor(1906751);
                graphics.fillRect(rowX + 5, rowY + 5, this.rowSize - 9, this.rowSize - 9);
                graphics.setColor(3420764);
                graphics.drawRect(rowX + 4, rowY + 4, this.rowSize - 8, this.rowSize - 8);
                graphics.setColor(3431901);
                graphics.drawRect(rowX + 3, rowY + 3, this.rowSize - 6, this.rowSize - 6);

                // The selected row gets three nested outlines; the others get one inner outline.
                if (idx == this.selectedIndex) {
                    graphics.setColor(4068355);
                    graphics.drawRect(rowX + 2, rowY + 2, this.rowSize - 4, this.rowSize - 4);

                    if (this.previewSprite != null) {
                        graphics.setColor(UiHelper.getPaletteColor(2));
                    } else {
                        graphics.setColor(16773120);
                    }

                    graphics.drawRect(rowX + 1, rowY + 1, this.rowSize - 2, this.rowSize - 2);
                    graphics.setColor(991291);
                    graphics.drawRect(rowX, rowY, this.rowSize, this.rowSize);
                } else {
                    graphics.setColor(991291);
                    graphics.drawRect(rowX + 2, rowY + 2, this.rowSize - 4, this.rowSize - 4);
                }

                // The icon is centred in the square cell.
                ItemInfo.drawIconById(graphics, rowX + (this.rowSize >> 1), rowY + (this.rowSize >> 1), 3, this.itemIconIds[idx]);

                int textX = rowX + (this.rowSize + 5);
                // One shared infoText box is relabelled before each row is drawn; craftable rows
                // get a mode-dependent suffix and default colour, and the others are drawn grey.
                if (this.craftable[idx]) {
                    if (this.menuType == 1) {
                        this.infoText.setText(this.itemNames[idx] + "(\u53ef\u953b\u9020)");
                    } else {
                        this.infoText.setText(this.itemNames[idx] + "(\u53ef\u5408\u6210)");
                    }

                    this.infoText.draw(graphics, textX + 5, rowY + 2, -1, 991291);
                } else {
                    this.infoText.setText(this.itemNames[idx]);
                    this.infoText.draw(graphics, textX + 5, rowY + 2, 8947848, 991291);
                }

                rowX = this.originX + 8;
                rowY += this.rowSize + 3;

                // Details of the selected item, drawn once per visible row
                int detailX = this.originX + 15;
                int detailY = this.originY + this.listY + 30;
                int lineH = AppState.fontHeight + 5;
                // Screens 240 pixels high or less drop the 5-pixel line gap so all stat lines fit.
                if (GameScreen.screenHeight <= 240) {
                    lineH = AppState.fontHeight;
                }

                int offset = lineH;
                this.titleText.draw(graphics, detailX, detailY, 15792814, 991291);
                // Left column: the level line is always drawn one line below the description, and
                // strength and dexterity each take a further line only when nonzero.
                UiHelper.drawShadowString(graphics, "\u9700\u7b49\u7ea7\uff1a" + this.requiredLevels[this.selectedIndex], detailX, detailY + offset, 16777215, 991291);

                if (this.requiredStrength[this.selectedIndex] != 0) {
                    offset += lineH;
                    UiHelper.drawShadowString(graphics, "\u9700\u529b\u91cf\uff1a" + this.requiredStrength[this.selectedIndex], detailX, detailY + offset, 16777215, 991291);
                }

                if (this.requiredDexterity[this.selectedIndex] != 0) {
                    offset += lineH;
                    UiHelper.drawShadowString(graphics, "\u9700\u654f\u6377\uff1a" + this.requiredDexterity[this.selectedIndex], detailX, detailY + offset, 16777215, 991291);
                }

                // Right column: it starts at mid-screen and draws before advancing, so its first
                // nonzero stat lines up with the level line.
                detailX = GameScreen.screenWidth >> 1;
                detailY = this.originY + this.listY + 30;
                offset = lineH;
                if (this.requiredIntelligence[this.selectedIndex] != 0) {
                    UiHelper.drawShadowString(graphics, "\u9700\u667a\u529b\uff1a" + this.requiredIntelligence[this.selectedIndex], detailX, detailY + offset, 16777215, 991291);
                    offset += lineH;
                }

                if (this.requiredConstitution[this.selectedIndex] != 0) {
                    UiHelper.drawShadowString(graphics, "\u9700\u4f53\u9b44\uff1a" + this.requiredConstitution[this.selectedIndex], detailX, detailY + offset, 16777215, 991291);
                    offset += lineH;
                }

                if (this.requiredSpirit[this.selectedIndex] != 0) {
                    UiHelper.drawShadowString(graphics, "\u9700\u7cbe\u795e\uff1a" + this.requiredSpirit[this.selectedIndex], detailX, detailY + offset, 16777215, 991291);
                    offset += lineH;
                }
            }

            rowX = this.originX + 5;
            rowY = this.titleY + AppState.fontHeight + 15;
            // The thumb moves scrollBarStep pixels per hidden row above the window; with step 11
            // and scrollOffset 2 it starts 22 pixels down and is visibleRows * 11 - 2 high.
            if (this.showScrollBar) {
                int barColor = 16748310;
                graphics.setColor(991291);
                graphics.fillRect(rowX + this.panelWidth - 20, rowY, 4, this.scrollBarLength);
                rowY += this.scrollOffset * this.scrollBarStep;
                graphics.setColor(barColor);
                graphics.fillRect(rowX + this.panelWidth - 19, rowY + 1, 2, this.visibleRows * this.scrollBarStep - 2);
            }

            drawLabels(graphics, GameScreen.screenHeight - 15);
            // The first paint after this flag is set closes the waiting popup opened by
            // requestCraft and clears the flag, so this happens once per flag set.
            if (AppState.initialized) {
                UiManager.clearPopup();
                AppState.initialized = false;
            }
        } else if (this.menuType == 3) {
            graphics.setColor(74802);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            graphics.setColor(5912103);
            graphics.fillRoundRect(-1, this.titleY - 3, GameScreen.screenWidth + 1, this.headerHeight, 2, 2);
            graphics.setColor(16559727);
            graphics.drawRoundRect(-1, this.titleY - 3, GameScreen.screenWidth + 1, this.headerHeight, 2, 2);

            if (this.title != null) {
                // Subtraction binds before the shift, so the x is (screenWidth - titleWidth) / 2,
                // which centres the title.
                UiHelper.drawShadowString(graphics, this.title, GameScreen.screenWidth - AppState.font.stringWidth(this.title) >> 1, this.titleY, -1, 0);
            }

            int rowX = this.originX;
            int rowY = this.originY + this.headerHeight;
            int panelW = this.panelWidth;
            drawInsetFrame(graphics, rowX, rowY, panelW, this.bottomY);

            rowX += 5;
            UiHelper.drawShadowString(graphics, "\u9700\u6750\u6599", rowX, rowY + 3, 16777215, 991291);
            graphics.setColor(16776960);
            // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so this header ends at the frame's right
            // edge and lines up with the owned counts below it.
            graphics.drawString("\u5df2\u6709\u6570\u91cf", rowX + panelW - 10, rowY + 3, 24);

            int startX = rowX;
            // materialCount bounds the loop, so each material array must hold at least that many
            // entries.
            for (int idx = 0; idx < this.materialCount; idx++) {
                drawMaterialRow(graphics, rowX, rowY + 10, panelW, this.materialCounts[idx], this.materialNames[idx], this.materialNeeds[idx], this.materialOwned[idx]);
                rowY += this.rowSize;
            }

            rowY += this.rowSize + 15;
            UiHelper.drawShadowString(graphics, "\u9700\u8981\u91d1\u94b1\uff1a", rowX, rowY, 13682880, 991291);

            int numX = rowX + AppState.font.stringWidth("\u9700\u8981\u91d1\u94b1\uff1a");
            UiHelper.drawNumberDefault(graphics, this.goldCost, numX, rowY + 4, 0, 20);

            rowX = startX;
            rowY += this.rowSize;
            UiHelper.drawShadowString(graphics, "\u5df2\u6709\u91d1\u94b1\uff1a", rowX, rowY, 13682880, 991291);

            numX = rowX + AppState.font.stringWidth("\u5df2\u6709\u91d1\u94b1\uff1a");
            UiHelper.drawNumberDefault(graphics, Game.player.gold, numX, rowY + 4, 0, 20);

            // The frame is drawn before the gold lines, so growing bottomY here encloses them from
            // the next frame on.
            if (rowY + AppState.fontHeight > this.bottomY) {
                this.bottomY = rowY + AppState.fontHeight;
            }

            drawLabels(graphics, GameScreen.screenHeight - 15);
        }
    }

    /**
     * Mode 1 asks for the current category and mode 2 always sends 3; both use the same two packet
     * codes. Mode 3 sends nothing. The waiting popup always opens and is closed in paint once
     * AppState.initialized is set. A write failure is ignored and the packet is still sent.
     */
    public void requestCraft(byte type) {
        if (type == 1) {
            Packet packet = new Packet((byte) 21, (byte) 72);
            try {
                packet.writeByte(this.categoryIndex);
            } catch (IOException ex) {
            }
            AppState.sendPacket(packet);
        } else if (type == 2) {
            Packet packet = new Packet((byte) 21, (byte) 72);
            try {
                packet.writeByte((byte) 3);
            } catch (IOException ex) {
            }
            AppState.sendPacket(packet);
        }

        UiManager.showPopup("", -1, "\u8bf7\u7a0d\u5019...", true, true, true);
    }

    /**
     * Stores the caller's arrays directly and does not recompute the layout, so
     * computeScrollLayout and updateScrollBar must be called afterwards. All arrays are indexed by
     * the same item index.
     */
    public void setItemData(byte itemTotal, int[] itemTypes, int[] itemIconIds, String[] itemNames, String[] itemDescriptions, short[] requiredLevels, short[] itemValues, int[] requiredStrength, int[] requiredDexterity, int[] requiredIntelligence, int[] requiredConstitution, int[] requiredSpirit, boolean[] craftable, int[] itemIds, byte[] itemCategories) {
        this.itemTotal = itemTotal;
        this.itemTypes = itemTypes;
        this.itemIconIds = itemIconIds;
        this.itemNames = itemNames;
        this.itemDescriptions = itemDescriptions;
        this.requiredLevels = requiredLevels;
        this.itemValues = itemValues;
        this.requiredStrength = requiredStrength;
        this.requiredDexterity = requiredDexterity;
        this.requiredIntelligence = requiredIntelligence;
        this.requiredConstitution = requiredConstitution;
        this.requiredSpirit = requiredSpirit;
        this.craftable = craftable;
        this.itemIds = itemIds;
        this.itemCategories = itemCategories;
    }

    /**
     * Stores the mode 3 panel data; paint reads the first materialCount entries of each array.
     */
    public void setMaterialData(int goldCost, String title, byte materialCount, int[] materialCounts, String[] materialNames, byte[] materialNeeds, byte[] materialOwned) {
        this.title = title;
        this.goldCost = goldCost;
        this.materialCount = materialCount;
        this.materialCounts = materialCounts;
        this.materialNames = materialNames;
        this.materialNeeds = materialNeeds;
        this.materialOwned = materialOwned;
    }

    /**
     * This and the next two getters read the arrays at selectedIndex, so they need setItemData to
     * have run first.
     */
    public int getItemId() {
        return this.itemIds[this.selectedIndex];
    }

    public String getItemName() {
        return this.itemNames[this.selectedIndex];
    }

    public byte getItemCategory() {
        return this.itemCategories[this.selectedIndex];
    }

    /**
     * Writes the selected item's icon and type into the shared itemPreview; both id fields get the
     * same type value.
     */
    public ItemInfo getItemPreview() {
        this.itemPreview.iconId = this.itemIconIds[this.selectedIndex];
        this.itemPreview.idLow = this.itemTypes[this.selectedIndex];
        this.itemPreview.idHigh = this.itemTypes[this.selectedIndex];
        return this.itemPreview;
    }

    /**
     * Returns false until setItemData supplies the flags.
     */
    public boolean isCraftable() {
        return this.craftable != null ? this.craftable[this.selectedIndex] : false;
    }

    /**
     * Draws the icon cell below one font height, the name at twice rowSize, then "X" and the
     * needed count from mid-row + 20. The owned count is placed by header width, not after the
     * needed count, so it stays in its own column.
     */
    public void drawMaterialRow(Graphics graphics, int x, int y, int width, int iconId, String label, byte needed, byte owned) {
        int contentX = x + 5;
        int contentY = y + AppState.fontHeight;
        graphics.setColor(4668708);
        graphics.fillRect(contentX + 3, contentY + 3, this.rowSize - 5, this.rowSize - 5);
        graphics.setColor(4068355);
        graphics.drawRect(contentX + 2, contentY + 2, this.rowSize - 4, this.rowSize - 4);
        ItemInfo.drawIconById(graphics, contentX + (this.rowSize >> 1), contentY + (this.rowSize >> 1), 3, iconId);
        contentY += 3;
        UiHelper.drawShadowString(graphics, label, contentX + (this.rowSize << 1), contentY, 15792814, 4068355);

        int labelX = x + (width >> 1) + 20;
        UiHelper.drawShadowString(graphics, "X", labelX, contentY, 15792814, 4068355);
        contentY += 4;

        int neededX = labelX + AppState.font.stringWidth("X");
        UiHelper.drawText(String.valueOf(needed), graphics, neededX + 4, contentY, 20, -1);

        int ownedX = x + (width >> 1) + AppState.font.stringWidth("XX") + AppState.font.stringWidth("\u5df2\u6709\u6570\u91cf");
        UiHelper.drawText(String.valueOf(owned), graphics, ownedX, contentY, 20, -1);
    }

    static {
        refreshPending = false;
    }
}
