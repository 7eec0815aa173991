/*
 * Sends a delivery address to the address-check endpoint and turns the reply into an availability
 * code, a list of delivering stores, or a list of address suggestions for the listener. Both
 * constructors put the same address fields into the request; one builds a new Bundle, the other
 * adds them to a caller-supplied one. On status 200 the reply says available or not, 300 gives
 * suggestions, and 404 means an invalid address. Any other status, a parse error or an unexpected
 * shape counts as not available. A missing reply is an internal failure, and cancellation is
 * reported as CANCELLED.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckDeliveryAvailabilityTask extends ApiTask
{
	/**
	 * Codes passed as the first argument of onDeliveryAvailable.
	 */
	public final static int DELIVERY_AVAILABLE = 0;
	public final static int DELIVERY_NOT_AVAILABLE = 1;
	public final static int INVALID_ADDRESS = 2;
	public final static int INTERNAL_FAILURE = 3;
	public final static int CANCELLED = 4;
	
	public static class DeliveryAvailabilityListener implements ApiListener
	{
		public void onQueryStart(boolean starting) {}

		public void onDeliveryAvailable(int availability, List<CheckoutStore> stores) {}

		/**
		 * By default suggestions are turned into a plain not-available result, so a listener that
		 * ignores suggestions still gets a callback.
		 */
		public void onSuggestions(List<ContactInfo> suggestions) {
			onDeliveryAvailable(DELIVERY_NOT_AVAILABLE, null);
		}
	}
	public CheckDeliveryAvailabilityTask(final Activity context, ContactInfo address, DeliveryAvailabilityListener listener) throws Exception
	{
		Bundle params = new Bundle();

		params.putString("part_street", address.street);
		params.putString("part_building", address.apt);
		params.putString("zip", address.zip);
		params.putString("city", address.city);
		// The state field is sent only when the app configuration enables it; the same switch
		// decides whether a state is read from each suggestion.
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.ADDRESS_STATE))
			params.putString("state", address.state);
		params.putString("list_all", "true");
		params.putString("assortment_groups", "all");
		
		super.init(context, "/api/order/check_address", params, listener);
	}
	
	/**
	 * Writes into the given Bundle, so the caller's extra parameters go out with the address and
	 * any of the same keys are overwritten.
	 */
	public CheckDeliveryAvailabilityTask(final Activity context, ContactInfo address, Bundle params, DeliveryAvailabilityListener listener) throws Exception
	{
		params.putString("part_street", address.street);
		params.putString("part_building", address.apt);
		params.putString("zip", address.zip);
		params.putString("city", address.city);
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.ADDRESS_STATE))
			params.putString("state", address.state);
		params.putString("list_all", "true");
		params.putString("assortment_groups", "all");

		super.init(context, "/api/order/check_address", params, listener);
	}
	
	@Override
	protected void onCancelled(final String result)
	{
		// Casting a null listener gives null without error, so the null check after it is enough.
		DeliveryAvailabilityListener dlist = (DeliveryAvailabilityListener) listener;

		if (dlist != null)
			dlist.onDeliveryAvailable(CANCELLED, null);			
	}
	
	@Override
	protected void onPostExecute(final String result)
	{
		if (listener != null)
		{
			DeliveryAvailabilityListener dlist = (DeliveryAvailabilityListener) listener;
			// No reply body at all is the one case reported as INTERNAL_FAILURE.
			if (result == null)
				dlist.onDeliveryAvailable(INTERNAL_FAILURE, null);
			else
			{
				try {
					JSONTokener jtok = new JSONTokener(result);
					JSONObject object = (JSONObject) jtok.nextValue();
					int status = object.getInt("status");
					if (status == 200) {
						JSONObject message = object.getJSONObject("message");
						boolean available = message.getBoolean("delivery_available");
						if (!available)
							dlist.onDeliveryAvailable(DELIVERY_NOT_AVAILABLE, null);
						else {
							// Only the store guid is taken from each entry; an empty
							// delivery_stores array still gives DELIVERY_AVAILABLE with an empty
							// list.
							ArrayList<CheckoutStore> stores = new ArrayList<CheckoutStore>();
							JSONArray store_list = message.getJSONArray("delivery_stores");
							for (int i = 0; i < store_list.length(); ++i) {
								JSONObject store = store_list.getJSONObject(i);
								CheckoutStore cs = new CheckoutStore();
								cs.guid = store.getString("store_guid");
								stores.add(cs);
							}
							dlist.onDeliveryAvailable(DELIVERY_AVAILABLE, stores);
						}
					}
					else if (status == 300) {
						JSONObject message = object.getJSONObject("message");
						JSONArray sugga = message.getJSONArray("suggestions");

						ArrayList<ContactInfo> suggestions = new ArrayList<ContactInfo>();
						for (int i = 0; i < sugga.length(); ++i) {
							ContactInfo ci = new ContactInfo();
							JSONObject suggestion = sugga.getJSONObject(i);
							// Street name and number are joined with a space, so "Main St" and "5"
							// become "Main St 5".
							ci.street = suggestion.getString("street_name");
							ci.street += " " + suggestion.getString("street_number");
							ci.apt = suggestion.getString("building");
							ci.zip = suggestion.getString("zip_code");
							ci.city = suggestion.getString("city");
							if (AppConfig.getInstance().isFunctionEnabled(AppConfig.ADDRESS_STATE))
								ci.state = suggestion.getString("state");
							suggestions.add(ci);
						}
						dlist.onSuggestions(suggestions);
					}
					else if (status == 404)
						dlist.onDeliveryAvailable(INVALID_ADDRESS, null);
					else
						dlist.onDeliveryAvailable(DELIVERY_NOT_AVAILABLE, null);
				} catch (JSONException | ClassCastException e) {
					// One malformed suggestion or store entry discards the whole reply and reports
					// not available.
					Log.d("Foodie", "CheckDeliveryAvailabilityTask::onPostExecute : " + e.toString());
					dlist.onDeliveryAvailable(DELIVERY_NOT_AVAILABLE, null);
				}
			}
		}			
	}
}
