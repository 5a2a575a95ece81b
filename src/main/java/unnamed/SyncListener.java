/*
 * Grid widget that shows a Vector of ItemInfo as square cells cellSize pixels wide, with a cursor
 * at row pageIndex and column cursorInPage. recalcLayout derives the column and row counts from
 * the width and itemCount, then calls reset, which derives the visible rows and the scroll bar
 * from the height, so the bounds must be set first. onShow reads the key flags, moves the cursor,
 * hands the key to the parent at the top and bottom edges, lays out the selected item when it
 * changes and scrolls so the cursor row stays visible. paint draws the visible rows, the scroll
 * bar and a delayed floating icon.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SyncListener
  extends Component
{
  private int cellSize = 22;
  /**
   * Holds the cursor's row, not a page number.
   */
  private int pageIndex;
  private int cursorInPage;
  private int viewHeight = 0;
  /**
   * Index of the first row drawn; onShow keeps it within visibleRows of the cursor row.
   */
  private int scrollTop;
  private int selectedState = 0;
  
  /**
   * lastIndex and selectedItem remember the last cursor cell, so the item layout is redone only
   * when the cell or its object changes.
   */
  private int lastIndex = -1;
  private ItemInfo selectedItem = null;
  
  private boolean moving = false;
  
  private int pendingIndex = -1;
  private int lastKey = -1;
  /**
   * Number of cells drawn, taken from maxItems. It can differ from items.size(); cells past the
   * end of the vector are drawn empty.
   */
  private int itemCount;
  /**
   * Set to the size at construction only; setItems does not update it.
   */
  private int totalItems;
  private int rows;
  private int cols;
  private int highlightColor;
  private Vector items;
  private boolean[] locked;
  private int visibleRows;
  private boolean scrollable;
  private int scrollBarHeight;
  private int thumbHeight;
  private long lastMoveTime = 0L;
  
  public SyncListener(String title, int maxItems)
  {
    this.text = title;
    this.highlightColor = 16773120;
    // Keeps a reference to the shared skillSlots vector, so changes made to it elsewhere show up
    // in the grid.
    this.items = Game.player.skillSlots;
    this.totalItems = this.items.size();
    this.itemCount = maxItems;
    this.locked = new boolean[this.itemCount];
    for (int i = 0; i < this.locked.length; i++) {
      this.locked[i] = false;
    }
  }
  
  public SyncListener(String title, Vector extraItems, int maxItems)
  {
    this.text = title;
    this.highlightColor = 16773120;
    this.items = extraItems;
    this.totalItems = this.items.size();
    this.itemCount = maxItems;
    this.locked = new boolean[this.itemCount];
    for (int i = 0; i < this.locked.length; i++) {
      this.locked[i] = false;
    }
  }
  
  public void setItems(Vector extraItems)
  {
    this.items = extraItems;
    recalcLayout();
  }
  
  /**
   * Example: w=200 and itemCount=12 give 22*12=264>200, so cols=(200-20)/22=8 and rows=12/8=1,
   * plus 1 for the remainder of 4, making 2.
   */
  public void recalcLayout()
  {
    if (this.cellSize * this.itemCount > this.width) {
      this.cols = ((this.width - 20) / this.cellSize);
    } else {
      this.cols = this.itemCount;
    }
    this.rows = (this.itemCount / this.cols);
    if (this.itemCount % this.cols != 0) {
      this.rows += 1;
    }
    reset();
  }
  
  public boolean isLocked(int index)
  {
    // An index outside the lock array counts as locked.
    if ((index >= 0) && (index < this.locked.length)) {
      return this.locked[index];
    }
    return true;
  }
  
  public void lockItem(int index)
  {
    if ((index >= 0) && (index < this.locked.length)) {
      this.locked[index] = true;
    }
  }
  
  public void unlockItem(int index)
  {
    if ((index >= 0) && (index < this.locked.length)) {
      this.locked[index] = false;
    }
  }
  
  public void onShow2() {}
  
  public void onShow()
  {
    onShow2();
    ItemInfo item;
    // Flags 3 and 17 move the cursor one column forward. Wrapping happens only while selected.
    if (AppState.checkFlag(3, true) || AppState.checkFlag(17, true))
    {
      this.moving = true;
      this.cursorInPage += 1;
      // Moving past the last item returns to the first cell. Example: with cols 8 and itemCount
      // 12, the cursor at row 1 column 3 (index 11) moves to index 12, which resets it to 0,0.
      if ((getCursorIndex() >= this.itemCount) && (this.selected))
      {
        this.pageIndex = 0;
        this.cursorInPage = 0;
      }
      else if ((this.cursorInPage >= this.cols) && (this.selected))
      {
        this.cursorInPage = 0;
        if (this.pageIndex < this.rows - 1) {
          this.pageIndex += 1;
        } else {
          this.pageIndex = 0;
        }
      }
      this.lastMoveTime = System.currentTimeMillis();
    }
    else if (AppState.checkFlag(2, true) || AppState.checkFlag(15, true))
    {
      this.moving = true;
      this.cursorInPage -= 1;
      // Moving left from the first cell gives index -1, so the cursor stays at 0,0 instead of
      // wrapping.
      if ((getCursorIndex() < 0) && (this.selected))
      {
        this.pageIndex = 0;
        this.cursorInPage = 0;
      }
      else if ((this.cursorInPage < 0) && (this.selected))
      {
        this.cursorInPage = (this.cols - 1);
        if (this.pageIndex > 0) {
          this.pageIndex -= 1;
        } else {
          this.pageIndex = (this.rows - 1);
        }
      }
      this.lastMoveTime = System.currentTimeMillis();
    }
    else if (AppState.checkFlag(0, true) || AppState.checkFlag(13, true))
    {
      this.moving = true;
      // At the top row, the key is passed to the parent as key 0 and the column resets to 0.
      if ((this.pageIndex > 0) && (this.selected)) {
        this.pageIndex -= 1;
      } else {
        this.moving = false;
        this.parent.handleKey(0);
        
        this.cursorInPage = 0;
      }
      this.lastMoveTime = System.currentTimeMillis();
    }
    else if (AppState.checkFlag(1, true) || AppState.checkFlag(19, true))
    {
      this.moving = true;
      if ((this.pageIndex < this.rows - 1) && (this.selected))
      {
        this.pageIndex += 1;
        // A shorter last row clamps the column to its last item. Example: with cols 8 and
        // itemCount 12, moving down from row 0 column 6 gives index 14, so the column becomes
        // 12%8-1=3.
        if (getCursorIndex() >= this.itemCount) {
          this.cursorInPage = (this.itemCount % this.cols - 1);
        }
      }
      else
      {
        this.moving = false;
        // At the last row, the key goes to the parent as key 1.
        this.parent.handleKey(1);
        
        this.pageIndex = (this.rows - 1);
      }
      this.lastMoveTime = System.currentTimeMillis();
    }
    item = getItem(getCursorIndex());
    if (item != null) {
      item.showMore = this.selectedState;
    }
    if ((this.lastIndex != getCursorIndex()) || (this.selectedItem != item))
    {
      this.lastIndex = getCursorIndex();
      this.selectedItem = item;
      if (item != null) {
        item.setLayout(this.x + 5, this.y + 5, this.cellSize * this.cursorInPage + 11 - this.x - 5, this.width - 10, 

          getHeight() - 10 - (AppState.lineSpacing >> 1));
      }
    }
    // Keeps the cursor row inside the window. Example: visibleRows 3, scrollTop 0 and pageIndex 3
    // give scrollTop 1.
    if (this.scrollTop + this.visibleRows <= this.pageIndex) {
      this.scrollTop = (this.pageIndex - this.visibleRows + 1);
    }
    if (this.scrollTop > this.pageIndex) {
      this.scrollTop = this.pageIndex;
    }
  }
  
  private void updateScroll()
  {
    if (this.rows > this.visibleRows)
    {
      this.scrollable = true;
      this.scrollBarHeight = (this.cellSize * this.visibleRows);
      // This is the thumb's height per row. Example: cellSize 22 and visibleRows 3 give a 66 px
      // bar, and with 6 rows each row gets 11 px, so the thumb is 3*11-2=31 px tall at
      // scrollTop*11.
      this.thumbHeight = (this.scrollBarHeight / this.rows);
    }
    else
    {
      this.scrollable = false;
    }
  }
  
  public void reset()
  {
    this.scrollTop = 0;
    this.viewHeight = this.height;
    // visibleRows is capped at rows, so a short grid never loops over rows that do not exist.
    this.visibleRows = (this.viewHeight / this.cellSize);
    if (this.rows <= this.visibleRows) {
      this.visibleRows = this.rows;
    }
    updateScroll();
  }
  
  public int getCursorIndex()
  {
    // Row-major index. Example: row 1, column 3 with 8 columns gives 11.
    return this.pageIndex * this.cols + this.cursorInPage;
  }
  
  public ItemInfo getItem(int index)
  {
    if ((index >= 0) && (index < this.items.size())) {
      return (ItemInfo)this.items.elementAt(index);
    }
    return null;
  }
  
  public int getItemCount()
  {
    return this.items.size();
  }
  
  public void paint(Graphics g)
  {
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    
    int startX = this.x;int startY = this.y;
    int currentX = startX;int currentY = startY;
    
    // Starts at the first cell of the first visible row, so item indices match the grid positions.
    int globalIndex = this.scrollTop * this.cols;
    int row = this.scrollTop;int col = 0;
    for (int pageRow = this.scrollTop; 
        pageRow < this.scrollTop + this.visibleRows; pageRow++)
    {
      // The last row stops after the remaining items
      for (int cellNum = 0; 
          (cellNum < this.cols) && 
          ((row != this.rows - 1) || (col != this.cols - ((this.scrollTop + this.visibleRows) * this.cols - this.itemCount))); cellNum++)
      {
        ItemInfo item = getItem(globalIndex);
        if (item == null)
        {
          g.setColor(4795695);
          g.fillRect(currentX + 5, currentY + 5, this.cellSize - 9, this.cellSize - 9);
          g.setColor(1906714);
          g.drawRect(currentX + 4, currentY + 4, this.cellSize - 8, this.cellSize - 8);
          g.setColor(11107679);
          g.drawRect(currentX + 3, currentY + 3, this.cellSize - 6, this.cellSize - 6);
        }
        else if (isLocked(globalIndex))
        {
          g.setColor(8947848);
          g.fillRect(currentX + 3, currentY + 3, this.cellSize - 5, this.cellSize - 5);
        }
        else
        {
          g.setColor(4795695);
          g.fillRect(currentX + 5, currentY + 5, this.cellSize - 9, this.cellSize - 9);
          g.setColor(1906714);
          g.drawRect(currentX + 4, currentY + 4, this.cellSize - 8, this.cellSize - 8);
          g.setColor(11107679);
          g.drawRect(currentX + 3, currentY + 3, this.cellSize - 6, this.cellSize - 6);
        }
        // The cursor cell gets three nested outlines. The middle outline takes the palette colour
        // of the item's sortOrder, or a fixed colour when the cell is empty.
        if ((this.selected) && (pageRow == this.pageIndex) && (cellNum == this.cursorInPage))
        {
          g.setColor(991291);
          g.drawRect(currentX + 2, currentY + 2, this.cellSize - 4, this.cellSize - 4);
          if (item != null) {
            g.setColor(UiHelper.getPaletteColor(item.sortOrder));
          } else {
            g.setColor(65535);
          }
          g.drawRect(currentX + 1, currentY + 1, this.cellSize - 2, this.cellSize - 2);
          g.setColor(991291);
          g.drawRect(currentX, currentY, this.cellSize, this.cellSize);
        }
        else
        {
          g.setColor(991291);
          g.drawRect(currentX + 2, currentY + 2, this.cellSize - 4, this.cellSize - 4);
        }
        // Cells with kind above 0 draw an icon; kind above 1 also draws that number at the cell's
        // far corner.
        if ((item != null) && (item.kind > 0)) {
          item.drawIcon(g, 
            currentX + (this.cellSize >> 1), 
            currentY + (this.cellSize >> 1), 3);
        }
        if ((item != null) && (item.kind > 1)) {
          UiHelper.drawText(String.valueOf(item.kind), g, 
            currentX + this.cellSize, currentY + this.cellSize, 
            40, -1);
        }
        currentX += this.cellSize;
        globalIndex++;
        col++;
        if (col >= this.cols) {
          col = 0;
        }
      }
      currentX = startX;
      currentY += this.cellSize;
      row++;
    }
    int scrollX = startX;int scrollY = startY;
    if (this.scrollable)
    {
      int sliderColor = 16748310;
      g.setColor(-1);
      g.fillRect(scrollX + this.cols * this.cellSize + 5, scrollY + 2, 5, 
        this.scrollBarHeight - 2);
      
      int thumbY = scrollY + this.scrollTop * this.thumbHeight;
      g.setColor(sliderColor);
      // When the computed thumb height would be negative, a fixed 5 px thumb is drawn instead.
      if (this.visibleRows * this.thumbHeight - 2 < 0) {
        g.fillRect(scrollX + this.cols * this.cellSize + 6, thumbY + 3, 3, 5);
      } else {
        g.fillRect(scrollX + this.cols * this.cellSize + 6, thumbY + 3, 3, 
          this.visibleRows * this.thumbHeight - 2);
      }
    }
    ItemInfo cursorItem = getItem(getCursorIndex());
    int cursorX = startX + 5;int cursorY = startY + 5;
    // The cursor item's icon floats only after 600 ms have passed since the last move, and only
    // while the grid starts on screen.
    if ((this.moving) && 
      (cursorItem != null) && (cursorItem.kind > 0) && 
      (System.currentTimeMillis() - this.lastMoveTime > 600L) && 
      (startY < GameScreen.screenHeight)) {
      cursorItem.drawIcon(g, 
        cursorX, cursorY + (this.pageIndex - this.scrollTop + 1) * this.cellSize, 20);
    }
  }
  
  public int getTag()
  {
    // Returns -1 for an empty cell, so callers can tell it apart from a real index.
    int index = getCursorIndex();
    if (getItem(index) == null) {
      return -1;
    }
    return index;
  }
}
