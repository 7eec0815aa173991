/*
 * Shows the user's favorite products as a pager page. refreshDataView first shows any favorites
 * already cached on the user, then always starts a grouped favorites request through getTask. The
 * task writes the results back into the user before notifying this fragment.
 */
package foodie.mock.foodie4mock.categories;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.List;

public class FavoriteProductsFragment extends SectionProductsFragment {

    /**
     * Sent as the page size, so one request returns up to 300 favorites.
     */
    public static int MAX_FAV_PRODUCTS = 300;

    @Override
    public ProductListTask getTask() throws Exception {
        // These are the arguments shared by all pager pages, so page_size and language are added
        // to that shared Bundle.
        Bundle args = getArguments();
        args.putString("page_size", Integer.toString(MAX_FAV_PRODUCTS));
        String language = root.getCurrentUser().getSelectedStoreCountry();
        // The selected store's country is preferred; an empty value falls back to the saved
        // language preference, and then to the UI language.
        if(language.equals("")) language = root.getPreferences().getString("language",  AppConfig.getInstance().getUILanguage());
        args.putString("language", language);
        task = new FavoriteProductsGroupTask(root, root.getCurrentUser(), args, this);
        if(productsLayout != null){
            // The title filter bar is hidden only when the products layout already exists.
            productsLayout.findViewById(R.id.title_filter_bar).setVisibility(View.GONE);
        }
        return task;
    }

	@Override
	public void onResume() {
		super.onResume();
        // Redraws the visible rows so favorite and cart markers reflect changes made on other
        // screens.
        listView.invalidateViews();
	}

	@Override
	public void refreshDataView() {
		// Without a user there is neither a cache to show nor a user for the task.
		if (user == null) return ;

        List<ProductItem> fav_products = user.getFavoriteProducts();
        if(AppConfig.getInstance().isFunctionEnabled(AppConfig.ALCOHOL_WARNING)){
            showAlcoholWarning(fav_products);
        }
        if (fav_products != null) {
            // The cached list sets the result count before the inherited refresh redraws from it.
            tot_results = fav_products.size();
            super.refreshDataView();
        }
        try {
            // Runs even after showing the cache, so the list is reloaded from the server on each
            // refresh.
            task = getTask();
            task.execute();
        }  catch (Exception e) {
            Log.e("products", "fav task fails");
            Log.e("products", Log.getStackTraceString(e));
        }
	}
	
	@Override
	public CharSequence getViewTitle() {
		return null ;
	}

	@Override
	protected String getFunction() {
		return "/api/entry/favourites";
	}

    @Override
    protected void flurryProductDetailCall() {
        root.agent.logEvent("Products - Product Detail (Favorites)");
    }

    @Override
    protected String getFlurryContext() {
        return "(Favorite)";
    }
}
