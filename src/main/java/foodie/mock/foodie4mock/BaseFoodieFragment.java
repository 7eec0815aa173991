package foodie.mock.foodie4mock;

import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. A screen is pushed into the activity's content frame, or is a page
 * of a pager; the few that are dialogs are shown with show(), hence DialogFragment.
 */
public class BaseFoodieFragment extends DialogFragment {

	/**
	 * The hosting activity, set when the fragment is attached.
	 */
	protected MasterFragmentActivity root;

	/**
	 * Whether this screen puts its items in the action bar. Pages of a pager are told false, and
	 * the screen holding the pager owns the action bar; subclasses pass it to setHasOptionsMenu.
	 */
	protected boolean useActionbar = true;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		root = (MasterFragmentActivity) context;
	}

	@Override
	public void onResume() {
		super.onResume();
		setOrientation();
	}

	public void useActionBar(boolean use) {
		useActionbar = use;
	}

	/**
	 * Called by the activity to have the screen reload what it shows. Does nothing here.
	 */
	public void fragmentCallback(Object data) {
	}

	/**
	 * Screens are portrait, as the activity is, except on extra large screens. A screen that
	 * turns freely overrides this.
	 */
	protected void setOrientation() {
		if (!MasterFragmentActivity.isXLargeScreen(root))
			root.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Gives the text typed into the action bar's search field the search colour.
	 */
	protected void setSearchColor(MenuItem menuSearch, MasterFragmentActivity root, Menu menu) {
		SearchView searchView = (SearchView) menuSearch.getActionView();
		int id = searchView.getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView text = (TextView) searchView.findViewById(id);
		if (text != null)
			text.setTextColor(root.getResources().getColor(R.color.search_color));
	}

	/**
	 * When the search field loses focus, its query is dropped and the search bar closes.
	 */
	protected void setBarResetOnFocus(final MenuItem menuSearch, MasterFragmentActivity root, Menu menu) {
		final SearchView searchView = (SearchView) menuSearch.getActionView();
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					searchView.setQuery("", false);
					menuSearch.collapseActionView();
				}
			}
		});
	}

	/**
	 * The opened search bar takes the whole action bar: the menu's other visible items are hidden
	 * while it is open and shown again when it closes.
	 */
	protected void expandSearchBar(MenuItem menuSearch, MasterFragmentActivity root, final Menu menu) {
		((SearchView) menuSearch.getActionView()).setMaxWidth(Integer.MAX_VALUE);
		menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			private final List<MenuItem> hidden = new ArrayList<MenuItem>();

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				for (int i = 0; i < menu.size(); i++) {
					MenuItem other = menu.getItem(i);
					if (other != item && other.isVisible()) {
						other.setVisible(false);
						hidden.add(other);
					}
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				for (MenuItem other : hidden)
					other.setVisible(true);
				hidden.clear();
				return true;
			}
		});
	}
}
