/*
 * Fetches store owners and reports them through the nested StoreOwnerListener. The reply must be a
 * JSON object with status 200 and a message.coops array. Each element becomes a StoreOwner with an
 * id and a name. A null result, a bad status or any parse exception yields false with null.
 */
package foodie.mock.foodie4mock.stores;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.StoreOwner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StoreOwnerTask extends ApiTask {
	StoreOwnerListener listener;
	
	public interface StoreOwnerListener extends ApiListener {
		public void onStoreOwnerQueryFinish(boolean success, List<StoreOwner> storeOwners);
	}

	
	public StoreOwnerTask(Activity context, String function, Bundle params,
			StoreOwnerListener listener) throws Exception {
		super(context, function, params, listener);
		this.listener = listener;
	}
	protected void onPostExecute(String result) {
		if(result == null){
			listener.onStoreOwnerQueryFinish(false, null);
		}else{
			try {
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();
				if (!(val instanceof JSONObject))
					throw new JSONException("Invalid response");
				JSONObject object = (JSONObject) val;
	
				if (object.getInt("status") != 200) {
					listener.onStoreOwnerQueryFinish(false, null);
				} else {
					JSONObject message = object.getJSONObject("message");
					JSONArray coops = message.getJSONArray("coops");
					List<StoreOwner> ownerList = new ArrayList<StoreOwner>();
					for (int i = 0; i < coops.length(); i++) {
						StoreOwner owner = new StoreOwner();
						JSONObject obj = coops.getJSONObject(i);
						// optInt and optString give 0 and an empty string when a field is absent,
						// so an incomplete entry is still added.
						owner.setId(obj.optInt("id"));
						owner.setName(obj.optString("name"));
						ownerList.add(owner);
					}
					listener.onStoreOwnerQueryFinish(true, ownerList);  
				}
			} catch (Exception e) {
				listener.onStoreOwnerQueryFinish(false, null);
			}
		}
	}
}
