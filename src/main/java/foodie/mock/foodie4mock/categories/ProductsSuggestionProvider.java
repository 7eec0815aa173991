/*
 * Builds the request for search suggestion terms for a chosen set of product types. getTask maps
 * each type to a server code, "PT" for PT_PRODUCT and "KT" for any other type, joins the codes
 * with commas, and sends them with a term limit and a language. The request runs as a
 * ProductSuggestionTask that reports back to this provider.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.os.Bundle;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.SuggestionProviderBase;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.ArrayList;
import java.util.List;

public class ProductsSuggestionProvider extends SuggestionProviderBase {
	/**
	 * Used to limit number of terms to fetch
	 */
	public static int TERMS_LIMIT = 2000;

	/**
	 * Product types of items to load suggestions for
	 */
	protected ProductItem.ProductType[] types;
	private MasterFragmentActivity root;

	/**
	 * Constructor.
	 * @param activity
	 *            - activity to update filtered content
	 * @param types
	 *            - product types to load suggestions for
	 */
	public ProductsSuggestionProvider(Activity activity, ProductItem.ProductType[] types) {
		super(activity);
		this.types = types;
		// The cast requires the activity to be a MasterFragmentActivity, because getTask reads its
		// user and preferences.
		root = (MasterFragmentActivity) activity;
	}

	@Override
	protected ApiTask getTask() throws Exception {
		Bundle params = new Bundle();
		List<String> servertypes = new ArrayList<String>(types.length);
		for (ProductItem.ProductType t : types) {
			// For example, types {PT_PRODUCT, another type} produce the type parameter "PT,KT".
			servertypes.add(t.equals(ProductItem.ProductType.PT_PRODUCT) ? "PT" : "KT");
		}

		params.putString("limit", Integer.toString(TERMS_LIMIT));
		params.putString("type", Util.arrayJoin(",", servertypes));
		String lang = root.getCurrentUser().getSelectedStoreCountry();
		// An empty store country falls back to the "language" preference, then to the UI language.
		if(lang.equals(""))
			lang = root.getPreferences().getString("language",
                    AppConfig.getInstance().getUILanguage());
		params.putString("language", lang);
		return new ProductSuggestionTask(activity, params, this);
	}

	/**
	 * Suggestion loading shows nothing when a query starts.
	 */
	@Override
	public void onQueryStart(boolean reset) {
	}
}
