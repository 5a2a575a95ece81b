/*
 * Wraps a compressed program loaded into a Callback dispatcher and forwards lifecycle calls to it
 * as invoke codes: start 0, update 1, resume 2, advance 3, paint 4, release 5. Setting hidden
 * suppresses update, advance, paint and resume; update also waits until configure has set active.
 * The view can host one popup dialog created by showMenu or showMenuMode, which advance updates
 * and paintMenu draws. release nulls the dispatcher, so later calls skip it, apart from start.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ViewManager {
	public String name;

	private boolean hidden;
	private boolean visible = true;
	private boolean loaded;
	private boolean enabled = true;
	private Callback dispatcher;
	private OptionDialog currentTask;
	/**
	 * Holds the popup's selected index plus 1 while a popup is open, and 0 otherwise.
	 */
	public byte tickCount = 0;
	private boolean modal;
	private boolean started;
	private boolean active = false;
	public Event ticker;

	public ViewManager(String name, byte[] data, byte[] extra) throws IOException {
		this.name = name;
		this.dispatcher = new Callback(this);
		// The program bytes are inflated before loading, and the inflater's shared state is reset
		// straight after.
		data = GzipInflater.inflate(data, -1);
		GzipInflater.reset();
		this.dispatcher.loadProgram(data);
	}

	public void hide() {
		this.hidden = true;
	}

	public void show() {
		this.hidden = false;
	}

	/**
	 * Drops the popup and sets the static OptionDialog.isEnabled flag, which is shared by every
	 * dialog.
	 */
	public void reset() {
		this.currentTask = null;
		OptionDialog.isEnabled = true;
	}
	
	public void update() {
		if (this.active) {
			if (!this.hidden) {
				if (this.dispatcher != null) {
					this.dispatcher.invoke(1);
				}
			}
		}
	}
	
	public void advance() {
		if (!this.hidden) {
			if (this.currentTask != null) {
				this.currentTask.update();
				// A popup with selected 2 yields tickCount 3. A popup that reports closed is
				// dropped after this update, while tickCount keeps its value for this frame.
				this.tickCount = (byte)(this.currentTask.selected + 1);
				if (this.currentTask.isClosed()) {
					this.currentTask = null;
				}
			} else {
				this.tickCount = 0;
			}

			if (this.ticker != null && this.ticker.isVisible2()) {
				this.ticker.onShow();
			}

			if (this.dispatcher != null) {
				this.dispatcher.invoke(3);
			}
		}
	}

	/**
	 * The dispatcher gets invoke 5 before it releases its program, then is nulled, so every later
	 * call except start skips it.
	 */
	public void release() {
		if (this.dispatcher != null) {
			this.dispatcher.invoke(5);
			this.dispatcher.releaseProgram();
			this.dispatcher = null;
		}
	}

	public void paint(Graphics g) {
		if (!this.hidden) {
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

			// The full-screen background is painted only for started, non-modal views; the popup
			// is drawn separately by paintMenu.
			if (!this.modal && this.started) {
				this.paintBackground(g);
			}

			if (this.dispatcher != null) {
				this.dispatcher.invoke(4);
			}
		}
	}

	public void paintMenu(Graphics g) {
		if (this.currentTask != null) {
			this.currentTask.draw(g);
		}
	}

	public void paintBackground(Graphics g) {
		for (int y = 0; y < GameScreen.screenHeight; y++) {
			// Both row parities use colour 0, so the loop fills the whole screen with that one
			// colour, one row at a time.
			if ((y & 1) == 0) {
				g.setColor(0);
			} else {
				g.setColor(0);
			}
			g.fillRect(0, y, GameScreen.screenWidth, 1);
		}
	}

	public void start() {
		// No null check: calling this after release throws NullPointerException.
		this.dispatcher.invoke(0);
	}

	/**
	 * Stores modal and enabled, marks the view active so update runs, started so paint draws the
	 * background, and not loaded.
	 */
	public void configure(boolean flag, boolean modal, int value, boolean enabled) {
		this.modal = modal;
		this.started = true;
		this.enabled = enabled;
		this.active = true;
		this.loaded = false;
	}

	public boolean getEnabled() {
		return this.enabled;
	}

	public boolean getHidden() {
		return this.hidden;
	}

	public boolean getLoaded() {
		return this.loaded;
	}

	public boolean getModal() {
		return this.modal;
	}

	public void resume() {
		if (this.dispatcher != null) {
			if (!this.hidden) {
				this.dispatcher.invoke(2);
			}
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void dismiss() {
		// Requires an open popup; with none, this throws NullPointerException.
		this.currentTask.disableAutoRelease();
	}

	public void showMenu(String title, int id, String message, byte buttonMode, String[] buttons, boolean bindCallback) {
		// A null or empty message leaves any current popup in place; otherwise the new popup
		// replaces it. With bindCallback set, the popup is linked to this view's dispatcher.
		if (message != null) {
			if (!"".equals(message)) {
				this.currentTask = UiManager.createPopupWithButtons(title, id, message, true, false, false, buttonMode, buttons);
				if (bindCallback) {
					this.currentTask.setCallback(dispatcher);
				}

			} 
		} 
	}

	public void showMenuMode(String title, int id, String message, int mode, boolean option, boolean bindCallback) {
		if (message != null) {
			if (!"".equals(message)) {
				// mode is split into two flags: mode 0 gives false and false, mode 1 gives true
				// and true, and mode 2 gives true and false.
				this.currentTask = UiManager.createPopup(title, id, message, mode != 0, mode == 1, option);
				if (bindCallback) {
					this.currentTask.setCallback(dispatcher);
				}

			} 
		} 
	}
}
