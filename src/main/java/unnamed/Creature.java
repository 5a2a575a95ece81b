/*
 * A Combatant that stores attributes in a map, clamps two of them against others, and, while
 * idleEnabled is set, wanders on each tick. Movement alternates between random targets handed to
 * moveToward and timed pauses of a few seconds. While it is BattleManager.activeUnit it stands
 * still but keeps its current target.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Creature extends Combatant {
   private short nextAction;
   private short nextDuration;
   private long stateStart;
   public boolean idleEnabled;

   public Creature() {
      this.nextAction = -1;
      this.nextDuration = -1;
      this.idleEnabled = false;
      this.visible = true;
   }

   /**
    * Attribute 44 is clamped to between 0 and the value of 42, and 45 to between 0 and the value
    * of 43. For example, 44 at 30 with 42 at 50 and delta +40 becomes 50. Every other attribute is
    * stored unclamped.
    */
   public void adjustAttribute(byte attribute, int delta) {
      int value = this.getAttribute(attribute) + delta;
      if (attribute == 44) {
         if (value > this.getAttribute((byte)42)) {
            value = this.getAttribute((byte)42);
         }

         if (value < 0) {
            value = 0;
         }
      } else if (attribute == 45) {
         if (value > this.getAttribute((byte)43)) {
            value = this.getAttribute((byte)43);
         }

         if (value < 0) {
            value = 0;
         }
      }

      this.setAttribute(attribute, value);
   }

   public Sprite createSprite() {
      this.sprite = Sprite.create(UiHelper.monsterAct, this.getFacing(), this.posX, this.posY, true);
      return this.sprite;
   }

   protected void tick() {
      if (this.idleEnabled) {
         // -1 means no target yet, so a first target and duration are drawn.
         if (this.nextAction == -1) {
            this.nextAction = (short)AppState.randomInt(360, 1000);
            this.nextDuration = (short)AppState.randomInt(160, 240);
         }

         // -2 marks a timed pause; nextDuration then holds its length in seconds
         if (this.nextAction == -2) {
            // nextDuration times 1000 turns seconds into milliseconds, so a pause lasts 3 to 10 s
            // as drawn below.
            if (System.currentTimeMillis() - this.stateStart > (long)(this.nextDuration * 1000)) {
               this.nextAction = (short)AppState.randomInt(360, 1000);
               this.nextDuration = (short)AppState.randomInt(160, 240);
            }

            this.setState((byte)0);
         } else if (BattleManager.activeUnit == this) {
            this.setState((byte)0);
         } else {
            this.setState((byte)1);
            // When moveToward reports true, a new target is drawn; a roll under 30 from
            // randomInt(1, 100) replaces it with a pause that starts now.
            if (this.moveToward(this.nextAction, this.nextDuration)) {
               this.nextAction = (short)AppState.randomInt(360, 1000);
               this.nextDuration = (short)AppState.randomInt(160, 240);
               if (AppState.randomInt(1, 100) < 30) {
                  this.nextAction = -2;
                  this.nextDuration = (short)AppState.randomInt(3, 10);
                  this.stateStart = System.currentTimeMillis();
               }
            }
         }
      }
   }

   public void paint(Graphics g) {
      super.paint(g);
   }

   public void setAttribute(byte attribute, int value) {
      // put replaces any earlier value; attribute 51 is also mirrored into level, cast to byte, so
      // values above 127 wrap.
      this.attributes.put(new Byte(attribute), new Integer(value));
      if (attribute == 51) {
         this.level = (byte)value;
      }

   }

   public String toString() {
      // Shows attribute 57, not the level field.
      return this.name + " [LV" + this.getAttribute((byte)57) + "]";
   }
}
