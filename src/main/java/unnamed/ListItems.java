/*
 * Holds one keyed list of entries, turns their raw string labels into drawable values according to
 * a type code, and paints one entry at a time. The constructor fills values from the labels.
 * prepareValues then replaces entries with wrapped text, ItemInfo or Tile objects parsed from
 * comma-separated fields, or fills bar widths. paintItem switches on the same type code, and
 * colorsFor supplies the color pair from barColors and textColors, with defaults.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListItems {
   public int type;
   /**
    * Compared against the index in type 12 to pick which entries draw their side icons without bit
    * 32.
    */
   public int selected;
   public int[] barColors;
   public int[] textColors;
   public String key;
   public Object[] values;
   private Vector hashPositions;
   private int[] fillWidths;
   private int[] barWidths;
   /**
    * Static and shared by every list: type 15 painting stores the right edge x + w here.
    */
   public static int lastRight;

   public ListItems(String key, String[] labels, int type, int width) {
      this.hashPositions = new Vector();
      this.values = new Object[labels.length];
      // For types 1, 2 and 12, values is the caller's array itself, so a later change to either
      // array shows in both.
      if (type != 1 && type != 2 && type != 12) {
         System.arraycopy(labels, 0, this.values, 0, labels.length);
      } else {
         this.values = labels;
      }

      this.type = type;
      this.key = key;
      // Both arrays must exist before prepareValues, because type 13 writes into them.
      this.fillWidths = new int[labels.length];
      this.barWidths = new int[labels.length];
      this.prepareValues(type, labels, width);
      // hashPositions is needed only while prepareValues runs, which happens only here.
      this.hashPositions = null;
   }

   public void paintItem(Graphics g, int x, int y, int w, int h, int index, boolean enabled) {
      int[] colors = this.colorsFor(index, enabled);
      int color = colors[0];
      int shadowColor = colors[1];
      switch(this.type) {
      // Type 0 entries hold a TextBox, a PagedText or a plain string, depending on what
      // prepareValues made of them.
      case 0:
         if (this.values[index] instanceof TextBox) {
            ((TextBox)this.values[index]).draw(g, x + 2, y + 1, color, shadowColor);
         } else if (this.values[index] instanceof PagedText) {
            ((PagedText)this.values[index]).draw(g, x + 2, y + 1, color, shadowColor);
         } else {
            UiHelper.drawShadowString(g, this.values[index].toString(), x + 2, y + 1, color, shadowColor);
         }
         break;
      case 1:
         UiHelper.drawText(this.values[index].toString(), g, x + (w >> 1), y + (h >> 1), 3, -1);
         break;
      case 2:
         // The label is parsed as a frame number; a negative number draws nothing.
         int number = Integer.parseInt(this.values[index].toString());
         if (number >= 0) {
            UiHelper.uiMainSprite.drawFrameAnchored(g, number, x + (w >> 1), y + (h >> 1), 0, 3);
         }
         break;
      case 3:
         // The number is drawn against the right edge, x + w - 1.
         UiHelper.drawNumberDefault(g, Integer.parseInt(this.values[index].toString()), x + w - 1, y + (h >> 1), 0, 10);
         break;
      case 8:
      case 21:
         ItemInfo iconItem = (ItemInfo)this.values[index];
         // Type 21 labels with fewer than three fields leave a null entry, which is skipped here.
         if (iconItem != null) {
            iconItem.drawIcon(g, x, y + (h >> 1), 6);
         }
         break;
      case 9:
         ItemInfo item = (ItemInfo)this.values[index];
         byte kind = 0;
         if (item != null) {
            kind = item.kind;
         }

         // Draws the item's kind, or "0" when the entry is null.
         UiHelper.drawText(String.valueOf(kind), g, x, y + (h >> 1), 6, -1);
         break;
      case 11:
         int left = x;
         UiHelper.uiMainSprite.drawFrameAnchored(g, 23, left, y + (h >> 1), 0, 6);
         // The text starts 2 px after the width of frame 23.
         left += UiHelper.uiMainSprite.getFrameWidth(23) + 2;
         UiHelper.drawText(this.values[index].toString(), g, left, y + (h >> 1), 6, -1);
         break;
      case 12:
         UiHelper.drawText(this.values[index].toString(), g, x + (w >> 1), y + (h >> 1), 3, -1);
         // Bit 32 is added to both icons unless this entry is the selected one.
         UiHelper.drawIcon(g, x + 7, y + (h >> 1), 0 | (index == this.selected ? 0 : 32));
         UiHelper.drawIcon(g, x + w - 7, y + (h >> 1), 2 | (index == this.selected ? 0 : 32));
         break;
      case 13:
         g.setColor(10296);
         g.drawRect(x + 2, y + ((h - 7) >> 1), this.barWidths[index], 6);
         // The fill is inset by one pixel and drawn only when its width is above 1, so a fill of 0
         // or 1 shows just the outline.
         if (this.fillWidths[index] > 1) {
            g.setColor(this.barColors[index]);
            g.fillRect(x + 3, y + ((h - 7) >> 1) + 1, this.fillWidths[index] - 1, 5);
         }
         break;
      case 14:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      // Types 14 and 16 to 20, and any unknown type, draw nothing here.
      default:
         break;
      case 15:
         int textWidth = AppState.font.stringWidth(this.values[index].toString());
         // Centers the text: (w - textWidth) >> 1 is added to x.
         UiHelper.drawShadowString(g, this.values[index].toString(), x + (w - textWidth >> 1), y + 1, color, shadowColor);
         UiHelper.drawIcon(g, x, y + (h >> 1), 0);
         UiHelper.drawIcon(g, x + w, y + (h >> 1), 2);
         lastRight = x + w;
      }

   }

   private void prepareValues(int type, String[] labels, int width) {
      for(int i = 0; i < this.values.length; ++i) {
         // Plain type 0 entries go to text wrapping. Type 0 entries whose key starts with "tip",
         // "extra" or "task" take this branch, match no case, and stay plain strings.
         if (type != 0 || this.key.startsWith("tip") || this.key.startsWith("extra") || this.key.startsWith("task")) {
            String[] parts;
            if (type != 8 && type != 9) {
               if (type == 13) {
                  // "value,max" scaled to the available bar width
                  parts = AppState.splitString(labels[i], ",");
                  this.fillWidths[i] = Integer.parseInt(parts[0]);
                  this.barWidths[i] = Integer.parseInt(parts[1]);
                  int barSpan = width - 8;
                  // Scales the fill to the bar: label "25,100" with width 88 gives barSpan 80 and
                  // a fill of 25 * 80 / 100 = 20. A max of 0 throws ArithmeticException.
                  this.fillWidths[i] = this.fillWidths[i] * barSpan / this.barWidths[i];
                  this.barWidths[i] = barSpan;
                  this.values[i] = labels[0];
               } else if (type == 14) {
                  // Type 14 labels read "id,level" and become a Tile; the level is cast to byte.
                  parts = AppState.splitString(labels[i], ",");
                  int tileId = Integer.parseInt(parts[0]);
                  int layer = Integer.parseInt(parts[1]);
                  Tile tile = new Tile();
                  tile.skillId = tileId;
                  tile.skillLevel = (byte)layer;
                  this.values[i] = tile;
               } else if (type == 21) {
                  parts = AppState.splitString(labels[i], ",");
                  // Type 21 needs at least three fields; shorter labels give a null entry.
                  if (parts.length >= 3) {
                     int itemId = Integer.parseInt(parts[0]);
                     int iconId = Integer.parseInt(parts[1]);
                     byte variant = (byte)Integer.parseInt(parts[2]);
                     // When findItem has no match for id and variant, a placeholder ItemInfo with
                     // that id, the icon id and quality 1 is used.
                     ItemInfo item = ItemScreen.findItem(itemId, variant);
                     if (item == null) {
                        item = new ItemInfo();
                        item.idHigh = itemId;
                        item.iconId = iconId;
                        item.quality = 1;
                     }

                     this.values[i] = item;
                  } else {
                     this.values[i] = null;
                  }
               }
            } else {
               // Types 8 and 9 always read three fields; a label with fewer throws
               // ArrayIndexOutOfBoundsException.
               parts = AppState.splitString(labels[i], ",");
               int itemId = Integer.parseInt(parts[0]);
               int iconId = Integer.parseInt(parts[1]);
               byte variant = (byte)Integer.parseInt(parts[2]);
               ItemInfo item = ItemScreen.findItem(itemId, variant);
               if (item == null) {
                  item = new ItemInfo();
                  item.idHigh = itemId;
                  item.iconId = iconId;
                  item.quality = 1;
               }

               this.values[i] = item;
            }
         } else {
            String text = this.values[i].toString();
            // Text wider than width - 2 becomes a wrapped TextBox; narrower text becomes a single
            // PagedText.
            if (AppState.font.stringWidth(text) > width - 2) {
               TextBox box = new TextBox(text, width - 2, 2);
               // The vector is reused for every entry, so it is emptied first.
               this.hashPositions.setSize(0);
               // each "#<n> " marker is replaced by spaces and a sprite showing frame n
               if (text.indexOf("#") != -1) {
                  int pos;
                  for(pos = 0; pos < text.length(); ++pos) {
                     if (text.charAt(pos) == '#') {
                        this.hashPositions.addElement(new Integer(pos));
                     }
                  }

                  Vector segments = new Vector();

                  // Markers are replaced from last to first, because each replacement changes the
                  // text after it; earlier indices stay valid. For example, "a #5 b" becomes "a"
                  // plus a space, three spaces and " b", and the emote sits at the width of "a "
                  // plus 3.
                  for(pos = this.hashPositions.size() - 1; pos >= 0; --pos) {
                     try {
                        int hashIndex = (Integer)this.hashPositions.elementAt(pos);
                        // A marker with no later space makes indexOf return -1 and substring
                        // throw; a non-numeric frame throws while parsing. The catch drops that
                        // marker and leaves the text unchanged.
                        int spaceIndex = text.indexOf(" ", hashIndex + 1);
                        int frame = Integer.parseInt(text.substring(hashIndex + 1, spaceIndex).trim());
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(text.substring(0, hashIndex));
                        buffer.append("   ");
                        buffer.append(text.substring(spaceIndex));
                        text = buffer.toString();
                        Sprite emote = Sprite.create(UiHelper.emoteFaceAct, 0, 0, 0, true);
                        emote.setFrame(frame);
                        int offset = AppState.font.stringWidth(text.substring(0, hashIndex)) + 3;
                        Vector segment = new Vector();
                        segment.addElement(emote);
                        segment.addElement(new Integer(offset));
                        segments.addElement(segment);
                     } catch (Exception e) {
                        this.hashPositions.removeElementAt(pos);
                     }
                  }

                  // The box is rebuilt from the edited text; the segments are in right-to-left
                  // marker order.
                  box = new TextBox(text, width - 2, 2);
                  box.setHighlightEnabled(true);
                  box.setHighlights(segments);
               }

               this.values[i] = box;
            } else {
               PagedText line = new PagedText(text, width - 2, AppState.lineSpacing);
               this.values[i] = line;
            }
         }
      }

   }

   /**
    * Falls back to -1 and 2892322 when the arrays are null or too short for the index. When
    * disabled, only the first color becomes 8947848, and the second is kept.
    */
   public int[] colorsFor(int index, boolean enabled) {
      int color = -1;
      if (this.barColors != null && this.barColors.length > index) {
         color = this.barColors[index];
      }

      int shadowColor = 2892322;
      if (this.textColors != null && this.textColors.length > index) {
         shadowColor = this.textColors[index];
      }

      if (!enabled) {
         color = 8947848;
      }

      return new int[]{color, shadowColor};
   }
}
