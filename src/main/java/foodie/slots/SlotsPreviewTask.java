/*
 * Turns the slot-preview API response into DeliverySlot objects and hands them to the
 * SlotPreviewListener through onDeliverySlots. A true flag with a null list means delivery is
 * switched off. A true flag with a list carries the slots. False with null means the status was
 * not 200 or parsing failed.
 */
package foodie.slots;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.checkout.DeliverySlot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SlotsPreviewTask extends ApiTask {
    SlotPreviewListener listener;

    /**
     * The listener must be a SlotPreviewListener or the cast throws; a null listener passes the
     * cast and makes onPostExecute do nothing.
     */
    public SlotsPreviewTask(Activity context, String function, Bundle params, ApiListener listener) throws Exception {
        super(context, function, params, listener);
        this.listener = (SlotPreviewListener) listener;
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener == null) {
            return;
        }

        try {
            JSONTokener jtok = new JSONTokener(result);
            JSONObject object = (JSONObject) jtok.nextValue();

            int status = object.getInt("status");
            if (status == 200) {
                JSONObject message = object.getJSONObject("message");

                // A missing key counts as available.
                boolean delivery_available = message.optBoolean("delivery_available", true);

                if (!delivery_available) {
                    listener.onDeliverySlots(true, null);
                    return;
                }

                JSONObject delivery = message.getJSONObject("delivery");

                JSONArray slots = delivery.getJSONArray("slots");
                ArrayList<DeliverySlot> res = new ArrayList<DeliverySlot>();
                for (int i = 0; i < slots.length(); i++) {
                    JSONObject s = slots.getJSONObject(i);

                    // Parsing all the elements into DeliverySlot
                    DeliverySlot slot = new DeliverySlot();
                    slot.id = s.getString("id");

                    // Read again for every slot; without a timezone in message the whole response
                    // is reported as failure.
                    String time_zone = message.getString("timezone");

                    String start_time = s.getString("start_time");
                    // Only relabels the offset: if timezone is +0200, 10:00:00+0000 becomes
                    // 10:00:00+0200, so the clock time is kept, not shifted.
                    slot.start_time = start_time.replace("+0000", time_zone);

                    String end_time = s.getString("end_time");
                    slot.end_time = end_time.replace("+0000", time_zone);

                    slot.delivery_price = s.getDouble("price");
                    slot.collection_price = s.getDouble("collection_price");

                    slot.order_count = s.getInt("order_count");
                    slot.order_quota = s.getInt("order_quota");

                    slot.is_full = s.optBoolean("is_full", false);

                    slot.is_home_slot = s.optBoolean("home_slot", false);
                    slot.is_discounted_slot = s.optBoolean("discounted_slot", false);

                    res.add(slot);
                }

                // An empty slots array still reports success, with an empty list.
                listener.onDeliverySlots(true, res);
            } else {
                listener.onDeliverySlots(false, null);
            }

        } catch (Exception e) {
            // A missing required field, or a top-level value that is not an object, lands here.
            e.printStackTrace();
            listener.onDeliverySlots(false, null);
        }
    }
}
