/*
 * Callback that receives only whether an action request succeeded.
 */
package foodie.mock.foodie4mock;

public interface ActionApiListener extends ApiListener {
	public void onComplete(boolean success);
}
