/*
 * Sends an invitation and turns the server's answer into a result for onInvitationSendFinish.
 * Status 200 gives a null message; any other status gives a localized string chosen from the
 * reply's error text. The activity passed in also supplies these strings.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;
import foodie.mock.foodie4mock.MasterFragmentActivity;

import org.json.JSONObject;

public class InvitationSendTask extends ApiTask {

    FamilyTaskListener listener;
    MasterFragmentActivity root;

    public InvitationSendTask(Activity context, String function, Bundle params, ApiListener listener) throws Exception{
        super(context, function, params, listener);
        this.listener = (FamilyTaskListener) listener;
        // A context that is not a MasterFragmentActivity makes the constructor throw
        // ClassCastException.
        this.root = (MasterFragmentActivity) context;
    }

    @Override
    public void onPostExecute(String result) {
        // Only the listener is checked. Any exception during parsing is reported with the generic
        // error message.
        if (listener != null) {
            try {
                JSONParser parser = new JSONParser();
                JSONObject object = parser.resultToObject(result);
                int status = Integer.parseInt(object.getString("status"));

                // message is read before the status check, so a reply without it fails through the
                // catch even when the status is 200.
                JSONObject message = object.getJSONObject("message");
                if (status != 200){
                    String error;
                    // A missing error key becomes an empty string, which matches no case and falls
                    // through to the generic message.
                    if (message.has("error"))
                        error = message.getString("error");
                    else
                        error = "";

                    // Matching is exact and case-sensitive. For example, "Invalid account" would
                    // not match and would show the generic error.
                    if (error.contentEquals("invalid account")) {
                        listener.onInvitationSendFinish(false, root.getString(R.string.sub_invalid_account));

                    } else if (error.contentEquals("invalid credentials")) {
                        listener.onInvitationSendFinish(false, root.getString(R.string.sub_invalid_credentials));

                    } else if (error.contentEquals("underaged customer")) {
                        listener.onInvitationSendFinish(false, root.getString(R.string.sub_underaged_customer));

                    } else if (error.contentEquals("user is subcustomer")) { //condition when invited user is already a subcustomer of that customer
                        listener.onInvitationSendFinish(false, root.getString(R.string.sub_user_is_subcustomer));

                    } else if (error.contentEquals("cannot invite self")) {
                        listener.onInvitationSendFinish(false, root.getString(R.string.sub_cannot_invite_self));

                    } else if (error.contentEquals("too many subcustomers")) {
                        listener.onInvitationSendFinish(false, root.getString(R.string.sub_too_many_subcustomers));

                    } else {
                        listener.onInvitationSendFinish(false, root.getString(R.string.error_perform_action));
                    }
                }else {
                    // Success carries no message.
                    listener.onInvitationSendFinish(true, null);
                }
            }catch (Exception e){
                listener.onInvitationSendFinish(false, root.getString(R.string.error_perform_action));
            }
        }
    }
}
