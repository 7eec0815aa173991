/*
 * Supplies the three order history tabs to a ViewPager, with the constants naming their indexes.
 * The fragment and title lists stay empty until init fills them in index order, so getItem and
 * getPageTitle throw IndexOutOfBoundsException if called earlier, while getCount always reports 3.
 * init also registers the adapter with the activity and as the controller of each
 * OrderHistoryFragment tab, which lets one tab trigger refreshDataFromServer across all of them.
 * refresh and cleanFragmentAdapters likewise forward to every matching tab.
 */
package foodie.orderhistory;

import android.app.Activity;
import android.app.Fragment;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.util.DataViewContainer;

import java.util.ArrayList;
import java.util.List;

public class OrderHistoryPagerAdapter extends FragmentStatePagerAdapter {

	final int PAGE_COUNT = 3;

	private List<Fragment> m_fragments;
	private List<CharSequence> m_titles;
	private Activity activity;

	public final static int ONGOING = 0;
	public final static int COMPLETED = 1;
	public final static int CANCELLED = 2;

	public OrderHistoryPagerAdapter(Activity act, Fragment f, ViewPager pager) {
		// Pages come from the activity's framework FragmentManager, matching the
		// android.app.Fragment pages.
		super(act.getFragmentManager());
		m_fragments = new ArrayList<Fragment>(PAGE_COUNT);
		m_titles = new ArrayList<CharSequence>(PAGE_COUNT);
		activity = act;

	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	public void init() {
		Fragment containerFRagment;

		// Each page is built with the action bar disabled. The order of the adds must match
		// ONGOING, COMPLETED and CANCELLED.
		containerFRagment = new OrderHistoryFragment();
		((BaseFoodieFragment) containerFRagment).useActionBar(false);
		m_fragments.add(containerFRagment);
		m_titles.add(activity.getText(R.string.orderhistory_ongoing));

		containerFRagment = new CompletedOrdersListFragment();
		((BaseFoodieFragment) containerFRagment).useActionBar(false);
		m_fragments.add(containerFRagment);
		m_titles.add(activity.getText(R.string.orderhistory_completed));

		containerFRagment = new CancelledOrdersListFragment();
		((BaseFoodieFragment) containerFRagment).useActionBar(false);
		m_fragments.add(containerFRagment);
		m_titles.add(activity.getText(R.string.orderhistory_cancelled));

		for (Fragment f : m_fragments) {
			// Only pages that are OrderHistoryFragment instances receive the controller used after
			// a cancel.
			if (f instanceof OrderHistoryFragment) {
				((OrderHistoryFragment) f).setController(this);
			}
		}

		MasterFragmentActivity root = (MasterFragmentActivity) activity;
		root.setOrderHistoryPagerAdapter(this);
	}

	@Override
	public Fragment getItem(int position) {
		return m_fragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return m_titles.get(position);
	}

	public void refresh() {
		for (Fragment f : m_fragments) {
			// Redraws data already held without making new requests.
			if (f instanceof DataViewContainer) {
				((DataViewContainer) f).refreshDataView();
			}
		}
	}

	public void refreshDataFromServer() {
		for (Fragment f : m_fragments) {
			if (f instanceof OrderHistoryFragment) {
				((OrderHistoryFragment) f).refreshDataFromServer();
			}
		}
	}

	public void cleanFragmentAdapters() {
		for (Fragment f : m_fragments) {
			if (f instanceof OrderHistoryFragment) {
				((OrderHistoryFragment) f).cleanAdapters();
			}
		}
	}

}
