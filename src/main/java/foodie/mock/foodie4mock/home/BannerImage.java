package foodie.mock.foodie4mock.home;

/**
 * One banner image and what a tap on it opens: the action's screen, or with an identifier that
 * product, recipe, store, post or collection.
 */
public class BannerImage {

	public enum BannerAction {
		OFFER,
		CAMPAIGN,
		RECIPE,
		ENTRY,
		STORE,
		BLOG,
		COLLECTION
	}

	private boolean def = true;
	private String title = "";
	private String url = "";
	private BannerAction action;
	private String identifier = "";

	public void setDef(boolean def) {
		this.def = def;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * null when the action type was not recognised.
	 */
	public BannerAction getAction() {
		return action;
	}

	public void setAction(BannerAction action) {
		this.action = action;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
