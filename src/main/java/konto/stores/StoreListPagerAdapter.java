/*
 * Store list pager that sets the page count to two through the parent's setPageCount hook.
 */
package konto.stores;

import android.app.Activity;

public class StoreListPagerAdapter extends foodie.mock.foodie4mock.stores.StoreListPagerAdapter {
	public StoreListPagerAdapter(Activity activity) {
		super(activity);
	}
	
	@Override
	protected void setPageCount() {
		PAGE_COUNT = 2;
	}
	
}
