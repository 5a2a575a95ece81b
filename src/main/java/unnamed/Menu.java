/*
 * A menu widget that shows labelled items in one of three layouts, set by style. MODE_GRID is a
 * multi-column grid under a title bar. MODE_PANEL is a vertical scrolling list whose rows can
 * carry an icon and wrap long labels into text boxes. MODE_SCROLL is a vertical list drawn from
 * sprite frames matched to fixed label suffixes. A constructor sizes the view and calls setItems,
 * which computes all geometry. Each frame onShow routes input to handleListInput (grid) or
 * handleGridInput (the two list styles), and paint draws the matching layout. Child menus are
 * registered in a parent by title. Choosing a label that names a child opens that child on a later
 * onShow. A leaf choice in a child sends its label up to the root through setPendingAction and
 * close; in the root it is read once through getSelection.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Menu extends BaseWidget {
    /**
     * Layout styles compared against style; paint, setItems and onShow branch on them.
     */
    public static int MODE_SCROLL = 0;
    public static int MODE_GRID = 1;
    public static int MODE_PANEL = 2;

    /**
     * Menu this one was registered under; null for a root, which keeps its own result instead of
     * finishing.
     */
    private Menu parent;
    private boolean[] enabledItems;
    private int[] itemIds;
    /**
     * Number of items shown at once in the list styles; setItems shrinks it to the item count when
     * everything fits.
     */
    private int visibleRows = 6;
    /**
     * Index of the first visible item in the list styles; handleGridInput keeps selected inside
     * scrollTop .. scrollTop + visibleRows - 1.
     */
    private int scrollTop = 0;
    private int originX;
    private int originY;
    private int rowHeight;
    private int totalHeight;
    private int width;
    private int padding = 10;
    /**
     * Index of the highlighted item, shared by all input handlers and painters.
     */
    private int selected = 0;
    /**
     * Index of the confirmed item, or -1 while nothing is confirmed; any cursor move resets it to
     * -1.
     */
    private int result = -1;
    private int rowCount;
    private int columns = 3;
    /**
     * Grid cursor as row and column; handleListInput keeps selected equal to colIndex + rowIndex *
     * columns.
     */
    private int rowIndex;
    private int colIndex;
    /**
     * Column of the last item in the final, possibly partial, grid row; used to clamp the cursor
     * when it lands past the end.
     */
    private int lastCol;
    /**
     * 1-based registration order in the parent, set by addChild.
     */
    private int childIndex;
    private String title;
    private int titleWidth;
    /**
     * Label of the leaf item chosen in a submenu; it is copied up the whole parent chain.
     */
    private String pendingAction = null;
    /**
     * Child menus keyed by the label that opens them, so select and confirm find a submenu with a
     * plain label lookup.
     */
    private Hashtable children = new Hashtable();
    /**
     * Submenu currently receiving input and paint calls; null, or equal to this, means this menu
     * handles them itself.
     */
    private Menu activeMenu = null;
    /**
     * Submenu requested by a confirm; onShow moves it to activeMenu on its next pass.
     */
    private Menu nextMenu = null;
    /**
     * Items to paint, parallel to labels: each entry is the label String or, in the compact
     * layout, a TextBox wrapping a label too wide for the panel.
     */
    private Object[] items;
    private String[] labels;
    /**
     * Cached pixel width of each grid item, filled lazily in paintItems; 0 means not measured yet.
     */
    private int[] itemWidths;
    private boolean compact = false;
    private boolean scrollable = false;
    private int style = -1;

    private Sprite2 menuSprite;

    private Sprite2 selectSprite;

    private Sprite2 textSprite;

    private Sprite2 touchSprite;

    private int itemWidth;
    private int itemHeight;

    /**
     * Compact menus get the panel style and a four-row window; others get the grid style, with
     * rows limited by screen height.
     */
    public Menu(String title, Menu parent, String[] labels, String[] idStrings, int columns, boolean compact) {
        this.compact = compact;
        if (compact) {
            this.style = MODE_PANEL;
        } else {
            this.style = MODE_GRID;
        }

        // Caps the menu at 210 pixels, or leaves 50 pixels of margin on short screens: height 320
        // gives 210 and height 208 gives 158.
        int maxHeight = GameScreen.screenHeight > 210 ? 210 : GameScreen.screenHeight - 50;

        if (compact) {
            maxHeight = 4 * AppState.lineSpacing;
        }
        // With a line spacing of 18, a maximum of 210 allows 11 rows. In compact mode the maximum
        // is 4 * lineSpacing, so the result is always 4.
        this.visibleRows = maxHeight / AppState.lineSpacing;

        // Ids arrive as decimal strings and are parsed here; a non-numeric string makes
        // Integer.parseInt throw NumberFormatException.
        int[] ids = null;
        if (idStrings != null) {
            ids = new int[idStrings.length];
            for (int idx = 0; idx < idStrings.length; idx++) {
                ids[idx] = Integer.parseInt(idStrings[idx]);
            }
        }
        setItems(title, labels, ids);
        this.parent = parent;
        if (parent != null) {
            // Registers this menu in the parent's children under its title, so the parent item
            // with the same label opens it.
            parent.addChild(title, this);
        }
    }

    /**
     * Sprite-based constructor: sprites must be loaded first because the row count is derived from
     * a frame height.
     */
    public Menu(String title, Menu parent, String[] labels, String[] idStrings, int columns, int style) {
        loadSprites();

        this.style = style;
        int listHeight = 0;
        // List height depends on UiHelper.lastFrame. For any value other than 0 or 1 it stays 0,
        // so visibleRows becomes 0 and setItems marks any non-empty list as scrollable.
        if (UiHelper.lastFrame == 0) {
            listHeight = GameScreen.screenHeight - 180;
        } else if (UiHelper.lastFrame == 1) {
            listHeight = GameScreen.screenHeight - 160;
        }
        this.visibleRows = listHeight / this.menuSprite.getFrameHeight(12);

        int[] ids = null;
        if (idStrings != null) {
            ids = new int[idStrings.length];
            for (int idx = 0; idx < idStrings.length; idx++) {
                ids[idx] = Integer.parseInt(idStrings[idx]);
            }
        }
        setItems(title, labels, ids);
        this.parent = parent;
        if (parent != null) {
            parent.addChild(title, this);
        }
    }

    /**
     * Keeps the default six-row window. Sprites are loaded only for MODE_SCROLL, the only style
     * whose layout and paint code use them.
     */
    public Menu(String title, String[] items, int[] ids, int style) {
        this.style = style;
        if (style == MODE_SCROLL) {
            loadSprites();
        }
        setItems(title, items, ids);
    }

    private void loadSprites() {
        this.menuSprite = new Sprite2("/menu.idg", false);
        this.menuSprite.frameSet.prepareCache();
        this.selectSprite = new Sprite2("/menuselect.idg", false);
        this.selectSprite.frameSet.prepareCache();
        this.textSprite = new Sprite2("/menuText.idg", false);
        this.textSprite.frameSet.prepareCache();
        this.touchSprite = new Sprite2("/menuTouchText.idg", false);
        this.touchSprite.frameSet.prepareCache();
    }

    /**
     * Replaces the items and recomputes every size and position from the current screen, font and
     * style; both paint paths and the cursor limits depend on these values.
     */
    public void setItems(String title, String[] labels, int[] itemIds) {
        this.itemIds = itemIds;
        this.items = new Object[labels.length];
        this.itemWidths = new int[labels.length];
        for (int idx = 0; idx < labels.length; idx++) {
            this.items[idx] = labels[idx];
        }

        this.labels = labels;
        enabledItems = new boolean[labels.length];

        // hasIds becomes true once any id is non-negative; only the compact wrapping step reads
        // it.
        boolean hasIds = false;
        if (itemIds != null) {
            for (int idx = 0; idx < itemIds.length; idx++) {
                if (itemIds[idx] >= 0) {
                    hasIds = true;
                    break;
                }
            }
        }

        this.title = title;
        this.rowHeight = AppState.lineSpacing + 10;
        this.width = GameScreen.screenWidth - 20;
        if (this.compact) {
            this.width = OptionPanel.panelWidth;
        }

        // More labels than visible rows enables scrolling and widens the menu by 5 pixels.
        // Otherwise the window shrinks to the exact item count, so the compact height later fits
        // the items.
        if (labels.length > this.visibleRows) {
            this.scrollable = true;
            this.width += 5;
        } else {
            this.visibleRows = labels.length;
        }

        int textWidth;
        // Width grows to the widest label, and every item starts enabled.
        for (int idx = 0; idx < labels.length; idx++) {
            textWidth = AppState.font.stringWidth(labels[idx]);
            if (textWidth > this.width) {
                this.width = textWidth;
            }
            this.enabledItems[idx] = true;
        }

        this.itemHeight = AppState.lineSpacing + 6;

        // Grid cell width is split three ways to match the default column count: a width of 220
        // gives (220 - 5) / 3 = 71. A single item takes the whole width.
        if (labels.length == 1) {
            this.itemWidth = this.width - 5;
        } else {
            this.itemWidth = (this.width - 5) / 3;
        }

        if (this.compact) {
            textWidth = OptionPanel.panelWidth - 5;
            this.rowHeight = AppState.lineSpacing + 5;
            this.totalHeight = this.rowHeight * this.visibleRows;
            this.originY = 48 + OptionPanel.width;
            // When the panel is too narrow, width is clamped to the panel. Labels wider than the
            // remaining text area, or 20 pixels less for rows that carry an icon id, become
            // TextBox items.
            if (this.width > textWidth) {
                this.width = textWidth;
                textWidth = this.width - this.padding - 8;
                // Labels too wide for the panel are wrapped into text boxes
                for (int idx = 0; idx < labels.length; idx++) {
                    int idCount = idx;
                    String text = labels[idx];
                    int lineWidth = textWidth;
                    if (hasIds && itemIds.length > idCount && itemIds[idCount] != -1) {
                        lineWidth -= 20;
                    }
                    if (AppState.font.stringWidth(text) > lineWidth) {
                        TextBox box = new TextBox(text, lineWidth, 1);
                        items[idx] = box;
                    }
                }
            }
        } else {
            // textWidth is reused here as the count of full grid rows. With 7 labels and 3
            // columns: 2 full rows, remainder 1, lastCol 0, rowCount 3.
            textWidth = labels.length / this.columns;
            int rem = labels.length % this.columns;
            if (rem == 0) {
                this.lastCol = this.columns - 1;
            } else {
                this.lastCol = rem - 1;
            }

            this.rowCount = textWidth + (rem > 0 ? 1 : 0);
            // The extra rowHeight reserves the title bar above the item rows, and the 5 adds a
            // bottom margin.
            this.totalHeight = this.rowHeight * this.rowCount + this.rowHeight + 5;
            // Subtraction binds tighter than >>, so this centres vertically: (screenHeight -
            // totalHeight) / 2.
            this.originY = GameScreen.screenHeight - this.totalHeight >> 1;
        }

        // Centres horizontally: a screen width of 240 and a menu width of 220 give originX 10.
        this.originX = GameScreen.screenWidth - this.width >> 1;

        // The sprite list ignores the computed box and positions itself from menu frame widths;
        // lastFrame 1 halves the x offset and uses a fixed top.
        if (this.style == MODE_SCROLL) {
            this.originX = GameScreen.screenWidth - this.menuSprite.getFrameWidth(12) >> 1;
            if (UiHelper.lastFrame == 0) {
                this.originY = 130 + this.menuSprite.getFrameWidth(10);
            } else if (UiHelper.lastFrame == 1) {
                this.originX >>= 1;
                this.originY = 130;
            }
        }
    }

    /**
     * Stores the chosen label in this menu and every ancestor, so the root can report it.
     */
    private void setPendingAction(String action) {
        this.pendingAction = action;
        if (this.parent != null) {
            this.parent.setPendingAction(action);
        }
    }

    /**
     * Climbs to the root and marks only the root finished, which ends the whole menu chain.
     */
    private void close() {
        if (this.parent != null) {
            this.parent.close();
        } else {
            this.finished = true;
        }
    }

    /**
     * Shortcut selection. It checks only the upper bound, so shortcut indices past the item count
     * do nothing. Otherwise it behaves like a confirm in handleListInput: open a child menu if the
     * label has one, else record the result and finish when this is a submenu.
     */
    private void select(int index) {
        if (index < this.items.length) {
            this.selected = index;
            if (this.enabledItems[this.selected]) {
                String label = this.labels[this.selected];
                Menu child = (Menu) this.children.get(label);
                if (child != null) {
                    this.nextMenu = child;
                } else {
                    this.result = this.selected;
                    if (this.parent != null) {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Paints the grid cells row by row under the title bar. startY advances before each row, so
     * row 0 sits one rowHeight below the top. Each cell picks one of four fixed colour sets:
     * selected and enabled, selected and disabled, enabled, or disabled.
     */
    private void paintItems(Graphics g) {
        int startX = this.originX + 5;
        int startY = this.originY + 2;

        int index = 0;
        for (int row = 0; row < this.rowCount; row++) {
            int currentX = this.originX + 5;
            startY += this.rowHeight;
            for (int col = 0; col < this.columns; col++) {
                // Cells in the final row past the last item are skipped; index still advances,
                // which is harmless because no later cell is drawn.
                if (index < this.items.length) {
                    if (this.itemWidths[index] <= 0) {
                        this.itemWidths[index] = AppState.font.stringWidth(this.items[index].toString());
                    }

                    if (index == this.selected) {
                        if (this.enabledItems[index]) {
                            drawValueBox(
                                    g,
                                    this.items[index].toString(),
                                    this.itemWidths[index],
                                    currentX,
                                    startY,
                                    this.itemWidth,
                                    this.itemHeight,
                                    2892322,
                                    16183208,
                                    16369268,
                                    8978312,
                                    0);
                        } else {
                            drawValueBox(
                                    g,
                                    this.items[index].toString(),
                                    this.itemWidths[index],
                                    currentX,
                                    startY,
                                    this.itemWidth,
                                    this.itemHeight,
                                    2892322,
                                    8947848,
                                    16369268,
                                    8978312,
                                    0);
                        }
                    } else if (this.enabledItems[index]) {
                        drawValueBox(
                                g,
                                this.items[index].toString(),
                                this.itemWidths[index],
                                currentX,
                                startY,
                                this.itemWidth,
                                this.itemHeight,
                                2892322,
                                11562040,
                                16495213,
                                -1,
                                0);
                    } else {
                        drawValueBox(
                                g,
                                this.items[index].toString(),
                                this.itemWidths[index],
                                currentX,
                                startY,
                                this.itemWidth,
                                this.itemHeight,
                                2892322,
                                6712688,
                                16183208,
                                14540253,
                                8947848);
                    }

                    // Draws numSprite frame number index at the cell's corner, one frame per grid
                    // position.
                    UiHelper.numSprite.drawFrameAnchored(g, index, currentX, startY, 0, 0);
                }
                currentX += this.itemWidth;
                index++;
            }
        }
    }

    /**
     * Forwards painting to an open submenu. Otherwise it draws the sprite list for MODE_SCROLL, or
     * the box, the title bar and then the grid cells.
     */
    public void paint(Graphics g) {
        if (this.activeMenu != null && this.activeMenu != this) {
            this.activeMenu.paint(g);
            return;
        }

        if (this.style == MODE_SCROLL) {
            paintVertical(g);
        } else {
            drawHighlight(g, this.originX, this.originY, this.width, this.totalHeight);
            int startY = this.originY + 2;
            int offset = 0;
            // Submenus centre their title 3 pixels further right. The root also draws
            // uiFrameSprite frame 4 at both title edges. Both branches cache the title width on
            // first paint.
            if (this.parent != null) {
                g.setColor(5912103);
                g.fillRect(this.originX + 2, startY, this.width - 4, this.rowHeight - 7);
                g.setColor(2892322);
                g.drawRect(this.originX + 2, startY, this.width - 4, this.rowHeight - 7);
                if (this.titleWidth <= 0) {
                    this.titleWidth = AppState.font.stringWidth(this.title);
                }
                // Subtraction runs before the shift, so titleX = (width - titleWidth) / 2.
                int titleX = this.width - this.titleWidth >> 1;
                UiHelper.drawOutlinedStringDefault(
                        g,
                        this.title,
                        this.originX + 3 + titleX,
                        startY + (this.rowHeight >> 1) + (AppState.fontHeight >> 1),
                        11134198,
                        991291,
                        36);
                paintItems(g);
            } else {
                g.setColor(5912103);
                g.fillRect(this.originX + 2, startY, this.width - 4, this.rowHeight - 7);
                g.setColor(2892322);
                g.drawRect(this.originX + 2, startY, this.width - 4, this.rowHeight - 7);
                UiHelper.uiFrameSprite.drawFrameAnchored(g, 4, this.originX, this.originY + 8, 2, 20);
                UiHelper.uiFrameSprite.drawFrameAnchored(g, 4, this.originX + this.width, this.originY + 8, 0, 24);
                if (this.titleWidth <= 0) {
                    this.titleWidth = AppState.font.stringWidth(this.title);
                }
                int titleX = this.width - this.titleWidth >> 1;
                UiHelper.drawOutlinedStringDefault(
                        g,
                        this.title,
                        this.originX + titleX,
                        startY + (this.rowHeight >> 1) + (AppState.fontHeight >> 1),
                        11134198,
                        991291,
                        36);
                paintItems(g);
            }
        }
    }

    /**
     * Draws the visible window of the sprite list, from scrollTop up to scrollTop + visibleRows,
     * starting 25 pixels above originY. Each row advances by textSprite frame 10's height plus 2,
     * including a selected but disabled row, which is left blank.
     */
    public void paintVertical(Graphics g) {
        int startX = this.originX;
        int startY = this.originY - 25;
        int offsetY = 0;
        int startIndex = this.scrollTop;
        int endIndex = this.scrollTop + this.visibleRows;

        for (int idx = startIndex; idx < this.items.length && idx < endIndex; idx++) {
            int currentX;
            if (this.selected == idx) {
                if (this.enabledItems[idx]) {
                    if (UiHelper.lastFrame == 1) {
                        currentX = startX;
                        // The selected row uses touchSprite frame 10 as its background when
                        // lastFrame is 1, and textSprite frame 10 otherwise. Centring uses the
                        // width of menuSprite frame idx, so it lines up when item idx carries the
                        // label drawn by frame idx.
                        this.touchSprite.drawFrame(g, 10,
                                (currentX - (this.touchSprite.getFrameWidth(10) - this.menuSprite.getFrameWidth(idx) >> 1)),
                                startY);
                        paintLabel(g, this.items[idx].toString(), true, currentX, startY + 5);
                    } else {
                        currentX = GameScreen.screenWidth - this.touchSprite.getFrameWidth(10) >> 1;
                        this.textSprite.drawFrame(g, 10, currentX, startY);
                        paintLabel(
                                g,
                                this.items[idx].toString(),
                                true,
                                GameScreen.screenWidth - this.menuSprite.getFrameWidth(idx) >> 1,
                                startY + 5);
                    }
                }
            } else if (UiHelper.lastFrame == 1) {
                currentX = startX;
                this.textSprite.drawFrame(g, 10,
                        (currentX - (this.touchSprite.getFrameWidth(10) - this.menuSprite.getFrameWidth(idx) >> 1)),
                        startY);
                paintLabel(g, this.items[idx].toString(), false, currentX, startY + 5);
            } else {
                this.textSprite.drawFrame(g, 10, GameScreen.screenWidth - this.touchSprite.getFrameWidth(10) >> 1, startY);
                paintLabel(
                        g,
                        this.items[idx].toString(),
                        false,
                        GameScreen.screenWidth - this.menuSprite.getFrameWidth(idx) >> 1,
                        startY + 5);
            }

            startY += this.textSprite.getFrameHeight(10) + 2;
        }
    }

    // Picks the sprite frame for a known main-menu label by its suffix
    private void paintLabel(Graphics g, String label, boolean highlighted, int posX, int posY) {
        // The ten suffixes map in order to frames 0 to 9: selectSprite when highlighted,
        // menuSprite otherwise. A label that matches no suffix draws nothing.
        if (highlighted) {
            if (label.endsWith("\u6e38\u620f\u4f53\u9a8c")) {
                this.selectSprite.drawFrame(g, 0, posX, posY);
            } else if (label.endsWith("\u5feb\u901f\u8fdb\u5165")) {
                this.selectSprite.drawFrame(g, 1, posX, posY);
            } else if (label.endsWith("\u8fdb\u5165\u6e38\u620f")) {
                this.selectSprite.drawFrame(g, 2, posX, posY);
            } else if (label.endsWith("\u6ce8\u518c\u5e10\u53f7")) {
                this.selectSprite.drawFrame(g, 3, posX, posY);
            } else if (label.endsWith("\u7248\u672c\u66f4\u65b0")) {
                this.selectSprite.drawFrame(g, 4, posX, posY);
            } else if (label.endsWith("\u65b0\u624b\u5e2e\u52a9")) {
                this.selectSprite.drawFrame(g, 5, posX, posY);
            } else if (label.endsWith("\u6e38\u620f\u7f51\u7ad9")) {
                this.selectSprite.drawFrame(g, 6, posX, posY);
            } else if (label.endsWith("\u7248\u672c\u4fe1\u606f")) {
                this.selectSprite.drawFrame(g, 7, posX, posY);
            } else if (label.endsWith("\u7cfb\u7edf\u8bbe\u7f6e")) {
                this.selectSprite.drawFrame(g, 8, posX, posY);
            } else if (label.endsWith("\u9000\u51fa\u6e38\u620f")) {
                this.selectSprite.drawFrame(g, 9, posX, posY);
            }
        } else if (label.endsWith("\u6e38\u620f\u4f53\u9a8c")) {
            this.menuSprite.drawFrame(g, 0, posX, posY);
        } else if (label.endsWith("\u5feb\u901f\u8fdb\u5165")) {
            this.menuSprite.drawFrame(g, 1, posX, posY);
        } else if (label.endsWith("\u8fdb\u5165\u6e38\u620f")) {
            this.menuSprite.drawFrame(g, 2, posX, posY);
        } else if (label.endsWith("\u6ce8\u518c\u5e10\u53f7")) {
            this.menuSprite.drawFrame(g, 3, posX, posY);
        } else if (label.endsWith("\u7248\u672c\u66f4\u65b0")) {
            this.menuSprite.drawFrame(g, 4, posX, posY);
        } else if (label.endsWith("\u65b0\u624b\u5e2e\u52a9")) {
            this.menuSprite.drawFrame(g, 5, posX, posY);
        } else if (label.endsWith("\u6e38\u620f\u7f51\u7ad9")) {
            this.menuSprite.drawFrame(g, 6, posX, posY);
        } else if (label.endsWith("\u7248\u672c\u4fe1\u606f")) {
            this.menuSprite.drawFrame(g, 7, posX, posY);
        } else if (label.endsWith("\u7cfb\u7edf\u8bbe\u7f6e")) {
            this.menuSprite.drawFrame(g, 8, posX, posY);
        } else if (label.endsWith("\u9000\u51fa\u6e38\u620f")) {
            this.menuSprite.drawFrame(g, 9, posX, posY);
        }
    }

    /**
     * childIndex becomes the table size after insertion, so children added in order get 1, 2, 3.
     * Reusing a name replaces the earlier child without growing the table, so the new child
     * repeats the current size.
     */
    public void addChild(String name, Menu child) {
        this.children.put(name, child);
        child.childIndex = this.children.size();
    }

    /**
     * Indices outside the item range are ignored.
     */
    public void setItemEnabled(int index, boolean enabled) {
        if (index >= 0 && index < this.enabledItems.length) {
            this.enabledItems[index] = enabled;
        }
    }

    /**
     * Applies the flags in order to items 0, 1, 2 and so on; entries beyond the item count are
     * dropped by setItemEnabled.
     */
    public void handleKeys(boolean[] states) {
        for (int idx = 0; idx < states.length; idx++) {
            setItemEnabled(idx, states[idx]);
        }
    }

    /**
     * Grid navigation. Flags 0 and 1 move the row, and flags 2 and 3 move the column, with
     * wrapping. A cursor that lands past the last item is clamped or wrapped using lastCol. With 7
     * items in 3 columns, flag 0 from item 1 wraps to row 2, computes 7, and clamps to item 6 in
     * column 0. Flag 9 or 4 confirms; any other input falls through to the shortcuts.
     */
    public void handleListInput() {
        if (AppState.checkFlag(0, true)) {
            this.rowIndex--;
            if (this.rowIndex < 0) {
                this.rowIndex = this.rowCount - 1;
            }
            // Every move sets result back to -1, so an earlier confirm is not reported after the
            // cursor moves.
            this.selected = this.colIndex + this.rowIndex * this.columns;
            if (this.selected >= this.items.length) {
                this.selected = this.items.length - 1;
                this.colIndex = this.lastCol;
            }
            this.result = -1;
        } else if (AppState.checkFlag(1, true)) {
            this.rowIndex++;
            if (this.rowIndex >= this.rowCount) {
                this.rowIndex = 0;
            }
            this.selected = this.colIndex + this.rowIndex * this.columns;
            if (this.selected >= this.items.length) {
                this.selected = this.items.length - 1;
                this.rowIndex = this.rowCount - 1;
                this.colIndex = this.lastCol;
            }
            this.result = -1;
        } else if (AppState.checkFlag(2, true)) {
            this.colIndex--;
            if (this.colIndex < 0) {
                this.colIndex = this.columns - 1;
                this.rowIndex--;
            }
            this.selected = this.colIndex + this.rowIndex * this.columns;
            // Stepping left from item 0 computes 2 + (-1) * 3 = -1, which wraps to the last item
            // at row rowCount - 1 and column lastCol.
            if (this.selected < 0) {
                this.selected = this.items.length - 1;
                this.colIndex = this.lastCol;
                this.rowIndex = this.rowCount - 1;
            }
            this.result = -1;
        } else if (AppState.checkFlag(3, true)) {
            this.colIndex++;
            if (this.colIndex >= this.columns) {
                this.colIndex = 0;
                this.rowIndex++;
            }
            this.selected = this.colIndex + this.rowIndex * this.columns;
            // Stepping right past the last item wraps to item 0: from item 6 of 7, column 1 gives
            // index 7, which resets everything to 0.
            if (this.selected >= this.items.length) {
                this.selected = 0;
                this.colIndex = 0;
                this.rowIndex = 0;
            }
            this.result = -1;
        } else if (AppState.checkFlag(9, true) || AppState.checkFlag(4, true)) {
            // A disabled item ignores confirm. A label with a registered child queues that child;
            // otherwise the index becomes the result, and a submenu also finishes so its parent
            // can collect it.
            if (this.enabledItems[this.selected]) {
                String label = this.labels[this.selected];
                Menu child = (Menu) this.children.get(label);
                if (child != null) {
                    this.nextMenu = child;
                } else {
                    this.result = this.selected;
                    if (this.parent != null) {
                        finish();
                    }
                }
            }
        } else {
            handleShortcuts();
        }
    }

    /**
     * Shortcut flags 12 to 20 pick items 0 to 8, then flag 22 picks 9, flag 11 picks 10 and flag
     * 21 picks 11; only the first matching flag counts.
     */
    public void handleShortcuts() {
        if (AppState.checkFlag(12, true)) {
            select(0);
        } else if (AppState.checkFlag(13, true)) {
            select(1);
        } else if (AppState.checkFlag(14, true)) {
            select(2);
        } else if (AppState.checkFlag(15, true)) {
            select(3);
        } else if (AppState.checkFlag(16, true)) {
            select(4);
        } else if (AppState.checkFlag(17, true)) {
            select(5);
        } else if (AppState.checkFlag(18, true)) {
            select(6);
        } else if (AppState.checkFlag(19, true)) {
            select(7);
        } else if (AppState.checkFlag(20, true)) {
            select(8);
        } else if (AppState.checkFlag(22, true)) {
            select(9);
        } else if (AppState.checkFlag(11, true)) {
            select(10);
        } else if (AppState.checkFlag(21, true)) {
            select(11);
        }
    }

    /**
     * Input for the two list styles: flags 0 and 1 step the selection with wrap-around, and flag 9
     * or 4 records the result of an enabled item. Unlike grid confirm, this never opens a child
     * menu or finishes. The selected TextBox is updated each call and every other TextBox is
     * reset.
     */
    public void handleGridInput() {
        for (int idx = 0; idx < this.items.length; idx++) {
            if (this.items[idx] instanceof TextBox) {
                if (idx == this.selected) {
                    ((TextBox) this.items[idx]).update();
                } else {
                    ((TextBox) this.items[idx]).reset();
                }
            }
        }

        if (AppState.checkFlag(0, true)) {
            this.selected--;
            if (this.selected < 0) {
                this.selected = this.items.length - 1;
            }
            this.result = -1;
        } else if (AppState.checkFlag(1, true)) {
            this.selected++;
            if (this.selected >= this.items.length) {
                this.selected = 0;
            }
            this.result = -1;
        } else if (AppState.checkFlag(9, true) || AppState.checkFlag(4, true)) {
            if (this.enabledItems[this.selected]) {
                this.result = this.selected;
            }
        }

        // Keeps the selection inside the window: with visibleRows 4, scrollTop 0 and selected 5,
        // scrollTop becomes 2, showing items 2 to 5. Wrapping back to item 0 pulls scrollTop to 0.
        if (this.scrollTop + this.visibleRows <= this.selected) {
            this.scrollTop = this.selected - this.visibleRows + 1;
        }

        if (this.scrollTop > this.selected) {
            this.scrollTop = this.selected;
        }
    }

    /**
     * Paints the panel list with the same delegation as paint. The selected enabled row gets one
     * filled box with a white outline, other enabled rows get another, and disabled rows get no
     * box. Each row shows an optional icon and then its label.
     */
    public void paintGrid(Graphics g, boolean updateBoxes) {
        if (this.activeMenu != null && this.activeMenu != this) {
            this.activeMenu.paint(g);
            return;
        }

        drawHighlight(g, this.originX, this.originY, this.width, this.totalHeight);
        int startY = this.originY + 3;
        int highlightColor = 4068355;
        int textGray = 16703602;
        int fillY = startY + this.rowHeight;
        int startIndex = this.scrollTop;
        int endIndex = this.scrollTop + this.visibleRows;
        int currentY = this.originY;

        for (int idx = startIndex; idx < this.items.length && idx < endIndex; idx++) {
            int currentX = this.originX;
            int fillColor = 13682880;
            int labelColor = 991291;
            if (this.selected == idx) {
                if (this.enabledItems[idx]) {
                    int dim = 2892322;
                    int selectedColor = 15792814;
                    g.setColor(15984063);
                    g.fillRect(currentX + 2, currentY + 2, this.width - 4, this.rowHeight - 5);
                    g.setColor(-1);
                    g.drawRect(currentX + 2, currentY + 2, this.width - 4, this.rowHeight - 5);
                }
            } else if (this.enabledItems[idx]) {
                g.setColor(13411183);
                g.fillRect(currentX + 2, currentY + 2, this.width - 4, this.rowHeight - 5);
                g.setColor(15984063);
                g.drawRect(currentX + 2, currentY + 2, this.width - 4, this.rowHeight - 5);
            } else {
                int darkGray = 8947848;
            }

            // A non-negative id draws that uiMainSprite frame as the row icon and shifts the text
            // 20 pixels right, matching the 20 pixels reserved when wrapping labels.
            if (this.itemIds != null && this.itemIds.length > idx && this.itemIds[idx] >= 0) {
                UiHelper.uiMainSprite.drawFrameAnchored(g, this.itemIds[idx], currentX + this.padding, currentY + (this.rowHeight >> 1), 0, 6);
                currentX += 20;
            }

            if (this.items[idx] instanceof String) {
                g.setColor(2892322);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, and the y offset centres the font in
                // the row: (rowHeight - fontHeight) / 2 + 1.
                g.drawString(this.items[idx].toString(), currentX + this.padding, currentY + (this.rowHeight - AppState.fontHeight >> 1) + 1, 20);
            } else {
                ((TextBox) this.items[idx]).drawSingleLine(g, (currentX + this.padding - 2), currentY + (this.rowHeight - AppState.fontHeight >> 1) + 1, 2892322, 20);
            }

            currentY += this.rowHeight;
        }

        if (this.scrollable) {
            // Scroll arrow bobs with the frame counter
            int tickOffset = (int) (GameScreen.tickCount % 8L);
            if (tickOffset > 4) {
                tickOffset = 7 - tickOffset;
            }
            UiHelper.uiMainSprite.drawFrameAnchored(g, 4, this.originX + (this.width - UiHelper.uiMainSprite.getFrameWidth(4) >> 1), this.originY + this.visibleRows * this.rowHeight + tickOffset, 0, 6);
        }
    }

    @Override
    public void onShow() {
        // An open submenu takes the input until it is done
        if (this.activeMenu != null && this.activeMenu != this) {
            // Once the submenu reports ready, a confirmed result pushes its label up the chain and
            // closes the root. Without a result, the submenu is reset and control returns to its
            // parent, which for a direct child is this menu. The guards treat that as having no
            // active submenu.
            this.activeMenu.onShow();
            if (this.activeMenu.isReady()) {
                if (this.activeMenu.result != -1) {
                    setPendingAction(this.activeMenu.labels[this.activeMenu.result]);
                    this.activeMenu = null;
                    close();
                } else {
                    this.activeMenu.reset();
                    this.activeMenu = this.activeMenu.parent;
                }
            }
            return;
        }

        // The first call after a reset only sets pressed, so input is read from the next call on.
        // Grid style uses handleListInput; panel and scroll styles use handleGridInput.
        if (!this.finished && this.nextMenu == null) {
            if (this.pressed) {
                if (this.style != MODE_PANEL && this.style != MODE_SCROLL) {
                    handleListInput();
                } else {
                    handleGridInput();
                }
            } else {
                this.pressed = true;
            }
        } else {
            // A queued child is opened here: this menu is reset and the child becomes the active
            // menu for input and painting.
            this.pressed = false;
            if (this.nextMenu != null) {
                reset();
                this.activeMenu = this.nextMenu;
                this.nextMenu = null;
            }
        }
    }

    /**
     * Read-once: returns the confirmed index and clears it, so a second call returns -1 until
     * another confirm.
     */
    public int getSelection() {
        int selection = this.result;
        this.result = -1;
        return selection;
    }

    public void reset() {
        super.reset();
    }

    /**
     * Returns the left edge of the layout computed by setItems.
     */
    public int getStatus() {
        return this.originX;
    }

    /**
     * Returns the top edge of the layout computed by setItems.
     */
    public int getLimit() {
        return this.originY;
    }

    /**
     * Finish goes to the deepest open submenu, so only the menu that holds the input is marked
     * finished.
     */
    public void finish() {
        if (this.activeMenu != null && this.activeMenu != this) {
            this.activeMenu.finish();
        } else {
            this.finished = true;
        }
    }
}
