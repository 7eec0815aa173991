/*
 * Turns the server's main-customer reply into one onMainTaskQueryFinish callback on the shared
 * FamilyTaskListener. When the reply names a main user, it builds a SubCustomer of type MAIN and
 * passes it along. When that main user also carries a client_user_id, a UserSearchTask is started
 * with the same listener, so the listener may later receive that task's results as well as this
 * callback.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;
import foodie.mock.foodie4mock.models.SubCustomer;

import org.json.JSONObject;

public class MainCustomerTask extends ApiTask {
	FamilyTaskListener listener;

	public MainCustomerTask(Activity context, String function, FamilyTaskListener listener) throws Exception {
		super(context, function, new Bundle(), listener);
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(String result) {
		// A null result or a missing listener means no callback is made at all.
		if (result != null && listener != null) {
			try {
				JSONParser parser = new JSONParser();
				JSONObject object = parser.resultToObject(result);
				int status = Integer.parseInt(object.getString("status"));

				if (status != 200) {
					listener.onMainTaskQueryFinish(false, false, null);
				} else {
					JSONObject message = object.getJSONObject("message");
					// If "has_main_user" is absent, getBoolean throws, and the catch reports
					// failure.
					boolean isSubCustomer = message.getBoolean("has_main_user");
					if (!message.has("main_user")) {
						listener.onMainTaskQueryFinish(true, isSubCustomer, null);
					} else {
						JSONObject main = message.getJSONObject("main_user");
						SubCustomer mainUser = new SubCustomer();
						// Absent fields become empty strings rather than null.
						mainUser.setFirst_name(main.has("first_name") ? main.getString("first_name") : "");
						mainUser.setLast_name(main.has("last_name") ? main.getString("last_name") : "");
						mainUser.setEmail(main.has("email") ? main.getString("email") : "");
						mainUser.setAccount_num(main.has("account_num") ? main.getString("account_num") : "");
						mainUser.type = SubCustomer.CustomerType.MAIN;

						if (main.has("client_user_id")) {
							String client_user_id = main.getString("client_user_id");
							mainUser.setClient_user_id(main.getString("client_user_id"));

							Bundle searchParams = new Bundle();
							searchParams.putString("uid", client_user_id);
							UserSearchTask task = new UserSearchTask(this.context, "/api/user/search", searchParams, listener);
							// The search runs on its own, and the callback below fires at once
							// without waiting for it.
							task.execute();
						}
						listener.onMainTaskQueryFinish(true, isSubCustomer, mainUser);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				listener.onMainTaskQueryFinish(false, false, null);
			}
		}
	}
}
