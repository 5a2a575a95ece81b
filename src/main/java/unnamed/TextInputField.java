/*
 * Wraps a MIDP TextField whose input constraint is chosen from a mode code given at construction,
 * and returns its text trimmed.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public class TextInputField {
    private int mode;
    private TextField textField;

    /**
     * Mode 1 accepts digits only. Modes 2 and 3 accept any text but start in Latin input through
     * the IS_LATIN subset. Every other mode accepts any text.
     */
    public TextInputField(String label, String text, int maxSize, int mode) {
        if (mode == 1) {
            this.textField = new TextField(label, text, maxSize, TextField.NUMERIC);
        } else if (mode != 2 && mode != 3) {
            this.textField = new TextField(label, text, maxSize, TextField.ANY);
        } else {
            this.textField = new TextField(label, text, maxSize, TextField.ANY);
            this.textField.setInitialInputMode("IS_LATIN");
        }

        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    public TextField getTextField() {
        return this.textField;
    }

    /**
     * Returns the field's text without leading or trailing whitespace.
     */
    public String getText() {
        return this.textField.getString().trim();
    }

    public void setText(String text) {
        if (this.textField != null) {
            this.textField.setString(text);
        }
    }
}
