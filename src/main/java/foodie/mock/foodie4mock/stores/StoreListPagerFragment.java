/*
 * Hosts the stores screen: a ViewPager with a tab strip whose pages come from
 * StoreListPagerAdapter. The inflated layout is kept in a field. The first onCreateView builds the
 * pager, and later calls reuse that layout and only refresh the adapter's fragments. The adapter
 * class can be replaced through AppConfig. The tab colour comes from AppConfig or the app
 * preferences. onDestroy clears the fragments' adapters.
 */
package foodie.mock.foodie4mock.stores;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.util.SearchSuggestor;

public class StoreListPagerFragment extends StoreSearchBaseFragment implements
		SearchSuggestor.OnSearchListener {
	public StoreListPagerAdapter adapter;
	protected ViewPager pager;
	protected PagerTabStrip pagerTab;
	protected MasterFragmentActivity root;
	protected View layout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(useActionbar);
	}

	/**
	 * Looks up an Activity-taking constructor on the configured class. Any failure, including a
	 * null class or a missing constructor, is caught and the default adapter is used. root must
	 * already be set, which onCreateView does first.
	 */
	protected StoreListPagerAdapter getPagerAdapter() {
		Class<?> pager = AppConfig.loadDynamicClass("stores.StoreListPagerAdapter");
		Class<?> cArg[] = { Activity.class };
		StoreListPagerAdapter fragmentPagerAdapter = null;
		try {
			fragmentPagerAdapter = (StoreListPagerAdapter) pager
					.getDeclaredConstructor(cArg).newInstance(root);
		} catch (Exception e) {
			// Ignore
		}
		if (fragmentPagerAdapter == null)
			fragmentPagerAdapter = new StoreListPagerAdapter(root);
		return fragmentPagerAdapter;
	}

	public void updateTabColor() {
		// 0 means no colour is configured. The fallback parses the "primary_color" preference
		// string only when that key exists. If both give 0, the strip keeps its layout background.
		int color = AppConfig.getInstance().getAppColor(
				AppConfig.PRIMARY_COLOR, 0, root);
		if (color == 0
				&& root.getAppPreferences().contains("primary_color"))
			color = Color.parseColor(root.getAppPreferences().getString(
					"primary_color", "0"));
		if (color != 0)
			pagerTab.setBackgroundDrawable(new ColorDrawable(color));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = (MasterFragmentActivity) getActivity();
		// Keeping the layout lets the pager and its cached fragments survive view recreation
		// instead of being rebuilt.
		if (layout == null) {
			layout = inflater.inflate(R.layout.stores_pager, container, false);
			adapter = getPagerAdapter();

			pager = (ViewPager) layout.findViewById(R.id.stores_pager);
			pagerTab = (PagerTabStrip) layout
					.findViewById(R.id.pager_tab_strip);
			pagerTab.setDrawFullUnderline(true);
			updateTabColor();
			// count minus one keeps every page alive: 3 pages give a limit of 2, and 2 pages give
			// a limit of 1.
			pager.setOffscreenPageLimit(adapter.getCount() - 1);
			pager.setAdapter(adapter);
			// Position 1 is FAVORITE, so the screen opens on that tab rather than nearest.
			pager.setCurrentItem(1);
		} else {
			if (adapter != null)
				adapter.refresh();
		}
		root.setTitle(R.string.stores);
		return layout;

	}

	@Override
	public void onDestroy() {
		// Adapters are cleaned before the base teardown runs.
		if (adapter != null) adapter.clean();
		super.onDestroy();
	}
}
