/*
 * Requests the delivery slots for either a store or a pickup location and reports them to a
 * DeliverySlotListener. Both constructors call the same endpoint; they differ only in whether they
 * identify the target by store_guid or by pickup_location_id. onPostExecute parses the JSON
 * response into DeliverySlot objects. onCancelled and each failure path report (false, null), so a
 * set listener hears back whether the task finishes or is cancelled.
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
    GetDeliverySlotsTask: Loads delivery slots for a store from the server
 */

public class GetDeliverySlotsTask extends ApiTask
{
  // Callback interface for GetDeliverySlotsTask

  public abstract static class DeliverySlotListener implements ApiListener
  {
    public abstract void onDeliverySlots(boolean success, List<DeliverySlot> slots);

    public void onQueryStart(boolean start){};
  }

  ;

  public GetDeliverySlotsTask(
      Activity context
      , CheckoutStore store
      , boolean use_bonus
      , String discount_code
      , ContactInfo contact_info
      , DeliverySlotListener listener) throws Exception
  {
    Bundle parms = new Bundle();
    parms.putString("store_guid", store.guid);
    // The bonus flag is sent as the string true or false. A null or empty discount code is left
    // out of the request entirely.
    parms.putString("bonus_card", use_bonus ? "true" : "false");
    if (discount_code != null && discount_code.length() > 0)
      parms.putString("discount_code", discount_code);

    super.init(
        context
        , "/api/store/delivery_slots"
        , parms
        , listener
    );
  }

  ;

  public GetDeliverySlotsTask(
      Activity context
      , CheckoutPickupLocation pickup_location
      , boolean use_bonus
      , String discount_code
      , DeliverySlotListener listener) throws Exception
  {
    Bundle parms = new Bundle();
    // The numeric location id is sent as its decimal string.
    parms.putString("pickup_location_id", Long.toString(pickup_location.id));
    parms.putString("bonus_card", use_bonus ? "true" : "false");
    if (discount_code != null && discount_code.length() > 0)
      parms.putString("discount_code", discount_code);

    super.init(
        context
        , "/api/store/delivery_slots"
        , parms
        , listener
    );
  }

  @Override
  protected void onCancelled(String res)
  {
    // A cancelled task also reports failure, so the listener is not left waiting.
    DeliverySlotListener dlist = (DeliverySlotListener) listener;
    if (dlist != null)
      dlist.onDeliverySlots(false, null);
  }

  @Override
  protected void onPostExecute(String result)
  {

    if (listener != null)
    {
      DeliverySlotListener dlist = (DeliverySlotListener) listener;

      if (result == null)
        dlist.onDeliverySlots(false, null);
      else
      {
        try
        {
          JSONTokener jtok = new JSONTokener(result);
          JSONObject object = (JSONObject) jtok.nextValue();
          int status = object.getInt("status");
          if (status == 200)
          {

            //res["status"] = 200
            //res["message"] = {"timezone" : timezone, "delivery" : delivery}

            JSONObject message = object.getJSONObject("message");
            JSONObject delivery = message.getJSONObject("delivery");
            JSONArray slots = delivery.getJSONArray("slots");

            ArrayList<DeliverySlot> res = new ArrayList();

            for (int i = 0; i != slots.length(); ++i)
            {
              JSONObject slot_json = slots.getJSONObject(i);
              DeliverySlot slot = new DeliverySlot();
              slot.id = slot_json.getString("id");
              // The timezone is read from message, not from the slot, so every slot gets the same
              // one, and a missing timezone fails the whole response.
              String time_zone = message.getString("timezone");
              String start_time = slot_json.getString("start_time");
              // Only the literal offset text is swapped, not the clock time. With timezone +0200,
              // a start_time ending 10:00:00+0000 becomes 10:00:00+0200, and a time with any other
              // offset is left unchanged.
              slot.start_time = start_time.replace("+0000", time_zone);
              String end_time = slot_json.getString("end_time");
              slot.end_time = end_time.replace("+0000", time_zone);
              slot.delivery_price = slot_json.getDouble("price");
              slot.collection_price = slot_json.getDouble("collection_price");
              // The three flags default to false when absent. id, both prices, order_count and
              // order_quota are required, and one missing field fails the whole list.
              slot.is_full = slot_json.optBoolean("is_full", false);
              slot.is_home_slot = slot_json.optBoolean("home_slot", false);
              slot.is_discounted_slot = slot_json.optBoolean("discounted_slot", false);
              slot.order_count = slot_json.getInt("order_count");
              slot.order_quota = slot_json.getInt("order_quota");
              res.add(slot);
            }

            // All good!

            dlist.onDeliverySlots(true, res);

          }
          else
          {
            Log.d("Foodie", "DelivetySlots not ok: " + result);
            dlist.onDeliverySlots(false, null);
          }
        } catch (JSONException | ClassCastException e)
        {
          Log.d("Foodie", "DelivetySlots not ok: " + e.toString());
          dlist.onDeliverySlots(false, null);
        }
      }
    }
  }
};
