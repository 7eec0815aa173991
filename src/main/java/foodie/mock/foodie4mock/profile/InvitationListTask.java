/*
 * Fetches pending external invitations and converts each entry's sender, receiver and token into
 * an Invitation for onInvitationQueryFinish. A non-200 status or any parse error reports failure
 * with a null list. A null result or a missing listener reports nothing.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;
import foodie.mock.foodie4mock.models.Invitation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvitationListTask extends ApiTask {

    FamilyTaskListener listener;

    public InvitationListTask(Activity context, String function, ApiListener listener) throws Exception {
        // Sent with an empty Bundle, so the request carries no parameters.
        super(context, function, new Bundle(), listener);
        this.listener = (FamilyTaskListener) listener;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null && listener != null) {
            try {
                JSONParser parser = new JSONParser();
                JSONObject object = parser.resultToObject(result);
                if (Integer.parseInt(object.getString("status"))!= 200){
                    listener.onInvitationQueryFinish(false, null);
                } else {
                    JSONObject message = object.getJSONObject("message");
                    // With no external_invitations key the call succeeds with a null list rather
                    // than an empty one, so implementers must check for null even on success.
                    if (!message.has("external_invitations")) {
                        listener.onInvitationQueryFinish(true, null);
                        return;
                    }

                    List<Invitation> invitationList = new ArrayList<Invitation>();
                    JSONArray invitations = message.getJSONArray("external_invitations");
                    for (int i = 0; i < invitations.length(); i++) {
                        JSONObject obj = invitations.getJSONObject(i);

                        // sender and receiver are required objects. An entry missing either one
                        // throws, and the whole list is dropped as a failure.
                        JSONObject sender = obj.getJSONObject("sender");
                        JSONObject receiver = obj.getJSONObject("receiver");

                        Invitation inv = new Invitation();

                        // Absent person fields fall back to empty strings. For example, a sender
                        // holding only email gets an empty first name, last name and account_num.
                        inv.setSender_first_name(sender.has("first_name") ? sender.getString("first_name") : "");
                        inv.setSender_last_name(sender.has("last_name") ? sender.getString("last_name") : "");
                        inv.setSender_email(sender.has("email") ? sender.getString("email") : "");
                        inv.setSender_account_num(sender.has("account_num") ? sender.getString("account_num") : "");

                        inv.setReceiver_first_name(receiver.has("first_name") ? receiver.getString("first_name") : "");
                        inv.setReceiver_last_name(receiver.has("last_name") ? receiver.getString("last_name") : "");
                        inv.setReceiver_email(receiver.has("email") ? receiver.getString("email") : "");
                        inv.setReceiver_account_num(receiver.has("account_num") ? receiver.getString("account_num") : "");

                        // token has no fallback, so getString throws when it is missing and the
                        // whole query fails.
                        inv.setToken(obj.getString("token"));

                        invitationList.add(inv);
                    }
                    // The list keeps the server's order.
                    listener.onInvitationQueryFinish(true, invitationList);
                }
            } catch (Exception e){
                e.printStackTrace();
                listener.onInvitationQueryFinish(false, null);
            }
        }
    }
}
