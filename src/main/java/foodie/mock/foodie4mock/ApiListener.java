package foodie.mock.foodie4mock;

/**
 * General api request listener
 *
 */
public interface ApiListener {
	/**
	 * Called before the request starts. ApiTask always passes true.
	 */
	public void onQueryStart(boolean showProgress);
}
