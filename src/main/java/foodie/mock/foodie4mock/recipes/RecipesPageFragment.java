/*
 * Hosts recipe lists in a ViewPager with a tab strip, using a RecipesPagerAdapter that AppConfig
 * may replace with another class. The view is built once. On the first onCreateView it creates the
 * adapter, colours the tab strip, keeps every page alive, opens on the second page and calls
 * adapter.init. On later calls it only refreshes the adapter. onDestroy calls the adapter's
 * cleanFragmentAdapters.
 */
package foodie.mock.foodie4mock.recipes;

import android.app.Activity;
import android.app.Fragment;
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

public class RecipesPageFragment extends RecipeSearchBaseFragment {
	
	protected ViewPager pager;
	protected RecipesPagerAdapter adapter;
	protected PagerTabStrip pagerTab;
	protected View layout = null;
	/**
	 * Hides the inherited root; this one is set at the start of each onCreateView.
	 */
	private MasterFragmentActivity root;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setHasOptionsMenu(useActionbar);       
    }
	
	/**
	 * Looks for a (Activity, Fragment, ViewPager) constructor on the class that AppConfig
	 * resolves. Any failure in the lookup or construction prints the stack trace and falls back to
	 * RecipesPagerAdapter.
	 */
	public RecipesPagerAdapter getPagerAdapter() {
    	
    Class<?> fragmentClass = AppConfig.loadDynamicClass("recipes.RecipesPagerAdapter");
    Class<?> []cArg = new Class[3]; 
    	cArg[0] = Activity.class;
    	cArg[1] = Fragment.class;
		cArg[2] = ViewPager.class;
    	
    	RecipesPagerAdapter recipePagerAdapter = null;
    	
	    try {
	    	recipePagerAdapter = (RecipesPagerAdapter) fragmentClass
			.getDeclaredConstructor(cArg)
			.newInstance(this.root, this, this.pager);
	    } catch (Exception e){
			e.printStackTrace();
		}   
		    	
		if (recipePagerAdapter == null) {
			recipePagerAdapter = new RecipesPagerAdapter(this.root, this, this.pager);
		}
		
		return recipePagerAdapter;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	root = (MasterFragmentActivity) getActivity();
    	
    	// Initialize fragment if not initialized yet.
    	if (layout == null) {
    		layout = inflater.inflate(R.layout.recipes_page, container, false);
			
	    	// The adapter is created before the pager is looked up, so this.pager is still null
	    	// when it is passed to the adapter constructor the first time.
	    	this.adapter = getPagerAdapter();
	        
	    	this.pager = (ViewPager) layout.findViewById(R.id.recipes_pager);
	    	this.pagerTab = (PagerTabStrip) layout.findViewById(R.id.pager_tab_strip);
	    	pagerTab.setDrawFullUnderline(true);
	    	
	        // The colour comes from AppConfig's primary colour, else from the "primary_color"
	        // preference, else the strip keeps its default. 0 counts as unset, and
	        // Color.parseColor throws on a string it cannot parse.
	        int color = AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, 0, this.root);
	        if (color == 0 && this.root.getAppPreferences().contains("primary_color")) {
				color = Color.parseColor(this.root.getAppPreferences().getString("primary_color", "0"));
			}
	        if (color != 0) {
		    	pagerTab.setBackgroundDrawable(new ColorDrawable(color));
	        }
	    	// A limit of count minus one keeps every page in memory; for example, 3 pages give a
	    	// limit of 2.
	    	pager.setOffscreenPageLimit(adapter.getCount() - 1);
	    	pager.setAdapter(adapter);
	    	// Opens on index 1, the second page.
	    	pager.setCurrentItem(1);
	    	adapter.init();
    	} else {
    		// Refresh
    		if (adapter != null) {
    			adapter.notifyDataSetChanged();
    			adapter.refresh();
    		}
    	}
    	
    	this.root.setTitle(R.string.recipes);
    	this.adapter.notifyDataSetChanged();
		
    	return layout;
    }
    
	@Override
	public void onDestroy() {				
		this.adapter.cleanFragmentAdapters();
		super.onDestroy();	
	}
}
