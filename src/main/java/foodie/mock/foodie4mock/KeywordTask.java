/*
 * Runs an API call through ApiTask and, once the call finishes on the UI thread, turns the
 * response into SearchKeyword values for a KeywordListener. onPostExecute first calls
 * onQueryStart(false) on every path. It then reports through onQueryComplete: false with null for
 * a null result, a non-object or non-200 response, or any parse failure, and true with the list
 * otherwise.
 */
package foodie.mock.foodie4mock;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.models.SearchKeyword;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class KeywordTask extends ApiTask {
    private KeywordListener listener;

    public KeywordTask(Activity context, String function, Bundle params, ApiListener listener) throws Exception {
        super(context, function, params, listener);
        // The listener must implement KeywordListener. Any other ApiListener makes the constructor
        // throw ClassCastException.
        this.listener = (KeywordListener)listener;
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onQueryStart(false);
        if (result == null) {
            listener.onQueryComplete(false, null);
        } else {
            try {
                JSONTokener jtok = new JSONTokener(result); // check for valid json
                Object val = jtok.nextValue();
                if (!(val instanceof JSONObject))
                    throw new JSONException("Invalid response. Response: " + result);
                JSONObject object = ((JSONObject) val);
                if (object.getInt("status") != 200) {
                    listener.onQueryComplete(false, null);
                } else {
                    JSONObject message = object.getJSONObject("message");
                    JSONArray termsJson;
                    // search_terms is preferred and keywords is the fallback. When neither is
                    // present, getJSONArray throws and the outcome is reported as a failure.
                    if (message.has("search_terms")) {
                        termsJson = message.getJSONArray("search_terms");
                    } else {
                        termsJson = message.getJSONArray("keywords");
                    }

                    List<SearchKeyword> terms = new ArrayList<SearchKeyword>();
                    for(int i=0; i<termsJson.length();i++) {
                        JSONObject obj = (JSONObject) termsJson.get(i);
                        SearchKeyword term = new SearchKeyword();
                        // Each entry uses name when present, otherwise term.
                        term.term = obj.has("name") ? obj.getString("name") : obj.getString("term");
                        // getString accepts both "12" and 12. A non-numeric value throws
                        // NumberFormatException, which the broad catch turns into a failure for
                        // the whole list.
                        term.num_searches = Integer.parseInt(obj.getString("num_searches"));
                        terms.add(term);
                    }

                    listener.onQueryComplete(true, terms);
                }
            } catch (Exception e) {
                Log.e("keyword", "keyword parsing error");
                Log.e("keyword", Log.getStackTraceString(e));
                listener.onQueryComplete(false, null);
            }
        }
    }

    public interface KeywordListener extends ApiListener {
        public void onQueryComplete(boolean success, List<SearchKeyword> keywords);
    }
}
