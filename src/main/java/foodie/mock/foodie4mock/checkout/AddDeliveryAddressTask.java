/*
 * Sends a delivery address to the server as a POST through ApiTask and reports the outcome to an
 * AddAddressListener. The constructor serialises the address's contact info, passing the two flags
 * through to toJSON, and hands the result with the listener to init_post. onPostExecute then
 * parses the reply and, when a listener is set, calls onAddressAdded once on every path.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddDeliveryAddressTask extends ApiTask
{
    /**
     * Gives onQueryStart an empty body, so callers only need to implement onAddressAdded.
     */
    public static abstract class AddAddressListener implements ApiListener
    {
        @Override
        public void onQueryStart(boolean start)
        {
        }
        /**
         * addressId is the server id on success and -1 on any failure.
         */
        public abstract void onAddressAdded(boolean success, long addressId);
    }

    public AddDeliveryAddressTask(Activity context, DeliveryAddress address, boolean checkAvail, boolean sendBillingInfo, AddAddressListener listener) throws Exception{
        super.init_post(context, "/api/user/add_delivery_address", address.contact_info.toJSON(checkAvail, sendBillingInfo), listener);
    }


    @Override
    protected void onPostExecute(final String result)
    {
      if (listener != null) {
        AddAddressListener dlist = ((AddAddressListener) listener);
          // A null result is treated as a failed request.
          if (result == null) {
              dlist.onAddressAdded(false, -1);
          }
          else {
              try
              {
                  JSONTokener jtok = new JSONTokener(result);
                  JSONObject object = new JSONObject(jtok);
                  int status = object.getInt("status");
                  // Only status 200 counts as success, and the id is read from
                  // message.delivery_address.id. A missing key there throws JSONException, which
                  // the catch below reports as a failure.
                  if (status == 200) {
                      JSONObject payload = object.getJSONObject("message");
                      JSONObject add_obj = payload.getJSONObject("delivery_address");
                      long id = add_obj.getLong("id");
                      dlist.onAddressAdded(true, id);
                  }
                  else if (status == 300) {

                      Log.d("Foodie", "AddDeliveryAddress 300: " + result);
                      dlist.onAddressAdded(false, -1);
                  }
                  else {

                      Log.d("Foodie", "AddDeliveryAddress not ok: " + result);
                      dlist.onAddressAdded(false, -1);
                  }
              }
              catch (JSONException e)
              {
                  Log.d("Foodie", "AddDeliveryAddress not ok: " + e.toString());
                  dlist.onAddressAdded(false, -1);
              }
          }

        }
    }
}
