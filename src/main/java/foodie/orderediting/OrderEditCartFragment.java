package foodie.orderediting;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.cart.CartFragment;
import foodie.mock.foodie4mock.cart.CartRowAdapter;
import foodie.mock.foodie4mock.categories.ProductSearchSuggestor;
import foodie.mock.foodie4mock.categories.ProductsSuggestionProvider;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.ProductItem;

/**
 * Cart page of order editing: the shopping list screen showing the products of the order being
 * edited. The edit cart lives only on the device until editing finishes, so nothing is fetched or
 * polled from the shopping list API, and amount changes go through OrderEditAmountSelectorDialog.
 */
public class OrderEditCartFragment extends CartFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, group, savedInstanceState);
		renderView();
		root.getActionBar().setTitle(R.string.order_editing);
		return view;
	}

	@Override
	public void renderView() {
		refreshCartUi();
	}

	@Override
	public void onCartReady(Cart cart) {
		// The shopping list has loaded; this page keeps showing the order.
		renderView();
	}

	@Override
	public void refreshCart() {
		refreshCartUi();
	}

	/**
	 * Rows without swipe actions (they would go to the shopping list API); tapping a row opens its
	 * controls, whose amount dialog edits the order.
	 */
	@Override
	protected CartRowAdapter getCartRowAdapter(int index) {
		return new CartRowAdapter(root, R.layout.cart_row, cartLists.get(index), false) {
			@Override
			public void setCart(Cart cart) {
				super.setCart(cart);
				selector = new OrderEditAmountSelectorDialog(root, cart, true);
			}
		};
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.cart_menu_edit, menu);
		menuSearch = menu.findItem(R.id.search);
		searchView = (SearchView) menuSearch.getActionView();
		searchView.setQueryHint(root.getText(R.string.products_search_hint));
		setSearchColor(menuSearch, root, menu);
		setBarResetOnFocus(menuSearch, root, menu);
		expandSearchBar(menuSearch, root, menu);

		ProductItem.ProductType types[] = {ProductItem.ProductType.PT_PRODUCT, ProductItem.ProductType.KT_PRODUCT};
		ProductsSuggestionProvider provider = new ProductsSuggestionProvider(root, types);
		suggestor = new ProductSearchSuggestor(root, searchView, this, provider, false);
		suggestor.init();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.cart_save_edit) {
			// finish editing
			root.onBackPressed();
			return true;
		}
		root.invalidateOptionsMenu();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSearchSubmit(String query) {
		menuSearch.collapseActionView();
		searchView.clearFocus();
		root.agent.logEvent("Search - Searched product - ");
		Fragment f = new OrderEditSearchProductsFragment();
		Bundle b = new Bundle();
		b.putString("searchQuery", query);
		f.setArguments(b);
		root.pushFragment(f, "searchproducts");
	}
}
