/*
 * Maps the FoodieAsyncTask callbacks onto FoodieNotifiable state: on_start marks started and
 * running, while on_done and on_cancelled only clear running and wake no waiters.
 */
package foodie.util;

public abstract class FoodieThread extends FoodieNotifiable implements FoodieAsyncTask {


	@Override
	public boolean allow_suspend() {
		return true;
	}
	@Override
	public void on_start() {
		super.start();
	}
	@Override
	public void on_done(Object result) {
		super.done();
	}
	@Override
	public void on_cancelled() {
		super.done();
	}
	
}
