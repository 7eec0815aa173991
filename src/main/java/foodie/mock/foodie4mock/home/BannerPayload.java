/*
 * Serialises banner request fields to a JSON string that targets one store.
 */
package foodie.mock.foodie4mock.home;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerPayload {

	public String slug = "";
	public String client="";
	public String language="";
	public List<TargetFilterItem> target=null;
	
	
	/**
	 * Replaces target with a one-element list on every call and returns null if building the JSON
	 * throws; e.g. slug "home", client "app", language "fi" and store "s1" give
	 * {"slug":"home","client":"app","language":"fi","target":[{"store_guid":"s1"}]}, key order
	 * aside.
	 */
	public String toJSON(String storeGuid) {
		JSONObject obj = new JSONObject();
		JSONObject info = new JSONObject();
		TargetFilterItem t1 = new TargetFilterItem();
		t1.store_guid=storeGuid;
		target = new ArrayList<TargetFilterItem>();
		target.add(t1);
		String s = null;

		try {

			obj.put("slug", slug);
			obj.put("client", client);
			obj.put("language", language);

			info.put("store_guid", t1.store_guid);
			obj.put("target", new JSONArray().put(info));

		} catch (Exception e) {
			return s;
		}

		s = obj.toString();

		return s;
	}
}
