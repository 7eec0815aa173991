/*
 * Runs an ApiTask and turns its raw string response into a success flag and a recovery email for a
 * PasswordRecoveryListener. Success is reported only when the response parses as a JSON object
 * whose "message" object has an "email" key. A null result, any other shape, or a parse error
 * reports failure with a null email.
 */
package konto.login;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PasswordRecoveryTask extends ApiTask {
    protected PasswordRecoveryListener listener;
    protected String email;

    public PasswordRecoveryTask(Activity context, String function,
                                Bundle params, ApiListener listener) throws Exception {
        super(context, function, params, listener);
        // The listener must also implement PasswordRecoveryListener, or this cast throws
        // ClassCastException out of the constructor.
        this.listener = (PasswordRecoveryListener) listener;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            // Request failed.
            listener.onComplete(false, null);
        } else {
            try {
                JSONTokener jtok = new JSONTokener(result);
                // nextValue reads only the first JSON value, so a top-level array or a bare string
                // takes the else branch.
                Object val = jtok.nextValue();
                if (val instanceof JSONObject) {
                    JSONObject object = (JSONObject) val;
                    // getJSONObject throws if "message" is missing or is not an object, and the
                    // catch below turns that into a failure callback.
                    JSONObject message = object.getJSONObject("message");

                    if (message.has("email")) {
                        // The email is kept in the field as well as passed to the listener.
                        email = message.getString("email");
                        listener.onComplete(true, email);
                    } else {
                        listener.onComplete(false, null);
                    }
                } else {
                    // The enclosing catch receives this, so an unexpected shape also ends as
                    // onComplete(false, null).
                    throw new JSONException("Invalid response. Response: "
                            + result);
                }
            } catch (Exception e) {
                listener.onComplete(false, null);
            }
        }
    }

    /**
     * Extending ApiListener lets the same object be passed to the ApiTask superclass constructor.
     */
    public interface PasswordRecoveryListener extends ApiListener {
        void onComplete(boolean success, String email);
    }
}
