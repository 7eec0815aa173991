/*
 * Builds the API task that loads recipe search suggestions, asking for up to TERMS_LIMIT terms.
 * The language is the user's selected store country, or the saved language preference when that is
 * empty.
 */
package foodie.mock.foodie4mock.recipes;

import android.app.Activity;
import android.os.Bundle;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.SuggestionProviderBase;

public class RecipesSuggestionProvider extends SuggestionProviderBase {

	public static int TERMS_LIMIT = 512; 
	private MasterFragmentActivity root;

	public RecipesSuggestionProvider(Activity activity, MasterFragmentActivity mActivity) {
		super(activity);
		root = mActivity;
	}

	@Override
	protected ApiTask getTask() throws Exception {
		Bundle params = new Bundle();
		params.putInt("limit", TERMS_LIMIT);
		
		String lang = root.getCurrentUser().getSelectedStoreCountry();
		if (lang.equals("")) {
			lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
		}
		// In multi-tenant mode no language parameter is sent at all.
		if (!AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)) {
			params.putString("language", lang);
		}
		
		return new RecipeSuggestionTask(activity, params, this);
	}

	@Override
	public void onQueryStart(boolean useAnim) {}
	

}
