/*
 * Holds a pair of flags read and written under this object's own monitor: start sets started and
 * running, done and do_notify clear running, and reset clears both. A waiter treats started but
 * not running as finished, and only do_notify also wakes threads blocked in wait on this object.
 */
package foodie.util;

public class FoodieNotifiable {
	private boolean running = false;
	private boolean started = false;
	
	public boolean is_started() {
		boolean rc;
		synchronized (this) {
			rc = started;
		}
		return rc;
	}
	
	public boolean is_running() {
		boolean rc;
		synchronized (this) {
			rc = running;
		}
		return rc;
	}
	
	public void reset() {
		synchronized (this) {
			running = false;
			started = false;
		}
	}
	
	public void start() {
		synchronized (this) {
			running = true;
			started = true;
		}
	}
	
	public void done() {
		synchronized (this) {
			running = false;
		}
	}
	
	public void do_notify() {
		synchronized (this) {
			running = false;
			this.notifyAll();
		}
	}
}
