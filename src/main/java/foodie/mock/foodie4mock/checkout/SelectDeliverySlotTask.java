/*
 * Sends the chosen delivery slot for an order to the server as a GET request and reports back a
 * single success flag. The constructor reads the delivery id and slot id from the checkout state.
 * onPostExecute calls onSlotSelected(true) only for a JSON object whose status is 200.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SelectDeliverySlotTask extends ApiTask {

    public SelectDeliverySlotTask(Activity context,
                                  CheckoutState state,
                                  SelectDeliverySlotListener listener) throws Exception {
        Bundle params = new Bundle();

        // The state must already hold a delivery and a selected slot; the numeric delivery id is
        // sent as text.
        params.putString("delivery", Long.toString(state.get_delivery().id));
        params.putString("delivery_slot", state.get_delivery_slot().id);

        super.init_get(context, "/api/order/select_delivery_slot/", params, listener);
    }

    /**
     * With no listener nothing is reported. A null result, a reply that is not a JSON object, a
     * missing status or any status other than 200 each report false.
     */
    protected void onPostExecute(String result) {
        if(listener != null) {
            SelectDeliverySlotListener list = (SelectDeliverySlotListener)listener;
            if (result == null) {
                list.onSlotSelected(false);
            } else {
                try {
                    JSONTokener jtok = new JSONTokener(result);
                    Object value = jtok.nextValue();
                    if(!(value instanceof JSONObject)) {
                        throw new JSONException("SelectDeliverySlotTask reply is not a JSON object");
                    }
                    JSONObject jobj = (JSONObject)value;
                    if(jobj.getInt("status") == 200) {
                        list.onSlotSelected(true);
                    } else {
                    	Log.d("Foodie", "SelectDeliverySlotTask not ok: "+result);
                        list.onSlotSelected(false);
                    }
                } catch(JSONException e) {
                	Log.d("Foodie", "SelectDeliverySlotTask not ok: "+e.toString());
                    list.onSlotSelected(false);
                }
            }
        }
    }

    /**
     * The methods do nothing by default, so callers can override only onSlotSelected.
     */
    public static class SelectDeliverySlotListener implements ApiListener {
        public void onQueryStart(boolean start) {
        }

        public void onSlotSelected(boolean success) {

        }
    }
}
