/*
 * Requests the user's delivery addresses from the server and reports them to a
 * DeliveryAddressListener. The constructor sets up the request through ApiTask.init, and
 * onPostExecute turns the JSON response into DeliveryAddress objects. When a listener is set, a
 * missing response, a status other than 200 and malformed JSON each end in
 * onDeliveryAddresses(false, null).
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
    GetDeliveryAddressesTask: Loads delivery addresses from the server
 */

public class GetDeliveryAddressesTask extends ApiTask
{
  // Callback interface for GetDeliveryAddressesTask

  public abstract static class DeliveryAddressListener implements ApiListener
  {
    public abstract void onDeliveryAddresses(boolean success, List<DeliveryAddress> slots);

    /**
     * This does nothing by default, so subclasses only need to implement onDeliveryAddresses.
     */
    public void onQueryStart(boolean start)
    {
    }
  }

  ;

  public GetDeliveryAddressesTask(
      Activity context
      , DeliveryAddressListener listener) throws Exception
  {
    // The request carries no parameters.
    Bundle parms = new Bundle();

    super.init(
        context
        , "/api/user/delivery_addresses"
        , parms
        , listener
    );
  }

  @Override
  protected void onPostExecute(String result)
  {

    // Without a listener, the response is dropped.
    if (listener != null)
    {
      DeliveryAddressListener dlist = (DeliveryAddressListener) listener;

      if (result == null)
        dlist.onDeliveryAddresses(false, null);
      else
      {
        try
        {
          JSONTokener jtok = new JSONTokener(result);
          // A response whose top level is not a JSON object throws ClassCastException, which is
          // caught below like a parse error.
          JSONObject object = (JSONObject) jtok.nextValue();
          int status = object.getInt("status");
          if (status == 200)
          {

            //res["status"] = 200
            //res["message"] = {"addresses": addresses}

            JSONObject message = object.getJSONObject("message");
            JSONArray addresses = message.getJSONArray("addresses");

            ArrayList<DeliveryAddress> res = new ArrayList();

            for (int i = 0; i != addresses.length(); ++i)
            {
              JSONObject address_json = addresses.getJSONObject(i);
              DeliveryAddress address = new DeliveryAddress();
              // Addresses that init_from_json rejects are skipped, so a successful result can be
              // shorter than the server's array, or even empty.
              if (address.init_from_json(address_json))
                res.add(address);
            }

            // All good!

            dlist.onDeliveryAddresses(true, res);

          }
          else
          {
            Log.d("Foodie", "DeliveryAddresses not ok: " + result);
            dlist.onDeliveryAddresses(false, null);
          }
        } catch (JSONException | ClassCastException e)
        {
          Log.d("Foodie", "DeliveryAddresses not ok: " + e.toString());
          dlist.onDeliveryAddresses(false, null);
        }
      }
    }
  }
};
