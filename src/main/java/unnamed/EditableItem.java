/*
 * Input field drawn on the game canvas whose value is edited on a separate MIDP screen: onShow
 * switches the display to a Form with a TextField, or to an exclusive List in mode 4, and
 * commandAction handles their commands and returns to GameScreen.instance. Accepted text is
 * trimmed, checked by InputValidator and wrapped in a PagedText that paint draws beside a label or
 * icon; rejected text opens an error form. Mode 2 builds no editor and is not focusable. layout
 * must run before setText.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * 可编辑项组件
 */
public class EditableItem extends Component implements CommandListener {

    private PagedText renderer;
    private Command closeCommand;
    private Command errorOkCommand;
    private Command errorCloseCommand;
    private Command okCommand;
    private Command listOkCommand;
    private Command listBackCommand;
    private TextField textField;
    private StringItem promptItem;
    private StringItem valueItem;
    private Form inputForm;
    private Form errorForm;
    private List optionList;

    private String text = "";
    private String label = "";

    private int inputType;
    /**
     * 2 is read-only, 3 shows an icon instead of the label, 4 picks from a list, and 1 draws the
     * rendered text from the top.
     */
    private int mode;
    private int textColor;

    private int drawX;

    private int iconIndex;
    private int iconWidth;
    private int iconHeight;
    private int textX;
    private int textWidth;

    /**
     * Mode 2 only stores its strings and mode 4 only builds the list and its commands; other modes
     * build the input and error forms. inputType 1 allows digits only, and types 2 and 3 start in
     * Latin input mode.
     */
    public EditableItem(String label, String text, int maxLength,
                        int inputType, int mode) {
        if (mode == 2) {
            this.text = text;
            this.label = label;
            this.mode = mode;
            setFocusable(false);
            return;
        }

        if (mode == 4) {
            this.text = text;
            this.label = label;
            this.mode = mode;
            optionList = new List(label, List.EXCLUSIVE);
            listOkCommand = new Command("\u786e\u5b9a", Command.OK, 0);
            listBackCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
            optionList.addCommand(listOkCommand);
            optionList.addCommand(listBackCommand);
            optionList.setCommandListener(this);
            return;
        }

        this.inputType = inputType;
        this.mode = mode;
        this.text = text;
        this.label = label;
        inputForm = new Form("\u8f93\u5165");
        errorForm = new Form("\u8f93\u5165\u9519\u8bef");
        promptItem = new StringItem("\u63d0\u793a\uff1a", "\u60a8\u8f93\u5165\u7684\u5b57\u7b26\u4e0d\u5408\u6cd5");
        valueItem = new StringItem("", InputValidator.getHint(inputType));
        if (inputType == 1) {
            textField = new TextField(label, text, maxLength, TextField.NUMERIC);
        } else if (inputType == 2 || inputType == 3) {
            textField = new TextField(label, text, maxLength, TextField.ANY);
            textField.setInitialInputMode("IS_LATIN");
        } else {
            textField = new TextField(label, text, maxLength, TextField.ANY);
        }
        errorOkCommand = new Command("\u786e\u5b9a", Command.OK, 0);
        errorCloseCommand = new Command("\u5173\u95ed", Command.BACK, 0);
        closeCommand = new Command("\u5173\u95ed", Command.BACK, 0);
        okCommand = new Command("\u786e\u5b9a", Command.OK, 0);
        errorForm.append(promptItem);
        errorForm.addCommand(errorOkCommand);
        errorForm.addCommand(errorCloseCommand);
        errorForm.setCommandListener(this);
        inputForm.append(textField);
        inputForm.append(valueItem);
        inputForm.addCommand(okCommand);
        inputForm.addCommand(closeCommand);
        inputForm.setCommandListener(this);
    }

    /**
     * In mode 3 textX skips the icon frame's width and iconWidth takes the frame's height, which
     * paint uses to center the icon. Otherwise the label's width is reserved: x 10, width 200 and
     * a 40-pixel label give textX 53 and textWidth 155. Each call makes a new renderer.
     */
    public void layout() {
        drawX = x;
        if (mode == 3) {
            textX = x + UiHelper.uiMainSprite.getFrameWidth(iconIndex);
            textWidth = width - UiHelper.uiMainSprite.getFrameWidth(iconIndex);
            iconWidth = UiHelper.uiMainSprite.getFrameHeight(iconIndex);
            iconHeight = UiHelper.uiMainSprite.getFrameWidth(iconIndex);
        } else {
            textX = x + AppState.font.stringWidth(label) + 3;
            textWidth = width - AppState.font.stringWidth(label) - 5;
        }
        renderer = new PagedText(text, textWidth, height);
    }

    /**
     * Takes a sprite frame index. It has no list branch, so any mode but 2 builds the forms, and
     * no Latin input mode is set.
     */
    public EditableItem(String label, String text, int maxLength, int inputType, int mode, int index) {
        if (mode == 2) {
            this.text = text;
            this.label = label;
            this.mode = mode;
            iconIndex = index;
            setFocusable(false);
            return;
        }

        this.inputType = inputType;
        this.mode = mode;
        inputForm = new Form("\u8f93\u5165");
        errorForm = new Form("\u8f93\u5165\u9519\u8bef");
        promptItem = new StringItem("\u63d0\u793a\uff1a", "\u60a8\u8f93\u5165\u7684\u5b57\u7b26\u4e0d\u5408\u6cd5");
        valueItem = new StringItem("", InputValidator.getHint(inputType));
        if (inputType == 1) {
            textField = new TextField(label, text, maxLength, TextField.NUMERIC);
        } else {
            textField = new TextField(label, text, maxLength, TextField.ANY);
        }
        errorOkCommand = new Command("\u786e\u5b9a", Command.OK, 0);
        errorCloseCommand = new Command("\u5173\u95ed", Command.BACK, 0);
        closeCommand = new Command("\u5173\u95ed", Command.BACK, 0);
        okCommand = new Command("\u786e\u5b9a", Command.OK, 0);
        errorForm.append(promptItem);
        errorForm.addCommand(errorOkCommand);
        errorForm.addCommand(errorCloseCommand);
        errorForm.setCommandListener(this);
        inputForm.append(textField);
        inputForm.append(valueItem);
        inputForm.addCommand(okCommand);
        inputForm.addCommand(closeCommand);
        inputForm.setCommandListener(this);
        this.text = text;
        this.label = label;
        iconIndex = index;
    }

    /**
     * optionList exists only when the first constructor ran with mode 4.
     */
    public void addOption(String text, Image img) {
        optionList.append(text, img);
    }

    /**
     * On OK the trimmed value replaces text only if InputValidator accepts it, and the renderer is
     * then rebuilt with the current textWidth and height. Otherwise the old text stays and the
     * error form shows, and both of its commands return to the input form. A list choice stores
     * the selected string without a new renderer, since paint draws mode 4 text directly.
     */
    public void commandAction(Command command, Displayable display) {
        if (command == closeCommand) {
            GameScreen.display.setCurrent(GameScreen.instance);
        } else if (command == okCommand) {
            String value = textField.getString().trim();
            if (InputValidator.isValid(inputType, value)) {
                text = value;
                GameScreen.display.setCurrent(GameScreen.instance);
                renderer = null;
                renderer = new PagedText(text, textWidth, height);
            } else {
                GameScreen.display.setCurrent(errorForm);
            }
        } else if (command == errorOkCommand || command == errorCloseCommand) {
            GameScreen.display.setCurrent(inputForm);
        } else if (command == listOkCommand) {
            text = optionList.getString(optionList.getSelectedIndex());
            GameScreen.display.setCurrent(GameScreen.instance);
        } else if (command == listBackCommand) {
            GameScreen.display.setCurrent(GameScreen.instance);
        }
    }

    /**
     * The editor opens only when at least one of AppState flags 4 and 11 to 20 checks true;
     * otherwise nothing happens.
     */
    public void onShow() {
        if (AppState.checkFlag(4, true) || AppState.checkFlag(11, true) || AppState.checkFlag(12, true)
                || AppState.checkFlag(13, true) || AppState.checkFlag(14, true) || AppState.checkFlag(15, true)
                || AppState.checkFlag(16, true) || AppState.checkFlag(17, true) || AppState.checkFlag(18, true) || AppState.checkFlag(19, true) || AppState.checkFlag(20, true)) {
            if (mode == 4) {
                GameScreen.display.setCurrent(optionList);
            } else {
                GameScreen.display.setCurrent(inputForm);
            }
        }
    }

    public String getText() {
        return text;
    }

    /**
     * renderer is null until layout runs.
     */
    public void setText(String text) {
        this.text = text;
        renderer.setText(text);
    }

    /**
     * The inherited padding field holds the background color, chosen by the selection state on
     * each paint. In mode 4 the sprite frame is anchored top-right (24 is RIGHT | TOP) at the
     * box's right end.
     */
    public void paint(Graphics g) {
        if (selected) {
            padding = 16559727;
        } else {
            padding = 9002575;
        }

        textColor = 4068355;
        if (mode == 3) {
            g.setColor(padding);
            g.fillRect(drawX, y, width, height);
            UiHelper.uiMainSprite.drawFrameTransformed(g, iconIndex, drawX + 2, y + (height - iconWidth >> 1), 0);
        } else if (mode == 4) {
            if (selected) {
                g.setColor(-1);
                g.drawRect(textX - 1, y - 1, textWidth, height);
                g.setColor(0x00000000);
                g.drawRect(textX, y, textWidth, height);
            }
            g.setColor(padding);
            g.fillRect(textX, y, textWidth, height);
            UiHelper.uiMainSprite.drawFrameAnchored(g, 5, textX + textWidth - 2, y + (height - 10 >> 1), 5, 24);
        } else {
            g.setColor(-1);
            g.drawString(label, drawX, y + (height - AppState.fontHeight >> 1), 20);
            g.setColor(padding);
            g.fillRect(textX, y, textWidth, height);
        }
        // Modes 2 and 4 draw text as a single string; other modes draw nothing until the renderer
        // exists.
        if (mode == 2 || mode == 4) {
            if (text != null) {
                g.setClip(textX, y, textWidth, height);
                g.setColor(textColor);
                g.drawString(text, textX + 3, y + (height - AppState.fontHeight >> 1), 20);
            }
        } else {
            if (renderer != null) {
                g.setClip(textX, y, textWidth, height);
                // Mode 1 starts 5 pixels below the top, and the rest are centered at y + (height -
                // fontHeight) / 2. inputType 3 shows six asterisks whatever the length, and
                // nothing when the value is empty.
                if (mode == 1) {
                    renderer.draw(g, textX + 3, y + 5, textColor);
                } else if (inputType == 3) {
                    // password input: mask the value
                    if (!text.equals("")) {
                        g.setColor(0x00000000);
                        g.drawString("******", textX + 3, y + (height - AppState.fontHeight >> 1), 0);
                    }
                } else {
                    renderer.draw(g, textX + 3, y + (height - AppState.fontHeight >> 1), textColor);
                }
            }
        }
        // Restores the full-screen clip so later drawing is not cut to this box.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
}
