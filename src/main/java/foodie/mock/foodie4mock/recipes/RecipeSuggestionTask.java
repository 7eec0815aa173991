/*
 * Parses the JSON reply of the recipe search-terms call into SearchKeyword suggestions and hands
 * them to an ApiSuggestionListener. ApiTask makes the request, and onPostExecute receives the raw
 * body or null. Each path ends in an onComplete call: true with the list when status is 200, or
 * false with null for a null body, a non-object body, another status or any parse error.
 */
package foodie.mock.foodie4mock.recipes;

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

public class RecipeSuggestionTask extends ApiTask {

	public static String FUNCTION = "/api/recipe/search_terms";
	protected ApiSuggestionListener listener = null;
	
	public RecipeSuggestionTask(Activity activity, Bundle params,
			ApiListener listener) throws Exception {
		super(activity, FUNCTION, params, listener);
		// The cast throws ClassCastException unless the listener passed in is an
		// ApiSuggestionListener, so callers must pass one.
		this.listener = (ApiSuggestionListener) listener;
	}

	@Override
	 public void onPostExecute(String result) {
		 if (result == null) {
			 // Fail
			 listener.onComplete(false, null);
		 } else {			
			try {
				JSONTokener jtok	= new JSONTokener(result);
				Object val			= jtok.nextValue();
				JSONObject object;
				
				if (val instanceof JSONObject) {
					object = (JSONObject) val;
				} else {
					// A top-level array or a bare value is rejected here and handled by the catch
					// block below, which reports failure.
					throw new JSONException("Invalid response. Response: " + result);
				}	

				if (object.getInt("status") == 200) {	
					
					// Suggestions
					JSONObject message 		  = object.getJSONObject("message");
					// A missing "message" or "search_terms" throws. No suggestions are delivered
					// then; the error is logged and the listener is told of the failure.
					JSONArray keywords	  	  = message.getJSONArray("search_terms");
					ArrayList<SearchKeyword> suggestions = new ArrayList<SearchKeyword>(keywords.length());
					for (int i = 0, len = keywords.length(); i < len; ++i) {
						
						JSONObject o = keywords.getJSONObject(i);	
						SearchKeyword kw = new SearchKeyword();
						// A keyword object without "term" becomes an empty-string term instead of
						// failing the whole list. A non-object entry in the array still throws and
						// fails the whole reply.
						kw.term = o.optString("term", "");
						
						suggestions.add(kw);
					}
					listener.onComplete(true, suggestions);
				} else {
					listener.onComplete(false, null);
				}		
			 } catch (Exception e) {
				 Log.e("suggestion", "suggestion data loaded fails");
				 Log.e("suggestion", Log.getStackTraceString(e));
				 listener.onComplete(false, null);
			 }
		 }
	 }
}
