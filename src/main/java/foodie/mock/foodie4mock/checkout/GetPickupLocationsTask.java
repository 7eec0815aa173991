/*
 * Requests the pickup locations of all collection stores and reports them to a
 * PickupLocationsListener as one flat list. onPostExecute walks each store in the response, then
 * each of its pickup locations. For each location it builds a CheckoutPickupLocation with its own
 * CheckoutStore, step instructions, and payment methods split into on-delivery and online lists.
 * When a listener is set, no response, a status other than 200, a missing required field anywhere
 * or a cancelled task ends in onPickupLocations(false, null), so a partial list is never reported.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
    GetPickupLocationsTask: Loads available pickup locations
 */

class GetPickupLocationsTask extends ApiTask
{
  // Callback interface for GetPickupLocationTask

  public abstract static class PickupLocationsListener implements ApiListener
  {
    public abstract void onPickupLocations(boolean success, List<CheckoutPickupLocation> slots);

    public void onQueryStart(boolean start)
    {
    }
  }

  ;

  public GetPickupLocationsTask(
      Activity context
      , PickupLocationsListener listener) throws Exception
  {
    Bundle parms = new Bundle();
    // assortment_groups is always sent as all.
    parms.putString("assortment_groups", "all");

    super.init(
        context
        , "/api/order/collection_stores"
        , parms
        , listener
    );
  }

  @Override
  protected void onCancelled(String res)
  {
    // Cancellation reports failure, so the listener hears back either way.
    PickupLocationsListener dlist = (PickupLocationsListener) listener;
    if (dlist != null)
      dlist.onPickupLocations(false, null);
  }

  @Override
  protected void onPostExecute(String result)
  {

    if (listener != null)
    {
      PickupLocationsListener dlist = (PickupLocationsListener) listener;

      if (result == null)
        dlist.onPickupLocations(false, null);
      else
      {
        try
        {
          JSONTokener jtok = new JSONTokener(result);
          JSONObject object = (JSONObject) jtok.nextValue();
          int status = object.getInt("status");
          if (status == 200)
          {
            /*
             * Success!
             *
             * json result has the format:
             *
             *  { "status" : 200, "message" : {"collection_stores" : stores } }
             *
             * where type(stores) == Array of collection_store.
             *
             * type(collection_store) == Dict {"store" : store, "pickup_locations" : locations }
             *
             * where type(locations) == Array of collection_location
             *
             * type(collection_location) := Dict { "id", "name", "lat", "lon", "description",
             * "delivery_type", "instructions": [{"step", "text"}, ...] }
             */

            ArrayList<CheckoutPickupLocation> res = new ArrayList();

            JSONObject message = object.getJSONObject("message");
            JSONArray collection_stores = message.getJSONArray("collection_stores");
            for (int i = 0; i != collection_stores.length(); ++i)
            {
              JSONObject loc = collection_stores.getJSONObject(i);
              JSONObject store_obj = loc.getJSONObject("store");

              JSONArray locations = loc.getJSONArray("pickup_locations");
              for (int j = 0; j != locations.length(); ++j)
              {
                // Each pickup location gets its own store object, as each carries that
                // location's payment methods.
                CheckoutStore store = new CheckoutStore();
                // The same store JSON is parsed again for each location, so a store with three
                // locations yields three separate CheckoutStore objects.
                store.init_from_store_json(store_obj);
                JSONObject location_obj = locations.getJSONObject(j);
                CheckoutPickupLocation location = new CheckoutPickupLocation();
                location.store = store;
                // id and delivery_type are required and throw when absent. The text fields fall
                // back to empty strings, and lat and lon fall back to -1.
                location.id = location_obj.getInt("id");
                location.name = location_obj.optString("name", "");
                location.description = location_obj.optString("description", "");
                location.lat = location_obj.optDouble("lat", -1);
                location.lon = location_obj.optDouble("lon", -1);
                location.delivery_type = location_obj.getInt("delivery_type");
                location.street = location_obj.optString("street", "");
                location.zip = location_obj.optString("zip", "");
                location.city = location_obj.optString("city", "");
                location.country = location_obj.optString("country", "");
                location.support_tel = location_obj.optString("support_tel", "");

                // Parse instructions ...

                location.instructions = new ArrayList<CheckoutPickupLocation.Instruction>();
                JSONArray instructions = location_obj.optJSONArray("instructions");
                // Missing or empty instructions leave an empty list, not null. Each step present
                // needs both text and step, or the whole response fails.
                if (instructions != null && instructions.length() > 0)
                {
                  for (int k = 0; k != instructions.length(); ++k)
                  {
                    JSONObject step_json = instructions.getJSONObject(k);
                    CheckoutPickupLocation.Instruction step = new CheckoutPickupLocation.Instruction();
                    step.text = step_json.getString("text");
                    step.step = step_json.getInt("step");
                    location.instructions.add(step);
                  }
                }

                // Parse payment methods ...

                location.on_delivery_payment_methods = new ArrayList<PaymentMethod>();
                location.online_payment_methods = new ArrayList<PaymentMethod>();

                // Without a payment_methods object, both payment lists stay empty.
                JSONObject payment_methods = location_obj.optJSONObject("payment_methods");
                if( payment_methods != null )
                {
                  JSONArray payments = payment_methods.optJSONArray("on_delivery");
                  if (payments != null && payments.length() > 0)
                  {
                    for (int k = 0; k != payments.length(); ++k)
                    {
                      JSONObject method_json = payments.getJSONObject(k);
                      PaymentMethod method = new PaymentMethod();
                      // The method kind is set before init_from_json, and methods it rejects are
                      // dropped.
                      method.method = PaymentMethod.Method.ON_DELIVERY;
                      if (method.init_from_json(method_json))
                        location.on_delivery_payment_methods.add(method);
                    }
                  }
                  payments = payment_methods.optJSONArray("online");
                  if (payments != null && payments.length() > 0)
                  {
                    for (int k = 0; k != payments.length(); ++k)
                    {
                      JSONObject method_json = payments.getJSONObject(k);
                      PaymentMethod method = new PaymentMethod();
                      method.method = PaymentMethod.Method.ONLINE;
                      if (method.init_from_json(method_json))
                        location.online_payment_methods.add(method);
                    }
                  }
                }
                // Copy payment methods from location to store for easy access
                store.onlinePaymentMethods = location.online_payment_methods;
                // Both assignments share the list objects rather than copying them, so later
                // changes made through the store also show on the location.
                store.onDeliveryPaymentMethods = location.on_delivery_payment_methods;

                // Locations from all stores go into one list, in response order.
                res.add(location);
              }
            }

            // All good!

            dlist.onPickupLocations(true, res);

          }
          else
          {
            Log.d("Foodie", "PickupLocations not ok: " + result);
            dlist.onPickupLocations(false, null);
          }
        } catch (JSONException | ClassCastException e)
        {
          Log.d("Foodie", "PickupLocations not ok: " + e.toString());
          dlist.onPickupLocations(false, null);
        }
      }
    }
  }
}
