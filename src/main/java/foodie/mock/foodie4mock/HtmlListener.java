package foodie.mock.foodie4mock;

/**
 * Listener of ParseHtmlFromUrlTask.
 */
public interface HtmlListener extends ApiListener {
	/**
	 * Called with the page content, or null when it could not be fetched or parsed.
	 */
	public void onQueryComplete(String formatted_html);
}
