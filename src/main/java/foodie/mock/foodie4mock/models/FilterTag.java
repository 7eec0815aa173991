package foodie.mock.foodie4mock.models;

/**
 * A refinement offered with search results: a category tag or a brand.
 */
public class FilterTag {

	public enum TYPE {
		FILTER_TAG,
		BRAND_TAG
	}

	public String id;
	public String name;
	public TYPE type;

	protected boolean selected = false;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
