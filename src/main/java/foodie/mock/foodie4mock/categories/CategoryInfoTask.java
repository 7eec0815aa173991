/*
 * Runs a category-info API request and turns its JSON reply into a map from category id to image
 * guid for a CategoryInfoListener. The constructor requires the listener to be that subtype, and
 * onPostExecute reports success only for a parseable reply whose status is 200.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CategoryInfoTask extends ApiTask
{
	protected CategoryInfoListener listener;

	public CategoryInfoTask(Activity activity, String command, Bundle params, ApiListener listener) throws Exception
	{
		super(activity, command, params, listener);
		// A listener that is not a CategoryInfoListener makes the constructor throw a
		// ClassCastException.
		this.listener = (CategoryInfoListener) listener;
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		if (listener != null)
		{
			// The loading indicator is switched off before any result is reported.
			listener.onQueryStart(false);

			if (result == null)
			{
				listener.onQueryComplete(false, null);
			}
			else {
				JSONTokener jtok = new JSONTokener(result);
				try {
					JSONObject object = new JSONObject(jtok);
					int status = object.getInt("status");
					// For example, categories [{"id":5,"image_guid":"g"}] give {5="g"}.
					HashMap<Integer, String> map = new HashMap<Integer, String>();
					if (status == 200) {
						JSONArray jsonCategories = (object.getJSONObject("message")).getJSONArray("categories");
						for (int i = 0; i < jsonCategories.length(); i ++) {
							JSONObject c = jsonCategories.getJSONObject(i);
							// An entry without an id is stored under -1, a missing guid becomes an
							// empty string, and a repeated id keeps the last guid.
							map.put(c.optInt("id", -1), c.optString("image_guid", ""));
						}
						listener.onQueryComplete(true, map);
					}
					else {
						listener.onQueryComplete(false, null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onQueryComplete(false, null);
				}
			}
		}
	}

	public interface CategoryInfoListener extends ApiListener
	{
		public void onQueryComplete(boolean success, HashMap<Integer, String> categories);
	}
}
