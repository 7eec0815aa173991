/*
 * Hosts the settings pages in a ViewPager under a tab strip coloured from configuration. The
 * layout, adapter and pager are built on the first onCreateView, and later calls return the same
 * view. The adapter is attached to the pager first, and init then fills its pages.
 */
package foodie.settings;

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

public class SettingsPagerFragment extends BaseFoodieFragment {

	public static String TAG = "settings";
	
	private ViewPager pager;
	
	SettingsPagerAdapter adapter;
	
    private PagerTabStrip pagerTab;
    
    private View layoutView = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useActionbar = false;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
        // Inflate the layout for this fragment
        if (layoutView == null) {
        // Built only once; later calls reuse the cached view and adapter, so the pages are not
        // recreated.
        layoutView = inflater.inflate(R.layout.profile_page, group, false);
        adapter = new SettingsPagerAdapter(root);
        
        pager = (ViewPager) layoutView.findViewById(R.id.profile_pager);
        pagerTab = (PagerTabStrip) layoutView.findViewById(R.id.pager_tab_strip);
        pagerTab.setDrawFullUnderline(true);
        
        //sets the tab strip color from the configured primary color
        int color =  AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, 
                0, 
                root);
        // 0 serves as both the default and "no colour": if the configured value is 0 and the
        // primary_color preference exists, that string is parsed, and Color.parseColor throws
        // IllegalArgumentException for text it cannot read.
        if (color == 0 && root.getAppPreferences().contains("primary_color")) {
        	color = Color.parseColor(root.getAppPreferences().getString("primary_color", "0"));
        }
        
        // With no colour found, the strip keeps the background from its layout.
        if (color != 0) {
            pagerTab.setBackgroundDrawable(new ColorDrawable(color));
        }
        
        pager.setOffscreenPageLimit(adapter.getCount()-1);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        
        // Fills the pages after the adapter is set; init calls notifyDataSetChanged so the pager
        // picks up the new count.
        adapter.init();
        

        } 
        return layoutView;
           
    }
}
