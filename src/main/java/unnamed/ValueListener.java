/*
 * Callback that receives a single int through accept.
 */
package unnamed;

public interface ValueListener {
   void accept(int value);
}
