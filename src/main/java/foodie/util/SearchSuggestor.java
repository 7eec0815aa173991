/*
 * Wires a SearchView to a list of suggestion terms. init registers this object as query and
 * suggestion listener, installs a cursor adapter whose filtering calls runQuery, then asks the
 * provider for terms, which arrive later and are stored in lower case. runQuery matches typed text
 * anywhere in a term and builds a cursor whose _id is the term's index in that list.
 * onSuggestionClick maps that id back to the term and submits it, and a submit reaches
 * OnSearchListener.
 */
package foodie.util;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.SuggestionProviderBase;

import java.util.ArrayList;
import java.util.List;

/* Helper class for setting suggestion adapters for
 * search views.
 */
public class SearchSuggestor implements SearchView.OnQueryTextListener,
										SearchView.OnSuggestionListener, FilterQueryProvider {
	/**
	 * Minimum typed length before runQuery returns matches: with 2, 'a' gives an empty cursor and
	 * 'ap' is matched. The field is static and not final, so changing it affects every instance.
	 */
	public static int CHARS_LIMIT = 2;
	
	protected SearchView searchView;
	protected Activity activity;
	/**
	 * Stays null until the provider's onComplete runs, and until then runQuery returns an empty
	 * cursor.
	 */
	protected List<String> terms = null;
	protected OnSearchListener listener = null;
	private SimpleCursorAdapter adapter = null;
	private SuggestionProviderBase provider = null;
	
	/* Should be implemented by the parent activity to actually
	 * do whatever the query does...
	 */
	public interface OnSearchListener {
		public void onSearchSubmit(String query);
	}
	
	public SearchSuggestor(Activity activity, SearchView searchView, OnSearchListener listener, SuggestionProviderBase provider) {
		this.activity = activity;
		this.searchView = searchView;
		this.listener = listener;
		this.provider = provider;
	}

	public void init() {
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);
		setupAdapter();
		loadSuggestionData();
	}
	
	protected void loadSuggestionData() {
		if (provider != null) {
			provider.getSuggestionList(new SuggestionProviderBase.ProgressListener() {
				@Override
				public void onComplete(List<String> terms) {
					// Lower-casing here means runQuery only has to lower-case the query: 'Apple'
					// is stored as 'apple', so a typed 'PP' becomes 'pp' and matches.
					SearchSuggestor.this.terms = new ArrayList<String>(terms.size());
					for (String term : terms) {
						SearchSuggestor.this.terms.add(term.toLowerCase());
					}
				}
			});
		}
	}
	
	protected void setupAdapter() {
		final String[] cols = new String[] { "_id", "term" };
		final int[] to = new int[] { R.id._id, R.id.term };
		MatrixCursor mc = new MatrixCursor(cols);
		// The adapter is built only once, so a repeated init keeps the first one, and the empty
		// MatrixCursor is its content until filtering returns rows.
		if (adapter == null) {
			adapter = new SimpleCursorAdapter(activity, R.layout.suggestion_row, mc, cols, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			adapter.setFilterQueryProvider(this);
			searchView.setSuggestionsAdapter(adapter);
		}
	}
	/* (non-Javadoc)
	 * @see android.widget.SearchView.OnQueryTextListener#onQueryTextSubmit(java.lang.String)
	 */
	@Override
	public boolean onQueryTextSubmit(String newQuery) {
		if (listener != null) {
			listener.onSearchSubmit(newQuery);
		}
		// Returning false leaves the SearchView to run its own default submit action after the
		// listener.
		return false;
	}
	/* (non-Javadoc)
	 * @see android.widget.SearchView.OnQueryTextListener#onQueryTextChange(java.lang.String)
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
	/* (non-Javadoc)
	 * @see android.widget.SearchView.OnSuggestionListener#onSuggestionSelect(int)
	 */
	@Override
	public boolean onSuggestionSelect(int position){
		return false;
	}
	/* (non-Javadoc)
	 * @see android.widget.SearchView.OnSuggestionListener#onSuggestionClick(int)
	 */
	@Override
	public boolean onSuggestionClick(int position) {
		CursorAdapter usedAdapter =  searchView.getSuggestionsAdapter();
		long itemID = usedAdapter.getItemId(position);
		// The item id is the _id that runQuery set to the term's index, so it recovers the full
		// term. setQuery with true then submits it through onQueryTextSubmit.
		String term = terms.get((int)itemID);
		searchView.setQuery(term, true);
		return false;
	}
	@Override
	public Cursor runQuery(CharSequence searchTerms) {
		final String[] cols = new String[] { "_id", "term" };
		MatrixCursor mc = new MatrixCursor(cols);
		
		// Example: typing 'ap' with terms ['apple', 'grape'] yields rows (0, 'apple') and (1,
		// 'grape'), since both contain 'ap'.
		if (searchTerms != null && terms != null && searchTerms.toString().length() >= CHARS_LIMIT) {
			for (int i = 0; i < terms.size(); i++) {
				String term = terms.get(i);
				// A substring test, not a prefix test, and each row keeps the term's list index as
				// its _id.
				if (term.indexOf(searchTerms.toString().toLowerCase()) != -1) {
					mc.addRow(new Object[] { i, term } );
				}
			}
		}
		return(mc);
	}

}
