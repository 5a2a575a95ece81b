/*
 * Shows a dialog made of a caption box, an optional monster picture on the left, a paged text
 * block beside it and a menu of options. The constructor sizes everything once from the screen
 * size and line metrics. onShow passes input to the menu and turns text pages. paint draws the
 * menu, box, page counter, picture and text in that order. The static width and panelWidth are
 * shared by every instance, so the sizes set by the most recently built panel apply to all of
 * them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class OptionPanel extends BaseWidget {
    private Menu menu;
    private String title;
    private PagedText textArea;
    private String[] options;
    private Monster item;
    private boolean hasScroll;
    /**
     * Height of the text region, not a width: three line spacings plus 10 on screens under 240
     * pixels high, otherwise four plus 10; lineSpacing 16 gives 58 or 74.
     */
    public static int width;
    public static int panelWidth;
    private int x;
    private int y;
    private int scrollX;
    private int scrollY;
    private int itemWidth;

    public OptionPanel(int monsterId, String text, String[] options, String[] values) {
        this.hasScroll = false;
        this.options = options;
        // Keeps a 15-pixel margin on each side on narrow screens and caps the panel at 300 wide; a
        // 240-wide screen gives panelWidth 210 and x = 120 - 105 = 15.
        if (GameScreen.screenWidth <= 336) {
            panelWidth = GameScreen.screenWidth - 30;
        } else {
            panelWidth = 300;
        }

        this.x = (GameScreen.screenWidth >> 1) - (panelWidth >> 1);
        this.y = 20;
        this.item = BattleUi.findMonster(monsterId);
        if (GameScreen.screenHeight < 240) {
            width = (AppState.lineSpacing << 1) + AppState.lineSpacing + 10;
        } else {
            width = (AppState.lineSpacing << 2) + 10;
        }

        // A taller monster stretches the region so its picture fits, with 10 pixels to spare.
        if (this.item != null && width < this.item.getHeight()) {
            width = this.item.getHeight() + 10;
        }

        this.title = this.item == null ? "" : this.item.name;
        if (this.item == null) {
            this.itemWidth = 0;
            this.textArea = new PagedText(text, panelWidth - (AppState.charWidth << 1), width - 10);
        } else {
            // The text width leaves room for the picture: bodies up to 80 wide reserve body width
            // plus 25, and wider ones are clamped to 82 and reserve 97 in all.
            this.itemWidth = this.item.getBodyWidth();
            if (this.itemWidth <= 80) {
                this.textArea = new PagedText(text, panelWidth - this.itemWidth - 25, width - 10);
            } else {
                this.itemWidth = 82;
                this.textArea = new PagedText(text, panelWidth - this.itemWidth - 15, width - 10);
            }
        }

        // The page counter appears only when the text needs more than one page, placed 60 pixels
        // in from the panel's right edge.
        if (this.textArea.getPageCount() > 1) {
            this.hasScroll = true;
            this.scrollX = this.x + panelWidth - 60;
            this.scrollY = this.y + 10;
        }

        this.menu = new Menu(this.title, null, this.options, values, 0, true);
    }

    @Override
    public void onShow() {
        // The menu handles selection input first; once this panel is finished, the menu is marked
        // finished too.
        this.menu.onShow();
        if (this.finished) {
            this.menu.finished = true;
        }

        // The first call after opening only sets pressed, so paging starts with the next call;
        // flags 2 or 15 go back a page, and 3 or 17 go forward.
        if (this.finished) {
            this.pressed = false;
        } else if (this.pressed) {
            if (!AppState.checkFlag(2, true) && !AppState.checkFlag(15, true)) {
                if (AppState.checkFlag(3, true) || AppState.checkFlag(17, true)) {
                    this.textArea.nextPage();
                }
            } else {
                this.textArea.previousPage();
            }
        } else {
            this.pressed = true;
        }

    }

    public int getSelection() {
        return this.menu.getSelection();
    }

    public void drawCounter(Graphics graphics, int x, int y, int current, int total, int flags) {
        int left = x;
        if (flags == 8) {
            int shifted = left + (AppState.fontHeight - 3);
        }

        int rowHeight = 10;
        UiHelper.uiMainSprite.drawFrameAnchored(graphics, 4, x + 1, y + (rowHeight >> 1) - 3, 0, 6);
        UiHelper.uiMainSprite.drawFrameAnchored(graphics, 5, x + 17, y + (rowHeight >> 1) - 3, 0, 6);
        UiHelper.drawText(new StringBuffer().append(current).append("/").append(total).toString(), graphics, x + 32, y + rowHeight, 36, -1);
    }

    @Override
    public void paint(Graphics graphics) {
        int textY = this.y + 5 + AppState.lineSpacing;
        int left = this.x;
        // The menu grid is painted first so the caption box and text draw over it.
        this.menu.paintGrid(graphics, true);
        this.drawCaptionBox(graphics, this.title, this.x, this.y, panelWidth, width + AppState.lineSpacing + 1);
        if (this.hasScroll) {
            this.drawCounter(graphics, this.scrollX, this.scrollY, this.textArea.getCurrentPage() + 1,
                    this.textArea.getPageCount(), 4);
        }

        int textX;
        // The gap between the picture column and the text is 10 pixels when the panel starts
        // beyond x 80, otherwise 15.
        if (left > 80) {
            textX = left + this.itemWidth + 10;
        } else {
            textX = left + this.itemWidth + 15;
        }

        if (this.item != null) {
            // Clips to the picture column so a wide sprite cannot spill into the text, then
            // restores the full-screen clip afterwards.
            graphics.setClip(this.x, this.y, this.itemWidth + 10, GameScreen.screenHeight);
            if (textY + this.item.getHeight() < width + AppState.lineSpacing) {
                this.item.sprite.drawAt(graphics, this.x + (this.item.getBodyWidth() >> 1),
                        textY + this.item.getHeight());
            } else {
                this.item.sprite.drawAt(graphics, this.x + (this.item.getBodyWidth() >> 1),
                        textY + this.item.getHeight());
            }

            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        this.textArea.draw(graphics, textX, textY, 2892322);
    }
}
