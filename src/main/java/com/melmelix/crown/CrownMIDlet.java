/*
 * Entry point for the MIDP application. The constructor stores the instance in a static field and
 * copies the descriptor's "URL" property into AppState.wapUrl (only when it starts with http) and
 * "Server-URL" into AppState.serverUrl. startApp builds the GameScreen canvas, makes it current
 * and starts it on its own thread. isRun keeps a resumed startApp from building a second screen.
 * The static exit() runs destroyApp, which saves settings and records and releases the connection,
 * then calls notifyDestroyed; any exception on that path is swallowed.
 */
package com.melmelix.crown;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.BattleUi;
import unnamed.GameScreen;
import unnamed.Callback;
import unnamed.AppState;

public class CrownMIDlet extends MIDlet {
    public static boolean isRun = false;
    public static CrownMIDlet instance = null;
    public static Display display;
    GameScreen world;

    public static void exit() {
        try {
            AppState.debug = false;
            instance.destroyApp(true);
            // the URLs are only checked here, nothing is opened
            if (AppState.fallbackUrl != null && !AppState.fallbackUrl.equals("") && AppState.fallbackUrl.startsWith("http")) {
            }
            if (Game.getInt("openWapOnExit") == 1) {
                if (AppState.wapUrl != null && !AppState.wapUrl.equals("") && AppState.wapUrl.startsWith("http")) {
                }
            }
            instance.notifyDestroyed();
            // Cleared after shutdown, so getResource and exit must not be called again after this.
            instance = null;
        } catch (Exception e) {
        }
    }

    public static InputStream getResource(String resourceName) {
        // Needs instance, which the constructor sets, so this only works once the MIDlet has been
        // created.
        return instance.getClass().getResourceAsStream(resourceName);
    }


    public CrownMIDlet() {
        instance = this;
        //尝试初始化下载地址(URL)
        String adURL = this.getAppProperty("URL");
        if (adURL != null && !adURL.equals("")
                && adURL.toLowerCase().startsWith("http")) {
            AppState.wapUrl = adURL;
        }
        // the game server's address, when the descriptor names one
        String serverURL = this.getAppProperty("Server-URL");
        if (serverURL != null && !serverURL.equals("")) {
            AppState.serverUrl = serverURL;
        }
    }

    /**
     * Also runs from exit(). It writes the settings record before AppState.saveRecords and clears
     * isRun, so a later startApp would build the screen again.
     */
    public void destroyApp(boolean unconditional) {
        if (BattleUi.settings != null) {
            Callback.writeRecord("CROWN_OTHER_SETTING", BattleUi.settings);
        }

        AppState.saveRecords();
        isRun = false;
        AppState.disposeConnection();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // startApp runs again after every pause; this guard keeps the resume from creating a
        // second GameScreen and thread.
        if (!isRun) {
            isRun = true;
            display = Display.getDisplay(this);
            world = new GameScreen(display);
            display.setCurrent(world);
            new Thread(world).start();
        }
    }
}
