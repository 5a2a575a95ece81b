package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The stack of script views (ViewManager) that UiManager shows. A loaded script is pushed on top
 * and started; a view that has hidden itself is released on the next update, and the view under
 * it is resumed. Only the top view ticks and decides about the world's drawing and input, while
 * packets go from the top view down until one view marks the packet handled.
 */
public class ScriptScreen implements Screen {
	private Vector views = new Vector();

	/** Script bytes are found by name like any other resource, still gzip'd. */
	public void loadScript(String name) {
		loadScriptBytes(name, GameScreen.loadData("/" + name, false), null);
	}

	public void loadScriptBytes(String name, byte[] data, byte[] extra) {
		if (data == null) {
			System.out.println("script not found: " + name);
			return;
		}
		try {
			ViewManager view = new ViewManager(name, data, extra);
			views.addElement(view);
			view.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** false hides every view (they are released on the next update), true shows them again. */
	public void setPaused(boolean visible) {
		for (int i = views.size() - 1; i >= 0; i--) {
			ViewManager view = (ViewManager) views.elementAt(i);
			if (visible) {
				view.show();
			} else {
				view.hide();
			}
		}
	}

	/** Hides the views running the named script. */
	public void setLoadingText(String name) {
		for (int i = views.size() - 1; i >= 0; i--) {
			ViewManager view = (ViewManager) views.elementAt(i);
			if (name.equals(view.name)) {
				view.hide();
			}
		}
	}

	public void update() {
		ViewManager top = top();
		boolean topClosed = top != null && top.getHidden();
		for (int i = views.size() - 1; i >= 0; i--) {
			ViewManager view = (ViewManager) views.elementAt(i);
			if (view.getHidden()) {
				views.removeElementAt(i);
				view.release();
			}
		}
		top = top();
		if (top != null) {
			if (topClosed) {
				top.resume();
			}
			top.advance();
		}
	}

	public void paint(Graphics g) {
		for (int i = 0; i < views.size(); i++) {
			ViewManager view = (ViewManager) views.elementAt(i);
			view.paint(g);
			view.paintMenu(g);
		}
	}

	public void dispatchMessage(Packet packet) {
		for (int i = views.size() - 1; i >= 0 && !packet.hasFlag; i--) {
			((ViewManager) views.elementAt(i)).update();
		}
	}

	public int getState() {
		ViewManager top = top();
		return top == null || top.getHidden() ? 0 : 1;
	}

	/** A modal view paints no background of its own, so the world shows through it. */
	public int getProgress() {
		ViewManager top = top();
		return top == null || top.getModal() ? -1 : 1;
	}

	/** A view that is not enabled leaves the keys to the world. */
	public int getInputState() {
		ViewManager top = top();
		return top == null || !top.getEnabled() ? -1 : 1;
	}

	public int size() {
		return views.size();
	}

	private ViewManager top() {
		return views.isEmpty() ? null : (ViewManager) views.lastElement();
	}
}
