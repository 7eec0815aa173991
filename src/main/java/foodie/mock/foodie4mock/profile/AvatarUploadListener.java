package foodie.mock.foodie4mock.profile;

import foodie.mock.foodie4mock.ApiListener;

/**
 * Listener to avatar upload result
 *
 */
public interface AvatarUploadListener extends ApiListener {
	/**
	 * Called when the image upload to the backend has finished.
	 * 
	 * @param success Is uploading to backend successful?
	 * @param imageUrl Avatar image
	 */
	public void onUploadFinish(boolean success, String imageUrl);
}
