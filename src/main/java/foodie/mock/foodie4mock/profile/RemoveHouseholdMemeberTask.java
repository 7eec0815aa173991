/*
 * Reports the result of a household-member removal request to its listener as a plain success
 * flag. ApiTask builds the request from the given function path and params, so only the reply
 * handling lives here.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;

import org.json.JSONObject;

public class RemoveHouseholdMemeberTask extends ApiTask {

	public interface RemoveHouseholdMemeberTaskListener extends ApiListener{

		void onRemoveGroupTaskComplete(Boolean success);

	}

	RemoveHouseholdMemeberTaskListener listener;

	public RemoveHouseholdMemeberTask(Activity context, String function, Bundle params, ApiListener listener) throws Exception {
		super(context, function, params, listener);
		this.listener = (RemoveHouseholdMemeberTaskListener)listener;
	}

	@Override
	protected void onPostExecute(String result) {
		// A null result produces no callback, so the listener hears nothing in that case.
		if(result == null || listener == null){
			return;
		}


		JSONObject object;
		try {
			JSONParser parser = new JSONParser();

			object = parser.resultToObject(result);

			int status = Integer.parseInt(object.getString("status"));

			// Only status 200 counts as success; any other code, or a parse error, reports false.
			if(status != 200){
				listener.onRemoveGroupTaskComplete(false);
			} else {
				listener.onRemoveGroupTaskComplete(true);
			}

		} catch (Exception e) {
			e.printStackTrace();

			listener.onRemoveGroupTaskComplete(false);

		}
	}
}
