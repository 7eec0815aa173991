/*
 * Sends a registration email and id to the validation endpoint and reports the answer to its
 * listener as a completed flag plus an optional list of error strings. A status other than 200
 * gives (false, null). Status 200 gives (true, errors) when the message has an errors array,
 * otherwise (true, null).
 */
package foodie.mock.foodie4mock.register;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckUsernameEmailTask extends ApiTask {

	public static interface CheckUsernameEmailListener extends ApiListener {
		
		void onCheckComplete(boolean completed, List<String> errors);
	}
	
	public static String FUNCTION = "/api/user/validate_register";
	
	public CheckUsernameEmailListener listener;
	
	public CheckUsernameEmailTask(Activity context, Bundle params,
			CheckUsernameEmailListener listener) throws Exception {
		super(context, FUNCTION, params, listener);
		this.listener = listener;
	}
	
	@Override
	protected void onPostExecute(final String result) {
		JSONTokener jtok = new JSONTokener(result);
        Object val;
		try {
			val = jtok.nextValue();
			if (val instanceof JSONObject) {
				JSONObject object = (JSONObject)val;
				// getInt throws JSONException when status is missing, which lands in the catch
				// below.
				if (object.getInt("status") != 200) {
					listener.onCheckComplete(false, null);
				} else {
					JSONObject message = object.getJSONObject("message");
					if (message.has("errors")) {
						JSONArray errors = message.getJSONArray("errors");
						List<String> errorsList = new ArrayList<String>();
						// Errors are kept in server order; InputBasicInfoFragment reads only the
						// first one.
						for (int i = 0; i < errors.length(); i++) {
							errorsList.add(errors.getString(i));
						}
						listener.onCheckComplete(true, errorsList);
					} else {
						listener.onCheckComplete(true, null);
					}
				}
			} else
				throw new JSONException("Invalid response");
		} catch (JSONException e) {
			// A non-object response or a missing field ends here, and is reported as
			// completed=false with no errors.
			e.printStackTrace();
			listener.onCheckComplete(false, null);
		}		
	}

}
