/*
 * A container Event that paints only its children and moves focus among them for four direction
 * codes. The codes come from AppState flags in onShow, or are passed to handleKey, as ListPanel
 * does when its cursor leaves its grid. Codes 0 to 3 map to focusPrevious, focusNext, focusLeft
 * and focusRight, and a found component takes focus only if isFocusable() is true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Panel extends Event {
   public Panel() {
      this((byte)1);
   }

   /**
    * The type is stored in alignment; the no-argument constructor uses 1.
    */
   public Panel(byte type) {
      this.alignment = type;
   }

   public void paint(Graphics g) {
      this.drawPanel(g);
   }

   public void drawPanel(Graphics g) {
      super.paintChildren(g);
   }

   public void onShow() {
      super.onShow();
      Component component = null;
      // Only the first set flag, in the order 0, 1, 2, 3, is handled. It is consumed even when no
      // focusable component was found, so one key press moves focus at most once.
      if (AppState.checkFlag(0, false)) {
         component = this.focusPrevious();
         if (component != null && component.isFocusable()) {
            setFocus(component);
         }

         AppState.consumeFlag(0);
      } else if (AppState.checkFlag(1, false)) {
         component = this.focusNext();
         if (component != null && component.isFocusable()) {
            setFocus(component);
         }

         AppState.consumeFlag(1);
      } else if (AppState.checkFlag(2, false)) {
         component = this.focusLeft();
         if (component != null && component.isFocusable()) {
            setFocus(component);
         }

         AppState.consumeFlag(2);
      } else if (AppState.checkFlag(3, false)) {
         component = this.focusRight();
         if (component != null && component.isFocusable()) {
            setFocus(component);
         }

         AppState.consumeFlag(3);
      }

   }

   /**
    * Consuming the flag here keeps onShow from acting on the same flag a second time. Callers such
    * as ListPanel check their own selected state afterwards to learn whether focus moved. Codes
    * other than 0 to 3 are ignored.
    */
   public void handleKey(int direction) {
      Object none = null;
      Component component;
      switch(direction) {
      case 0:
         component = this.focusPrevious();
         if (component != null && component.isFocusable()) {
            setFocus(component);
         }

         AppState.consumeFlag(0);
         break;
      case 1:
         component = this.focusNext();
         if (component != null && component.isFocusable()) {
            setFocus(component);
         }

         AppState.consumeFlag(1);
         break;
      case 2:
         component = this.focusLeft();
         if (component != null && component.isFocusable()) {
            setFocus(component);
         }

         AppState.consumeFlag(2);
         break;
      case 3:
         component = this.focusRight();
         if (component != null && component.isFocusable()) {
            setFocus(component);
         }

         AppState.consumeFlag(3);
         break;
      default:
         break;
      }

   }
}
