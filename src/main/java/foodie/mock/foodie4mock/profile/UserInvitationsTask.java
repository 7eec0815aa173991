/*
 * Fetches pending invitations and delivers one User per invitation, carrying the inviter's name,
 * to a UserInvitationsTaskListener. Success needs status 200, a top-level num_results other than
 * zero and a message.invitations array. Every other outcome, including parse errors, reports false
 * with a null list.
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

public class UserInvitationsTask extends ApiTask {
    public interface UserInvitationsTaskListener extends ApiListener {

        void onUserInvitationsTaskComplete(Boolean success, List<User> invitations);

    }

    UserInvitationsTaskListener listener;

    public UserInvitationsTask(Activity context, String function , ApiListener listener) throws Exception {
        super(context, function, new Bundle(), listener);

        this.listener = (UserInvitationsTaskListener) listener;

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
            // The message is read before the status is checked. A reply without a message object
            // therefore reports failure through the catch, whatever its status.
            JSONObject message = object.getJSONObject("message");

            int status = Integer.parseInt(object.getString("status"));

            if(status != 200){
                listener.onUserInvitationsTaskComplete(false, null);
            } else {

                // num_results comes from the top-level object, not from message. Zero is reported
                // as failure with a null list, not as an empty success.
                int num_results = Integer.parseInt(object.getString("num_results"));

                if (num_results != 0){
                    List<User> inviter_names = new ArrayList<User>();
                    JSONArray array = message.getJSONArray("invitations");
                    for(int i = 0; i < array.length(); i++){
                        // Entries without inviter_name are skipped, so a nonzero count can still
                        // yield an empty list reported as success.
                        if (array.getJSONObject(i).has("inviter_name")) {
                            String inviter_name = array.getJSONObject(i).getString("inviter_name");
                            int uid = array.getJSONObject(i).getInt("id");
                            User inviter = new User();
                            inviter.setName(inviter_name);
                            // The entry's numeric id is stored as the User's uid in string form;
                            // for example, id 17 becomes "17". A missing id throws, and the whole
                            // call reports failure.
                            inviter.setUid(String.valueOf(uid));
                            inviter_names.add(inviter);
                        }
                    }
                    listener.onUserInvitationsTaskComplete(true, inviter_names);
                } else {
                    listener.onUserInvitationsTaskComplete(false, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onUserInvitationsTaskComplete(false, null);
        }
    }
}
