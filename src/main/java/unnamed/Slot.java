/*
 * Grid position holding one GridSlot content, tied to its owning LootPanel.
 */
package unnamed;

class Slot {
    GridSlot content;
    int x;
    int y;
    private final LootPanel screen;

    public Slot(LootPanel screen) {
        this.screen = screen;
    }
}
