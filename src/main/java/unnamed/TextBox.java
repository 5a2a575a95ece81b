/*
 * Shows a string inside a fixed-width box. Which constructor is used decides whether it is one
 * line that scrolls sideways or several fixed-length chunks that scroll vertically. update moves
 * the scroll offset by scrollStep on each call and wraps it back to the far edge once the text has
 * fully passed. The draw methods clip to the box, paint at the current offset and then restore a
 * full-screen clip. setText recomputes the chunks, indent and lineGap from width and
 * AppState.charWidth, and drawHighlightedText can also animate sprites placed along the text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextBox {
	private int width;
	private int height;
	private int scrollStep;
	private int scrollX;
	private int scrollY;
	private int textWidth;
	private int totalHeight;
	/**
	 * 0 scrolls sideways through scrollX and 1 scrolls vertically through scrollY; for any other
	 * value, update does nothing.
	 */
	private byte scrollMode;
	private int lineCount;
	private String text;
	private String[] lines;
	/**
	 * Horizontal shift added when drawing; setText sets it to two character widths when the text
	 * overflows, and to 0 otherwise.
	 */
	private int indent;
	/**
	 * Extra vertical shift for wrapped lines; setText sets it to one font height when the lines
	 * fill or exceed the box height.
	 */
	private int lineGap;
	private Vector highlights;
	private boolean highlightEnabled = false;

	public TextBox(String s, int w, int speed) {
		text = s;
		width = w;
		scrollStep = speed;
		scrollX = 0;
		textWidth = AppState.font.stringWidth(s);
		scrollMode = 0;
	}

	public TextBox(String s, int w, int h, int speed) {
		text = s;
		height = h;
		width = w;
		scrollStep = speed;
		scrollX = 0;
		scrollY = 0;
		scrollMode = 1;
		textWidth = AppState.font.stringWidth(s);
		// The line count is the pixel width divided by the box width, rounded up; for example, 250
		// px of text in a 100 px box gives 3 lines and a total height of three font heights.
		if (textWidth <= w) {
			totalHeight = AppState.fontHeight;
			lineCount = 1;
		} else {
			if (textWidth % w == 0) {
				lineCount = textWidth / w;
				totalHeight = textWidth / w * AppState.fontHeight;
			} else {
				lineCount = textWidth / w + 1;
				totalHeight = (textWidth / w + 1) * AppState.fontHeight;
			}
		}
		lines = new String[lineCount];
		int chars = text.length();
		int start = 0, step = 0, end = step;
		// Characters are shared evenly by count, not by measured width, and the last line takes
		// whatever remains, so its length can differ from the others.
		step = chars / lineCount;
		end = step;
		for (int i = 0; i < lineCount; i++) {
			lines[i] = text.substring(start, end);
			start += step;
			end = start + step;
			if (end > chars || i == lineCount - 2) {
				end = chars;
			}
		}
	}

	public void drawWrappedLines(Graphics g, int x, int y, int font, int color, int anchor) {
		int cx = x;
		int cy = y;
		// When the anchor includes Graphics.BOTTOM (32), the clip top is raised by lineSpacing -
		// 1, so text drawn upward from y is not cut off.
		if ((anchor & 32) != 0) {
			cy -= AppState.lineSpacing - 1;
		}
		g.setClip(cx, cy, width, height - 3);
		for (int i = 0; i < lineCount; i++) {
			UiHelper.drawOutlinedStringDefault(g, lines[i], x, y + scrollY + lineGap, font, color, anchor);
			y += AppState.fontHeight;
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public void drawWrappedLinesDefault(Graphics g, int x, int y, int font, int color) {
		// 20 is Graphics.TOP | Graphics.LEFT.
		drawWrappedLines(g, x, y, font, color, 20);
	}

	public void drawColoredLines(Graphics g, int x, int y, int color, int anchor) {
		int cx = x;
		int cy = y;
		if ((anchor & 32) != 0) {
			cy -= AppState.lineSpacing - 1;
		}
		g.setClip(cx, cy, width, height - 3);
		g.setColor(color);
		for (int i = 0; i < lineCount; i++) {
			g.drawString(lines[i], x, y + scrollY + lineGap, anchor);
			y += AppState.fontHeight;
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public void drawColoredLinesDefault(Graphics g, int x, int y, int color) {
		drawColoredLines(g, x, y, color, 20);
	}

	public void drawSingleLine(Graphics g, int x, int y, int color, int anchor) {
		int cx = x;
		int cy = y;
		if ((anchor & 32) != 0) {
			cy -= AppState.lineSpacing;
		}
		g.setClip(cx, cy, width, AppState.lineSpacing);
		g.setColor(color);
		g.drawString(text, x + scrollX + indent, y, anchor);
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public void draw(Graphics g, int x, int y, int color) {
		drawSingleLine(g, x, y, color, 20);
	}

	public void draw(Graphics g, int x, int y, int font, int color, int anchor) {
		drawHighlightedText(g, x, y, font, color, anchor, UiHelper.defaultFontSize);
	}

	public void draw(Graphics g, int x, int y, int font, int color) {
		draw(g, x, y, font, color, 20);
	}

	public void drawHighlightedText(Graphics g, int x, int y, int font, int color, int anchor, int size) {
		int cx = x - 3;
		int cy = y;
		if ((anchor & 32) != 0) {
			cy -= AppState.lineSpacing - 1;
		}
		g.setClip(cx, cy, width, AppState.lineSpacing);
		UiHelper.drawOutlinedString(g, text, x + scrollX + indent, y, font, color, anchor, size);
		if (highlightEnabled && highlights != null) {
			for (int i = 0; i < highlights.size(); i++) {
				// each entry holds a sprite and its horizontal offset
				Vector entry = (Vector) highlights.elementAt(i);
				Sprite sprite = (Sprite) entry.elementAt(0);
				int hx = ((Integer) entry.elementAt(1)).intValue();
				sprite.update();
				// Each sprite is advanced one step just before it is drawn, so it animates only
				// while this method is called. It sits hx pixels along the scrolled text and 16
				// pixels below y.
				sprite.drawAt(g, x + scrollX + hx - 1, y + 15 + 1);
			}
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	/**
	 * Does nothing while the text fits. For example, in sideways mode with width 100 and textWidth
	 * 150, scrollX drops by scrollStep on each call until it is below -150. It then jumps to 100 -
	 * indent, so the text comes back in from the right edge.
	 */
	public void update() {
		if (scrollMode == 0) {
			if (textWidth < width)
				return;
			scrollX -= scrollStep;
			if (scrollX + textWidth < 0) {
				scrollX = width - indent;
			}
		} else if (scrollMode == 1) {
			if (totalHeight < height)
				return;
			scrollY -= scrollStep;
			// Vertically, the wrap happens once less than one font height of text remains, and
			// scrolling restarts from height - lineGap.
			if (scrollY + totalHeight < AppState.fontHeight) {
				scrollY = height - lineGap;
			}
		}
	}

	public void reset() {
		scrollX = 0;
		scrollY = 0;
	}

	public void setText(String s) {
		text = s;
		textWidth = AppState.font.stringWidth(text);
		// Chunk length comes from the average character width rather than measured width; when the
		// text overflows, width must be at least charWidth, or maxChars is 0 and the division
		// throws.
		int maxChars = width / AppState.charWidth;
		int length = s.length();
		int start = 0;
		int step = 0;
		int end = step;
		if (textWidth <= width) {
			totalHeight = AppState.fontHeight;
			lineCount = 1;
			end = s.length();
			indent = 0;
			lineGap = 0;
		} else {
			// For example, 25 characters with maxChars 10 give 3 lines of 10, 10 and 5 characters.
			if (length % maxChars == 0) {
				lineCount = length / maxChars;
				totalHeight = lineCount * AppState.fontHeight;
			} else {
				lineCount = length / maxChars + 1;
				totalHeight = lineCount * AppState.fontHeight;
			}
			if (totalHeight >= height) {
				lineGap = AppState.fontHeight;
			} else {
				lineGap = 0;
			}
			step = maxChars;
			end = Math.min(step, length);
			indent = AppState.charWidth << 1;
		}
		lines = new String[lineCount];
		for (int i = 0; i < lineCount; i++) {
			lines[i] = text.substring(start, end);
			start += step;
			end = start + step;
			if (end > s.length()) {
				end = s.length();
			}
		}
	}

	public String getText() {
		return text;
	}

	public int getWidth() {
		return width;
	}

	public void setHighlightEnabled(boolean flag) {
		highlightEnabled = flag;
	}

	public void setHighlights(Vector v) {
		highlights = v;
	}

	/**
	 * Puts the single-line text at the box's right edge, so sideways scrolling brings it in from
	 * the right.
	 */
	public void resetScrollOffset() {
		scrollX = width;
	}
}
