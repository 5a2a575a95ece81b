/*
 * Focusable widget of one of three kinds: a rounded button, or a toggle or checkbox drawn as a
 * sprite frame beside a label. onShow turns input into state: when AppState reports flag 4 or 16,
 * a button latches pressed and a toggle or checkbox flips checked. Callers read a press once
 * through consumePressed and read the check state through isChecked.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ToggleButton extends Component {
    /**
     * These kind values are tested in paint and onShow; any other kind draws nothing and ignores
     * input.
     */
    public static int kindButton = 0;
    public static int kindToggle = 1;
    public static int kindCheckbox = 2;
    private boolean pressed;
    private boolean focused;
    private boolean checked;
    private boolean highlighted;
    private String text = "";
    private int kind;
    private int textColor;
    private int shadowColor;
    private int borderColor;

    public ToggleButton(String text, int kind) {
        this.text = text;
        this.kind = kind;
        // A checkbox starts checked; buttons and toggles start unchecked.
        if (this.kind == kindCheckbox) {
            this.checked = true;
        }

        this.setFocusable(true);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void paint(Graphics graphics) {
        if (this.kind == kindButton) {
            if (this.focused || this.pressed || this.selected || this.highlighted) {
                // Focused, pressed, selected or highlighted each switch to the active fill, text
                // and border colors. The inherited padding field holds the fill color here.
                this.padding = 16559727;
                this.textColor = 16777215;
                this.borderColor = 15984063;
            } else {
                this.padding = 5912103;
                this.textColor = 11134198;
                this.borderColor = 16748310;
            }

            this.shadowColor = 991291;
            graphics.setColor(this.padding);
            // Layered rounded shapes with 10-pixel corner arcs: the fill, a fixed-color outer
            // outline, the border-color line, then a fixed-color inner outline.
            graphics.fillRoundRect(this.x, this.y, this.width - 3, this.height - 1, 10, 10);
            graphics.setColor(4724760);
            graphics.drawRoundRect(this.x - 1, this.y, this.width, this.height - 1, 10, 10);
            graphics.setColor(this.borderColor);
            graphics.drawRoundRect(this.x, this.y + 1, this.width - 2, this.height - 3, 10, 10);
            graphics.setColor(4724760);
            graphics.drawRoundRect(this.x + 1, this.y + 2, this.width - 4, this.height - 5, 10, 10);
            if (this.text != null) {
                // Anchor 17 is HCENTER|TOP. The shift applies after the subtraction, so a height
                // of 24 with a font height of 12 puts the text top at y + 6.
                UiHelper.drawOutlinedStringDefault(graphics, this.text, this.x + (this.width >> 1), this.y + (this.height - AppState.fontHeight >> 1), this.textColor, this.shadowColor, 17);
            }
        } else if (this.kind == kindToggle || this.kind == kindCheckbox) {
            if (this.checked) {
                UiHelper.uiMainSprite.drawFrame(graphics, 1, this.x, this.y + this.height / 2);
            } else {
                UiHelper.uiMainSprite.drawFrame(graphics, 0, this.x, this.y + this.height / 2);
            }

            // Only selected changes the label color here; focus and highlight do not.
            if (this.selected) {
                this.textColor = 16777215;
            } else {
                this.textColor = 11134198;
            }

            this.shadowColor = 991291;
            if (this.text != null) {
                // Anchor 20 is LEFT|TOP, with the label 20 pixels right of x and 4 pixels above
                // the vertical middle.
                UiHelper.drawOutlinedStringDefault(graphics, this.text, this.x + 20, this.y + this.height / 2 - 4, this.textColor, this.shadowColor, 20);
            }
        }

    }

    public void handleKey(int key) {
    }

    /**
     * Either flag being set makes a button latch pressed until consumePressed. A toggle or
     * checkbox flips on every call that sees a flag, so two such calls restore it.
     */
    public void onShow() {
        if (AppState.checkFlag(4, true) || AppState.checkFlag(16, true)) {
            if (this.kind == kindButton) {
                this.pressed = true;
            } else if (this.kind == kindToggle || this.kind == kindCheckbox) {
                this.checked = !this.checked;
            }
        }

    }

    /**
     * Returns the latched press and clears it, so each press is reported once.
     */
    public boolean consumePressed() {
        boolean wasPressed = this.pressed;
        if (this.pressed) {
            this.pressed = false;
        }

        return wasPressed;
    }

    public boolean isChecked() {
        return this.checked;
    }
}
