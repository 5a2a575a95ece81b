/*
 * Shows the player's equipment as a 4x4 grid of slot cells around a character preview, with a
 * description box and a slot label beneath. The panel reads the hero's triggers table directly
 * rather than a copy, so the map keys are Byte slot indices and the values are EquipInfo. Each
 * onShow call moves the selection from the input flags, looks up the item under it and refreshes
 * the text views. paint then draws from that state and records each cell's bounds in boxesHit.
 * getSelection and getSelectedIndex expose the cursor to the caller.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class EquipmentPanel extends BaseWidget {

	/**
	 * Shared with the hero; keys are Byte slot indices, so every lookup must box the index as a
	 * Byte, not an Integer.
	 */
	private Hashtable items;

    private int width, height;
    private int x, y;
    private TextBox descView;
    private int selectedRow, selectedCol;
    /**
     * 16 cells fill the 4x4 grid exactly, but slotNames has 14 entries, so slots 14 and 15 show
     * the placeholder label when they are empty.
     */
    private int slotCount = 12 + 4;
    private int cellSize = 22;
    private byte selectedIndex = -1;
	private GameRole hero;	
	/**
	 * Rebuilt on every paint as four ints per slot (x, y, width, height) at offset slot*4, so it
	 * stays null until the first paint.
	 */
	private int[] boxesHit;
    private String[] slotNames = new String[] {
        "头盔", // 0
        "项链", // 1
        "戒指", // 2
        "戒指", // 3
        "衣服", // 4
        "披风", // 5
        "武器", // 6
        "盾牌", // 7
        "裤子", // 8
        "手镯", // 9
        "坐骑", // 10
        "腰带", // 11
        "鞋", // 12
        "勋章" // 13
    };

	private TextBox hintView;
    private int rows = 4;
    private int columns = 4;

    public EquipmentPanel(int i, int j, int k, int l)
    {
        x = i;
        y = j;
        width = k;
        height = l;
		
		hero = Game.player;
		
		items = hero.triggers;
		
        // descView wraps to two lines and hintView to one; both are 32 pixels narrower than the
        // panel.
        descView = new TextBox("", width - 32, 2);
        hintView = new TextBox("", width - 32, 1);
        
        // enabled, once set here, also gates the cursor that paint draws.
        if(GameRole.skillReady[2])
        {
			GameScreen.overlay.show("<cff0000>提示：</c><c00ff00> 按确定键 </c>在菜单中选择装配，选择装备，<c00ff00> 按确定键 </c>相应装备穿上。", 100, 1);
			
			GameScreen.overlay.show();
			enabled = true;
        }
    }

	public void onShow() {
		scrollUp();
		hero.sprite.update();
		
        if (hintView != null) {
            hintView.update();
        }

        // Flags 3 or 17 step one column forward. For example, row 1, col 3 becomes col 4; index 8
        // is still below 16, so it wraps to row 2, col 0. Row 3, col 3 gives index 16 and returns
        // to the first cell.
        if (AppState.checkFlag(3, true) || AppState.checkFlag(17, true)) {
                selectedCol++;
                byte index = getSelectedIndex();
                if (index >= slotCount)
                {
                    selectedCol = selectedRow = 0;
                } else
                if (selectedCol >= columns)
                {
                    selectedCol = 0;
                    if (selectedRow < rows - 1)
                        selectedRow++;
                    else
                        selectedRow = 0;
                }
                scrolling = true;
                hintView.reset();
          }
          else
          if (AppState.checkFlag(2, true) || AppState.checkFlag(15, true)) {
                selectedCol--;
                byte index = getSelectedIndex();
                if (index < 0)
                {
                    selectedRow = rows - 1;
                    selectedCol = slotCount / columns - 1;
                } 
                else
                if (selectedCol < 0)
                {
                    selectedCol = columns - 1;
                    if (selectedRow > 0)
                        selectedRow--;
                    else
                        selectedRow = rows - 1;
                }
                scrolling = true;
                hintView.reset();
          }
          else
          if (AppState.checkFlag(0, true) || AppState.checkFlag(13, true)) {
                if (selectedRow > 0)
                    selectedRow--;
                else
                {
                    selectedRow = rows - 1;
                    byte index = getSelectedIndex();
                    if (index >= slotCount)
                        selectedCol = slotCount % columns - 1;
                }
                scrolling = true;
                hintView.reset();
         }
          else
          if ((AppState.checkFlag(1, true) || AppState.checkFlag(19, true)) ) {
                if (selectedRow < rows - 1)
                {
                    selectedRow++;
                    byte index = getSelectedIndex();
                    if (index >= slotCount)
                        selectedCol = slotCount % columns - 1;
                } else
                {
                    selectedRow = 0;
                }
                scrolling = true;
                hintView.reset();
         }

        // Cached so paint and drawSlotName use the index chosen this frame. When the cell is
        // empty, drawSlotName shows the slot name rather than hintView.
        selectedIndex = getSelectedIndex();
        EquipInfo item = findItem(new Byte(selectedIndex));
		if (item != null) {
            descView.setText(item.description);
            hintView.setText(item.name);
        } else {
            descView.setText("");
        }
        // A move sets scrolling, which rewinds the description scroll once so the new item's text
        // starts from its top.
        if (scrolling) {
            descView.reset();
			scrolling = false;			
        }
        descView.update();
        updateLabels("操作", "返回");      
    }
	public void paint(Graphics g)
	{
		int y1 = y;
		// Left edge of a grid of four 28-pixel cells centred on the screen; for example, a
		// 240-pixel screen gives (240 - 112) / 2 = 64.
		int i = (GameScreen.screenWidth - (cellSize + 6) * 4) >> 1;
		// Screens 240 pixels tall or less shift the grid up by 15 pixels.
		if (GameScreen.screenHeight <= 240)
			y1 = y -15;

		int sx = 0, sy = 0;
		// tx plus the width/4 offset added in drawSlotName puts the label's centre near x +
		// width/2, the middle of the panel.
		int tx = x + (width >> 1) - (width >> 2) + 1;
		int ty = 0;
		
        boxesHit = new int [4 * rows * columns];    
		for (int j = 0; j < rows; j++) {
            // the two middle columns are pushed apart to leave room for the character preview
            if (j == 1 || j == 2 || j == 0 || j == 3) {
                // Each row starts one 30-pixel step left of the base. With the 60-pixel jump at
                // column 2, the columns sit at base-30, base, base+90 and base+120, leaving a gap
                // between columns 1 and 2.
                i -= cellSize + 8;
            }
            for (int k = 0; k < columns; k++) {

                int l = j * columns + k;
                if (l >= slotCount)
                    break;
					
				EquipInfo item = findItem( new Byte((byte) l));
				
                if (j == 1 || j == 2 || j == 0 || j == 3) {
                    if (k == 2)
                        i += ((cellSize + 8)<<1);
                }
                  // The preview anchor is taken from the last row's second cell: 50 pixels right
                  // of that cell's left edge, inside the gap, and 16 pixels above the last row's
                  // top.
                  if (j == 3 && k == 1) {
                    sx = i + ((cellSize + 8)<<1) - 10;
                    sy = y1 - 16;
                }

					if (item == null) {
                    {
                        g.setColor(0x492D2F);
                        g.fillRect(i+5, y1 + 5, cellSize - 9, cellSize - 9 );
                        g.setColor(0x1D181A);
                        g.drawRect(i+4, y1+4 , cellSize - 8, cellSize - 8);
                        g.setColor(0xA97D5F);
                        g.drawRect(i+3, y1+3, cellSize - 6, cellSize - 6);
                    }
                  } else {
					g.setColor(0x492D2F);
					g.fillRect(i + 5, y1 + 5, cellSize - 9, cellSize - 9 );

					g.setColor(0x1D181A);
					g.drawRect(i + 4, y1 + 4, cellSize - 8, cellSize - 8 );

					g.setColor(0xA97D5F);
					g.drawRect(i + 3, y1 + 3, cellSize - 6, cellSize - 6 );
                }

                // The selected cell gets an extra inner ring, a ring in the item's quality palette
                // colour (pale yellow when empty) and a rounded outer border; other cells get only
                // a dark inner ring.
                if (j == selectedRow && k == selectedCol) {
                    g.setColor(0x3E1403);
					g.drawRect(i + 2, y1 + 2, cellSize - 4, cellSize - 4 );

                    if (item != null) {
						g.setColor(UiHelper.getPaletteColor(item.quality));
                      } else {
                        g.setColor(0xF6EFA8);
                    }
                    
                    g.drawRect(i + 1, y1 + 1, cellSize - 2, cellSize - 2);

                    g.setColor(0x3E1403);
                    g.drawRoundRect(i, y1, cellSize, cellSize, 3, 3);
                 } else {
                    g.setColor(0x0F203B);
                    g.drawRect(i + 2, y1 + 2, cellSize - 4, cellSize - 4 );
                }

                if (item != null) {
                    item.drawIcon(g, i + (cellSize >> 1), y1 + (cellSize >> 1), 3);
                }

                // Cell bounds are stored at slot*4; for example, slot 5 fills entries 20 to 23.
                boxesHit[(l<<2)+0] = i ; 
                boxesHit[(l<<2)+1] = y1; 
                boxesHit[(l<<2)+2] = cellSize;
                boxesHit[(l<<2)+3] = cellSize ;
                
				i += cellSize +8; 
            }
            // Restores the base left edge and moves down by one 30-pixel row pitch.
            i = (GameScreen.screenWidth - (cellSize + 6) * 4) >> 1;
            y1 += cellSize + 8;
        }
        // descY sits 20 pixels above the panel's bottom edge.
        int descY = ((y + height) - 10) - 10;

        // The avatar colours are copied from the hero just before drawing, so the preview uses the
        // hero's current style and mount values.
        hero.sprite.avatar.color0 = hero.styleA;
        hero.sprite.avatar.color1 = hero.styleB;
        hero.sprite.avatar.color2 = hero.styleC;
        hero.sprite.avatar.color3 = hero.styleD;
        hero.sprite.avatar.color5 = hero.mountLook;
        hero.sprite.avatar.defaultColor0 = hero.fxF;
        hero.sprite.avatar.defaultColor1 = hero.fxG;
        hero.sprite.avatar.defaultColor2 = hero.fxH;
        hero.sprite.avatar.defaultColor3 = hero.fxI;
        hero.sprite.avatar.defaultColor5 = hero.fxJ;
		
		UiHelper.uiFrameSprite.drawFrame(g, 5, sx - 13, sy - 10);
		
        hero.sprite.drawAt(g, sx, sy);
		

        drawInsetFrame(g, x, descY, width, height >> 1);
		g.setColor(0xFCAE6F);
		g.fillRect(x+5, descY + 5, width - 13, AppState.fontHeight -5);

        descView.draw(g, x + 10, descY + 30, 0xF0FAAE, 0x0F203B);
        drawSlotName(g, tx, descY - (AppState.fontHeight >> 1));

        // The cursor is drawn only while the tutorial flag is still set and the constructor
        // enabled it.
        if(GameRole.skillReady[2] && enabled ){
			drawCursor(g, 10, GameScreen.screenHeight - AppState.lineSpacing*1 - 30 );	
        }
        
        drawLabels(g, GameScreen.screenHeight-15);	
	}

	private void drawSlotName(Graphics g, int x, int y) {
        // Uses the index cached by onShow rather than recomputing it from row and column.
        byte index = selectedIndex;
		EquipInfo item = findItem(new Byte(selectedIndex));

		if (item != null) {
            int textWidth = AppState.font.stringWidth(item.name);
            hintView.draw(g, x + ((width >> 2) - (textWidth >> 1)), y + 12, UiHelper.getPaletteColor(item.quality), 0, 20);
          } else {
            // Indices outside slotNames, such as 14 and 15, fall back to the placeholder label.
            if (index >= slotNames.length || index < 0) {
                int textWidth = AppState.font.stringWidth("暂空");
                UiHelper.drawShadowString(g, "暂空", x + ((width >> 2) - (textWidth >> 1)), y + 12, -1, 0);
                return;
            }
            int textWidth = AppState.font.stringWidth(slotNames[index]);
            UiHelper.drawShadowString(g, slotNames[index], x + ((width >> 2) - (textWidth >> 1)), y + 12, -1, 0);
        }
    }
	

    public int getOffset() {
        return height;
    }

    public void setY(int i) {
        y = i;
    }
	
    public int getLimit() {
        return y;
    }
    /**
     * Returns the cursor index only for an occupied slot and -1 otherwise, so callers can tell an
     * empty slot from slot 0.
     */
    public int getSelection() {
        byte index = getSelectedIndex();
        EquipInfo item = findItem(new Byte(index));
        if (item == null) {
            return -1;
        }
        return index;
    }

    public byte getSelectedIndex() {
        // Row-major index; for example, row 2, col 1 gives 9.
        return (byte)(selectedRow * columns + selectedCol);
    }

    /**
     * Byte keys compare by value in a Hashtable, so a fresh Byte finds the stored entry; an absent
     * slot yields null.
     */
    private EquipInfo findItem(Object key) {
        Object found = items.get(key);
        if (found != null) {
            return (EquipInfo)found;
        } else {
            return null;
        }
    }
	
}
