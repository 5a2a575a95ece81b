/*
 * Shows one player's details on two tabs: an info tab with the avatar, two value bars, identity
 * lines and pk figures, and an equipment tab with a 4x4 grid of slots and a description box. The
 * constructor looks the player up by index and builds the text boxes. onShow is the input step:
 * while tabFocus is set the arrow flags switch tabs, and otherwise they move the grid cursor, with
 * selectedSlot and descriptionLabel kept in step with it. paint draws the tab picked by that
 * state. Equipment is read from the static slotItems table, keyed by slot number and shared by all
 * instances.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class PlayerInfoScreen extends BaseWidget {
   private String[] tabNames = new String[]{"信息", "装备"};
   private int selectedTab;
   private int originX;
   private int screenWidth;
   private int titleY;
   private int barHeight;
   private Person player;
   /**
    * Edge of one grid cell in pixels; neighbouring cells are cellSize + 8 apart.
    */
   private int cellSize = 22;
   /**
    * Byte slot number to EquipInfo; a slot with no entry is drawn as an empty cell and gets an
    * empty description.
    */
   public static Hashtable slotItems = new Hashtable();
   private int selectedRow;
   private int selectedCol;
   private int layoutOffset;
   /**
    * Stays -1 until onShow first computes it on the equipment tab, so paint shows an empty title
    * box before then.
    */
   private byte selectedSlot = -1;
   private TextBox descriptionLabel;
   private int rowCount = 4;
   private int colCount = 4;
   /**
    * The wraparound in onShow assumes slotCount is no more than rowCount * colCount.
    */
   private int slotCount = 16;
   /**
    * True while arrow flags switch tabs and false while they move the grid cursor; it can only be
    * toggled away from tab 0.
    */
   private boolean tabFocus = true;
   TextBox nicknameLabel;
   TextBox guildLabel;
   TextBox titleLabel;

   public PlayerInfoScreen(int playerIndex) {
      this.player = BattleUi.findPerson(playerIndex);
      this.initComponents();
   }

   /**
    * The first call only sets pressed, and once finished is set pressed is cleared, so input is
    * handled from the second call onward. Each handled call also steps the scroll state and the
    * four text boxes.
    */
   public void onShow() {
      super.onShow();
      if (this.finished) {
         this.pressed = false;
      } else if (this.pressed) {
         this.scrollUp();
         this.descriptionLabel.update();
         this.guildLabel.update();
         this.nicknameLabel.update();
         this.titleLabel.update();
         // Flag 4 swaps focus between the tab row and the grid; it is ignored on the info tab.
         if (AppState.checkFlag(4, true) && this.selectedTab != 0) {
            if (this.tabFocus) {
               this.tabFocus = false;
            } else {
               this.tabFocus = true;
            }
         }

         // Flags 2 and 3 step the tab backward or forward with wraparound; with two tabs both
         // simply toggle. The info tab shows no left label. Resetting the text boxes restarts
         // their scrolling for the newly shown tab.
         if (this.tabFocus && AppState.checkFlag(2, true)) {
            --this.selectedTab;
            if (this.selectedTab < 0) {
               this.selectedTab = this.tabNames.length - 1;
            }

            if (this.selectedTab == 0) {
               this.updateLabels((String)null, "返回");
            } else {
               this.updateLabels("详情", "返回");
            }

            if (this.nicknameLabel != null) {
               this.nicknameLabel.reset();
            }

            if (this.guildLabel != null) {
               this.guildLabel.reset();
            }

            if (this.titleLabel != null) {
               this.titleLabel.reset();
            }
         } else if (this.tabFocus && AppState.checkFlag(3, true)) {
            ++this.selectedTab;
            if (this.selectedTab >= this.tabNames.length) {
               this.selectedTab = 0;
            }

            if (this.selectedTab == 0) {
               this.updateLabels((String)null, "返回");
            } else {
               this.updateLabels("详情", "返回");
            }

            if (this.nicknameLabel != null) {
               this.nicknameLabel.reset();
            }

            if (this.guildLabel != null) {
               this.guildLabel.reset();
            }

            if (this.titleLabel != null) {
               this.titleLabel.reset();
            }
         }

         if (this.selectedTab == 1) {
            if (!this.tabFocus && (AppState.checkFlag(3, true) || AppState.checkFlag(17, true))) {
               // The cursor walks right in row-major order. From (1,3), col becomes 4 at index 8 <
               // 16, so it goes to (2,0); from (3,3) the index 16 reaches slotCount and it wraps
               // to (0,0).
               ++this.selectedCol;
               if (this.getSlotIndex() >= this.slotCount) {
                  this.selectedRow = this.selectedCol = 0;
               } else if (this.selectedCol >= this.colCount) {
                  this.selectedCol = 0;
                  if (this.selectedRow < this.rowCount - 1) {
                     ++this.selectedRow;
                  } else {
                     this.selectedRow = 0;
                  }
               }

               this.scrolling = true;
            } else if (!this.tabFocus && (AppState.checkFlag(2, true) || AppState.checkFlag(15, true))) {
               // From (0,0) the index becomes -1, so the cursor wraps to (3, 16/4 - 1 = 3); from
               // (2,0), col -1 moves it to (1,3).
               --this.selectedCol;
               if (this.getSlotIndex() < 0) {
                  this.selectedRow = this.rowCount - 1;
                  this.selectedCol = this.slotCount / this.colCount - 1;
               } else if (this.selectedCol < 0) {
                  this.selectedCol = this.colCount - 1;
                  if (this.selectedRow > 0) {
                     --this.selectedRow;
                  } else {
                     this.selectedRow = this.rowCount - 1;
                  }
               }

               this.scrolling = true;
            } else if (!this.tabFocus && (AppState.checkFlag(0, true) || AppState.checkFlag(13, true))) {
               // Row 0 wraps to the last row; the column is adjusted only when that landing cell
               // lies past slotCount.
               if (this.selectedRow > 0) {
                  --this.selectedRow;
               } else {
                  this.selectedRow = this.rowCount - 1;
                  if (this.getSlotIndex() >= this.slotCount) {
                     this.selectedCol = this.slotCount % this.colCount - 1;
                  }
               }

               this.scrolling = true;
            } else if (!this.tabFocus && (AppState.checkFlag(1, true) || AppState.checkFlag(19, true))) {
               // The last row wraps to row 0, and a landing cell past slotCount pulls the column
               // back inside.
               if (this.selectedRow < this.rowCount - 1) {
                  ++this.selectedRow;
                  if (this.getSlotIndex() >= this.slotCount) {
                     this.selectedCol = this.slotCount % this.colCount - 1;
                  }
               } else {
                  this.selectedRow = 0;
               }

               this.scrolling = true;
            }

            // Recomputed on every handled call so the detail box in paint follows the cursor.
            this.selectedSlot = this.getSlotIndex();
            EquipInfo item = this.getItem(this.selectedSlot);
            // scrolling is used here as a cursor-moved marker; clearing it after the refresh stops
            // the description from being reset on every call.
            if (this.scrolling) {
               this.descriptionLabel.reset();
               if (item != null) {
                  this.descriptionLabel.setText(item.description);
                  this.scrolling = false;
               } else {
                  this.descriptionLabel.setText("");
                  this.scrolling = false;
               }
            }
         }
      } else {
         this.pressed = true;
      }

   }

   /**
    * Reads the slot under the current cursor, not the stored selectedSlot.
    */
   public EquipInfo getSelectedItem() {
      return this.getItem(this.getSlotIndex());
   }

   /**
    * Boxing the byte into a Byte key is needed to match the keys in slotItems; a missing key
    * yields null.
    */
   private EquipInfo getItem(byte slot) {
      Object item = slotItems.get(new Byte(slot));
      return item != null ? (EquipInfo)item : null;
   }

   /**
    * Row-major index: row 2, col 1 gives 2*4 + 1 = 9.
    */
   public byte getSlotIndex() {
      return (byte)(this.selectedRow * this.colCount + this.selectedCol);
   }

   /**
    * Reports the tab now shown: 0 for info, 1 for equipment.
    */
   public int getTag() {
      return this.selectedTab;
   }

   /**
    * descriptionLabel is rebuilt on every call, but the three info labels are built only while
    * null, so calling this again keeps them and their text. Example at width 240: columnX = 120 -
    * 7 = 113.
    */
   public void initComponents() {
      this.selectedTab = 0;
      this.originX = 0;
      this.screenWidth = GameScreen.screenWidth;
      this.titleY = 5;
      this.barHeight = AppState.lineSpacing;
      this.descriptionLabel = new TextBox("", this.screenWidth - 65, 2);
      int columnX = (GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 5);
      int nicknameCaptionWidth = AppState.font.stringWidth("昵称");
      int nicknameBoxWidth = GameScreen.screenWidth - columnX - nicknameCaptionWidth - 30;
      if (this.nicknameLabel == null) {
         this.nicknameLabel = new TextBox("", nicknameBoxWidth, 1);
         this.nicknameLabel.setText(((Person)this.player).nickname);
      }

      // At width 240: 113 - 7 - caption width - 3, which leaves the left column clear of columnX.
      int guildBoxWidth = columnX - (GameScreen.screenWidth >> 5) - AppState.font.stringWidth("公    会  ") - 3;
      if (this.guildLabel == null) {
         this.guildLabel = new TextBox("", guildBoxWidth, 1);
         this.guildLabel.setText(((Person)this.player).subtitle);
      }

      if (this.titleLabel == null) {
         this.titleLabel = new TextBox("", guildBoxWidth, 1);
         this.titleLabel.setText(this.player.caption);
      }

   }

   public void paint(Graphics g) {
      g.setColor(74802);
      g.fillRect(this.originX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(5912103);
      g.fillRoundRect(20, this.titleY - 1, GameScreen.screenWidth - 40, this.barHeight, 2, 2);
      g.setColor(16559727);
      g.drawRoundRect(20, this.titleY - 1, GameScreen.screenWidth - 40, this.barHeight, 2, 2);
      // Tab captions start to the right of two frames of the main UI sprite, and each following
      // caption is placed at its width plus 10.
      int tabX = this.originX + UiHelper.uiMainSprite.getFrameWidth(4) + UiHelper.uiMainSprite.getFrameWidth(5) + 10;

      for(int tab = 0; tab < this.tabNames.length; ++tab) {
         int textColor = 13682880;
         int outlineColor = 991291;
         // The selected tab gets a filled, outlined box behind it and white text.
         if (tab == this.selectedTab) {
            outlineColor = 991291;
            textColor = 16777215;
            g.setColor(9002575);
            g.fillRect(tabX - 2, this.titleY + 2, AppState.font.stringWidth(this.tabNames[tab]) + 2, AppState.fontHeight - 3);
            g.setColor(16559727);
            g.drawRect(tabX - 2, this.titleY + 2, AppState.font.stringWidth(this.tabNames[tab]) + 2, AppState.fontHeight - 3);
         }

         UiHelper.drawOutlinedStringDefault(g, this.tabNames[tab], tabX, this.titleY + this.barHeight - 1, textColor, outlineColor, 36);
         tabX += AppState.font.stringWidth(this.tabNames[tab]) + 10;
      }

      switch(this.selectedTab) {
      case 0: {
         // Shift binds looser than minus, so at width 240 this is ((120) - 18) >> 1 = 51.
         int avatarX = (GameScreen.screenWidth >> 1) - 18 >> 1;
         int avatarY = (GameScreen.screenHeight >> 1) - 40;
         g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         // The player's style fields are copied into the avatar on each paint, before it is drawn;
         // a styleB of -1 stops its animation.
         if (this.pressed) {
            this.player.sprite.avatar.color0 = ((Person)this.player).styleA;
            this.player.sprite.avatar.color1 = this.player.styleB;
            this.player.sprite.avatar.color2 = this.player.styleC;
            this.player.sprite.avatar.color3 = ((Person)this.player).styleD;
            this.player.sprite.avatar.color5 = ((Person)this.player).mountLook;
            this.player.sprite.avatar.defaultColor0 = this.player.fxF;
            this.player.sprite.avatar.defaultColor1 = ((Person)this.player).fxG;
            this.player.sprite.avatar.defaultColor2 = ((Person)this.player).fxH;
            this.player.sprite.avatar.defaultColor3 = ((Person)this.player).fxI;
            this.player.sprite.avatar.defaultColor5 = ((Person)this.player).fxJ;
            this.player.sprite.avatar.paint(g, avatarX, avatarY);
            if (((Person)this.player).styleB == -1) {
               this.player.sprite.avatar.stop();
            }
         }

         g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         // Until the first input call sets pressed, paint returns here and the bottom labels are
         // not drawn.
         if (!this.pressed) {
            return;
         }

         int infoX = this.originX + GameScreen.screenWidth / 3;
         int topY = AppState.lineSpacing;
         String valueAText = this.player.valueA + "/" + this.player.maxA;
         String valueBText = this.player.valueB + "/" + this.player.maxB;
         int barWidth = (GameScreen.screenWidth >> 1) - 3;
         int columnX = (GameScreen.screenWidth >> 1) - (GameScreen.screenWidth >> 5);
         int rowY = topY + (AppState.lineSpacing << 1);
         UiHelper.uiMainSprite.drawFrameAnchored(g, 20, columnX, rowY, 0, 36);
         UiHelper.drawText(valueAText, g, columnX + 26, rowY, 36, -1);
         g.setColor(991291);
         g.drawRect(columnX, rowY + 3, barWidth, 5);
         g.setColor(4680544);
         g.fillRect(columnX + 1, rowY + 4, barWidth - 1, 4);
         // maxA > 0 keeps the division safe, and the percent test skips the fill below 1%.
         // Example: barWidth 117 and 50 of 200 give 50*117/200 - 1 = 28 pixels, drawn as four
         // one-pixel lines at rowY+4 through rowY+7.
         if (this.player.maxA > 0 && this.player.valueA * 100 / this.player.maxA > 0) {
            g.setColor(14177844);
            g.fillRect(columnX + 1, rowY + 4, this.player.valueA * barWidth / this.player.maxA - 1, 1);
            g.setColor(13764878);
            g.fillRect(columnX + 1, rowY + 6, this.player.valueA * barWidth / this.player.maxA - 1, 1);
            g.setColor(9438729);
            g.fillRect(columnX + 1, rowY + 7, this.player.valueA * barWidth / this.player.maxA - 1, 1);
            g.setColor(16114135);
            g.fillRect(columnX + 1, rowY + 5, this.player.valueA * barWidth / this.player.maxA - 1, 1);
         }

         // Steps down one and a quarter lines, e.g. 20 pixels at spacing 16.
         rowY += AppState.lineSpacing + (AppState.lineSpacing >> 2);
         UiHelper.uiMainSprite.drawFrameAnchored(g, 21, columnX, rowY, 0, 36);
         UiHelper.drawText(valueBText, g, columnX + 26, rowY, 36, -1);
         g.setColor(991291);
         g.drawRect(columnX, rowY + 3, barWidth, 5);
         g.setColor(4680544);
         g.fillRect(columnX + 1, rowY + 4, barWidth - 1, 4);
         if (this.player.maxB > 0 && this.player.valueB * 100 / this.player.maxB > 0) {
            g.setColor(2591677);
            g.fillRect(columnX + 1, rowY + 4, this.player.valueB * barWidth / this.player.maxB - 1, 1);
            g.setColor(617396);
            g.fillRect(columnX + 1, rowY + 6, this.player.valueB * barWidth / this.player.maxB - 1, 1);
            g.setColor(273275);
            g.fillRect(columnX + 1, rowY + 7, this.player.valueB * barWidth / this.player.maxB - 1, 1);
            g.setColor(14281453);
            g.fillRect(columnX + 1, rowY + 5, this.player.valueB * barWidth / this.player.maxB - 1, 1);
         }

         rowY += 60;
         columnX += 10;
         // The framed box covers six font lines and holds both text columns below.
         BaseWidget.drawInsetFrame(g, 5, rowY - AppState.lineSpacing - 5, GameScreen.screenWidth - 8, AppState.fontHeight * 6);
         String nicknameCaption = "昵称  ";
         int captionWidth = AppState.font.stringWidth(nicknameCaption);
         UiHelper.drawOutlinedStringDefault(g, nicknameCaption, columnX, rowY, 16777215, 991291, 36);
         if (this.nicknameLabel != null) {
            this.nicknameLabel.draw(g, columnX + captionWidth, rowY, 15792814, 991291, 36);
         }

         rowY += AppState.lineSpacing;
         // race, gender and classType index the name arrays directly, so each must be a valid
         // index.
         UiHelper.drawOutlinedStringDefault(g, "阵营  " + GameRole.RACE_NAMES[((Person)this.player).race], columnX, rowY, 16777215, 991291, 36);
         rowY += AppState.lineSpacing;
         UiHelper.drawOutlinedStringDefault(g, "性别  " + GameRole.GENDER_NAMES[this.player.gender], columnX, rowY, 16777215, 991291, 36);
         rowY += AppState.lineSpacing;
         UiHelper.drawOutlinedStringDefault(g, "职业  " + GameRole.CLASS_NAMES[this.player.classType], columnX, rowY, 16777215, 991291, 36);
         rowY += AppState.lineSpacing;
         String label = "等级  ";
         int labelSpan = AppState.font.stringWidth(label) + 26;
         UiHelper.drawOutlinedStringDefault(g, label, columnX, rowY, 16777215, 991291, 36);
         UiHelper.drawText(String.valueOf(this.player.value), g, columnX + AppState.font.stringWidth(label) + 13, rowY - 3, 33, -1);
         // Moves back up four lines so the left column lines up beside the right one.
         rowY -= 4 * AppState.lineSpacing;
         int leftX = 15;
         String caption;
         // With an empty subtitle the caption itself reads "未加入" and the guild box stays empty;
         // the title row below follows the same rule with "无".
         if (!"".equals(((Person)this.player).subtitle)) {
            caption = "骑士团  ";
         } else {
            caption = "骑士团  未加入";
         }

         UiHelper.drawOutlinedStringDefault(g, caption, leftX, rowY, 16751001, 991291, 36);
         if (this.guildLabel != null) {
            this.guildLabel.draw(g, leftX + AppState.font.stringWidth("骑士团  "), rowY, 15792814, 4068355, 36);
         }

         rowY += AppState.lineSpacing;
         if (!"".equals(this.player.caption)) {
            caption = "称    号  ";
         } else {
            caption = "称    号  无";
         }

         UiHelper.drawOutlinedStringDefault(g, caption, leftX, rowY, 16751001, 991291, 36);
         if (this.titleLabel != null) {
            this.titleLabel.draw(g, leftX + AppState.font.stringWidth("骑士团  "), rowY, 15792814, 4068355, 36);
         }

         rowY += AppState.lineSpacing;
         label = "pk胜数  ";
         labelSpan = AppState.font.stringWidth(label) + 26;
         UiHelper.drawOutlinedStringDefault(g, label, leftX, rowY, 65280, 991291, 36);
         UiHelper.drawText(String.valueOf(this.player.attack), g, leftX + AppState.font.stringWidth(label) + 13, rowY - 3, 33, -1);
         rowY += AppState.lineSpacing;
         label = "pk胜率  ";
         labelSpan = AppState.font.stringWidth(label) + 26;
         UiHelper.drawOutlinedStringDefault(g, label, leftX, rowY, 65280, 991291, 36);
         // Wins over wins plus defense3, as a whole percent: 30 and 10 give 3000/40 = 75; both
         // zero leave 0.
         int winRate = 0;
         if (this.player.attack + this.player.defense3 != 0) {
            winRate = this.player.attack * 100 / (this.player.attack + this.player.defense3);
         }

         UiHelper.drawText(String.valueOf(winRate), g, leftX + AppState.font.stringWidth(label) + 13, rowY - 3, 33, -1);
         rowY += AppState.lineSpacing;
         label = "罪恶点  ";
         labelSpan = AppState.font.stringWidth(label) + 26;
         UiHelper.drawOutlinedStringDefault(g, label, leftX, rowY, 16711680, 991291, 36);
         UiHelper.drawText(String.valueOf(this.player.danger), g, leftX + AppState.font.stringWidth(label) + 14, rowY - 3, 33, -1);
         break;
      }
      case 1: {
         // Shift binds looser than minus: at width 240, (240 - 112) >> 1 = 64, minus 44 gives 20.
         int gridLeft = (GameScreen.screenWidth - (this.cellSize + 6) * 4 >> 1) - this.cellSize * 2;
         int gridTop = 65;
         if (GameScreen.screenWidth > 245) {
            gridTop = 70;
         }

         // With cellSize 22 and gridLeft 20, each row starts at 64 and is pulled back 30 to 34, so
         // columns 0 and 1 sit at 34 and 64.
         int cellX = gridLeft + this.cellSize * 2;
         int cellY = gridTop;
         int avatarX = 0;
         int avatarY = 0;
         int centerX = gridLeft + (this.screenWidth >> 1) - (this.screenWidth >> 2) + 1;
         int extraOffset = 0;

         for(int row = 0; row < this.rowCount; ++row) {
            if (row == 1 || row == 2 || row == 0 || row == 3) {
               cellX -= this.cellSize + 8;
            }

            for(int col = 0; col < this.colCount; ++col) {
               int slot = row * this.colCount + col;
               if (slot >= this.slotCount) {
                  break;
               }

               EquipInfo item = this.getItem((byte)slot);
               // Before column 2 an extra 60 pixels is added, so columns 2 and 3 sit at 154 and
               // 184, which leaves a two-cell gap for the avatar.
               if ((row == 1 || row == 2 || row == 0 || row == 3) && col == 2) {
                  cellX += this.cellSize + 8 << 1;
               }

               // The avatar position is taken from row 3, col 1: at cellX 64 it gets x 64 + 60 -
               // 10 = 114, and y is that row's top minus 16.
               if (row == 3 && col == 1) {
                  avatarX = cellX + (this.cellSize + 8 << 1) - 10;
                  avatarY = cellY - 16;
               }

               if (item == null) {
                  g.setColor(1906751);
                  g.fillRect(cellX + 5, cellY + 5, this.cellSize - 9, this.cellSize - 9);
                  g.setColor(3420764);
                  g.drawRect(cellX + 4, cellY + 4, this.cellSize - 8, this.cellSize - 8);
                  g.setColor(3431901);
                  g.drawRect(cellX + 3, cellY + 3, this.cellSize - 6, this.cellSize - 6);
               } else {
                  g.setColor(1906751);
                  g.fillRect(cellX + 5, cellY + 5, this.cellSize - 9, this.cellSize - 9);
                  g.setColor(3420764);
                  g.drawRect(cellX + 4, cellY + 4, this.cellSize - 8, this.cellSize - 8);
                  g.setColor(3431901);
                  g.drawRect(cellX + 3, cellY + 3, this.cellSize - 6, this.cellSize - 6);
               }

               // The cursor frame is drawn only while the grid has focus; its middle ring color
               // shows whether the cell holds an item.
               if (row == this.selectedRow && col == this.selectedCol && !this.tabFocus) {
                  g.setColor(4068355);
                  g.drawRect(cellX + 2, cellY + 2, this.cellSize - 4, this.cellSize - 4);
                  if (item != null) {
                     g.setColor(UiHelper.getPaletteColor(1));
                  } else {
                     g.setColor(65535);
                  }

                  g.drawRect(cellX + 1, cellY + 1, this.cellSize - 2, this.cellSize - 2);
                  g.setColor(4068355);
                  g.drawRoundRect(cellX, cellY, this.cellSize, this.cellSize, 3, 3);
               } else {
                  g.setColor(4068355);
               }

               if (item != null) {
                  item.drawIcon(g, cellX + (this.cellSize >> 1), cellY + (this.cellSize >> 1), 3);
               }

               cellX += this.cellSize + 8;
            }

            cellX = gridLeft + this.cellSize * 2;
            cellY += this.cellSize + 8;
         }

         int panelY = gridTop + this.layoutOffset - 20;
         int panelPadding = 20;
         this.screenWidth = 150;
         this.layoutOffset = 160;
         // Only the style colors are copied here; the default colors set on the info tab carry
         // over.
         this.player.sprite.avatar.color0 = ((Person)this.player).styleA;
         this.player.sprite.avatar.color1 = this.player.styleB;
         this.player.sprite.avatar.color2 = this.player.styleC;
         this.player.sprite.avatar.color3 = ((Person)this.player).styleD;
         this.player.sprite.avatar.color5 = ((Person)this.player).mountLook;
         UiHelper.uiFrameSprite.drawFrame(g, 5, avatarX - 13, avatarY - 10);
         this.player.sprite.avatar.paint(g, avatarX, avatarY);
         if (((Person)this.player).styleB == -1) {
            this.player.sprite.avatar.stop();
         }

         // The detail box is centered: at width 240 it is 190 wide starting at x 25.
         int boxWidth = GameScreen.screenWidth - 50;
         int boxX = GameScreen.screenWidth - boxWidth >> 1;
         int boxY = (GameScreen.screenHeight >> 1) + 30;
         int boxHeight = 90;
         // Uses the slot stored by onShow; before the first grid step it is -1, which holds no
         // item, so the title box is empty.
         EquipInfo selected = this.getItem(this.selectedSlot);

         TextBox titleBox;
         if (selected != null) {
            // A new title box is built on each paint from the current item's name.
            titleBox = new TextBox(selected.name, GameScreen.screenWidth >> 1, 2);
         } else {
            titleBox = new TextBox("", GameScreen.screenWidth >> 1, 2);
         }

         BaseWidget.drawItemFrame(g, titleBox, boxX, boxY, boxWidth, boxHeight, 0);
         this.descriptionLabel.draw(g, boxX + 8, boxY + 40, 16777215, 991291);
         break;
      }
      default:
         break;
      }

      // Draws the two soft-key labels set by updateLabels along the bottom edge.
      this.drawLabels(g, GameScreen.screenHeight - 15);
   }
}
