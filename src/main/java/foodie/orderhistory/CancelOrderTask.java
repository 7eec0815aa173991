/*
 * Posts a cancel request built from the order id and crc in the given Bundle. It then tells a
 * CancelTaskListener whether the server answered with status 200, together with the list position
 * the request was made for.
 */
package foodie.orderhistory;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CancelOrderTask extends ApiTask {
    protected Activity activity;
    protected Bundle params;
    public JSONObject body = null;
    public CancelTaskListener listener;
    int position;

    public CancelOrderTask(Activity context, String function, Bundle params, ApiListener listener, int position)
            throws Exception {
        this.activity = context;
        // The listener must implement CancelTaskListener, or this cast throws before the request
        // is set up.
        this.listener = (CancelTaskListener) listener;
        this.params = params;
        this.position = position;
        super.init_post(context, function, "{\"order_id\":\"" + params.getString("order_id")
                + "\",\"crc\":\"" + params.getString("crc") + "\"}", listener);
    }

    @Override
    public void onPostExecute(String result) {
        // The loading state is ended before the outcome is reported, on every path.
        listener.onQueryStart(false);
        if (result == null) {
            // Failures report position 0, not the stored position.
            listener.onCancelRequestComplete(false, 0);
        } else {
            try {
                boolean suc = parseResult(result);
                listener.onCancelRequestComplete(suc, position);
            } catch (Exception e) {
                e.printStackTrace();
                listener.onCancelRequestComplete(false, 0);
            }
        }
    }

    private boolean parseResult(String result) throws JSONException {
        JSONTokener jtok = new JSONTokener(result);
        Object val = jtok.nextValue();
        // Only a JSON object whose status is 200 counts as success. An array or other value
        // returns false, and a missing status throws.
        if (val instanceof JSONObject) {
            if (((JSONObject) val).getInt("status") == 200)
                return true;
        }
        return false;
    }
}
