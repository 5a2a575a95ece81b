/*
 * Holds process-wide static settings that other code reads and writes, and four lifecycle hook
 * methods whose bodies are empty.
 */
package unnamed;

public class GlobalState {
	public static boolean debug = false;
	public static String[] labels = new String[2];
	public static boolean running;
	public static String title;
	public static int timeout = 1116;
	public static boolean paused;

	public void onInit() {
	}

	public void onExit() {
	}

	public void onEnter() {
	}

	public void onLeave() {
	}
}
