/*
 * Adapts the favorite-products list for order editing by supplying an order-edit adapter, detail
 * fragment and search results screen, with the order-editing title. It replaces the options menu
 * with the edit menu and a product search box whose suggestions cover two product types. A
 * submitted search pushes a new search fragment that receives the query under the "searchQuery"
 * argument, and the save-edit item only triggers the activity's back handling.
 */
package foodie.orderediting;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.categories.FavoriteProductsFragment;
import foodie.mock.foodie4mock.categories.ProductSearchSuggestor;
import foodie.mock.foodie4mock.categories.ProductsAdapter;
import foodie.mock.foodie4mock.categories.ProductsSuggestionProvider;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.product.ProductDetailFragment;

import java.util.List;

public class OrderEditFavoriteProductsFragment extends FavoriteProductsFragment {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useActionbar = true;
    		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
    		// called.
    		setHasOptionsMenu(true);
	}
	
	@Override
	protected void updateActionBarTitle(int titleId) {
		// The passed titleId is ignored, so every screen of this list shows the order-editing
		// title.
		root.getActionBar().setTitle(R.string.order_editing);
	}
	
	@Override
	protected ProductsAdapter getProductsAdapter(List<ProductItem> products) {
		return new OrderEditProductsAdapter<ProductItem>(root, R.layout.product_list_item, products, getFlurryContext());
	}

    @Override
    protected ProductDetailFragment getDetailFragment() {
        return new OrderEditProductDetailFragment();
    }
    
    @Override
	public void onSearchSubmit(String query) {
		// Collapsing and unfocusing first keeps the search box from staying open over the pushed
		// results screen.
		menuSearch.collapseActionView();
		searchView.clearFocus();
		root.agent.logEvent("Search - Searched product - ");
		Fragment fragment = new OrderEditSearchProductsFragment();
		Bundle args = new Bundle();
		args.putString("searchQuery", query);
		fragment.setArguments(args);
		root.pushFragment(fragment, "searchproducts");
	}
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items added earlier so only the edit menu's items remain.
		menu.clear();
		inflater.inflate(R.menu.cart_menu_edit, menu);
		menuSearch = menu.findItem(R.id.search);
		searchView = (SearchView)menuSearch.getActionView();
		searchView.setQueryHint(root.getText(R.string.products_search_hint));
		setSearchColor(menuSearch, root, menu);
		setBarResetOnFocus(menuSearch, root, menu);
		expandSearchBar(menuSearch, root, menu);

		ProductItem.ProductType types[] = {ProductItem.ProductType.PT_PRODUCT, ProductItem.ProductType.KT_PRODUCT};
		ProductsSuggestionProvider suggestionsProdisder = new ProductsSuggestionProvider(root, types);
		// Must run after searchView is assigned above, since the suggestor is bound to it.
		suggestor = new ProductSearchSuggestor(root, searchView, this, suggestionsProdisder, false);
		suggestor.init();
	}
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
    	switch(item.getItemId()){
	    	case R.id.cart_save_edit:
	    		// Leaving through back navigation is the whole save action here.
	    		root.onBackPressed();
	    		break;
	    	default:
	    		// Other items refresh the menu and return whatever the superclass reports.
	    		root.invalidateOptionsMenu();
	    		ret = super.onOptionsItemSelected(item);
	    		break;
    	}
    	return ret;
    }
    
    
}
