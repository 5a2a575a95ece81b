/*
 * Synchronized counter with an owner reference; increment and decrement return the new count.
 */
package unnamed;

class RefCounter {
	public int count;
	public Object owner;

	public synchronized int increment() {
		count++;
		return count;
	}

	public synchronized int decrement() {
		count--;
		return count;
	}
}
