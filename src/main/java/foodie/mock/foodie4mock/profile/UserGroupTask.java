/*
 * Fetches the user's group members and delivers them as a list of User objects to a
 * UserGroupTaskListener. The reply must carry status 200 and a message.group array. Each array
 * entry with a "user" object is parsed by User.parseFromJson.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;
import foodie.mock.foodie4mock.models.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserGroupTask extends ApiTask {

	public interface UserGroupTaskListener extends ApiListener {

		void onGroupTaskComplete(Boolean success, List<User> groups);

	}

	UserGroupTaskListener listener;

	public UserGroupTask(Activity context, String function , ApiListener listener) throws Exception {
		// The request takes no parameters.
		super(context, function, new Bundle(), listener);

		this.listener = (UserGroupTaskListener) listener;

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

			if(status != 200){
				listener.onGroupTaskComplete(false, null);
				return;
			}

			JSONObject message = object.getJSONObject("message");


			// A reply without a group array is treated as failure, not as an empty group.
			if (!message.has("group")) {
				listener.onGroupTaskComplete(false, null);
				return;
			}

			JSONArray array = message.getJSONArray("group");
			List<User> userList = new ArrayList<User>();
			// Entries lacking "user" are skipped, so the list can be shorter than the array. An
			// empty array yields success with an empty list.
			for(int i = 0; i < array.length(); i++){
				if(array.getJSONObject(i).has("user")) {
					User userObject = new User();
					JSONObject userJSONObject = array.getJSONObject(i).getJSONObject("user");
					userObject = User.parseFromJson(userJSONObject);
					userList.add(userObject);
				}

			}

			listener.onGroupTaskComplete(true, userList);
		} catch (Exception e) {
			e.printStackTrace();
			listener.onGroupTaskComplete(false, null);
		}
	}
}
