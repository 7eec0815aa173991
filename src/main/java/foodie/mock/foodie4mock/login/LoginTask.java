/*
 * Builds and posts the login request to /api/auth/login and turns the JSON reply into a status for
 * a LoginListener. The constructor builds {message:{login:{username,password,appid}}}. It adds the
 * current session key as skey and an anonymous user's uid as anon_id when present, then hands the
 * body to init_non_session_post. onPostExecute calls onLoginComplete with the reply's status and
 * session key, using status 0 for a null or unparsable reply. When the EULA still needs accepting,
 * it calls onAcceptTerms instead.
 */
package foodie.mock.foodie4mock.login;

import android.util.Log;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

//Task to check if the username and password valid
public class LoginTask extends ApiTask {
    MasterFragmentActivity root;
    LoginListener listener;

    /**
     * Callbacks for the login result; onQueryStart is inherited from ApiListener.
     */
    public interface LoginListener extends ApiListener {
        void onLoginComplete(int status, String sessionKey);

        void onAcceptTerms(Boolean acceptTerms);
    }

    /**
     * The listener passed in must also be a LoginListener, because it is cast to one after the
     * request is set up.
     */
    public LoginTask(MasterFragmentActivity context, String username, String password,
                     ApiListener listener) throws Exception {
        this.root = context;

        // This local JSON root hides the activity field of the same name for the rest of the
        // constructor.
        JSONObject root = new JSONObject();
        JSONObject message = new JSONObject();
        JSONObject login = new JSONObject();
        login.put("username", username);
        String pw_hash = Util.md5(password);
        // The hash sent as the password is md5 of the lowercased username joined to md5 of the
        // password.
        String digest = Util.md5(username.toLowerCase() + pw_hash);
        login.put("password", digest);

        // Usernames without '@', and all logins under context.rimi, send the raw password instead,
        // overwriting the hash put above.
        if (username.indexOf("@") < 0 || context.rimi)
            login.put("password", password);


        login.put("appid", AppConfig.getInstance().getAppID());
        message.put("login", login);
        root.put("message", message);

        if (context.getSessionKey() != null && !context.getSessionKey().isEmpty()) {
            root.put("skey", context.getSessionKey());
        }

        //For anonymous user add to json anonymous uid
        User user = context.getCurrentUser();
        if (user != null && user.getUid() != null && user.isAnonymous()) {
            root.put("anon_id", user.getUid());
        }


        super.init_non_session_post(context, "/api/auth/login", root.toString(), listener);
        this.listener = (LoginListener) listener;
    }

    @Override
    protected void onPostExecute(String result) {
        // The response carries the session key, so only its size is logged
        Log.d("debug:fi", "LoginTask :: result length :: " + (result == null ? -1 : result.length()));
        if (result == null) {
            listener.onLoginComplete(0, null);
        } else {
            try {
                JSONTokener jtok = new JSONTokener(result);
                Object val = jtok.nextValue();
                if (val instanceof JSONObject) {
                    JSONObject object = (JSONObject) val;
                    int status = object.getInt("status");
                    String session_key = "";

                    // session_key stays empty for any status other than 200.
                    if (status == 200) {
                        JSONObject auth = object.getJSONObject("message").getJSONObject("auth");
                        session_key = auth.getString("session_key");
                        // When eula_accepted is false and the activity has not recorded
                        // acceptance, it shows a toast, closes the dialog and calls
                        // onAcceptTerms(true), skipping onLoginComplete.
                        if (auth.has("eula_accepted") && !auth.getBoolean("eula_accepted") && !root.iskontoTermsAccepted) {

                            Toast.makeText(context, context.getText(R.string.user_consent_accept_terms_to_process_personal_data), Toast.LENGTH_LONG).show();
                            listener.onQueryStart(false);
                            listener.onAcceptTerms(true);
                            return;
                        }
                    }

                    if (status == 401 && object.has("message")) {
                        JSONObject message = object.getJSONObject("message");
                        // The lockout error is matched ignoring case, and wait_time goes into the
                        // message as text, so a wait_time of 30 becomes "30"; the 401 still
                        // reaches onLoginComplete below.
                        if (message.has("error") && message.getString("error").equalsIgnoreCase("Too many failed login attempts for user.")) {
                            String str = String.format(context.getText(R.string.login_too_many_attempts).toString(), Integer.toString(message.getInt("wait_time")));
                            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
                        }
                    }

                    listener.onLoginComplete(status, session_key);
                } else {
                    // A reply that parses to anything but an object, such as an array, goes to the
                    // catch block and is reported as status 0.
                    throw new JSONException("Invalid response");
                }
            } catch (JSONException e) {
                Log.e("login", Log.getStackTraceString(e));
                Log.d("login", "response length: " + result.length());
                listener.onLoginComplete(0, null);
            }
        }
    }

}
