/*
 * Runs one category request and delivers the parsed ProductGroup to a CategoryListener. The top
 * flag given at construction is passed back with every result, so one listener can tell which of
 * its requests answered.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;
import foodie.mock.foodie4mock.models.ProductGroup;

import org.json.JSONObject;

/**
 * Fetches one category. Success needs both a parseable JSON object and a parsed category.
 */
public class CategoryTask extends ApiTask
{
	protected CategoryListener listener;
	private String categoryId;
	private boolean topCategory;
	
	public CategoryTask(Activity activity, String command, Bundle params, CategoryListener listener, boolean top) throws Exception
	{
		super(activity, command, params, listener);
		this.listener = listener;
		this.topCategory = top;
		// When the params carry no category_id, "0" is stored.
		categoryId = params.getString("category_id");
		if (categoryId == null)
			categoryId = "0";
	}

	@Override
	protected void onPostExecute(String result)
	{
		// Every outcome reports the end of loading first, then exactly one onQueryComplete.
		listener.onQueryStart(false);
		
		if (result == null)
		{
			listener.onQueryComplete(false, null, topCategory);
		}
		else
		{
			JSONParser parser = new JSONParser();
			JSONObject object = parser.resultToObject(result);
			if (object == null) {
				listener.onQueryComplete(false, null, topCategory);
			} else {
				ProductGroup category = parser.parseCategory(object);
				if (category == null) {
					listener.onQueryComplete(false, null, topCategory);
				} else {
					listener.onQueryComplete(true, category, topCategory);
				}
			}
		}
	}

	public interface CategoryListener extends ApiListener
	{
		public void onQueryComplete(boolean success, ProductGroup category, boolean top);
	}
}
