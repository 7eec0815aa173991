/*
 * Sends an external invitation request and reports through FamilyTaskListener.onInviteFinish,
 * where success means a reply status of 200.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;

import org.json.JSONObject;

public class ExternalInvitationTask extends ApiTask {
    private FamilyTaskListener listener;

    public ExternalInvitationTask(Activity context, String function, Bundle params, ApiListener listener) throws Exception {
        super(context, function, params, listener);
        this.listener = (FamilyTaskListener) listener;
    }

    @Override
    public void onPostExecute(String result) {
        // A null result is reported as failure instead of being ignored, so the caller still gets
        // a callback.
        if (result == null) {
          listener.onInviteFinish(false);
          return;
        }

        try {
            JSONParser parser = new JSONParser();
            JSONObject object = parser.resultToObject(result);
            // A status that cannot be parsed as an integer throws and is reported as failure.
            if (Integer.parseInt(object.getString("status"))!= 200){
              listener.onInviteFinish(false);
            } else {
              listener.onInviteFinish(true);
            }
        } catch (Exception e){
            listener.onInviteFinish(false);
            e.printStackTrace();
        }
    }
}
