/*
 * Supplies the store-list tabs to a ViewPager. Each tab's fragment is created on first request and
 * cached in the fragments array, so later requests for that position return the same instance.
 * refresh and clean walk the same cache. The two ee build flavors get two pages, so the POPULAR
 * tab is never created for them.
 */
package foodie.mock.foodie4mock.stores;

import android.app.Activity;
import android.app.Fragment;
import android.support.v13.app.FragmentStatePagerAdapter;

import fi.foodie.Foodie.BuildConfig;
import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.util.DataViewContainer;

public class StoreListPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * setPageCount runs in the constructor before the array is sized, so the array length always
	 * equals the page count.
	 */
	protected int PAGE_COUNT = 3;
	public static final int NEAREST = 0;
	public static final int FAVORITE = 1;
	public static final int POPULAR = 2;
	protected Activity activity;

	protected StoreListFragment fragments[] = null;

	public StoreListPagerAdapter(Activity activity) {
		super(activity.getFragmentManager());
		this.activity = activity;
		setPageCount();
		fragments = new StoreListFragment[PAGE_COUNT];
	}

	protected void setPageCount() {
		// Example: on the ee_release flavor getCount returns 2, and only NEAREST (0) and FAVORITE
		// (1) are ever requested.
		if (BuildConfig.FLAVOR.contentEquals("ee_development") ||
			 BuildConfig.FLAVOR.contentEquals("ee_release"))
			PAGE_COUNT = 2;
		else
			PAGE_COUNT = 3;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		if (fragments[position] != null)
			return fragments[position];
		switch (position) {
		case NEAREST:
			// AppConfig may supply a replacement class for the nearest tab. A null result falls
			// back to the default fragment.
			fragment = AppConfig
					.getClassFragment("stores.StoreListNearestFragment");
			if (fragment == null)
				fragment = new StoreListNearestFragment();
			break;
		case FAVORITE:
			fragment = new StoreListFragment();
			break;
		case POPULAR:
			fragment = new StoreListPopularFragment();
			break;
		default:
			break;
		}
		// A configured replacement must be a StoreListFragment or this cast throws. Unknown
		// positions cache and return null.
		fragments[position] = (StoreListFragment) fragment;
		return fragment;
	}

	public void refresh() {
		for (StoreListFragment f : fragments) {
			// Null slots fail instanceof, so pages that were never built are skipped.
			if (f instanceof DataViewContainer)
				f.refreshDataView();
		}
	}
	
	public void clean() {
		for (StoreListFragment f : fragments) {
			if (f != null)
				f.cleanAdapters();
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence text;
		switch (position) {
		case NEAREST:
			text = activity.getText(R.string.nearest_stores);
			break;
		case FAVORITE:
			text = activity.getText(R.string.favorites);
			break;
		case POPULAR:
			text = activity.getText(R.string.most_popular);
			break;
		default:
			text = "";
		}
		return text;
	}

}
