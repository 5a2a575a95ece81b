/*
 * Shows a paged list of text, wrapped text, number and item rows and lets the player move a cursor
 * to pick one item or tick several. Callers add rows with addEntry. The first onShow call then
 * runs layoutPages, which gives each row a page, counts the cursor rows on each page and builds a
 * slot table that maps each selectable entry to its page and position. Later onShow calls read key
 * flags to change page, move the cursor, toggle the tooltip or select. paint draws the current
 * page and, once the cursor has rested on an item, that item's tooltip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LootPanel extends BaseWidget {
   private final int MODE_NORMAL = 0;
   private final int MODE_SELECT = 1;
   public ItemInfo selectedItem;
   /**
    * Holds only type 1 rows from addEntry, in insertion order; layoutPages builds one slot for
    * each element.
    */
   private Vector entries;
   /**
    * Built by layoutPages: a slot's x is its entry's page and its y is the entry's position among
    * the entries on that page; null until the first layout.
    */
   private Slot[] slots;
   /**
    * In mode 1 this is set by the constructor and sizes toggles; otherwise addEntry raises it for
    * each type 1 row. It caps cursorIndex.
    */
   public short itemCount;
   private int padding;
   private int topY;
   private int itemWidth;
   /**
    * Lines that fit on one page; e.g. a 320-pixel screen with 16-pixel line spacing gives (320 -
    * 80) / 16 = 15.
    */
   private int rowsPerPage;
   private int page;
   private int pageCount;
   /**
    * Cursor position among the cursor rows of the current page, counted from 0; paint matches it
    * against its row counter and selection matches it against slot y.
    */
   private int cursorRow;
   /**
    * Cursor position across all pages; used to index toggles.
    */
   private int cursorIndex;
   private int iconWidth;
   private int iconHeight;
   private int gap;
   private int mode;
   private int tipX;
   private int tipY;
   private int titleX;
   /**
    * Despite the name this is a y value: the top of the list frame, one line below topY.
    */
   private int listX;
   private int listHeight;
   private int firstItemY;
   private String title;
   private String tipText;
   /**
    * -1 means no hover is being timed; paint starts the timer when it draws the cursor row, and
    * every cursor or page move clears it.
    */
   private long hoverStartTime;
   private ItemInfo hoveredItem;
   /**
    * Every row in display order; layoutPages may replace a paged text row with split pieces and
    * renumber pages.
    */
   private Vector rows;
   private boolean tipVisible;
   private boolean tipShortened;
   private int[] unusedCounts;
   /**
    * For each page, the number of type 1 and type 4 rows, which are the rows the cursor moves
    * over; filled by layoutPages.
    */
   private int[] pageSizes;
   private PagedText tipBlock;
   /**
    * One flag per item in mode 1, all set true at construction; handed out by getToggles.
    */
   private boolean[] toggles;
   /**
    * Stays true until paint stores the y of the first type 1 row in firstItemY, from which the
    * guide cursor is placed.
    */
   private boolean firstToggle;

   /**
    * Builds a panel in the given mode with a preset item count; every toggle starts set, so in
    * mode 1 all items begin ticked.
    */
   public LootPanel(String title, int mode, short itemCount) {
      this.selectedItem = null;
      this.entries = new Vector();
      this.slots = null;
      this.itemCount = 0;
      this.gap = 10;
      this.firstItemY = -1;
      this.hoverStartTime = -1L;
      this.rows = new Vector();
      this.tipVisible = false;
      this.tipShortened = true;
      this.unusedCounts = new int[4];
      this.firstToggle = true;
      // Layout values must exist before any addEntry call, because row wrap widths and page
      // heights are read from them.
      this.initLayout();
      this.title = title;
      this.mode = mode;
      this.itemCount = itemCount;
      this.toggles = new boolean[this.itemCount];

      for (int i = 0; i < this.itemCount; i++) {
         this.toggles[i] = true;
      }

      this.updateLabels("确定", "放弃");
   }

   /**
    * Builds a panel in mode 0, the field default, which selects a single item.
    */
   public LootPanel(String title) {
      this.selectedItem = null;
      this.entries = new Vector();
      this.slots = null;
      this.itemCount = 0;
      this.gap = 10;
      this.firstItemY = -1;
      this.hoverStartTime = -1L;
      this.rows = new Vector();
      this.tipVisible = false;
      this.tipShortened = true;
      this.unusedCounts = new int[4];
      this.firstToggle = true;
      this.initLayout();
      this.title = title;
      this.hoverStartTime = -1L;
      this.updateLabels("确定", "返回");

      // When skill flag 5 is ready and the title matches one of two fixed strings, a guide message
      // is shown in the overlay. BaseWidget.enabled is also set, which makes paint draw a guide
      // cursor.
      if (GameRole.skillReady[5] && (title.equals("工匠的礼物") || title.equals("寻找工匠师"))) {
         GameScreen.overlay
            .show(
               "<cff0000>提示：</c>选择箭头处装备，然后按确定按钮。<cff0000> 战士系</c>请选择<cff0000>战甲</c>，<c00aaff>法师系</c>请选择<c00aaff>法袍</c>"
                  + "，<c00ff00>弓箭手系</c>请选择<c00ff00>皮甲</c>",
               200,
               3
            );
         GameScreen.overlay.show();
         BaseWidget.enabled = true;
      }
   }

   /**
    * Adds one row whose kind is given by rowType. The first argument of GridSlot is where
    * layoutPages passes a page number. The last argument is where it passes the value that paint
    * reads back with getGroup and uses as a text colour.
    */
   public void addEntry(int group, int idLow, int iconId, String name, int kind, int slot, int rowType, int color, boolean enabled, byte sortOrder) {
      ItemInfo item = null;
      // Turns each literal backslash-n pair in the name into a real newline before the text is
      // measured or wrapped.
      String converted = AppState.replaceAll("\\n", "\n", name);
      switch (rowType) {
         // A selectable item entry: the only row kind stored in entries and therefore given a
         // slot. In mode 1 itemCount keeps its preset value.
         case 1:
            item = new ItemInfo();
            item.idLow = idLow;
            item.iconId = iconId;
            item.name = converted;
            item.quality = 1;
            item.kind = (byte)kind;
            item.sortOrder = sortOrder;
            GridSlot entryRow = new GridSlot(group, 1, item, color);
            entryRow.enabled = enabled;
            // paint reads this value back through getSlot; when it is above 0, paint shows the
            // item's kind as progress toward it.
            entryRow.setSlot(slot);
            this.entries.addElement(entryRow);
            this.rows.addElement(entryRow);
            if (this.mode != 1) {
               this.itemCount++;
            }
            break;
         case 3:
            // Paged text wraps to the list width less 20 pixels and to one page of lines;
            // layoutPages may split it across pages.
            PagedText paged = new PagedText(converted, this.itemWidth - 20, this.rowsPerPage * AppState.lineSpacing);
            GridSlot pagedRow = new GridSlot(group, rowType, paged, color);
            this.rows.addElement(pagedRow);
            break;
         case 4:
            GridSlot textRow = new GridSlot(group, rowType, converted, color);
            textRow.setData(new TextBox(converted, this.itemWidth - 20, 2));
            this.rows.addElement(textRow);
            break;
         // An item row drawn with its icon and count but not selectable: it gets no slot and does
         // not raise itemCount.
         case 5:
            item = new ItemInfo();
            item.idLow = idLow;
            item.iconId = iconId;
            item.name = converted;
            item.quality = 1;
            item.kind = (byte)kind;
            item.sortOrder = sortOrder;
            GridSlot itemRow = new GridSlot(group, rowType, item, color);
            itemRow.enabled = enabled;
            this.rows.addElement(itemRow);
            break;
         default:
            GridSlot entry = new GridSlot(group, rowType, converted, color);
            // Text wider than the list width less 20 pixels becomes a type 4 wrapped text box,
            // which paint and layoutPages treat as a cursor row.
            if (entry.getType() != 1 && AppState.font.stringWidth(converted) > this.itemWidth - 20) {
               entry.setType(4);
               entry.setData(new TextBox(converted, this.itemWidth - 20, 2));
            }

            this.rows.addElement(entry);
      }
   }

   /**
    * All sizes come from the screen size, the font's line spacing and frame 37 of the main UI
    * sprite.
    */
   private void initLayout() {
      this.padding = 4;
      this.topY = 10;
      this.iconWidth = UiHelper.uiMainSprite.getFrameWidth(37);
      this.iconHeight = UiHelper.uiMainSprite.getFrameHeight(37);
      this.itemWidth = GameScreen.screenWidth - 10;
      this.listX = this.topY + AppState.lineSpacing;
      // The list frame height starts at half the screen; paint grows it in mode 1 when the rows
      // need more room.
      this.listHeight = GameScreen.screenHeight >> 1;
      this.rowsPerPage = (GameScreen.screenHeight - 80) / AppState.lineSpacing;
      // x of the page indicator, 20 pixels left of the screen centre.
      this.titleX = (GameScreen.screenWidth >> 1) - 20;
   }

   public void onHide() {
      // Clears rows so that a following fill starts from an empty list.
      this.rows.removeAllElements();
   }

   /**
    * When the finished flag is set, this only resets the hover state. Otherwise the first call
    * lays out the pages and each later call handles the key flags.
    */
   public void onShow() {
      super.onShow();
      if (finished) {
         this.hoverStartTime = -1L;
         pressed = false;
      } else {
         // Flags are checked in a fixed order: page back, page forward, cursor up, cursor down,
         // tooltip toggle, then select. Only the first one found set is acted on in each call.
         if (this.pressed) {
            this.scrollUp();
            if (!AppState.checkFlag(2, true) && !AppState.checkFlag(15, true)) {
               if (!AppState.checkFlag(3, true) && !AppState.checkFlag(17, true)) {
                  if (!AppState.checkFlag(0, true) && !AppState.checkFlag(13, true)) {
                     if (!AppState.checkFlag(1, true) && !AppState.checkFlag(19, true)) {
                        if (AppState.checkFlag(22, true)) {
                           if (this.tipVisible) {
                              this.tipVisible = false;
                           } else {
                              this.tipVisible = true;
                           }
                        } else if (this.mode == 0 && (AppState.checkFlag(4, false) || AppState.checkFlag(9, false) || AppState.checkFlag(16, false))) {
                           this.selectedItem = null;
                           if (this.slots != null) {
                              for (int i = 0; i < this.slots.length; i++) {
                                 if (this.slots[i].x == this.page && this.slots[i].y == this.cursorRow && this.slots[i].content.enabled) {
                                    this.selectedItem = (ItemInfo)(ItemInfo)this.slots[i].content.getData();
                                    break;
                                 }
                              }
                           }
                        } else if (this.mode == 1 && (AppState.checkFlag(4, true) || AppState.checkFlag(16, true))) {
                           if (this.toggles[this.cursorIndex]) {
                              this.toggles[this.cursorIndex] = false;
                           } else {
                              this.toggles[this.cursorIndex] = true;
                           }
                        }
                     } else {
                        // Moving down advances both counters. At the page's last cursor row both
                        // step back, and cursorIndex is also capped at itemCount - 1.
                        this.cursorRow++;
                        this.cursorIndex++;
                        if (this.cursorRow >= this.pageSizes[this.page]) {
                           this.cursorRow = this.pageSizes[this.page] - 1;
                           this.cursorIndex--;
                        }

                        if (this.cursorIndex >= this.itemCount) {
                           this.cursorIndex = this.itemCount - 1;
                        }

                        // Clearing the timer and showing the tip makes paint restart the
                        // one-second wait for the newly focused row.
                        this.hoverStartTime = -1L;
                        this.tipVisible = true;
                     }
                  } else {
                     // Moving up stops at the page's first row, and there the cursorIndex step is
                     // undone.
                     this.cursorRow--;
                     this.cursorIndex--;
                     if (this.cursorRow < 0) {
                        this.cursorRow = 0;
                        this.cursorIndex++;
                     }

                     if (this.cursorIndex < 0) {
                        this.cursorIndex = 0;
                     }

                     this.hoverStartTime = -1L;
                     this.tipVisible = true;
                  }
               } else {
                  // Paging forward stops at the last page; only a real page change moves the
                  // cursor to the new page's first row and its overall index.
                  int oldPage = this.page;
                  this.page++;
                  if (this.page >= this.pageCount) {
                     this.page = this.pageCount - 1;
                  }

                  if (oldPage != this.page) {
                     this.cursorRow = 0;
                     // e.g. with pageSizes {4, 3}, moving to page 1 gives cursorIndex 4.
                     this.cursorIndex = this.pageStartIndex();
                  }

                  // applyPage resets the paged text rows of the newly shown page.
                  this.applyPage();
                  this.hoverStartTime = -1L;
               }
            } else {
               int oldPage = this.page;
               this.page--;
               if (this.page < 0) {
                  this.page = 0;
               }

               if (oldPage != this.page) {
                  this.cursorRow = 0;
                  this.cursorIndex = this.pageStartIndex();
               }

               this.applyPage();
               this.hoverStartTime = -1L;
            }

            // Walks all rows, counting enabled type 1 rows in cnt and calling update on the
            // TextBox of every type 4 row.
            int cnt = -1;
            int len = this.rows.size();
            if (this.cursorRow < len) {
               GridSlot ent = null;

               for (int i = 0; i < len; i++) {
                  GridSlot tmp = (GridSlot)this.rows.elementAt(i);
                  if ((tmp.getType() == 1 || tmp.getType() == 4)) {
                     if (tmp.getType() == 1 && tmp.enabled) {
                        cnt++;
                     } else if (tmp.getType() == 4) {
                        ((TextBox)tmp.getData()).update();
                     }
                  }
               }

               ent = null;
            }
         } else {
            // On the first call the panel is marked as started and the pages are laid out, so
            // layoutPages runs once, after the caller's addEntry calls.
            this.hoverStartTime = -1L;
            this.pressed = true;
            this.layoutPages();
         }
      }
   }

   /**
    * Sum of pageSizes for the pages before the current one, which is the overall index of the
    * current page's first cursor row.
    */
   private int pageStartIndex() {
      int idx = 0;
      for (int p = 0; p < this.page; p++) {
         idx += this.pageSizes[p];
      }
      return idx;
   }

   /**
    * Calls clearRuns on every paged text row of the current page; rows on other pages are left
    * untouched.
    */
   public void applyPage() {
      int size = this.rows.size();
      GridSlot it = null;

      for (int i = 0; i < size; i++) {
         it = (GridSlot)this.rows.elementAt(i);
         if (it.getStart() == this.page) {
            switch (it.getType()) {
               case 3:
                  PagedText mt = (PagedText)it.getData();
                  mt.clearRuns();
            }
         }
      }
   }

   /**
    * Returns the selected item's idLow, or -1 when nothing is selected.
    */
   public int getSelectedId() {
      if (this.selectedItem != null) {
         return this.selectedItem.idLow;
      } else {
         return -1;
      }
   }

   public ItemInfo getSelectedItem() {
      if (this.selectedItem != null) {
         return this.selectedItem;
      } else {
         return null;
      }
   }

   /**
    * Returns the panel's own array rather than a copy, so writes by the caller change what paint
    * shows.
    */
   public boolean[] getToggles() {
      return this.toggles;
   }

   /**
    * Draws only the rows whose page equals the current page, stacking them down from contentTop.
    * row counts the cursor rows drawn so far so each can be matched with cursorRow.
    */
   public void paint(Graphics gg) {
      // Binary minus binds tighter than the shift, so this is half the space left beside a fixed
      // string, the x that centres it; mode 1 draws the title there.
      int titleWidth =
         GameScreen.screenWidth
            - AppState.font.stringWidth("战利品选择")
               >> 1;
      int contentTop = this.listX + 5;
      int row = 0;
      int total = this.rows.size();
      if (this.mode == 0) {
         BaseWidget.drawHeader(gg, 0, 0, this.title, false, 11134198);
      } else if (this.mode == 1) {
         // Grows the list frame when the rows do not fit. E.g. 10 rows at 16-pixel spacing need 10
         // * 20 = 200 pixels; if that exceeds listHeight - 16, listHeight becomes 200 + 32 = 232.
         if (this.rows.size() * (AppState.lineSpacing + 4) > this.listHeight - AppState.lineSpacing) {
            this.listHeight = this.rows.size() * (AppState.lineSpacing + 4) + (AppState.lineSpacing << 1);
         }

         this.drawRoundedFill(gg, this.padding, this.topY, this.itemWidth, AppState.lineSpacing, 5912103);
         gg.setColor(16559727);
         gg.drawRoundRect(this.padding, this.topY, this.itemWidth - 2, AppState.lineSpacing - 2, 5, 5);
         this.drawInsetFrame(gg, this.padding, this.listX, this.itemWidth, this.listHeight);
         UiHelper.drawOutlinedStringDefault(gg, this.title, titleWidth, this.topY + AppState.lineSpacing, 11134198, 991291, 36);
      }

      int leftless = this.padding;
      GridSlot curGS = null;

      for (int idx = 0; idx < total; idx++) {
         int entryLeft = this.padding + 10;
         curGS = (GridSlot)this.rows.elementAt(idx);
         if (curGS.getStart() == this.page) {
            switch (curGS.getType()) {
               case 0:
                  UiHelper.drawOutlinedStringDefault(
                     gg, curGS.getData().toString(), entryLeft, contentTop + AppState.lineSpacing - 2, curGS.getGroup(), 991291, 36
                  );
                  contentTop += AppState.lineSpacing;
                  break;
               case 1:
                  // Recorded only once in the panel's life, because firstToggle is never set back
                  // to true.
                  if (this.firstToggle) {
                     this.firstItemY = contentTop;
                     this.firstToggle = false;
                  }

                  // Enabled entries get a tag and a marker label on the right; disabled entries
                  // get a differently filled tag in mode 0, and in mode 1 only the cursor row gets
                  // a triple frame.
                  if (curGS.enabled) {
                     if (this.cursorRow == row) {
                        this.drawTag(gg, entryLeft - 5, contentTop + 2, this.itemWidth - 10, AppState.fontHeight - 2, 16115866, 16747520);
                     } else {
                        this.drawTag(gg, entryLeft - 5, contentTop + 2, this.itemWidth - 10, AppState.fontHeight - 2, 991291, 13777980);
                     }

                     gg.setColor(65280);
                     gg.drawString(
                        "(可选)", entryLeft + this.itemWidth - 5 - 4 * AppState.charWidth, contentTop + 2, Graphics.TOP | Graphics.LEFT
                     );
                  } else if (this.mode == 0) {
                     if (this.cursorRow == row) {
                        this.drawTag(gg, entryLeft - 5, contentTop + 2, this.itemWidth - 10, AppState.fontHeight - 2, 16115866, 16747520);
                     } else {
                        this.drawTag(gg, entryLeft - 5, contentTop + 2, this.itemWidth - 10, AppState.fontHeight - 2, 991291, 561288);
                     }
                  } else if (this.mode == 1) {
                     if (this.cursorRow == row) {
                        gg.setColor(16744448);
                        gg.drawRect(entryLeft - 2, contentTop, this.itemWidth - 18, AppState.fontHeight + 4);
                        gg.setColor(4724760);
                        gg.drawRect(entryLeft - 3, contentTop - 1, this.itemWidth - 16, AppState.fontHeight + 6);
                        gg.setColor(16505153);
                        gg.drawRect(entryLeft - 1, contentTop + 1, this.itemWidth - 20, AppState.fontHeight + 2);
                     }

                     // For each disabled mode 1 entry, the checkbox column is drawn again from the
                     // list top, one row height per toggle (20 pixels at 16-pixel spacing).
                     int y = this.listX + 5;

                     // checkbox frame, plus the check mark for every toggled entry
                     for (int tmpRow = 0; tmpRow < this.toggles.length; tmpRow++) {
                        UiHelper.uiMainSprite.drawFrame(gg, 0, this.padding + this.itemWidth - 25, y + 4);
                        if (this.toggles[tmpRow]) {
                           UiHelper.uiMainSprite.drawFrame(gg, 1, this.padding + this.itemWidth - 25, y + 4);
                        }

                        y += AppState.lineSpacing + 4;
                     }
                  }

                  // A positive slot value adds a prefix label and moves the icon and text right by
                  // the label's width.
                  if (curGS.getSlot() > 0) {
                     UiHelper.drawOutlinedStringDefault(gg, " 获得：", entryLeft, contentTop + AppState.lineSpacing + 1, 65407, 0, 36);
                     entryLeft = entryLeft + AppState.font.stringWidth(" 获得：") + 2;
                  }

                  ItemInfo itemInfo = (ItemInfo)curGS.getData();
                  // The icon is drawn only for a positive quality; addEntry sets quality to 1.
                  if (itemInfo.quality > 0) {
                     itemInfo.drawIcon(gg, entryLeft, contentTop + (AppState.lineSpacing >> 1) + 1, 6);
                  }

                  // sortOrder values 0 to 6 pick the text colour; any other value leaves it 0.
                  int sortOy = 0;
                  if (itemInfo.sortOrder == 0) {
                     sortOy = 15792814;
                  } else if (itemInfo.sortOrder == 1) {
                     sortOy = 16777215;
                  } else if (itemInfo.sortOrder == 2) {
                     sortOy = 5241739;
                  } else if (itemInfo.sortOrder == 3) {
                     sortOy = 2396927;
                  } else if (itemInfo.sortOrder == 4) {
                     sortOy = 11819460;
                  } else if (itemInfo.sortOrder == 5) {
                     sortOy = 16754688;
                  } else if (itemInfo.sortOrder == 6) {
                     sortOy = 15643650;
                  }

                  String str = "";
                  // With a positive slot the label shows kind against slot, with kind capped at
                  // slot. E.g. kind 7 and slot 5 give " [5/5] " plus the completion suffix; kind 2
                  // gives " [2/5] " alone.
                  if (curGS.getSlot() > 0) {
                     int tmpK = itemInfo.kind;
                     if (tmpK > curGS.getSlot()) {
                        tmpK = curGS.getSlot();
                     }

                     str = str + " [" + tmpK + "/" + curGS.getSlot() + "] " + (tmpK == curGS.getSlot() ? "(完成)" : "");
                  } else {
                     str = str + " " + itemInfo.kind;
                  }

                  int kw = AppState.font.stringWidth(str);
                  // The name is prepended only if it fits in the row width left after the count
                  // and the left offset; prepending it also clears tipShortened.
                  if (this.itemWidth - 10 - kw - entryLeft > AppState.font.stringWidth(itemInfo.name)) {
                     str = "" + itemInfo.name + " " + str;
                     this.tipShortened = false;
                  }

                  UiHelper.drawOutlinedStringDefault(gg, str, entryLeft + 22, contentTop + AppState.lineSpacing + 1, sortOy, 2892322, 36);
                  // Guide cursor for the overlay hint. Classes 6 to 8 point one line plus 5 pixels
                  // below the first entry, classes 3 to 5 point 5 pixels below it, and classes 0
                  // to 2 point one line above it; other classes get no cursor.
                  if (GameRole.skillReady[5] && BaseWidget.enabled) {
                     if (Game.player.classId == 8 || Game.player.classId == 7 || Game.player.classId == 6) {
                        this.drawCursor(
                           gg, this.padding + (GameScreen.screenWidth >> 1), this.firstItemY + AppState.lineSpacing + 5
                        );
                     } else if (Game.player.classId != 0 && Game.player.classId != 2 && Game.player.classId != 1) {
                        if (Game.player.classId == 3 || Game.player.classId == 4 || Game.player.classId == 5) {
                           this.drawCursor(gg, this.padding + (GameScreen.screenWidth >> 1), this.firstItemY + 5);
                        }
                     } else {
                        this.drawCursor(gg, this.padding + (GameScreen.screenWidth >> 1), this.firstItemY - AppState.lineSpacing);
                     }
                  }

                  contentTop += AppState.lineSpacing + 4;
                  // The first paint after a cursor move starts the hover timer and stores the
                  // item, a tip position just below this row and freshly wrapped tip text.
                  if (this.cursorRow == row && this.hoverStartTime == -1L) {
                     this.hoverStartTime = System.currentTimeMillis();
                     this.hoveredItem = itemInfo;
                     this.tipX = this.padding + 10;
                     this.tipY = contentTop;
                     this.tipText = this.hoveredItem.getDescription();
                     this.tipBlock = new PagedText(
                        this.tipShortened
                           ? this.tipText + " \n<c00ff00>按*号可开关提示</c>"
                           : this.tipText + " \n<c00ff00>按*号可开关提示</c>",
                        this.itemWidth - 20,
                        -1
                     );
                  }

                  row++;
                  break;
               case 2:
                  this.drawTag(gg, entryLeft - 5, contentTop + 2, this.itemWidth - 10, AppState.fontHeight - 2, 991291, 12632256);
                  // Type 2 rows hold a number as text; parseInt throws if the data is not a
                  // decimal integer.
                  UiHelper.drawNumberDefault(
                     gg, Integer.parseInt(curGS.getData().toString()), entryLeft, contentTop + AppState.lineSpacing - 2, curGS.getGroup(), 36
                  );
                  contentTop += AppState.lineSpacing + 4;
                  break;
               case 3:
                  PagedText paged = (PagedText)curGS.getData();
                  paged.draw(gg, entryLeft, contentTop + 2, curGS.getGroup(), 991291);
                  // Paged text moves contentTop down by the lines on its page rather than by a
                  // fixed row height.
                  contentTop += paged.getPageLineCount() * AppState.lineSpacing;
                  break;
               case 4:
                  if (this.cursorRow == row) {
                     this.drawTag(gg, entryLeft - 5, contentTop + 2, this.itemWidth - 10, AppState.fontHeight - 2, 16115866, 12632256);
                  } else {
                     this.drawTag(gg, entryLeft - 5, contentTop + 2, this.itemWidth - 10, AppState.fontHeight - 2, 991291, 561288);
                  }

                  TextBox txt = (TextBox)curGS.getData();
                  txt.draw(gg, entryLeft, contentTop + 2, curGS.getGroup(), 991291);
                  contentTop += AppState.lineSpacing;
                  row++;
                  break;
               case 5:
                  if (this.cursorRow == row) {
                     this.drawTag(gg, entryLeft - 5, contentTop + 2, this.itemWidth - 10, AppState.fontHeight - 2, 16115866, 16747520);
                  } else {
                     this.drawTag(gg, entryLeft - 5, contentTop + 2, this.itemWidth - 10, AppState.fontHeight - 2, 991291, 561288);
                  }

                  ItemInfo itemExt = (ItemInfo)curGS.getData();
                  // Type 5 rows draw their icon by id and join name and count with an "X" when the
                  // name fits.
                  ItemInfo.drawIconById(gg, entryLeft, contentTop + (AppState.lineSpacing >> 1) + 1, 6, itemExt.iconId);
                  int css = 0;
                  if (itemExt.sortOrder == 0) {
                     css = 15792814;
                  } else if (itemExt.sortOrder == 1) {
                     css = 16777215;
                  } else if (itemExt.sortOrder == 2) {
                     css = 5241739;
                  } else if (itemExt.sortOrder == 3) {
                     css = 2396927;
                  } else if (itemExt.sortOrder == 4) {
                     css = 11819460;
                  } else if (itemExt.sortOrder == 5) {
                     css = 16754688;
                  } else if (itemExt.sortOrder == 6) {
                     css = 15643650;
                  }

                  String tmpStr = String.valueOf(itemExt.kind);
                  int tmpStrW = AppState.font.stringWidth(tmpStr);
                  if (this.itemWidth - 10 - tmpStrW - entryLeft > AppState.font.stringWidth(itemExt.name)) {
                     tmpStr = "" + itemExt.name + "X" + tmpStr;
                  }

                  UiHelper.drawOutlinedStringDefault(gg, tmpStr, entryLeft + 22, contentTop + AppState.lineSpacing + 1, css, 2892322, 36);
                  contentTop += AppState.lineSpacing + 4;
                  row++;
            }
         }
      }

      Object released = null;
      // the item tooltip appears after the cursor has rested on an entry for a second
      if (this.hoverStartTime != -1L && this.hoveredItem != null && System.currentTimeMillis() - this.hoverStartTime > 1000L && this.tipVisible) {
         // The clip is reset to the full screen so the tip can overlap rows above or below the
         // list.
         gg.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         int tmpW = this.tipY + 1;
         int tmpH = 16;
         String newTip = this.hoveredItem.getDescription();
         // The wrapped tip is rebuilt only when the item's description text has changed.
         if (!this.tipText.equals(newTip)) {
            this.tipText = newTip;
            this.tipBlock = new PagedText(
               this.tipShortened ? this.tipText + " \n<c00ff00>按*号可开关提示</c>" : this.tipText + " \n<c00ff00>按*号可开关提示</c>",
               this.itemWidth - 20,
               -1
            );
         }

         // A tip that would reach below screenHeight - MessageToaster.baseY is moved above the
         // row. E.g. tipY 200, 4 lines, spacing 16, screen 320, baseY 60: 201 + 64 + 6 = 271 >
         // 260, so the top becomes 201 - (5 * 16 + 6) = 115, and the frame is drawn with 32
         // instead of 16.
         if (tmpW + this.tipBlock.getLineCount() * AppState.lineSpacing + 6 > GameScreen.screenHeight - MessageToaster.baseY) {
            tmpW -= (this.tipBlock.getLineCount() + 1) * AppState.lineSpacing + 6;
            tmpH = 32;
         }

         BaseWidget.drawAlignedFrame(
            gg,
            this.tipX,
            tmpW,
            this.itemWidth - 20,
            this.tipBlock.getLineCount() * AppState.lineSpacing + 6,
            991291,
            15984063,
            13411183,
            tmpH
         );
         // The text sits 10 pixels lower only when the frame is in its below-the-row form.
         this.tipBlock.drawWithShadow(gg, this.tipX + 4, tmpW + (tmpH == 16 ? 10 : 0), 4068355, 12762787, true);
      }

      int cmdY = AppState.lineSpacing;
      // In mode 1 the command labels sit at the bottom edge of the list frame; otherwise they sit
      // 15 pixels above the screen bottom.
      if (this.mode == 1) {
         this.drawLabels(gg, this.listX + this.listHeight - (cmdY >> 1));
      } else {
         this.drawLabels(gg, GameScreen.screenHeight - 15);
      }

      if (this.pageCount > 1) {
         // Shown only when there is more than one page, as the 1-based page over the page count.
         this.drawPageIndicator(gg, this.titleX + 12, GameScreen.screenHeight - 15, this.page + 1, this.pageCount);
      }
   }

   /**
    * Draws sprite frames 4 and 5 on either side of a text made of toLength, a slash and y2.
    */
   public void drawPageIndicator(Graphics gg, int xx, int yy, int toLength, int y2) {
      UiHelper.uiMainSprite.drawFrameAnchored(gg, 4, xx - 10, yy - 3, 0, 20);
      UiHelper.drawText("" + toLength + "/" + y2, gg, xx + 5, yy, 20, -1);
      UiHelper.uiMainSprite.drawFrameAnchored(gg, 5, xx + 30, yy - 3, 0, 20);
   }

   // Assigns rows to pages of rowsPerPage lines, splitting paged text across pages where it does not fit
   public void layoutPages() {
      // sta$ counts the lines used on the page being filled; curToLength is that page's number,
      // taken from the first row.
      int sta$ = 0;
      int curToLength = -1;
      GridSlot gs;
      int i = 0;

      for (int shift = 0; i < this.rows.size(); i++) {
         label78: {
            gs = (GridSlot)this.rows.elementAt(i);
            if (curToLength == -1) {
               curToLength = gs.getStart();
            }

            // A row already set to a later page opens a new page and counts as one line there.
            if (gs.getStart() != curToLength) {
               curToLength++;
               sta$ = 1;
            } else {
               if (sta$ + gs.getStackCount() <= this.rowsPerPage) {
                  sta$ += gs.getStackCount();
                  break label78;
               }

               // The row overflows a part-filled page: paged text is split across pages, while
               // other rows push the rows after them one page later.
               if (sta$ != this.rowsPerPage) {
                  shift = 1;
                  // Split example: rowsPerPage 5, 3 lines used, 7 text lines. The first piece
                  // takes canFill = 2 lines and fills the page, the second takes the other 5 on
                  // the next page, and shift becomes 1, so later rows move one page on.
                  if (gs.getType() == 3) {
                     int j = 0;
                     int sss = this.rowsPerPage;
                     PagedText txt = (PagedText)gs.getData();
                     int curStartPages = txt.getLineCount();
                     int tmpStart = gs.getStart();
                     int insertIndex = 0;
                     int canFill = this.rowsPerPage - sta$;
                     if (canFill > curStartPages) {
                        canFill = curStartPages;
                     }

                     while (curStartPages > 0) {
                        if (j == 0) {
                           PagedText tmpPT = txt.copyWithLayout(canFill, sss, j);
                           GridSlot tmpGS = new GridSlot(tmpStart, gs.getType(), tmpPT, gs.getGroup());
                           this.rows.insertElementAt(tmpGS, i + insertIndex);
                           curStartPages -= canFill;
                           sta$ += canFill;
                           insertIndex++;
                        } else {
                           PagedText tmpPT = txt.copyWithLayout(canFill, sss, j);
                           int ss2 = sss;
                           if (curStartPages < sss) {
                              ss2 = curStartPages;
                           }

                           GridSlot tmpGS = new GridSlot(tmpStart, gs.getType(), tmpPT, gs.getGroup());
                           this.rows.insertElementAt(tmpGS, i + insertIndex);
                           curStartPages -= ss2;
                           sta$ += ss2;
                           insertIndex++;
                        }

                        if (sta$ >= this.rowsPerPage) {
                           sta$ = 0;
                           tmpStart++;
                        }

                        j++;
                     }

                     shift = j - 1;
                     // The original unsplit row is removed, leaving only its pieces.
                     this.rows.removeElement(gs);
                  }

                  // Rows after the inserted pieces move later by shift pages so that they stay
                  // after the split text.
                  for (int later = i + shift + 1; later < this.rows.size(); later++) {
                     gs = (GridSlot)this.rows.elementAt(later);
                     gs.setStart(gs.getStart() + shift);
                     gs.setOrigin(gs.getStart());
                  }

                  curToLength += shift;
                  i = i + shift;
                  break label78;
               }

               // The page is exactly full: this row and all rows after it move one page later, and
               // i-- makes the loop read the same row again against the new empty page.
               for (int a2 = i; a2 < this.rows.size(); a2++) {
                  gs = (GridSlot)this.rows.elementAt(a2);
                  gs.setStart(gs.getStart() + 1);
                  gs.setOrigin(gs.getStart());
               }

               curToLength++;
               sta$ = 0;
               i--;
            }
         }
      }

      // The page count is the last page reached plus one, and at least 1 even with no rows.
      this.pageCount = curToLength + 1;
      if (this.pageCount <= 0) {
         this.pageCount = 1;
      }

      this.pageSizes = new int[this.pageCount];
      int curPage = 0;
      int cc = 0;
      GridSlot current = null;
      int total = this.rows.size();

      // Counts the cursor rows on each page. A page's count is stored when the next page starts;
      // the last page's count is stored at the final row.
      for (int idx = 0; idx < total; idx++) {
         current = (GridSlot)this.rows.elementAt(idx);
         if (current.getStart() != curPage) {
            this.pageSizes[curPage] = cc;
            cc = 0;
            curPage = current.getStart();
         }

         if (current.getType() == 1 || current.getType() == 4) {
            cc++;
         }

         if (idx == total - 1 && this.pageSizes[curPage] < cc) {
            this.pageSizes[curPage] = cc;
         }
      }

      current = null;
      int entryCount = this.entries.size();
      this.slots = new Slot[entryCount];

      // One slot per entry, in entries order, with x set to the entry's page after layout.
      for (int slotIdx = 0; slotIdx < entryCount; slotIdx++) {
         this.slots[slotIdx] = new Slot(this);
         this.slots[slotIdx].content = (GridSlot)this.entries.elementAt(slotIdx);
         this.slots[slotIdx].x = this.slots[slotIdx].content.getStart();
      }

      // Numbers each page's slots from 0 in entries order to give y, which selection compares with
      // cursorRow.
      for (int pageIdx = 0; pageIdx < this.pageCount; pageIdx++) {
         int penalty = 0;

         for (int k = 0; k < entryCount; k++) {
            if (this.slots[k].x == pageIdx) {
               this.slots[k].y = penalty;
               penalty++;
            }
         }
      }
   }
}
