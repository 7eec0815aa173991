/*
 * Supplies the bonus pager's two pages, the bonus summary and the purchase history, together with
 * their tab titles. Fragments and titles are only filled by init, so init must run before any item
 * is requested; getCount is fixed at two.
 */
package foodie.konto.bonus;

import android.app.Fragment;
import android.support.v13.app.FragmentStatePagerAdapter;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class BonusPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Positions of the two pages in the pager.
	 */
	public static final int SUMMARY = 0;
	public static final int HISTORY = 1;

	final int PAGE_COUNT = 2;
	private List<Fragment> m_fragments;
	private List<CharSequence> m_titles;
	MasterFragmentActivity root;

	public BonusPagerAdapter(MasterFragmentActivity root) {
		super(root.getFragmentManager());
		m_fragments = new ArrayList<Fragment>();
		m_titles = new ArrayList<CharSequence>(2);
		this.root = root;
	}

	public void init() {
		// AppConfig may supply a replacement fragment for this page by name; a null result falls
		// back to the default class.
		Fragment fragment = AppConfig.getClassFragment("bonus.BonusFragment");
		if (fragment == null)
			fragment = new BonusFragment();
		m_fragments.add(fragment);
		fragment = AppConfig.getClassFragment("bonus.PurchaseHistoryFragment");
		if (fragment == null)
			fragment = new PurchaseHistoryFragment();
		m_fragments.add(fragment);
		m_titles.add(root.getText(R.string.bonus)); // Title for left tab
		m_titles.add(root.getText(R.string.purchase_history)); // Title for
																// right tab

	}

	@Override
	public Fragment getItem(int pos) {
		return m_fragments.get(pos);
	}

	@Override
	public CharSequence getPageTitle(int pos) {
		return m_titles.get(pos);
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

}
