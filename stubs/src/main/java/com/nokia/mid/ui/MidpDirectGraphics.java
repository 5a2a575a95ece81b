// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): DirectGraphics done with MIDP's own
// calls, transforms through Graphics.drawRegion and translucent polygons through Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class MidpDirectGraphics implements DirectGraphics {
   private static final int[] TURNED = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
   private static final int[] MIRRORED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };
   private final Graphics g;

   MidpDirectGraphics(Graphics g) {
      this.g = g;
   }

   public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
      boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
      int ccw = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
      if ((manipulation & FLIP_VERTICAL) != 0) {
         // a vertical flip is a horizontal flip turned half round
         mirror = !mirror;
         ccw += 180;
      }
      // the flip comes first, then the counter-clockwise turn; MIDP turns clockwise
      int quarter = ((360 - ccw % 360) % 360) / 90;
      int transform = mirror ? MIRRORED[quarter] : TURNED[quarter];
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
   }

   public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
      if (nPoints < 3) {
         return;
      }
      int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
      for (int i = 0; i < nPoints; i++) {
         minX = Math.min(minX, xPoints[xOffset + i]);
         maxX = Math.max(maxX, xPoints[xOffset + i]);
         minY = Math.min(minY, yPoints[yOffset + i]);
         maxY = Math.max(maxY, yPoints[yOffset + i]);
      }
      // only the part inside the clip: the emulator's drawRGB does not clip at the image's edges
      minX = Math.max(minX, g.getClipX());
      minY = Math.max(minY, g.getClipY());
      maxX = Math.min(maxX, g.getClipX() + g.getClipWidth());
      maxY = Math.min(maxY, g.getClipY() + g.getClipHeight());
      int w = maxX - minX, h = maxY - minY;
      if (w <= 0 || h <= 0) {
         return;
      }
      int[] pixels = new int[w * h];
      for (int row = 0; row < h; row++) {
         // even-odd rule at the centre of each pixel row
         double sy = minY + row + 0.5;
         for (int col = 0; col < w; col++) {
            double sx = minX + col + 0.5;
            boolean inside = false;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
               int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
               int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
               if ((yi > sy) != (yj > sy) && sx < (double) (xj - xi) * (sy - yi) / (yj - yi) + xi) {
                  inside = !inside;
               }
            }
            if (inside) {
               pixels[row * w + col] = argbColor;
            }
         }
      }
      g.drawRGB(pixels, 0, w, minX, minY, w, h, true);
   }
}
