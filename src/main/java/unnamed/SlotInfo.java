/*
 * Holds a label and short x and y coordinates, with a Callback owner fixed at construction.
 */
package unnamed;

class SlotInfo {
   String label;
   short x;
   short y;
   private final Callback owner;

   SlotInfo(Callback owner) {
      this.owner = owner;
   }
}
