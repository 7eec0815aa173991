/*
 * Fetches store information and passes the store_info object from the response message to an
 * OrderStoreListener. The response text reaches onPostExecute, which treats a null result or any
 * exception from parseResult as failure. parseResult itself reports success with the store object,
 * or failure with null when the status is not 200.
 */
package foodie.orderhistory;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrderStoreTask extends ApiTask {
    OrderStoreListener listener;

    public interface OrderStoreListener extends ApiListener {
        void onOrderStore(boolean success, JSONObject store_obj);

    }


    public OrderStoreTask(Activity context, String function, Bundle params,
                          OrderStoreListener listener) throws Exception {
        super(context, function, params, listener);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            listener.onOrderStore(false, null);
        } else {
            try {
                parseResult(result);
            } catch (Exception e) {
                listener.onOrderStore(false, null);
            }
        }
    }


    /**
     * Callbacks come from here on success and on a non-200 status; a malformed body or a missing
     * message or store_info throws before any callback, and onPostExecute then reports failure.
     */
    protected void parseResult(String RESULT) throws Exception {
        JSONTokener jtok = new JSONTokener(RESULT);
        Object val = jtok.nextValue();
        if(!(val instanceof JSONObject)) {
            throw new JSONException("Invalid response");
        }
        JSONObject object = (JSONObject)val;
        int status = object.getInt("status");
        if(status != 200) {
            listener.onOrderStore(false, null);
            return;
        } else {
            JSONObject message = object.getJSONObject("message");
            JSONObject store_obj = message.getJSONObject("store_info");
            listener.onOrderStore(true, store_obj);
        }
    }

}
