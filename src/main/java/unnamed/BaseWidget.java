/*
 * Base for on-screen widgets: it holds pressed and finished flags that callers poll, owns a bottom
 * label bar with optional left and right labels, and provides static Graphics routines for frames,
 * boxes, a cursor and a busy bar. The bar starts just below the screen, and repeated scrollUp
 * calls raise it until it rests one lineSpacing above the bottom; drawLabels paints it wherever it
 * currently is. Subclasses supply paint, and the other instance getters and hooks here return
 * fixed defaults.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 基础组件抽象类
 */
public abstract class BaseWidget {
    public static boolean enabled = false;
    public static boolean debugMode = true;

    /**
     * labelY starts at screenHeight, just off screen; scrollStep stays 0 until setLabels runs, so
     * scrollUp cannot move the bar before then.
     */
    public BaseWidget() {
        pressed = false;
        finished = false;
        scrolling = true;
        leftLabel = null;
        rightLabel = null;
        dirty = false;
        labelY = GameScreen.screenHeight;
    }

    /**
     * Positions change only when a label goes from null to non-null: the bar restarts at x 0 and
     * the right label sits its fixed 75-pixel width from the right edge, so screenWidth 240 gives
     * rightLabelX 165. Passing null clears a label but keeps its old width and position.
     */
    protected void setLabels(String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            leftLabelWidth = 75;
        }
        if (rightLabel != null) {
            rightLabelWidth = 75;
        }

        if (leftLabel != null && this.leftLabel == null) {
            labelX = 0;
        }
        if (rightLabel != null && this.rightLabel == null) {
            rightLabelX = GameScreen.screenWidth - rightLabelWidth;
        }

        scrollStep = 5;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }

    /**
     * True only once finished and while not currently pressed.
     */
    public boolean isReady() {
        return !pressed && finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void finish() {
        finished = true;
    }

    public int getSelection() {
        return -1;
    }

    public int getOffset() {
        return 0;
    }

    public int getExtent() {
        return 0;
    }

    public int getStatus() {
        return 0;
    }

    public int getLimit() {
        return 0;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * The bar is screen-wide and fontHeight + 2 tall; its outline starts one pixel further left
     * and is two pixels wider, so the side edges fall just off screen.
     */
    protected void drawLabels(Graphics g, int y) {
        g.setColor(5912103);
        g.fillRect(labelX, labelY, GameScreen.screenWidth, AppState.fontHeight + 2);
        g.setColor(16559727);
        g.drawRect(labelX - 1, labelY, GameScreen.screenWidth + 2, AppState.fontHeight + 2);

        if (leftLabel != null) {
            UiHelper.drawShadowString(g, leftLabel, 15 + labelX, labelY + 2, 11134198, 2892322);
        }

        if (rightLabel != null) {
            // x is rightLabelX + 65 minus two character widths: rightLabelX 165 and charWidth 6
            // give 218.
            UiHelper.drawShadowString(g, rightLabel, (65 + rightLabelX) - (AppState.charWidth << 1), labelY + 2, 11134198, 2892322);
        }
    }

    /**
     * Clamps at the resting row screenHeight - lineSpacing so the bar never overshoots: with 320,
     * 20 and step 5 it goes 320, 315, 310, 305, 300 and then stays; from 303 a step would reach
     * 298, so it is set to 300 instead.
     */
    protected void scrollUp() {
        if (labelY - scrollStep >= GameScreen.screenHeight - AppState.lineSpacing) {
            labelY -= scrollStep;
        } else {
            labelY = GameScreen.screenHeight - AppState.lineSpacing;
        }
    }

    public abstract void paint(Graphics g);

    public static void drawCursor(Graphics g, int x, int y) {
        int frame = (int) (GameScreen.tickCount % 8L);
        int offset;

        // tickCount % 8 maps frames 0-4 to offsets 0-4 and frames 5, 6, 7 to 2, 1, 0, so the
        // cursor sinks four pixels and comes back.
        if (frame <= 4) {
            offset = frame;
        } else {
            offset = 7 - frame;
        }

        UiHelper.uiMainSprite.drawFrame(g, 27, x, y + offset);
    }

    public static void drawLabeledBox(Graphics g, String text, int x, int y, int w, int h, int n5, int fillColor, int innerColor) {
        drawFilledFrame(g, x, y, w, h, fillColor, innerColor);

        int textX = x + (w >> 1)
                - (AppState.font.stringWidth(text) >> 1);
        UiHelper.drawOutlinedStringDefault(g, text, textX, y + 4,
                -1, 0, 20);
    }

    /**
     * A String is centered using the caller's textWidth rather than a measured width; a TextBox is
     * drawn 5 pixels in from the left instead, and any other object leaves just the frame.
     */
    public static void drawValueBox(Graphics g, Object obj, int textWidth, int x,
                                    int y, int w, int h, int n7, int fillColor, int innerColor, int textColor, int outlineColor) {
        drawFilledFrame(g, x, y, w, h, fillColor, innerColor);
        int textX = x + (w >> 1) - (textWidth >> 1);
        if (obj instanceof String) {
            UiHelper.drawOutlinedStringDefault(g, obj.toString(), textX, y + 4,
                    textColor, outlineColor, 20);
        } else if (obj instanceof TextBox) {
            ((TextBox) obj).draw(g, x + 5, y + 4, textColor, outlineColor, 20);
        }
    }

    public static void drawRoundedPanel(Graphics g, int x, int y, int w,
                                        int h) {
        g.setColor(5912103);
        g.fillRoundRect(x, y, w, h, 5, 5);

        g.setColor(16559727);
        g.drawRoundRect(x, y, w, h, 5, 5);

        g.setColor(2892322);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
    }

    public static void drawRoundedFrame(Graphics g, int x, int y, int w, int h,
                                        int n5) {
        g.setColor(15984063);
        g.fillRoundRect(x, y, w, h, 15, 15);

        g.setColor(991291);
        g.drawRoundRect(x, y, w, h, 10, 10);

        g.setColor(13411183);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 8, 8);

        g.setColor(13411183);
        g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 6, 6);
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(13411183);
        g.fillRect(x, y, w, h);

        g.setColor(2892322);
        g.drawRect(x, y, w, h);

        g.setColor(16559727);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    public static void drawHighlight(Graphics g, int x, int y, int w, int h) {
        g.setColor(13863752);
        g.fillRoundRect(x, y, w, h, 5, 5);

        g.setColor(16495213);
        g.drawRoundRect(x, y, w, h, 5, 5);

        g.setColor(5912103);
        g.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 5, 5);
    }

    /**
     * A looping busy bar, not real progress: the fill is 10 + elapsedFrames % 80 wide (75 gives
     * 85), clipped to the 78-pixel interior, so it grows and wraps around. The clip is still set
     * to the bar area on return.
     */
    public static void drawProgressBar(Graphics g, String text, long elapsedFrames) {
        int barWidth = 80;
        // Shift binds looser than minus, so this is (screenWidth - 80) / 2, e.g. 80 on a 240-pixel
        // screen.
        int barX = GameScreen.screenWidth - barWidth >> 1;
        int barY = GameScreen.screenHeight >> 1;

        drawAlignedFrame(g, barX - 5, (barY - 4 - AppState.lineSpacing), barWidth + 10, 11 + AppState.lineSpacing, 991291, 15984063, 13411183, 0);

        // Anchor 36 is BOTTOM | LEFT, so the caption ends 5 pixels above the bar's center row.
        UiHelper.drawOutlinedStringDefault(g, text, (barX - 6) + (barWidth - AppState.font.stringWidth(text) >> 1), barY - 5,
                -1, 2892322, 36);

        g.setColor(538728);
        g.fillRect(barX, barY - 2, barWidth, 5);

        g.setColor(991291);
        g.fillRect(barX + 1, barY - 1, barWidth - 2, 3);

        int fillWidth = (int) (10L + elapsedFrames % barWidth);

        g.setClip(barX + 1, barY - 2, barWidth - 2, 5);

        g.setColor(65280);
        g.fillRect(barX, barY - 1, fillWidth, 3);
    }

    public static void drawItemFrame(Graphics g, TextBox textBox, int x, int y, int w,
                                     int h, int n6) {
        g.setColor(9002575);
        g.fillRoundRect(x, y, w, h, 5, 5);

        g.setColor(991291);
        g.drawRoundRect(x - 1, y - 1, w + 1, h + 1, 5, 5);

        g.setColor(16559727);
        g.drawRoundRect(x, y, w, h, 5, 5);

        g.setColor(15984063);
        g.fillRoundRect(x + 5, y + 5, w - 10, AppState.fontHeight - 4, 5, 5);

        if (textBox != null) {
            textBox.draw(g, x + 20, y + 3, 11134198, 2892322, 20);
        }
    }

    public static void drawCaptionBox(Graphics g, String text, int x, int y, int w, int h) {
        g.setColor(13411183);
        g.fillRoundRect(x, y, w, h, 5, 5);

        g.setColor(15984063);
        g.drawRoundRect(x + 1, y + 1, w - 1, h - 1, 5, 5);

        g.setColor(2892322);
        g.drawRoundRect(x, y, w, h, 5, 5);

        g.setColor(9002575);
        g.fillRoundRect(x + 6, y + 5, w - 10, AppState.fontHeight - 5, 2, 2);

        g.setColor(2892322);
        g.drawRoundRect(x + 6, y + 5, w - 10, AppState.fontHeight - 5, 2, 2);

        UiHelper.drawOutlinedStringDefault(g, text, x + 10, y + 2, 11134198, 2892322, 0);
    }

    /**
     * drawInsetFrame, drawRoundedFill, drawFilledFrame and drawListBox place the outer shape one
     * pixel left of x and make it w - 2 wide; an inner outline, where drawn, sits at x, y + 1 and
     * is w - 4 by h - 2.
     */
    public static void drawInsetFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(7230025);
        g.fillRoundRect(x - 1, y, w - 2, h, 5, 5);

        g.setColor(2892322);
        g.drawRoundRect(x - 1, y, w - 2, h, 5, 5);

        g.setColor(13411183);
        g.drawRoundRect(x, y + 1, w - 4, h - 2, 5, 5);
    }

    public static void drawRoundedFill(Graphics g, int x, int y, int w, int h,
                                       int fillColor) {
        g.setColor(fillColor);
        g.fillRoundRect(x - 1, y, w - 2, h, 8, 8);

        g.setColor(991291);
        g.drawRoundRect(x - 1, y, w - 2, h, 8, 8);
    }

    public static void drawFilledFrame(Graphics g, int x, int y, int w, int h,
                                       int fillColor, int innerColor) {
        g.setColor(fillColor);
        g.fillRoundRect(x - 1, y, w - 2, h, 8, 8);

        g.setColor(2892322);
        g.drawRoundRect(x - 1, y, w - 2, h, 8, 8);

        g.setColor(innerColor);
        g.drawRoundRect(x, y + 1, w - 4, h - 2, 8, 8);
    }

    public static void drawTag(Graphics g, int x, int y, int w, int h,
                               int edgeColor, int fillColor) {
        g.setColor(fillColor);
        g.fillRoundRect(x + 3, y, w - 5, h + 2, 5, 5);

        g.setColor(edgeColor);
        g.drawRoundRect(x + 3, y, w - 5, h + 2, 5, 5);
    }

    public static void drawMarker(Graphics g, int x, int y, boolean state) {
        if (state) {
            g.setColor(65280);
            g.fillRect(x - 3, y - 3, 6, 6);
        } else {
            g.setColor(4668708);
            g.fillRect(x - 3, y - 3, 6, 6);
        }
    }

    /**
     * Row strips are fontHeight tall and w - 9 wide; y advances by lineSpacing per row, so strip i
     * starts at y + 5 + i * lineSpacing. With rows 0 only the frame is drawn.
     */
    public static void drawListBox(Graphics g, int x, int y, int w, int h, int fillColor, int innerColor, int rows) {
        g.setColor(fillColor);
        g.fillRoundRect(x - 1, y, w - 2, h, 5, 5);

        g.setColor(2892322);
        g.drawRoundRect(x - 1, y, w - 2, h, 5, 5);

        g.setColor(innerColor);
        g.drawRoundRect(x, y + 1, w - 4, h - 2, 5, 5);

        for (int i = 0; i < rows; ++i) {
            g.setColor(11040082);
            g.fillRoundRect(x + 3, y + 5, w - 9, AppState.fontHeight, 2, 2);
            y += AppState.lineSpacing;
        }
    }

    /**
     * Anchor 16 (TOP) moves the frame down 5 and 32 (BOTTOM) moves it up 5; any other value leaves
     * y as given. lightColor lines the inside of the top and left edges.
     */
    public static void drawAlignedFrame(Graphics g, int x, int y, int w, int h, int edgeColor,
                                        int lightColor, int fillColor, int anchor) {
        if (anchor == 16) {
            y += 5;
        } else if (anchor == 32) {
            y -= 5;
        }

        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);

        g.setColor(edgeColor);
        g.drawRoundRect(x, y, w, h, 2, 2);

        g.setColor(lightColor);
        g.drawLine(x + 2, y + 1, (x + w) - 2, y + 1);
        g.drawLine(x + 1, y + 2, x + 1, (y + h) - 2);

        g.setColor(edgeColor);
        g.drawLine((x + w) - 1, (y + h) - 1, x + w, y + h);
    }

    /**
     * The two lines under the box always span the full screen width from x 0, whatever x is.
     */
    public static void drawSectionBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(553096);
        g.fillRect(x, y, w, h);

        g.setColor(991291);
        g.drawRect(x, y, w, h);

        g.setColor(561288);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);

        g.setColor(538728);
        g.drawLine(0, y + h + 1,
                GameScreen.screenWidth, y + h + 1);
        g.drawLine(0, y + h + 2,
                GameScreen.screenWidth, y + h + 2);
    }

    /**
     * The screen is cleared from x rightward first; the title band is fixed at y 5, and y moves
     * only the title text, which is centered over the screen width.
     */
    public static void drawHeader(Graphics g, int x, int y, String title, boolean leftAlign, int textColor) {
        g.setColor(74802);
        g.fillRect(x, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        g.setColor(5912103);
        g.fillRect(x, 5, GameScreen.screenWidth, AppState.lineSpacing + 4);

        g.setColor(2892322);
        g.drawRect(x - 1, 5, GameScreen.screenWidth + 2, AppState.lineSpacing + 4);

        g.setColor(16559727);
        g.drawRect(x - 1, 6, GameScreen.screenWidth + 2, AppState.lineSpacing + 2);

        int textX = x + (GameScreen.screenWidth - AppState.font.stringWidth(title) >> 1);
        UiHelper.drawOutlinedStringDefault(g, title, textX, y + 8, textColor, 2892322, 20);
    }


    public void handleKeys(boolean[] keys) {
    }

    public void updateLabels(String leftLabel, String rightLabel) {
        setLabels(leftLabel, rightLabel);
    }

    /**
     * Clearing first makes setLabels see null labels, so the second call reapplies the start
     * positions; labelY is left alone, so the bar stays where scrollUp put it.
     */
    public void reset() {
        pressed = false;
        finished = false;
        String leftLabel = this.leftLabel;
        String rightLabel = this.rightLabel;
        setLabels(null, null);
        setLabels(leftLabel, rightLabel);
    }

    /**
     * textY is y + (h - fontHeight) / 2, e.g. h 30 and fontHeight 16 give y + 7.
     */
    public static void drawCenteredLabel(Graphics g, String text, int x, int y, int w, int h) {
        drawFilledFrame(g, x, y, w, h, 16369268, 16183208);
        int textX = x + (w >> 1)
                - (AppState.font.stringWidth(text) >> 1);
        int textY = y + (h - AppState.fontHeight >> 1);
        UiHelper.drawOutlinedStringDefault(g, text, textX, textY, 11134198, 2892322, 20);
    }

    public boolean scrolling;
    public int labelX;
    public int labelY;

    public boolean pressed;
    public boolean finished;

    public String leftLabel;
    public String rightLabel;

    public int leftLabelWidth;
    public int rightLabelX;
    public int rightLabelWidth;

    public boolean dirty;

    public int scrollStep;

}
