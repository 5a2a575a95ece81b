/*
 * Shows a text-entry Form and, on OK, checks the trimmed text against an input type. Type 0
 * accepts anything, type 1 digits only, types 2 and 3 ASCII letters and digits, and any other type
 * rejects everything. A failed check switches to a separate error form whose two commands both
 * lead back to the input form. Closing, or a passing OK, returns to GameScreen.instance and, when
 * reportResult is set, calls AppState.startFlag with 7 or 6. Callers show getForm and read getValue
 * afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class InputValidator implements CommandListener {

    private TextField input;
    private StringItem hintItem;
    private StringItem ruleItem;
    private Form inputForm;
    private Form errorForm;
    private Command closeCommand;
    private Command okCommand;
    private Command okErrorCommand;
    private Command closeErrorCommand;

    /**
     * Holds the initial text until OK is pressed; after that it holds the trimmed entry, even when
     * that entry failed the check.
     */
    private String value = "";
    private int type;
    private boolean reportResult;

    public InputValidator(String title, String label, String initialValue,
                          int maxLength, int inputType, boolean reportResult) {
        this.type = inputType;

        inputForm = new Form(title);
        errorForm = new Form("输入错误");

        hintItem = new StringItem("提示：", "您输入的字符不合法");
        ruleItem = new StringItem("", getHint(inputType));

        // Type 1 uses a NUMERIC field, while types 2 and 3 use an ANY field with a Latin initial
        // input mode, so isValid still has to filter their text.
        if (inputType == 1) {
            input = new TextField(label, initialValue, maxLength, TextField.NUMERIC);
        } else if (inputType == 2 ||
                inputType == 3) {
            input = new TextField(label, initialValue, maxLength, TextField.ANY);
            input.setInitialInputMode("IS_LATIN");
        } else {
            input = new TextField(label, initialValue, maxLength, TextField.ANY);
        }

        okErrorCommand = new Command("确定", Command.OK, 0);
        closeErrorCommand = new Command("关闭", Command.BACK, 0);

        closeCommand = new Command("关闭", Command.BACK, 0);
        okCommand = new Command("确定", Command.OK, 0);

        errorForm.append(hintItem);
        errorForm.addCommand(okErrorCommand);
        errorForm.addCommand(closeErrorCommand);
        errorForm.setCommandListener(this);

        inputForm.append(input);
        inputForm.append(ruleItem);
        inputForm.addCommand(okCommand);
        inputForm.addCommand(closeCommand);
        inputForm.setCommandListener(this);

        this.value = initialValue;
        this.reportResult = reportResult;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == closeCommand) {
            GameScreen.display.setCurrent(GameScreen.instance);
            if (reportResult) {
                AppState.startFlag( 7);
            }

        } else if (c == okCommand) {
            // trim drops surrounding spaces first, so "  12 " passes type 1 as "12".
            value = input.getString().trim();

            if (isValid(type, value)) {
                GameScreen.display.setCurrent(GameScreen.instance);
                if (reportResult) {
                    AppState.startFlag( 6);
                }

            } else {
                GameScreen.display.setCurrent(errorForm);
            }

        } else if (c == okErrorCommand || c == closeErrorCommand) {
            GameScreen.display.setCurrent(inputForm);
        }
    }

    public Form getForm() {
        return inputForm;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * An empty string passes types 1, 2 and 3, because the character loops never run.
     */
    public static boolean isValid(int type, String input) {
        if (type == 0) {
            return true;
        }

        switch (type) {
            case 1:
                return isDigits(input);

            case 2:
                return isAlphanumeric(input);

            case 3:
                return isAlphanumeric(input);

            default:
                return false;
        }
    }

    /**
     * Character.isDigit decides each character, and the first failure returns false at once.
     */
    public static boolean isDigits(String input) {
        char[] chars = input.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            if (!Character.isDigit(chars[i])) {
                return false;
            }
        }

        return true;
    }

    public static boolean isAlphanumeric(String input) {
        char[] chars = input.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            // Only the ASCII ranges 0-9, A-Z and a-z are accepted, so accented or CJK letters
            // fail.
            if (chars[i] < '0' || chars[i] > '9') {
                if (chars[i] < 'A' || chars[i] > 'Z') {
                    if (chars[i] < 'a' || chars[i] > 'z') {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Text for the rule line under the input; types 2 and 3 share a hint, and unknown types get an
     * empty string.
     */
    public static String getHint(int type) {
        switch (type) {
            case 0:
                return "";

            case 1:
                return "请输入数字";

            case 2:
                return "请输入数字和字母";

            case 3:
                return "请输入数字和字母";

            default:
                return "";
        }
    }
}
