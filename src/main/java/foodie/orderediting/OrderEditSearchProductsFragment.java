/*
 * Search results page used while editing an order: it hands out the order-edit adapter, detail
 * page and filter page, so every path from a result stays in editing mode. The options menu shows
 * search with PT and KT suggestions and hides the save item. Submitting a new query pushes another
 * OrderEditSearchProductsFragment, so repeated searches stack further results pages.
 */
package foodie.orderediting;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.categories.ProductSearchSuggestor;
import foodie.mock.foodie4mock.categories.ProductsAdapter;
import foodie.mock.foodie4mock.categories.ProductsFilterFragment;
import foodie.mock.foodie4mock.categories.ProductsSuggestionProvider;
import foodie.mock.foodie4mock.categories.SearchProductsFragment;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.product.ProductDetailFragment;

import java.util.List;

public class OrderEditSearchProductsFragment extends SearchProductsFragment {


	@Override
	protected ProductDetailFragment getDetailFragment() {
        // Tapping a result opens the order-edit detail page.
        return new OrderEditProductDetailFragment();
	}


	@Override
	protected ProductsFilterFragment getProductsFilterFragment() {
        // Filtering from the results opens the order-edit filter page.
        return new OrderEditProductsFilterFragment();
	}


	@Override
	protected ProductsAdapter getProductsAdapter(List<ProductItem> products) {
        // Result rows use OrderEditProductsAdapter so cart changes follow the order-edit flow.
        return new OrderEditProductsAdapter<ProductItem>(root, R.layout.product_list_item, products, getFlurryContext());
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments before cart_menu_edit is inflated.
        menu.clear();
        inflater.inflate(R.menu.cart_menu_edit, menu);
        menuSearch = menu.findItem(R.id.search);
        searchView = (SearchView) menuSearch.getActionView();
        searchView.setQueryHint(root.getText(R.string.products_search_hint));
        
        //hide the save action on this page
        MenuItem item = menu.findItem(R.id.cart_save_edit);
        // The save item is hidden here; this relies on cart_menu_edit containing cart_save_edit,
        // or setVisible throws NullPointerException.
        item.setVisible(false);

        //change search keyboard color
        setSearchColor(menuSearch, root, menu);

        //collapse
        this.setBarResetOnFocus(menuSearch, root, menu);

        //expand
        this.expandSearchBar(menuSearch, root, menu);

        //populate suggestionProvider
        ProductItem.ProductType[] types = new ProductItem.ProductType[2];
        // Suggestions cover only these two product types.
        types[0] = ProductItem.ProductType.PT_PRODUCT;
        types[1] = ProductItem.ProductType.KT_PRODUCT;

        ProductsSuggestionProvider provider = new ProductsSuggestionProvider(root, types);
        suggestor = new ProductSearchSuggestor(root, searchView, this, provider, false);
        // Initialised last, after the search view it wraps has been set up.
        suggestor.init();
    }

    @Override
    public void onSearchSubmit(String query) {
        this.menuSearch.collapseActionView();
        // Closes the search field and its keyboard before the new results page is pushed.
        this.searchView.clearFocus();

        root.agent.logEvent("Search - Searched product - ");

        // Each submitted query pushes a fresh results fragment carrying the query under
        // "searchQuery", so repeated searches stack pages.
        Fragment f = new OrderEditSearchProductsFragment();
        Bundle b = new Bundle();
        b.putString("searchQuery", query);
        f.setArguments(b);

        root.pushFragment(f, "searchproducts");
    }

}
