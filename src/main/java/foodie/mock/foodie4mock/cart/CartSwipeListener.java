/*
 * Callbacks for a swipe: its progress while moving, then its first and final actions.
 */
package foodie.mock.foodie4mock.cart;

import foodie.mock.foodie4mock.SwipeDetector;

public interface CartSwipeListener {

	public void onSwipe(float slideX, float translateX);
	
	public void onSwipeFinish(SwipeDetector.Action action, SwipeDetector.Action first_action);
}
