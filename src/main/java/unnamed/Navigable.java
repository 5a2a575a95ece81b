/*
 * Contract with three calls: findIndex returns an int for a Packet, and activate and deactivate
 * switch the implementer on and off.
 */
package unnamed;

public interface Navigable {
   int findIndex(Packet packet);

   void activate();

   void deactivate();
}
