/*
 * Shows a screen with an optional row of tab labels across the top and hands the body to a single
 * child widget, chosen by the constructor: a ListMenu (mainList), an InventoryGrid (list) or an
 * EquipmentPanel (statusBar). Every constructor calls initialize first, which stores the tab
 * labels and sets topY, the y where the child widget starts. pickActiveWidget prefers mainList,
 * then list, then statusBar, and onShow, paint, handleKeys and getSelection all route through it.
 * paint records lastVisible, and the next onShow uses it to scroll the tab strip, so tab scrolling
 * lags one frame behind drawing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends BaseWidget {
	/**
	 * Index of the highlighted tab in items. Moves through 0..items.length-1 and wraps at both
	 * ends.
	 */
	private int selected;
	/**
	 * Index of the last tab that fit in the most recent paint. Stays 0 until the first paint.
	 */
	private int lastVisible;
	/**
	 * Index of the first tab drawn. onShow moves it so that selected stays on screen.
	 */
	private int firstVisible;
	private String items[];
	private String descriptions[];
	private ListMenu mainList;
	public EquipmentPanel statusBar;
	public InventoryGrid list;
	private int itemY;
	private int itemHeight;
	private String title;
	/**
	 * Starts true and is cleared by initialize when there are no tab labels. When false, paint
	 * draws a plain header and onShow skips tab navigation.
	 */
	private boolean hasItems;
	private byte layoutMode;
	private int topY;
	private int textLimit;
	private int itemIds[];
	/**
	 * These two statics are shared by every instance, and each constructor overwrites them through
	 * initialize.
	 */
	public static boolean wideLayout = false;
	public static boolean compact = false;
	public int initialIndex;

	/**
	 * Builds a tabless screen around an EquipmentPanel. initialize gets null tabs, so hasItems
	 * becomes false.
	 */
	public MenuScreen(String title) {
		hasItems = true;
		layoutMode = 0;
		initialIndex = 1;
		initialize(title, null, null, null, false, false);
		// The panel is (screenHeight/2 + screenWidth/8) wide and centred horizontally. For a
		// 240x320 screen, width=160 and height=30, so the panel is 190 wide at x = 120 - 95 = 25,
		// and 160 tall.
		int width = GameScreen.screenHeight >> 1;
		int height = GameScreen.screenWidth >> 3;
		statusBar = new EquipmentPanel((GameScreen.screenWidth >> 1) - ((width + height) >> 1), topY, width + height, GameScreen.screenHeight >> 1);
	}

	/**
	 * Builds a tabbed screen around an InventoryGrid. The elements array is copied into a Vector,
	 * and a null array becomes a null Vector rather than an empty one.
	 */
	public MenuScreen(String title, String tabs[], Object elements[], int count, int type, boolean wide, boolean compactMode) {
		hasItems = true;
		layoutMode = 0;
		initialIndex = 1;
		initialize(title, tabs, null, null, wide, compactMode);
		Vector values = new Vector();
		if (elements == null) {
			values = null;
		} else {
			for (int i = 0; i < elements.length; i++) {
				values.addElement(elements[i]);
			}
		}

		// The grid starts 3 px from the left, spans the screen width minus 6 and is screenHeight/2
		// - screenHeight/8 tall. For example, 320 high gives 160 - 40 = 120.
		list = new InventoryGrid(3, topY, GameScreen.screenWidth - 6, (GameScreen.screenHeight >> 1) - (GameScreen.screenHeight >> 3), count, values, type);
		if (title.equals("\u4ed3\u5e93")) {
			list.keyToggleMode = true;
		}
	}

	/**
	 * Builds a screen with keys1 as tab labels and a ListMenu filled from keys2 and keyCodes. Its
	 * row count comes from the space left below topY.
	 */
	public MenuScreen(String title, String keys1[], String keys2[], int keyCodes[], boolean wide, boolean compactMode) {
		hasItems = true;
		layoutMode = 0;
		initialIndex = 1;
		initialize(title, keys1, keys2, keyCodes, wide, compactMode);
		// Two line spacings are reserved at the bottom. With screenHeight 320 and lineSpacing 16,
		// topY is 41, so (320-41-32)/16 = 15 rows, and the list gets 15*17 = 255 px.
		int visibleRows = (GameScreen.screenHeight - topY - (AppState.lineSpacing << 1)) / AppState.lineSpacing;
		if (title.equals("\u6280\u80fd\u5217\u8868") || title.equals("\u4efb\u52a1\u7ba1\u7406")) {
			// These two titles reserve four line spacings and one more row for the open detail
			// view. With the same numbers this gives 215/16 - 1 = 12 rows.
			visibleRows = (GameScreen.screenHeight - topY - (AppState.lineSpacing << 2)) / AppState.lineSpacing - 1;
		}
		mainList = new ListMenu(4, topY, GameScreen.screenWidth - 6, visibleRows * (AppState.lineSpacing + 1), keys2, keyCodes, 1);
		if (title.equals("\u6280\u80fd\u5217\u8868") || title.equals("\u4efb\u52a1\u7ba1\u7406")) {
			mainList.detailOpen = true;
		}
		if (title.equals("\u62cd\u5356\u884c")) {
			mainList.showLabels = true;
		}
		if (title.equals("\u90ae\u4ef6\u5217\u8868")) {
			mainList.emptyText = "\u60a8\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u90ae\u4ef6";
		}else if(title.equals("\u6211\u7684\u597d\u53cb")){
			mainList.emptyText = "\u60a8\u5f53\u524d\u6ca1\u6709\u6dfb\u52a0\u4efb\u4f55\u597d\u53cb";
		}
	}

	/**
	 * Same as the previous constructor, but it also lets the caller set initialIndex. One title
	 * clears focused and readOnly on the list.
	 */
	public MenuScreen(String title, String listTitles[], String listContent[], int listCodes[], boolean wide, boolean compactMode, int initialIndex) {
		hasItems = true;
		layoutMode = 0;
		this.initialIndex = 1;
		initialize(title, listTitles, listContent, listCodes, wide, compactMode);
		int visibleRows = (GameScreen.screenHeight - topY - (AppState.lineSpacing << 1)) / AppState.lineSpacing;
		if (title.equals("\u6280\u80fd\u5217\u8868") || title.equals("\u4efb\u52a1\u7ba1\u7406")) {
			visibleRows = (GameScreen.screenHeight - topY - (AppState.lineSpacing << 2)) / AppState.lineSpacing - 1;
		}

		mainList = new ListMenu(4, topY, GameScreen.screenWidth - 6, visibleRows * (AppState.lineSpacing + 1), listContent, listCodes, 1);
		if (title.equals("\u6280\u80fd\u5217\u8868") || title.equals("\u4efb\u52a1\u7ba1\u7406")) {
			mainList.detailOpen = true;
		}
		if (title.equals("\u7cfb\u7edf\u8bbe\u7f6e")) {
			mainList.focused = false;
			mainList.readOnly = false;
		}

		// The caller's value is applied only after the list is built, and it replaces the default
		// of 1 set above.
		this.initialIndex = initialIndex;
		if (title.equals("\u90ae\u4ef6\u5217\u8868")) {
			mainList.emptyText = "\u60a8\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u90ae\u4ef6";
		}else if(title.equals("\u6211\u7684\u597d\u53cb")){
			mainList.emptyText = "\u60a8\u5f53\u524d\u6ca1\u6709\u6dfb\u52a0\u4efb\u4f55\u597d\u53cb";
		}
	}

	/**
	 * Does nothing when the screen has no ListMenu.
	 */
	public void setListItems(String key, String lines[], int state, int icons[], int values[]) {
		if (mainList != null) {
			mainList.setItems(key, lines, state, icons, values);
		}
	}

	/**
	 * Needs a ListMenu-backed screen, because mainList is used without a null check.
	 */
	public void refresh() {
		mainList.clearItems();
	}

	/**
	 * Called every frame. The first call after a reset (pressed false) only primes the flags and
	 * moves the child to topY. Later calls forward to the child and then handle tab navigation.
	 */
	public void onShow() {
		super.onShow();
		// A finished screen passes finished to its active child, using the same priority as
		// pickActiveWidget. It also clears pressed, so the next call primes again.
		if (finished) {
			if (mainList != null) {
				mainList.finished = true;
			} else if (list != null) {
				list.finished = true;
			} else if (statusBar != null) {
				statusBar.finished = true;
			}
			pressed = false;
			return;
		}
		if (pressed) {
			BaseWidget active = pickActiveWidget();
			if (mainList != null && pressed && !mainList.pressed) {
				mainList.pressed = pressed;
			}
			scrollUp();
			if (active != null) {
				if (active instanceof EquipmentPanel) {
					// dirty is set only when an EquipmentPanel is the active child.
					dirty = true;
				} else {
					dirty = false;
				}
				active.onShow();
			}
			if (!hasItems) {
				return;
			}
			// Tabs switch only while the list has no item checked. Flag 2 steps back and flag 3
			// steps forward, wrapping: from index 0, stepping back goes to items.length-1.
			if (mainList != null && !mainList.checked) {
				if (AppState.checkFlag(2, true)) {
					selected--;
					if (selected < 0) {
						selected = items.length - 1;
					}
				} else if (AppState.checkFlag(3, true)) {
					selected++;
					if (selected >= items.length) {
						selected = 0;
					}
				}
			}
			// The grid blocks tab switching while its detail view is shown.
			if (list != null && !list.detailVisible) {
				if (AppState.checkFlag(2, true)) {
					selected--;
					if (selected < 0) {
						selected = items.length - 1;
					}
				} else if (AppState.checkFlag(3, true)) {
					selected++;
					if (selected >= items.length) {
						selected = 0;
					}
				}
			}
			// The strip scrolls by one tab per call until the selection fits again. After wrapping
			// from the last tab to 0, selected < firstVisible resets the strip straight back to 0.
			if (selected > lastVisible) {
				firstVisible++;
			} else if (selected < firstVisible) {
				firstVisible = selected;
			}
		} else {
			// Priming pass. The children are marked pressed so they are ready for the next frame.
			pressed = true;
			if (list != null) {
				list.pressed = true;
			}
			if (statusBar != null) {
				statusBar.pressed = true;
			}
			if (mainList != null) {
				mainList.setOriginY(topY);
			} else if (list != null) {
				list.setY(topY);
			} else if (statusBar != null) {
				statusBar.setY(topY);
			}
		}
	}

	/**
	 * Returns the active child's selection, or 0 when there is no child.
	 */
	public int getSelection() {
		int idx = 0;
		BaseWidget active = pickActiveWidget();
		if (active != null) {
			idx = active.getSelection();
		}
		return idx;
	}

	public int getSelected() {
		return selected;
	}

	private BaseWidget pickActiveWidget() {
		BaseWidget active = mainList;
		if (mainList == null && list != null) {
			active = list;
		} else if (mainList == null && statusBar != null) {
			active = statusBar;
		}
		return active;
	}

	/**
	 * Public copy of the pickActiveWidget priority, so callers see the same widget that receives
	 * input.
	 */
	public BaseWidget getCurrentWidget() {
		BaseWidget active = mainList;
		if (mainList == null && list != null) {
			active = list;
		} else if (mainList == null && statusBar != null) {
			active = statusBar;
		}
		return active;
	}

	/**
	 * Stores the tab labels, codes and title, sets the shared layout statics, and works out where
	 * the child widget starts.
	 */
	private void initialize(String title, String keys[], String desc[], int codes[], boolean wide, boolean compactMode) {
		items = keys;
		descriptions = desc;
		itemIds = codes;
		this.title = title;
		wideLayout = wide;
		compact = compactMode;
		if (title.equals("\u62cd\u5356\u884c")) {
			// One title gets a taller header: 2*lineSpacing + 18 instead of lineSpacing + 25. For
			// lineSpacing 16 that is 50 versus 41.
			topY = AppState.lineSpacing + 18 + AppState.lineSpacing;
		} else {
			topY = AppState.lineSpacing + 25;
		}
		itemHeight = AppState.lineSpacing;
		// An empty array counts the same as null. Both leave hasItems false.
		if (keys == null || keys.length == 0) {
			hasItems = false;
		}
		if (hasItems) {
			itemY = 6;
			int limit = GameScreen.screenWidth - UiHelper.uiMainSprite.getFrameWidth(4) - UiHelper.uiMainSprite.getFrameWidth(4) - 16;
			int total = 0;
			for (int i = 0; i < keys.length; i++) {
				total += AppState.font.stringWidth(keys[i]) + 5;
				if (total > limit) {
					layoutMode = 1;
					break;
				}
			}

			// the paged tab layout is always used
			layoutMode = 1;
			firstVisible = 0;
			if (layoutMode == 1) {
				// Width budget for tab labels: the screen width minus 1, minus four sprite frame
				// widths, minus 56 px for the "n/m" counter and its margin. paint stops adding
				// tabs once the labels exceed this.
				textLimit = ((GameScreen.screenWidth - 1) - UiHelper.uiMainSprite.getFrameWidth(5) - UiHelper.uiMainSprite.getFrameWidth(4) - UiHelper.uiMainSprite.getFrameWidth(19) - UiHelper.uiMainSprite.getFrameWidth(18)) - 56;
			}
		}
	}

	/**
	 * Fills the background and draws the tab strip when there are tabs, or a plain title header
	 * when there are none. The active child is then drawn over it, followed by the bottom labels
	 * 15 px above the screen's bottom edge.
	 */
	public void paint(Graphics g) {
		if (hasItems) {
			g.setColor(74802);
			g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			int x = 3 + UiHelper.uiMainSprite.getFrameWidth(4) + UiHelper.uiMainSprite.getFrameWidth(18) + 6;
			if (layoutMode != 0) {
				g.setColor(5912103);
				g.fillRoundRect(20, itemY - 1, GameScreen.screenWidth - 40, itemHeight, 2, 2);
				g.setColor(16559727);
				g.drawRoundRect(20, itemY - 1, GameScreen.screenWidth - 40, itemHeight, 2, 2);
				// The counter is one-based. Selecting index 2 of 7 tabs shows "3/7".
				UiHelper.drawText((new StringBuffer()).append(selected + 1).append("/").append(items.length).toString(), g, (GameScreen.screenWidth - 1 - UiHelper.uiMainSprite.getFrameWidth(5) - UiHelper.uiMainSprite.getFrameWidth(19)) - 24, itemY + itemHeight - 1, 40, -1);
				int width = 0;
				for (int i = firstVisible; i < items.length; i++) {
					// The first visible tab is always drawn, even if it alone is wider than
					// textLimit, so the strip never ends up empty.
					if (i != firstVisible && width + AppState.font.stringWidth(items[i]) > textLimit) {
						lastVisible = i - 1;
						break;
					}
					if (i == items.length - 1) {
						lastVisible = i;
					}
					int color = 6712688;
					int outline = 2892322;
					if (i == selected) {
						outline = 2892322;
						color = 11134198;
						g.setColor(9002575);
						g.fillRect(x - 2, itemY + 1, AppState.font.stringWidth(items[i]) + 2, AppState.fontHeight - 2);
						g.setColor(16559727);
						g.drawRect(x - 2, itemY + 1, AppState.font.stringWidth(items[i]) + 2, AppState.fontHeight - 2);
					}
					// Each label advances x by its width plus a 5 px gap, and width tracks the
					// same sum against textLimit.
					UiHelper.drawOutlinedStringDefault(g, items[i], x, itemY + itemHeight - 1, color, outline, 36);
					x += AppState.font.stringWidth(items[i]) + 5;
					width += AppState.font.stringWidth(items[i]) + 5;
				}

			} else {
				for (int i = 0; i < items.length; i++) {
					int color = 15792814;
					int outline = 4068355;
					if (i == selected) {
						outline = 8000256;
						color = 16678144;
					}
					UiHelper.drawOutlinedStringDefault(g, items[i], x, itemY + itemHeight - 1, color, outline, 36);
					x += AppState.font.stringWidth(items[i]) + 5;
				}

			}
		} else {
			drawHeader(g, 0, 0, title, false, 11134198);
		}
		BaseWidget active = pickActiveWidget();
		if (active != null) {
			active.paint(g);
		}
		if (active != null) {
			drawLabels(g, GameScreen.screenHeight - 15);
		}
	}

	/**
	 * Needs a ListMenu-backed screen, because mainList is used without a null check.
	 */
	public void addItems(String key, String parts[]) {
		mainList.setItemContent(key, parts);
	}

	public void setOptions(int idx, Vector values) {
		if (list != null) {
			list.setItemSource(idx, values);
		}
	}

	public void handleKeys(boolean pressed[]) {
		BaseWidget active = pickActiveWidget();
		if (active != null) {
			active.handleKeys(pressed);
		}
	}

	/**
	 * Toggles the grid's detail view and does nothing when there is no grid.
	 */
	public void clearOptions() {
		if (list != null) {
			list.toggleDetail();
		}
	}
}
