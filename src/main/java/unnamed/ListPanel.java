/*
 * A grid of item slots drawn as cellSize-pixel squares, backed by one of two shared vectors chosen
 * by style. It has a cursor (row, column), a window of visibleRows rows starting at firstRow, a
 * scroll bar and a delayed tooltip. layout sizes the grid from half the screen width and calls
 * reset. onShow applies one direction flag per call and hands off to parent.handleKey when the
 * cursor leaves the grid. paint draws only the rows in the window.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListPanel extends Component {
   private int cellSize;
   private int itemCount;
   private int totalCount;
   private int rowCount;
   private int columnCount;
   private int focusColor;
   private Vector items;
   private int row;
   private int column;
   private int visibleRows;
   private int firstRow;
   private boolean scrollable;
   private int barHeight;
   private int barStep;
   /**
    * The limits used are the literals 4 and 2 written in layout and reset.
    */
   private final int minRows;
   private final int maxColumns;
   private int style;
   /**
    * Set on every handled move; paint waits 500 ms past this time before showing the tooltip.
    */
   private long lastMoveTime;
   private int highlight;
   private int lastIndex;
   private ItemInfo selectedItem;
   /**
    * True after a move that stays inside the grid; cleared when a move is handed to the parent.
    * paint needs it true to draw the tooltip.
    */
   private boolean scrolling;
   private int savedRow;
   private int savedColumn;

   public ListPanel(String text, int itemCount, int style) {
      this.lastMoveTime = 0L;
      this.highlight = 0;
      this.lastIndex = -1;
      this.selectedItem = null;
      this.scrolling = false;
      this.savedRow = -1;
      this.savedColumn = -1;
      this.cellSize = 22;
      this.minRows = 2;
      this.maxColumns = 4;
      this.text = text;
      this.itemCount = itemCount;
      this.focusColor = 16773120;
      if (style == 1) {
         // ItemLists.slotsA and slotsB are static and shared, so every panel of the same style
         // shows the same vector.
         this.items = ItemLists.slotsA;
      } else {
         this.items = ItemLists.slotsB;
      }

      this.totalCount = itemCount;
      this.style = style;
   }

   /**
    * For example, screen width 240 gives width 120 and 120 / 22 = 5 columns, capped at 4. With
    * itemCount 10, totalWidth 220 over rowWidth 88 gives 2 rows plus 1 for the remainder, so 3.
    * Half the screen must be at least one cell wide, or columnCount is 0 and the division throws.
    */
   public void layout() {
      int totalWidth = this.itemCount * this.cellSize;
      this.width = GameScreen.screenWidth >> 1;
      this.columnCount = this.width / this.cellSize;
      if (this.columnCount > 4) {
         this.columnCount = 4;
      }

      int rowWidth = this.columnCount * this.cellSize;
      this.rowCount = totalWidth / rowWidth;
      if (totalWidth % rowWidth != 0) {
         ++this.rowCount;
      }

      if (this.rowCount < 2) {
         this.rowCount = 2;
      }

      this.reset();
   }

   public void onEnter2() {
   }

   public void onShow() {
      this.onEnter2();
      // Flags are tried in the order 3, 2, 0, 1; Panel.handleKey maps these to right, left,
      // previous and next. Only the first one set is applied.
      if (AppState.checkFlag(3, true)) {
         ++this.column;
         this.scrolling = true;
         // Moving past the last item or the last column saves the old cell and asks the parent to
         // move right. If focus leaves this panel, the saved cell is restored. If this panel stays
         // selected, the cursor wraps to index 0, or to column 0 of the next row, wrapping from
         // the bottom row to row 0.
         if (this.getIndex() >= this.totalCount && this.selected) {
            this.savedRow = this.row;
            this.savedColumn = this.column - 1;
            this.parent.handleKey(3);
            this.row = 0;
            this.column = 0;
            this.scrolling = false;
            // the parent kept focus here, so restore the previous cell
            if (!this.selected) {
               this.column = this.savedColumn;
               this.row = this.savedRow;
            }
         } else if (this.column >= this.columnCount && this.selected) {
            this.savedRow = this.row;
            this.savedColumn = this.column - 1;
            this.parent.handleKey(3);
            this.column = 0;
            this.scrolling = false;
            if (this.row < this.rowCount - 1) {
               ++this.row;
            } else {
               this.row = 0;
            }

            if (!this.selected) {
               this.column = this.savedColumn;
               this.row = this.savedRow;
            }
         }

         this.lastMoveTime = System.currentTimeMillis();
      } else if (AppState.checkFlag(2, true)) {
         this.scrolling = true;
         --this.column;
         // Mirrors the right move: past index 0 or column 0 the parent is asked to move left. If
         // focus stays here, the cursor goes to the end of the previous row, wrapping from row 0
         // to the last row.
         if (this.getIndex() < 0 && this.selected) {
            this.savedColumn = this.column + 1;
            this.savedRow = this.row;
            this.parent.handleKey(2);
            this.row = 0;
            this.column = 0;
            this.scrolling = false;
            if (!this.selected) {
               this.column = this.savedColumn;
               this.row = this.savedRow;
            }
         } else if (this.column < 0 && this.selected) {
            this.savedColumn = this.column + 1;
            this.savedRow = this.row;
            this.parent.handleKey(2);
            this.column = this.columnCount - 1;
            this.scrolling = false;
            if (this.row > 0) {
               --this.row;
            } else {
               this.row = this.rowCount - 1;
            }

            if (!this.selected) {
               this.column = this.savedColumn;
               this.row = this.savedRow;
            }
         }

         this.lastMoveTime = System.currentTimeMillis();
      } else if (AppState.checkFlag(0, true)) {
         this.scrolling = true;
         // At the top row, or when not selected, the parent handles the move and the column resets
         // to 0.
         if (this.row > 0 && this.selected) {
            --this.row;
         } else {
            this.parent.handleKey(0);
            this.column = 0;
            this.scrolling = false;
         }

         this.lastMoveTime = System.currentTimeMillis();
      } else if (AppState.checkFlag(1, true)) {
         this.scrolling = true;
         // Moves down only if the next row starts before totalCount. When the new index lies past
         // the end, the column is pulled back: with 10 items, 4 columns and the cursor at row 1
         // column 3, row 2 gets column 10 % 4 - 1 = 1, which is index 9.
         if (this.row < this.rowCount - 1 && this.selected && (this.row + 1) * this.columnCount < this.totalCount) {
            ++this.row;
            if (this.getIndex() >= this.totalCount) {
               this.column = this.totalCount % this.columnCount - 1;
            }
         } else {
            this.parent.handleKey(1);
            this.row = this.rowCount - 1;
            this.scrolling = false;
         }

         this.lastMoveTime = System.currentTimeMillis();
      }

      ItemInfo current = this.getItem(this.getIndex());
      if (current != null) {
         current.showMore = this.highlight;
      }

      // The item layout is recomputed only when the index or the item in that slot changes.
      if (this.lastIndex != this.getIndex() || this.selectedItem != current) {
         this.lastIndex = this.getIndex();
         this.selectedItem = current;
         if (current != null) {
            current.setLayout(this.x + 5, this.y + 5, this.column * this.cellSize + 11 - this.x - 5, this.width - 10, this.getHeight() - 10 - (AppState.lineSpacing >> 1));
         }
      }

      // Keeps the cursor row inside the window: with 2 visible rows, firstRow 0 and row 2,
      // firstRow becomes 1.
      if (this.firstRow + this.visibleRows <= this.row) {
         this.firstRow = this.row - this.visibleRows + 1;
      }

      if (this.firstRow > this.row) {
         this.firstRow = this.row;
      }

   }

   private void updateScroll() {
      // Example: 2 visible rows and 3 rows give a bar height of 44 and a step of 44 / 3 = 14.
      // paint draws a thumb 2 * 14 - 2 = 26 px tall at firstRow * 14.
      if (this.rowCount > this.visibleRows) {
         this.scrollable = true;
         this.barHeight = this.cellSize * this.visibleRows;
         this.barStep = this.barHeight / this.rowCount;
      } else {
         this.scrollable = false;
      }

   }

   protected void reset() {
      this.firstRow = 0;
      // After layout, rowCount is at least 2, so visibleRows is always 2 there.
      this.visibleRows = 2;
      if (this.rowCount <= this.visibleRows) {
         this.visibleRows = this.rowCount;
      }

      this.updateScroll();
   }

   public int getIndex() {
      // Row-major index; it can be negative or past totalCount while onShow tests a move.
      return this.row * this.columnCount + this.column;
   }

   private ItemInfo getItem(int index) {
      if (this.items != null) {
         // Null for a negative index, an index past the vector, or a missing vector, so callers
         // can pass any index.
         return index >= 0 && index < this.items.size() ? (ItemInfo)this.items.elementAt(index) : null;
      } else {
         return null;
      }
   }

   public void paint(Graphics g) {
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      int left = this.x;
      int top = this.y;
      int cellX = left;
      int cellY = top;

      // Only the rows in the window are drawn, and each row stops at totalCount, so the last row
      // may be partial.
      for(int rowIndex = this.firstRow; rowIndex < this.firstRow + this.visibleRows; ++rowIndex) {
         for(int col = 0; col < this.columnCount; ++col) {
            int index = rowIndex * this.columnCount + col;
            if (index >= this.totalCount) {
               break;
            }

            ItemInfo item = this.getItem(index);
            if (item == null) {
               g.setColor(4795695);
               g.fillRect(cellX + 5, cellY + 5, this.cellSize - 9, this.cellSize - 9);
               g.setColor(1906714);
               g.drawRect(cellX + 4, cellY + 4, this.cellSize - 8, this.cellSize - 8);
               g.setColor(11107679);
               g.drawRect(cellX + 3, cellY + 3, this.cellSize - 6, this.cellSize - 6);
            } else {
               g.setColor(4795695);
               g.fillRect(cellX + 5, cellY + 5, this.cellSize - 9, this.cellSize - 9);
               g.setColor(1906714);
               g.drawRect(cellX + 4, cellY + 4, this.cellSize - 8, this.cellSize - 8);
               g.setColor(11107679);
               g.drawRect(cellX + 3, cellY + 3, this.cellSize - 6, this.cellSize - 6);
            }

            // The focused cell gets three nested rectangles; the middle one takes the item's
            // palette color, or focusColor for an empty slot.
            if (this.selected && rowIndex == this.row && col == this.column) {
               g.setColor(-1);
               g.drawRect(cellX + 2, cellY + 2, this.cellSize - 4, this.cellSize - 4);
               if (item != null) {
                  g.setColor(UiHelper.getPaletteColor(item.sortOrder));
               } else {
                  g.setColor(this.focusColor);
               }

               g.drawRect(cellX + 1, cellY + 1, this.cellSize - 2, this.cellSize - 2);
               g.setColor(-1);
               g.drawRect(cellX, cellY, this.cellSize, this.cellSize);
            } else {
               g.setColor(-1);
               g.drawRect(cellX + 2, cellY + 2, this.cellSize - 4, this.cellSize - 4);
            }

            // The icon is drawn only for kind above 0, and the kind number only for kind above 1.
            if (item != null && item.kind > 0) {
               item.drawIcon(g, cellX + (this.cellSize >> 1), cellY + (this.cellSize >> 1), 3);
            }

            if (item != null && item.kind > 1) {
               UiHelper.drawText(String.valueOf(item.kind), g, cellX + this.cellSize, cellY + this.cellSize, 40, -1);
            }

            cellX += this.cellSize;
         }

         cellX = left;
         cellY += this.cellSize;
      }

      ItemInfo current = this.getItem(this.getIndex());
      int barX = left;
      int barY = top;
      int tipX = left + 5;
      int tipY = top + 5;
      if (this.scrollable) {
         int thumbColor = 16703602;
         g.setColor(4668708);
         // The bar sits just right of the last column and is 5 px wide.
         g.fillRect(barX + this.columnCount * this.cellSize, barY + 1, 5, this.barHeight);
         int thumbY = barY + this.firstRow * this.barStep;
         g.setColor(thumbColor);
         g.fillRect(barX + this.columnCount * this.cellSize + 1, thumbY + 1, 3, this.visibleRows * this.barStep - 2);
      }

      // tooltip appears after the cursor rested for half a second
      if (current != null && current.kind > 0 && System.currentTimeMillis() - this.lastMoveTime > 500L && this.scrolling && top < GameScreen.screenHeight) {
         // The tooltip is placed one cell below the cursor's row within the window.
         current.drawTooltip(g, tipX, tipY + (this.row - this.firstRow + 1) * this.cellSize);
      }

   }

   public int getTag() {
      int index = this.getIndex();
      // Returns -1 for an empty slot, otherwise the cursor index.
      return this.getItem(index) == null ? -1 : index;
   }

   public int getMode() {
      return this.style;
   }
}
