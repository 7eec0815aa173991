/*
 * Hosts the checkout pages in a view pager whose title strip is tinted with the app's primary
 * color. The layout and adapter are built once and kept in fields, so later onCreateView calls
 * reuse the same view. For a reservation the fragment first makes sure the user's selected store
 * is the reserved one, fetching it with a StoreTask when it differs; onQueryComplete then moves to
 * the first page. Otherwise it opens the first page directly, and onDestroy lets the adapter clean
 * up.
 */
package foodie.mock.foodie4mock.checkout;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerTitleStrip;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.store.StoreListener;
import foodie.mock.foodie4mock.store.StoreTask;

public class CheckoutMainFragment extends BaseFoodieFragment implements StoreListener
{
	PagerTitleStrip pagerTitle;
	protected StoreTask task;
	
	public static String TAG = "checkout_main";
	
	private FoodieViewPager pager;

	private View layout = null;

	private CheckoutPagerAdapter adapter = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		useActionbar = false;
		setHasOptionsMenu(true);
	}

	public void updateTabColor() {

		// A color of 0 means none is configured; the saved "primary_color" preference string, such
		// as "#FF0000", is the fallback. With no color the strip keeps its default background.
		int color = AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, 0, root);
		if (color == 0 && root.getAppPreferences().contains("primary_color")) {
			String hex = root.getAppPreferences().getString("primary_color", "0");
			color = Color.parseColor(hex);
		}
		if (color != 0) {
			pagerTitle.setBackgroundDrawable(new ColorDrawable(color));
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved)
	{
		// Inflating only when layout is null keeps the pager, the adapter and their pages across
		// view re-creation.
		if (layout == null)
		{
			layout = inflater.inflate(fi.foodie.Foodie.R.layout.checkout_page, group, false);
			
			pager = (FoodieViewPager) layout.findViewById(fi.foodie.Foodie.R.id.checkout_pager);
			adapter = new CheckoutPagerAdapter(root, pager, this);
			
			pagerTitle = (PagerTitleStrip)  layout.findViewById(fi.foodie.Foodie.R.id.pager_title_strip);

			pagerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			pagerTitle.setTextSpacing(40);
			updateTabColor();

			// A limit of the page count minus one keeps every page alive once created; four pages
			// give a limit of three.
			pager.setOffscreenPageLimit(adapter.getCount() - 1);
			pager.setAdapter(adapter);
			if (root.isReservation()) {
				setupStore();
			}
			else
			{
				pager.setCurrentItem(0);
			}

			// init_state runs after the adapter is attached and the starting page is chosen.
			adapter.init_state();
		}
		root.setTitle(fi.foodie.Foodie.R.string.order);
		return layout;
	}
	
	private void setupStore() {
		// First we set the correct store
        if (root.getCurrentUser().getSelectedStore().getGuid().equals(root.getReservation().storeGuId)) {
        	pager.setCurrentItem(0);
        	return;
        }
        
        String store_guid = root.getReservation().storeGuId;
        
		Bundle params = new Bundle();
        String func = "/api/store";
		params.putString("guid", store_guid);
		try {
			// StoreTask reports back to onQueryComplete; exceptions from building or starting it
			// are swallowed, leaving the pager on its current page.
			task = new StoreTask(root, func, params, this);
			task.execute();
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onDestroy()
	{
		if (adapter != null)
			adapter.clean();
		super.onDestroy();
	}

	@Override
	public void onQueryStart(boolean startingTask) {}
	
	@Override
	public void onQueryComplete(boolean success, StoreItem store) 
	{
		// On success, the fetched store becomes the user's selected store before the pager moves to
		// the first page.
		if (success)
			root.getCurrentUser().setSelectedStore(store, root);
        // Runs even on failure, so the pager always reaches the first page while the user's store
        // stays unchanged.
        pager.setCurrentItem(0);
	}
}
