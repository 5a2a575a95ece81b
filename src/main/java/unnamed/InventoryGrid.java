/*
 * Shows a scrollable grid of item cells with a detail card beneath it, plus price or requirement
 * rows chosen by a mode value. The constructor and setItemSource fix the column count, the row
 * count and which player list backs the grid. onShow runs each update: it refreshes the layout,
 * reads key flags through moveCursor, rebuilds the description text box and keeps the selected row
 * inside the visible window. paint then draws the cells, the selection frame, an optional
 * scrollbar, an info bar and the detail card, and places the equipped-item popup. The two share
 * selectedRow, selectedCol, scrollOffset, detailState and the popup fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class InventoryGrid extends BaseWidget {
    /**
     * -1 means no key is held; otherwise it is the millisecond time the current hold began, which
     * moveCursor compares against an 800 ms threshold to set longPressed.
     */
    public long pressStartTime = -1;
    public boolean detailVisible;
    /**
     * When set, the cursor only moves, and the full selection frame and popup only show, while
     * detailVisible is true; key flag 4 flips detailVisible.
     */
    public boolean keyToggleMode;
    public boolean longPressed;
    /**
     * Compared with mode only in drawItemDetail, to pick which price an item without attributes
     * shows; mode 0 shows no price section and lets the in-town flag reload the count.
     */
    private static int MODE_NONE = 0;
    private static int MODE_BUY = 1;
    private static int MODE_SELL = 2;
    private static int MODE_REPAIR = 3;

    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Row counted from the top of the whole list, not the visible window; the list index is
     * selectedRow * columns + selectedCol.
     */
    private int selectedRow;
    private int selectedCol;

    /**
     * Number of grid rows needed for itemCount, rounded up, not screen pages.
     */
    private int pageCount;
    private int columns;
    private int infoX;
    private int infoY;
    private int infoWidth;
    /**
     * Rows actually drawn, capped at pageCount; scrollOffset is the first drawn row.
     */
    private int visibleRows;
    private int scrollOffset;
    /**
     * -1 makes the next onShow lay out the selected item even if the index is unchanged.
     */
    private int lastIndex = -1;
    /**
     * Flipped between 0 and 1 by toggleDetail; 1 allows the equipped popup and is copied into the
     * item's showMore, and any cursor move in a nonzero mode sets it back to 1.
     */
    private int detailState = 1;
    /**
     * Pixel side of a square cell; columns, rows, scrollbar units and all cell drawing derive from
     * it.
     */
    private int cellSize = 22;
    private int mode;

    private int extraHeight;
    /**
     * scrollbarHeight is rounded down to a whole multiple of scrollbarUnit, the pixels given to
     * each row on the bar.
     */
    private int scrollbarHeight;
    private int scrollbarUnit;
    private int popupX;
    /**
     * popupX and popupY are set by paint from the selected cell; popupWidth fits equippedText;
     * popupHeight holds a palette colour for the equipped text, not a height.
     */
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int detailHeight;

    /**
     * Cells to show, which can exceed items.size(); getItem returns null past the list end and
     * those cells draw as empty slots.
     */
    private int itemCount;
    private boolean scrollable;
    /**
     * Item last laid out by onShow, compared by reference so a different object at the same index
     * is laid out again.
     */
    private ItemInfo selectedItem;
    private TextBox nameBox;
    private Vector items;
    private String equippedText;
    private String itemName;

    /**
     * x and y are the top-left corner, x2 becomes the width, y2 the height unless mode is nonzero,
     * and w goes to setItemSource as an item count or a negative list code.
     */
    public InventoryGrid(int x, int y, int x2, int y2, int w, Vector itemList, int mode) {
        this.x = x;
        this.y = y;
        this.mode = mode;
        // Rough row count, e.g. w 20 and x2 230 give 20*22/200 = 2, plus 1 = 3, then capped at 3
        // rows.
        int h = (w * cellSize / (x2 - 30) + 1);

        int h1 = h > 3 ? 3 : h;
        // The card fills the screen below the grid minus spacing; h2 is the number of text lines
        // that fit, less one for the name strip.
        detailHeight = GameScreen.screenHeight - y - y2 - AppState.lineSpacing - 25;
        int h2 = detailHeight / AppState.fontHeight - 1;
        // Any nonzero mode fixes the card at three lines plus 15 pixels and shrinks the grid to h1
        // rows plus 10 pixels of padding, e.g. 3*22+10 = 76.
        if (mode != 0) {
            detailHeight = AppState.fontHeight * 3 + 15;
            h2 = detailHeight / AppState.fontHeight - 1;
            y2 = h1 * cellSize + 10;
        }
        // Must be set before setItemSource, which derives columns and visibleRows from width and
        // height.
        this.width = x2;
        this.height = y2;
        this.nameBox = new TextBox("", x2 - 20, AppState.fontHeight * h2, 1);
        // Makes the first onShow fill the text box.
        this.scrolling = true;
        debugMode = false;
        setItemSource(w, itemList);

        if (MenuScreen.wideLayout) {
            String goldText = String.valueOf(Game.player.gold);
            if (MenuScreen.compact) {
                infoWidth = UiHelper.stringWidth(String.valueOf(Game.player.exp)) + AppState.fontHeight + 14;
            } else {
                // One extra allowance per two digits, rounded up and capped at 3: gold 12345 has 5
                // digits, giving 6>>1 = 3; 9 digits would give 5, capped to 3.
                int digitPairs = goldText.length() + 1 >> 1;
                if (digitPairs > 3) {
                    digitPairs = 3;
                }
                infoWidth = UiHelper.stringWidth(goldText) + digitPairs * 13 + AppState.fontHeight;
            }
            // Right-aligns the info bar with a 5-pixel margin; infoX stays 0 without the wide
            // layout.
            this.infoX = GameScreen.screenWidth - infoWidth - 5;
        }
        this.longPressed = false;
    }

    /**
     * Example: height 76 gives 66 pixels; with pageCount 5 the unit is 13 and the bar becomes 65.
     * A bar only appears when rows overflow the window, and paint then insets cells by 12 instead
     * of 15.
     */
    private void updateScrollbar() {
        if (pageCount > visibleRows) {
            scrollbarHeight = height - 10;
            scrollbarUnit = scrollbarHeight / pageCount;
            scrollbarHeight = scrollbarUnit * pageCount;
            scrollable = true;
        } else {
            scrollable = false;
        }
    }

    private void updateLayout() {
        // One-shot: in mode 0 the count is reloaded from itemCursor when the player's inTown flag
        // is set, and the flag is cleared so this happens once.
        if (mode == 0 && Game.player.inTown) {
            itemCount = Game.player.itemCursor;
            Game.player.inTown = false;
        }

        // Ceiling division: 20 items over 9 columns gives 2, and the remainder adds a third row.
        this.pageCount = itemCount / columns;
        this.visibleRows = (height - 10) / cellSize;

        if (itemCount % columns != 0) {
            this.pageCount++;
        }

        if (this.pageCount <= this.visibleRows) {
            this.visibleRows = this.pageCount;
        }

        updateScrollbar();
    }

    /**
     * In toggle mode the cursor keys are ignored while the detail is hidden; moveCursor runs
     * before the flag 4 check, so the update that hides it still reads cursor keys.
     */
    private void handleKeys() {
        if (keyToggleMode) {
            if (detailVisible) {
                moveCursor();
            }
            if (AppState.checkFlag(4, true)) {
                if (detailVisible) {
                    detailVisible = false;
                } else {
                    detailVisible = true;
                }
            }
        } else {
            moveCursor();
        }
    }

    /**
     * Layout comes first so pageCount is current when moveCursor wraps, and keys come before the
     * item is read so the new selection is used.
     */
    public void onShow() {
        updateLayout();
        handleKeys();
        ItemInfo selectedItem = getItem(getSelectedIndex());
        // Quality 0 items look up the player's triggers by extraKind boxed as a Byte, which only
        // equals keys stored as Byte. A hit builds the equipped text, sizes the popup to its width
        // plus 10 and keeps the trigger's palette colour in popupHeight.
        if ((selectedItem != null) && (selectedItem.quality == 0)) {
            EquipInfo triggerData = (EquipInfo) (EquipInfo) Game.player.triggers.get(new Byte(selectedItem.extraKind));
            if (triggerData != null) {
                equippedText = new StringBuffer().append("(已装备)").append(triggerData.name).toString();
                popupWidth = AppState.font.stringWidth(equippedText) + 10;
                popupHeight = UiHelper.getPaletteColor(triggerData.sortOrder);
            } else {
                equippedText = null;
            }
        } else {
            equippedText = null;
        }

        // The text box is rebuilt only after a cursor move set scrolling or debugMode was set, not
        // every update. Positive modes append a hint suffix, and quality 0 items get a fixed
        // message instead of their description.
        if (scrolling || debugMode) {
            nameBox.reset();
            if (selectedItem != null) {
                String body = StringUtils.join(selectedItem.description, "\n", "：");
                if (this.mode > 0) {
                    body = new StringBuffer().append(body).append("。(确定键查看详情)").toString();
                }

                if (selectedItem.quality == 0) {
                    nameBox.setText("请在“详情”中查看装备信息");
                } else {
                    nameBox.setText(body);
                }
            }

            this.scrolling = false;
            debugMode = false;
        }

        if (selectedItem != null) {
            // showMore follows detailState on every update, not only on rebuilds.
            selectedItem.showMore = detailState;
            nameBox.update();
        }

        // A changed index or item object triggers a new layout; toggleDetail nulls selectedItem to
        // force this. The third argument is the selected column's x relative to the grid.
        if ((this.lastIndex != getSelectedIndex()) || (this.selectedItem != selectedItem)) {
            this.lastIndex = getSelectedIndex();
            this.selectedItem = selectedItem;
            if (selectedItem != null) {
                selectedItem.setLayout(this.x + 5, this.y + 5,
                        this.selectedCol * cellSize + 11 - this.x - 5, width - 10,
                        getOffset() - 10 - (AppState.lineSpacing >> 1));
            }
        }

        // Keeps the selected row visible, e.g. visibleRows 3, offset 0 and row 4 give offset 2
        // (rows 2 to 4); moving back to row 1 then sets offset 1.
        if (this.scrollOffset + this.visibleRows <= this.selectedRow) {
            this.scrollOffset = (this.selectedRow - this.visibleRows + 1);
        }

        if (this.scrollOffset > this.selectedRow) {
            this.scrollOffset = this.selectedRow;
        }
    }

    public void moveCursor() {
        if (pressStartTime == -1L) {
            this.pressStartTime = System.currentTimeMillis();
            this.longPressed = false;
        } else if (System.currentTimeMillis() - this.pressStartTime > 800L) {
            this.longPressed = true;
        }

        // -1 means no flag is active, so the hold timer and repeat reset and the next press starts
        // a fresh 800 ms wait.
        if (AppState.getLastFlagIndex() == -1) {
            this.pressStartTime = -1L;
            this.longPressed = false;
        }

        // Flag 3 or 17, or a held flag 3 after the threshold, advances the column. Stepping past
        // the last item wraps to the first cell; past the last column it goes to the next row, or
        // to row 0 from the last row.
        if ((AppState.checkFlag(3, true)) || (AppState.checkFlag(17, true)) || ((this.longPressed) && (AppState.getLastFlagIndex() == 3))) {
            this.selectedCol += 1;
            if (getSelectedIndex() >= this.itemCount) {
                this.selectedCol = 0;
                this.selectedRow = 0;
            } else if (this.selectedCol >= this.columns) {
                this.selectedCol = 0;
                if (this.selectedRow < this.pageCount - 1) {
                    this.selectedRow += 1;
                } else {
                    this.selectedRow = 0;
                }
            }
            // In nonzero modes every cursor move re-enables the detail state; scrolling asks
            // onShow to rebuild the text.
            if (this.mode != 0) {
                this.detailState = 1;
            }
            this.scrolling = true;
        } else if ((AppState.checkFlag(2, true)) || (AppState.checkFlag(15, true)) || ((this.longPressed) && (AppState.getLastFlagIndex() == 2))) {
            this.selectedCol -= 1;
            if (getSelectedIndex() < 0) {
                this.selectedRow = (this.pageCount - 1);
                this.selectedCol = (this.itemCount % this.columns - 1);
                if (this.selectedCol < 0) {
                    this.selectedCol = (this.columns - 1);
                }
            } else if (this.selectedCol < 0) {
                this.selectedCol = (this.columns - 1);
                if (this.selectedRow > 0) {
                    this.selectedRow -= 1;
                } else {
                    this.selectedRow = (this.pageCount - 1);
                }
            }
            if (this.mode != 0) {
                this.detailState = 1;
            }
            this.scrolling = true;
        } else if ((AppState.checkFlag(0, true)) || (AppState.checkFlag(13, true)) || ((this.longPressed) && (AppState.getLastFlagIndex() == 0))) {
            if (this.selectedRow > 0) {
                this.selectedRow -= 1;
            } else {
                this.selectedRow = (this.pageCount - 1);
                if (getSelectedIndex() >= this.itemCount) {
                    this.selectedCol = (this.itemCount % this.columns - 1);
                }
            }
            if (this.mode != 0) {
                this.detailState = 1;
            }
            this.scrolling = true;
        } else if ((AppState.checkFlag(1, true)) || (AppState.checkFlag(19, true)) || ((this.longPressed) && (AppState.getLastFlagIndex() == 1))) {
            if (this.selectedRow < this.pageCount - 1) {
                this.selectedRow += 1;
                if (getSelectedIndex() >= this.itemCount) {
                    this.selectedCol = (this.itemCount % this.columns - 1);
                }
            } else {
                this.selectedRow = 0;
            }
            if (this.mode != 0) {
                this.detailState = 1;
            }
            this.scrolling = true;
        }
    }

    public int getOffset() {
        return this.height + this.extraHeight;
    }

    /**
     * Out-of-range indexes, including any index into an empty list, give null, which callers treat
     * as an empty cell.
     */
    private ItemInfo getItem(int index) {
        if ((index < 0) || (index >= this.items.size())) {
            return null;
        }
        return (ItemInfo) this.items.elementAt(index);
    }

    public Vector getItems() {
        return this.items;
    }

    /**
     * -1 when the cursor sits on an empty cell past the end of the list.
     */
    public int getSelection() {
        int index = getSelectedIndex();
        if (getItem(index) == null) {
            return -1;
        }
        return index;
    }

    public int getSelectedIndex() {
        return this.selectedRow * this.columns + this.selectedCol;
    }

    public int getExtent() {
        return this.width;
    }

    /**
     * Returns the grid's left x; getLimit returns its top y.
     */
    public int getStatus() {
        return this.x;
    }

    public int getLimit() {
        return this.y;
    }

    /**
     * A 2-pixel rail, then a thumb whose top is y + scrollOffset * scrollbarUnit and whose height
     * is visibleRows * scrollbarUnit, e.g. unit 13, offset 2 and 3 visible rows put it 26 pixels
     * down and 39 tall, drawn as four layered rectangles.
     */
    private void drawScrollbar(Graphics graphics, int x, int y) {
        int thumbColor = 16748310;
        int railX = x + this.width - 25 + 10;
        int railY = y + 1;
        int bgColor = 538728;
        int scrollbarColor = 4724760;
        int inner = 16505153;
        // the rail is filled with whatever colour is currently set
        graphics.fillRect(railX, railY, 2, this.scrollbarHeight);
        int offset = y + this.scrollOffset * this.scrollbarUnit;
        graphics.setColor(bgColor);
        graphics.drawRect(x + this.width - 28 + 10, offset + 3, 10, this.visibleRows * this.scrollbarUnit - 2);
        graphics.setColor(thumbColor);
        graphics.fillRect(x + this.width - 27 + 10, offset + 2, 7, this.visibleRows * this.scrollbarUnit - 2);
        graphics.setColor(scrollbarColor);
        graphics.drawRect(x + this.width - 29 + 10, offset + 2, 10, this.visibleRows * this.scrollbarUnit - 2);
        graphics.setColor(inner);
        graphics.drawRect(x + this.width - 28 + 10, offset + 3, 8, this.visibleRows * this.scrollbarUnit - 4);
    }

    private void drawInfoBar(Graphics graphics, int y) {
        // Anchor 36 is Graphics.BOTTOM | LEFT, so infoY is the text baseline 11 pixels below the
        // bar's top.
        this.infoY = (y + 11);
        int panelColor = 13411183;
        int anchor = 36;
        graphics.setColor(panelColor);
        graphics.fillRect(this.infoX + 5, y, this.width - this.infoX - 10, 15);
        // Only the wide layout draws contents: the compact variant an icon with experience,
        // otherwise the gold amount.
        if (MenuScreen.wideLayout) {
            if (MenuScreen.compact) {
                UiHelper.uiMainSprite.drawFrameAnchored(graphics, 41, this.infoX + 9, this.infoY, 0, anchor);
                UiHelper.drawText(String.valueOf(Game.player.exp), graphics, this.infoX + 22, this.infoY, anchor, -1);
            } else {
                UiHelper.drawNumber(graphics, Game.player.gold, this.infoX + 9, this.infoY, 0, anchor, true);
            }
        }
    }

    private void drawItemDetail(Graphics graphics, ItemInfo selectedItem, int textX, int panelY, int nameColor) {
        int cardColor = 13411183;
        int bgColor = 2892322;
        // Card frame at the given top, then a strip one font line tall for the name.
        drawFilledFrame(graphics, this.x, panelY, this.width - 1, this.detailHeight, cardColor, 15984063);

        graphics.setColor(bgColor);
        graphics.drawRect(this.x + 3, panelY + 3, this.width - 10, AppState.fontHeight + 1);
        graphics.setColor(9002575);
        graphics.fillRect(this.x + 4, panelY + 4, this.width - 11, AppState.fontHeight);

        if (selectedItem != null) {
            // The name is shown as name followed by " X " and the kind value.
            StringBuffer nameText = new StringBuffer(selectedItem.name);
            itemName = selectedItem.name;
            nameText.append(" X ");
            nameText.append(selectedItem.kind);
            // Overwrites only the local colour, which the popup below uses; with no item the
            // caller's colour is kept.
            nameColor = UiHelper.getPaletteColor(selectedItem.sortOrder);
            UiHelper.drawOutlinedStringDefault(graphics, nameText.toString(), textX, panelY + 4, nameColor, bgColor, 20);
        }
        // Text starts one line spacing lower; the -10 here and the +10 below cancel out.
        panelY += AppState.lineSpacing;
        textX -= 10;

        if ((selectedItem != null) && (this.nameBox != null)) {
            this.nameBox.drawColoredLinesDefault(graphics, textX + 10, panelY + 5, bgColor);
            // Requirement and price rows start below the bottom of the card.
            int rowY = panelY + this.detailHeight;
            int rowX = textX + 10;
            if (this.mode != 0) {
                int requirementColor = 15792814;
                int outlineColor = 991291;
                // Items of kind 0 show nothing below the card, and the popup drawn at the end is
                // skipped too.
                if ((selectedItem == null) || (selectedItem.kind == 0)) {
                    return;
                }

                if (this.mode > 0) {
                    // Attributes flow left to right from an indent of the prefix width plus 13;
                    // each gets a colour from isSatisfied against the player.
                    if (selectedItem.attributes != null) {
                        String linePrefix = "\u9700\u8981";
                        int indent = AppState.font.stringWidth(linePrefix) + 13;
                        int cursorX = this.x + indent;
                        int lastY = rowY;

                        for (int i = 0; i < selectedItem.attributes.length; i++) {
                            String line = selectedItem.attributes[i].describe();
                            int statusColor = 65280;
                            if (!selectedItem.attributes[i].isSatisfied(Game.player)) {
                                statusColor = 16711680;
                            }

                            switch (selectedItem.attributes[i].type) {
                                case 0:
                                    // Type 0 draws a label at the left and the required amount as
                                    // a number at the indent.
                                    linePrefix = "价格";
                                    UiHelper.drawOutlinedStringDefault(graphics, linePrefix, this.x + 10, lastY, statusColor, outlineColor, 36);
                                    if (cursorX != this.x + indent) {
                                        cursorX = this.x + indent;
                                    }
                                    UiHelper.drawNumber(graphics, selectedItem.attributes[i].requiredAmount, cursorX + 5, rowY - 5, -1, 36, false);
                                    break;
                                case 1:
                                    // Type 1 shows owned/required beside the item's icon, where
                                    // owned sums kind over the entries from getNpcsByMap, e.g.
                                    // stacks of 2 and 3 with 8 required show "5/8". An entry that
                                    // would pass the right edge wraps to a new row, and the cursor
                                    // advances by count width, name width and 5.
                                    UiHelper.drawOutlinedStringDefault(graphics, linePrefix, this.x + 10, lastY, requirementColor, outlineColor, 36);
                                    String requiredName = selectedItem.attributes[i].item.name;
                                    int nameWidth = AppState.font.stringWidth(requiredName);
                                    ItemInfo[] npcs = Game.player.getNpcsByMap(selectedItem.attributes[i].itemId);
                                    int ownedCount = 0;
                                    for (int i4 = 0; i4 < npcs.length; i4++) {
                                        ownedCount += npcs[i4].kind;
                                    }
                                    if ((cursorX + indent + nameWidth) > (this.x + this.width)) {
                                        cursorX = this.x + indent;
                                        rowY += AppState.fontHeight;
                                    }
                                    selectedItem.attributes[i].item.drawIcon(graphics, cursorX, rowY - 1, 36);
                                    UiHelper.drawText(String.valueOf(ownedCount) + "/" + selectedItem.attributes[i].requiredAmount, graphics, cursorX + 15, rowY - 1, 36, -1);
                                    int countWidth = 15 + UiHelper.stringWidth(String.valueOf(ownedCount) + "/" + selectedItem.attributes[i].requiredAmount);
                                    UiHelper.drawOutlinedStringDefault(graphics, requiredName, cursorX + countWidth + 3, rowY, statusColor, outlineColor, 36);
                                    cursorX += countWidth + nameWidth + 5;
                                    break;
                                case 2:
                                    // Type 2 starts a new row unless already at the indent, draws
                                    // the whole description, then resets the cursor.
                                    if (cursorX != this.x + indent) {
                                        cursorX = this.x + indent;
                                        rowY += AppState.lineSpacing;
                                    }
                                    UiHelper.drawOutlinedStringDefault(graphics, "需要 " + line, cursorX, rowY, 15792814, 991291, 36);
                                    cursorX = this.x + indent;
                                    break;
                                case 3:
                                case 4:
                                    // Types 3 and 4 draw the amount, then the description after a
                                    // space, and advance the cursor past both plus 4 pixels.
                                    UiHelper.drawOutlinedStringDefault(graphics, linePrefix, this.x + 10, lastY, 15792814, outlineColor, 36);
                                    if (cursorX != this.x + indent) {
                                        cursorX = this.x + indent;
                                    }
                                    cursorX += 5;
                                    UiHelper.drawText(String.valueOf(selectedItem.attributes[i].requiredAmount), graphics, cursorX, rowY - 5, 36, -1);
                                    int amountWidth = UiHelper.stringWidth(String.valueOf(selectedItem.attributes[i].requiredAmount));
                                    UiHelper.drawOutlinedStringDefault(graphics, " " + selectedItem.attributes[i].describe(), cursorX + amountWidth, rowY, statusColor, outlineColor, 36);
                                    cursorX = cursorX + amountWidth + AppState.font.stringWidth(" " + selectedItem.attributes[i].describe()) + 4;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (this.mode == MODE_BUY) {
                        UiHelper.drawOutlinedStringDefault(graphics, "\u8d2d\u4e70\u4ef7\u683c", rowX, rowY, 15792814, 991291, 36);
                        UiHelper.drawNumber(graphics, selectedItem.value, rowX + AppState.font.stringWidth(" \u8d2d\u4e70\u4ef7\u683c"), rowY - 3, -1, 36, false);
                    } else if (this.mode == MODE_SELL) {
                        UiHelper.drawOutlinedStringDefault(graphics, "\u51fa\u552e\u4ef7\u683c", rowX, rowY, 15792814, 991291, 36);
                        UiHelper.drawNumber(graphics, selectedItem.sellPrice, rowX + AppState.font.stringWidth(" \u51fa\u552e\u4ef7\u683c"), rowY - 3, -1, 36, false);
                    } else if (this.mode == MODE_REPAIR) {
                        UiHelper.drawOutlinedStringDefault(graphics, "\u4fee\u7406\u4ef7\u683c", rowX, rowY, 15792814, 991291, 36);
                        UiHelper.drawNumber(graphics, selectedItem.price, rowX + AppState.font.stringWidth(" \u4fee\u7406\u4ef7\u683c"), rowY - 3, -1, 36, false);
                    }
                }
            }
        }

        // popupX and popupY come from earlier in the same paint. In toggle mode the popup also
        // needs detailVisible; in both cases it needs detailState 1 and equipped text.
        if (this.keyToggleMode) {
            if ((this.detailVisible) && (this.detailState == 1) && (equippedText != null)) {
                drawAlignedFrame(graphics, popupX, popupY, popupWidth, AppState.lineSpacing << 1, 991291, 15984063, 13411183, 0);
                UiHelper.drawOutlinedStringDefault(graphics, this.itemName, this.popupX + 5, this.popupY + 1, nameColor, 0, 20);
                UiHelper.drawShadowString(graphics, equippedText, this.popupX + 5, this.popupY + AppState.lineSpacing, this.popupHeight, 0);
            }
        } else if ((this.detailState == 1) && (equippedText != null)) {
            drawAlignedFrame(graphics, popupX, popupY, popupWidth, AppState.lineSpacing << 1, 991291, 15984063, 13411183, 0);
            UiHelper.drawOutlinedStringDefault(graphics, this.itemName, this.popupX + 5, this.popupY + 1, nameColor, 0, 20);
            UiHelper.drawShadowString(graphics, equippedText, this.popupX + 5, this.popupY + AppState.lineSpacing, this.popupHeight, 0);
        }
    }

    public void paint(Graphics graphics) {
        int cardY = y + 5;
        // The 3 pixels given up when scrollable leave room for the scrollbar at the right.
        int startX = scrollable ? this.x + 12 : this.x + 15;
        int itemIndex = this.scrollOffset * this.columns;

        int nameColor = 0;
        int emptyCellColor = 4601665;
        int emptyCellDark = 3615283;
        int lockedBorderColor = 2892322;
        int dangerColor = 16732240;
        int qualityColor = 8421504;
        int selectedOutline = 991291;
        int selectedYellow = 16567952;

        drawInsetFrame(graphics, this.x, y, width - 1, height);

        // Only visible rows are drawn, starting at list index scrollOffset * columns; the break
        // stops a short last row at itemCount.
        for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows; i++) {
            for (int j = 0; j < this.columns; j++) {
                int slotIndex = itemIndex + j;
                if (slotIndex >= itemCount) {
                    break;
                }

                ItemInfo item = getItem(slotIndex);
                if (item == null) {
                    graphics.setColor(emptyCellColor);
                    graphics.fillRect(startX + 5, cardY + 5, cellSize - 9, cellSize - 9);
                    graphics.setColor(emptyCellDark);
                    graphics.drawRect(startX + 4, cardY + 4, cellSize - 8, cellSize - 8);
                    graphics.setColor(lockedBorderColor);
                    graphics.drawRect(startX + 3, cardY + 3, cellSize - 6, cellSize - 6);
                } else {
                    // An item with a positive kind is flagged if the player's level is too low or
                    // the player's class or race bit is missing, e.g. classId 2 tests bit value 4,
                    // which a requiredClass of 3 lacks.
                    if ((item.kind > 0) && (item.requiredLevel > Game.player.level || (item.requiredClass & 1 << Game.player.classId) == 0 || (item.requiredCamp & 1 << Game.player.race) == 0)) {
                        graphics.setColor(dangerColor);
                        graphics.fillRect(startX + 3, cardY + 3, cellSize - 5, cellSize - 5);
                    } else if (item.quality == 4) {
                        graphics.setColor(qualityColor);
                        graphics.fillRect(startX + 3, cardY + 3, cellSize - 5, cellSize - 5);
                    } else {
                        graphics.setColor(emptyCellColor);
                        graphics.fillRect(startX + 5, cardY + 5, cellSize - 9, cellSize - 9);
                        graphics.setColor(emptyCellDark);
                        graphics.drawRect(startX + 4, cardY + 4, cellSize - 8, cellSize - 8);
                        graphics.setColor(lockedBorderColor);
                        graphics.drawRect(startX + 3, cardY + 3, cellSize - 6, cellSize - 6);
                    }
                }

                if (this.keyToggleMode) {
                    // In toggle mode the full frame and popup placement happen only while the
                    // detail is visible; otherwise every cell gets the plain inner outline.
                    if ((i == this.selectedRow) && (j == this.selectedCol) && (this.detailVisible)) {
                        graphics.setColor(selectedOutline);
                        graphics.drawRect(startX + 2, cardY + 2, cellSize - 4, cellSize - 4);
                        if (item != null) {
                            graphics.setColor(UiHelper.getPaletteColor(item.sortOrder));
                        } else {
                            graphics.setColor(selectedYellow);
                        }
                        graphics.drawRect(startX + 1, cardY + 1, cellSize - 2, cellSize - 2);
                        graphics.setColor(selectedOutline);
                        graphics.drawRect(startX, cardY, cellSize, cellSize);
                        // The popup hangs under the cell; if it passes the screen edge it shifts
                        // left with a 10-pixel margin, e.g. x 200, width 60 on a 240 screen moves
                        // to 170. If its two lines pass the grid bottom it moves up three cells.
                        this.popupX = startX;
                        this.popupY = cardY + cellSize;
                        if (this.popupX + this.popupWidth > GameScreen.screenWidth) {
                            this.popupX -= this.popupX + this.popupWidth - GameScreen.screenWidth + 10;
                        }
                        if (this.popupY + (AppState.lineSpacing << 1) > y + height) {
                            this.popupY -= cellSize * 3;
                        }
                    } else {
                        graphics.setColor(selectedOutline);
                        graphics.drawRect(startX + 2, cardY + 2, cellSize - 4, cellSize - 4);
                    }
                } else if ((i == this.selectedRow) && (j == this.selectedCol)) {
                    graphics.setColor(selectedOutline);
                    graphics.drawRect(startX + 2, cardY + 2, cellSize - 4, cellSize - 4);
                    if (item != null) {
                        graphics.setColor(UiHelper.getPaletteColor(item.sortOrder));
                    } else {
                        graphics.setColor(selectedYellow);
                    }
                    // Blinks by alternating the inner and outer frame every 5 ticks.
                    if (GameScreen.tickCount % 10L < 5L) {
                        graphics.drawRect(startX + 1, cardY + 1, cellSize - 2, cellSize - 2);
                    } else {
                        graphics.drawRect(startX, cardY, cellSize, cellSize);
                    }
                    graphics.setColor(selectedOutline);
                    graphics.drawRect(startX - 1, cardY - 1, cellSize + 2, cellSize + 2);
                    this.popupX = startX;
                    this.popupY = cardY + cellSize;
                    if (this.popupX + this.popupWidth > GameScreen.screenWidth) {
                        this.popupX -= this.popupX + this.popupWidth - GameScreen.screenWidth + 10;
                    }
                    if (this.popupY + (AppState.lineSpacing << 1) > y + height) {
                        this.popupY -= cellSize * 3;
                    }
                } else {
                    graphics.setColor(selectedOutline);
                    graphics.drawRect(startX + 2, cardY + 2, cellSize - 4, cellSize - 4);
                }

                if (item != null) {
                    item.drawIcon(graphics, startX + (cellSize >> 1), cardY + (cellSize >> 1), 3);
                    // The kind value is drawn at the bottom-right corner (anchor 40 is BOTTOM |
                    // RIGHT) only when above 1.
                    if (item.kind > 1) {
                        UiHelper.drawText(String.valueOf(item.kind), graphics, startX + cellSize, cardY + cellSize, 40, -1);
                    }
                    // Wait overlay on items with nonzero quality and extraKind 1 while BATTLEFLG
                    // is 1 and the wait is positive; the number is drawn only while it has at most
                    // two digits.
                    int cureWait = Game.getInt("MedicalCureWait");
                    if ((item.quality != 0) && (item.extraKind == 1) && (Game.getInt("BATTLEFLG") == 1) && (cureWait > 0)) {
                        UiHelper.uiMainSprite.drawFrameAnchored(graphics, 32, startX + (cellSize >> 1), cardY + (cellSize >> 1), 0, 3);
                        if (cureWait < 100) {
                            UiHelper.drawText(String.valueOf(cureWait), graphics, startX + (cellSize >> 1), cardY + (cellSize >> 1), 0, -1);
                        }
                    }
                }

                startX += cellSize;
            }

            itemIndex += this.columns;
            // Resets to the same inset the first row used.
            startX = this.x + 15;
            if (this.scrollable) {
                startX -= 3;
            }
            cardY += cellSize;
        }

        int listX = this.x;
        int listY = y + 5;
        if (this.scrollable) {
            drawScrollbar(graphics, listX, listY);
        }

        // The info bar sits directly under the grid, and the detail card starts 20 pixels lower.
        ItemInfo selectedItem = getItem(getSelectedIndex());
        int detailY = y + this.height;
        drawInfoBar(graphics, detailY);
        detailY += 20;
        drawItemDetail(graphics, selectedItem, this.x + 10, detailY, nameColor);
    }

    /**
     * Resets selection, scroll and lastIndex so a new list starts at its first cell and is laid
     * out again.
     */
    public void setItemSource(int itemCount, Vector itemList) {
        this.items = itemList;
        this.lastIndex = -1;
        this.selectedRow = 0;
        this.selectedCol = 0;
        this.scrollOffset = 0;
        // Columns: 9 on a 240-wide screen, else (width-10)/cellSize - 1, e.g. width 230 gives
        // 220/22 - 1 = 9; width must be at least 54 for a positive count.
        if (GameScreen.screenWidth != 240) {
            this.columns = ((this.width - 10) / cellSize - 1);
        } else {
            this.columns = 9;
        }

        // Replaced below once a negative code has been resolved to a real count.
        this.pageCount = (itemCount / this.columns);
        this.visibleRows = ((this.height - 10) / cellSize);

        // negative counts select one of the player's own lists
        if (itemCount == -1) {
            itemCount = itemList.size();
        }

        // -2 counts itemCursor entries of the skill slots; -3 counts moveRange entries of the item
        // slots.
        if (itemCount == -2) {
            itemCount = Game.player.itemCursor;
            this.items = Game.player.skillSlots;
        }

        if (itemCount == -3) {
            itemCount = Game.player.moveRange;
            this.items = Game.player.itemSlots;
        }

        // -4 counts items plus triggers and shows the skill slots list when that list is empty,
        // else the items list; cells past the list end draw empty.
        if (itemCount == -4) {
            int bagCount = Game.player.items.size() + Game.player.triggers.size();
            if (Game.player.skillSlots.size() == 0) {
                this.items = Game.player.skillSlots;
            } else {
                this.items = Game.player.items;
            }
            itemCount = bagCount;
        }

        // -5 counts equips, with the same empty skill slots check choosing the list.
        if (itemCount == -5) {
            int equipCount = Game.player.equips.size();
            if (Game.player.skillSlots.size() == 0) {
                this.items = Game.player.skillSlots;
            } else {
                this.items = Game.player.equips;
            }
            itemCount = equipCount;
        }

        // Ceiling division again; a count of 0 gives no rows and no scrollbar.
        this.pageCount = (itemCount / this.columns);
        this.itemCount = itemCount;

        if (itemCount % this.columns != 0) {
            this.pageCount += 1;
        }

        this.scrollOffset = 0;

        if (this.pageCount <= this.visibleRows) {
            this.visibleRows = this.pageCount;
        }

        updateScrollbar();
    }

    /**
     * Swaps only the list; itemCount, rows and selection stay as they were.
     */
    public void setItems(Vector itemList) {
        this.items = itemList;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Flips detailState between 0 and 1 only on an occupied cell; clearing selectedItem makes the
     * next onShow lay the item out again.
     */
    public void toggleDetail() {
        if (getItem(getSelectedIndex()) != null) {
            this.detailState = (1 - this.detailState);
            this.selectedItem = null;
        }
    }
}
