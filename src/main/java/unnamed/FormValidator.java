/*
 * Builds an input form whose confirm command checks every registered text field, then either
 * returns to the game screen or shows a separate error form. Callers first add items and fields,
 * then call show, which attaches the confirm and close commands and makes the form current. A
 * single listener, commandAction, handles all four commands. The error form's own commands only
 * bring back the main form, so the entered text stays for another try. When notify is set, closing
 * calls AppState.startFlag with 7 and a successful confirm calls it with 6.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class FormValidator implements CommandListener {
	private Form mainForm;
	private Form errorForm;
	private Command backCommand;
	private Command confirmCommand; // 确定
	private Command errorOkCommand;
	private Command errorCloseCommand;
	private StringItem messageItem;
	/**
	 * Fields that validate checks, in the order they were added; plain items from addItem are
	 * shown but never checked.
	 */
	private Vector checkFields;
	private boolean notifyOnClose;

	/**
	 * The error form is built here and wired to this listener, but the main form gets its commands
	 * only when show runs.
	 */
	public FormValidator(String title, boolean notify) {
		mainForm = new Form(title);
		errorForm = new Form("输入错误");
		messageItem = new StringItem("提示：", "您输入的字符不合法");
		errorOkCommand = new Command("确定", Command.OK, 0);
		errorCloseCommand = new Command("关闭", Command.BACK, 0);
		errorForm.append(messageItem);
		errorForm.addCommand(errorOkCommand);
		errorForm.addCommand(errorCloseCommand);
		errorForm.setCommandListener(this);
		notifyOnClose = notify;
		checkFields = new Vector();
	}

	public void addItem(Item item) {
		if (item != null) {
			mainForm.append(item);
		}
	}

	public void addField(TextInputField field) {
		if (field != null) {
			checkFields.addElement(field);
			mainForm.append(field.getTextField());
		}
	}

	public void show() {
		backCommand = new Command("关闭", Command.BACK, 0);
		confirmCommand = new Command("确定", Command.OK, 0);
		mainForm.addCommand(confirmCommand);
		mainForm.addCommand(backCommand);
		mainForm.setCommandListener(this);
		GameScreen.display.setCurrent(mainForm);
	}

	/**
	 * Commands are matched by identity, and backCommand and confirmCommand stay null until show
	 * has created them.
	 */
	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == backCommand) {
			GameScreen.display.setCurrent(GameScreen.instance);
			if (notifyOnClose) {
				AppState.startFlag(7);
			}
		} else if (cmd == confirmCommand) {
			if (validate()) {
				GameScreen.display.setCurrent(GameScreen.instance);
				if (notifyOnClose) {
					AppState.startFlag(6);
				}
			} else {
				GameScreen.display.setCurrent(errorForm);
			}
		} else if (cmd == errorOkCommand || cmd == errorCloseCommand) {
			GameScreen.display.setCurrent(mainForm);
		}
	}

	/**
	 * Stops at the first field that fails; with no fields registered it returns true.
	 */
	public boolean validate() {
		for (int i = 0; i < checkFields.size(); i++) {
			TextInputField field = (TextInputField) checkFields.elementAt(i);
			if (!InputValidator.isValid(field.getMode(), field.getText())) {
				return false;
			}
		}
		return true;
	}
}
