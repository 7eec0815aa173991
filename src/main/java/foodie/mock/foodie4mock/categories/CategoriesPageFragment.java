/*
 * Hosts the products screen as a tabbed pager and keeps its tabs in step with the data loader.
 * onCreate takes the activity's current user and cart, and onCreateView inflates the layout once
 * and builds the pager adapter, which may be a configured subclass. After that, the adapter does
 * the per-tab work. Data loader callbacks received after onResume push cart changes into the tabs
 * and recolor the tab strip when the store is known. onDestroy asks the adapter to clean up its
 * fragments.
 */
package foodie.mock.foodie4mock.categories;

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
import foodie.mock.foodie4mock.InitDataLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.User;

import java.util.List;

public class CategoriesPageFragment extends ProductSearchBaseFragment implements InitDataLoader.DataListener
{
	protected MasterFragmentActivity root;
	protected ViewPager pager;
	protected View layout = null;
	protected CategoryPagerAdapter adapter;
	protected PagerTabStrip pagerTab;
	protected User user;
	protected Cart cart;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The options menu is only enabled when the inherited useActionbar flag is set.
		setHasOptionsMenu(useActionbar);
		root = (MasterFragmentActivity)getActivity();
		user = root.getCurrentUser();
		// Without a signed-in user the cart stays null until onCartReady delivers one.
		if (user != null)
			cart = user.getCart();
	}

	public void updateTabColor()
	{
		// A result of 0 is treated as "no color configured", which is what triggers the preference
		// fallback below.
		int color = AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, 0, root);
		// Fall back to the primary color stored in the preferences
		if (color == 0 && root.getAppPreferences().contains("primary_color"))
		{
			color = Color.parseColor(root.getAppPreferences().getString("primary_color", "0"));
		}
		
		// If neither source yields a color, the strip keeps its layout-defined background.
		if (color != 0)
			pagerTab.setBackgroundDrawable(new ColorDrawable(color));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// layout = null, when this fragment is first time attached to a container
		if (layout == null)
		{
			// The inflated layout is kept in a field, so returning to this fragment reuses the
			// same view tree and existing pages instead of rebuilding them.
			layout = inflater.inflate(R.layout.categories_page, container, false);
			
			pager = (ViewPager) layout.findViewById(R.id.categories_pager);
			adapter = getPagerAdapter();

	        pagerTab = (PagerTabStrip) layout.findViewById(R.id.pager_tab_strip);
	        pagerTab.setDrawFullUnderline(true);
			// A limit of count minus one keeps every page alive; with the default 4 pages the
			// limit is 3.
			pager.setOffscreenPageLimit(adapter.getCount() - 1);
			pager.setAdapter(adapter);
			pager.setCurrentItem(0);

			// init fills the page list, wires the product pages to the adapter and registers it
			// with the activity.
			adapter.init();
		}
		else
		{
			// On a re-created view the existing pages only reload their data.
			if (adapter != null)
				adapter.refresh();
		}
		updateTabColor();

		updateActionBarTitle(R.string.products);

		return layout;
	}
	
	protected void updateActionBarTitle(int titleId) {
		root.setTitle(titleId);
	}
	
	protected CategoryPagerAdapter getPagerAdapter() {
		// The adapter class is looked up by name, so a configured subclass can replace the default
		// pages.
		Class<?> adapter_class = foodie.config.AppConfig.loadDynamicClass("categories.CategoryPagerAdapter");
		Class<?>[] cArg = new Class[3];
		cArg[0] = Activity.class; cArg[1] = Fragment.class; cArg[2] = ViewPager.class;
		CategoryPagerAdapter cpa = null;
		try {
			// The subclass must declare an (Activity, Fragment, ViewPager) constructor; any
			// failure, including a null class, is swallowed and the default adapter is used.
			cpa = (CategoryPagerAdapter) adapter_class.getDeclaredConstructor(cArg).newInstance(root, this, pager);
		}
		catch (Exception e) {

		}
		if (cpa == null)
			cpa = new foodie.mock.foodie4mock.categories.CategoryPagerAdapter(root, this, pager);
		return cpa;
	}

	@Override
	public void onReady(User user) {}

	@Override
	public void onNetworkFailed() {}

	/**
	 * The new cart reaches every product page before the refresh, so redrawn rows show current
	 * cart state.
	 */
	@Override
	public void onCartReady(Cart cart) {
		if (adapter != null) {
			adapter.setCart(cart);
			adapter.refresh();
		}
	}

	@Override
	public void onStoreReady(StoreItem store) {
		updateTabColor();
	}

	@Override
	public void onProfileReady(User user) {}

	@Override
	public void onSessionAvailable(String session_key, User user) {}

	@Override
	public void onStoreListReady(List<StoreItem> storeList) {}

	@Override
	public void onResume() {
		super.onResume();
		// Registration happens on every resume, so updates reach this fragment only while a data
		// loader exists.
		if (root.getDataLoader() != null)
			root.getDataLoader().addListener(this);
	}
	
	@Override
	public void onDestroy() {
		adapter.cleanFragmentAdapters();
		super.onDestroy();
	}
}
