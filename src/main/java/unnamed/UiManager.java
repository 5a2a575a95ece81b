/*
 * Keeps one current screen and at most one popup dialog as static state and routes the game loop
 * through them: update advances the popup, dropping it once closed, before the screen, while paint
 * draws the screen first so the popup lands on top. Script loading reuses the current screen when
 * it is a ScriptScreen and otherwise installs a new one. The show methods replace the popup and
 * set the shared OptionDialog.isEnabled flag from dismissibility. update also raises a quest
 * confirm prompt whenever the player stands still with pending quest text and no open popup.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class UiManager {

    public static boolean paused = false;
    private static Screen currentScreen;
    public static OptionDialog popup;

    public static void hideAll() {
        setLoadingVisible(false);
    }

    /**
     * Passes visible to the ScriptScreen's pause state; a null screen or any other screen type is
     * ignored.
     */
    public static void setLoadingVisible(boolean visible) {
        if (currentScreen != null && currentScreen instanceof ScriptScreen) {
            ((ScriptScreen)currentScreen).setPaused(visible);
        }
    }

    /**
     * Restores OptionDialog.isEnabled, which createPopup and showLoadingPopup set to false for
     * non-dismissible dialogs, so the flag does not outlive the dropped popup.
     */
    public static void clearPopup() {
        popup = null;
        OptionDialog.isEnabled = true;
    }

    /** Drops the popup; with closeViews also hides every script view (released on the next update). */
    public static void reset(boolean closeViews) {
        clearPopup();
        if (closeViews) {
            hideAll();
        }
    }

    public static void setLoadingText(String text) {
        if (currentScreen != null && currentScreen instanceof ScriptScreen) {
            ((ScriptScreen)currentScreen).setLoadingText(text);
        }
    }

    /**
     * title and type are not read. The dialog is sized to the screen width minus 20 by four line
     * spacings (lineSpacing 16 gives 64), and is only returned, not installed as the popup.
     */
    public static OptionDialog createPopup(String title, int type, String message, boolean dismissible, boolean onBack, boolean autoClose) {
        OptionDialog dialog = new OptionDialog(message, GameScreen.screenWidth - 20, AppState.lineSpacing << 2, (byte)-1, (String[])null);
        if (dismissible) {
            if (onBack) {
                dialog.markDismissOnBack();
            } else {
                dialog.markDismissOnSelect();
            }

            OptionDialog.isEnabled = true;
        } else {
            OptionDialog.isEnabled = false;
        }

        if (autoClose) {
            dialog.setTimeout(2000L);
        }

        return dialog;
    }

    /**
     * Unlike createPopup, this leaves OptionDialog.isEnabled unchanged and auto-closes after 5000
     * ms instead of 2000 ms.
     */
    public static OptionDialog createPopupWithButtons(String title, int type, String message, boolean dismissible, boolean onBack, boolean autoClose, byte style, String[] buttons) {
        OptionDialog dialog = new OptionDialog(message, GameScreen.screenWidth - 20, AppState.lineSpacing << 2, style, buttons);
        if (dismissible) {
            if (onBack) {
                dialog.markDismissOnBack();
            } else {
                dialog.markDismissOnSelect();
            }
        }

        if (autoClose) {
            dialog.setTimeout(5000L);
        }

        return dialog;
    }

    public static void update() {
        if (popup != null) {
            popup.update();
            // Dropping a closed popup here keeps paint from drawing it and lets the quest check
            // below treat the slot as free.
            if (popup.isClosed()) {
                popup = null;
            }
        }

        if (currentScreen != null) {
            currentScreen.update();
        }
        // Both quest fields must be non-null and the player stopped; the popup check keeps an open
        // dialog from being replaced, so the prompt reappears only after it closes while the
        // conditions still hold.
        if (!Game.player.isMoving() && QuestData.lastTaskInfo != null &&  QuestData.pendingText != null) {
            if (popup ==null || popup.isClosed()) {
                UiManager.showConfirmWithType("任务", "完成任务：<cff9900>"+  QuestData.pendingText+"</c>，是否自动寻路？", (byte) 3, new String[]{"是","否"}, 3, (byte) 0);
            }
        }

    }

    /**
     * Idle when there is no screen, its state is 0, or its progress is negative.
     */
    public static boolean isIdle() {
        if (currentScreen == null) {
            return true;
        } else {
            return currentScreen.getState() == 0 || currentScreen.getProgress() < 0;
        }
    }

    /**
     * Same test as isIdle but against the input state instead of progress.
     */
    public static boolean isReadyForInput() {

        if (currentScreen == null) {
            return true;
        } else {
            return currentScreen.getState() == 0 || currentScreen.getInputState() < 0;
        }
    }

    public static void paint(Graphics g) {
        if (currentScreen != null) {
            currentScreen.paint(g);
        }

        if (popup != null) {
            popup.draw(g);
        }

    }

    public static Screen getScreen() {
        return currentScreen;
    }

    public static void handleEvent(Packet packet) {
        if (currentScreen != null) {
            currentScreen.dispatchMessage(packet);
        }

    }

    public static void loadScript(String scriptName) {
        System.out.println(new StringBuffer().append("load Script :").append(scriptName).toString());
        // Any script other than "loading" turns debug mode off.
        if (!scriptName.equals("loading")) {
            GameScreen.debugMode = false;
        }

        if (currentScreen != null && currentScreen instanceof ScriptScreen) {
            ((ScriptScreen)currentScreen).loadScript(scriptName);
        } else {
            ScriptScreen screen = new ScriptScreen();
            setScreen(screen);
            screen.loadScript(scriptName);
        }

    }
    public static void loadScriptBytes(String name, byte[] bytes) {
        System.out.println("load Script from byte[]");
        if (currentScreen != null && currentScreen instanceof ScriptScreen) {
            ((ScriptScreen)currentScreen).loadScriptBytes(name, bytes, null);
        } else {
            ScriptScreen screen = new ScriptScreen();
            setScreen(screen);
            screen.loadScriptBytes(name, bytes, null);
        }
    }
    /**
     * The previous screen is replaced without being released or notified.
     */
    public static void setScreen(Screen screen) {
        currentScreen = screen;
    }

    /**
     * A null or empty message leaves the existing popup in place.
     */
    public static void showConfirm(String title, String message, byte style, String[] buttons, int result) {
        if (message != null && !"".equals(message)) {
            popup = createPopupWithButtons(title, -1, message, true, false, false, style, buttons);
            popup.setResult(result);
        }
    }

    public static void showConfirmWithType(String title, String message, byte style, String[] buttons, int result, byte selected) {
        if (message != null && !"".equals(message)) {
            // popup is non-null here because showConfirm just installed it, so the initial
            // selection can be set.
            showConfirm(title, message, style, buttons, result);
            popup.selected = selected;
        }
    }

    public static void showPopup(String title, int type, String message, boolean dismissible, boolean onBack, boolean autoClose) {
        if (message != null && !"".equals(message)) {
            popup = createPopup(title, type, message, dismissible, onBack, autoClose);
        }
    }

    /**
     * Unlike showPopup there is no message check: the popup is always replaced, with empty text
     * and draw mode 1.
     */
    public static void showLoadingPopup(boolean dismissible, boolean onBack, boolean autoClose) {
        popup = new OptionDialog("", GameScreen.screenWidth - 20, AppState.lineSpacing << 2, (byte)-1, (String[])null);
        popup.setDrawMode(1);
        if (dismissible) {
            if (onBack) {
                popup.markDismissOnBack();
            } else {
                popup.markDismissOnSelect();
            }

            OptionDialog.isEnabled = true;
        } else {
            OptionDialog.isEnabled = false;
        }

        if (autoClose) {
            popup.setTimeout(2000L);
        }

    }
}
