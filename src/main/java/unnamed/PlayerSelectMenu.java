/*
 * Shows a centred popup that lists up to six actors from a Vector under a title row. onShow calls
 * handleInput each frame; handleInput wraps the selection, activates the chosen actor or closes
 * the popup, and closes it when the player's inWorldSpace flag is set. A label wider than its row
 * is kept as a TextBox that scrolls only while selected. Activating a Monster calls its accept
 * method, while a Person is either sent to the server by id or stored as the player's pending
 * target before a script loads, depending on packetMode.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PlayerSelectMenu extends BaseWidget {
    private int left;
    private int top;
    private int rowHeight;
    private int itemTextWidth;
    private int height;
    private int width;
    private int selected = 0;
    private String title;
    private int titleWidth;
    private GameActor[] items;
    private int[] itemWidths;
    private Object[] itemLabels;
    private boolean packetMode;

    public PlayerSelectMenu(String title, Vector actors) {
        buildItems(title, actors);
    }

    /**
     * Rebuilds all arrays and the geometry, so it can be called again for a new list. With
     * lineSpacing 16, rowHeight is 26, and three actors give a height of 26 * 4 + 8 = 112, where
     * the extra row is the title.
     */
    public void buildItems(String title, Vector actors) {
        int size = actors.size();
        // Actors past the sixth are dropped.
        if (size > 6) {
            size = 6;
        }
        this.items = new GameActor[size];
        this.itemWidths = new int[size];
        this.itemLabels = new Object[size];
        this.title = title;
        this.titleWidth = AppState.font.stringWidth(title);
        this.rowHeight = AppState.lineSpacing + 10;
        this.height = (this.rowHeight * (size + 1)) + 8;
        this.width = GameScreen.screenWidth >> 1;
        this.itemTextWidth = this.width - 8;
        this.left = (GameScreen.screenWidth >> 1) - (this.width >> 1);
        this.top = (GameScreen.screenHeight >> 1) - (this.height >> 1);

        for (int idx = 0; idx < size; idx++) {
            this.items[idx] = (GameActor) actors.elementAt(idx);
            // Monsters and other actors get different label prefixes, and the width is measured
            // with the prefix included.
            if (this.items[idx] instanceof Monster) {
                this.itemWidths[idx] = AppState.font.stringWidth("NPC : " + ((GameActor) this.items[idx]).name);
            } else {
                this.itemWidths[idx] = AppState.font.stringWidth("\u73a9\u5bb6 : " + ((GameActor) this.items[idx]).name);
            }

            // Labels too wide for the row become scrolling text boxes
            if (this.itemWidths[idx] > this.itemTextWidth) {
                if (this.items[idx] instanceof Monster) {
                    TextBox textBox = new TextBox("NPC : " + ((GameActor) this.items[idx]).name, this.itemTextWidth - 10, 2);
                    this.itemLabels[idx] = textBox;
                } else {
                    TextBox textBox = new TextBox("\u73a9\u5bb6 : " + ((GameActor) this.items[idx]).name, this.itemTextWidth - 10, 2);
                    this.itemLabels[idx] = textBox;
                }
            } else if (this.items[idx] instanceof Monster) {
                this.itemLabels[idx] = "NPC : " + ((GameActor) this.items[idx]).name;
            } else {
                this.itemLabels[idx] = "\u73a9\u5bb6 : " + ((GameActor) this.items[idx]).name;
            }
        }
    }

    public void setPacketMode(boolean packetMode) {
        this.packetMode = packetMode;
    }

    /**
     * The popup closes only when the selection is in range; with an empty list the selection stays
     * 0, nothing happens and the popup stays open.
     */
    private void activateSelected() {
        if (this.selected < this.items.length) {
            if (this.items[this.selected] != null) {
                GameActor target = this.items[this.selected];
                if (target instanceof Monster) {
                    ((Monster) target).accept(4);
                } else if (target instanceof Person) {
                    // packetMode sends the target's id to the server; otherwise the target is
                    // stored on the player and a script menu is loaded.
                    if (this.packetMode) {
                        try {
                            Packet packet = new Packet((byte) 32, (byte) 19);
                            packet.writeInt(target.id);
                            AppState.sendPacket(packet);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Game.player.pendingTarget = target;
                        UiManager.loadScript("playermenu");
                        AppState.consumeFlag(4);
                        AppState.consumeFlag(16);
                    }
                }
            }
            finish();
        }
    }

    private void drawList(Graphics graphics) {
        int innerX = this.left + 5 + 2;
        int innerY = this.top + 4;
        graphics.setColor(5912103);
        graphics.fillRect(this.left + 2, innerY, this.width - 4, this.rowHeight - 7);
        graphics.setColor(2892322);
        graphics.drawRect(this.left + 2, innerY, this.width - 4, this.rowHeight - 7);
        if (this.titleWidth <= 0) {
            this.titleWidth = AppState.font.stringWidth(this.title);
        }

        // Subtraction binds before the shift, so titleX is (width - titleWidth) / 2 inside the
        // popup.
        int titleX = this.width - this.titleWidth >> 1;
        UiHelper.drawOutlinedStringDefault(graphics, this.title, this.left + titleX, innerY + (this.rowHeight >> 1) + (AppState.fontHeight >> 1), 11134198, 991291, 36);

        // Each row sits one rowHeight below the one before it, starting below the title bar; the
        // selected row gets different colours.
        for (int idx = 0; idx < this.items.length; idx++) {
            int itemX = this.left + (this.width - this.itemTextWidth >> 1);
            innerY += this.rowHeight;
            if (idx == this.selected) {
                drawValueBox(graphics, this.itemLabels[idx], this.itemWidths[idx], itemX + 2, innerY, this.itemTextWidth, this.rowHeight - 4, 2892322, 16183208, 16369268, 8978312, 0);
            } else {
                drawValueBox(graphics, this.itemLabels[idx], this.itemWidths[idx], itemX + 2, innerY, this.itemTextWidth, this.rowHeight - 4, 2892322, 11562040, 16495213, -1, 0);
            }
        }
    }

    @Override
    public void paint(Graphics graphics) {
        if (this.isReady()) {
            return;
        }
        drawHighlight(graphics, this.left, this.top, this.width, this.height);
        drawList(graphics);
    }

    /**
     * Up and down wrap at the ends; Math.max keeps the selection at 0 when the list is empty.
     */
    public void handleInput() {
        if (AppState.checkFlag(0, true)) {
            if (this.selected > 0) {
                this.selected--;
            } else {
                this.selected = Math.max(0, this.items.length - 1);
            }
        } else if (AppState.checkFlag(1, true)) {
            if (this.selected < this.items.length - 1) {
                this.selected++;
            } else {
                this.selected = 0;
            }
        } else if (AppState.checkFlag(9, true) || AppState.checkFlag(4, true)) {
            activateSelected();
        } else if (AppState.checkFlag(10, true)) {
            finish();
        }

        // Only the selected label scrolls; the others are reset
        for (int idx = 0; idx < this.itemLabels.length; idx++) {
            if (this.itemLabels[idx] instanceof TextBox) {
                if (idx == this.selected) {
                    ((TextBox) this.itemLabels[idx]).update();
                } else {
                    ((TextBox) this.itemLabels[idx]).reset();
                }
            }
        }
    }

    @Override
    public void onShow() {
        handleInput();
        if (Game.player.inWorldSpace) {
            finish();
        }
    }

    @Override
    public void reset() {
        super.reset();
    }

    /**
     * Returns the popup's left edge and does not report a status; getLimit below likewise returns
     * the top edge.
     */
    public int getStatus() {
        return this.left;
    }

    public int getLimit() {
        return this.top;
    }

    /**
     * Sets the shared finished field; nothing else is cleared.
     */
    public void finish() {
        this.finished = true;
    }
}
