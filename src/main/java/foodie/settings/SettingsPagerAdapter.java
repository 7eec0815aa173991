/*
 * Supplies the settings pager with its pages and tab titles, which init builds from AppConfig's
 * function switches. getItem, getCount and getPageTitle only read the lists and count that init
 * fills, so init must run before items or titles are requested, and mtitles is null until then.
 * With language or country change enabled there are two pages, the language page and then the
 * terms page; otherwise there is only the terms page. AppConfig.getClassFragment can supply a
 * replacement class for either page.
 */
package foodie.settings;

import android.app.Fragment;
import android.support.v13.app.FragmentStatePagerAdapter;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.help.TermsFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsPagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * Zero until init sets it to 1 or 2; this is the page count the pager sees.
	 */
	int PAGE_COUNT;

    private List<Fragment> mfragments = new ArrayList<Fragment>();
    private List<CharSequence> mtitles;

    MasterFragmentActivity root;
    
    public SettingsPagerAdapter(MasterFragmentActivity root) {
        // Uses the activity's platform fragment manager, matching the android.app.Fragment pages.
        super(root.getFragmentManager());
        this.root = root;
    }

    @Override
    public Fragment getItem(final int pos) {
        return mfragments.get(pos);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    public void init() {

    	/*
    	 * Language/country page only if language or country change is enabled
    	 */
    	
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.LANGUAGE_CHANGE) ||
        		AppConfig.getInstance().isFunctionEnabled(AppConfig.COUNTRY_CHANGE)) {

    		PAGE_COUNT = 2;
    		notifyDataSetChanged();
            mtitles = new ArrayList<CharSequence>(PAGE_COUNT);

            // A fragment configured for this key takes precedence; null falls back to the built-in
            // language fragment.
            Fragment fragment = AppConfig.getClassFragment("settings.SettingsLanguageFragment");
            if (fragment == null) 
            	fragment = new SettingsLanguageFragment();
            mfragments.add(fragment);
            
            
            String lang = root.getString(R.string.language);
            String count = root.getString(R.string.country);
            
            // The title depends on which switches are on; with both on, the language and country
            // strings are joined with a slash.
            if (AppConfig.getInstance().isFunctionEnabled(AppConfig.LANGUAGE_CHANGE) &&
            		AppConfig.getInstance().isFunctionEnabled(AppConfig.COUNTRY_CHANGE)) {
                    	mtitles.add(lang + "/"+ count);
            }
            else if (AppConfig.getInstance().isFunctionEnabled(AppConfig.LANGUAGE_CHANGE)) {
                    	mtitles.add(lang);
            }
            else if (AppConfig.getInstance().isFunctionEnabled(AppConfig.COUNTRY_CHANGE)) {
            			mtitles.add(count);
            }
    	}
    	else {
    		PAGE_COUNT = 1;
    		notifyDataSetChanged();
            mtitles = new ArrayList<CharSequence>(PAGE_COUNT);
    	}
    	
    	
        // The terms page is added last in both branches, so its index is PAGE_COUNT - 1.
        Fragment fragment = AppConfig.getClassFragment("help.TermsFragment");
        if (fragment == null) 
        	fragment = new TermsFragment();
        mfragments.add(fragment);
        mtitles.add(root.getString(R.string.about));
    }  

    @Override
    public CharSequence getPageTitle(final int pos) {
        return mtitles.get(pos);
    }
    
}
