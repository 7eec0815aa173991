/*
 * Supplies the four profile pages and their tab titles by fixed position, and creates a fresh
 * fragment whenever the pager asks for one. The constants double as page positions and must stay
 * in the range 0 to PAGE_COUNT - 1.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.app.Fragment;
import android.support.v13.app.FragmentStatePagerAdapter;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;

public class ProfilePagerAdapter extends FragmentStatePagerAdapter {
	public static final int ACCOUNT = 0;
	public static final int PREFERENCES = 1;
	public static final int DELIVERY_ADDRESS = 2;
	public static final int FAMILY = 3;
	
	final int PAGE_COUNT = 4;
	protected Activity activity;
	ProfileFragment profileFragment;
	public ProfilePagerAdapter(Activity a) {
		super(a.getFragmentManager());
		activity = a;
	}
	public void setProfileRef(ProfileFragment prof){
		profileFragment = prof;
	}



	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;

		switch (position) {
		case ACCOUNT:

		    	// A configured replacement class takes precedence for the account page, and the
		    	// built-in page is used when none is returned.
		    	fragment = AppConfig.getClassFragment("profile.ProfileAccountFragment");
		    	if(fragment == null)
		        	fragment = new ProfileAccountFragment();
			
			break;
		case PREFERENCES:
			fragment = new ProfilePreferenceFragment();
			break;
		case DELIVERY_ADDRESS:
			fragment = new ProfileDeliveryFragment();
			((ProfileDeliveryFragment)fragment).setProfileFragmentRef(profileFragment);
			break;
		 case FAMILY: 
			 fragment = new ProfileFamilySharingFragment();
			 break;	
		}

		// A position outside 0 to 3 returns null.
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions outside 0 to 3 get an empty title.
		CharSequence pageTitle = "";
		
		switch(position)
		{
		case ACCOUNT:
			pageTitle = activity.getText(R.string.account);
			break;
		case PREFERENCES:
			pageTitle = activity.getText(R.string.dietary_habits);
			break;
		case DELIVERY_ADDRESS:
			pageTitle = activity.getText(R.string.home_delivery);
			break;	
		case FAMILY:
			pageTitle = activity.getText(R.string.family);
		}
		return pageTitle;
	}

}
