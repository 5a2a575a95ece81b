/*
 * Shows the details of one item: a header with the item's icon and name, a tab that pages through
 * a description, and, when itemCount is positive, a second tab listing numbered slots with their
 * items. The item data lives in static fields shared by every instance. The constructor overwrites
 * items and title only when it is given non-null values, then layout sizes the panels and builds
 * the PagedText and ListMenu from that shared state. onShow pages the text or switches tabs,
 * refreshing the slot rows whenever their tab is entered, and paint draws the selected tab.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ItemScreen extends BaseWidget {
    private String[] tabNames = new String[]{"常规", "插槽"};
    private int selectedTab;
    private int width;
    private int top;
    private int labelY2;
    private int listY;
    private int listHeight;
    private int panelY;
    private int panelHeight;
    private int iconX;
    private int textX;
    /**
     * These static fields are shared by every instance; a null constructor argument keeps the
     * value left by an earlier screen.
     */
    public static ItemInfo currentItem;
    public static int itemCount = 0;
    public static ItemInfo[] items = null;
    public static String title = null;
    public static ItemInfo[] slots = null;
    private ListMenu slotList;
    private PagedText textPanel;
    /**
     * A separate ItemInfo holding only the current item's icon and name, so the header can still
     * be drawn when currentItem is null.
     */
    private ItemInfo infoItem = null;
    private int itemColor;
    public ItemScreen(String title, ItemInfo[] items) {
        if (items != null) {
            ItemScreen.items = items;
        }
        if (title != null) {
            ItemScreen.title = title;
        }
        // layout must run after the static fields are set, since it reads title and itemCount.
        this.layout();
        this.infoItem = new ItemInfo();
        if (ItemScreen.currentItem != null) {
            this.infoItem.iconId = ItemScreen.currentItem.iconId;
            this.infoItem.name = ItemScreen.currentItem.name;
        } else {
            this.infoItem.iconId = 0;
            this.infoItem.name = "错误";
        }
    }

    public void initContent() {
    }

    /**
     * Linear search that returns the first non-null item matching both idLow and quality, or null
     * when none matches; items must be set before this is called.
     */
    public static ItemInfo findItem(int id, byte quality) {
        for (int i = 0; i < ItemScreen.items.length; ++i) {
            ItemInfo item = items[i];
            if (item == null || item.idLow != id || item.quality != quality) continue;
            return item;
        }
        return null;
    }

    /**
     * Fills three parallel columns with one row per itemCount entry, each value being idLow,
     * iconId and quality joined by commas. Rows past the end of items get a placeholder name and
     * an empty value; for example, itemCount 3 with two items fills rows 1 and 2 and leaves row 3
     * empty.
     */
    public void refreshSlots() {
        if (ItemScreen.items != null) {
            int count = ItemScreen.itemCount;
            String[] names = new String[count];
            String[] labels = new String[count];
            String[] values = new String[count];
            for (int i = 0; i < count; ++i) {
                labels[i] = new StringBuffer().append("\u7b2c ").append(Integer.toString(i + 1)).append(" \u5b54").toString();
                if (i < items.length) {
                    names[i] = items[i].name;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(items[i].idLow);
                    buffer.append(",");
                    buffer.append(items[i].iconId);
                    buffer.append(",");
                    buffer.append(items[i].quality);
                    values[i] = buffer.toString();
                    continue;
                }
                names[i] = "(\u7a7a)";
                values[i] = "";
            }
            // slotList exists only when layout saw an itemCount above 0; onShow calls this method
            // only on tab 1, which exists only in that case.
            this.slotList.setItems("shaft", labels, 0, null, null);
            this.slotList.setItems("icon", values, 21, null, null);
            this.slotList.setItems("item", names, 0, null, null);
        }
    }

    /**
     * Stacks the areas from the top using lineSpacing. With lineSpacing 16 and a 320 px screen:
     * labelY2 is 22, listY 28, listHeight 276, panelY 50 and panelHeight 245, so 15 whole lines
     * fit and the text panel gets 240 px.
     */
    public void layout() {
        this.selectedTab = 0;
        this.width = GameScreen.screenWidth;
        this.top = 0;
        this.labelY2 = AppState.lineSpacing + 6;
        this.listY = this.labelY2 + 6;
        this.listHeight = GameScreen.screenHeight - this.listY - AppState.lineSpacing;
        this.panelY = this.listY + AppState.lineSpacing + 6;
        this.panelHeight = this.listHeight - AppState.lineSpacing - 15;
        int visibleLines = this.panelHeight / AppState.lineSpacing;
        String[] propKeys = new String[]{"prop"};
        int[] propWidths = new int[]{this.width};
        // The text panel is built only when a title exists, which is why onShow and paint check it
        // for null.
        if (ItemScreen.title != null) {
            this.textPanel = new PagedText(ItemScreen.title, (this.width - 20), visibleLines * AppState.lineSpacing);
        }
        this.initContent();
        // With no items the screen has a single tab, so the tab flags in onShow always land back
        // on tab 0.
        if (ItemScreen.itemCount <= 0) {
            this.tabNames = new String[1];
            this.tabNames[0] = "\u5e38\u89c4";
        } else {
            String[] slotNames = new String[]{"shaft", "icon", "item"};
            // Column widths are a quarter, a quarter and a half of the screen, each minus 5 px.
            int[] slotWidths = new int[]{(GameScreen.screenWidth >> 2) - 5, (GameScreen.screenWidth >> 2) - 5, (GameScreen.screenWidth >> 1) - 5};
            this.tabNames = new String[2];
            this.tabNames[0] = "\u5e38\u89c4";
            this.tabNames[1] = "\u63d2\u69fd";
            this.slotList = new ListMenu(5, this.panelY, this.width - 10, this.panelHeight, slotNames, slotWidths, 2);
            this.refreshSlots();
        }
        this.textX = GameScreen.screenWidth >> 2;
        this.iconX = 5;
        // itemColor stays 0 when no current item is set.
        if (ItemScreen.currentItem != null) {
            this.itemColor = UiHelper.getPaletteColor(ItemScreen.currentItem.sortOrder);
        }
    }

    public void onShow() {
        super.onShow();
        // finished clears pressed; the first call only sets pressed, so input is read from the
        // next call on.
        if (this.finished) {
            this.pressed = false;
        } else if (this.pressed) {
            // On tab 0, flags 0 or 13 turn the text back a page and flags 1 or 19 turn it forward.
            if (this.selectedTab == 0) {
                if (AppState.checkFlag(0, true) || AppState.checkFlag(13, true)) {
                    if (this.textPanel != null) {
                        this.textPanel.previousPage();
                    }
                } else if ((AppState.checkFlag(1, true) || AppState.checkFlag(19, true)) && this.textPanel != null) {
                    this.textPanel.nextPage();
                }
            }
            if (this.selectedTab == 1 && this.slotList != null) {
            }
            this.scrollUp();
            // Tab changes wrap over tabNames. Entering tab 1 rebuilds the slot rows from the
            // current static items, and entering tab 0 calls initContent.
            if (AppState.checkFlag(22, true) || AppState.checkFlag(2, true)) {
                --this.selectedTab;
                if (this.selectedTab < 0) {
                    this.selectedTab = this.tabNames.length - 1;
                }
                if (this.selectedTab == 1) {
                    this.refreshSlots();
                }
                if (this.selectedTab == 0) {
                    this.initContent();
                }
            } else if (AppState.checkFlag(21, true) || AppState.checkFlag(3, true)) {
                ++this.selectedTab;
                if (this.selectedTab >= this.tabNames.length) {
                    this.selectedTab = 0;
                }
                if (this.selectedTab == 1) {
                    this.refreshSlots();
                }
                if (this.selectedTab == 0) {
                    this.initContent();
                }
            }
            // Only tab 1 passes the call on to the slot list.
            if (this.selectedTab == 1) {
                this.slotList.onShow();
            } else if (this.selectedTab == 0) {
            }
        } else {
            this.pressed = true;
        }
    }

    public void paint(Graphics g) {
        this.drawHeader(g, 0, 0, this.infoItem.name, false, this.itemColor);
        // A 20 px frame with an 18 px black inset behind the item icon.
        g.setColor(0xc29935);
        g.fillRect(9, this.top + 10, 20, 20);
        g.setColor(0);
        g.fillRect(10, this.top + 11, 18, 18);
        this.infoItem.drawIcon(g, 10, this.top + 11, 20);
        // Same bob fold as the chat panel arrows: 0,1,2,3,4,2,1,0.
        int bob = (int)(GameScreen.tickCount % 8L);
        if (bob > 4) {
            bob = 7 - bob;
        }
        UiHelper.uiMainSprite.drawFrameAnchored(g, 4, this.iconX + bob, this.listY + (AppState.lineSpacing >> 1) + 2, 0, 6);
        UiHelper.uiMainSprite.drawFrameAnchored(g, 5, this.iconX + this.width - bob - 10, this.listY + (AppState.lineSpacing >> 1) + 2, 0, 10);
        // Tab labels start to the right of the combined width of two arrow frames.
        int tabX = this.iconX + UiHelper.uiMainSprite.getFrameWidth(18) + UiHelper.uiMainSprite.getFrameWidth(19) + 6;
        for (int index = 0; index < this.tabNames.length; ++index) {
            int textColor = 0xd0c8c0;
            int bgColor = 0x0f203b;
            if (index == this.selectedTab) {
                bgColor = 0x0f203b;
                textColor = 0xffffff;
            }
            UiHelper.drawOutlinedStringDefault(g, this.tabNames[index], tabX, this.listY + AppState.lineSpacing + 1, textColor, bgColor, 36);
            tabX += AppState.font.stringWidth(this.tabNames[index]) + 5;
        }
        switch (this.selectedTab) {
            case 0: {
                this.drawInsetFrame(g, this.iconX, this.panelY, this.width - 10, this.panelHeight);
                // Until onShow has set pressed, tab 0 shows only its empty frame.
                if (!this.pressed) return;
                int innerX = this.iconX + 5;
                int innerY = this.panelY + 3;
                if (this.textPanel != null) {
                    this.textPanel.draw(g, this.iconX + 10, this.panelY + 4, 0xf0faae, 0x0f203b);
                    // Page arrows appear at the panel's horizontal centre only when an earlier or
                    // a later page exists.
                    if (this.textPanel.hasPreviousPage()) {
                        UiHelper.uiMainSprite.drawFrameAnchored(g, 5, (this.width >> 1) - 10, this.panelY - bob - 5, 6, 6);
                    }
                    if (this.textPanel.hasNextPage()) {
                        UiHelper.uiMainSprite.drawFrameTransformed(g, 5, (this.width >> 1) - 10, this.panelY + this.panelHeight - bob - 10, 5);
                    }
                }
                break;
            }
            case 1: {
                // A finished screen skips drawing the slot list.
                if (this.finished) break;
                this.slotList.paint(g);
                break;
            }
        }
        // The labels sit half a font height above the bottom of the panel.
        this.drawLabels(g, this.panelY + this.panelHeight - (AppState.fontHeight >> 1));
    }
}
