/*
 * Turns the tenant-list API response into Tenant objects and reports through onTenantList: true
 * with the list, or false with null for a null result, a status other than 200 or any parse error.
 */
package foodie.multitenant;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.Tenant;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads the tenants from the "tenants" array of the response.
 */
public class TenantListTask extends ApiTask {
	/**
	 * Kept as the narrower type so onPostExecute can call onTenantList; the base class gets the
	 * same object.
	 */
	TenantListListener listener;

	public interface TenantListListener extends ApiListener {
		public void onTenantList(boolean success, List<Tenant> tenantList);
	}

	public TenantListTask(Activity context, String function, Bundle params,
			TenantListListener listener) throws Exception {
		super(context, function, params, listener);
		this.listener = listener;
	}

	protected void onPostExecute(String result) {
		if (result == null) {
			listener.onTenantList(false, null);
		} else {
			try {
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();
				// A top-level array or plain value is sent to the failure path through the catch
				// below.
				if (!(val instanceof JSONObject))
					throw new JSONException("Invalid response");
				JSONObject object = (JSONObject) val;

				if (object.getInt("status") != 200) {
					listener.onTenantList(false, null);
				} else {
					JSONArray tenants = object.getJSONObject("message").getJSONArray("tenants");
					List<Tenant> tenantList = new ArrayList<Tenant>();
					for (int i = 0; i < tenants.length(); i++) {
						JSONObject obj = tenants.getJSONObject(i);
						Tenant tenant = new Tenant();
						// A missing or non-integer id throws and fails the whole list, while a
						// missing name or id_name becomes an empty string through optString.
						tenant.setId(obj.getInt("id"));
						tenant.setName(obj.optString("name"));
						tenant.setId_name(obj.optString("id_name"));
						tenantList.add(tenant);
					}
					listener.onTenantList(true, tenantList);
				}
			} catch (Exception e) {
				listener.onTenantList(false, null);
			}
		}
	}
}
