package unnamed;

class SlotInfo {
   String label;
   short cellWidth;
   short cellHeight;
   private final Callback owner;

   SlotInfo(Callback owner) {
      this.owner = owner;
   }
}
