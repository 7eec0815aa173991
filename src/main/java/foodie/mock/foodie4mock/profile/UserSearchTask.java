/*
 * Looks up one user by uid and passes that user's avatar image, tagged with the requested uid, to
 * a FamilyTaskListener through onSubCustomerImage. SubCustomerTask starts one search per sub
 * customer, and the uid lets the listener match each answer to its customer.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;

import org.json.JSONObject;

public class UserSearchTask extends ApiTask {
	FamilyTaskListener listener;

	String uid;
	public UserSearchTask(Activity context, String function, Bundle params,
			FamilyTaskListener listener) throws Exception {
		super(context, function, params, listener);

        // The uid is kept from the params because the reply is not read for it.
        uid = params.getString("uid");
        this.listener = listener;
	}

    // Pass the found user's avatar image to the listener
    @Override
    protected void onPostExecute(String result) {
        if(result == null || listener == null)
            return;

        JSONParser parser = new JSONParser();
        JSONObject obj = parser.resultToObject(result);
        try {
        	// A failure reports a null uid and image, so a failed lookup cannot be matched to a
        	// customer.
        	if (obj.getInt("status") != 200) {
        		listener.onSubCustomerImage(false, null, null);
        	}else {
				JSONObject profile = obj.getJSONObject("message").getJSONObject("profile");
				String avatar_image = null;
				// A profile without avatar_image still counts as success, with a null image.
				if (profile.has("avatar_image")) {
					avatar_image = profile.getString("avatar_image");
				}
				listener.onSubCustomerImage(true, uid, avatar_image);
			}
		} catch (Exception e) {
			e.printStackTrace();
			listener.onSubCustomerImage(false, null, null);
		}

    }
}
