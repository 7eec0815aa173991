/*
 * Runs a store-list API request and turns its JSON reply into StoreItem objects for a
 * StoreListListener. onPostExecute first calls onQueryStart(false). A null result or any exception
 * from parseResult is then reported as a failure. Otherwise parseResult fills stores and
 * num_results and the list is handed over as a success.
 */
package foodie.mock.foodie4mock.stores;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.StoreItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StoreListTask extends ApiTask {

	protected StoreListListener listener;
	protected List<StoreItem> stores;
	protected int num_results = 0;
	/**
	 * The constructor casts the activity, so it must be a MasterFragmentActivity or construction
	 * throws.
	 */
	MasterFragmentActivity root;

	public StoreListTask(Activity activity, String function, Bundle params,
			StoreListListener listener) throws Exception {
		super(activity, function, params, listener);
		this.stores = new ArrayList<StoreItem>(0);
		this.listener = listener;
		root = (MasterFragmentActivity)activity;
	}

	public void parseResult(String result) throws Exception {
		JSONTokener jtok = new JSONTokener(result);
		Object val = jtok.nextValue();
		if (!(val instanceof JSONObject))
			throw new JSONException("Invalid response");
		JSONObject object = (JSONObject) val;
		int status = object.getInt("status");

		if (status != 200) {
			listener.onQueryFinish(false, null);
			return;
		} else {
			JSONObject message = object.getJSONObject("message");
			JSONArray entries = new JSONArray();
			// Store entries come from store_list, else stores. With neither present, the result is
			// an empty list.
			if (message.has("store_list"))
				entries = message.getJSONArray("store_list");
			else if (message.has("stores"))
				entries = message.getJSONArray("stores");

			// The count comes from top-level per_page, else top-level num_results, else
			// message.num_results. If all three are missing, getInt throws and the query is
			// reported as failed.
			if (object.has("per_page")) {
				num_results = Integer.parseInt(object.getString("per_page"));
			} else if (object.has("num_results")) {
				num_results = Integer
						.parseInt(object.getString("num_results"));
			} else {
				num_results = message.getInt("num_results");
			}
			stores = new ArrayList<StoreItem>(entries.length());
			for (int i = 0, len = entries.length(); i < len; i++) {
				JSONObject entry = entries.getJSONObject(i);
				// An entry may wrap its data in a "store" object, which is unwrapped first.
				if (entry.has("store"))
					entry = entry.getJSONObject("store");
				if (AppConfig.getInstance().isFunctionEnabled(AppConfig.DISABLE_INCOMPLETE_STORES)){
					
					// Skip stores whose chain has no raw config resource
					String filename = entry.optString("chain_name", "");
					filename = filename.replace("-", "_");
					filename = filename.replace("'", "");
					filename = filename.replace("ä", "a");
					filename = filename.replace(" ", "");
					filename = filename.toLowerCase();
					try{
						filename = "config_"+filename;
						root.getResources().openRawResource(root.getResources().getIdentifier(filename, "raw", root.getPackageName())).close();
					} catch (Exception e){
						e.printStackTrace();
						continue;
					}
				}
				stores.add(StoreItem.parseJson(entry));
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		listener.onQueryStart(false);
		if (result == null) {
			listener.onQueryFinish(false, null);
		} else {
			try {
				parseResult(result);
				listener.onQueryFinish(true, stores);
			} catch (Exception e) {
				Log.e("store", Log.getStackTraceString(e));
				listener.onQueryFinish(false, null);
			}
		}
	}

}
