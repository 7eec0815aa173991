/*
 * Builds the popular-stores request: the top endpoint scored by favcount, limited to 24. A tenant
 * filter is added only when multi-tenancy is enabled, and a latitude and longitude are added when
 * a fix is known. The task carries a 24-hour cache entry whose key is derived from the endpoint
 * and the final parameters.
 */
package foodie.mock.foodie4mock.stores;

import android.content.Context;
import android.os.Bundle;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.util.CacheUtil;
import foodie.util.LocationService;

public class StoreListPopularFragment extends StoreListFragment {

	@Override
	public StoreListTask getTask() throws Exception {
		Bundle params = new Bundle();
		CacheInfo cacheInfo = new CacheInfo();
		params.putString("limit", "24");
		params.putString("scoring", "favcount");
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)) {
			int tenant_id = root.getSharedPreferences("FoodieApp", Context.MODE_PRIVATE).getInt(
					"tenant_id", -1);
			if (tenant_id != -1)
				params.putInt("tenant_ids", tenant_id);
			else
				params.putBoolean("list_all", true);
		}
		// Unlike the nearest tab, location is optional here, and the request goes out with or
		// without coordinates.
		LocationService locationService = LocationService.getInstance(root);
		if (locationService.getLocation() != null) {
			params.putString("lat", String
					.valueOf(locationService.getLocation().getLatitude()));
			params.putString("lon", String
					.valueOf(locationService.getLocation().getLongitude()));
		}
		StoreListTask task = new StoreListTask(root, "/api/store/top", params,
				this);
		cacheInfo.namespace = "stores";
		cacheInfo.cachedHours = 24;
		// The key is built after all parameters are set, so a different position or tenant yields
		// a different cache entry. The tenant id here is read from getAppPreferences with default
		// 0, not from the FoodieApp preferences used above.
		cacheInfo.cacheKey = CacheUtil.generateCacheKey("/api/store/top",
				params, null,
				root.getAppPreferences().getInt("tenant_id", 0));
		task.setCacheInfo(cacheInfo);

		return task;
	}

}
