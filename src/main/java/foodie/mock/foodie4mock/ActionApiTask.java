/*
 * Runs a request whose only outcome is success or failure and reports it as one boolean to an
 * action listener. A null result, a response that is not a JSON object, a missing or non-numeric
 * status, or any status other than 200 all report false.
 */
package foodie.mock.foodie4mock;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActionApiTask extends ApiTask {

	protected ActionApiListener listener;

	public ActionApiTask() throws Exception {
	}

	public ActionApiTask(Activity context, String function, Bundle params,
			ApiListener listener) throws Exception {
		super(context, function, params, listener);
		
		// Throws ClassCastException if the listener does not implement the action interface.
		this.listener = (ActionApiListener) listener;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			listener.onComplete(false);
		} else {
			try {
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();
				if (val instanceof JSONObject) {
					JSONObject object = (JSONObject) val;
					int status = Integer.parseInt(object.getString("status"));
					listener.onComplete((status == 200) ? true : false);
				} else {
					// A response that parses to an array or a bare value is treated as invalid and
					// falls into the failure path below.
					throw new JSONException("Invalid response. Response: "+ result);
				}
			} catch (Exception e) {
				e.printStackTrace();
				listener.onComplete(false);
			}
		}
	}
}
