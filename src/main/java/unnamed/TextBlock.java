/*
 * Wraps each given text into a PagedText of width - 2 and draws one line at a time. Each index has
 * its own color pair, with defaults.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextBlock {
   public String title;
   public PagedText[] lines;
   public int spacing;
   public int[] backColors;
   public int[] foreColors;

   public TextBlock(String title, String[] texts, int width) {
      // With null texts, title and lines stay null, and paintLine draws nothing.
      if (texts != null) {
         this.lines = new PagedText[texts.length];
         this.title = title;

         for(int i = 0; i < texts.length; ++i) {
            PagedText line = new PagedText(texts[i], width - 2, -1);
            this.lines[i] = line;
         }

      }
   }

   /**
    * Indices beyond either array fall back to 13682880 and 991291. When disabled, only the first
    * color becomes 8947848.
    */
   public int[] colorsFor(int index, boolean enabled) {
      int backColor = 13682880;
      if (this.backColors != null && this.backColors.length > index) {
         backColor = this.backColors[index];
      }

      int foreColor = 991291;
      if (this.foreColors != null && this.foreColors.length > index) {
         foreColor = this.foreColors[index];
      }

      if (!enabled) {
         backColor = 8947848;
      }

      return new int[]{backColor, foreColor};
   }

   public void paintLine(Graphics g, int x, int y, int index, boolean enabled) {
      // An index past the last line draws nothing.
      if (this.lines != null && index < this.lines.length) {
         int[] colors = this.colorsFor(index, enabled);
         int backColor = colors[0];
         int foreColor = colors[1];
         this.lines[index].draw(g, x + 2, y + 1, backColor, foreColor);
      }

   }
}
