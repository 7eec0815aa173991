/*
 * Parses a JSON product-list response into ProductItem objects and hands them, with result counts,
 * to a ProductListListener when the background request finishes. The ApiTask base passes the
 * response string to onPostExecute. That method signals the end of the query, then calls
 * parseResult, which fills the products, num_results and tot_results fields that are read right
 * after it. The constructor casts the listener to ProductListListener, so a listener of any other
 * type fails with ClassCastException at construction.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProductListTask extends ApiTask {
	protected String DOMAIN = "Category_entries";
	protected ProductListListener listener;
	protected String category_id;
	protected ArrayList<ProductItem> products; 
	protected int num_results;
	protected Activity activity;
	protected String function;
	protected int tot_results;
	protected String type;
	protected Bundle params;
	
	public ProductListTask(Activity context, String function, Bundle params, 
			ApiListener listener) throws Exception {
        super(context,function, params, listener);
        this.listener = (ProductListListener) listener;
        activity = context;
        this.function = function;
        this.params = params;
	}
	
	protected void parseResult(String result) throws Exception {
		JSONTokener jtok = new JSONTokener(result);
		Object val = jtok.nextValue();
		// Counts are reset on every parse so values from an earlier response never carry over;
		// they stay 0 when the response has no count keys.
		num_results = 0;
		tot_results = 0;
		if (val instanceof JSONObject) {
			JSONObject object = (JSONObject) val;
			int status = object.getInt("status");
			// getInt throws if "status" is missing; either that or a non-200 status ends in the
			// failure branch of onPostExecute with an empty list.
			if (status != 200) {
				throw new JSONException("Invalid status: " + status);
			}
			JSONObject message = object.getJSONObject("message");
			JSONArray entries;
			// The first key found wins: entry_list, then entries, offers, categories. If none is
			// present the list is empty and the query still reports success with zero products.
			if (message.has("entry_list"))
				entries = message.getJSONArray("entry_list");
			else if (message.has("entries"))
				entries = message.getJSONArray("entries"); 
			else if (message.has("offers"))
				entries = message.getJSONArray("offers");
			else if (message.has("categories")) {
				//only the entries of the first category are used
				JSONObject obj = message.getJSONArray("categories").getJSONObject(0);
				// getJSONObject(0) throws on an empty categories array, which makes the whole
				// parse fail.
				entries = obj.getJSONArray("entries");
				// num_results is read here only when tot_results is present; message-level or
				// top-level count keys below overwrite both.
				if (obj.has("tot_results")) {
					tot_results = obj.getInt("tot_results");
					num_results = obj.getInt("num_results");
				}
			}
			else
				entries = new JSONArray();
						
			products = new ArrayList<ProductItem>(entries.length());
			int len = entries.length();
			for(int i = 0; i < len; i++) {
				JSONObject entry = entries.getJSONObject(i);
				try {
					// A failing entry is logged and skipped, so products can be shorter than the
					// JSON array.
					products.add(ProductItem.parseFromJson(entry));
				} catch(Exception e) {
					Log.e("entries", "entry parsing error");
					Log.e("entries", Log.getStackTraceString(e));
				}
			}
			// Message-level counts take priority over top-level ones. The value is read as a
			// string and parsed, so {"num_results":"20","tot_results":"134"} gives num 20 and tot
			// 134; without tot_results, tot equals num. A non-numeric value throws and the query
			// fails.
			if (message.has("num_results")) {
				num_results = Integer.parseInt(message.getString("num_results"));
				tot_results = num_results;
			} else if (object.has("num_results")) {
				num_results = Integer.parseInt(object.getString("num_results"));
				tot_results = num_results;	
			}				
			if (message.has("tot_results")) 
				tot_results=Integer.parseInt(message.getString("tot_results"));
			else if (object.has("tot_results"))
				tot_results = Integer.parseInt(object.getString("tot_results"));	
		} else {
			throw new JSONException("Invalid response. Response: " + result);
		}
	}

	
	@Override
	protected void onPostExecute(String result) {
		// onQueryStart(false) tells the listener the query is no longer running before the result
		// is reported.
		listener.onQueryStart(false);
		if (result == null) {
			listener.onQueryComplete(false, null, 0, 0);
			return;
		} else {
			try {
				parseResult(result);
				listener.onQueryComplete(true, products, num_results, tot_results);
			} catch(Exception e) {
				Log.e("entries", "entries list parsing error");
				Log.e("entries", Log.getStackTraceString(e));
				// Unlike a null response, a parse failure reports an empty list rather than null.
				listener.onQueryComplete(false, new ArrayList<ProductItem>(), 0, 0);
			}
		}
	
	}
	
}
