/*
 * Parses the /api/entry/search response into one product group per category plus lists of tag and
 * brand filter suggestions, and reports them through ProductSearchListener. It reuses the
 * ProductListTask constructor with a fixed function but replaces onPostExecute completely, so the
 * inherited parseResult is not called. The listener field hides the parent's field; both hold the
 * same object.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.FilterTag;
import foodie.mock.foodie4mock.models.ProductGroup;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProductSearchTask extends ProductListTask {
	public static String API_FUNCTION = "/api/entry/search";
	/**
	 * The parent constructor also casts this object to ProductListListener, so the listener passed
	 * in must pass both casts.
	 */
	protected ProductSearchListener listener;
	
	public ProductSearchTask(Activity activity, Bundle params, ApiListener listener) throws Exception {
		super(activity, API_FUNCTION, params, listener);
		this.listener = (ProductSearchListener) listener;
	}
	
	
	@Override
	protected void onPostExecute(String result) {
		listener.onQueryStart(false);
		if (result == null) {
			// Every failure reports null groups; the third argument is false in every call in this
			// class.
			listener.onQueryComplete(false, null, false);
			return;
		} else {
			try {
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();
				if (val instanceof JSONObject) {
					JSONObject object = (JSONObject) val;
					int status = object.getInt("status");
					// A non-200 status reports failure directly instead of throwing.
					if (status != 200) {
						listener.onQueryComplete(false, null, false);
						return;
					}
					JSONObject message = object.getJSONObject("message");
					// A missing message, search_results or categories key throws and ends in the
					// failure callback.
					JSONObject results = message.getJSONObject("search_results");
					JSONArray categories = results.getJSONArray("categories");
					List<ProductGroup> groups = new ArrayList<ProductGroup>(categories.length());
					int len = categories.length();
					for(int i = 0; i < len; i++) {
						JSONObject category = categories.getJSONObject(i);
						ProductGroup group = new ProductGroup();
						JSONArray jsonEntries = category.getJSONArray("entries");
						List<ProductItem> entries = new ArrayList<ProductItem>(jsonEntries.length());
						int l = jsonEntries.length();
						for (int j=0; j < l; j++) {
							try {
								// A failing entry is logged and skipped; its category group is
								// still added, even when it ends up empty.
								ProductItem item = ProductItem.parseFromJson(jsonEntries.getJSONObject(j));
								item.setCategoryTitle(category.getString("name"));
								// The category id is the hash of the category name, so for example
								// every "Dairy" entry gets the same id, and categories with the
								// same name share one.
								item.setCategoryId(category.getString("name").hashCode());
								entries.add(item);
							} catch(Exception e) {
								Log.e("entries", "entry parsing error");
								Log.e("entries", Log.getStackTraceString(e));
							}
						}
						group.setName(category.getString("name"));
						group.setEntries(entries);
						groups.add(group);
					}
					// Both suggestion arrays are required, so a response without one fails the
					// whole search even when its groups parsed.
					JSONArray tagsJson = results.getJSONArray("tag_suggestions");
					JSONArray brandsJson = results.getJSONArray("brand_suggestions");
					List<FilterTag> tags = new ArrayList<FilterTag>(tagsJson.length());
					List<FilterTag> brands = new ArrayList<FilterTag>(brandsJson.length());
					len = tagsJson.length();
					for (int i=0; i < len; i++) {
						JSONObject obj = tagsJson.getJSONObject(i);
						FilterTag tag = new FilterTag();
						// Tags and brands are read the same way from id and display_name and
						// differ only in their TYPE.
						tag.id = obj.getString("id");
						tag.name = obj.getString("display_name");	
						tag.type =  FilterTag.TYPE.FILTER_TAG;
						tags.add(tag);				
					}
					len = brandsJson.length();
					for (int i=0; i < len; i++) {
						JSONObject obj = brandsJson.getJSONObject(i);
						FilterTag tag = new FilterTag();
						tag.id = obj.getString("id");
						tag.name = obj.getString("display_name");	
						tag.type =  FilterTag.TYPE.BRAND_TAG;						
						brands.add(tag);				
					}

					// Two success callbacks in order, groups first, then the tag and brand
					// filters.
					listener.onQueryComplete(true, groups, false);
					listener.onQueryComplete(true, tags, brands);
				} else {
					throw new JSONException("Invalid response. Response: " + result);
				}
			} catch(Exception e) {
				Log.e("entries", "entries list parsing error");
				Log.e("entries", Log.getStackTraceString(e));
				listener.onQueryComplete(false, null, false);
			}
		}
	}
	
	/**
	 * Adds a callback for the filter tags and brands to the group listener.
	 */
	public interface ProductSearchListener extends ProductGroupListener  {
		public void onQueryComplete(boolean success, List<FilterTag> tags,
				List<FilterTag> brands);
	}


}
