/*
 * Loads the products of custom entry sets from the API and hands them to a
 * CustomSetProductsListener as CustomEntrySetItem objects, each holding a ProductItem list. When
 * the request completes, onPostExecute first calls onQueryStart(false) and then runs parseResult,
 * which fills customSetsWithProducts from both "custom_entry_sets" and a top-level "entries"
 * array. On a non-200 status, parseResult sends the failure callback itself and sets
 * failureReported, so onPostExecute does not also report success. A JSON error inside parseResult
 * is caught and logged in onPostExecute.
 */
package foodie.mock.foodie4mock.home;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.CustomEntrySetItem;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CustomEntrySetProductsTask extends ApiTask {

	public interface CustomSetProductsListener extends ApiListener {
		public void onQueryFinish(boolean status);

		public void OnCollectionsProductsQueryComplete(boolean success, List<CustomEntrySetItem> customEntrySetProducts);
	}

	MasterFragmentActivity activity;
	protected CustomSetProductsListener listener;
	/**
	 * Created once per task and only ever appended to, so the success callback receives every set
	 * collected by parseResult in response order.
	 */
	protected List<CustomEntrySetItem> customSetsWithProducts = new ArrayList<CustomEntrySetItem>();
	/**
	 * Set only when parseResult has already sent the failure callback, so the listener gets
	 * exactly one completion call for a non-200 response.
	 */
	private boolean failureReported = false;

	public CustomEntrySetProductsTask(Activity context, String function, Bundle params, ApiListener listener)
			throws Exception {
		super(context, function, params, listener);
		// The cast throws ClassCastException when the listener does not implement
		// CustomSetProductsListener, so the task is never built with the wrong listener type.
		this.listener = (CustomSetProductsListener) listener;
		activity = (MasterFragmentActivity) context;
		this.function = function;
		this.params = params;
	}

	protected void parseResult(String result) throws Exception {
		JSONTokener jtok = new JSONTokener(result);
		Object val = jtok.nextValue();
		if (!(val instanceof JSONObject)) {
			throw new JSONException("Invalid response. Response: " + result);
		}

		JSONObject object = (JSONObject) val;

		// getInt throws JSONException when "status" is missing, and onPostExecute catches and logs
		// it; only the value 200 leads to parsing.
		int status = object.getInt("status");
		if (status != 200) {
			failureReported = true;
			listener.OnCollectionsProductsQueryComplete(false, null);
		} else {
			JSONObject message = object.getJSONObject("message");
			if (message.has("custom_entry_sets")) {
				JSONArray custSets = message.getJSONArray("custom_entry_sets");
				for (int i = 0; i < custSets.length(); i++) {
					JSONObject customEntry = custSets.getJSONObject(i);
					CustomEntrySetItem ces = new CustomEntrySetItem();
					// Missing fields fall back to defaults: id 0, static id "", and counts 0.
					ces.setId(customEntry.optInt("custom_entry_set_id", 0));
					ces.setStaticId(customEntry.optString("custom_entry_set_static_id", ""));
					ces.setNum_results(customEntry.optInt("num_results", 0));
					ces.setTot_results(customEntry.optInt("tot_results", 0));

					// Unlike the optional fields above, getJSONArray throws if a set has no
					// "entries", which aborts the whole parse rather than skipping that set.
					JSONArray entries = customEntry.getJSONArray("entries");
					ArrayList<ProductItem> products = new ArrayList<ProductItem>(entries.length());
					for (int j = 0; j < entries.length(); j++) {
						JSONObject entry = entries.getJSONObject(j);

						// Each entry is parsed on its own, so one bad entry is logged and dropped
						// while the rest survive; for example, 5 entries with 1 failure give a
						// list of 4 products.
						try {
							ProductItem p = ProductItem.parseFromJson(entry);
							products.add(p);
						} catch (Exception e) {
							Log.e("entries", "entry parsing error");
							Log.e("entries", Log.getStackTraceString(e));
						}
					}
					ces.setProductsList(products);
					customSetsWithProducts.add(ces);
				}
			}

			// Top-level entries become one extra set with no id or static id, added after the
			// named sets; a response with 3 named sets and top-level entries yields 4 items.
			if (message.has("entries")) {

				CustomEntrySetItem ces = new CustomEntrySetItem();

				ces.setNum_results(message.optInt("num_results", 0));
				ces.setTot_results(message.optInt("tot_results", 0));
				JSONArray entries = message.getJSONArray("entries");
				ArrayList<ProductItem> products = new ArrayList<ProductItem>(entries.length());
				for (int j = 0; j < entries.length(); j++) {
					JSONObject entry = entries.getJSONObject(j);

					try {
						ProductItem p = ProductItem.parseFromJson(entry);
						products.add(p);
					} catch (Exception e) {
						Log.e("entries", "entry parsing error");
						Log.e("entries", Log.getStackTraceString(e));
					}
				}
				ces.setProductsList(products);
				customSetsWithProducts.add(ces);
			}
		}

	}

	@Override
	protected void onPostExecute(String result) {
		// Notify the UI that we finished, even if the query didn't succeed
		listener.onQueryStart(false);

		if (result == null) {
			listener.OnCollectionsProductsQueryComplete(false, null);
		} else {

			try {
				parseResult(result);
				// Success is reported only when parseResult did not already report a failure
				// status.
				if (!failureReported) {
					listener.OnCollectionsProductsQueryComplete(true, customSetsWithProducts);
				}

			} catch (Exception e) {
				// An exception thrown here is only logged; no completion callback follows it.
				Log.e("CustomSetentries", "CustomSetEntries list parsing error");
				Log.e("entries", Log.getStackTraceString(e));
			}
		}
	}
}
