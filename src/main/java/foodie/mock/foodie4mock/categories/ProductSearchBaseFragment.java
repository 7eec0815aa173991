/*
 * Adds a product search action to the options menu and routes each submitted query either to a
 * single product page or to a search results list. onCreate stores the host MasterFragmentActivity
 * in root. onCreateOptionsMenu sets menuSearch, searchView and suggestor, which onSearchSubmit and
 * onAddingCustomItem use later, so the menu must be created before those callbacks run. An
 * all-digit query longer than 7 characters is first looked up as an EAN through ProductDetailTask.
 * onQueryComplete then either opens the product or falls back to the results list. Tapping the
 * custom-item suggestion adds a user item straight to the cart.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.cart.CartTaskManager.CartTaskManagerListener;
import foodie.mock.foodie4mock.categories.ProductSearchSuggestor.OnProductSearchListener;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.ProductItem.ProductType;
import foodie.mock.foodie4mock.product.NewProductDetailFragment;
import foodie.mock.foodie4mock.product.ProductDetailFragment;
import foodie.mock.foodie4mock.product.ProductDetailListener;
import foodie.mock.foodie4mock.product.ProductDetailTask;
import foodie.util.SearchSuggestor;

import java.util.List;

import org.json.JSONObject;

/**
 * 
 * Base fragment to show product search on the current level
 * 
 *
 */

public class ProductSearchBaseFragment extends BaseFoodieFragment implements
		OnProductSearchListener, ProductDetailListener {

	
	protected MasterFragmentActivity root;
	protected MenuItem menuSearch = null;
	protected String query;
	protected boolean search_ean;
	protected SearchView searchView = null;
	protected SearchSuggestor suggestor = null;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the host activity is not a MasterFragmentActivity.
		root = (MasterFragmentActivity) getActivity();
	}
	
	/*
	 * Create search and its sub menu
	 */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.product_menu, menu);
    	menuSearch = menu.findItem(R.id.search);
    	searchView = (SearchView) menuSearch.getActionView();
    	searchView.setQueryHint(getActivity().getText(R.string.products_search_hint));
    	
    	//set-up type of suggestions
    	ProductType[] types = {ProductType.PT_PRODUCT, ProductType.KT_PRODUCT};
    	// The suggestion provider is limited to the PT and KT product types.
    	ProductsSuggestionProvider provider = new ProductsSuggestionProvider(getActivity(),types);
    	// Passing this lets the suggestor cast it to OnProductSearchListener, so a tap on the "Add
    	// <query>" row calls onAddingCustomItem.
    	suggestor = new ProductSearchSuggestor(getActivity(), searchView, this, provider);
    	suggestor.init();
    }
    

    
    /*
     * Query for this search is submitted and we're going to perform a check whether this query looks like EAN
     * (numeric and longer than 7 characters).
     * If it's EAN, we're going to try to search for this product and direct to the product page. 
     * If no product is found for this EAN, the search results page is shown instead.
     * If it's not EAN, we'll jump to the search results page
     * 
     * (non-Javadoc)
     * @see foodie.util.SearchSuggestor.OnSearchListener#onSearchSubmit(java.lang.String)
     */
	@Override
	public void onSearchSubmit(String query) {
		// Kept in a field because showProduct and searchProducts read it later, after the
		// asynchronous EAN lookup returns.
		this.query = query;
		search_ean = false;
		// Closes the search action view and drops its focus before any navigation starts.
		menuSearch.collapseActionView();
		searchView.clearFocus();
		//TODO move to isEAN and isNumeric tests here
		if (query.matches("[0-9]+") && query.length() > 7)
			search_ean = true;
		else
			search_ean = false;
		//if EAN, find product
		if (search_ean) {
				// EAN example: "64100000" has 8 digits and is looked up here; "1234567" has 7
				// digits, and "6410abc" is not all digits, so both go to the text search.
				String function = "/api/entry";
				Bundle params = new Bundle();
				params.putString("ean", query);
				// The lookup language is the country of the user's selected store.
				params.putString("language", root.getCurrentUser().getSelectedStoreCountry());
				try {
					// This fragment is the ProductDetailListener, so the outcome arrives in
					// onQueryComplete. If creating the task throws, the stack trace is printed and
					// no page is shown.
					ProductDetailTask productTask = new ProductDetailTask(root, function, params, this);
					productTask.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
		} else {
			//otherwise show products search fragment
			searchProducts();
		}
	}

	protected void searchProducts() {
		Fragment fragment = new SearchProductsFragment();
		Bundle bundle = new Bundle();
		// The results fragment receives the query under the "searchQuery" argument key.
		bundle.putString("searchQuery", query);
		fragment.setArguments(bundle);
		root.pushFragment(fragment, "searchproducts");
	}
	    
    protected void showProduct() {
    	// Shows the action bar again and calls lockDrawer(false) before pushing the product page.
    	root.getActionBar().show();
		root.lockDrawer(false);
		// The fragment class comes from AppConfig, with ProductDetailFragment as the default. When
		// EXPANDABLE_MENU is enabled, NewProductDetailFragment replaces either one.
		Fragment f = AppConfig.getClassFragment("product.ProductDetailFragment");
		if (f == null)
			f = new ProductDetailFragment();
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.EXPANDABLE_MENU)) 
			f = new NewProductDetailFragment();
		Bundle args = new Bundle();
		// The product page gets the submitted digits as its "ean" argument.
		args.putString("ean", query);
		f.setArguments(args);
		root.pushFragment(f, "productdetail");
    }

	protected void showAlcoholWarning(List<ProductItem> listOfProducts) {
	}

	@Override
	public void onAddingCustomItem(String item_name) {
		// Builds a user item with the user-item aisle note, aisle number "1000", the typed name
		// and amount 1, then sends it to the current user's cart.
		ProductItem user_item = new ProductItem();
		Bundle params = new Bundle();
		root.agent.logEvent("Search - a custom item added");
		user_item.setAisle(root.getString(R.string.user_item_note));
		user_item.setAisleNumber("1000");
		user_item.setName(item_name);
		user_item.setUserItem(true, root);
		params.putFloat("amount", (float) 1);
		try {
			root.getCurrentUser().getCart().updateItem(user_item, params, new CartTaskManagerListener(){

				@Override
				public void onActionStart() {
				}

				@Override
				public void onActionFinish(boolean success, JSONObject result,
						JSONObject data) {
					// On asynchronous failure only an error toast is shown. On success a
					// confirmation toast is shown and the cart is notified through
					// notifyUserItemAdded.
					if (!success) {
						Toast.makeText(getActivity(),
								getActivity().getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
						return;
					}
					Toast.makeText(getActivity(), getActivity().getText(R.string.product_added_tocart), 
							      Toast.LENGTH_LONG).show();
				    root.getCurrentUser().getCart().notifyUserItemAdded();
				}
				
			});
		} catch (Exception e) {
			// If updateItem throws straight away, the same error toast is shown as for an
			// asynchronous failure.
			Log.e("cart", Log.getStackTraceString(e));
			Toast.makeText(getActivity(), 
					getActivity().getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
		}
		// The search field is cleared and collapsed straight after the request is sent, before the
		// cart callback runs.
		searchView.setQuery("", false);
		searchView.clearFocus();
		menuSearch.collapseActionView();
	}

	@Override
	public void onQueryStart(boolean success) {		
	}


	@Override
	public void onQueryComplete(boolean success, ProductItem product, int status) {
		// A found product opens its page. A failed EAN lookup runs the text search with the same
		// query.
		if (success){
			showProduct();
		}else{
			searchProducts();
		}		
	}
	


}
