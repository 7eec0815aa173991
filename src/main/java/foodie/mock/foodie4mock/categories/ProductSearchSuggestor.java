package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.CursorAdapter;
import android.widget.SearchView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.SuggestionProviderBase;
import foodie.util.SearchSuggestor;

/**
 * 
 * Search suggestor allows user to add a custom item quick.
 * Customer will see an "Add <query>" suggestion in the suggestion drop-down.
 * 
 *
 */
public class ProductSearchSuggestor extends SearchSuggestor {
	protected OnProductSearchListener listener=null;
	protected boolean customItemEnabled=true;
	
	public ProductSearchSuggestor(Activity activity, SearchView searchView, 
			OnSearchListener listener, SuggestionProviderBase provider) {
		super(activity, searchView, listener, provider);
        // The listener must implement OnProductSearchListener, or this cast throws.
        this.listener = (OnProductSearchListener) listener;
	}
	
	public ProductSearchSuggestor(Activity activity, SearchView searchView, 
			OnSearchListener listener, SuggestionProviderBase provider, 
			boolean customItemEnabled) {
		super(activity, searchView, listener, provider);
        this.listener = (OnProductSearchListener) listener;
        this.customItemEnabled = customItemEnabled;
	}

	@Override
	public boolean onSuggestionClick(int position) {
        CursorAdapter cursor = searchView.getSuggestionsAdapter();            
        // The row id is -1 for the "Add" row and otherwise the term's index in terms, as built in
        // runQuery. The "Add" row only exists when customItemEnabled is set, so the else branch
        // only sees term indexes.
        long index = cursor.getItemId(position);
        //check if it is custom item
        if ((index == -1) && customItemEnabled) {
        	if (listener != null) {
        		listener.onAddingCustomItem(searchView.getQuery().toString());
        	}
        }else{
            //otherwise it's a search term
            String term = terms.get((int) index);
            // Submitting here goes through onSearchSubmit like a typed query.
            searchView.setQuery(term, true); // submit this query
        }
		return false;
	}

	
	/*
	 * Runs a query. Returns a cursor with terms that start with received string.
	 * If there's no string - we shall return empty cursor.
	 * If received string longer than defined minimum number of characters for suggestions,
	 * we're returning results of this function
	 * 
	 * (non-Javadoc)
	 * @see foodie.util.SearchSuggestor#runQuery(java.lang.CharSequence)
	 */
	@Override
	public Cursor runQuery(CharSequence constraint) {
        // CursorAdapter requires the "_id" column.
        String columns[] = new String[] { "_id", "term" };
        MatrixCursor cursor = new MatrixCursor(columns);
        
        // A null term list or constraint, or a constraint shorter than CHARS_LIMIT, gives an empty
        // cursor without even the "Add" row.
        if (terms != null && constraint != null && constraint.toString().length() >= CHARS_LIMIT) {
	        // The "Add" row comes first, with id -1.
	        if (customItemEnabled) // add custom item in the suggestiosn list
	        	cursor.addRow(new Object[] { -1, activity.getText(R.string.add) + " " + constraint});
	        for (int i=0; i < terms.size(); i++) {
	        	String term = terms.get(i);
	        	// Prefix match with only the constraint lowercased, so "Mil" matches "milk" but
	        	// not "Milk" or "soymilk".
	        	if (term.indexOf(constraint.toString().toLowerCase()) == 0)
	        		cursor.addRow(new Object[] { i, term });
	        }
        }   
        return cursor;
    }
	
	/**
	 * 
	 * Interface defines listener for a query start/stop and 
	 * for taping on a custom item suggestion (when user adds a custom item)
	 *
	 */
	public static interface OnProductSearchListener extends OnSearchListener {
	    /**
	     * Called when the adding custom item is tapped
	     */
	    public void onAddingCustomItem(String item_name);
	}
}
