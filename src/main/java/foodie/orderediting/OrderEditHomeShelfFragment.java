/*
 * Home-shelf product list used while editing an order: it keeps the inherited shelf behaviour but
 * hands out order-edit versions of the list adapter and detail page, so adding and changing
 * amounts from here goes through the order-edit flow. The options menu is rebuilt from
 * cart_menu_edit with a search view whose suggestions cover the PT and KT product types.
 * Submitting a search pushes an OrderEditSearchProductsFragment, and the save item ends editing
 * through the activity's back handling.
 */
package foodie.orderediting;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.categories.HomeShelfFragment;
import foodie.mock.foodie4mock.categories.ProductSearchSuggestor;
import foodie.mock.foodie4mock.categories.ProductsAdapter;
import foodie.mock.foodie4mock.categories.ProductsSuggestionProvider;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.product.ProductDetailFragment;

import java.util.List;

public class OrderEditHomeShelfFragment extends HomeShelfFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without setHasOptionsMenu(true) the framework never calls onCreateOptionsMenu below, so
        // neither the edit menu nor search would appear on this page.
        useActionbar = true;
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items contributed by other fragments, so only cart_menu_edit is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.cart_menu_edit, menu);
        menuSearch = menu.findItem(R.id.search);
        searchView = (SearchView) menuSearch.getActionView();
        searchView.setQueryHint(root.getText(R.string.products_search_hint));

        //change search keyboard color
        setSearchColor(menuSearch, root, menu);

        //collapse
        this.setBarResetOnFocus(menuSearch, root, menu);

        //expand
        this.expandSearchBar(menuSearch, root, menu);

        //populate suggestionProvider
        ProductItem.ProductType[] types = new ProductItem.ProductType[2];
        // Suggestions are limited to these two product types, matching the "PT,KT" entry type the
        // pager passes to its list pages.
        types[0] = ProductItem.ProductType.PT_PRODUCT;
        types[1] = ProductItem.ProductType.KT_PRODUCT;

        ProductsSuggestionProvider provider = new ProductsSuggestionProvider(root, types);
        // The suggestor needs the searchView assigned above, so it must be built after the action
        // view is fetched, and init() runs last.
        suggestor = new ProductSearchSuggestor(root, searchView, this, provider, false);
        suggestor.init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Save closes the editing screen by delegating to the activity's back press; returning
            // true marks the item as handled.
            case R.id.cart_save_edit:
                // finish editing
                root.onBackPressed();
                result = true;
                break;
            default:
                // Any other item rebuilds the options menu and is then passed to the inherited
                // handler, whose answer becomes the result.
                root.invalidateOptionsMenu();
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void updateActionBarTitle(int id) {
        // The id argument is ignored, so the title stays the order-editing one whatever shelf is
        // shown.
        root.getActionBar().setTitle(R.string.order_editing);
    }

    @Override
    protected ProductsAdapter getProductsAdapter(List<ProductItem> products) {
        // Rows built here use OrderEditProductsAdapter, so the amount dialog and quick add on this
        // list go through the order-edit versions.
        return new OrderEditProductsAdapter<ProductItem>(root, R.layout.product_list_item, products, getFlurryContext());
    }

    @Override
    protected ProductDetailFragment getDetailFragment() {
        return new OrderEditProductDetailFragment();
    }

    @Override
    public void onSearchSubmit(String query) {
        // Collapsing and clearing focus first closes the search field and its keyboard before the
        // results screen is pushed.
        this.menuSearch.collapseActionView();
        this.searchView.clearFocus();

        root.agent.logEvent("Search - Searched product - ");

        Fragment f = new OrderEditSearchProductsFragment();
        Bundle b = new Bundle();
        // The query travels to the results fragment under the "searchQuery" argument key.
        b.putString("searchQuery", query);
        f.setArguments(b);

        root.pushFragment(f, "searchproducts");
    }

}
