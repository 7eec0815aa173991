/*
 * Fetches the list of custom entry sets (id, static id, image URL, title, sequence number and body
 * text, without products) and delivers it to a CustomEntrySetListener. onPostExecute runs
 * parseResult and then reports. A null result, a non-object response, a non-200 status or a
 * missing key all end in OnCollectionsQueryComplete(false, null), because parseResult throws
 * instead of calling the listener itself.
 */
package foodie.mock.foodie4mock.home;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.CustomEntrySetItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CustomEntrySetTask extends ApiTask {

	public interface CustomEntrySetListener extends ApiListener {
		public void onQueryFinish(boolean status);

		public void OnCollectionsQueryComplete(boolean success, List<CustomEntrySetItem> customEntrySetsList);
	}

	MasterFragmentActivity root;
	protected CustomEntrySetListener listener;
	
	/**
	 * Null until parseResult succeeds; each parse replaces it with a new list sized to the
	 * response array.
	 */
	List<CustomEntrySetItem> customEntrySets;
	Boolean isEntriesCall;

	public CustomEntrySetTask(Activity context, String function, Bundle params, ApiListener listener) throws Exception {
		super(context, function, params, listener);
		this.listener = (CustomEntrySetListener) listener;
		root = (MasterFragmentActivity) context;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			listener.OnCollectionsQueryComplete(false, null);
		} else {

			try {
				parseResult(result);
				listener.OnCollectionsQueryComplete(true, customEntrySets);
			} catch (Exception e) {
				Log.e("collections", "collections entries list parsing error");
				Log.e("collections", Log.getStackTraceString(e));
				listener.OnCollectionsQueryComplete(false, null);
			}
		}
	}

	protected void parseResult(String result) throws Exception {
		JSONTokener jtok = new JSONTokener(result);
		Object val = jtok.nextValue();
		if (!(val instanceof JSONObject)) {
			throw new JSONException("Invalid response. Response: " + result);
		}

		JSONObject object = (JSONObject) val;

		int status = object.getInt("status");
		if (status != 200) {
			// The status failure is thrown rather than reported here, so the catch in
			// onPostExecute sends the single failure callback.
			throw new JSONException("Invalid status. Response: " + result);
		} else {
			JSONObject message = object.getJSONObject("message");
			// getJSONArray throws when "custom_entry_sets" is absent, so a 200 response without
			// that array is reported as a failure.
			JSONArray customSetsArray = message.getJSONArray("custom_entry_sets");
			{
				customEntrySets = new ArrayList<CustomEntrySetItem>(customSetsArray.length());
				int len = customSetsArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject customEntry = customSetsArray.getJSONObject(i);
					CustomEntrySetItem ces = new CustomEntrySetItem();
					// The keys here are "id" and "static_id", not the "custom_entry_set_…" names
					// read by the products task; missing values default to 0 or "".
					ces.setId(customEntry.optInt("id", 0));
					ces.setStaticId(customEntry.optString("static_id", ""));
					ces.setImageUrl(customEntry.optString("image_url",""));
					ces.setTitle(customEntry.optString("title",""));
					// JSON keys are case-sensitive, so the capital N in "sequence_Num" must match
					// the server exactly or the number stays 0.
					ces.setSequenceNum(customEntry.optInt("sequence_Num", 0));
					ces.setBodyText(customEntry.optString("body_text",""));
					customEntrySets.add(ces);
				}
			}

		}

	}
}
