package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/** Test helper: runs the MIDlet in MicroEmulator (one per test JVM) and works its screens as a person would. */
class Client {
    static final int FIRE = -5;
    static final int DOWN = -2;
    static final int LEFT_SOFT = -6;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not within " + ms + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the MIDlet with a descriptor pointing it at the stand-in's HTTP port, and waits for the logo. */
    static void start(int httpPort) throws Exception {
        File jad = File.createTempFile("client", ".jad");
        jad.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        out.write("MIDlet-1: CrownMIDlet,,com.melmelix.crown.CrownMIDlet\nServer-URL: http://127.0.0.1:" + httpPort + "\n");
        out.close();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(),
                "com.melmelix.crown.CrownMIDlet"});
        waitView("logo", 20000);
    }

    static void key(int code) throws Exception {
        GameScreen.instance.keyPressed(code);
        Thread.sleep(150);
        GameScreen.instance.keyReleased(code);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static ViewManager top() throws Exception {
        Vector views = (Vector) field(UiManager.getScreen(), "views");
        return views.isEmpty() ? null : (ViewManager) views.lastElement();
    }

    static ViewManager waitView(String name, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ViewManager view = UiManager.getScreen() == null ? null : top();
            if (view != null && view.name.equals(name) && !view.getHidden()) {
                return view;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no view " + name + " within " + ms + " ms");
    }

    /** The text of the popup the top view shows, waiting for one. */
    static String waitPopup(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            OptionDialog popup = (OptionDialog) field(top(), "currentTask");
            if (popup != null) {
                return popup.title;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no popup within " + ms + " ms");
    }

    static boolean popupClosed() throws Exception {
        return field(top(), "currentTask") == null;
    }

    /** The last object of a kind that the named view's script keeps in its heap. */
    static Object scriptObject(String view, Class kind) throws Exception {
        for (Object v : (Vector) field(UiManager.getScreen(), "views")) {
            if (((ViewManager) v).name.equals(view)) {
                Object found = null;
                for (Object o : (Object[]) field(field(v, "dispatcher"), "heap")) {
                    if (kind.isInstance(o)) {
                        found = o;
                    }
                }
                return found;
            }
        }
        return null;
    }

    static Form waitForm(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Displayable d = GameScreen.display.getCurrent();
            if (d instanceof Form) {
                return (Form) d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no form within " + ms + " ms");
    }

    /** Types into the form's text fields in order. */
    static void fill(Form form, String[] texts) {
        int next = 0;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField) {
                ((TextField) item).setString(texts[next++]);
            }
        }
    }

    /** Presses the form's soft key of the given command type (Command.OK or Command.BACK). */
    static void command(Form form, int type) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector) commands.invoke(form)) {
            if (((Command) c).getCommandType() == type) {
                ((CommandListener) listener.invoke(form)).commandAction((Command) c, form);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    /** From the logo, a key, the login form, and the account typed in with OK. */
    static void login(String account, String password) throws Exception {
        waitView("login", 10000);
        Form form = waitForm(10000);
        fill(form, new String[] {account, password});
        command(form, Command.OK);
    }

    /**
     * From the logo: logs a new account in, creates a role with the given name on the role screen,
     * sees it listed, and enters the world with it.
     */
    static void enterWorld(String account, String roleName) throws Exception {
        key(FIRE);
        login(account, "pw");
        if (!"登录成功".equals(waitPopup(20000))) {
            throw new AssertionError("login refused");
        }
        // fire on the first, empty place opens the new role; down to the name line and type it
        waitUntil(() -> scriptObject("login", CreateRoleScreen.class) != null, 10000);
        key(FIRE);
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        Form name = waitForm(5000);
        fill(name, new String[] {roleName});
        command(name, Command.OK);
        waitUntil(() -> GameScreen.display.getCurrent() == GameScreen.instance, 5000);
        key(LEFT_SOFT);
        if (!"角色创建成功".equals(waitPopup(10000))) {
            throw new AssertionError("role refused");
        }
        waitUntil(Client::popupClosed, 10000);
        // the new role is listed and selected: fire enters the world with it
        waitUntil(() -> ((Vector) field(scriptObject("login", CreateRoleScreen.class), "roles")).size() == 1, 5000);
        Thread.sleep(300);
        key(FIRE);
        waitUntil(() -> BattleUi.battleActive && UiManager.getScreen().size() == 1, 20000);
    }

    /**
     * Opens a script view as the server does with 20/50 (a script by name): the packet is queued
     * as received, so the game thread loads the script. Waits for the view.
     */
    static ViewManager openScript(String name) throws Exception {
        Packet p = new Packet((byte) 20, (byte) 50);
        p.writeString(name);
        p.writeBytes(new byte[0]);
        p.finish();
        synchronized (AppState.pendingPackets) {
            AppState.pendingPackets.addElement(p);
        }
        return waitView(name, 10000);
    }

    static final int UP = -1;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int RIGHT_SOFT = -7;

    /** A digit or '*' / '#' key, by its character. */
    static void key(char c) throws Exception {
        key((int) c);
    }

    /** The named view's script globals, in the order its source declares them. */
    static int[] scriptGlobals(String view) throws Exception {
        for (Object v : (Vector) field(UiManager.getScreen(), "views")) {
            if (((ViewManager) v).name.equals(view)) {
                return (int[]) field(field(v, "dispatcher"), "globals");
            }
        }
        throw new AssertionError("no view " + view);
    }

    /** Waits until no popup of UiManager's own (the server's texts) is up. */
    static void waitNoServerPopup(long ms) throws Exception {
        waitUntil(() -> UiManager.popup == null, ms);
    }

    /** Puts a packet into the client's incoming queue as if the server had sent it. */
    static void receive(Packet p) {
        p.finish();
        AppState.queuePacket(p);
    }

    /** The text of the game's own popup (UiManager's, over every view), waiting for one to be up. */
    static String waitGamePopup(long ms) throws Exception {
        waitUntil(() -> UiManager.popup != null && !UiManager.popup.isClosed(), ms);
        return UiManager.popup.title;
    }

    /** Holds a key down until the condition holds. */
    static void hold(int code, Condition until, long ms) throws Exception {
        GameScreen.instance.keyPressed(code);
        try {
            waitUntil(until, ms);
        } finally {
            GameScreen.instance.keyReleased(code);
        }
    }

    /** Holds a key down for a while (the player walks while a direction key is held). */
    static void hold(int code, long ms) throws Exception {
        GameScreen.instance.keyPressed(code);
        Thread.sleep(ms);
        GameScreen.instance.keyReleased(code);
    }

    /** From the login form after the session started afresh: logs the account in and enters with its first role. */
    static void enterAgain(String account) throws Exception {
        login(account, "pw");
        if (!"登录成功".equals(waitPopup(20000))) {
            throw new AssertionError("login refused");
        }
        waitUntil(() -> scriptObject("login", CreateRoleScreen.class) != null, 10000);
        waitUntil(Client::popupClosed, 10000);
        waitUntil(() -> ((Vector) field(scriptObject("login", CreateRoleScreen.class), "roles")).size() > 0, 5000);
        Thread.sleep(300);
        key(FIRE);
        waitUntil(() -> BattleUi.battleActive && UiManager.getScreen().size() == 1, 20000);
    }

    /**
     * Presses a key until the condition holds (a press can be lost when the game thread clears the
     * key flags at the same moment, as a popup does every frame it is up).
     */
    static void pressUntil(int code, Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            key(code);
            long next = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < next) {
                if (condition.holds()) {
                    return;
                }
                Thread.sleep(20);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not within " + ms + " ms");
            }
        }
    }

    /** Fire beside another player opens its menu, through the 附近 list when more than one is in reach. */
    static void openPlayerMenu() throws Exception {
        pressUntil(FIRE, () -> "playermenu".equals(top().name) || BattleUi.popupBanner != null, 5000);
        if (!"playermenu".equals(top().name)) {
            pressUntil(FIRE, () -> "playermenu".equals(top().name), 5000);
        }
        waitUntil(() -> scriptObject("playermenu", Menu.class) != null, 5000);
    }
}
