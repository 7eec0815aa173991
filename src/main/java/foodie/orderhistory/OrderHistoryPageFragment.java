/*
 * Hosts the order history screen as a pager of order list tabs. onCreateView builds the layout and
 * pager adapter only once, colors the tab strip, attaches the adapter and then calls its init,
 * which creates the tab fragments. On later view creation it only asks the adapter to redraw the
 * existing tabs. onDestroy releases the tabs' image loaders through the adapter.
 */
package foodie.orderhistory;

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
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;

public class OrderHistoryPageFragment extends BaseFoodieFragment {

	protected OrderHistoryPagerAdapter adapter;
	protected ViewPager pager;
	protected PagerTabStrip pagerTab;
	protected View layout = null;

	private MasterFragmentActivity root;
	protected boolean pollingStatus = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.useActionbar = false;
		setHasOptionsMenu(true);
	}
	
	public OrderHistoryPagerAdapter getPagerAdapter() {
		return new OrderHistoryPagerAdapter(root, this, pager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle saved) {
		// root is refreshed on every view creation and must be set before getPagerAdapter uses it.
		root = (MasterFragmentActivity) this.getActivity();
		if (layout == null) {
			layout = inflater.inflate(R.layout.orderhistory_page, group,
					false);

			adapter = getPagerAdapter();
			pager = (ViewPager) layout.findViewById(R.id.orderhistory_pager);

			pagerTab = (PagerTabStrip) layout
					.findViewById(R.id.pager_tab_strip);
			pagerTab.setDrawFullUnderline(true);
			int color = AppConfig.getInstance().getAppColor(
					AppConfig.PRIMARY_COLOR, 0, root);
			// A configured color of 0 counts as unset, so the stored primary_color preference is
			// tried next. If both give 0, the strip keeps its layout background.
			if (color == 0 && root.getAppPreferences().contains("primary_color")) {
				color = Color.parseColor(root.getAppPreferences().getString(
						"primary_color", "0"));
			}
			if (color != 0) {
				pagerTab.setBackgroundDrawable(new ColorDrawable(color));
			}

			// With three pages the limit is 2, so every tab stays loaded while the user switches
			// between them.
			pager.setOffscreenPageLimit(adapter.getCount() - 1);
			pager.setAdapter(adapter);
			pager.setCurrentItem(0);
			// getItem reads the list that init fills, so init must run before the pager asks for
			// its pages.
			adapter.init();

		} else {
			if (adapter != null)
				adapter.refresh();
		}

		// Update title bar
		root.setTitle(R.string.orderhistory);
		
		return layout;

	}
	

	// ----------------------------------------------------------------------
	// Shutdown code.
	// ----------------------------------------------------------------------

	@Override
	public void onDestroy() {
		if (adapter != null)
			adapter.cleanFragmentAdapters();
		super.onDestroy();
	}

	// ----------------------------------------------------------------------
	// Events.
	// ----------------------------------------------------------------------

	@Override
	public void onPause() {
		super.onPause();

		// True while paused and false while resumed.
		this.pollingStatus = true;

	}

	@Override
	public void onResume() {
		super.onResume();
		
		this.pollingStatus = false;
	}

}
