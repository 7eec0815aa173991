/*
 * Shows store search results for a query, reusing its parent's store list behaviour with a search
 * request. The query arrives as the searchQuery argument. A new submission replaces the query in
 * place, updates the loader text and title, and runs a fresh task.
 */
package foodie.mock.foodie4mock.stores;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.util.CacheUtil;

public class StoresSearchFragment extends StoreListFragment {
	
    String query;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be set before this fragment is created, and StoreSearchBaseFragment
		// supplies them.
		query = this.getArguments().getString("searchQuery");
	}
	
    @Override
    public void onSearchSubmit(String query) {
        menuSearch.collapseActionView();
        searchView.clearFocus();
        root.agent.logEvent("Search - Searched stores");
        this.query = query;
        // The title and loader text are refreshed before the task starts, so they already show the
        // new query.
        setCustomView();
        progress_loader.setVisibility(View.VISIBLE);

        try {
            StoreListTask task = this.getTask();
            task.execute();
        } catch (Exception e) {
            Toast.makeText(root, R.string.error_perform_action,
                    Toast.LENGTH_LONG).show();
        }
    }
    
	@Override
	public StoreListTask getTask() throws Exception {
		Bundle params = new Bundle();
		CacheInfo cache_info = new CacheInfo();
		params.putString("limit", "24");
		
		params.putString("query", query);
		params.putString("assortment_groups", "all");
		params.putString("order_by", "relevancy");
		
		// When multi-tenancy is on and no tenant ids are saved, the request asks for stores of all
		// tenants.
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT) && root.getAppPreferences().getString("tenant_ids", "").contentEquals("")) {
			params.putBoolean("list_all", true);
		}
		
		cache_info.namespace = "stores";
		cache_info.cachedHours = 24;
		// The cache key is generated from the endpoint, these parameters and the saved tenant id,
		// which defaults to 0. Results are kept for 24 hours under the stores namespace.
		cache_info.cacheKey = CacheUtil.generateCacheKey("/api/store/search", params, null, root.getAppPreferences().getInt("tenant_id", 0));
		StoreListTask task = new StoreListTask(root, "/api/store/search",
				params, this);
		task.setCacheInfo(cache_info);
		return task;
	}

	@Override
	public void setCustomView() {
		TextView tv = (TextView) mainView.findViewById(R.id.loadertext);
		if (tv != null) {
			// The search_query string serves as a format pattern, with the query as its argument.
			String str = String.format(root.getText(R.string.search_query).toString(), query);
			tv.setText(str);
		}
		
        root.getActionBar().setTitle(query);
	}
}
