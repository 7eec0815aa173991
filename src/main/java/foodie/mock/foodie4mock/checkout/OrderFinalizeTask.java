/*
 * Sends a session_id to "/api/order/finalize" with GET and reports only the numeric status to the
 * Listener. A null response, a non-object body, and a missing or non-numeric status all become
 * onComplete(0), with parse failures printed.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrderFinalizeTask extends ApiTask {

    /**
     * onPostExecute calls this without a null check, so a non-null listener must be passed to the
     * constructor.
     */
    Listener listener;

    public OrderFinalizeTask(Activity context, String sessionId, Listener listener) throws Exception {
        Bundle params = new Bundle();
        params.putString("session_id", sessionId);
        this.listener = listener;
        super.init_get(context, "/api/order/finalize", params, listener);
    }

    @Override
    protected void onPostExecute(String result) {
        if(result == null) {
            listener.onComplete(0);
        } else {
            try {
                JSONTokener jtok = new JSONTokener(result);
                Object val = jtok.nextValue();
                if (val instanceof JSONObject) {
                    JSONObject object = (JSONObject) val;
                    // The status is read as a string and parsed, so both a quoted and an unquoted
                    // number are accepted.
                    int status = Integer.parseInt(object.getString("status"));
                    listener.onComplete(status);
                } else {
                    throw new JSONException("Invalid response. Response: " + result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.onComplete(0);
            }
        }
    }

    public interface Listener extends ApiListener {
         void onComplete(int status);
    }

}
