/*
 * Decides whether checkout needs a new delivery record before asking the server which cart items
 * are available, and reports the outcome through a CheckAvailabilityListener. The constructor
 * compares the stored Delivery with the current checkout type and the selected store or pickup
 * location. It then prepares either a CreateDeliveryTask or a direct availability query.
 * doInBackground only posts work back to the UI thread, where the chosen task is started. After a
 * delivery is created, its listener saves it on the controller and chains the availability query.
 * Every failure the listener is told about arrives as onAvailability(null, null).
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.Cart;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckAvailabilityTask extends AsyncTask<Void, Void, String>
{	
	/**
	 * Set only when the constructor decides a new delivery is required; its being non-null is what
	 * makes doInBackground create a delivery first.
	 */
	private CreateDeliveryTask create_delivery_task = null;
	private CheckAvailabilityInternal check_availability_task = null;
	private Activity context = null;
	private CheckoutController controller = null;
	private CheckAvailabilityListener listener = null;
	
	/**
	 * GET request to the availability endpoint for the delivery currently held in the checkout
	 * state, sent as its id in the "delivery" parameter.
	 */
	private class CheckAvailabilityInternal extends ApiTask {
		public CheckAvailabilityInternal(Activity context, CheckoutState state, CheckAvailabilityListener listener) throws Exception
		{
			Bundle params = new Bundle();
			
			Delivery delivery = state.get_delivery();
			// Throws before any request is built, so a delivery must exist in the state before
			// this query is created.
			if (delivery == null)
				throw new Exception("Delivery not set for order/availability");
			params.putString("delivery", Long.toString(delivery.id));
			super.init_get(context, "/api/order/availability/", params, listener);
		}
		
		@Override
		protected void onPostExecute(final String result)
		{
			if (listener != null)
			{
				CheckAvailabilityListener list = (CheckAvailabilityListener) listener;
				// A null result means the request produced no body; it is reported the same way as
				// a rejected check.
				if (result == null)
					list.onAvailability(null, null);
				else
				{
					try {
						JSONTokener jtok = new JSONTokener(result);
						JSONObject object = (JSONObject) jtok.nextValue();
						int status = object.getInt("status");
						if (status == 200)
						{
							JSONObject message = object.getJSONObject("message");
							JSONObject shopping_list = message.getJSONObject("shopping_list");
							Cart cart = new Cart(shopping_list);
							
							Bundle fees = new Bundle();
							// Optional block; the plastic bag fee is copied only when present and
							// positive, so the -1 default or a 0 leaves the bundle empty, while
							// 0.15 is stored.
							JSONObject extra_fees = message.optJSONObject("extra_fees");
							if (extra_fees != null) {
								double p = extra_fees.optDouble("plastic_bag", -1);
								if (p > 0)
									fees.putDouble("plastic_bag", p);
							}
							
							list.onAvailability(cart, fees);
						}
						else
							list.onAvailability(null, null);
					} catch (JSONException | ClassCastException e) {
						// A non-object top-level reply fails the cast and ends here along with
						// malformed JSON or missing keys.
						list.onAvailability(null, null);
					}
				}
			}			
		}
	}
	
	/**
	 * Second step of the chain: the new delivery is saved on the controller first, so
	 * CheckAvailabilityInternal finds it through get_state() when it builds its request.
	 */
	private class CreateDeliveryListener extends CreateDeliveryTask.CreateDeliveryListener {
		@Override
		public void onDeliveryCreated(boolean success, Delivery delivery) 
		{
			try {
				if (success) {
					controller.set_delivery(delivery);
					check_availability_task = new CheckAvailabilityInternal(context, controller.get_state(), listener);
					check_availability_task.execute();
				}
				else {
					if (listener != null)
						listener.onAvailability(null, null);				
				}
			} catch (Exception e) {
				// Exceptions here, including the missing-delivery one, are only logged and the
				// listener gets no callback.
				Log.d("Foodie", "EXCEPTION " + e.toString());
			}
		}
	}

	public CheckAvailabilityTask(Activity context, CheckoutController controller, CheckAvailabilityListener listener) throws Exception
	{
		this.controller = controller;
		this.context = context;
		this.listener = listener;

		CheckoutState state = controller.get_state();
		
		boolean create_delivery = false;
		
		// A delivery_type of 0 pairs with CheckoutType.DELIVERY and keeps a store guid in
		// guid_or_locid; any other type keeps a pickup location id as a string. A new delivery is
		// needed when the type no longer matches the checkout type or the stored guid or id
		// differs from the current selection.
		Delivery delivery = state.get_delivery();

		// Was the shipping mode changed?
		if (delivery == null 
				|| (delivery.delivery_type == 0 && state.get_checkout_type() != CheckoutType.DELIVERY)
				|| (delivery.delivery_type != 0 && state.get_checkout_type() == CheckoutType.DELIVERY))
			create_delivery = true;
		// Was the location changed?
		else if ((delivery.delivery_type == 0) && !delivery.guid_or_locid.equals(state.get_selected_store().guid))
			create_delivery = true;
		else if ((delivery.delivery_type != 0) && !delivery.guid_or_locid.equals(Long.toString(state.get_selected_location().id)))
			create_delivery = true;
		
		// Exactly one of the two task fields is set here.
		if (create_delivery) {
			create_delivery_task = new CreateDeliveryTask(context, state, new CreateDeliveryListener());
		}
		else {
			// doInBackground builds a fresh query from the controller's state at run time, so this
			// instance is replaced before anything executes.
			check_availability_task = new CheckAvailabilityInternal(context, state, listener);
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// An AsyncTask is started on the UI thread.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The field checked here carries the branch chosen by the constructor.
				if (create_delivery_task != null) {
					create_delivery_task.execute();
				}
				else {
				  try {
					check_availability_task = new CheckAvailabilityInternal(context, controller.get_state(), listener);
					check_availability_task.execute();
				  } catch (Exception e) {
					// A failure to build the query is logged only; the listener is not notified.
					Log.d("Foodie", "EXCEPTION " + e.toString());
				  }
				}
			}
		});
		// This return value is not the availability result; results reach the listener from the
		// chained tasks.
		return "";
	}

	/**
	 * Default no-op callbacks, so callers override only the ones they need.
	 */
	public static class CheckAvailabilityListener implements ApiListener
	{

		@Override
		public void onQueryStart(boolean starting) {}

		public void onAvailability(Cart new_cart, Bundle extra_fees) {}
	}
}
