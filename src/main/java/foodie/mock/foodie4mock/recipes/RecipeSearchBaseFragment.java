/*
 * Wires the action bar search box of a recipe screen to a SearchSuggestor fed by
 * RecipesSuggestionProvider, and turns a submitted query into a pushed SearchRecipesFragment.
 * onCreateOptionsMenu must run before onSearchSubmit, because it sets root, menuSearch and
 * searchView, which the submit handler uses without null checks.
 */
package foodie.mock.foodie4mock.recipes;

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

public class RecipeSearchBaseFragment extends BaseFoodieFragment implements SearchSuggestor.OnSearchListener {
	
	protected MasterFragmentActivity root;
	protected SearchView searchView 	= null;
	protected SearchSuggestor suggestor = null;
	protected MenuItem menuSearch 		= null;

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	     super.onCreateOptionsMenu(menu, inflater);
	     this.root = (MasterFragmentActivity) this.getActivity();
	     
		 menuSearch = menu.findItem(R.id.search);
		 // findItem returns null when the menu has no R.id.search item, so the menu must already
		 // contain that item with a SearchView as its action view.
		 searchView = (SearchView) menuSearch.getActionView();
		 
		 // Customizable hint
		 searchView.setQueryHint(this.getActivity().getText(R.string.recipes_search_hint));
		 
		 // Recipe Suggestion provider
		 RecipesSuggestionProvider provider = new RecipesSuggestionProvider(this.getActivity(), root);
		 this.suggestor = new SearchSuggestor(this.getActivity(), searchView, this, provider);
		 this.suggestor.init();
	}
	
	@Override
	public void onSearchSubmit(String query) {
		
		// Collapsing the action view and clearing focus close the search box before the results
		// screen is pushed on top.
		this.menuSearch.collapseActionView();
		this.searchView.clearFocus();
		
		// Foodie Analytics - Search
		this.root.agent.logEvent("Search - Searched recipe - " , query);
		
		// The query is passed to the results fragment under the argument key "searchQuery", and
		// the fragment is pushed with the tag "searchrecipes".
		Fragment fragment = new SearchRecipesFragment();
		Bundle bundle = new Bundle();
		bundle.putString("searchQuery", query);
		fragment.setArguments(bundle);
		this.root.pushFragment(fragment, 
				"searchrecipes");
	}
	
}
