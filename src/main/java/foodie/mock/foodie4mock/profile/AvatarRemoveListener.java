package foodie.mock.foodie4mock.profile;

import foodie.mock.foodie4mock.ApiListener;

/**
 * Listener to avatar clean.
 *
 */
public interface AvatarRemoveListener extends ApiListener {
	/**
	 * Called when resetting the user's avatar has finished.
	 * 
	 * @param success Has system remove avatar successfully
	 */
	public void onRemoveFinish(boolean success);
}
