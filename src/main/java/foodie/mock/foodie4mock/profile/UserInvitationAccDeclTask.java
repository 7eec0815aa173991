/*
 * Sends an accept or decline action for one invitation as a POST and reports a success flag to its
 * listener. The constructor reads "id" and "action" from the params Bundle and wraps them, so the
 * body is {"invitation": {"id": ..., "action": ...}}.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;

import org.json.JSONObject;

public class UserInvitationAccDeclTask extends ApiTask {
	public interface UserInvitationAccDeclTaskListener extends ApiListener {

		void onUserInvitationProceedComplete(Boolean success);

	}

	UserInvitationAccDeclTaskListener listener;

	public UserInvitationAccDeclTask(Activity context, String function,  Bundle params, ApiListener listener) throws Exception {

		JSONObject o = new JSONObject();
		JSONObject obj = new JSONObject();

		// Bundle.getInt returns 0 when "id" is absent, so a missing id is sent as 0 rather than
		// failing here.
		o.put("id", params.getInt("id"));
		o.put("action", params.getString("action"));

		obj.put("invitation", o);
		super.init_post(context, function, obj.toString(), listener);

		this.listener = (UserInvitationAccDeclTaskListener) listener;
	}

	@Override
	protected void onPostExecute(String result) {
		if(result == null || listener == null){
			return;
		}

		JSONObject object;
		try {
			JSONParser parser = new JSONParser();

			object = parser.resultToObject(result);

			int status = Integer.parseInt(object.getString("status"));

			// Status 200 is the only success; a null result produces no callback at all.
			if(status != 200){
				listener.onUserInvitationProceedComplete(false);
			} else {
				listener.onUserInvitationProceedComplete(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
			listener.onUserInvitationProceedComplete(false);
		}
	}
}
