/*
 * Hooks for a background job: start, the work that returns an untyped result, done, cancelled, and
 * whether it may be suspended.
 */
package foodie.util;

public interface FoodieAsyncTask {
	public void on_start();
	abstract public Object work();
	public void on_done(Object result);
	public void on_cancelled();
	public boolean allow_suspend();
}
