/*
 * Shows the checkout stores (for home delivery) or pickup locations (otherwise) that are valid for
 * the user's selected store's assortment group, and pre-selects one of them on the controller.
 * set_controller must be called before the list can be built, because update_view does nothing
 * until both the layout and the controller exist. refresh_store_info looks up stores that have no
 * name, using the cache first and GetStoreTask otherwise. It counts the pending requests in
 * update_store_count, and StoreListener rebuilds the list once that count returns to zero. A
 * tapped row is passed to the controller, and refresh redraws the visible cells.
 */
package foodie.mock.foodie4mock.checkout;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.models.StoreItem;

import java.util.ArrayList;
import java.util.List;

public class SelectStoreFragment extends BaseFoodieFragment implements FoodiePageChangeListener
{
	/**
	 * Inflated only once and kept across onCreateView calls, so the list and its click listener
	 * are set up a single time.
	 */
	private View layout = null;
	private CheckoutController controller = null;
	private ListView store_list = null;
	/**
	 * Number of GetStoreTask requests still outstanding; refresh_store_info starts new lookups
	 * only while this is zero.
	 */
	private int update_store_count = 0;

	public SelectStoreFragment()
	{
		super();
	}
	
	public void set_controller(CheckoutController controller_)
	{
		controller = controller_;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) 
	{
		if (layout == null)
		{
			layout = inflater.inflate(R.layout.select_store_fragment, group, false);
			store_list = (ListView) layout.findViewById(R.id.store_list);
			store_list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					if (controller != null)
					{
						// Type id 0 marks a store and 1 marks a pickup location, matching the
						// wrappers built in update_view.
						ListItemWrapper wrapper = (ListItemWrapper)store_list.getAdapter().getItem(position);
						if (wrapper.getTypeId() == 0)
							controller.set_selected_store((CheckoutStore)wrapper.getContent());
						else
							controller.set_selected_location((CheckoutPickupLocation)wrapper.getContent());
						
						// Repaints the visible cells with the new selection instead of rebuilding
						// the adapter.
						refresh();
					}
				}
			});
		}
		
		update_view();
		return layout;
	}

	/**
	 * Child 0 of the flipper holds the content and child 1 the progress view; layout must already
	 * be inflated.
	 */
	public void show_progress(boolean visible)
	{
		ViewFlipper flipper = (ViewFlipper) layout.findViewById(R.id.flipper);
        if (!visible) flipper.setDisplayedChild(0);
        else          flipper.setDisplayedChild(1);
    }

	public void on_activate(int prevPosition) {	}

	public void on_deactivate(int nextPosition) { }
	
	public void update_view()
	{
		if (layout!=null && controller != null)
		{
			ArrayList<ListItemWrapper> list = new ArrayList<ListItemWrapper>(); 
			boolean is_home_delivery = (controller.get_checkout_type() == CheckoutType.DELIVERY);
			
			List<CheckoutStore> stores = controller.get_state().get_available_stores();
			List<CheckoutPickupLocation> locations = controller.get_state().get_pickup_locations();
			
			CheckoutStore first_store = null;
			CheckoutPickupLocation first_location = null;
			
			if (is_home_delivery)
			{
				// Stores are listed only if valid for the user's store assortment group, and
				// first_store keeps the first listed one as the fallback selection.
				for(CheckoutStore store:stores)
					if (store.valid_for_checkout(controller.get_user().getSelectedStore().getAssortment_group_id()))
					{
						ListItemWrapper wrapper = new ListItemWrapper(false, store, 0);
						list.add(wrapper);
						if (first_store == null)
							first_store = store;
					}
			}
			else
			{
				for(CheckoutPickupLocation loc:locations)
					if (loc.valid_for_checkout(controller.get_user().getSelectedStore().getAssortment_group_id()))
					{
						ListItemWrapper wrapper = new ListItemWrapper(false, loc, 1);
						list.add(wrapper);
						if (first_location == null)
							first_location = loc;
					}
			}
			
			// pre-select a store, use user selected store if available
			// if not use first pickup location or store
			boolean found = false;
			// The guid match below checks every available store or location, not only those that
			// passed the assortment filter.
			StoreItem user_store = root.getCurrentUser().getSelectedStore();
			if (is_home_delivery)
			{
				for(CheckoutStore store:stores)
					if (store.guid.equals(user_store.getGuid()))
					{
						controller.set_selected_store(store);
						found = true;
						break;
					}
	
				if (!found && stores.size() > 0)
					if (first_store != null)
						controller.set_selected_store(first_store);
			}
			else
			{
				
				for(CheckoutPickupLocation location:locations)
				{
					// During a reservation the reservation's location is selected on the first
					// pass and takes priority over a guid match, but only when locations is
					// non-empty.
					if( root.isReservation() )
					{
						controller.set_selected_location( root.getReservation().location );
						found = true;
                        break;
					}
					else if (location.store.guid.equals(user_store.getGuid()) )
					{
						controller.set_selected_location(location);
						found = true;
						break;
					}
				}
	
				// first_location stays null when no location passed the filter, and in that case
				// nothing is selected.
				if (!found && locations.size() > 0)
					if (first_location != null)
						controller.set_selected_location(first_location);
			}

			// Each call builds a new adapter, which replaces all previous rows.
			CheckoutStoreListAdapter adapter = new CheckoutStoreListAdapter(layout.getContext(), list, controller);
			store_list.setAdapter(adapter);
			
			// refresh to show the pre-selected item
			refresh();
		}
	}
	
	/**
	 * Fills in stores that have a null or empty name, taking cached data directly and fetching the
	 * rest. Example: three nameless stores with one of them cached gives a count of 2 and shows
	 * the progress view, and the list is rebuilt when both replies have arrived.
	 */
	public void refresh_store_info()
	{
		if (controller != null)
		{
			if (update_store_count == 0)
			{
				List<CheckoutStore> list = controller.get_state().get_available_stores();
				for(CheckoutStore store:list)
					if (store.name == null || store.name.isEmpty())
					{
						try
						{
							GetStoreTask task = new GetStoreTask(root, store.guid, new StoreListener(store));
							
							CheckoutStore cached = task.get_from_cache();
							if (cached == null)
							{
								update_store_count ++;
								task.execute();
								show_progress(true);
							}
							else
								store.init_from_store(cached);
						}
						catch (Exception e)
						{
							Log.d("Foodie", "SelectStoreFragment::refresh_store_info: " + e.toString());
						}
					}
				
				// If nothing had to be fetched the list is rebuilt now; otherwise the last
				// StoreListener reply rebuilds it.
				if (update_store_count == 0)
					update_view();
			}
		}
	}
	
	/**
	 * Casts each visible child to the cell class that matches the checkout type, so the adapter
	 * must create that kind of cell.
	 */
	private void refresh()
	{
		for(int i=0; i<store_list.getChildCount(); i++)
		{
			if (controller.get_checkout_type() == CheckoutType.DELIVERY)
			{
				CheckoutStoreCell cell = (CheckoutStoreCell)store_list.getChildAt(i);
				cell.update_view(controller.getSelectedStore(), controller.get_image_loader());
			}
			else
			{
				CheckoutLocationCell cell = (CheckoutLocationCell)store_list.getChildAt(i);
				CheckoutPickupLocation selected = controller.get_selected_location();
				cell.update_view(selected, controller.get_image_loader());
			}
		}
	}
	
	/**
	 * Holds the store to fill in; onStore's parameter has the same name, so the field is reached
	 * through this.store.
	 */
	private class StoreListener extends GetStoreTask.StoreListener
	{
		private CheckoutStore store = null;
		public StoreListener(CheckoutStore store_)
		{
			super();
			store = store_;
		}
		
		@Override
		public void onStore(boolean success, CheckoutStore store)
		{
			if (success)
				this.store.init_from_store(store);
			// The count drops on every reply, and only the reply that brings it to zero decides
			// between the error state and hiding the progress view and rebuilding the list.
			update_store_count --;
			if (update_store_count == 0)
			{
				if (!success)
				{
					// The controller must be a CheckoutPagerAdapter here for the error state to be
					// set.
					CheckoutPagerAdapter checkout = (CheckoutPagerAdapter)controller;
					checkout.set_error_state();
				}
				else
				{
					show_progress(false);
					update_view();
				}
			}
		}
	}
}
