package foodie.mock.foodie4mock.categories;

import android.os.Bundle;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.util.CacheUtil;

/**
 * Paged list of ads from /api/entry/ads. Each query is cached for 24 hours.
 */
public class ProductAdsFragment extends ProductsFragment {

	@Override
	public ProductListTask getTask() throws Exception {

		// Build params for REST call
		Bundle params = this.getArguments();
		// Cache info
		CacheInfo cacheInfo = new CacheInfo();
		// Set # of items per page
		params.putString("limit", Integer.toString(PRODUCTS_PER_PAGE));
		
		// Drop any page number left in the shared bundle by getMoreListTask
		params.remove("page");

		// Add store guid (get it from user)
		if (this.user.getStoreGuid() != null)
			params.putString("store_guid", user.getStoreGuid());
		

		// Reference data language (FI, EST, LV, LT)
		String lang = root.getCurrentUser().getSelectedStoreCountry();
		if (lang.equals("")) 
			lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
		params.putString("language", lang);
		
		// Cache info
		cacheInfo.namespace = "entries";
		cacheInfo.cachedHours = 24;
		// The key covers function, params, store guid and tenant id (0 when unset), so stores and
		// tenants never share cached pages.
		cacheInfo.cacheKey = CacheUtil.generateCacheKey(getFunction(), params, user.getStoreGuid(), root.getAppPreferences().getInt("tenant_id", 0));


		// First page of items
		ProductListTask task = new ProductListTask(root, getFunction(), params, this);
		
		// Set cache info for this query
		task.setCacheInfo(cacheInfo);

		return task;
	}

	/**
	 * Adds the page number to the shared arguments bundle. Each page therefore gets its own cache
	 * key.
	 */
	@Override
	public ProductListTask getMoreListTask(int page) throws Exception {

		
		// Build params for REST call
		Bundle params = this.getArguments();
		// Cache info
		CacheInfo cacheInfo = new CacheInfo();
		// Set # of items per page
		params.putString("limit", Integer.toString(PRODUCTS_PER_PAGE));
		// Add page to be retrieved
		params.putString("page", Integer.toString(page));
		
		// Add store guid (get it from user)
		if(user.getStoreGuid() != null)
			params.putString("store_guid", user.getStoreGuid());
		
		// Cache info
		cacheInfo.namespace = "entries";
		cacheInfo.cachedHours = 24;
		// Built after "page" is set, so the key differs from the first-page key.
		cacheInfo.cacheKey = CacheUtil.generateCacheKey(getFunction(), params, user.getStoreGuid(), root.getAppPreferences().getInt("tenant_id", 0));

		// Requested page of items
		ProductListTask task = new ProductListTask(root, getFunction(), params, this);

		// Set cache info for this query
		task.setCacheInfo(cacheInfo);

		return task;
	}

	@Override
	public CharSequence getViewTitle() {
		return null;
	}

	@Override
	protected String getFunction() {
		return "/api/entry/ads";
	}

	@Override
	protected void flurryProductDetailCall() {
		// Flurry!
		root.agent.logEvent("Products - Product Detail (Offers)");
		
	}

	@Override
	protected String getFlurryContext() {
		return "(Offers)";
	}
}
