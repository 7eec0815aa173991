/*
 * Asks the price endpoint to price an order from caller-supplied parameters and returns the prices
 * to the listener as a Bundle of doubles. On status 200 the order, delivery, collection and total
 * prices are always present, and "discount" is added only when the discounts array is not empty. A
 * missing reply, another status or a parse failure is reported as onCodeChecked(false, null).
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckOrderTask extends ApiTask
{
	public static class CheckOrderTaskListener implements ApiListener
	{
		public void onQueryStart(boolean starting) {}

		public void onCodeChecked(boolean ok, Bundle result) {}
	}

	/**
	 * The Bundle goes to the request unchanged, so its keys alone decide which order is priced.
	 */
	public CheckOrderTask(final Activity context, Bundle params, CheckOrderTaskListener listener) throws Exception
	{
		super.init_get(context, "/api/order/price/", params, listener);
	}
	
	@Override
	protected void onPostExecute(final String result)
	{
		if (listener != null)
		{
			CheckOrderTaskListener list = (CheckOrderTaskListener) listener;
			if (result == null) {
				list.onCodeChecked(false, null);
			}
			else
			{
				try {
					JSONTokener jtok = new JSONTokener(result);
					JSONObject object = (JSONObject) jtok.nextValue();
					int status = object.getInt("status");
					
					if (status == 200) {
						JSONObject message = object.getJSONObject("message");
						// Read before any price, so a reply lacking the discounts array fails
						// entirely even when all prices are present.
						JSONArray discounts = message.getJSONArray("discounts");
	
				        Bundle params = new Bundle();
						// Prices are read and stored as double, so a reply of 12.5 arrives
						// as 12.5.
						params.putDouble("order_price", message.getDouble("order_price"));
						params.putDouble("delivery_price", message.getDouble("delivery_price"));
						params.putDouble("collection_price", message.getDouble("collection_price"));
						params.putDouble("total_price", message.getDouble("total_price"));
						// Only the first discount's value is kept; with entries worth 5.0 and 2.0
						// the bundle holds 5.0.
						if (discounts.length() != 0) {
							JSONObject disco = discounts.getJSONObject(0);
							params.putDouble("discount", disco.getDouble("value"));
						}
						
						list.onCodeChecked(true, params);
					}
					else {
						Log.d("Foodie", "CheckOrderTask not ok: " + result);
						list.onCodeChecked(false, null);
					}
				} catch (JSONException | ClassCastException e) {
					Log.d("Foodie", "CheckOrderTask not ok: " + e.toString());
					list.onCodeChecked(false, null);
				}
			}
		}			
	}
}
