// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// wraps a MIDP Graphics in the DirectGraphics this client calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(Graphics g) {
      return new MidpDirectGraphics(g);
   }
}
