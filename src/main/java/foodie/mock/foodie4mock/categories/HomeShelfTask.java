/*
 * Fetches category recommendations for the home shelf and turns the JSON reply into one
 * ProductGroup per category, each holding a few ProductItem entries, which it hands to the
 * listener. The listener passed in must be a ProductGroupListener, otherwise the constructor
 * throws ClassCastException.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.ProductGroup;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HomeShelfTask extends ProductListTask {

    public static String FUNCTION = "/api/entry/category_recommendations";

	protected ProductGroupListener listener;

	public HomeShelfTask(Activity context, Bundle params, ApiListener listener) throws Exception {
		super(context, FUNCTION, params, listener);
		this.listener = (ProductGroupListener) listener;
	}

	@Override
	protected void onPostExecute(String result) {

		// Query start is signalled with false before any result is looked at; a null result then
		// reports failure at once.
		listener.onQueryStart(false);

		if (result == null) {
			listener.onQueryComplete(false, null, false);
			return;
		}

		try {
			JSONTokener jtok = new JSONTokener(result);

			Object val = jtok.nextValue();
			if (!(val instanceof JSONObject)) {
				throw new JSONException("Invalid response. Response: " + result);
			}

			JSONObject object = (JSONObject) val;

			int status = object.getInt("status");

			// The status field inside the response body decides success; anything but 200 reports
			// failure with no groups.
			if (status != 200) {
				listener.onQueryComplete(false, null, false);
			} else {
				JSONObject message = object.getJSONObject("message");
				
				JSONArray categories = message.getJSONArray("categories");
                ArrayList<ProductGroup> catList = new ArrayList<ProductGroup>();
				for (int i = 0; i < categories.length(); i++) {
					JSONObject obj = categories.getJSONObject(i);
					String name = obj.getString("name");
					String id = obj.getString("id");
					String size = obj.getString("size");
					ProductGroup group = new ProductGroup(name, id, false);

					// A category without an entries key is still added, with no entries.
					if (obj.has("entries")) {
						JSONArray entries = obj.getJSONArray("entries");
						int entrySize;
						// Big categories take six entries and others three. The count is capped by
						// the entries available and then snapped down to 3 or 6, and a category
						// with fewer than 3 entries is skipped entirely. Example: a big category
						// with 4 entries gives min(6, 4) = 4, snapped to 3; a small one with 2 is
						// dropped.
						if (size.contentEquals("big")){
							entrySize = 6;
						}
						else {
							entrySize = 3;
						}
						entrySize = Math.min(entrySize, entries.length());
						//lower value than minimum
						if (entrySize < 6 && entrySize >= 3) {
							entrySize = 3;
						} else if (entrySize < 3){
							continue;
						}

						for(int j = 0; j < entrySize; j++) {
							JSONObject entry = entries.getJSONObject(j);
							// A bad entry, or a category id that is not a number, is logged and
							// skipped, so a group can end up with fewer entries than counted.
							try {
								ProductItem e = ProductItem.parseFromJson(entry);
								e.setCategoryId(Long.parseLong(id));
								e.setCategoryTitle(name);
								group.addEntry(e);
							} catch (Exception e) {
								Log.e("entries", "parsing home shelf error");
								Log.e("entries", Log.getStackTraceString(e));
							}
						}
					} // has entries
                    catList.add(group);
				} // loop accross categories

				listener.onQueryComplete(true, catList, false);
			} // status success

		} catch (JSONException e) {
			// Malformed JSON, or a missing status, message, categories, name, id or size field,
			// fails the whole result.
			Log.e("recipes filter parsing error", e.toString());
			listener.onQueryComplete(false, null, false);
		}

	}
}
