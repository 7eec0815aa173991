/*
 * Shows the registration screen as a four-page ViewPager whose page fragments and form data are
 * owned by a RegisterPagerAdapter. The view, pager and adapter are built on the first onCreateView
 * call and then kept in fields, so later calls reuse them and only set the screen title again.
 */
package foodie.mock.foodie4mock.register;

import android.os.Bundle;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;

public class RegisterFragmentEe extends BaseFoodieFragment {
	/**
	 * Cached root view; a non-null value means the pager and adapter already exist and must not be
	 * rebuilt.
	 */
	private View layout = null;
	private MasterFragmentActivity activity;
	private RegisterPagerAdapter adapter;
	private ViewPager pager;

	/* Fragment creation */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useActionbar = false;
		
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saved) {
		if (layout == null) {
			activity = (MasterFragmentActivity)getActivity();
			
			layout = inflater.inflate(R.layout.register_page, container, false);
		
			pager = (ViewPager)layout.findViewById(R.id.profile_pager);
			
			// The adapter constructor attaches its own page-change listener to this pager and
			// creates all four page fragments.
			adapter = new RegisterPagerAdapter(activity, pager);
			
			PagerTitleStrip pagerTitle = (PagerTitleStrip)layout.findViewById(R.id.pager_title_strip);
			
			pagerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			pagerTitle.setTextSpacing(40);
		
			// With four pages this gives a limit of 3, so every page stays resident whichever page
			// is current.
			pager.setOffscreenPageLimit(adapter.getCount() - 1);
			pager.setAdapter(adapter);
			pager.setCurrentItem(0);
		}
			
		((MasterFragmentActivity) getActivity()).setTitle(R.string.register_header);
		return layout;
	}
}
