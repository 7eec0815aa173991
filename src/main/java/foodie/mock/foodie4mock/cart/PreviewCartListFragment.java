/*
 * Shows the user's saved shopping lists. The first onCreateView inflates the layout and starts a
 * CartsOpenTask with this fragment as its listener, and onComplete fills the list or shows an
 * error. The inflated view is kept and returned again, so coming back to the fragment neither
 * reloads nor resets it. Tapping a row opens a CartPreviewFragment for that cart's guid, and
 * removeCart drops a cart from the shown list.
 */
package foodie.mock.foodie4mock.cart;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.Cart;
import foodie.util.AnalyticsAgent;

import java.util.ArrayList;
import java.util.List;

public class PreviewCartListFragment extends Fragment implements CartsOpenTask.CartsOpenTaskListener, AdapterView.OnItemClickListener {
	public static String TAG = "preview_cart_list";
	private MasterFragmentActivity root;
	private View main_view = null;
	private CartsOpenTask task;
	private ListView list_view;
	private UserCartsAdapter adapter;
	private View progress_loader;
	private TextView loader_text;
	private List<Cart> cart_list = new ArrayList<Cart>();
	AnalyticsAgent agent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved_instance_state) {
		root = (MasterFragmentActivity)getActivity();
		agent = root.agent;
		if ( main_view == null ) {
			main_view = inflater.inflate(R.layout.user_carts_view, group, false);
			list_view = (ListView)main_view.findViewById(R.id.list_view);
			progress_loader = main_view.findViewById(R.id.progressloader);
			loader_text = (TextView)main_view.findViewById(R.id.loadertext);
			
			loader_text.setText(R.string.loading_saved_shoppinglists);
			try {
				task = new CartsOpenTask(root, new Bundle(), PreviewCartListFragment.this);
				task.execute();
			} catch ( Exception e ) {
				Log.e("cart", "failed in opening the saved carts");
				showError(main_view, root.getString(R.string.error_perform_action));
			}
		}
		
		root.getActionBar().setTitle(R.string.saved_shoppinglists);
		return main_view;
	}
	
	/**
	 * Turns the loading text into the error message in the error colour and hides the spinner.
	 */
	private void showError(View view, String error_str) {
		progress_loader.setVisibility(View.GONE);
		loader_text.setText(error_str);
		loader_text.setTextColor(root.getResources().getColor(R.color.errortext));
	}
	
	@Override
	public void onQueryStart(boolean start_status) {
		
	}

	@Override
	public void onComplete(boolean success, List<Cart> carts) {
		progress_loader.setVisibility(View.GONE);
		if ( success == true ) {
			// cart_list is the same list the adapter shows, so removeCart can edit it and then
			// just notify the adapter.
			cart_list = carts;
			adapter = new UserCartsAdapter(root, R.layout.user_cart_row, carts);
			list_view.setAdapter(adapter);
			list_view.setOnItemClickListener(this);
			// The notice shows only when the server returned no carts.
			main_view.findViewById(R.id.saved_carts_notice).setVisibility( (cart_list.size() == 0) ? View.VISIBLE : View.GONE);
			
		} else {
			showError(main_view, root.getString(R.string.error_perform_action));
		}
	}

	public void removeCart(Cart cart) {
		Cart found_cart = null;
		// Matches by guid, keeping the last match. adapter is always set when a match exists,
		// since cart_list only gains entries in the success branch of onComplete.
		for ( Cart c : cart_list ) {
			if ( cart.getGuid().equals(c.getGuid()) ) {
				found_cart = c;
			}
		}
		if ( found_cart != null ) {
			cart_list.remove(found_cart);
			main_view.findViewById(R.id.saved_carts_notice).setVisibility( (cart_list.size() == 0) ? View.VISIBLE : View.GONE);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Reads from the adapter field, which the adapter parameter shadows inside this method.
		Cart cart = this.adapter.getItem(position);
		Bundle params = new Bundle();
		Fragment f = new CartPreviewFragment();
		agent.logEvent("Shopping List - Saved list previewed");
		params.putString("cart_guid", cart.getGuid());
		f.setArguments(params);
		
		root.pushFragment(f, "cart_preview");
	}
}
