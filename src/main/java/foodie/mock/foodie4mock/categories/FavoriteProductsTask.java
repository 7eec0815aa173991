/*
 * Loads the user's favorite products as a flat list, stores them on the user and reports them with
 * their result counts to the listener inherited from ProductListTask. In append mode the new items
 * extend the existing favorites instead of replacing them.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.User;

public class FavoriteProductsTask extends ProductListTask
{
	public static String FUNCTION = "/api/entry/favourites";
	protected User user;
	/**
	 * Stays false unless setAppend is called before the task runs.
	 */
	protected boolean append = false;
	
	public FavoriteProductsTask(Activity activity, User user, Bundle args, ApiListener list) throws Exception
	{
		super(activity, FUNCTION, args, list);
		this.user = user;
	}
	
	public void setAppend(boolean append)
	{
		this.append = append;
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		listener.onQueryStart(false);
		
		if (result == null)
		{
			// A failed or empty request reports zero counts together with the null list.
			listener.onQueryComplete(false, null, 0, 0);
		}
		else
		{
			try {
				parseResult(result);
				// Append with no existing list falls through to a plain replace.
				if (append && user.getFavoriteProducts() != null)
				{
					user.getFavoriteProducts().addAll(products);
				}
				else
				{
					user.setFavoriteProducts(products);
				}
				// num_results and tot_results come from parseResult and describe this reply, not
				// the appended total.
				listener.onQueryComplete(true, products, num_results, tot_results);
			}
			catch (Exception e) {
				Log.e("entries", "entries list parsing error");
				Log.e("entries", Log.getStackTraceString(e));
				listener.onQueryComplete(false, null, 0, 0);
			}
		}
		
	}

}
