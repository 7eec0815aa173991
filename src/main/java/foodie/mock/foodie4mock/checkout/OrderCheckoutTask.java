/*
 * Builds the GET request to "/api/order/checkout/" from a CheckoutState and turns a successful
 * response into an Order for OrderCheckoutListener.onCheckout. The constructor adds optional
 * parameters only when the state has them: loyalty, reservation, discount code, shopping-list CRC
 * and online payment. onPostExecute reports (null, 0) for no response or malformed JSON, (null,
 * status) for any status other than 200, and (order, 200) on success.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.Order;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrderCheckoutTask extends ApiTask {

	public OrderCheckoutTask(Activity context, CheckoutState state, OrderCheckoutListener listener) throws Exception {
        Bundle params = new Bundle();
		params.putString("delivery", Long.toString(state.get_delivery().id));
		params.putString("collector_message", state.get_picker_note());
		params.putString("driver_message", state.get_driver_note());
        // bonus_card is sent for every loyalty customer, but loyalty_customer_id only when it is
        // non-empty. The id must be non-null here because length() is called on it.
        if(state.is_loyalty_customer()) {
        	params.putString("bonus_card", "true");
            if(state.get_loyalty_customer_id().length() > 0) {
                params.putString("loyalty_customer_id", state.get_loyalty_customer_id());
            }
        }

		if(state.isReservation()) {
        	params.putString("reservation", state.getReservation());
		}
        // A null or empty discount code sends no discount_code parameter at all.
        if(state.get_discount_code() != null && !state.get_discount_code().isEmpty()) {
            params.putString("discount_code", state.get_discount_code());
        }

		// get_shopping_list_crc() must return non-null, since length() is called on it; an empty
		// CRC is omitted.
		if(state.get_shopping_list_crc().length() > 0) {
			params.putString("shopping_list_crc", state.get_shopping_list_crc());
		}
		if(state.is_online_payment()) {
			params.putString("payment_online", "1");
			// The path is appended to the site base URL directly, with no separator added.
			params.putString("redirect_url", AppConfig.getInstance().getSiteBaseUrl() + "checkout/ack_payment");
			params.putString("use_wallet", "1");
		}
		super.init_get(context, "/api/order/checkout/", params, listener);
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(listener != null) {
			OrderCheckoutListener list = (OrderCheckoutListener) listener;
			
			if(result == null) {
                list.onCheckout(null, 0);
			} else {
				try {
					JSONTokener jtok = new JSONTokener(result);
					// The cast throws ClassCastException when the body is a JSON array or a
					// primitive; the catch below handles it like a JSON error.
					JSONObject object = (JSONObject) jtok.nextValue();
					int status = object.getInt("status");

					if(status == 200) {
						JSONObject message = object.getJSONObject("message");

						JSONObject delivery_obj = message.getJSONObject("delivery");
						Order order = new Order();

						// If any of the required delivery fields is missing, a JSONException is
						// thrown and the whole response is reported as (null, 0), not with the
						// server's status.
						order.dts_id = delivery_obj.getLong("dts_unique_id");
						order.visible_id = delivery_obj.getString("vendor_id");
									
						order.delivery_type = delivery_obj.getInt("delivery_type");	
										
						order.address = new DeliveryAddress();
						JSONObject address_obj = delivery_obj.getJSONObject("delivery_address");
						order.address.init_from_json(address_obj);

						String date = delivery_obj.getString("delivery_time");
						order.delivery_date = Util.parse_time(date);
						order.created_at = Util.parse_time(delivery_obj.getString("created_at"));
						// With delivery_type 0, only store is filled, using guid_or_locid as its
						// GUID. Any other type fills only pickup_location, reading the same field
						// as a numeric id. The other field is set to null, so callers can branch
						// on which one is non-null.
						if(order.delivery_type == 0) {
							order.pickup_location = null;
							order.store = new CheckoutStore();
							order.store.guid = delivery_obj.getString("guid_or_locid");
						} else {
							order.store = null;
							order.pickup_location = new CheckoutPickupLocation();
							order.pickup_location.id = Long.parseLong(delivery_obj.getString("guid_or_locid"));
						}
						// optString returns an empty string when the key is absent, so
						// checkout_url is never null here.
						order.checkout_url = message.optString("checkout_url");
						list.onCheckout(order, status);
					} else {
						Log.d("Foodie", "OrderCheckout not ok: " + result);
						list.onCheckout(null, status);
					}
				} catch (JSONException | ClassCastException e) {
					Log.d("Foodie", "OrderCheckout not ok: " + e.toString());
					list.onCheckout(null, 0);
				}
			}
		}
	}


	/**
	 * A concrete class whose methods do nothing; callers override onCheckout only.
	 */
	public static class OrderCheckoutListener implements ApiListener {
		public void onCheckout(Order order, int status) {}
		@Override
		public void onQueryStart(boolean start) {}
	}

}
