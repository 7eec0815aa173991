/*
 * Hosts the bonus section as a two-page ViewPager with a tab strip, fed by BonusPagerAdapter. The
 * page view is inflated once and reused on later onCreateView calls, while the title is set on
 * every call.
 */
package foodie.konto.bonus;

import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;

/**
 * Class which extends the BaseFoodieFragment Creates pager and tabstrip for bonus tab access
 * Init function populates the pager with 2 fragments if not already initialized.
 */
public class BonusPageFragment extends BaseFoodieFragment {

	private BonusPagerAdapter adapter;
	private ViewPager pager;
	private PagerTabStrip pagerTab;
	private View pageView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useActionbar = false;
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (pageView == null) {
			root = (MasterFragmentActivity) getActivity();
			pageView = inflater.inflate(R.layout.profile_page, container, false);
			adapter = new BonusPagerAdapter(root);
			pager = (ViewPager) pageView.findViewById(R.id.profile_pager);
			pagerTab = (PagerTabStrip) pageView.findViewById(R.id.pager_tab_strip);
			pagerTab.setDrawFullUnderline(true);
			pagerTab.setTabIndicatorColorResource(R.color.foodie_green);
			// A limit of count minus one keeps both pages alive, so neither page fragment is torn
			// down when swiping between them.
			pager.setOffscreenPageLimit(adapter.getCount() - 1);
			pager.setAdapter(adapter);
			pager.setCurrentItem(0);
			// Fills the adapter's fragment list. This must happen before the pager lays out and
			// calls getItem, because getCount reports two pages even while the list is empty.
			adapter.init();
		}

		((MasterFragmentActivity) getActivity()).setTitle(R.string.kontobonus);

		return pageView;
	}
}
