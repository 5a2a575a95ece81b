/*
 * Lays out labeled buttons in a grid of at most three columns inside a centered panel, with room
 * above for an optional paged help text. layout derives every rectangle from the screen size and
 * the label count, and the hit tests and paint reuse those cached values. Each onShow reads a
 * pending tap from GameScreen and passes it to item selection, the help page buttons and the close
 * corner, then clears the tap. The caller collects a tapped item with takeSelection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Grid of labeled buttons (up to 3 columns) drawn inside a centered panel,
 * optionally above a pageable help-text panel.
 */
public class GridMenu extends BaseWidget {

    private String[] labels;
    private PagedText helpPanel;
    private int[] itemX, itemY;
    private int itemWidth, itemHeight;
    private int panelWidth, panelHeight, listHeight;
    private int panelX, panelY;
    private int columns, rows;
    /**
     * Holds -1 while no item is waiting; hitItem sets it and takeSelection clears it.
     */
    private int pendingIndex = -1;
    private boolean[] itemEnabled;

    public GridMenu(PagedText text, String[] labels) {
        this.labels = labels;
        helpPanel = text;
        layout();
    }

    public GridMenu(String[] labels) {
        this.labels = labels;
        layout();
    }

    public void layout() {
        panelWidth  = GameScreen.screenWidth - 20;
        panelHeight = (GameScreen.screenHeight * 3) / 4 + 15;
        itemWidth   = (panelWidth / 3) - 5;
        itemHeight  = AppState.lineSpacing + 6;
        listHeight  = panelHeight - (itemHeight << 1) - 10;
        panelX      = (GameScreen.screenWidth  - panelWidth)  / 2;
        panelY      = (GameScreen.screenHeight - panelHeight) / 2;

        // Three or more labels fill three columns; fewer labels use one column per label.
        if (labels.length >= 3) columns = 3;
        else columns = labels.length;

        // Rounds up, so 5 labels in 3 columns give 5 / 3 + 1 = 2 rows, with the second row holding
        // two items.
        if (labels.length % columns == 0) rows = labels.length / columns;
        else rows = labels.length / columns + 1;

        // Centers the row block horizontally: with panelWidth 220, itemWidth is 220 / 3 - 5 = 68,
        // so the offset is (220 - 204) / 2 = 8 pixels.
        int ix = panelX + (panelWidth - columns * itemWidth) / 2;
        int iy = panelY + listHeight;
        itemX = new int[labels.length];
        itemY = new int[labels.length];
        for (int y = 0; y < rows; ++y) {
            for (int j = 0; j < columns && y * columns + j < labels.length; ++j) {
                itemX[y * columns + j] = ix;
                itemY[y * columns + j] = iy;
                ix += itemWidth;
            }
            // Each new row starts again at the left edge of the centered block.
            ix = panelX + (panelWidth - columns * itemWidth) / 2;
            iy += itemHeight + 3;
        }
        // Rebuilding this array re-enables every item, so setLabels discards earlier disableItem
        // calls.
        itemEnabled = new boolean[labels.length];
        for (int i = 0; i < labels.length; ++i) itemEnabled[i] = true;
    }

    // -- text panel --------------------------------------------------------
    public void setHelpText(String text) {
        if (text != null) {
            // The text is sized from the current layout, narrower than the panel by 50 pixels and
            // one font height shorter than the space above the grid.
            helpPanel = new PagedText(text, panelWidth - 50,
                listHeight - AppState.fontHeight);
        }
    }

    public void setLabels(String[] labels) {
        if (labels != null) this.labels = labels;
        layout();
    }

    /**
     * The index must be below the current label count.
     */
    public void disableItem(int i) { itemEnabled[i] = false; }
    public void enableItem(int i)  { itemEnabled[i] = true; }

    // -- tick --------------------------------------------------------------
    public void onShow() {
        // selectedIndex and selectedGroup carry the tap's x and y, with -1 meaning no tap is
        // pending.
        if (GameScreen.selectedIndex != -1 && GameScreen.selectedGroup != -1) {
            handlePointer();
        } else {
            idle();
        }
    }

    /** returns (and clears) the index of a just-tapped grid item, or -1. */
    public int takeSelection() {
        int temp = pendingIndex;
        pendingIndex = -1;
        return temp;
    }

    /** hit-tests an (x, y) tap against the grid, latches the index of the last enabled hit */
    private void hitItem(int x, int y) {
        for (int i = 0; i < labels.length; ++i) {
            // Bounds are inclusive, so a tap on the edge shared by two neighbours matches both and
            // the higher index wins.
            if (x >= itemX[i] && x <= itemX[i] + itemWidth
                    && y >= itemY[i] && y <= itemY[i] + itemHeight
                    && itemEnabled[i]) {
                pendingIndex = i;
            }
        }
    }

    public void handleButtons(int x, int y) {
        if (helpPanel != null) {
            // The right 20-pixel strip works as paging buttons: its upper part, from 50 pixels
            // down to half the list height, goes back, and the lower half goes forward.
            if (helpPanel.hasPreviousPage()
                    && y >= panelY + 50 && y <= panelY + (listHeight >> 1)
                    && x >= panelX + panelWidth - 20 && x <= panelX + panelWidth) {
                helpPanel.previousPage();
            }
            if (helpPanel.hasNextPage()
                    && y >= panelY + (listHeight >> 1) && y <= panelY + listHeight
                    && x >= panelX + panelWidth - 20 && x <= panelX + panelWidth) {
                helpPanel.nextPage();
            }
        }
    }

    public void handleCloseClick(int x, int y) {
        // The close zone is the 40 by 40 corner at the panel's top right.
        if (x <= panelX + panelWidth
                && x >= panelX + panelWidth - 40
                && y >= panelY && y <= panelY + 40) {
            finish();
        }
    }

    public void handlePointer() {
        hitItem(GameScreen.selectedIndex, GameScreen.selectedGroup);
        handleButtons(GameScreen.selectedIndex, GameScreen.selectedGroup);
        handleCloseClick(GameScreen.selectedIndex, GameScreen.selectedGroup);
        // Resetting both values means onShow handles each tap once.
        GameScreen.selectedIndex = -1;
        GameScreen.selectedGroup = -1;
    }

    public void idle() {}

    // -- paint -------------------------------------------------------------
    public void paint(Graphics gfx) {
        drawInsetFrame(gfx, panelX, panelY, panelWidth, panelHeight);

        UiHelper.uiMainSprite.drawFrame(gfx, 38,
            panelX + panelWidth - UiHelper.uiMainSprite.getFrameWidth(38) - 3, panelY + 2);

        // help text at the top left
        if (helpPanel != null) {
            helpPanel.draw(gfx, panelX + 3, panelY + 3, -1, 0);
        }

        // scroll buttons
        UiHelper.uiMainSprite.drawFrameAnchored(gfx, 5, panelX + panelWidth - 20, panelY + 50, 6, 6);
        UiHelper.uiMainSprite.drawFrameAnchored(gfx, 5, panelX + panelWidth - 20,
            panelY + (listHeight >> 1) + 50, 5, 6);

        // grid items
        for (int i = 0; i < labels.length; ++i) {
            // A disabled item is neither drawn nor matched by hitItem.
            if (itemEnabled[i]) {
                drawCenteredLabel(gfx, labels[i], itemX[i], itemY[i], itemWidth, itemHeight);
            }
        }
    }
}
