/*
 * Queues chat messages as scrolling toasts and moves them forward one step per tick. enqueue
 * builds each toast under the lock on entries and also pushes its text into the chat history list.
 * tick takes the same lock and, in order, ends an expired pause, starts a pause when a toast
 * reaches a stop, starts and moves toasts, and drops toasts that have passed clipY. paintAll draws
 * only started toasts, inside a band at clipY. Position, pause and frame counters are static and
 * shared by every toast, so only one pause runs at a time.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MessageToaster {
    public static int scrollOffset;
    public static int baseY = 0;
    private static Vector entries = new Vector();
    public static int startX;
    public static int clipY;
    public static boolean clipEnabled;
    public static Sprite handler;
    public static boolean paused = false;
    /**
     * Length of the current pause in milliseconds; isReady sets it to 3000 at a toast's first stop
     * and 2000 at its second.
     */
    public static int hideDelay = 2000;
    /**
     * -1 while toasts are moving; otherwise the System.currentTimeMillis() value at which the
     * running pause began.
     */
    public static long pauseStart = -1L;
    /**
     * Ticks since the last pause ended; it is set to -1 while the queue is empty, so the first
     * tick after an enqueue brings it to 0.
     */
    public static int frameCounter = -1;
    private int offsetY;
    private String message;
    private PagedText label;
    private int width;
    private int startPos;
    private int offsetX;
    private boolean pendingStep;
    /**
     * Distance moved back from startPos; -1 until updateDisplayState starts this toast.
     */
    private int hitTick = -1;
    /**
     * Number of stops already taken; isReady accepts a stop only while this is 0 or 1.
     */
    private int stepCount;


    /**
     * message is the channel tag that paintAll matches and text is appended to it. width is the
     * label's line count times lineSpacing, e.g. 2 lines at spacing 16 give 32. The history list
     * keeps the 5 newest strings, newest first.
     */
    public static void enqueue(String message, String text, int offsetX, int offsetY) {
        synchronized(entries) {
            MessageToaster toast = new MessageToaster();
            toast.message = message;
            toast.label = new PagedText(message + text, startX, -1);
            toast.offsetX = offsetX;
            toast.offsetY = offsetY;
            toast.startPos = scrollOffset;
            toast.width = toast.label.getLineCount() * AppState.lineSpacing;
            entries.addElement(toast);
            ChatForm.messageItems.insertElementAt(message + text, 0);
            if (ChatForm.messageItems.size() > 5) {
                ChatForm.messageItems.removeElementAt(5);
            }

        }
    }

    /**
     * The first ready toast found starts the pause. While a pause runs, a toast flagged by isReady
     * turns its pendingStep into one more stepCount, so the count rises on a tick after the one
     * that began the pause.
     */
    private static void updateTimers() {
        for(int i = 0; i < entries.size(); ++i) {
            MessageToaster toast = (MessageToaster)entries.elementAt(i);
            if (pauseStart == -1L) {
                if (toast.isReady()) {
                    frameCounter = 0;
                    pauseStart = System.currentTimeMillis();
                }
            } else if (toast.pendingStep) {
                toast.pendingStep = false;
                ++toast.stepCount;
            }
        }

    }

    /**
     * A waiting toast starts only on ticks where frameCounter is a multiple of lineSpacing. Any
     * toast after the first must also wait until the one before it has its far edge, getCurrentX()
     * + width, at or below scrollOffset. Started toasts move only while no pause runs.
     */
    private static void updateDisplayState() {
        for(int i = 0; i < entries.size(); ++i) {
            MessageToaster toast = (MessageToaster)entries.elementAt(i);
            if (frameCounter % AppState.lineSpacing == 0 && toast.hitTick == -1) {
                if (i > 0) {
                    MessageToaster previous = (MessageToaster)entries.elementAt(i - 1);
                    if (previous.getCurrentX() + previous.width <= scrollOffset) {
                        toast.hitTick = 0;
                    }
                } else {
                    toast.hitTick = 0;
                }
            }

            if (toast.hitTick != -1 && pauseStart == -1L) {
                toast.advanceOffset();
            }
        }

    }

    /**
     * Works on a copied array so that removing entries does not shift the indexes of toasts still
     * to be checked.
     */
    private static void removeFinished() {
        MessageToaster[] snapshot = new MessageToaster[entries.size()];
        entries.copyInto(snapshot);

        for(int i = 0; i < snapshot.length; ++i) {
            if (snapshot[i].isOffscreen()) {
                entries.removeElement(snapshot[i]);
            }
        }

    }

    public static void tick() {
        ++frameCounter;
        synchronized(entries) {
            if (entries.size() == 0) {
                frameCounter = -1;
            }

            // Example: a pause begins at 10000 ms with hideDelay 3000; at 13001 it ends, and
            // frameCounter restarts at 0 so the next toast start falls on a lineSpacing boundary.
            if (pauseStart != -1L && System.currentTimeMillis() - pauseStart > hideDelay) {
                pauseStart = -1L;
                frameCounter = 0;
            }

            updateTimers();
            updateDisplayState();
            removeFinished();
        }
    }

    /**
     * Toasts whose channel tag matches a settings entry equal to 1 are skipped, and toasts not yet
     * started are not drawn.
     */
    public static void paintAll(Graphics g) {
        int clipReset = 0;
        synchronized(entries) {
            for(int i = 0; i < entries.size(); ++i) {
                MessageToaster toast = (MessageToaster)entries.elementAt(i);
                // 跳过被屏蔽频道的消息
                if (BattleUi.settings != null) {
                    if (BattleUi.settings[12] == 1 && toast.message.equals("[区]")) {
                        continue;
                    }
                    if (BattleUi.settings[2] == 1 && toast.message.equals("[世]")) {
                        continue;
                    }
                    if (BattleUi.settings[6] == 1 && toast.message.equals("[阵]")) {
                        continue;
                    }
                    if (BattleUi.settings[5] == 1 && toast.message.equals("[会]")) {
                        continue;
                    }
                    if (BattleUi.settings[13] == 1 && toast.message.equals("[密]")) {
                        continue;
                    }
                }

                if (toast.hitTick != -1) {
                    // When clipEnabled, the full-screen clip is set at most once per call, before
                    // the first toast that gets drawn.
                    if (clipEnabled && clipReset == 0) {
                        clipReset = 1;
                        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    }

                    // Each drawn toast is clipped to a band two lines high starting at clipY.
                    g.setClip(0, clipY, GameScreen.screenWidth, AppState.lineSpacing << 1);
                    toast.paintItem(g);
                }
            }
        }
    }

    public void paintItem(Graphics g) {
        this.label.draw(g, 5, this.getCurrentX(), this.offsetX, this.offsetY);
    }

    /**
     * Before start this is startPos; after start it falls by hitTick, so the toast moves toward
     * clipY.
     */
    public int getCurrentX() {
        return this.hitTick == -1 ? this.startPos : this.startPos - this.hitTick;
    }

    /**
     * Adds 3 per call but snaps back to a lineSpacing multiple when one is crossed, so every line
     * boundary is hit exactly. With spacing 16: 12 to 15, then 15 becomes 18, which is snapped to
     * 16.
     */
    public void advanceOffset() {
        int previousTick = this.hitTick;
        this.hitTick += 3;
        if (previousTick / AppState.lineSpacing != this.hitTick / AppState.lineSpacing) {
            this.hitTick = this.hitTick / AppState.lineSpacing * AppState.lineSpacing;
        }

    }

    /**
     * Example with scrollOffset 100, clipY 70 and spacing 16: alignedSpan = 30/16*16 = 16 and
     * stopPos = 84. A first stop happens at x 84 or once the far edge reaches 100. A second stop
     * needs the far edge at 100 and a width above 16.
     */
    public boolean isReady() {
        int alignedSpan = (scrollOffset - clipY) / AppState.lineSpacing * AppState.lineSpacing;
        int stopPos = scrollOffset - alignedSpan;
        if ((this.stepCount == 0 && (this.getCurrentX() + this.width <= scrollOffset || this.getCurrentX() == stopPos) || this.stepCount == 1 && this.getCurrentX() + this.width <= scrollOffset && this.width > scrollOffset - stopPos)) {
            this.pendingStep = true;
            if (this.stepCount == 0) {
                hideDelay = 3000;
            } else {
                hideDelay = 2000;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: x 30, width 32 and clipY 70 give 62 < 70, so removeFinished drops the toast.
     */
    public boolean isOffscreen() {
        return this.getCurrentX() + this.width < clipY;
    }
}
