/*
 * Fetches store keyword suggestions from the API and passes them to the listener as SearchKeyword
 * terms. Success calls onComplete with true and the list. A null result, a non-200 status, a
 * response that is not an object, or a parse error each report false with null.
 */
package foodie.mock.foodie4mock.stores;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiSuggestionListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.SearchKeyword;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StoreSuggestionTask extends ApiTask {

	public static String FUNCTION = "/api/store/keywords";
	protected ApiSuggestionListener listener = null;

	public StoreSuggestionTask(Activity context, ApiListener listener)
			throws Exception {
		super(context, FUNCTION, new Bundle(), listener);
		// The listener must also be an ApiSuggestionListener, or this cast throws from the
		// constructor.
		this.listener = (ApiSuggestionListener) listener;
	}

	@Override
	public void onPostExecute(String result) {
		if (result == null) {
			listener.onComplete(false, null);
		} else {
			try {
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();

				if (val instanceof JSONObject) {
					JSONObject object = (JSONObject) val;
					// Status 200 gives the suggestions. Other statuses and any parse error report
					// failure to the listener.
					if (object.getInt("status") == 200) {
						JSONObject message = object.getJSONObject("message");
						JSONArray keywords = message.getJSONArray("keywords");

						ArrayList<SearchKeyword> suggestions = new ArrayList<SearchKeyword>(
								keywords.length());

						for(int i = 0, len = keywords.length(); i < len; i++) {
							JSONObject o = keywords.getJSONObject(i);
							SearchKeyword kw = new SearchKeyword();
							// An entry without a name becomes an empty term instead of failing the
							// whole list.
							kw.term = o.optString("name", "");
							suggestions.add(kw);
						}

						listener.onComplete(true, suggestions);
					} else {
						listener.onComplete(false, null);
					}

				} else {
					// Throwing here sends a top-level array or string response down the same
					// failure path as a parse error.
					throw new JSONException(
							"Invalid response. Response: " + result);
				}
			} catch (Exception e) {
				Log.e("suggestion", "suggestion data loaded fails");
				Log.e("suggestion", Log.getStackTraceString(e));
				listener.onComplete(false, null);
			}
		}
	}
}
