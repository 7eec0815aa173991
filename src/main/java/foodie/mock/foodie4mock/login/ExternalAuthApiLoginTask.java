/*
 * Exchanges an external-provider access token for a server session key. The constructor builds the
 * login JSON body from the activity's session key, an anonymous user's uid and the token. It then
 * passes that body and the listener to ApiTask's init_non_session_post. When the request finishes,
 * onPostExecute parses the reply and makes exactly one onLoginCallback call, which carries a
 * session key only for status 200.
 */
package foodie.mock.foodie4mock.login;

import android.os.Bundle;
import android.util.Log;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExternalAuthApiLoginTask extends ApiTask {
    ExternalAuthApiLoginListener listener = null;
    
    public ExternalAuthApiLoginTask(MasterFragmentActivity context, String function, Bundle params, ExternalAuthApiLoginListener listener) throws Exception {
        Log.e("debug", "externalauth");
        this.listener = listener;
        JSONObject root = new JSONObject(); 
        JSONObject message = new JSONObject();
        // skey is added only when the activity holds a non-empty session key, so a first login
        // sends no skey field.
        if (context.getSessionKey() != null && !context.getSessionKey().isEmpty()) {
            root.put("skey", context.getSessionKey());
        }
        User user = context.getCurrentUser();
        // anon_id is sent only for an anonymous current user that has a uid, tying this login to
        // that user.
        if (user != null && user.getUid() != null && user.isAnonymous()) {
            root.put("anon_id", user.getUid());
        }
        message.put("access_token", params.getString("access_token"));
        message.put("appid", AppConfig.getInstance().getAppID());
        message.put("provider_id", "S-ID");
        root.put("message", message);
        Log.e("debug", "externalauth init post");
        // The body has the shape
        // {"skey":…,"anon_id":…,"message":{"access_token":…,"appid":…,"provider_id":"S-ID"}},
        // where the first two keys are optional.
        super.init_non_session_post(context, function, root.toString(), listener);

    }
    
    @Override
    protected void onPostExecute(String result) {
        Log.e("debug","auth onpostexecute");
        // A missing response is reported as status 0, the same code used below for unparseable
        // replies.
        if(result == null) {
            listener.onLoginCallback (0, null);
        } else {
            Log.e("debug","login result received");
            try {
                JSONTokener jtok = new JSONTokener(result);
                Object val = jtok.nextValue();
                if (val instanceof JSONObject) {
                    JSONObject object = (JSONObject)val;
                    int status = object.getInt("status");
                    if (status == 200) {
                        // For example, {"status":200,"message":{"auth":{"session_key":"k"}}}
                        // yields (200, "k"). If any of these keys is absent, getJSONObject or
                        // getString throws and the catch reports (0, null).
                        String session_key = object
                                .getJSONObject("message")
                                .getJSONObject("auth")
                                .getString("session_key");
                        listener.onLoginCallback (status, session_key);
                    } else {
                        listener.onLoginCallback (status, null);
                    }
                } else {
                    // A reply that is valid JSON but not an object, such as an array, goes to the
                    // same catch as malformed text.
                    throw new JSONException("Invalid response");
                }
            } catch (JSONException e) {
                Log.e("login", Log.getStackTraceString(e));
                Log.d("login", "response: " + result);
                listener.onLoginCallback (0, null);
            }
        }
    }
    
    /**
     * status is the server's value, or 0 for local failures; session_key is non-null only when
     * status is 200.
     */
    public interface ExternalAuthApiLoginListener extends ApiListener {
        public void onLoginCallback(int status, String session_key);
    }



}
