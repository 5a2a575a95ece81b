/*
 * Reports a frame as due when the shared GameScreen.frameIndex is a multiple of interval; reset
 * zeroes that counter.
 */
package unnamed;

public class TickCounter {
    private int interval;

    public TickCounter() {
    }

    public TickCounter(int fps) {
        // Integer division: fps 150 gives 2, and below 75 gives 0, which makes isDue divide by
        // zero.
        interval = fps / 75;
    }

    public void reset() {
        GameScreen.frameIndex = 0;
    }

    public boolean isDue() {
        if (GameScreen.frameIndex % interval == 0) {
            return true;
        } else {
            return false;
        }
    }
}
