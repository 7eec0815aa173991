/*
 * Posts a JSON delivery change for an order and tells an EditDeliveryListener true only when the
 * reply's status is 200. Any other status, or an exception while parsing, reports false.
 */
package foodie.orderhistory;

import android.app.Activity;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;

import org.json.JSONObject;

public class EditDeliveryTask extends ApiTask {
    EditDeliveryListener listener;

    public EditDeliveryTask(Activity context, String function, JSONObject content, ApiListener listener) throws Exception {
        super.init_post(context, function, content.toString(), listener);
        // The cast runs after init_post, so a listener of another type throws only after init_post
        // has run.
        this.listener = (EditDeliveryListener) listener;
    }

    @Override
    public void onPostExecute(String result) {
        // With no listener the reply is dropped without parsing.
        if(listener!=null){
            try {
                JSONObject object;
                JSONParser parser = new JSONParser();
                object = parser.resultToObject(result);
                int status = Integer.parseInt(object.getString("status"));
                if(status!=200)
                    listener.onDeliverySlotChanged(false);
                else
                    listener.onDeliverySlotChanged(true);
            } catch (Exception e) {
                e.printStackTrace();
                listener.onDeliverySlotChanged(false);
            }
        }
    }
}
