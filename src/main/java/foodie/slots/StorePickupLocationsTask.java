/*
 * Parses the pick-up location response into StoreItem objects and reports them through the
 * SlotPreviewListener's onPickupLocations. Two shapes are accepted. One is a collection_stores
 * array, where each store's pickup_locations are parsed together with that store's data for logo,
 * tenant and the optional chain check. The other is a flat results array parsed without store
 * data. Items accumulate in the pickupLocations field across all stores, and any failure is
 * reported as false with a null list.
 */
package foodie.slots;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.StoreItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StorePickupLocationsTask extends ApiTask
{
  /**
   * Filled by parsePickupLocations across every call for one response, then passed whole to the
   * listener.
   */
  List<StoreItem> pickupLocations = new ArrayList<StoreItem>();
  SlotPreviewListener listener;
  String guid;
  MasterFragmentActivity root;

  /**
   * params must hold guid, and context must be a MasterFragmentActivity, which later resolves raw
   * resources for the chain check.
   */
  public StorePickupLocationsTask(Activity context, String function, Bundle params, ApiListener listener)
      throws Exception
  {
    super(context, function, params, listener);
    this.listener = (SlotPreviewListener) listener;
    this.guid = params.getString("guid");
    this.root = ((MasterFragmentActivity) context);

  }

  @Override
  protected void onPostExecute(String result)
  {
    // With no listener nothing is parsed.
    if (listener != null)
    {
      try
      {
        JSONTokener jtok = new JSONTokener(result);
        JSONObject object = (JSONObject) jtok.nextValue();

        int status = object.getInt("status");

        if (status == 200)
        {
          JSONObject message = object.getJSONObject("message");

          // The results path reports to the listener itself, hence the return.
          if (!message.has("collection_stores"))
          {
            parsePickupLocationInRange(message);
            return;
          }

          JSONArray collection_stores = message.getJSONArray("collection_stores");

          // Locations are appended store by store, so the list follows the response order.
          for (int i = 0; i < collection_stores.length(); i++)
          {
            JSONArray pickup_locations = collection_stores.getJSONObject(i).getJSONArray("pickup_locations");
            parsePickupLocations(pickup_locations, collection_stores.getJSONObject(i));
          }

          listener.onPickupLocations(true, pickupLocations);

        }
        else
        {
          Log.e("debug", "status != 200 fail");
          listener.onPickupLocations(false, null);
        }

      }
      catch (Exception e)
      {
        e.printStackTrace();
        Log.e("debug", "something failed (00x01)");
        listener.onPickupLocations(false, null);
      }
    }
  }

  /**
   * name, address, id and store_guid are required per location. On an exception, parsing stops and
   * the exception goes on to the caller, so the task reports failure only.
   */
  private void parsePickupLocations(JSONArray pickup_locations, JSONObject collectionStore)
  {
    try
    {
      // Each field is read by calling getJSONObject(j) again on the same entry.
      for (int j = 0; j < pickup_locations.length(); j++)
      {
        StoreItem myStoreItem = new StoreItem();

        String name = pickup_locations.getJSONObject(j).getString("name");
        myStoreItem.setName(name);

        String address = pickup_locations.getJSONObject(j).getString("address");
        myStoreItem.setAddress(address);

        String id = pickup_locations.getJSONObject(j).getString("id");
        myStoreItem.setPickupId(id);

        // optDouble yields NaN when lon or lat is missing, so such a location gets no usable
        // position.
        double lon = pickup_locations.getJSONObject(j).optDouble("lon");
        myStoreItem.setPickupLon(lon);

        double lat = pickup_locations.getJSONObject(j).optDouble("lat");
        myStoreItem.setPickupLat(lat);

        myStoreItem.setGuid(pickup_locations.getJSONObject(j).getString("store_guid"));

        // null on the results path, which skips logo, tenant and the chain check; a collection
        // store without a store object throws and fails the whole response.
        if (collectionStore != null)
        {
          myStoreItem.setLogo_guid(collectionStore.getJSONObject("store").optString("logo_guid"));
          myStoreItem.setTenant_id(collectionStore.getJSONObject("store").optInt("tenant_id"));

          if (AppConfig.getInstance().isFunctionEnabled(AppConfig.DISABLE_INCOMPLETE_STORES))
          {
            // Normalises the chain name: Corner-Shop's Best becomes corner_shopsbest, giving the
            // resource name config_corner_shopsbest.
            String chain = collectionStore.getJSONObject("store").optString("chain_name", "").replace("-", "_").replace("'", "").replace("ä", "a").replace(" ", "").toLowerCase();

            // skip stores whose chain has no raw config resource
            try
            {
              String filename = "config_";
              filename += chain;

              // getIdentifier returns 0 when no such raw resource exists and openRawResource then
              // throws, so the continue drops this location before it is added.
              int resID = root.getResources().getIdentifier(filename, "raw", root.getPackageName());
              root.getResources().openRawResource(resID).close();
            }
            catch (Exception ee)
            {
              continue;
            }
          }
        }

        // image_path and support_tel become empty strings when absent.
        String image_path = pickup_locations.getJSONObject(j).optString("image_path");
        myStoreItem.setPickupUrl(image_path);

        String phone_number = pickup_locations.getJSONObject(j).optString("support_tel");
        myStoreItem.setPickupPhone(phone_number);

        // payments

        JSONObject paymentMethods = pickup_locations.getJSONObject(j).optJSONObject("payment_methods");
        // Each flag is true only for a non-empty array; without payment_methods neither setter
        // runs and the StoreItem keeps its own defaults.
        if (paymentMethods != null)
        {
          JSONArray del = paymentMethods.optJSONArray("on_delivery");

          if ((del != null) && (del.length() > 0))
          {
            myStoreItem.setDeliveryPaymentAvailable(true);
          }
          else
          {
            myStoreItem.setDeliveryPaymentAvailable(false);
          }

          JSONArray online = paymentMethods.optJSONArray("online");

          if ((online != null) && (online.length() > 0))
          {
            myStoreItem.setOnlinePaymentAvailable(true);
          }
          else
          {
            myStoreItem.setOnlinePaymentAvailable(false);
          }

        }

        // instructions

        JSONArray instructions = pickup_locations.getJSONObject(j).optJSONArray("instructions");
        // Each instruction entry needs a text field; instructions are added in array order.
        if (instructions != null)
          for (int k = 0; k < instructions.length(); k++)
          {
            String instr = instructions.getJSONObject(k).getString("text");
            myStoreItem.addPickupInstructions(instr);
          }

        pickupLocations.add(myStoreItem);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.e("debug", "something failed (00x02)");
      // Wrapping in RuntimeException lets the error pass the JSONException catch in
      // parsePickupLocationInRange and reach the catch in onPostExecute.
      throw new RuntimeException(e);
    }
  }

  /**
   * Handles the flat results shape; a missing results array is reported as failure here.
   */
  private void parsePickupLocationInRange(JSONObject message)
  {
    try
    {
      JSONArray results = message.getJSONArray("results");
      parsePickupLocations(results, null); // no collection store, so no logos are set

    }
    catch (JSONException e)
    {
      Log.e("debug", "something failed (00x03)");
      e.printStackTrace();
      listener.onPickupLocations(false, null);
      return;
    }

    // Runs only when all locations were parsed.
    listener.onPickupLocations(true, pickupLocations);
  }

}
