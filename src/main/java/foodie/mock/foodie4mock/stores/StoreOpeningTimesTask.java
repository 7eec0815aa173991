/*
 * Fetches opening times and converts each element of message.opening_times into a StoreItem
 * through parseOpeningTimeStoreJson. The list is delivered through onOpeningTimesFinish. A
 * non-object reply, a non-200 status, missing fields or any parse exception are reported as false
 * with null.
 */
package foodie.mock.foodie4mock.stores;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.StoreItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StoreOpeningTimesTask extends ApiTask {

	public StoreOpeningTimesListener listener = null;

	public StoreOpeningTimesTask(Activity context, String function,
			Bundle params, ApiListener listener) throws Exception {
		super(context, function, params, listener);
		// The listener is cast at construction, so passing an ApiListener that is not a
		// StoreOpeningTimesListener throws here.
		this.listener = (StoreOpeningTimesListener) listener;
	}

	protected void onPostExecute(String result) {
		if(result == null){
			// A null result only signals onQueryStart(false), and onOpeningTimesFinish is not
			// called in this case.
			listener.onQueryStart(false);
		}else{
			try {
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();
				if (!(val instanceof JSONObject))
					throw new JSONException("Invalid response");
				JSONObject object = (JSONObject) val;

				if (object.getInt("status") != 200) {
					listener.onOpeningTimesFinish(false, null);
				} else {
					JSONObject message = object.getJSONObject("message");
					// A missing opening_times array throws, which the catch reports as a failure.
					JSONArray opening_times = message
							.getJSONArray("opening_times");
					List<StoreItem> storeItems = new ArrayList<StoreItem>(
							opening_times.length());
	
					for (int i = 0; i < opening_times.length(); i++) {
						JSONObject openingStore = opening_times.getJSONObject(i);
						StoreItem openingTimeStore = StoreItem
								.parseOpeningTimeStoreJson(openingStore);
						storeItems.add(openingTimeStore);
					}
					listener.onOpeningTimesFinish(true, storeItems);
				}
			} catch (Exception e) {
				listener.onOpeningTimesFinish(false, null);
			}
		}
	}
}
