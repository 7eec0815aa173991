/*
 * Home screen product shelf that reuses SectionProductsFragment. It swaps in a HomeShelfTask with
 * a day-long cache and hides the title filter bar, and the other overrides give an empty title and
 * the shelf's analytics event names.
 */
package foodie.mock.foodie4mock.categories;

import android.os.Bundle;
import android.view.View;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.util.CacheUtil;

public class HomeShelfFragment extends SectionProductsFragment {

	@Override
	public ProductListTask getTask() throws Exception {

		Bundle params = getArguments();
		// The language comes from the selected store country, falling back to the saved language
		// preference and then the UI language. It is put into params before the cache key is
		// built, so each language is cached separately.
		String lang = root.getCurrentUser().getSelectedStoreCountry();
		if (lang.equals("")) {
			lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
		}
		params.putString("language", lang);
		HomeShelfTask task = new HomeShelfTask(root, params, this);
		CacheInfo cacheInfo = new CacheInfo();
		cacheInfo.namespace = "homeshelf";
		cacheInfo.cachedHours = 24;
		int tenant_id = root.getAppPreferences().getInt("tenant_id", 0);
		cacheInfo.cacheKey = CacheUtil.generateCacheKey(task.getFunction(),
				params, user.getStoreGuid(), tenant_id);
		task.setCacheInfo(cacheInfo);
		if (productsLayout != null) {
			View title = productsLayout.findViewById(R.id.title_filter_bar);
			title.setVisibility(View.GONE);
		}
		return task;

	}

	@Override
	public CharSequence getViewTitle() {
		return null;
	}

	@Override
	protected void flurryProductDetailCall() {
		root.agent.logEvent("Products - Product Detail (HomeShelf)");
	}

	@Override
	protected String getFlurryContext() {
		return "(HomeShelf)";
	}

}
