package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class ListMenu extends BaseWidget {

    // Widget origin X coordinate
    private int originX;
    // Widget origin Y coordinate
    private int originY;
    // Widget panel width
    private int width;
    // Widget panel height
    private int height;
    // Currently selected item index
    private int selectedIndex;
    // Index of currently checked item (toggle), -1 if none
    private int checkedIndex = -1;
    // Scroll position (first visible item index)
    private int scrollIndex;
    // Column index that auto-expands to fill remaining width
    private int autoColumn = 0;
    // Height of each row in pixels
    private int rowHeight;
    // Maximum number of visible rows given menu height
    private int visibleCount;
    // Total number of items in the list
    private int itemCount;
    // True when list is read only (no toggle state allowed)
    public boolean readOnly = true;
    // True when current selection is marked checked (toggle mode)
    public boolean checked;
    // True when the selection highlight is drawn
    public boolean focused = true;
    // Whether the detail (description/tooltip) panel is expanded
    public boolean detailOpen;
    // True when there are more items than visible rows
    private boolean overflow = false;
    // True when overflow has been applied to column widths
    private boolean overflowApplied = false;
    // Toggled by the action key; enables the inline tooltip
    private boolean blinkOn = true;
    // TextBox of the selected row, updated each frame
    private TextBox currentTextBox = null;
    // Currently selected item object for detail panel (item info)
    private ItemInfo currentNotice = null;
    // Pool of TextBox instances reused for task step text rows
    private TextBox[] textBoxes = new TextBox[2];
    // Colors for the two task step lines
    private int[] markerColors = new int[] { 0xFF0000, 0x00FF00 };
    // Map of column key → ListItems (structure + content)
    private Hashtable itemMap = new Hashtable();
    // Text shown when the list is empty
    public String emptyText;
    // Column widths (-1 marks the auto column)
    private int[] itemWidths;
    // Per-row enabled flags
    private boolean[] enabledFlags;
    private int tipX = 0;
    private int tipY = 0;
    private String tipText = null;
    private String lastTipText = null;
    // Column keys
    private String[] itemNames;
    // TextBox for the tooltip detail text
    private TextBox noticeBox;
    private int rowGap;
    // Whether column header labels are drawn
    public boolean showLabels;

    private Tile tooltip = null;
    private QuestData currentQuest = null;
    // Wrapped text of the inline tooltip
    private PagedText tipPopup = null;
    // Milliseconds since epoch when current selection started; -1 means not tracking
    protected long selectTime = -1;

    /**
     * Construct a list widget with explicit row gap.
     * @param x top-left X
     * @param y top-left Y
     * @param w panel width
     * @param h panel height
     * @param columns column keys array
     * @param widths column width array (use -1 for auto column)
     * @param rowGap row gap value
     * @param readOnly when true, the selection cannot be toggled
     */
    public ListMenu(int x, int y, int w, int h, String[] columns, int[] widths, int rowGap, boolean readOnly) {
        this.setLayout(rowGap, x, y, w, h, columns, widths);
        this.readOnly = readOnly;
        this.overflow = false;
        this.fillAutoColumn();
        this.rowHeight = AppState.lineSpacing;
        TextBox[] textBoxes = this.textBoxes;
        for (int i = 0; i < textBoxes.length; i++) {
            textBoxes[i] = new TextBox("", w - 25, 3);
        }
        this.noticeBox = new TextBox("", w - 25, 3);
        if (GameRole.skillReady[0]) {
            BaseWidget.enabled = true;
        }
    }

    /**
     * Construct a list widget (variant without explicit readOnly flag).
     */
    public ListMenu(int x, int y, int w, int h, String[] columns, int[] widths, int rowGap) {
        this.setLayout(rowGap, x, y, w, h, columns, widths);
        this.overflow = false;
        this.fillAutoColumn();
        this.rowHeight = AppState.lineSpacing;
        TextBox[] textBoxes = this.textBoxes;
        for (int i = 0; i < textBoxes.length; i++) {
            textBoxes[i] = new TextBox("", w - 25, 3);
        }
        this.noticeBox = new TextBox("", w - 25, 3);
        if (GameRole.skillReady[0]) {
            BaseWidget.enabled = true;
        }
    }

    /**
     * Register / update a column.
     * @param column column key
     * @param values cell contents
     * @param columnType column type constant
     * @param itemColors optional colors array
     * @param anotherColors optional second colors array
     */
    public void setItems(String column, String[] values, int columnType, int[] itemColors, int[] anotherColors) {
        this.selectTime = -1; this.currentNotice = null; this.tipText = null;
        this.tooltip = null; this.currentQuest = null;
        this.registerItem(new ListItems(column, values, columnType, widthOf(column)), column, itemColors, anotherColors);
        this.updateVisibleRange(values);
    }

    /**
     * Compute visible row range for current column contents.
     */
    public void updateVisibleRange(String[] values) {
        // Refresh row height from the current line spacing.
        this.rowHeight = AppState.lineSpacing;
        // Determine how many rows fit in the given height.
        this.visibleCount = this.height / this.rowHeight;
        // Total number of items to display.
        int count = values.length;
        this.itemCount = count;
        // If there are more items than can be displayed, handle overflow.
        if (count > this.visibleCount) {
            this.overflow = true;
            // Apply overflow adjustment only once.
            if (!this.overflowApplied) {
                // Narrow the auto column width by 5 pixels.
                int[] widths = this.itemWidths;
                widths[this.autoColumn] -= 5;
                this.overflowApplied = true;
            }
        } else {
            // No overflow: all items are visible.
            this.overflow = false;
            // If overflow was previously applied, restore the auto column width.
            if (this.overflowApplied) {
                int[] widths = this.itemWidths;
                widths[this.autoColumn] += 5;
                this.overflowApplied = false;
            }
            // Visible count equals item count when there is no overflow.
            this.visibleCount = this.itemCount;
        }
    }

    /**
     * Assign remaining width to the auto column.
     */
    public void fillAutoColumn() {
        this.autoColumn = -1;
        int widthSum = 0;
        // First pass: accumulate the widths of columns that are not marked for auto-sizing (-1).
        for (int i = 0; i < this.itemWidths.length; i++) {
            if (this.itemWidths[i] != -1) {
                widthSum += this.itemWidths[i];
            } else {
                // Identify the column currently marked for auto-sizing.
                this.autoColumn = i;
            }
        }
        // If a designated auto column exists, assign it the remaining horizontal space.
        if (this.autoColumn >= 0) {
            this.itemWidths[this.autoColumn] = this.width - widthSum - 20;
        }
        // If no auto column was designated, pick the widest existing column as the auto column.
        if (this.autoColumn == -1) {
            this.autoColumn = 0;
            for (int i = 1; i < this.itemWidths.length; i++) {
                if (this.itemWidths[i] > this.itemWidths[this.autoColumn]) {
                    this.autoColumn = i;
                }
            }
        }
    }

    /**
     * Set layout parameters shared by constructors.
     */
    public void setLayout(int gap, int x, int y, int w, int h, String[] columns, int[] widths) {
        this.rowGap = gap;  // row gap value
        this.originX = x;   // origin X position
        this.originY = y;   // origin Y position
        this.width = w;     // widget width
        this.height = h;    // widget height
        this.itemNames = columns; // column key list
        this.itemWidths = widths; // column width array
    }

    /**
     * Register or replace ListItems definition for a column.
     */
    public void registerItem(ListItems item, String key, int[] color1, int[] color2) {
        if (color1 == null) {
            // Clear color mapping if none specified.
            item.barColors = null;
        } else {
            // Create a copy of the primary color array.
            item.barColors = new int[color1.length];
            System.arraycopy(color1, 0, item.barColors, 0, color1.length);
        }
        // Secondary color array.
        if (color2 == null) {
            item.textColors = null;
        } else {
            // Create a copy of the secondary color array.
            item.textColors = new int[color2.length];
            System.arraycopy(color2, 0, item.textColors, 0, color2.length);
        }
        itemMap.put(key, item);
    }

    /**
     * Handle user interaction (directional keys + action key) and update selection/toggle + tip cache.
     */
    public void onShow() {
        super.onShow();
        // Up navigation
        if (AppState.checkFlag(0, true)) {
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = itemCount - 1;
            selectTime = -1; this.currentNotice = null; this.tipText = null;
            this.tooltip = null; this.currentQuest = null;
            for (int i = 0; i < textBoxes.length; i++) {
                textBoxes[i].reset();
            }
            noticeBox.reset();
        } else if (AppState.checkFlag(1, true)) { // Down navigation
            // Move to next item (wrap to 0 if beyond last)
            selectedIndex++;
            if (selectedIndex >= itemCount)
                selectedIndex = 0;
            selectTime = -1; this.currentNotice = null; this.tipText = null;
            this.tooltip = null; this.currentQuest = null;
            for (int i = 0; i < textBoxes.length; i++) {
                textBoxes[i].reset();
            }
            noticeBox.reset();
        } else if (AppState.checkFlag(4, false)) { // Action pressed: toggle check (unless readOnly)
            if (!readOnly) {
                // Toggle checked flag for current item
                checked = !checked;
                // Toggle highlight visibility
                focused = !focused;
                // If same item already checked, uncheck; otherwise set this as checked item
                if (checkedIndex == selectedIndex) {
                    checkedIndex = -1;
                } else {
                    checkedIndex = selectedIndex;
                }
            }
            // Toggle tooltip state when action pressed (whether readOnly or not)
            blinkOn = !blinkOn;
        }
        // Clamp selection index to valid range if it drifted beyond bounds
        if (selectedIndex >= itemCount) {
            selectedIndex = itemCount - 1;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        // Adjust scroll window if selection moved past visible area
        if (scrollIndex + visibleCount <= selectedIndex) {
            scrollIndex = selectedIndex - visibleCount + 1;
        }
        if (scrollIndex > selectedIndex){
            scrollIndex = selectedIndex;
        }
        // Update current text box animation if any
        if (currentTextBox != null) {
            currentTextBox.update();
        }
        // If detail panel open, update appropriate tip containers
        if (detailOpen) {
            if (currentQuest != null) {
                for (int t = textBoxes.length - 1; t >= 0; t--) {
                    textBoxes[t].update();
                }
            } else if (tooltip != null) {
                noticeBox.update();
            }
        }
        // Start selection timer if not started yet
        if (selectTime == -1) {
            selectTime = System.currentTimeMillis();
        }
    }

    /**
     * Return total list height.
     */
    public int getOffset() {
        return this.height;
    }

    /**
     * Return currently selected row index.
     */
    public int getSelection() {
        return this.selectedIndex;
    }

    private int widthOf(String column) {
        if (column.equals("icon"))
            column = "";
        for (int i = 0; i < this.itemNames.length; i++)
            if (this.itemNames[i].equals(column))
                return this.itemWidths[i];
        return -1;
    }

    /**
     * Return panel width.
     */
    public int getExtent() {
        return this.width;
    }

    /**
     * Return X origin.
     */
    public int getStatus() {
        return this.originX;
    }

    /**
     * Return Y origin.
     */
    public int getLimit() {
        return this.originY;
    }

    // Primary rendering method (background, columns, selection, detail panel)
    public void paint(Graphics g) {
        int anyRow = 0;
        int highlightDrawn = 0;
        int columnX = this.originX + 10;
        this.currentTextBox = null;
        // Draw background panel
        drawListBox(g, this.originX + 5, this.originY, this.width - 10, this.height, 0x2C2222, 0xE7DBB8, visibleCount);

        // Handle empty state
        if (itemCount == 0 && emptyText != null) {
            UiHelper.drawShadowString(g, emptyText, originX + 10, originY + AppState.lineSpacing + 10, -1, 0x0F203B);
        }
        // Iterate through each column definition (column name -> ListItems stored in map)
        for (int column = 0; column < this.itemNames.length; ++column) {
            int rowY = this.originY + 4;
            int cellX = columnX;
            // If column labels enabled and name is meaningful (not empty or special keys), draw header label above column
            if (this.showLabels && !this.itemNames[column].equals("") && !this.itemNames[column].startsWith("invisible")
                    && !this.itemNames[column].startsWith("tip") && !this.itemNames[column].startsWith("task")
                    && !this.itemNames[column].startsWith("extra")) {
                String label = this.itemNames[column];
                int labelWidth = AppState.font.stringWidth(label);
                // Draw centered label above current column
                UiHelper.drawShadowString(g, label, cellX + (this.itemWidths[column] - labelWidth >> 1), rowY - AppState.lineSpacing, -1, 0);
            }
            // Retrieve ListItems for current column key
            ListItems items = (ListItems) this.itemMap.get(this.itemNames[column]);
            if (items != null) {
                // Render each visible row for this column
                for (int row = this.scrollIndex; row < this.scrollIndex + this.visibleCount && row < items.values.length; ++row) {
                    anyRow = 1; // mark that at least one row is visible
                    boolean enabled = true; // assume enabled
                    items.selected = this.selectedIndex; // propagate current selection to column object
                    // If enabledFlags provided, use per-row enable status
                    if (this.enabledFlags != null) {
                        enabled = this.enabledFlags[row];
                    }
                    // Draw selection background for the selected row only once
                    if (highlightDrawn == 0 && row == this.selectedIndex && this.focused) {
                        if (enabled) {
                            drawTag(g, this.originX + 5, rowY, this.width - 14, this.rowHeight - 4, 0xF39700, 0xFFE991);
                        } else {
                            drawTag(g, this.originX + 5, rowY, this.width - 14, this.rowHeight - 4, 0xF39700, 0xC0C0C0);
                        }
                        highlightDrawn = 1; // ensure we draw only once
                    }

                    // Tip, task and extra columns are not drawn as cells
                    if (!this.itemNames[column].startsWith("tip") && !this.itemNames[column].startsWith("task") && !this.itemNames[column].startsWith("extra")) {
                        items.paintItem(g, cellX, rowY, this.itemWidths[column], this.rowHeight, row, enabled);
                        // Cache TextBox currently selected so that update() can process animation
                        if (items.type == 0 && items.values[row] instanceof TextBox) {
                            if (row == this.selectedIndex) {
                                this.currentTextBox = (TextBox) items.values[row];
                                this.tipText = currentTextBox.getText();
                                this.tipX = this.originX + 9; this.tipY = rowY + this.rowHeight;
                            } else {
                                ((TextBox) items.values[row]).reset();
                            }
                        }
                    }
                    // Tooltip content extraction (for selected row only)
                    if (row == this.selectedIndex && this.selectTime != -1){
                        if (items.type == 8 || items.type == 21) {
                            if (this.currentNotice == null) {
                                this.currentNotice = (ItemInfo) items.values[row];
                                this.tipX = this.originX + 9; this.tipY = rowY + this.rowHeight;
                            }
                        }
                        else if (items.type == 14) {
                            this.tooltip = (Tile) items.values[row];
                            this.tipX = this.originX + 9; this.tipY = rowY + this.rowHeight;
                        }
                        // Fallback: use raw tip column (key starts with tip)
                        else if (items.key.startsWith("tip")) {
                            this.tipText = (String) items.values[row];
                            this.tipX = this.originX + 9; this.tipY = rowY + this.rowHeight;
                        }
                        else if (items.key.startsWith("task")) {
                            int taskId = Integer.parseInt(((String) items.values[row]));
                            this.currentQuest = Game.player.findChatLine(taskId);
                            this.tipX = this.originX + 9; this.tipY = rowY + this.rowHeight;
                        }
                    }
                    rowY += this.rowHeight;
                }
            }
            columnX += this.itemWidths[column];
        }
        // Tooltip or detail panel below the list
        if (this.blinkOn && !this.detailOpen && anyRow != 0) {
            this.paintTooltip(g);
        } else if (this.detailOpen && anyRow != 0) {
            this.paintDetail(g);
        }
        // Overflow arrows when list content exceeds viewport
        if (this.overflow) {
            int bounce = (int) (GameScreen.tickCount % 8L);
            if (bounce > 4) {
                bounce = 7 - bounce; // bounce mirrored
            }
            UiHelper.uiMainSprite.drawFrameTransformed(g, 4, this.originX + (this.width - UiHelper.uiMainSprite.getFrameWidth(4) >> 1),
                    this.originY + this.height + bounce, 6); // bottom arrow
            UiHelper.uiMainSprite.drawFrameTransformed(g, 4, this.originX + (this.width - UiHelper.uiMainSprite.getFrameWidth(4) >> 1),
                    this.originY - 8 - bounce, 5); // top arrow
        }
        // Draw cursor marker if enabled
        if (GameRole.skillReady[0] && BaseWidget.enabled) {
            this.drawCursor(g, originX + (width - UiHelper.uiMainSprite.getFrameWidth(27) >> 1),
                    originY - UiHelper.uiMainSprite.getFrameHeight(27) + 10);
        }
    }

    // Detail / expanded description panel
    public void paintDetail(Graphics g) {
        // Abort if nothing to show
        if (this.currentNotice != null || this.tooltip != null || this.tipText != null || this.currentQuest != null) {
            // Branch 1: Task detail panel
            if (this.currentQuest != null) {
                int panelY = this.originY + this.height + 5; // location base
                // Retrieve first two lines for step texts
                String[] steps = this.currentQuest.firstTwoStepTexts();
                drawFilledFrame(g, this.originX + 5, panelY, this.width - 10, (AppState.fontHeight << 2) - 5, 0xCCA36F, 0xF3E5BF);
                g.setColor(0x895E4F);
                panelY += 4;
                g.fillRect(this.originX + 8, panelY, this.width - 20, AppState.fontHeight);
                g.setColor(0x2C2222);
                g.drawRect(this.originX + 8, panelY, this.width - 20, AppState.fontHeight);
                // Category title color depends on task type
                if (this.currentQuest.categoryName().equals("\u4e3b\u7ebf\u4efb\u52a1")) {
                    g.setColor(0x00FF00);
                }
                else {
                    g.setColor(-1);
                }
                g.drawString(this.currentQuest.categoryName(), this.originX + 10, panelY, 0);
                g.setColor(0xFFFF);
                g.drawString(this.currentQuest.typeName(), this.originX + this.width - 15, panelY, 8 | 16);
                int lineY = panelY + (AppState.fontHeight + 5);
                if (steps != null) {
                    if (steps.length == 1) {
                        this.textBoxes[0].setText("\u65e0");
                        this.textBoxes[1].setText(steps[0]);
                    } else {
                        for (int i = 0; i < steps.length; ++i) {
                            this.textBoxes[i].setText(steps[i]);
                        }
                    }
                }
                for (int i = 0; i < 2; ++i) {
                    this.textBoxes[i].draw(g, this.originX + 15, lineY, this.markerColors[i], 0x2C2222);
                    lineY += AppState.fontHeight + 2;
                }
                Object cleared = null;
            // Branch 2: Tooltip (non-task item)
            } else if (this.tooltip != null) {
                int panelY = this.originY + this.height + 15;
                String[] lines = UiHelper.splitLines(this.tooltip.getDescription());
                // Draw panel value at top-left of the list
                UiHelper.drawNumber(g, Game.player.gold, this.originX + 9, this.originY, 0, 32 | 4, true);
                // Main frame
                drawFilledFrame(g, this.originX + 5, panelY, this.width - 10, (AppState.fontHeight << 2) - 20, 0xCCA36F, 0xF3E5BF);
                g.setColor(0x895E4F);
                panelY += 4;
                g.fillRect(this.originX + 8, panelY, this.width - 20, AppState.fontHeight);
                g.setColor(0x2C2222);
                g.drawRect(this.originX + 8, panelY, this.width - 20, AppState.fontHeight);
                g.setColor(-1);
                g.drawString(lines[0], this.originX + 10, panelY, 0);
                int lineY = panelY + (AppState.fontHeight + 5);
                if (lines.length > 1) {
                    this.noticeBox.setText(lines[1]);
                    this.noticeBox.draw(g, this.originX + 10, lineY, 0x2C2222);
                }
            }
        }
    }

    /**
     * Draw inline tooltip for current item (selection hover text).
     */
    public void paintTooltip(Graphics g) {
        // Condition: selection timer started + existence of any tip source
        if (this.selectTime != -1 && (this.currentNotice != null || this.tooltip != null || this.tipText != null || this.currentQuest != null)) {
            String text; // content string sink
            // Elapsed duration since selection
            long elapsed = System.currentTimeMillis() - this.selectTime;
            int popupWidth = (this.width - 25) - (this.overflow ? 10 : 0); // reserve boundary
            text = null;
            // Delay threshold (500ms)
            if (elapsed > 500) {
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // Resolve source priority
                if (this.currentNotice != null) {
                    text = this.currentNotice.getDescription();
                } else if (this.tooltip != null) {
                    text = this.tooltip.getDescription();
                }
                else if (this.tipText != null) { text = this.tipText; }

                else if (this.currentQuest != null) {
                    text = this.currentQuest.stepsText();
                }
                // Invalidate old cached label if text changed
                if (this.lastTipText == null || !this.lastTipText.equals(text)) {
                    this.lastTipText = text;
                    if (!this.lastTipText.equals("")) {
                        this.tipPopup = new PagedText(this.lastTipText, popupWidth - 8, -1);
                    } else {
                        this.tipPopup = null;
                    }
                } else if (this.lastTipText.equals("")) {
                    this.tipPopup = null;
                }
                // If popup created, draw adjacent to selected row
                if (this.tipPopup != null) {
                    int popupHeight = (this.tipPopup.getLineCount() * AppState.lineSpacing) + 6;
                    int anchor = 16;
                    int textOffset = 10;
                    // Flip above the row when it would run past the list bottom
                    if (this.tipY + popupHeight >= this.originY + this.height) {
                        this.tipY -= this.rowHeight + popupHeight + 6;
                        textOffset = 0;
                        anchor = 32;
                    }
                    if (this.tipY < 5) { this.tipY = 5; }
                    if (this.tipPopup != null) {
                        drawAlignedFrame(g, this.tipX,  this.tipY+1, popupWidth,  this.tipPopup.getLineCount() * AppState.lineSpacing + 6, 0x0F203B, 0xF3E5BF, 0xCCA36F, anchor);
                        this.tipPopup.drawWithShadow(g, this.tipX+4,  this.tipY + textOffset, 0x3E1403, 0xC2BEA3, true);
                        this.currentNotice = null;
                    }
                }
            }
        }
    }

    /**
     * Replace column content.
     */
    public void setItemContent(String column, String[] content) {
        ListItems items = (ListItems) this.itemMap.get(column);
        if (items != null) {
            items.values = content;
        }
    }

    public void clearItems() {
        this.itemMap.clear();
        this.selectedIndex = 0;
    }

    /**
     * Provide enable/disable bit array (true=enabled / false=disabled draws gray).
     */
    public void handleKeys(boolean[] enableStates) {
        this.enabledFlags = enableStates;
    }

    /**
     * Update Y origin dynamically (for responsive layout adjustments).
     */
    public void setOriginY(int newY) {
        this.originY = newY;
    }

}
