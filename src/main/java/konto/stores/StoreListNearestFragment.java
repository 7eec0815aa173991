/*
 * When there is no location, shows the loader and starts a top-stores request in place of a
 * nearest-stores list. getPopularTask asks for 24 stores ranked by favourite count and adds
 * coordinates only when a fix exists. The result is cached for 24 hours under a key made from the
 * endpoint, the parameters and the tenant id.
 */
package konto.stores;

import android.os.Bundle;
import android.view.View;

import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.stores.StoreListTask;
import foodie.util.CacheUtil;
import foodie.util.LocationService;

public class StoreListNearestFragment extends foodie.mock.foodie4mock.stores.StoreListNearestFragment {
	@Override
	protected void showNoLocation() {
		progress_loader.setVisibility(View.VISIBLE);
		try{
			StoreListTask task = getPopularTask();
			if(task!=null)task.execute();
		}catch(Exception e){
		}
	}
	
	/**
	 * Popular Stores
	 */
	private StoreListTask getPopularTask() throws Exception {
		Bundle b = new Bundle();
        CacheInfo ci = new CacheInfo();
        b.putString("limit", "24");
        b.putString("scoring", "favcount");
        LocationService loc = LocationService.getInstance(root);
        // The coordinates become part of the parameters, so each different location gets its own
        // cache key.
        if (loc.getLocation()!=null) {
	        b.putString("lat", String.valueOf(loc.getLocation().getLatitude()));
	        b.putString("lon", String.valueOf(loc.getLocation().getLongitude()));
        }
        StoreListTask task = new StoreListTask(root, "/api/store/top", b, this);
        ci.namespace = "stores";
        ci.cachedHours = 24;
        // The tenant id defaults to -1 when the preference is missing.
        ci.cacheKey = CacheUtil.generateCacheKey("/api/store/top", b, null, root.getAppPreferences().getInt("tenant_id",-1));
        task.setCacheInfo(ci);
        return task;
	}
}
