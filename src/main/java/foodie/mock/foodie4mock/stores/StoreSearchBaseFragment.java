/*
 * Adds a store search box with keyword suggestions to the options menu, and on submit opens a
 * StoresSearchFragment for the query. onCreateOptionsMenu must run before onSearchSubmit, because
 * it sets the menu item and search view that the submit handler uses.
 */
package foodie.mock.foodie4mock.stores;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.util.SearchSuggestor;

public class StoreSearchBaseFragment extends BaseFoodieFragment implements
		SearchSuggestor.OnSearchListener {

	protected SearchView searchView = null;
	protected SearchSuggestor suggestor = null;
	protected MenuItem menuSearch = null;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The menu needs an item with the search id whose action view is a SearchView. The
		// suggestor receives that view together with the stores provider.
		menuSearch = menu.findItem(R.id.search);
		searchView = (SearchView) menuSearch.getActionView();
		searchView.setQueryHint(getActivity().getText(
				R.string.stores_search_hint));

		StoresSuggestionProvider provider = new StoresSuggestionProvider(
				getActivity());

		suggestor = new SearchSuggestor(getActivity(), searchView, this,
				provider);
		suggestor.init();

	}

	@Override
	public void onSearchSubmit(String query) {
		menuSearch.collapseActionView();
		searchView.clearFocus();

		MasterFragmentActivity root = (MasterFragmentActivity) getActivity();
		root.agent.logEvent("Search - Searched stores");

		Fragment fragment = new StoresSearchFragment();

		Bundle b = new Bundle();
		// StoresSearchFragment reads this key in its onCreate.
		b.putString("searchQuery", query);
		fragment.setArguments(b);

		root.pushFragment(fragment, "searchstores");
		
	}
}
