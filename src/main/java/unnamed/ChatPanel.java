/*
 * Draws a chat window with a row of channel tabs across the top, a scrolling list of
 * variable-height message rows below, and an optional scrollbar. addList builds a TextBlock and
 * works out the row and scrollbar metrics. handleKeys supplies a per-row boolean array, onShow
 * turns key flags into row, mark and tab changes, and paint draws everything. paint and onShow
 * share the scroll state: paint recomputes lastTab and nudges visibleRows to fit the real row
 * heights, and onShow uses both to keep the selected row and tab inside the visible window.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class ChatPanel extends BaseWidget {

    /**
     * Per-row booleans from handleKeys; paint treats a row as selectable when its entry is true,
     * or when the array is null or too short to cover that row.
     */
    private boolean[] flags;
    private boolean needsRefresh=true;
    private int originX;
    private int contentTop;
    private int contentWidth;
    private int contentHeight;
    private int visibleRows;
    private int rowCount;
    private int selectedRow;
    /**
     * Row toggled by the mark flags in onShow; -1 means no row is marked.
     */
    private int markedRow=-1;
    private int topRow;
    private boolean showScrollbar;
    private int scrollTrackLength;
    private int scrollTrackInset;
    private int scrollBarX;
    private int thumbUnit;
    private int pendingOffset;
    private int thumbLength;
    /**
     * Leftover track pixels spread across the scroll positions, in thousandths of a pixel, so the
     * thumb can travel the whole track even though thumbUnit is rounded down.
     */
    private int thumbStepFraction;
    private Hashtable messageLists;
    private boolean blinkState;
    private String[] channelNames;
    private String infoTitle;
    private int tabTextWidth;
    private int leftIconWidth;
    private int rightIconWidth;
    private int arrowWidth;
    private int headerY;
    private int headerHeight;
    private int listWidth;
    private int selectedTab;
    private int tabAreaWidth;
    /**
     * firstTab is the leftmost tab drawn; lastTab is written by paint each frame and read by
     * onShow to decide when to shift the tab window.
     */
    private int firstTab;
    private int lastTab;
    private boolean tabsOverflow;

    public ChatPanel() {
        this.showScrollbar = false;
        this.scrollTrackLength = 0;
        this.scrollTrackInset = 0;
        this.scrollBarX = 0;
        this.thumbUnit = 0;
        this.pendingOffset = 0;
        this.messageLists =  new Hashtable();
        this.blinkState = true;
        this.channelNames = new String[]{"系统", "世界", "地区", "阵营", "公会", "队聊", "私聊"};
        this.infoTitle = "聊天信息";
        this.tabTextWidth = AppState.font.stringWidth("综合");
        this.leftIconWidth = UiHelper.uiMainSprite.getFrameWidth(18);
        this.rightIconWidth = UiHelper.uiMainSprite.getFrameWidth(19);
        this.arrowWidth = UiHelper.uiMainSprite.getFrameWidth(5);
        this.headerY = 2;
        this.headerHeight = AppState.lineSpacing;
        this.needsRefresh = true;

        this.originX = 0;
        this.contentTop = 25;
        this.contentWidth = GameScreen.screenWidth - 6;
        this.contentHeight = GameScreen.screenHeight - 60;
        this.listWidth = this.contentWidth - 8 - (this.showScrollbar ? 10 : 0);
        this.showScrollbar = false;
        int tabsWidth = 0;
        this.tabAreaWidth = GameScreen.screenWidth - 76;
        this.firstTab = 0;
        // Sums each name's width plus a 5 px gap; once the total passes tabAreaWidth the tabs
        // cannot all fit, and paint shows a position counter. For example, on a 240 px screen the
        // area is 164 px, and seven names of 24 px each reach 174 at the sixth name, so
        // tabsOverflow becomes true.
        for (int index = 0; index < this.channelNames.length; ++index) {
            tabsWidth += AppState.font.stringWidth(this.channelNames[index]) + 5;
            if (tabsWidth > this.tabAreaWidth) {
                this.tabsOverflow = true;
                break;
            }
        }
    }

    /**
     * Stores the caller's array itself, so later changes to it show on the next paint.
     */
    public void handleKeys(boolean[] keys) {
        this.flags = keys;
    }

    /**
     * A block stored under an existing name replaces the old one. The row and scrollbar fields are
     * overwritten on every call whatever the name, so they always describe the most recent list.
     */
    public void addList(String name, String[] lines, int[] backColors, int[] foreColors) {
        this.listWidth = this.contentWidth - 20;
        TextBlock l = new TextBlock(name, lines, this.listWidth);
        // The colour arrays are copied, so later changes to the caller's arrays do not reach the
        // stored block.
        if (backColors == null) {
            l.backColors = null;
        } else {
            l.backColors = new int[backColors.length];
            System.arraycopy(backColors, 0, l.backColors, 0, backColors.length);
        }
        if (foreColors == null) {
            l.foreColors = null;
        } else {
            l.foreColors = new int[foreColors.length];
            System.arraycopy(foreColors, 0, l.foreColors, 0, foreColors.length);
        }
        this.messageLists.put(name, l);
        int vh = 0;
        this.visibleRows = 0;
        // Counts how many whole rows fit: each row takes its wrapped line count times lineSpacing
        // plus 3 px, and counting stops at the row that would reach contentHeight. This reads
        // l.lines[i] for every input string, so the block must hold one entry per string passed
        // in.
        for (int i = 0; i < lines.length; ++i) {
            vh += l.lines[i].getLineCount() * AppState.lineSpacing + 3;
            if (vh >= this.contentHeight) break;
            ++this.visibleRows;
        }
        this.rowCount = lines.length;
        // Example: contentHeight 260 gives a 245 px track; with 20 rows and 8 visible, thumbUnit
        // is 12, thumbLength is 245*8/20 = 98, and the 5 leftover pixels over 13 scroll positions
        // give thumbStepFraction 5000/13 = 384.
        if (this.rowCount > this.visibleRows) {//显示滚动条
            this.showScrollbar = true;
            this.scrollTrackLength = this.contentHeight - 15;
            this.thumbUnit = this.scrollTrackLength / this.rowCount;
            this.thumbLength = this.scrollTrackLength * this.visibleRows / this.rowCount;
            this.thumbStepFraction = (this.scrollTrackLength - this.thumbUnit * this.rowCount) * 1000 / (this.rowCount - this.visibleRows + 1);
            this.scrollBarX = this.contentWidth - 5;
            this.scrollTrackInset = 10;
        } else {
            this.showScrollbar = false;
            this.visibleRows = this.rowCount;
        }
    }

    public void paint(Graphics g) {
        g.setColor(0x12432);
        g.setColor(0x12432);
        g.fillRect(this.originX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0x5a3627);
        g.fillRoundRect(20, this.headerY - 1, GameScreen.screenWidth - 40, this.headerHeight, 2, 2);
        g.setColor(0xfcae6f);
        g.drawRoundRect(20, this.headerY - 1, GameScreen.screenWidth - 40, this.headerHeight, 2, 2);
        // Folds the tick count into the sequence 0,1,2,3,4,2,1,0 so the two arrow icons bob back
        // and forth.
        int bob = (int)(GameScreen.tickCount % 8L);
        if (bob > 4) {
            bob = 7 - bob;
        }
        int leftIconEnd = this.leftIconWidth - 1;
        int iconY = this.headerY + (this.headerHeight >> 1);
        UiHelper.uiMainSprite.drawFrameAnchored(g, 4, 1 + bob, iconY, 0, 6);
        int rightIconX = GameScreen.screenWidth - 1 - bob;
        UiHelper.uiMainSprite.drawFrameAnchored(g, 5, rightIconX, iconY, 0, 10);
        int tabX = 30;
        int tabY = this.headerY + this.headerHeight;
        // Only when the tabs overflow, a one-based position such as 3/7 is drawn beside the right
        // arrow.
        if (this.tabsOverflow) {
            int counterX = GameScreen.screenWidth - 1 - UiHelper.uiMainSprite.getFrameWidth(5) - UiHelper.uiMainSprite.getFrameWidth(19);
            UiHelper.drawText(new StringBuffer().append(this.selectedTab + 1).append("/").append(this.channelNames.length).toString(), g, counterX - 5, this.headerY + this.headerHeight - 1, 40, -1);
        }
        int usedWidth = 0;
        // Lays out tabs starting at firstTab. The first one is always drawn, later ones stop when
        // their text would pass tabAreaWidth, and the last drawn index is saved in lastTab for
        // onShow.
        for (int index = this.firstTab; index < this.channelNames.length; ++index) {
            if (index != this.firstTab && usedWidth + AppState.font.stringWidth(this.channelNames[index]) > this.tabAreaWidth) {
                this.lastTab = index - 1;
                break;
            }
            if (index == this.channelNames.length - 1) {
                this.lastTab = index;
            }
            int textColor = 0x666d70;
            int bgColor = 0x2c2222;
            // The selected tab gets a filled, outlined box behind its text.
            if (index == this.selectedTab) {
                bgColor = 0x2c2222;
                textColor = 0xa9e4f6;
                g.setColor(0x895e4f);
                g.fillRect(tabX - 2, this.headerY + 2, AppState.font.stringWidth(this.channelNames[index]) + 2, AppState.fontHeight - 3);
                g.setColor(0xfcae6f);
                g.drawRect(tabX - 2, this.headerY + 2, AppState.font.stringWidth(this.channelNames[index]) + 2, AppState.fontHeight - 3);
            }
            UiHelper.drawOutlinedStringDefault(g, this.channelNames[index], tabX, tabY, textColor, bgColor, 36);
            tabX += AppState.font.stringWidth(this.channelNames[index]) + 5;
            usedWidth += AppState.font.stringWidth(this.channelNames[index]) + 5;
        }
        int clipX = 5;
        int clipY = this.headerY + this.headerHeight + this.headerY;
        this.drawInsetFrame(g, clipX, clipY, this.contentWidth, this.contentHeight);
        // Clips to the inset frame so rows that extend past it are cut off at its edge; the clip
        // is reset before the labels are drawn.
        g.setClip(clipX, clipY, this.contentWidth, this.contentHeight - 2);

        int rowX = this.originX + 20;
        int rowY = this.headerY + this.headerHeight;
        int highlightDone = 0;
        int spare = 0;
        // Only the block stored under infoTitle is drawn, so addList must use that name for any
        // rows to appear.
        TextBlock block = (TextBlock)this.messageLists.get(this.infoTitle);
        if (block != null) {
            int textX = 8;
            this.listWidth = this.contentWidth - 8 - (this.showScrollbar ? 10 : 0);
            int consumedHeight = 0;
            int unusedHeight = 0;
            // The loop bound reads visibleRows, which the loop body itself may change.
            for (int row = this.topRow; row < this.topRow + this.visibleRows && row < block.lines.length; ++row) {
                int rowHeight = block.lines[row].getLineCount() * AppState.lineSpacing + 3;
                int sep = 1;
                block.spacing = this.selectedRow;
                boolean selected = this.flags != null && this.flags.length > row ? this.flags[row] : true;
                // The highlight is drawn at most once per frame and before the row text, so the
                // text sits on top of it; a row whose flag is false gets no highlight.
                if (highlightDone == 0 && row == this.selectedRow && selected) {
                    this.drawTag(g, textX - 2, rowY + 6, this.listWidth + 4, rowHeight - 8, 0xf39700, 0xff8f16);
                    highlightDone = 1;
                }
                block.paintLine(g, textX, rowY + 5, row, selected);
                rowY += rowHeight;
                consumedHeight += rowHeight;
                // visibleRows adjusts itself across frames to the real row heights. When the
                // running height passes contentHeight the count drops by one, and when the last
                // counted row still leaves room for the whole next row, it grows by one for the
                // next frame.
                if (consumedHeight > this.contentHeight) {
                    --this.visibleRows;
                    continue;
                }
                if (consumedHeight >= this.contentHeight || row != this.topRow + this.visibleRows - 1 || row >= block.lines.length || row + 1 >= block.lines.length || consumedHeight + (block.lines[row + 1].getLineCount() * AppState.lineSpacing + 3) >= this.contentHeight) continue;
                ++this.visibleRows;
            }
        }
        int thumbColor = 0xff8f16;
        int trackColor = 0x0f203b;
        if (this.showScrollbar) {
            g.setColor(trackColor);
            g.fillRect(this.originX + this.scrollBarX, this.contentTop + this.scrollTrackInset, 5, this.scrollTrackLength);
            g.setColor(0x083868);
            g.drawRect(this.originX + this.scrollBarX - 1, this.contentTop + this.scrollTrackInset, 6, this.scrollTrackLength);
            int thumbBase = this.contentTop + this.scrollTrackInset + this.topRow * this.thumbUnit;
            int thumbY;
            // At the last scroll position the thumb is pinned to the track end, so rounding never
            // leaves a gap below it.
            if (this.topRow == this.rowCount - this.visibleRows) {
                thumbY = this.contentTop + this.scrollTrackInset + this.scrollTrackLength - this.thumbLength;
            } else {
                // Otherwise the thumb sits at topRow*thumbUnit plus a fractional share for each
                // position past visibleRows-1. With the earlier numbers, topRow 10 gives 120 plus
                // 3*384/1000 = 1, so 121 px down the track, while topRow 12 is pinned at 245-98 =
                // 147.
                int shift = this.topRow - this.visibleRows + 1;
                if (shift < 0) {
                    shift = 0;
                }
                thumbY = thumbBase + shift * this.thumbStepFraction / 1000;
            }
            g.setColor(thumbColor);
            g.fillRect(this.originX + this.scrollBarX, thumbY + 1, 5, this.thumbLength - 2);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        this.drawLabels(g, GameScreen.screenHeight - 15);
        if (this.pressed && !this.finished) {
            return;
        }
    }

    public void onShow() {
        super.onShow();
        // A finished panel disarms input; the first call on an unfinished panel only sets pressed,
        // so key flags are read from the next call on.
        if (this.finished) {
            this.pressed = false;
        } else if (this.pressed) {
            this.scrollUp();
            // Flags 0 or 13 decrease selectedRow and flags 1 or 19 increase it, both wrapping
            // around the list; flags 4 or 16 toggle the mark on the selected row.
            if (AppState.checkFlag(0, true) || AppState.checkFlag(13, true)) {
                --this.selectedRow;
                if (this.selectedRow < 0) {
                    this.selectedRow = this.rowCount - 1;
                }
            } else if (AppState.checkFlag(1, true) || AppState.checkFlag(19, true)) {
                ++this.selectedRow;
                if (this.selectedRow >= this.rowCount) {
                    this.selectedRow = 0;
                }
            } else if (AppState.checkFlag(4, false) || AppState.checkFlag(16, false)) {
                if (this.markedRow == this.selectedRow) {
                    this.markedRow = -1;
                } else {
                    this.markedRow = this.selectedRow;
                }
            }
            // Tab changes also wrap; only the decreasing branch flips blinkState.
            if (AppState.checkFlag(22, true) || AppState.checkFlag(2, true)) {
                --this.selectedTab;
                if (this.selectedTab < 0) {
                    this.selectedTab = this.channelNames.length - 1;
                }
                this.blinkState = !this.blinkState;
            } else if (AppState.checkFlag(21, true) || AppState.checkFlag(3, true)) {
                ++this.selectedTab;
                if (this.selectedTab >= this.channelNames.length) {
                    this.selectedTab = 0;
                }
            }
            // The clamps handle an empty list: with rowCount 0 the wrap sets selectedRow to -1,
            // and these clamps bring it back to 0.
            if (this.selectedRow >= this.rowCount) {
                this.selectedRow = this.rowCount - 1;
            }
            if (this.selectedRow < 0) {
                this.selectedRow = 0;
            }
            // Scrolls just enough to keep selectedRow between topRow and topRow+visibleRows-1; for
            // example, selecting row 9 with 8 visible rows sets topRow to 2.
            if (this.topRow + this.visibleRows <= this.selectedRow) {
                this.topRow = this.selectedRow - this.visibleRows + 1;
            }
            if (this.topRow > this.selectedRow) {
                this.topRow = this.selectedRow;
            }
            // firstTab moves right by one tab per call, and lastTab is refreshed only by paint.
            // Reaching a far tab, such as after wrapping from the first to the last, therefore
            // takes several paint and onShow rounds. Wrapping back to the first tab snaps firstTab
            // to it at once.
            if (this.selectedTab > this.lastTab) {
                ++this.firstTab;
            } else if (this.selectedTab < this.firstTab) {
                this.firstTab = this.selectedTab;
            }
        } else {
            this.pressed = true;
        }
    }

    public int getSelection() {
        return this.selectedRow;
    }

    /**
     * Returns originX, the x offset paint adds to the background, the rows and the scrollbar.
     */
    public int getStatus() {
        return this.originX;
    }

    public int getLimit() {
        return this.contentTop;
    }

    public int getExtent() {
        return this.contentWidth;
    }

    public int getOffset() {
        return this.contentHeight;
    }

    public int getSelectedTab() {
        return this.selectedTab;
    }

}
