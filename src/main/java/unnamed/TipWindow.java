/*
 * TipWindow is a text panel that slides in from a screen edge. show(str, width, position) wraps
 * the text with PagedText and parks the window just off-screen on the chosen side. show() makes it
 * visible, and repeated onShow calls move it 5 px per call toward the edge. paint draws only while
 * pressed is set, and finish hides the window and parks it off-screen again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TipWindow extends BaseWidget
{
	private PagedText text;

	private int width;
	private int height;

	/**
	 * With the default -1 no switch case matches, so x and y stay where they were and onShow never
	 * moves the window.
	 */
	private int position = -1;
	private int x;

	private int y;

	public TipWindow()
	{
		pressed = false;
	}

	/**
	 * position: 0 left, 1 right, 2 top, 3 bottom
	 */
	public void show(String str, int width, int position)
	{
		text = new PagedText(str, width, -1);

		this.width = width;
		// Height comes from the wrapped text, so it depends on both the string and the width.
		this.height = text.getHeight();
		this.position = position;



		//init the position
		switch (this.position)
		{
		case 0: //left
		{
			this.x = -this.width;
			// Vertically centred; screen height 320 and tip height 100 give y = 110.
			this.y = (GameScreen.screenHeight - this.height) >> 1;
			break;
		}
		case 1: // right
		{
			this.x = GameScreen.screenWidth;
			this.y = (GameScreen.screenHeight - this.height) >> 1;
			break;
		}
		case 2://top
		{
			this.x = (GameScreen.screenWidth - this.width) >> 1;
			this.y = -this.height;
			break;
		}
		case 3://bottom
		{
			this.x = (GameScreen.screenWidth - this.width) >> 1;
			this.y = GameScreen.screenHeight;
			break;
		}
		}

		// This only prepares the window; show() must be called afterwards to display it.
		pressed = false;
	}

	/** slides the window in from its side by 5 pixels a call */
	public void onShow()
	{
		if (pressed)
		{
			switch (position)
			{
			case 0: // left
				// Steps of 5 can overshoot the edge: width 123 starts at -123 and ends at x = 2.
				if (this.x<0)
				{
					this.x+=5;
				}
				break;

			case 1: // right
				if (
				    this.x > GameScreen.screenWidth - this.width)
				{
					this.x -= 5;
				}
				break;

			case 2: // top
				if (this.y<0)
				{
					this.y+=5;
				}
				break;

			case 3: // bottom
				if (this.y > GameScreen.screenHeight - this.height)
				{
					this.y -= 5;
				}
				break;
			}

		}
	}

	public void showAt(String str, int x, int y)
	{
		show(str, x, y);
	}

	public void paint(Graphics g)
	{
		if (pressed)
		{
			// The background and outer frame start 5 px above and left of the text, but extend
			// only to x + width on the right.
			UiHelper.fillAlphaRect(g, 0x90000000, x - 5, y - 5, width + 5, height + 5, true);

			g.setColor(0x00000);

			g.drawRect(x - 5, y - 5, width + 5, height + 5);

			g.setColor(0xFFAA00);

			g.drawRect(x - 4, y - 4, width + 3, height + 3);


			if (text != null)
			{
				text.draw(g, x, y, -1, 0);
			}
		}
	}

	public void show()
	{
		pressed = true;
	}

	public void finish()
	{
		// Re-parks the window off-screen so a later show() slides it in again from its side.
		pressed = false;
		
		//init the position
		switch (this.position)
		{
		case 0: //left
		{
			this.x = -this.width;
			this.y = (GameScreen.screenHeight - this.height) >> 1;
			break;
		}
		case 1: // right
		{
			this.x = GameScreen.screenWidth;
			this.y = (GameScreen.screenHeight - this.height) >> 1;
			break;
		}
		case 2://top
		{
			this.x = (GameScreen.screenWidth - this.width) >> 1;
			this.y = -this.height;
			break;
		}
		case 3://bottom
		{
			this.x = (GameScreen.screenWidth - this.width) >> 1;
			this.y = GameScreen.screenHeight;
			break;
		}
		}
			
	}

}
