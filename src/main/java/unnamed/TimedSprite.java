/*
 * Plays a timed sprite effect whose animation is loaded on demand and whose start, duration and
 * repeats come from a stream. readState fills the fields and creates a placeholder sprite; update
 * then drives phase 0 (waiting or loading), 1 (playing) and 2 (finished), and render draws only
 * during phase 1. Once ResourceCache has an avatar, accepts swaps in a sprite built from it and
 * arms the effect. release stops the avatar and hands its key back to ResourceCache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TimedSprite extends TileHitScanner {
   public int type;
   public int repeatMode;
   public int loaderKey;
   public boolean armed;
   public long startTime;
   public long endTime;
   public int maxRepeats;
   public int maxFrames;
   public long repeatDelay;
   public Sprite sprite;
   public int frameOffset;
   public int x;
   public int y;
   public int width;

   public int phase = 0;
   public int repeatCount = 0;

   public byte layer = 0;

   public void setLayer(byte layer) {
      this.layer = layer;
   }

   /**
    * Builds the placeholder sprite from UiHelper.npcAct at the position stored in y and width.
    */
   public Sprite createSprite() {
      this.sprite = Sprite.create(UiHelper.npcAct, 0, this.y, this.width, false);
      return this.sprite;
   }

   public int weigh(int[] values) {
      return this.sprite.computeBox(this.sprite.getAnimation(), this.sprite.getFrame(), values);
   }

   /**
    * Returns false when no avatar exists for the key; otherwise it replaces the current sprite,
    * keeping its animation, and arms the effect so update can start it.
    */
   public boolean accepts(String key) {
      Avatar av = ResourceCache.loadResource("/" + key, false, true);
      if(av == null) {
         return false;
      } else {
         Sprite tmp = Sprite.create(av, 0, this.y, this.width, false);
         if(this.sprite != null) {
            tmp.setAnimation(this.sprite.getAnimation());
            this.sprite.avatar = null;
            this.sprite = null;
         }

         this.sprite = tmp;
         this.armed = true;
         av.resetMirror();
         return true;
      }
   }

   public int getSpriteId() {
      return this.scanTiles(this.y, this.width, (byte)0);
   }

   public boolean isActive() {
      return this.phase == 1;
   }

   public boolean isFinished() {
      return this.phase == 2;
   }

   /**
    * Outside world space the stored position is shifted by the battle camera offset.
    */
   public int getScreenX() {
      return Game.player.inWorldSpace?this.y:this.y - BattleUi.cameraX;
   }

   public int getScreenY() {
      return Game.player.inWorldSpace?this.width:this.width - BattleUi.getCameraY();
   }

   /**
    * Fields are read in a fixed order; the start is an offset from the current time and the end is
    * a duration added to the start. frameOffset keeps only the low byte of its int, and the effect
    * restarts in phase 0 disarmed.
    */
   public void readState(DataInputStream dis) throws IOException {
      this.type = dis.readInt();
      this.repeatMode = dis.readInt();
      this.loaderKey = dis.readInt();
      this.armed = false;
      this.startTime = System.currentTimeMillis() + dis.readLong();
      this.endTime = this.startTime + dis.readLong();
      this.maxRepeats = dis.readInt();
      this.maxFrames = dis.readInt();
      this.repeatDelay = dis.readLong();
      this.x = dis.readInt();
      this.y = dis.readInt();
      this.width = dis.readInt();
      this.frameOffset = (byte)dis.readInt();
      this.sprite = this.createSprite();
      this.phase = 0;
   }

   /**
    * Phase 0 asks ResourceCache for the animation until it is armed, then starts once the current
    * time passes startTime.
    */
   public final void update() {
      long now = System.currentTimeMillis();
      if(this.sprite == null) {
      } else {
         if(this.sprite != null) {
            switch(this.phase) {
            case 0:
               if(!this.armed) {
                  ResourceCache.loadAnimation(this.loaderKey, this);
               } else if(now > this.startTime) {
                  this.phase = 1;
                  if(this.repeatMode == 0) {
                     // Moves the end time forward so a late start still plays the full duration.
                     this.endTime = System.currentTimeMillis() + (this.endTime - this.startTime);
                  } else if(this.repeatMode == 1) {
                     ++this.repeatCount;
                  }
               }
               break;
            case 1:
               // Repeat mode 0 plays until endTime; a negative return from update makes the sprite
               // apply its frame and keep running.
               if(this.repeatMode == 0) {
                  if(now < this.endTime) {
                     this.sprite.setPosition(this.getScreenX(), this.getScreenY());
                     if(this.sprite.update() < 0) {
                        this.sprite.applyFrame();
                     }
                  } else {
                     this.phase = 2;
                  }
               } else if(this.repeatMode == 1) {
                  this.sprite.setPosition(this.getScreenX(), this.getScreenY());
                  int frame = this.sprite.update();
                  if(frame < 0) {
                     if(this.repeatCount < this.maxRepeats) {
                        this.sprite.applyFrame();
                        this.startTime = now + this.repeatDelay;
                        this.phase = 0;
                     } else {
                        this.phase = 2;
                     }
                  } else if(this.maxFrames > 0 && frame >= this.maxFrames) {
                     if(this.repeatCount < this.maxRepeats) {
                        this.sprite.applyFrame();
                        this.startTime = now + this.repeatDelay;
                        this.phase = 0;
                     } else {
                        this.phase = 2;
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Returns 1 when something was drawn and 0 otherwise.
    */
   public int render(Graphics g) {
      if(this.sprite != null && this.phase == 1) {
         if(!this.armed) {
            return 0;
         } else {
            this.sprite.avatar.setMirrored(false);
            this.sprite.setAnimFrame(this.frameOffset);
            this.sprite.draw(g);
            return 1;
         }
      } else {
         return 0;
      }
   }

   public void release() {
      if(this.sprite != null) {
         this.sprite.avatar.stop();
         ResourceCache.release(this.sprite.avatar.key);
      }

   }
}
