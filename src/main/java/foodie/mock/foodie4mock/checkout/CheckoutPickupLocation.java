/*
 * Data holder for a pickup location and its optional store, which exposes its two payment-method
 * lists through PaymentInterface.
 */
package foodie.mock.foodie4mock.checkout;

import foodie.mock.foodie4mock.models.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

public class CheckoutPickupLocation implements PaymentInterface {

	public static class Instruction {
		public String text = null;
		public int step = -1;
	}

	public CheckoutStore store = null;
	public long id = -1;
	public String name = null;
	public String description = null;
	public String address = null;
	public double lat = 0;
	public double lon = 0;
	public long delivery_type = -1;
	public String street = null;
	public String zip = null;
	public String city = null;
	public String country = null;
	public String support_tel = null;
	public ArrayList<PaymentMethod> on_delivery_payment_methods = null;
	public ArrayList<PaymentMethod> online_payment_methods = null;
    public ArrayList<Instruction> instructions = null;

	/**
	 * Whether this location can be used for checking out a basket
	 * in a specific store
	 */
	public boolean valid_for_checkout(long assortmentGroupId) {
		// True only when the given id equals the linked store's assortmentGroupId; store must be
		// non-null.
		return assortmentGroupId == store.assortmentGroupId;
	}


	@Override
	public List<PaymentMethod> get_online_payment_methods() {
		return online_payment_methods;
	}
	
	@Override
	public List<PaymentMethod> get_ondelivery_payment_methods() {
		return on_delivery_payment_methods;
	}

	@Override
	public boolean has_online_payment() {
		// Both a null list and an empty list count as having no online payment;
		// has_pay_on_delivery applies the same rule.
		return online_payment_methods != null && online_payment_methods.size() > 0;
	}

	@Override
	public boolean has_pay_on_delivery() {
		return on_delivery_payment_methods != null && on_delivery_payment_methods.size() > 0;
	}

}
