/*
 * Declares the shared checkout model that checkout pages and tasks read and write. It covers the
 * state object, cart, user, contact and delivery address, slot, checkout type, selected store or
 * pickup location, discount, extra fees and delivery fee. It also exposes page navigation through
 * set_position and get_fragment and the setup hooks init_state and cancel_init.
 * CheckAvailabilityTask calls set_delivery and then reads get_state again, so it relies on the new
 * delivery showing up through the state.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Fragment;
import android.os.Bundle;

import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.User;

import java.util.List;

public interface CheckoutController 
{
	public CheckoutState get_state();

	public Delivery get_delivery();

	public User get_user();

	public ImageLoader get_image_loader();

	public Cart get_cart();

	public ContactInfo get_contact_info();

	public DeliverySlot get_delivery_slot();

	/**
	 * The checkout type is a plain int, compared elsewhere with CheckoutType.DELIVERY.
	 */
	public int get_checkout_type();

	public DeliveryAddress get_delivery_address();

	public CheckoutStore getSelectedStore();

	public CheckoutPickupLocation get_selected_location();

	public boolean get_allow_replace();

	public String get_discount_code();

	/**
	 * Returns a boxed Double, so the value may be null and unboxing a null throws.
	 */
	public Double get_discount_amount();

	public void set_delivery_address(DeliveryAddress addr);

	public void set_contact_info(ContactInfo info);

	public void set_delivery_slot(DeliverySlot slot);

	public void set_delivery(Delivery delivery);

	public void set_checkout_type(int type);

	public void set_selected_store(CheckoutStore store);

	public void set_selected_location(CheckoutPickupLocation location);

	public void set_allow_replace(boolean allow);

	public void set_discount_code(String discount_code);

	public void set_discount(Double discount);

	public void set_loyalty_customer(boolean is_loyalty_customer);

	public void set_available_stores(List<CheckoutStore> stores);

	public void set_extra_fees(Bundle bundle);

	public Bundle get_extra_fees();

	public void set_position(int position);

	public Fragment get_fragment(int position);

	public void init_state();

	public boolean isDeliveryFee();

	public double getDeliveryFee();

	public void setDeliveryFee(double deliveryFee);

	public void setDeliveryFeeBoolean(boolean deliveryFeeBoolean);

	public void cancel_init();
}
