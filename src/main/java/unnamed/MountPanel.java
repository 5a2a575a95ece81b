/*
 * Lists the player's mounts, lets the selection move through them and previews the character
 * riding the highlighted mount. loadRiders builds the list: the mount in slot 10 of the player's
 * triggers comes first, followed by inventory items whose extraKind is 10, and each row gets a
 * precomputed label. computePageSize and updateScroll then size the visible window and the scroll
 * bar. Each onShow moves selected, copies the chosen mount's grade and slot into the preview and
 * keeps scrollTop around the selection; paint draws from that state. Callers read the result
 * through getSelectedRider, getSelectedRiderId and getCurrentRiderId.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MountPanel extends BaseWidget {

    private int x;
    private int lineHeight;
    private int width;
    private int listHeight;
    /**
     * Index into riders, or -1 for no selection, which copyAppearance sets when the preview has no
     * mount.
     */
    private int selected;
    private int riderCount;
    private int rowSize;
    private boolean scrollable;
    private int scrollBarLength;
    private int scrollBarStep;
    private int visibleRows;
    /**
     * Index of the first visible row in riders.
     */
    private int scrollTop;
    private int riderTotal;
    private TextBox infoView;
    /**
     * One entry per rider: a String for a name that fits, or a TextBox for a name that must
     * scroll.
     */
    private Object rowViews[];
    private Vector riders;
    /**
     * Separate role used only for drawing, so changing its mount look leaves the player's own
     * values untouched.
     */
    private GameRole preview;
    /**
     * idHigh of the mount in slot 10, or -2 when none is equipped.
     */
    private int currentRiderId;
    private String selectedName;

    public MountPanel() {
        rowSize = 25;
        scrollable = false;
        scrollBarLength = 0;
        scrollBarStep = 0;
        preview = new GameRole();
        lineHeight = AppState.lineSpacing;
        x = 0;
        width = GameScreen.screenWidth - 10;
        listHeight = GameScreen.screenHeight >> 1;
        // The info box takes the space under the list, less two text lines and 60 pixels.
        infoView = new TextBox("", width - 15, (GameScreen.screenHeight - listHeight - (AppState.lineSpacing<<1) - 60), 1 );
        // Starts true so the first handled onShow fills infoView.
        scrolling = true;
        // copyAppearance sets selected, and loadRiders leaves it unchanged.
        copyAppearance();
        loadRiders();
    }

    public void loadRiders() {
        if (GameRole.skillReady[4] )
        {
			GameScreen.overlay.show("<cff0000> 提示：</c>选择坐骑，然后按<c00ff00> 确定键 </c>打开菜单", 200, 3);
	
			GameScreen.overlay.show(); 	
        }  
        riders = new Vector();
        // Slot 10 of triggers holds the equipped mount; it is added first, so it is row 0 whenever
        // one is equipped.
        EquipInfo equipped = (EquipInfo)Game.player.triggers.get(new Byte((byte)10));
        ItemInfo current = null;
        if (equipped != null) {
            current = equipped;
            // current and equipped are the same reference, so this writes idLow on the object
            // stored in triggers.
            current.idLow = equipped.storedId;
        }
        if (current != null) {
            riders.addElement(current);
            currentRiderId = current.idHigh;
        }
        // Walks skillSlots from the end, so later entries are listed first after the equipped
        // mount.
        for (int i = Game.player.skillSlots.size() - 1; i >= 0; i--) {
            ItemInfo item = (ItemInfo)Game.player.skillSlots.elementAt(i);
            if (item.extraKind == 10) {
                riders.addElement(item);
            }
        }

        riderTotal = riders.size();
        rowViews = new Object[riderTotal];
        for (int j = 0; j < riderTotal; j++) {
            ItemInfo rider = (ItemInfo)riders.elementAt(j);
            // Names at least half the width minus two row sizes get a two-line scrolling TextBox.
            // For example, a 240-pixel screen gives width 230 and a limit of 115 - 50 = 65 pixels.
            if (AppState.font.stringWidth(rider.name) >= ((width >> 1) - 2 * rowSize)) {
                TextBox textbox = new TextBox(rider.name, (width >> 1) - 2 * rowSize, 2);
                rowViews[j] = (Object) (textbox);
            } else {
                rowViews[j] = (Object) (rider.name);
            }
        }

        // Both calls read riderTotal, so they must run after it is set.
        computePageSize();
        updateScroll();
    }

    public void copyAppearance() {
        preview.styleA = Game.player.styleA;
        preview.styleB = Game.player.styleB;
        preview.styleC = Game.player.styleC;
        preview.styleD = Game.player.styleD;
        preview.mountLook = Game.player.mountLook;
        preview.fxF = Game.player.fxF;
        preview.fxG = Game.player.fxG;
        preview.fxH = Game.player.fxH;
        preview.fxI = Game.player.fxI;
        preview.fxJ = Game.player.fxJ;
        // Picks the body sprite by gender and class; any combination not listed leaves
        // preview.sprite as it was before this call.
        if (Game.player.gender == 1) {
            if (Game.player.classId == 0) {
                preview.sprite = Sprite.create(UiHelper.bodyAct, 2, 0, 0, true);
            } else if (Game.player.classId == 1) {
                preview.sprite = Sprite.create(UiHelper.faceAct, 2, 0, 0, true);
            } else if (Game.player.classId == 2) {
                preview.sprite = Sprite.create(UiHelper.skillAct, 2, 0, 0, true);
            } else if (Game.player.classId == 3) {
                preview.sprite = Sprite.create(UiHelper.buffAct, 2, 0, 0, true);
            } else if (Game.player.classId == 4) {
                preview.sprite = Sprite.create(UiHelper.itemAct, 2, 0, 0, true);
            } else if (Game.player.classId == 5) {
                preview.sprite = Sprite.create(UiHelper.mapAct, 2, 0, 0, true);
            } else if (Game.player.classId == 6) {
                preview.sprite = Sprite.create(UiHelper.eventAct, 2, 0, 0, true);
            } else if (Game.player.classId == 8) {
                preview.sprite = Sprite.create(UiHelper.questAct, 2, 0, 0, true);
            } else if (Game.player.classId == 7) {
                preview.sprite = Sprite.create(UiHelper.shopAct, 2, 0, 0, true);
            }
        } else
        if (Game.player.gender == 0) {
            if (Game.player.classId == 0) {
                preview.sprite = Sprite.create(UiHelper.teamAct, 2, 0, 0, true);
            } else if (Game.player.classId == 1) {
                preview.sprite = Sprite.create(UiHelper.guildAct, 2, 0, 0, true);
            } else if (Game.player.classId == 2) {
                preview.sprite = Sprite.create(UiHelper.titleAct, 2, 0, 0, true);
            } else if (Game.player.classId == 3) {
                preview.sprite = Sprite.create(UiHelper.rankAct, 2, 0, 0, true);
            } else if (Game.player.classId == 4) {
                preview.sprite = Sprite.create(UiHelper.tipAct, 2, 0, 0, true);
            } else if (Game.player.classId == 5) {
                preview.sprite = Sprite.create(UiHelper.cardAct, 2, 0, 0, true);
            } else if (Game.player.classId == 6) {
                preview.sprite = Sprite.create(UiHelper.trophyAct, 2, 0, 0, true);
            } else if (Game.player.classId == 8) {
                preview.sprite = Sprite.create(UiHelper.raceAct, 2, 0, 0, true);
            } else if (Game.player.classId == 7) {
                preview.sprite = Sprite.create(UiHelper.weatherAct, 2, 0, 0, true);
            }
        }
        preview.sprite.setAnimation(10);
        // A mount look of -1 marks no mount, so nothing is selected; otherwise the first row is
        // selected.
        if (preview.mountLook == (byte) -1)
            selected = -1;
        else
            selected = 0;
    }

    public void computePageSize() {
        riderCount = riderTotal;
        // Paging assumes 27 pixels per row; for example, listHeight 160 gives 5 visible rows, cut
        // to riderCount when there are fewer mounts.
        visibleRows = listHeight / (rowSize + 2);
        if (riderCount < visibleRows) {
            visibleRows = riderCount;
        }
    }

    public void updateScroll() {
        if (riderCount > visibleRows) {
            scrollable = true;
            scrollBarLength = listHeight - 10;
            // The bar length is rounded down to a multiple of the per-row step; for example, 150
            // pixels and 7 mounts give step 21 and length 147.
            scrollBarStep = scrollBarLength / riderCount;
            scrollBarLength = scrollBarStep * riderCount;
        } else {
            scrollable = false;
        }
    }

    public void onShow()
	{
		super.onShow();
		
		// Input is handled only once pressed is set. The first call while not finished only sets
		// pressed, so that frame's key state is ignored, and a finished panel clears pressed.
		if (finished )
		{
		    pressed = false;
		} else if (pressed)
		{
        updateLabels("操作", "返回");

        EquipInfo item = (EquipInfo)Game.player.triggers.get(new Byte((byte)10));
        if (item != null) {
            currentRiderId = item.idHigh;
            selectedName = item.name;
        } else {
            // -2 marks that no mount is equipped and differs from the -1 that getSelectedRiderId
            // returns.
            currentRiderId = -2;
            selectedName = "无";
        }
        // Up flags move back with wrap-around; from -1 the decrement gives -2, which also wraps to
        // the last rider.
        if((AppState.checkFlag(0, true) || AppState.checkFlag(13, true)) && riderTotal > 0) {               
            selected--;
            if ( selected < 0) {
                selected = riderTotal -1;
            }
            scrolling = true;
            // The preview's mount look and its matching fxJ come from the selected rider's grade
            // and slot.
            preview.mountLook = ((ItemInfo)riders.elementAt(selected)).grade;
            preview.fxJ = ((ItemInfo)riders.elementAt(selected)).slot;
          } else if((AppState.checkFlag(1, true) || AppState.checkFlag(19, true)) && riderTotal > 0) {               
			  
            // Down flags move forward with wrap-around; from -1 this selects the first rider.
            selected++;
            if ( selected >= riderTotal) {
                selected = 0;
            }
            scrolling = true;
            preview.mountLook = ((ItemInfo)riders.elementAt(selected)).grade;
            preview.fxJ = ((ItemInfo)riders.elementAt(selected)).slot;
        }
        

        Object obj = null;
        if (riderTotal > 0 && selected >= 0) {
            obj = (Object) riders.elementAt(selected);
        }
        if (scrolling) {
            infoView.reset();
            String s = null;
            // EquipInfo is checked first because it is assignable to ItemInfo, as loadRiders
            // shows, so only plain items reach the next branch and get the fixed hint.
            if (obj != null && (obj instanceof EquipInfo)) {
                s = ((EquipInfo) obj).description;
            } else if (obj != null && (obj instanceof ItemInfo)) {
                s = "选择“详情”查看坐骑信息";
            }
            if (s != null) {
                String text = StringUtils.join(s, "\n", ": ");
                infoView.setText(text);
            }
            scrolling = false;
        }
        infoView.update();
        // Only the selected row's name scrolls; the others are rewound so they restart from the
        // beginning when selected.
        for (int j = 0; j < riderTotal; j++) {
            if (this.rowViews[j] instanceof TextBox) {
                if (j == selected) {
                    ((TextBox) this.rowViews[j]).update();
                } else {
                    ((TextBox) this.rowViews[j]).reset();
                }
            }
        }

        // Keeps the selection inside the window. For example, with 5 visible rows, selected 7 and
        // scrollTop 0, scrollTop becomes 3; wrapping back to 0 pulls scrollTop to 0.
        if (scrollTop + visibleRows <= selected) {
            scrollTop = selected - visibleRows + 1;
        }
        if (scrollTop > selected && selected != -1) {
            scrollTop = selected;
        }
        preview.sprite.update();
        scrollUp();
		} else
		{
		    pressed = true;
		}
    }

   
    public void paint(Graphics graphics) {
        int i = 0;
        int j = 0;
        drawHeader(graphics, 0, 0, "坐骑管理", false, 0xA9E4F6);

        int k = AppState.fontHeight + 15;
        // Right-hand column for the current-mount box, starting 8 pixels past the half width.
        int l = x + 8 + (width >> 1);
        UiHelper.drawShadowString(graphics, "当前骑乘", l, k, -1, 0x2C2222);
        k += AppState.lineSpacing;
        drawInsetFrame(graphics, l, k, width >> 1, rowSize);
        if (selectedName != null) {
            UiHelper.drawShadowString(graphics, selectedName, l + (((width >> 1) - AppState.font.stringWidth(selectedName)) >> 1), k + 2, 0xffff00, 0x0F203B);
        }
        int rowY = AppState.fontHeight + 15;
        // List frame on the left half; rowY then moves 8 pixels in for the first row.
        drawInsetFrame(graphics, x + 5, rowY, width >> 1, listHeight);
        rowY += 8;
        drawInsetFrame(graphics, x + 5, rowY + listHeight, width, (GameScreen.screenHeight - listHeight - rowY) - AppState.lineSpacing - 5);
        int rowX = x+8;
        Object obj = null;
        // Draws only the window starting at scrollTop, advancing 28 pixels per row.
        for (int row = scrollTop; row < scrollTop + visibleRows; row++) {
            ItemInfo item = (ItemInfo)riders.elementAt(row);
			
			graphics.setColor(0x1D183F);
			graphics.fillRect(rowX+5, rowY + 5, rowSize - 9, rowSize - 9 );
			graphics.setColor(0x34325C);
            graphics.drawRect(rowX + 4, rowY + 4, rowSize - 8, rowSize - 8);
            graphics.setColor(0x345DDD);
            graphics.drawRect(rowX + 3, rowY + 3, rowSize - 6, rowSize - 6);
            
			
            // Unselected rows use text colour -1; the selected row switches to a pale colour.
            int textColor = -1;
            // The selected row gets an orange bar and rings around its icon; the middle ring is
            // red when it is the currently ridden mount.
            if (row == selected) {
                graphics.setColor(0xFF8F16);
				graphics.fillRect(rowX+1, rowY + 1, ((width >> 1) - 18), rowSize - 2 );
                graphics.setColor(0x3E1403);
                graphics.drawRect(rowX + 2, rowY + 2, rowSize - 4, rowSize - 4);
                if (item != null) {
                    if (item.idHigh== currentRiderId) {
                        graphics.setColor(0xff0000);
                    } else {
                        graphics.setColor(UiHelper.getPaletteColor(2));
                    }
                } else {
                    graphics.setColor(0xFFF000);
                }
                graphics.drawRect(rowX + 1, rowY + 1, rowSize - 2, rowSize - 2);
                graphics.setColor(0x0F203B);
                graphics.drawRect(rowX, rowY, rowSize, rowSize);
                textColor = 0xF0FAAE;
            } else if (item != null) {
                if (item.idHigh== currentRiderId) {
                    graphics.setColor(0xff0000); 
                } else {
                    graphics.setColor(0x0F203B);
                }
                graphics.drawRect(rowX + 2, rowY + 2, rowSize - 4, rowSize - 4);
            }
            if (item != null) {
                item.drawIcon(graphics, rowX + (rowSize>>1), rowY +(rowSize>>1), 3);
            }
            int textX = rowX + (rowSize + 5);
            if (rowViews[row] instanceof TextBox) {
                ((TextBox) rowViews[row]).draw(graphics, textX, rowY + 2, textColor, 0x0F203B);
            } else {
                UiHelper.drawShadowString(graphics, (String)rowViews[row], textX, rowY + 2, textColor, 0x0F203B);                
            }
            rowY += rowSize + 3;
            rowX = x+8;
        }

        int barX = x + 5;
        int j4 = AppState.fontHeight + 20;
        if (scrollable) {
            int barColor = 0xFF8F16;
            graphics.setColor(0x0F203B);
            graphics.fillRect(barX + (width >> 1) - 12, j4, 4, scrollBarLength);
            // The thumb starts scrollTop steps down the trough and spans visibleRows steps, less 2
            // pixels.
            j4 += scrollTop * scrollBarStep;
            graphics.setColor(barColor);
            graphics.fillRect(barX + (width >> 1) - 11, j4 + 1, 2, visibleRows * scrollBarStep- 2);
            
        }
        if (riderTotal > 0 && selected >= 0) {
            ItemInfo rider = (ItemInfo)riders.elementAt(selected);
            // Joins the rider's subKind and pad with a slash; for example, 3 and 5 give 3/5.
            String s = (new StringBuffer()).append(new Byte(rider.subKind).toString()).append("/").append(new Byte(rider.pad).toString()).toString();
            j4 = AppState.fontHeight + 23 + listHeight;
            UiHelper.drawOutlinedStringDefault(graphics, "体力：", x + 10, j4+8, 0xffffff, 0x0F203B, 20);
            UiHelper.drawOutlinedStringDefault(graphics, s, x + 10 + AppState.font.stringWidth("体力："), j4 +8, 0xffffff, 0x0F203B, 20);
            j4 += AppState.fontHeight + 10;
            infoView.drawWrappedLinesDefault(graphics, x + 10, j4, 0xF0FAAE, 0x2C2222);
        }
		// The preview uses the player's colours except slot 5 and its default, which come from the
		// preview so the highlighted mount shows.
		preview.sprite.avatar.color0 = Game.player.styleA;
        preview.sprite.avatar.color1 = Game.player.styleB;
        preview.sprite.avatar.color2 = Game.player.styleC;
        preview.sprite.avatar.color3 = Game.player.styleD;
        preview.sprite.avatar.color5 = preview.mountLook;
        preview.sprite.avatar.defaultColor0 = Game.player.fxF;
        preview.sprite.avatar.defaultColor1 = Game.player.fxG;
        preview.sprite.avatar.defaultColor2 = Game.player.fxH;
        preview.sprite.avatar.defaultColor3 = Game.player.fxI;
        preview.sprite.avatar.defaultColor5 = preview.fxJ;
		
		// Drawn at three quarters of the width, just below mid-screen, in the right half.
		preview.sprite.drawAt(graphics, (width >> 1) + (width >> 2), (GameScreen.screenHeight >> 1) + 25);
		
		
		drawLabels(graphics, GameScreen.screenHeight-15);	
    }

    public int getSelectedRiderId() {
        // Uses riders.size(), which loadRiders sets together with riderTotal.
        if (riders.size() > 0 && selected >= 0) {
            ItemInfo item = (ItemInfo)riders.elementAt(selected);
            return item.idHigh;
        } else {
            return -1;
        }
    }

    public ItemInfo getSelectedRider() {
        if (riders.size() > 0 && selected >= 0) {
            return (ItemInfo)riders.elementAt(selected);
        } else {
            return null;
        }
    }

    public int getCurrentRiderId() {
        return currentRiderId;
    }

    /**
     * Changes only the preview's mount look; the player's value is not touched.
     */
    public void setMountId(byte byte0) {
        preview.mountLook = byte0;
    }

}
