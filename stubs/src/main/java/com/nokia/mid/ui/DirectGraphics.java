// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only the members this client calls, drawing through the MIDP Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
   int FLIP_HORIZONTAL = 8192;
   int FLIP_VERTICAL = 16384;
   int ROTATE_90 = 90;
   int ROTATE_180 = 180;
   int ROTATE_270 = 270;

   /** Draws an image flipped and/or rotated counter-clockwise by the manipulation, placed by the anchor. */
   void drawImage(Image img, int x, int y, int anchor, int manipulation);

   /** Fills a polygon with a colour whose top byte is its alpha. */
   void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
