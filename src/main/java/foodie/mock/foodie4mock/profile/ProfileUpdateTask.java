/*
 * Sends an edited profile to the server as a POST to /api/user/profile and reports the server's
 * status and message object to a ProfileUpdateListener. The constructor wraps the profile into the
 * request body, and onPostExecute turns the returned text into a single onComplete call.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProfileUpdateTask extends ApiTask {

    protected ProfileUpdateListener listener = null;

    public ProfileUpdateTask(
            Activity context, JSONObject profile, ApiListener listener) throws Exception {
        // The body is wrapped, so the server receives {"profile": {...}} rather than the bare
        // profile fields.
        JSONObject o = new JSONObject();
        o.put("profile", profile);
        super.init_post(context, "/api/user/profile", o.toString(), listener);
        // The cast throws ClassCastException if the caller passes a listener that does not
        // implement ProfileUpdateListener.
        this.listener = (ProfileUpdateListener) listener;
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener == null)
            return;
        // Status 0 with a null message stands for every failure case: no result, a reply that is
        // not a JSON object, a non-numeric status or a missing message.
        if (result == null) 
            listener.onComplete(0, null);
        else {
            try {
                JSONTokener jtok = new JSONTokener(result);
                Object val = jtok.nextValue();
                if (!(val instanceof JSONObject))
                    throw new JSONException("Invalid response. "
                            + "Response: " + result);
                JSONObject object = (JSONObject) val;
                int status = Integer.parseInt(object.getString("status"));
                JSONObject message = object.getJSONObject("message");
                listener.onComplete(status, message);
            } catch (Exception e) {
                listener.onComplete(0, null);
            }
        }
    }

    public interface ProfileUpdateListener extends ApiListener {
        public void onComplete(int status, JSONObject message);
    }
}
