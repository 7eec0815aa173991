/*
 * Product category browser used while editing an order: it keeps the inherited category behaviour
 * but opens an order-edit filter page, so drilling into a category stays in the editing flow. The
 * title is fixed to the order-editing text, and the options menu is rebuilt from cart_menu_edit
 * with a search view suggesting PT and KT products. Submitting a search pushes an
 * OrderEditSearchProductsFragment; the save item ends editing through back navigation.
 */
package foodie.orderediting;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.categories.ProductCategoriesFragment;
import foodie.mock.foodie4mock.categories.ProductSearchSuggestor;
import foodie.mock.foodie4mock.categories.ProductsFilterFragment;
import foodie.mock.foodie4mock.categories.ProductsSuggestionProvider;
import foodie.mock.foodie4mock.models.ProductItem;

public class OrderEditProductCategoriesFragment extends ProductCategoriesFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        useActionbar = true;
        // Needed so the framework calls onCreateOptionsMenu and the edit menu with search appears.
        setHasOptionsMenu(true);
    }

    @Override
    protected void updateActionBarTitle(CharSequence title) {
        // The passed title is ignored; this page always shows the order-editing title.
        root.getActionBar().setTitle(R.string.order_editing);
    }

    @Override
    protected ProductsFilterFragment getProductsFilterFragment() {
        // Choosing a category opens the order-edit filter page, which itself uses the order-edit
        // adapter and detail page.
        return new OrderEditProductsFilterFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments so only cart_menu_edit remains.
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
        // Suggestions cover only these two product types.
        types[0] = ProductItem.ProductType.PT_PRODUCT;
        types[1] = ProductItem.ProductType.KT_PRODUCT;

        ProductsSuggestionProvider provider = new ProductsSuggestionProvider(root, types);
        suggestor = new ProductSearchSuggestor(root, searchView, this, provider, false);
        // init() runs after searchView is set, since the suggestor was built around it.
        suggestor.init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Save closes the screen through the activity's back press and returns true as
            // handled.
            case R.id.cart_save_edit:
                // finish editing

                root.onBackPressed();
                result = true;
                break;
            default:
                // Other items rebuild the menu and defer to the inherited handler for the result.
                root.invalidateOptionsMenu();
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onSearchSubmit(String query) {
        // Closes the search field and its keyboard before the results page is shown.
        this.menuSearch.collapseActionView();
        this.searchView.clearFocus();

        root.agent.logEvent("Search - Searched product - ");
        Fragment f = new OrderEditSearchProductsFragment();
        Bundle b = new Bundle();
        // The results fragment receives the query under the "searchQuery" key.
        b.putString("searchQuery", query);
        f.setArguments(b);
        root.pushFragment(f, "searchproducts");
    }
}
