/*
 * Shows recipe search results for a text query, first taken from the "searchQuery" argument and
 * later replaced by each query the user submits. getTask and getMoreListTask build the same
 * request to /api/recipe, the latter adding a page number, and both attach 24-hour cache info
 * keyed on the request parameters and tenant. After a submit the list is cleared, the title and
 * loader text are rebuilt from the new query, and a fresh task runs.
 */
package foodie.mock.foodie4mock.recipes;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.util.CacheUtil;

public class SearchRecipesFragment extends FilterRecipesFragment {

	protected String query;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(useActionbar);

		// getArguments must be non-null here, otherwise this line throws NullPointerException.
		query = getArguments().getString("searchQuery");
	}

	@Override
	public void onSearchSubmit(String query) {
		menuSearch.collapseActionView();
		searchView.clearFocus();

		root.agent.logEvent("Search - Searched recipe - ", query);
		this.query = query;
		// Clearing the old results and hiding the list behind the loader keeps stale recipes from
		// showing while the new query runs; if the task cannot be built or started, only a toast
		// is shown.
		recipes = null;
		setCustomView();
		viewAnimator.setVisibility(View.INVISIBLE);
		progress_loader.setVisibility(View.VISIBLE);
		try {
			RecipeListTask task = getTask();
			task.execute();
		} catch (Exception e) {
			Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public RecipeListTask getTask() throws Exception {
		Bundle params = new Bundle();
		CacheInfo cacheInfo = new CacheInfo();
		params.putString("limit", Integer.toString(RECIPES_PER_PAGE));
		params.putString("name", query);
		if (root.rimi)
			params.putString("filters", getLanguageFilter());
		
		
		String lang = root.getCurrentUser().getSelectedStoreCountry();
		if (lang.equals("")) {
			lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
		}
		if (!AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)) {
			params.putString("language", lang);
		}

		String f = getFunction();
		cacheInfo.namespace = "recipes";
		cacheInfo.cachedHours = 24;
		// The key covers the function, every parameter and the tenant id (0 when unset), so each
		// query, language and page is cached separately.
		cacheInfo.cacheKey = CacheUtil.generateCacheKey(f, params, null,
				root.getAppPreferences().getInt("tenant_id", 0));

		RecipeListTask rlt = new RecipeListTask(root, "/api/recipe", params, this);
		rlt.setCacheInfo(cacheInfo);
		return rlt;
	}

	@Override
	public RecipeListTask getMoreListTask(int page) throws Exception {
		Bundle params = new Bundle();
		CacheInfo cacheInfo = new CacheInfo();
		params.putString("limit", Integer.toString(RECIPES_PER_PAGE));
		// The page parameter is the only difference from getTask, so each page gets its own cache
		// key.
		params.putString("page", Integer.toString(page));
		params.putString("name", query);
		if (root.rimi)
			params.putString("filters", getLanguageFilter());
		
		String lang = root.getCurrentUser().getSelectedStoreCountry();
		if (lang.equals("")) {
			lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
		}
		if (!AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)) {
			params.putString("language", lang);
		}

		String f = getFunction();
		cacheInfo.namespace = "recipes";
		cacheInfo.cachedHours = 24;
		cacheInfo.cacheKey = CacheUtil.generateCacheKey(f, params, null,
				root.getAppPreferences().getInt("tenant_id", 0));

		RecipeListTask rlt = new RecipeListTask(root, "/api/recipe", params, this);
		rlt.setCacheInfo(cacheInfo);
		return rlt;
	}

	/** Method to set the loader text and the action bar title of the fragment */
	@Override
	public void setCustomView() {
		if (loader_text != null) {
			String str = String.format(root.getText(R.string.search_query).toString(), query);
			loader_text.setText(str);
		}
		if (getViewTitle() != null)
			root.getActionBar().setTitle(getViewTitle());
	}

	/**Method used with the onQueryComplete method to update the text inside recipes_filter_name **/
	@Override
	public void updatePageTitle(){

		TextView tv = (TextView) layout.findViewById(R.id.recipes_filter_name);
		if (tv != null) {
			String str = "";
			// Exactly one result picks the singular string; zero and larger counts use the plural
			// one.
			if (num_results == 1) {
				str = String.format(root.getText(R.string.recipe_count).toString(),
                        num_results);
			} else {
				str = String.format(root.getText(R.string.recipes_count).toString(),
                        num_results);
			}
			tv.setText(str);
		}
	}


	@Override
	public CharSequence getViewTitle() {
		// Capitalises only the first character: "pasta salad" becomes "Pasta salad". A null or
		// empty query gives an empty title, which setCustomView still applies.
		if (query != null && !query.isEmpty()) {
			return query.substring(0, 1).toUpperCase() +
					query.substring(1);
		} else {
			return "";
		}
	}
	
	@Override
	protected String getFlurryContext() {
		return "(Search)";
	}

}
