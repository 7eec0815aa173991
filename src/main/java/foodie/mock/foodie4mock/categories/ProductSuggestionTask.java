/*
 * Fetches keyword suggestions from /api/entry/keywords and delivers them as a list of
 * SearchKeyword objects to an ApiSuggestionListener. A null response, a non-JSON-object response,
 * a non-200 status and any parse exception all call onComplete(false, null).
 */
package foodie.mock.foodie4mock.categories;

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

/**
 * Task to run query for keyword suggestions
 * 
 *
 */
public class ProductSuggestionTask extends ApiTask {
	public static String FUNCTION = "/api/entry/keywords";
	protected ApiSuggestionListener listener = null;
	
	public ProductSuggestionTask(Activity context, Bundle params,
			ApiListener listener) throws Exception {
		super(context, FUNCTION, params, listener);
		// Throws ClassCastException at construction if the listener is not an
		// ApiSuggestionListener.
		this.listener = (ApiSuggestionListener) listener;
	}

	@Override
	public void onPostExecute(String result) {
		if (result == null) {
			listener.onComplete(false, null);
			return;
		} 
		try {
			JSONTokener jtok = new JSONTokener(result);
			Object val = jtok.nextValue();
			if (!(val instanceof JSONObject))
				throw new JSONException("Invalid response. Response: " + result);
			JSONObject object = (JSONObject) val;
			int status = object.getInt("status");
			// A non-200 status, like any exception below, reports failure to the listener.
			if (status != 200) {
				listener.onComplete(false, null);
				return;
			}
			JSONObject message = object.getJSONObject("message");
			JSONArray keywords = message.getJSONArray("keywords");
   			ArrayList<SearchKeyword> suggestions = new ArrayList<SearchKeyword>(keywords.length());
			int len = keywords.length();
			for(int i = 0; i < len; i++) {
				JSONObject o = keywords.getJSONObject(i);
				SearchKeyword kw = new SearchKeyword();
				// A keyword with no name becomes an empty term instead of failing, so the list has
				// one element for each array item.
				kw.term = o.optString("name", "");
				suggestions.add(kw);
			}
			listener.onComplete(true, suggestions);
		} catch (Exception e) {
			Log.e("suggestion", "suggestion data loaded fails");
			Log.e("suggestion", Log.getStackTraceString(e));
			listener.onComplete(false, null);
		}	
		
	}

}
