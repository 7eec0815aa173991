package foodie.mock.foodie4mock.checkout;

import android.os.Bundle;

import foodie.mock.foodie4mock.models.PaymentMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mutable holder for the choices made during one checkout. clone() is a shallow copy, so the
 * address, the pickup location list, the extra fees bundle and the selected store stay shared with
 * the copy.
 */
public class CheckoutState implements Cloneable
{

    // Indicates whether our customer is fidelity/loyalty customer or not.
    private boolean loyalty_customer = true ;

    // Used along with 'loyalty_customer' to indicate the card ID that
    // will be used to identify the (fidelity) customer.
    private String loyalty_customer_id = "" ;

	private CheckoutStore selected_store	= null ;
	private CheckoutPickupLocation	selected_location = null;

	private ArrayList<CheckoutPickupLocation> pickup_locations = new ArrayList<CheckoutPickupLocation>() ;

	private Delivery delivery = null ;

	// Address for receiving the order.
	private DeliveryAddress address = new DeliveryAddress() ;

	// Picker note.
	private String picker_note = "" ;

	// Driver note.
	private String driver_note = "" ;

	// The selected delivery slot for a delivery.
	private DeliverySlot slot = null ;

	// CRC of the selected shopping list. Optional.
	private String shopping_list_crc = "" ;

	// String containing discount code.
	private String discount_code = null;

	// Token for reservation checkout
	private String reservationToken = null;

	// Whether delivery will accept replacement items.
	private boolean allow_replace = true ;

	// Bundle containing extra fees associated with this checkout.
	private Bundle extra_fees = new Bundle();

	private  Double discount_amount;
	/**
	 * 0 makes status() validate a delivery to the address and store. Any other value validates the
	 * selected pickup location instead.
	 */
	private int checkout_type = CheckoutType.DELIVERY ;
	private boolean online_payment = false ;

	// Selected payment method.
	private PaymentMethod payment_method = null ;

	private double deliveryFee = 0.0;
	private boolean isDeliveryFee = false;

    public enum Status
    {
		OK, INVALID_ADDRESS, INVALID_SLOT, INVALID_STORE, INVALID_NAME,
        INVALID_STREET_ADDRESS, INVALID_ZIP, INVALID_CITY, INVALID_EMAIL, INVALID_PHONE
    }

	// Invoice number for this checkout, if any.
	private String invoice_number = null ;

    /**
     * Checks run in a fixed order and the first failure wins, so a missing name is reported before
     * a missing email or phone. A contact field counts as missing when it is null or empty. Type 0
     * also needs street, zip, city and a store with a non-empty guid. Any other type needs only a
     * pickup location whose id is not -1.
     */
    public Status status()
	{
		Status status ;
        // An address whose id is -1 counts as not chosen.
        if (address == null) { status = Status.INVALID_ADDRESS ; }
        else if (address.id == -1) { status = Status.INVALID_ADDRESS ; }
        else if (address.contact_info.name == null || address.contact_info.name.isEmpty()) { status = Status.INVALID_NAME ;  }
        else if (address.contact_info.email == null || address.contact_info.email.isEmpty()) { status = Status.INVALID_EMAIL ;  }
        else if (address.contact_info.phone == null || address.contact_info.phone.isEmpty() ) { status = Status.INVALID_PHONE ;  }
        else if (checkout_type == CheckoutType.DELIVERY) 
		{
            if (address.contact_info.street == null || address.contact_info.street.isEmpty() ) { status = Status.INVALID_STREET_ADDRESS ;  }
            else if (address.contact_info.zip == null || address.contact_info.zip.isEmpty() ) { status = Status.INVALID_ZIP ; }
            else if (address.contact_info.city == null || address.contact_info.city.isEmpty() ) { status = Status.INVALID_CITY ; }

			else if (selected_store == null || selected_store.guid == null
                    || selected_store.guid.isEmpty()) { status = Status.INVALID_STORE;}
            else { status = Status.OK; }
        }
		else {
			// Pickup checkouts ignore the selected store; a location id of -1 counts as none
			// selected.
			if (selected_location == null || selected_location.id == -1) { status = Status.INVALID_STORE ; }
            else { status = Status.OK; }
        }
		       return status;
	}

	@Override
	public CheckoutState clone()
	{
		// ret stays null only if super.clone() throws, which implementing Cloneable rules out.
		CheckoutState ret = null ;
		try
		{
			ret = (CheckoutState) super.clone() ;
		}
		catch (CloneNotSupportedException ex)
		{
			// never thrown since we implement Cloneable
		}
		return ret ;
	}

	/**
	 * Tell whether this is reservation checkout or not
	 */
	public boolean isReservation()
	{
		// Any non-null token marks a reservation checkout; setReservation(null) turns it back into
		// a normal one.
		return reservationToken != null;
	}

	/*
	* Set reservation token
	* @param token reservation token
	 */
	public void setReservation(String token)
	{
		reservationToken = token;
	}

	/*
	* Get reservation token
	* @return reservation token
	 */
	public String getReservation()
	{
		return reservationToken;
	}

	/**
	 * The "is loyalty customer" accessor.
	 */
	public boolean is_loyalty_customer()
	{
		return loyalty_customer;
	}
	public boolean is_online_payment()
	{
		return online_payment;
	}

	public void set_online_payment(boolean value)
	{
		online_payment = value ;
	}


	/**
	 * The "is loyalty customer" mutator.
	 */
	public void set_is_loyalty_customer(boolean value)
	{
		loyalty_customer = value;
	}


	/**
	 * The "loyalty card id" accessor.
	 */
	public String get_loyalty_customer_id()
	{
		return loyalty_customer_id;
	}

	/**
	 * The "loyalty card id" mutator.
	 */
	public void set_loyalty_customer_id(String value)
	{
		// Null is stored as an empty string, so the getter never returns null.
		loyalty_customer_id = (value != null) ? value : "" ;
	}

	public int get_checkout_type()
	{
		return checkout_type ;
	}

	public void set_checkout_type(int checkout_type)
	{
		this.checkout_type = checkout_type ;
	}

	public ContactInfo get_contact_info()
	{
		return address.contact_info ;
	}

	public void set_contact_info(ContactInfo info)
	{
		address.contact_info = info ;
	}

	public PaymentMethod get_payment_method()
	{
		return payment_method ;
	}

	public void set_payment_method(PaymentMethod payment_method)
	{
		this.payment_method = payment_method ;
	}

	/**
	 * Set stores available for delivery. If a store is selected and it is not in
	 * the list of <code>stores</code>, the first available store is selected instead.
	 *@param stores list of available stores
	 */
	public void set_available_stores(List<CheckoutStore> stores)
	{
		// The list is copied and stored on the address, so replacing the address later also
		// replaces the available stores.
		address.available_stores = new ArrayList<CheckoutStore>(stores);

		// get_selected_store() may first adopt the address's own selected store before the check
		// below.
		CheckoutStore selected = get_selected_store() ;
		if (null != selected)
		{
			boolean found = false;
			// Stores match by guid, so every available store needs a non-null guid here.
			for (CheckoutStore current: address.available_stores) { if (current.guid.equals(selected.guid)) { found = true; break; }}

		// If the selected store is not among the available stores, select the first one.
		if (!found && (address.available_stores.size() > 0) )
		{
			selected_store = address.available_stores.get(0) ;
		}
	}
}

	/**
	 * Return stores available for delivery
	 */
	public List<CheckoutStore> get_available_stores()
	{
		// Read-only view backed by the address's list; it reflects later changes to that list.
		return Collections.unmodifiableList(address.available_stores) ;
	}

	public void set_pickup_locations(List<CheckoutPickupLocation> locations)
	{
		pickup_locations = new ArrayList<CheckoutPickupLocation>(locations) ;
	}

	public List<CheckoutPickupLocation> get_pickup_locations()
	{
		return Collections.unmodifiableList(pickup_locations) ;
	}

	/**
	 * Set the selected store.
	 */
	public void set_selected_store(CheckoutStore store)
	{
		selected_store = store;
		// A slot chosen for the previous store is dropped, so a new one must be picked after any
		// store change.
		slot = null ;
	}

	/**
	 * Return the selected store.
	 */
	public CheckoutStore get_selected_store()
	{
	
		// Lazily falls back to the address's selected store and caches it. Once cached, a later
		// set_delivery_address does not replace it.
		if (null == selected_store && address != null)
		{
			selected_store = address.selected_store ;
		}
		return selected_store ;
	}

	public void set_selected_location(CheckoutPickupLocation location)
	{
		selected_location = location;
		// The slot is cleared here too, as with set_selected_store.
		slot = null ;
	}

	public CheckoutPickupLocation get_selected_location()
	{
		return selected_location ;
	}

	/**
	 * Set the selected delivery slot.
	 */
	public void set_delivery_slot(DeliverySlot slot)
	{
		this.slot = slot ;
	}

	/**
	 * Return current selected delivery slot.
	 */
	public DeliverySlot get_delivery_slot()
	{
		return slot ;
	}

	/**
	 * Set the delivery address.
	 */
	public void set_delivery_address(DeliveryAddress address)
	{
		// address must not be null, because the next line reads its store list.
		this.address = address ;
		// Re-validates the current selection against the new address's stores, possibly moving it
		// to the first one.
		this.set_available_stores(this.address.available_stores);
	}

	/**
	 * Return current delivery address.
	 */
	public DeliveryAddress get_delivery_address()
	{
		return address ;
	}


	public String get_shopping_list_crc()
	{
		return shopping_list_crc ;
	}

	public void set_shopping_list_crc(String crc)
	{
		shopping_list_crc = (crc != null)? crc: "" ;
	}

	/**
	 * Set current delivery.
	 */
	public void set_delivery(Delivery d)
	{
		this.delivery = d ;
	}

	/**
	 * Get current delivery.
	 */
	public Delivery get_delivery()
	{
		return this.delivery ;
	}

	public String get_picker_note()
	{
		// The setters accept null; the getters map it to an empty string.
		return (picker_note != null) ? picker_note : "" ;
	}

	public String get_driver_note()
	{
		return (driver_note != null) ? driver_note : "" ;
	}


	public void set_picker_note(String value)
	{
		picker_note = value ;
	}

	public void set_driver_note(String value)
	{
		driver_note = value ;
	}

	public void set_discount_code (String value)
	{
		discount_code = value;
	}

	public String get_discount_code()
	{
		return (discount_code != null) ? discount_code : "" ;
	}

	public void set_allow_replace(boolean value)
	{
		allow_replace = value ;
	}

	public boolean get_allow_replace()
	{
		return allow_replace ;
	}

	public void set_extra_fees(Bundle fees)
	{
		extra_fees = fees ;
	}

	public Bundle get_extra_fees()
	{
		return extra_fees ;
	}

	public void set_discount(Double amount)
	{
		discount_amount = amount;
	}

	public Double get_discount_amount ()
	{
		// An unset discount reads as 0.0.
		return discount_amount != null ? discount_amount : 0.0 ;
	}

	public void setDeliveryFee(double amount)
	{
		deliveryFee = amount;
	}

	public double getDeliveryFee()
	{
		return deliveryFee;
	}

	public void setDeliveryFeeBoolean(boolean isSet)
	{
		isDeliveryFee = isSet;
	}


	public boolean isDeliveryFee()
	{
		return isDeliveryFee;
	}


	public String get_invoice_number()
	{
		return invoice_number ;
	}

	public void set_invoice_number(String value)
	{
		invoice_number = value ;
	}
}
