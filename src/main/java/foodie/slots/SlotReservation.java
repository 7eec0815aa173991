/*
 * Holds one delivery slot reservation: its token, expiration, delivery date and type, store,
 * pickup location and slot. Values come either from setToken or from direct field assignment. The
 * time methods parse expiration_time as a timestamp with a numeric zone offset to report the
 * minutes left and whether the reservation is still active.
 */
package foodie.slots;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.checkout.CheckoutPickupLocation;
import foodie.mock.foodie4mock.checkout.CheckoutStore;
import foodie.mock.foodie4mock.checkout.DeliverySlot;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SlotReservation is the POD structure for storing slot reservation data.
 */

public class SlotReservation {
	public int delivery_slot_id;
	public String store_name;
	public String storeGuId;
	public String delivery_date;
	public int delivery_type;
	public String token;
	public String pickupId;
	public String expiration_time;
	public boolean is_active;
	public String price;
	public MasterFragmentActivity root;
	public CheckoutPickupLocation location;
	public CheckoutStore store;
	public DeliverySlot deliverySlot;
	
	/**
	 * Sets the reservation values from the given json object, which
	 * holds "delivery_slot_id", "token", "expiration_time",
	 * "delivery_date" and "delivery_type".
	 */

	public void setToken(JSONObject token) throws JSONException {

		this.delivery_slot_id = token.getInt("delivery_slot_id");
		this.token = token.getString("token");
		this.expiration_time = token.getString("expiration_time");
		this.delivery_date = token.getString("delivery_date");
		this.delivery_type = token.getInt("delivery_type");
		
		// is_active is set true without looking at expiration_time; checkIfActive recomputes it.
		this.is_active = true;  

	}
	
	/**
	 * determines whether a slot reservation is active or not
	 * based on expiration time
	 * 
	 */
	
	public boolean checkIfActive() throws ParseException {
		// Active means at least one whole minute remains, since getRemainingTime rounds down; 59
		// seconds left counts as inactive.
		if(getRemainingTime() > 0) {	
			this.is_active = true;
		} else  {
			this.is_active = false;
		}
		return this.is_active;
	}
	
	/**
	 * gets remaining time until expiration of slot reservation
	 * in minutes. 
	 *
	 */
	public int getRemainingTime() throws ParseException {

		// The Z pattern expects an RFC 822 offset such as +0200; other shapes throw
		// ParseException.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date expiration = sdf.parse(this.expiration_time);

		long now = System.currentTimeMillis();
		long remaining = 0;

		if(expiration.getTime() > now){
			remaining = expiration.getTime() - now;
		}
		// An expiration in the past leaves remaining at zero; otherwise milliseconds are divided
		// down to whole minutes, e.g. 150000 ms gives 2.
		return (int) remaining / (60 * 1000);
	}
	
	/**
	 * Returns, in order, the expiration as HH:mm, the delivery date as a Date, the slot start and
	 * end times, and the price as text; deliverySlot must be set first.
	 */
	public ArrayList<Object> getRemainingTimeText() throws ParseException {
		
		ArrayList<Object> remaining_time_variables  = new ArrayList<Object>();		
		SimpleDateFormat new_format = new SimpleDateFormat("HH:mm");
		SimpleDateFormat del_date_format = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		
		Date diliver_date = del_date_format.parse(this.delivery_date);
		Date expiration = sdf.parse(this.expiration_time);
		
		remaining_time_variables.add(new_format.format(expiration));
		remaining_time_variables.add(diliver_date);
		remaining_time_variables.add(deliverySlot.start_time);
		remaining_time_variables.add(deliverySlot.end_time);
		remaining_time_variables.add(String.valueOf(price));
		
		return remaining_time_variables;
	}
	
}
