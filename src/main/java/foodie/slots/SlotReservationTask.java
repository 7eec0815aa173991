package foodie.slots;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.checkout.CheckoutPickupLocation;
import foodie.mock.foodie4mock.checkout.CheckoutStore;
import foodie.mock.foodie4mock.checkout.DeliverySlot;
import foodie.mock.foodie4mock.models.PaymentMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class is for creating delivery slot Reservation tasks.
 *
 */
public class SlotReservationTask extends ApiTask {
	
	// the listener for the reservation callbacks
	public SlotReservationTask.SlotReservationTaskListener listener;
	/**
	 * Optional. When non-null it becomes the reservation price. Otherwise the price stays unset
	 * here.
	 */
	private String reservation_price;
	
	/**
	 * SlotReservationTask constructor, returning
	 * data through the SlotReservationTaskListener
	 * @param function
	 * @param params
	 * @param listener
	 * @throws Exception
	 */
	
	public SlotReservationTask(Activity context, String function, Bundle params, String reservation_price, ApiListener listener) throws Exception  {
		super(context, function, params, listener);
		// The listener must implement SlotReservationTaskListener, or the constructor throws
		// ClassCastException.
		this.listener = (SlotReservationTaskListener) listener;
		this.reservation_price = reservation_price;
	}
	
	/**
	 * when the call is complete, start parsing the result
	 */
	
	@Override
	protected void onPostExecute(String result) {
		//hide progress bar
		listener.onQueryStart(false);
		 if(listener == null) {
			 listener.onReservationComplete(false, null);
		 } else{
			 parseResult(result);
		 }
	}
	
	/**
	 * This method parses the API call results into a JSON object
	 * @param result
	 *
	 * JSON object should be in format:
	 * { "status" : 200,
	 * 	 "message" : {
	 * 			"reservation": {
	 *				"delivery_slot": {
	 *					...
	 *				}, 
	 *				"token": ...,
	 *				"expiration_time": ...,
	 *				"delivery_date": ...,
	 *				"store": {
	 *					..
	 *				}
	 *			}
	 *		}
	 *	}
	 * 
	 */
	
	private void parseResult(String result) {
		// A top level that is not an object is reported as a failure through the JSONException
		// path.
		JSONTokener jtok = new JSONTokener(result);
		
		try {
			Object val = jtok.nextValue();
			if(!(val instanceof JSONObject)) throw new JSONException("Invalid response");
			
			JSONObject response = (JSONObject)val;
			int status = response.getInt("status");
			// Any status other than 200 reports failure without reading message.
			if(status != 200) {
				listener.onReservationComplete(false, null);
			} else {
				JSONObject message = response.getJSONObject("message");
				// make an object out of delivery slot object from result JSON
				JSONObject jsonslot = message.getJSONObject("reservation");
				//create a reserved slot object
				SlotReservation reserved_slot = new SlotReservation();
				
				//Check if price is supplied from caller
				if(reservation_price != null) {
					reserved_slot.price = reservation_price;
				}
				
				reserved_slot.delivery_date = jsonslot.getString("delivery_date");
				//set token
				reserved_slot.token = jsonslot.getString("token");

				//save expiration time
				reserved_slot.expiration_time = jsonslot.getString("expiration_time");

				//set delivery slot information to created slot reservation
				reserved_slot.delivery_slot_id = jsonslot.getJSONObject("delivery_slot").getInt("id");
				reserved_slot.delivery_type = jsonslot.getJSONObject("delivery_slot").getInt("delivery_type");
				//set is_active state
				reserved_slot.is_active = true;

				final DeliverySlot _del_slot = new DeliverySlot();
				_del_slot.collection_price = jsonslot.getJSONObject("delivery_slot").getDouble("collection_price");
				_del_slot.delivery_price = jsonslot.getJSONObject("delivery_slot").getDouble("delivery_price");
				// The id is the delivery date, "|" and the slot id, for example "D|42". The
				// adapter matches listed slots by equal ids, so the format must agree with theirs.
				_del_slot.id = jsonslot.getString("delivery_date") + "|" + jsonslot.getJSONObject("delivery_slot").getString("id");
				_del_slot.start_time = jsonslot.getJSONObject("delivery_slot").getString("delivery_start_time");
				_del_slot.end_time = jsonslot.getJSONObject("delivery_slot").getString("delivery_end_time");
				reserved_slot.deliverySlot = _del_slot;

				// pickupId stays null when the slot has no pickup location, which skips the
				// location lookup below.
				if (jsonslot.getJSONObject("delivery_slot").has("pickup_location_id")){
					reserved_slot.pickupId = "" + jsonslot.getJSONObject("delivery_slot").getInt("pickup_location_id");
				}

				JSONObject store = jsonslot.getJSONObject("store");
				reserved_slot.store_name = store.getString("name");
				reserved_slot.storeGuId = store.getString("store_guid");
				
				//Check if there is info for pickup
				//Set the info to the Reservation Info
				//Added check for when there are stores that don't have any pickup locations
				//In which case, there is no pickup location associated with the slot either
				if(store.has("pickup_locations") && reserved_slot.pickupId != null) {
					// Looks for the store location whose id equals pickupId, and the first match
					// wins. With no match, location stays null.
					JSONArray json_locations = store.getJSONArray("pickup_locations");
					for(int i = 0; i < json_locations.length(); i++) {
						
						JSONObject location_obj = json_locations.getJSONObject(i);
						if(location_obj.getInt("id") != Integer.parseInt(reserved_slot.pickupId)) continue;
						
						//Parse pickup location 
						CheckoutPickupLocation location = new CheckoutPickupLocation();
						CheckoutStore cs = new CheckoutStore();

						// The store is parsed from the same store object used above.
						cs.init_from_reservation_json (jsonslot.getJSONObject("store"));
						location.store = cs;
						
						location.id = Integer.parseInt(reserved_slot.pickupId);
						location.name = location_obj.optString("name", "");
						location.description = location_obj.optString("description", "");
						// Missing coordinates default to -1.0 and missing strings to empty.
						// delivery_type and each instruction's text and step are required, and a
						// missing one fails the whole reservation.
						location.lat = location_obj.optDouble("lat", -1.0);
						location.lon = location_obj.optDouble("lon", -1.0);
						location.delivery_type = location_obj.getInt("delivery_type");
						location.street = location_obj.optString("street", "");
						location.zip = location_obj.optString("zip", "");
						location.city = location_obj.optString("city", "");
						location.country = location_obj.optString("country", "");
						location.support_tel = location_obj.optString("support_tel", "");
						//Instructions
						location.instructions = new ArrayList<CheckoutPickupLocation.Instruction>();
						JSONArray ja = location_obj.optJSONArray("instructions");

						if (ja != null && ja.length() > 0) {
							for (int j = 0; j < ja.length(); j++) {
								JSONObject so = ja.getJSONObject(j);
								CheckoutPickupLocation.Instruction step = new CheckoutPickupLocation.Instruction();
								step.text = so.getString("text");
								step.step = so.getInt("step");
								location.instructions.add(step);
							}
						}

						//Payment methods
						location.on_delivery_payment_methods = new ArrayList<PaymentMethod>();
						location.online_payment_methods = new ArrayList<PaymentMethod>();

						JSONObject pm = location_obj.optJSONObject("payment_methods");
						if (pm != null) {
							ja = pm.optJSONArray("on_delivery");
							if (ja != null && ja.length() > 0) {
								for (int j = 0; j < ja.length(); j++) {
									JSONObject me = ja.getJSONObject(j);
									PaymentMethod method = new PaymentMethod();
									method.method = PaymentMethod.Method.ON_DELIVERY;
									// Methods whose init_from_json returns false are dropped.
									if (method.init_from_json(me))
										location.on_delivery_payment_methods.add(method);
								}
							}
							ja = pm.optJSONArray("online");
							if (ja != null && ja.length() > 0) {
								for (int j = 0; j < ja.length(); j++) {
									JSONObject me = ja.getJSONObject(j);
									PaymentMethod method = new PaymentMethod();
									method.method = PaymentMethod.Method.ONLINE;
									if (method.init_from_json(me))
										location.online_payment_methods.add(method);
								}
							}
						}

						//set the location to reservation
						reserved_slot.location = location;
						break;
					}
				}
				// Reached only once every required field has parsed. Any JSONException reports
				// failure instead and discards the partial reservation.
				listener.onReservationComplete(true, reserved_slot);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onReservationComplete(false, null);
		}
	}
	
	/**
	 * The class whose implementations are registered as the slot reservation task
	 * listeners need to implement this interface in order to receive status
	 * notifications from the SlotReservationTask.
	 */
	
	public static interface SlotReservationTaskListener extends ApiListener {
		
		/**
		 * This is called once the query has finished, success is true
		 * if there were no errors, false otherwise. If success is true,
		 * the reserved slot is in the reserved_slot parameter.
		 * @param success
		 * @param reserved_slot
		 */
		public void onReservationComplete(Boolean success, SlotReservation reserved_slot);
	}
}
