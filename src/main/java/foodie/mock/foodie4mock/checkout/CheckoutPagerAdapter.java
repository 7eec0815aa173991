/*
 * Runs a five-page checkout wizard inside a ViewPager. The adapter builds or reattaches each step
 * fragment and passes itself in as that fragment's controller. It holds one CheckoutState, which
 * the fragments read and write through its getters and setters. init_state resets that state and
 * starts an address fetch; the fetch callback chains a pickup-locations fetch, and a pickup
 * failure sends the wizard back to page 0 with paging turned off. PageChangeListener tells the
 * page being left to deactivate and the new page to activate, using the pages array that getItem
 * and instantiateItem fill.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.User;

import java.util.List;

public class CheckoutPagerAdapter extends FragmentStatePagerAdapter
implements CheckoutController, ImageLoader.ImageLoaderListener {

	/**
	 * Fixed at five: the pages array is sized from it, and the getItem and instantiateItem
	 * switches handle only positions 0 to 4.
	 */
	private int page_count = 5;
	private CheckoutState state = new CheckoutState();
	private OrderTypeFragment order_type_fragment = null;
	private AddressFragment address_fragment = null;
	private SelectStoreFragment select_store_fragment = null;
	private SelectDeliverySlotFragment select_delivery_slot_fragment = null;
	private DeliverySummaryFragment delivery_summary_fragment = null;
	private FoodieViewPager pager = null;
    /**
     * Changed only inside onPageSelected, so it follows what the pager shows rather than what
     * set_position asked for.
     */
    private int current_position = 0;
    /**
     * Re-entrancy guard: if an on_activate or on_deactivate call moves the pager again, the nested
     * onPageSelected takes the else branch and only activates the new page.
     */
    private boolean inside_page_select = false;
    /**
     * Indexed by page position and filled as fragments are created or restored; a slot stays null
     * until then, which is why every use checks for null.
     */
    private FoodiePageChangeListener pages[] = new FoodiePageChangeListener[page_count];
    private MasterFragmentActivity root;
    private ImageLoader image_loader = null;
    /*
     * Async tasks
     */
    private GetDeliveryAddressesTask address_task = null;
    private GetPickupLocationsTask pickup_locations_task = null;
    
	public CheckoutPagerAdapter(MasterFragmentActivity activity, 
			FoodieViewPager viewPager, Fragment parent) {
		super(activity.getFragmentManager());
		root = activity;
		pager = viewPager;
		pager.setOnPageChangeListener(new PageChangeListener());
		// The loader shares the activity's image memory cache and reports back to this adapter as
		// its listener.
		image_loader = new ImageLoader(root, this, root.getImageMemoryCache());
	}
	@Override
	public ImageLoader get_image_loader() {
		return image_loader;
	}

	@Override
	public int getCount() {
		return page_count;
	}

    @Override
    public Fragment getItem(int position) {
    	Fragment fragment = null;
    	switch(position) {
    	case 0: 
    		// AppConfig may supply a configured subclass of this fragment; a null result falls
    		// back to the default class.
    		order_type_fragment = (OrderTypeFragment) AppConfig.getClassFragment("checkout.OrderTypeFragment");
    		if(order_type_fragment == null)
    			order_type_fragment = new OrderTypeFragment();
    		order_type_fragment.set_controller(this);
    		fragment = order_type_fragment;
    		break;
    	case 1:
    		address_fragment = new AddressFragment();
    		address_fragment.set_controller(this);
    		fragment = address_fragment;
    		break;
    	case 2:
    		select_store_fragment = new SelectStoreFragment();
    		select_store_fragment.set_controller(this);
    		fragment = select_store_fragment;
    		break;
    	case 3:
    		select_delivery_slot_fragment = new SelectDeliverySlotFragment();
    		select_delivery_slot_fragment.set_controller(this);
    		fragment = select_delivery_slot_fragment;
    		break;
    	case 4:
    		delivery_summary_fragment = (DeliverySummaryFragment) AppConfig.getClassFragment("checkout.DeliverySummaryFragment");
    		if(delivery_summary_fragment == null)
    			delivery_summary_fragment = new DeliverySummaryFragment();
    		delivery_summary_fragment.set_controller(this);
    		fragment = delivery_summary_fragment;
    		break;
    	}
    	// Every page fragment is cast to FoodiePageChangeListener, so each one must implement it.
    	pages[position] = (FoodiePageChangeListener)fragment;
        return fragment;
    }
    @Override
	public Object instantiateItem(ViewGroup container, int position) {
		// FragmentStatePagerAdapter can return a fragment restored from saved state without
		// calling getItem, so the typed field and the controller are bound again here.
		Object ret = super.instantiateItem(container, position);
		switch(position) {
    	case 0: 
    		order_type_fragment = (OrderTypeFragment) ret;
    		order_type_fragment.set_controller(this);
    		break;
    	case 1:
    		address_fragment = (AddressFragment) ret;
    		address_fragment.set_controller(this);
    		break;
    	case 2:
    		select_store_fragment = (SelectStoreFragment) ret;
    		select_store_fragment.set_controller(this);
    		break;
    	case 3:
    		select_delivery_slot_fragment = (SelectDeliverySlotFragment) ret;
    		select_delivery_slot_fragment.set_controller(this);
    		break;
    	case 4:
    		delivery_summary_fragment = (DeliverySummaryFragment) ret;
    		delivery_summary_fragment.set_controller(this);
    		break;
    	}
		pages[position] = (FoodiePageChangeListener)ret;
		return ret;
	}

    @Override
    public CharSequence getPageTitle(int position) {
    	CharSequence text;
    	switch(position) {
    	case 0: 
    		text = root.getText(R.string.order_type_title);
    		break;
    	case 1:
    		text = root.getText(R.string.address_title);
    		break;
    	case 2:
    		// Any checkout type other than DELIVERY gets the pickup title; set_checkout_type calls
    		// notifyDataSetChanged so these titles are rebuilt.
    		text =  
    		state.get_checkout_type() == CheckoutType.DELIVERY ? 
    				root.getText(R.string.store_title) :
    				root.getText(R.string.pickup_location_title);
    		break;
    	case 3:
    		text =  
    		state.get_checkout_type() == CheckoutType.DELIVERY ? 
    				root.getText(R.string.select_delivery_slot_title) :
    				root.getText(R.string.select_pickup_slot_title);
    		break;
    	case 4:
    		text = root.getText(R.string.delivery_summary_title);
    		break;
    	default:
    		text = "";
    	}
        return text;
    }

    public final int getCurrentPage() {
    	return current_position;
    }

    /*
     * Logs the selected checkout page
     */
    public void tagCalls(int position) {
    	root.agent.logCheckoutState(position, null);
    }
    
    /**
     * Only activates the target page and never deactivates the old one; it runs for nested page
     * selections.
     */
    public void reservationSwitch(int cur_pos, int new_pos) {
    	if(pages[new_pos] != null)
	    	pages[new_pos].on_activate(cur_pos);
    }
    
    /**
     * Jumps to page 0, locks swiping, and shows the error on the order type fragment, which must
     * already exist.
     */
    public void set_error_state() {
    	set_position(0);
    	enable_paging(false);
    	order_type_fragment.show_error();
    }
    
    public void enable_paging(boolean enable) {
    	pager.setPagingEnabled(enable);
    }
    
	@Override
	public void init_state() {
		// Starts a fresh state; for a reservation, the type and store are copied in, and the
		// location is copied only for COLLECT.
		state = new CheckoutState();
		if(root.isReservation()) {
			state.set_checkout_type(root.getReservation().delivery_type);
			state.set_selected_store(root.getReservation().store);
			if(state.get_checkout_type() == CheckoutType.COLLECT) {
				state.set_selected_location(root.getReservation().location);
			}
		}
		if(order_type_fragment != null)
			order_type_fragment.show_progress(true);
		// If the task cannot start, the exception is swallowed and the field is nulled, so
		// cancel_init skips it and no pickup fetch follows.
		try {
			address_task = new GetDeliveryAddressesTask(root, new AddressListener());
			address_task.execute();
		} catch(Exception _e) {
			address_task = null;
		}
	}

	@Override
	public void cancel_init() {
		if(address_task != null)
			address_task.cancel(true);
		if(pickup_locations_task != null)
			pickup_locations_task.cancel(true);
	}
	
	@Override
	public int get_checkout_type() {
		return state.get_checkout_type();
	}

	@Override
	public void set_checkout_type(int type) {
		state.set_checkout_type(type);
		// Refreshes the pager so that the type-dependent titles of pages 2 and 3 change.
		notifyDataSetChanged();
	}

	public List<CheckoutPickupLocation> get_pickup_locations() {
		return state.get_pickup_locations();
	}

	@Override
	public ContactInfo get_contact_info() {
		return state.get_contact_info();
	}

	@Override
	public void set_contact_info(ContactInfo info) {
		state.set_contact_info(info);
	}

	@Override
	public void set_delivery_address(DeliveryAddress address) {
		state.set_delivery_address(address);
		// available_stores must be non-null, because set_available_stores calls size() on it.
		set_available_stores(address.available_stores);
	}

	@Override
	public void set_available_stores(List<CheckoutStore> stores) {
		// An empty store list clears any selected store before the list is stored.
		if(stores.size() == 0)
			state.set_selected_store(null);
		state.set_available_stores(stores);
		if(select_store_fragment != null)
			select_store_fragment.update_view();
	}

	@Override
	public void set_selected_store(CheckoutStore store) {
		state.set_selected_store(store);
	}

	@Override
	public CheckoutStore getSelectedStore() {
		return state.get_selected_store();
	}
	@Override
	public void set_selected_location(CheckoutPickupLocation location) {
		state.set_selected_location(location);
		// A location that carries a store also switches the selected store; otherwise the earlier
		// store is kept.
		if(location.store != null)
			state.set_selected_store(location.store);
	}

	@Override
	public CheckoutPickupLocation get_selected_location() {
		return state.get_selected_location();
	}

	@Override
	public void set_delivery_slot(DeliverySlot slot) {
		state.set_delivery_slot(slot);
	}

	@Override
	public DeliverySlot get_delivery_slot() {
		return state.get_delivery_slot();
	}

	@Override
	public CheckoutState get_state() {
		return state.clone();
	}

	@Override
	public void set_discount_code(String code) {
		state.set_discount_code(code);
	}

	@Override
	public String get_discount_code() {
		return state.get_discount_code();
	}

	@Override
	public void set_discount(Double amount) {
		state.set_discount(amount);
	}

	@Override
	public Double get_discount_amount() {
		return state.get_discount_amount();
	}

	@Override
	public void set_loyalty_customer(boolean loyalty) {
		state.set_is_loyalty_customer(loyalty);
	}
	@Override
	public void set_position(int position) {
		// Triggers PageChangeListener.onPageSelected, which runs the deactivate and activate
		// calls.
		pager.setCurrentItem(position);
	}

	@Override
	public Fragment get_fragment(int position) {
    	// Returns null for a page whose fragment has not been created yet and for any position
    	// outside 0 to 4.
    	Fragment result;
    	switch(position) {
    	case 0: 
    		result = order_type_fragment;
    		break;
    	case 1:
    		result = address_fragment;
    		break;
    	case 2:
    		result = select_store_fragment;
    		break;
    	case 3:
    		result = select_delivery_slot_fragment;
    		break;
    	case 4:
    		result = delivery_summary_fragment;
    		break;
    	default:
    		result = null;
    	}
    	return result;
	}
	
	@Override
	public void set_allow_replace(boolean allow) {
		state.set_allow_replace(allow);
	}

	@Override
	public boolean get_allow_replace() {
		return state.get_allow_replace();
	}

	@Override
	public void set_delivery(Delivery delivery) {
		state.set_delivery(delivery);
	}

	@Override
	public Delivery get_delivery() {
		return state.get_delivery();
	}
	
	@Override
	public Cart get_cart() {
		return root.getCurrentUser().getCart();
	}

	@Override
	public User get_user() {
		return root.getCurrentUser();
	}

	@Override
	public void set_extra_fees(Bundle fees) {
		state.set_extra_fees(fees);
	}

	@Override
	public Bundle get_extra_fees() {
		return state.get_extra_fees();
	}
	
	@Override
	public void clean() {
		if(image_loader != null)
			image_loader.clean();
	}

	@Override
	public void setDeliveryFee(double amount) {
		state.setDeliveryFee(amount);
	}

	@Override
	public double getDeliveryFee() {
		return state.getDeliveryFee();
	}

	@Override
	public void setDeliveryFeeBoolean(boolean flag) {
		state.setDeliveryFeeBoolean(flag);
	}

	@Override
	public boolean isDeliveryFee() {
		return state.isDeliveryFee();
	}

	@Override
	public DeliveryAddress get_delivery_address() {
		return state.get_delivery_address();
	}

	/**
	 * This listener is for reactions to the delivery address
	 * responses from the backend
	 *
	 */
    private class AddressListener extends GetDeliveryAddressesTask.DeliveryAddressListener {
		@Override
		public void onDeliveryAddresses(boolean success, List<DeliveryAddress> addresses) {
			// Cleared first so that a later cancel_init does not cancel a task that has already
			// finished.
			address_task = null;
			// Uses the first address returned; on failure or an empty list it uses a blank
			// DeliveryAddress instead, and the chain carries on to the pickup locations.
			if(success && addresses.size() > 0) {
				DeliveryAddress address = addresses.get(0);
				CheckoutPagerAdapter.this.set_delivery_address(address);
			} else {
				DeliveryAddress address = new DeliveryAddress();
				CheckoutPagerAdapter.this.set_delivery_address(address);
			}
			if(address_fragment != null)
				address_fragment.update_view();
			/*
			 * Load pickup locations
			 */
			try {
				// The pickup-locations fetch starts only after the address response, so the two
				// requests run one after the other.
				pickup_locations_task = new GetPickupLocationsTask(root, new PickupLocationsListener());
				pickup_locations_task.execute();
			} catch(Exception _e) {
				pickup_locations_task = null;
				set_error_state();
			}
		}
    }

    private class PickupLocationsListener extends GetPickupLocationsTask.PickupLocationsListener {
		@Override
		public void onPickupLocations(boolean success, List<CheckoutPickupLocation> locations) {
			pickup_locations_task = null;
			if(!success) {
				set_error_state();
				return;
			}
			// The order type fragment becomes the cart's task queue listener only once pickup
			// locations have loaded successfully.
			root.getCurrentUser().getCart().setTaskQueueListener(order_type_fragment);
			state.set_pickup_locations(locations);
			if(select_store_fragment != null)
				select_store_fragment.update_view();
		}
    }
    
    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
        	// Logging runs for every selection, nested ones included.
        	tagCalls(position);
           if(!inside_page_select) {
        	   inside_page_select = true;
        	   // For example, moving from page 0 to page 2 calls pages[0].on_deactivate(2), then
        	   // pages[2].on_activate(0), and leaves current_position at 2.
        	   int cur = current_position; 
               current_position = position;
        	   if(pages[cur] != null)
        		   pages[cur].on_deactivate(position);
               if(pages[position] != null)
            	   pages[position].on_activate(cur);
               inside_page_select = false;
           } else {
        	   reservationSwitch(current_position, position);
        	   current_position = position;
           }
        }
    }
    
}
