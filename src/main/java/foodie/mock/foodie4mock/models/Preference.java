package foodie.mock.foodie4mock.models;

import android.content.Context;

/**
 * A food preference such as "organic" (prefer) or "lactose" (avoid), named by its tag. Icon and
 * name come from the "pref_<tag>" resources unless the server gives an image and a description.
 */
public class Preference {

	protected String name;
	protected PreferenceType type;
	protected String image_url = "";
	protected String description = "";

	public Preference() {
	}

	public Preference(final String tag, final PreferenceType type) {
		this.name = tag;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isPrefer() {
		return type == PreferenceType.PREFER;
	}

	public boolean isAvoid() {
		return type == PreferenceType.AVOID;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 0 when there is no such drawable; "-" in the tag becomes "_".
	 */
	public int getIconResource(Context ctx) {
		return getResource(ctx, "drawable");
	}

	/**
	 * 0 when there is no such string.
	 */
	public int getLocalizedNameResource(Context ctx) {
		return getResource(ctx, "string");
	}

	protected int getResource(Context ctx, String kind) {
		return (name != null) ? ctx.getResources().getIdentifier("pref_" + name.replace("-", "_"), kind,
				ctx.getPackageName()) : 0;
	}
}
