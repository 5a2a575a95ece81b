/*
 * A non-focusable label component that paints either one frame of the shared UI sprite or a line
 * of text, clipped to its own bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextOrImageLabel extends Component {
	private String labelText = "";
	private int imageIndex;
	private int anchor;
	private int textColor;

	public TextOrImageLabel(int imgIndex, String text, int anchor, int color) {
		labelText = text;
		imageIndex = imgIndex;
		this.anchor = anchor;
		textColor = color;
		setFocusable(false);
	}

	public void setText(String s) {
		labelText = s;
	}

	@Override
	public void paint(Graphics g) {
		// An imageIndex of -1 selects text; otherwise the frame is drawn and labelText is ignored.
		// The clip is reset to the full screen afterwards in every case.
		if (imageIndex != -1) {
			g.setClip(x, y, width, height);
			UiHelper.uiMainSprite.drawFrameAnchored(g, imageIndex, x, y, 0, anchor);
		} else if (labelText != null) {
			g.setClip(x, y, width, height);
			g.setColor(textColor);
			g.drawString(labelText, x, y, anchor);
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}
}
