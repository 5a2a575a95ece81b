/*
 * Implements a map actor that watches for the player, chases, enters battle and draws its own name
 * label; readState loads it from a data stream. tick narrows the sight range by the player's level
 * lead. When the monster sees the player it switches to state 5, saves its start position and
 * boosts its speed. 6000 ms after entering that state it drops to state 4 with a randomized speed.
 * onTouch steers toward the player and calls BattleManager.engage when within attackRange. accept
 * and applyState send an interaction packet and record the monster in the shared pendingTarget,
 * which blocks further selections while it is set.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Monster extends GameActor implements ValueListener {
   /**
    * Shared by all monsters and set by applyState; while it is non-null, accept ignores
    * selections.
    */
   public static Monster pendingTarget = null;
   public static boolean attackPending = false;
   public TextBox bubble2;
   public String speech2;
   public boolean bubbleDirty;
   public byte state2;
   /**
    * Measured in the same units as posX and posY; both ranges are compared squared against dx * dx
    * + dy * dy.
    */
   public short sightRange = 20;
   public short attackRange = 6;
   /**
    * Time at which the monster entered state 5; tick leaves that state 6000 ms later.
    */
   public long lastAttackTime = 0L;
   public static final byte[] directionTable = new byte[]{(byte)1, (byte)1, (byte)0, (byte)2};
   private static int bracketWidth = AppState.font.charWidth('[');
   private static int jingWidth = AppState.font.charWidth('精');
   private static int shouWidth = AppState.font.charWidth('首');
   private static int nameBracketWidth = AppState.font.charWidth('[');
   /**
    * Cached string widths of name and label, computed in readState and used to center the label.
    */
   public int nameWidth;
   public int speechWidth;

   public Sprite createSprite() {
      this.sprite = Sprite.create(UiHelper.npcAct, this.getFacing(), this.posX, this.posY, true);
      return this.sprite;
   }

   /**
    * Runs once per frame. Sight checks apply only when canInteractWith(player) is false. The
    * bubble is updated in every case except the early return below.
    */
   public void tick() {
      this.getBodyWidth();
      int effectiveSight = this.sightRange;
      if (!this.canInteractWith(Game.player)) {
         if (this.bubble != null) {
            this.clearBubbles();
         }

         // hitPoints is compared against the player's level: a player lead of more than 10 caps
         // sight at 5, more than 4 at 11, and more than 2 at 14. Example: hitPoints 20 and level
         // 26 cap sight at 11.
         if (Game.player.level > this.hitPoints + 10) {
            if (effectiveSight > 5) {
               effectiveSight = 5;
            }
         } else if (Game.player.level > this.hitPoints + 4) {
            if (effectiveSight > 11) {
               effectiveSight = 11;
            }
         } else if (Game.player.level > this.hitPoints + 2 && effectiveSight > 14) {
            effectiveSight = 14;
         }

         // A chase only starts from states 0 or 2; a monster already in state 5 fails this test
         // and reaches the timeout branch below.
         if (this.hitPoints > 4 && !GameScreen.needsRelayout && (this.getState() == 0 || this.getState() == 2) && this.getState() != 4 && effectiveSight > 0 && !Game.player.isStalled) {
            int dx;
            // The horizontal gap is measured from the player's center when the monster is to the
            // right, and to the monster's center otherwise; its sign does not matter because it is
            // squared.
            if (this.posX > Game.player.posX) {
               dx = Game.player.posX + (Game.player.getBodyWidth() >> 1) - this.posX;
            } else {
               dx = Game.player.posX - this.posX - (this.getBodyWidth() >> 1);
            }

            int dy = Game.player.getY() - this.posY;
            if (dy < 0) {
               dy = -dy;
            }

            int distSq = dx * dx + dy * dy;
            // the player is behind the monster: halve the sight range
            if (this.getFacing() == 0 && this.posX < Game.player.posX || this.getFacing() == 1 && this.posX > Game.player.posX) {
               // Example: a cap of 11 with the player behind gives 11 >> 1 = 5.
               effectiveSight >>= 1;
            }

            // Also requires the player to be within 16 vertically and not chatting. Example: sight
            // 20, dx 12 and dy 10 give 244 < 400, so the monster reacts.
            if (dy <= 16 && distSq < effectiveSight * effectiveSight && Game.player.maxChatLines == 0) {
               // Returns from tick entirely, so the bubble update at the end is skipped for this
               // frame.
               if (Game.player.layer == 1 && Game.slotList.currentIndex != -1) {
                  return;
               }

               // If the player's state is 7, the chase starts only on a random coin flip each
               // frame; otherwise it starts at once.
               if (Game.player.getState() == 7) {
                  if (AppState.randomInt(0, 1) == 0) {
                     this.saveStartPosition();
                     this.setState((byte)5);
                     // Chase speed is the current speed plus 2, and at least 4.
                     this.moveSpeed += 2;
                     if (this.moveSpeed < 4) {
                        this.moveSpeed = 4;
                     }

                     this.lastAttackTime = System.currentTimeMillis();
                  }
               } else {
                  this.saveStartPosition();
                  this.setState((byte)5);
                  this.moveSpeed += 2;
                  if (this.moveSpeed < 4) {
                     this.moveSpeed = 4;
                  }

                  this.lastAttackTime = System.currentTimeMillis();
               }
            }
         } else if (this.getState() == 5 && System.currentTimeMillis() - this.lastAttackTime > 6000L) {
            this.setState((byte)4);
            // Speed becomes maxSpeed plus or minus randomInt(0, 1). Subtraction happens only when
            // maxSpeed exceeds 1, so a maxSpeed of 1 is kept as is.
            if (AppState.randomInt(0, 1) == 0) {
               this.moveSpeed = this.maxSpeed + AppState.randomInt(0, 1);
            } else if (this.maxSpeed > 1) {
               this.moveSpeed = this.maxSpeed - AppState.randomInt(0, 1);
            } else {
               this.moveSpeed = this.maxSpeed;
            }
         }
      }

      // bubbleDirty asks the second bubble to restart its scrolling from the beginning.
      if (this.bubbleDirty && this.bubble2 != null) {
         this.bubble2.resetScrollOffset();
         this.bubbleDirty = false;
      }

      if (this.bubble2 != null) {
         this.bubble2.update();
      }

   }

   /**
    * Called on contact: turns the monster to face the player, steps toward the player's position
    * and decides whether to start a battle.
    */
   protected void onTouch() {
      int targetX = Game.player.getX();
      int targetY = Game.player.getY();
      int dx;
      // Facing 0 turns to 1 when the player is further along +x; facing 1 turns to 0 when the
      // player is left of the monster's center.
      if (this.getFacing() == 0) {
         dx = targetX - this.posX;
         if (dx > 0) {
            this.setDirection((byte)1);
         }
      } else {
         dx = targetX - this.posX - (this.getBodyWidth() >> 1);
         if (dx < 0) {
            this.setDirection((byte)0);
         }
      }

      int dy = targetY - this.posY;
      int distSq = dx * dx + dy * dy;
      this.moveToward(targetX, targetY);
      // A battle starts only within attackRange (6 squared = 36 by default), when no battle is
      // busy and when the player is not stalled; the monster then leaves its chase state.
      if (distSq <= this.attackRange * this.attackRange && !BattleManager.busy && !Game.player.isStalled) {
         BattleManager.engage(this);
         this.setState((byte)4);
         if (AppState.randomInt(0, 1) == 0) {
            this.moveSpeed = this.maxSpeed + AppState.randomInt(0, 1);
         } else if (this.maxSpeed > 1) {
            this.moveSpeed = this.maxSpeed - AppState.randomInt(0, 1);
         } else {
            this.moveSpeed = this.maxSpeed;
         }
      }

      // An open chat or a running battle also ends the chase, even if a battle was just engaged
      // above.
      if (Game.player.maxChatLines != 0 || BattleManager.battleId != -1) {
         this.setState((byte)4);
         if (AppState.randomInt(0, 1) == 0) {
            this.moveSpeed = this.maxSpeed + AppState.randomInt(0, 1);
         } else if (this.maxSpeed > 1) {
            this.moveSpeed = this.maxSpeed - AppState.randomInt(0, 1);
         } else {
            this.moveSpeed = this.maxSpeed;
         }
      }

   }

   /**
    * Draws the name with an optional hit-point prefix, tag, race logo, label and bubble above the
    * sprite. Returns baseY lowered by one font height per text row drawn, so the caller can stack
    * further text above it.
    */
   public int paintLabel(Graphics g, int baseY, boolean showBubble) {
      String text = this.name;
      int cx = this.getScreenX() + 8;
      int yPos = this.getScreenY() - this.getHeight();
      // Monsters that cannot be interacted with show their hitPoints in brackets before the name,
      // e.g. "[12]name".
      if (!this.canInteractWith(Game.player)) {
         StringBuffer buffer = new StringBuffer();
         buffer.append("[").append(this.hitPoints).append("]").append(text);
         text = buffer.toString();
      }

      // Centering uses the cached width of the plain name, not of the bracketed text; being the
      // slot-list selection adds an icon's width plus 2.
      int textWidth = this.nameWidth;
      if (Game.slotList != null && Game.slotList.current == this) {
         textWidth += 2 + UiHelper.uiMainSprite.getFrameWidth(26);
      }

      cx -= textWidth >> 1;
      int textColor = 16777181;
      int outlineColor = 2105344;
      // The focus target overrides all other colors; otherwise the colors depend on race relative
      // to the player's race and on flagM.
      if (this == Game.player.focusTarget) {
         textColor = 255;
         outlineColor = 16776960;
      } else if (this instanceof Monster) {
         textColor = 3407667;
         if (this.race == 3) {
            textColor = 16763254;
            if (this.flagM) {
               textColor = 16775622;
               outlineColor = 6710886;
            }
         } else if (this.race != Game.player.race) {
            textColor = 16734296;
            if (this.flagM) {
               textColor = 16763080;
               outlineColor = 16711680;
            }
         } else if (this.flagM) {
            textColor = 13434828;
            outlineColor = 2254370;
         }
      }

      if (this.canInteractWith(Game.player)) {
         UiHelper.drawShadowString(g, text, cx, yPos - AppState.fontHeight, textColor, outlineColor);
         // moveFlag 1 or 2 adds a one-character tag just left of the name, shifting cx by that
         // character's width so the logo is drawn left of the tag.
         if (this.moveFlag == 1) {
            cx -= jingWidth;
            int[] palette = palettesA[6];
            UiHelper.drawShadowString(g, "精", cx, yPos - AppState.fontHeight, palette[0], palette[1]);
         } else if (this.moveFlag == 2) {
            cx -= shouWidth;
            int[] palette = palettesA[7];
            UiHelper.drawShadowString(g, "首", cx, yPos - AppState.fontHeight, palette[0], palette[1]);
         }

         // Race 0 draws frame 4 and race 1 frame 5 of campLogoSprite left of the text; other races
         // draw no logo.
         if (this.race == 0) {
            UiHelper.campLogoSprite.drawFrameAnchored(g, 4, cx - 15, yPos - 4, 0, 36);
         } else if (this.race == 1) {
            UiHelper.campLogoSprite.drawFrameAnchored(g, 5, cx - 15, yPos - 4, 0, 36);
         }
      } else {
         // The palette index comes from hitPoints minus the player's level: above 9 gives 2, above
         // 4 gives 1, above -5 gives 0, and anything lower gives 4; state 5 forces 5. Example:
         // hitPoints 30 against level 23 gives 7, so index 1.
         int levelDiff = 4;
         int diff = this.hitPoints - Game.player.level;
         if (diff > 9) {
            levelDiff = 2;
         } else if (diff > 4) {
            levelDiff = 1;
         } else if (diff > -5) {
            levelDiff = 0;
         }

         if (this.getState() == 5) {
            levelDiff = 5;
         }

         if (this.race == 0) {
            UiHelper.campLogoSprite.drawFrameAnchored(g, 4, cx - 15, yPos - 4, 0, 36);
         } else if (this.race == 1) {
            UiHelper.campLogoSprite.drawFrameAnchored(g, 5, cx - 15, yPos - 4, 0, 36);
         }

         if (this.moveFlag == 0) {
            int[] palette = palettesA[levelDiff];
            // Here palette[1] is the text color and palette[0] the outline, the reverse of the
            // order used for the tags.
            UiHelper.drawShadowString(g, text, cx, yPos - AppState.fontHeight, palette[1], palette[0]);
         } else if (this.moveFlag == 1) {
            int[] palette = palettesA[levelDiff];
            UiHelper.drawShadowString(g, text, cx, yPos - AppState.fontHeight, palette[1], palette[0]);
            cx -= jingWidth;
            palette = palettesA[6];
            UiHelper.drawShadowString(g, "精", cx, yPos - AppState.fontHeight, palette[0], palette[1]);
         } else if (this.moveFlag == 2) {
            int[] palette = palettesA[levelDiff];
            UiHelper.drawShadowString(g, text, cx, yPos - AppState.fontHeight, palette[1], palette[0]);
            cx -= shouWidth;
            palette = palettesA[7];
            UiHelper.drawShadowString(g, "首", cx, yPos - AppState.fontHeight, palette[0], palette[1]);
         }
      }

      yPos -= AppState.fontHeight;
      baseY -= AppState.fontHeight;
      // The label taken from the name's '&' suffix is drawn on its own row, centered with
      // speechWidth.
      if (!this.label.equals("")) {
         cx = this.getScreenX() + 8 - (this.speechWidth >> 1);
         yPos -= AppState.fontHeight;
         UiHelper.drawShadowString(g, this.label, cx, yPos, textColor, 2105344);
         baseY -= AppState.fontHeight;
      }

      // The second bubble sits one lineSpacing above, on a rounded box 10 wider than its text.
      if (this.flagM && this.bubble2 != null) {
         cx = this.getScreenX() + 8 - (this.bubble2.getWidth() + 10 >> 1);
         int bubbleY = yPos - AppState.lineSpacing;
         BaseWidget.drawRoundedFill(g, cx - 4, bubbleY, this.bubble2.getWidth() + 10, AppState.lineSpacing, 16184940);
         this.bubble2.draw(g, cx, bubbleY + 2, 5583616);
         baseY -= AppState.fontHeight;
      }

      return baseY;
   }

   /**
    * Dialog callback. Only choice 4 acts, and only when no monster is awaiting a reply. Monsters
    * that can be interacted with send a request through applyState; others start chasing at once
    * and close the player's chat.
    */
   public void accept(int selectedIndex) {
      if (selectedIndex == 4 && pendingTarget == null) {
         if (this.canInteractWith(Game.player)) {
            this.applyState();
         } else {
            this.saveStartPosition();
            this.setState((byte)5);
            this.moveSpeed += 2;
            if (this.moveSpeed < 4) {
               this.moveSpeed = 4;
            }

            this.lastAttackTime = System.currentTimeMillis();
            Game.player.maxChatLines = 0;
         }
      }

   }

   /**
    * Fields are read in a fixed order: id, name, power, cell, direction, race, flags, hitPoints,
    * maxSpeed, path cells, boundsMode, moveFlag and bubble text. The stream must supply them in
    * exactly this order.
    */
   public void readState(DataInputStream dis) {
      try {
         this.id = dis.readInt();
         this.name = dis.readUTF();
         this.setPower(dis.readShort());
         this.cellX = dis.readByte();
         this.cellY = dis.readByte();
         // Cells are 16 units wide; posY is the bottom edge of the cell, e.g. cellY 3 gives 64.
         this.posX = (short)(this.cellX * 16);
         this.posY = (short)((this.cellY + 1) * 16);
         this.setDirection(dis.readByte());
         this.race = dis.readByte();
         this.flags = dis.readInt();
         // Bits 1-3 of flags give the animation frame, e.g. flags 0x0B gives 5.
         this.animFrame = (byte)(this.flags >> 1 & 7);
         this.hitPoints = dis.readByte();
         this.maxSpeed = dis.readByte();
         if (AppState.randomInt(0, 1) == 0) {
            this.moveSpeed = this.maxSpeed + AppState.randomInt(0, 1);
         } else if (this.maxSpeed > 1) {
            this.moveSpeed = this.maxSpeed - AppState.randomInt(0, 1);
         } else {
            this.moveSpeed = this.maxSpeed;
         }

         byte count = dis.readByte();

         for(int i = 0; i < count; ++i) {
            byte col = dis.readByte();
            byte row = dis.readByte();
            this.placeAtCell(col, row);
         }

         // A path whose first and last points are equal gets type 0; otherwise it gets type 1.
         if (this.path != null) {
            if (((Integer)this.path.elementAt(0)).intValue() == ((Integer)this.path.elementAt(this.path.size() - 1)).intValue()) {
               this.pathType = 0;
            } else {
               this.pathType = 1;
            }

            // With more than one point, the monster starts at a random index and direction, and
            // half the time it also jumps to that point instead of its stored cell.
            if (this.path.size() > 1) {
               this.pathIndex = AppState.randomInt(1, this.path.size() - 1);
               if (AppState.randomInt(0, 1) == 0) {
                  this.stepDir = 1;
               } else {
                  this.stepDir = -1;
               }

               if (AppState.randomInt(0, 1) == 0) {
                  // path entries pack x in the high 16 bits and y in the low 16 bits
                  int packedPos = ((Integer) this.path.elementAt(this.pathIndex)).intValue();
                  this.posX = (short)((packedPos >> 16) + (this.getBodyWidth() >> 1));
                  this.posY = (short)(packedPos & '\uffff');
                  // Cell coordinates are recomputed so they match the new position.
                  this.cellX = (byte)(this.posX / 16);
                  this.cellY = (byte)(this.posY / 16);
               }
            }
         }

         this.visible = true;
         this.boundsMode = dis.readByte();
         // boundsMode mask 4 means no sprite and mask 8 an object sprite. Otherwise a monster
         // sprite is created only if flags bit 0 is set or a path exists; if neither holds, the
         // sprite is left unchanged.
         if ((this.boundsMode & 4) != 0) {
            this.sprite = null;
         } else if ((this.boundsMode & 8) != 0) {
            this.sprite = Sprite.create(UiHelper.objectAct, this.getFacing(), this.posX, this.posY, true);
         } else if ((this.flags & 1) != 0 || this.path != null) {
            this.sprite = Sprite.create(UiHelper.monsterAct, this.getFacing(), this.posX, this.posY, true);
         }

         // A name such as "A&B" splits into the name "A" and the label "B".
         int separatorIndex = this.name.indexOf("&");
         if (separatorIndex >= 0) {
            this.label = this.name.substring(separatorIndex + 1);
            this.name = this.name.substring(0, separatorIndex);
         }

         this.moveFlag = dis.readByte();
         this.speech2 = dis.readUTF();
         if (this.speech2.equals("")) {
            this.bubble2 = null;
         } else {
            // The bubble's text box is at most 100 wide.
            int p = AppState.font.stringWidth(this.speech2);
            if (p >= 100) {
               this.bubble2 = new TextBox(this.speech2, 100, 2);
            } else {
               this.bubble2 = new TextBox(this.speech2, p, 2);
            }
         }

         this.nameWidth = AppState.font.stringWidth(this.name);
         this.speechWidth = AppState.font.stringWidth(this.label);
         this.state2 = -1;
      } catch (Throwable thrown) {
         // Checked exceptions from the stream are passed on unwrapped through rethrow, since this
         // method declares none.
         throw rethrow(thrown);
      }
   }

   public void applyState() {
      try {
         Packet p = new Packet((byte)20, (byte)65);
         // The payload is this monster's id, a 0 byte and a 0 int.
         p.writeInt(this.id);
         p.writeByte((byte)0);
         p.writeInt(0);
         p.finish();
         AppState.sendPacket(p);
         // These fields are set only after sendPacket returns, so a failed send leaves
         // pendingTarget unchanged; exceptions are printed and then swallowed.
         pendingTarget = this;
         attackPending = true;
         AppState.resetTimers();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // rethrows any throwable, including checked ones, without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
