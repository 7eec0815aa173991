/*
 * Posts a profile update that sets the selected store guid to /api/user/profile/. It then calls
 * SelectStoreListener.onStoreSelected with true only when the reply parses as a JSON object whose
 * status is 200, and with false otherwise.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SelectStoreTask extends ApiTask
{
	public SelectStoreTask(Activity context, String guid, SelectStoreListener listener_) throws Exception
	{
		super();
		String uri = "/api/user/profile/";
		
		// JSONObject.quote escapes the guid and wraps it in quotes, giving a body of the form
		// {"profile":{"selected_store_guid":"<guid>"}}.
		String json = "{" +
			"\"profile\":{" +
				"\"selected_store_guid\":" + JSONObject.quote(guid) + "}}";
		
		super.init_post(context, uri, json, listener_);
	}
		
	@Override
	protected void onPostExecute(String result)
	{
		if (listener != null)
		{
			SelectStoreListener list = (SelectStoreListener)listener;
			// A null result counts as failure. A reply that is not an object raises
			// ClassCastException and a missing status raises JSONException, and both are reported
			// as false.
			if (result == null)
				list.onStoreSelected(false);
			else 
			{
				try 
				{
					JSONTokener jtok = new JSONTokener(result);
					JSONObject dict = (JSONObject)jtok.nextValue();
					int status = dict.getInt("status"); 
					if (status == 200)
						list.onStoreSelected(true);
					else
					{
						Log.d("Foodie", "SelectStoreTask not ok: " + result);
						list.onStoreSelected(false);
					}
				}
				catch(JSONException | ClassCastException e)
				{
					Log.d("Foodie", "SelectStoreTask not ok: " + e.toString());
					list.onStoreSelected(false);
				}
			} 
		}
	}
	
	/**
	 * Both callbacks do nothing by default, so callers override only the ones they need.
	 */
	public static class SelectStoreListener implements ApiListener
	{
		@Override
		public void onQueryStart(boolean started)
		{
		}

		public void onStoreSelected(boolean success)
		{
		}
	}
}
