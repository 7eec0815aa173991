/*
 * Asks the server to remove one saved delivery address, identified by its numeric id sent as a
 * string, and reports a boolean to RemoveAddressListener. Only status 200 counts as success. A
 * null response, any other status, or unparseable JSON all report false, and the last two are
 * logged. With no listener set, the response is ignored.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RemoveDeliveryAddressTask extends ApiTask {

	public RemoveDeliveryAddressTask(Activity context, DeliveryAddress address, RemoveAddressListener listener) throws Exception {
		Bundle params = new Bundle();
		params.putString("id", Long.toString(address.id));
		super.init(context, "/api/user/remove_delivery_address", params, listener);
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(listener != null) {
			RemoveAddressListener dlist = (RemoveAddressListener) listener;
			
			if(result == null) {
				dlist.onAddressRemoved(false);
			} else {
				try {
					JSONTokener jtok = new JSONTokener(result);
					// This constructor requires the body to be a JSON object, so an array, or a
					// missing status below, throws JSONException and is handled as a failure.
					JSONObject object = new JSONObject(jtok);
					
					if(object.getInt("status") == 200) {
						dlist.onAddressRemoved(true);
					} else {
						Log.d("Foodie", "RemoveDeliveryAddress not ok: " + result);
						dlist.onAddressRemoved(false);
					}
				} catch(JSONException e) {
					Log.d("Foodie", "RemoveDeliveryAddress not ok: " + e.toString());
					dlist.onAddressRemoved(false);
				}
			}
		}
	}
	
	/**
	 * Subclasses implement only onAddressRemoved; onQueryStart does nothing.
	 */
	public static abstract class RemoveAddressListener implements ApiListener {
		public abstract void onAddressRemoved(boolean success);
		@Override
		public  void onQueryStart(boolean start) {}
	}

}
