/*
 * Sets up a fixed four-page profile pager. The position constants set the page order, and both
 * getItem and getPageTitle switch on those same constants. getItem builds a new fragment on each
 * call. A position outside 0 to 3 gives null from getItem and an empty title from getPageTitle.
 */
package konto.profile;

import android.app.Activity;
import android.app.Fragment;

import ee.lordalio.eprisma.R;

import foodie.mock.foodie4mock.profile.ProfileAddressFragment;
import foodie.mock.foodie4mock.profile.ProfileDeliveryFragment;
import foodie.mock.foodie4mock.profile.ProfileFamilyFragment;

public class ProfilePagerAdapter extends foodie.mock.foodie4mock.profile.ProfilePagerAdapter {
	/**
	 * Each index is the previous one plus one, so the pages are numbered 0 to 3 and FAMILY_EE is
	 * 3.
	 */
	public static final int ACCOUNT_EE = 0;
	public static final int ADDRESS_EE = ACCOUNT_EE + 1;
	public static final int DELIVERY_ADDRESS_EE = ADDRESS_EE + 1;
	public static final int FAMILY_EE = DELIVERY_ADDRESS_EE + 1;
	/**
	 * This count must equal the number of cases in getItem, or the pager asks for positions that
	 * have no fragment.
	 */
	public final int PAGE_COUNT_EE = 4;
	
	public ProfilePagerAdapter(Activity activity) {
		super(activity);
	}
	
	@Override
	public int getCount() {
		return PAGE_COUNT_EE;
	}
	
	@Override
    public Fragment getItem(int position) {
		Fragment fragment = null;
		switch(position){
			case ACCOUNT_EE:
				fragment = new ProfileAccountFragment();
				break;
			case ADDRESS_EE:
				fragment = new ProfileAddressFragment();
				break;
			case DELIVERY_ADDRESS_EE:
				fragment = new ProfileDeliveryFragment();
				break;
			case FAMILY_EE:
				fragment = new ProfileFamilyFragment();
				break;
		}
		return fragment;
    }
	
	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence text = "";
		switch(position){
		case ACCOUNT_EE:
			text = activity.getText(R.string.account);
			break;
		case ADDRESS_EE:
			text = activity.getText(R.string.address_title);
			break;
		case DELIVERY_ADDRESS_EE:
			text = activity.getText(fi.foodie.Foodie.R.string.delivery_address);
			break;
		case FAMILY_EE:
			text = activity.getText(R.string.family);
			break;
		}
		return text;
	}
}
