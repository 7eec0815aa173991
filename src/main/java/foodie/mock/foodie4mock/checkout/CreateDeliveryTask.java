/*
 * Turns the checkout state into the parameters of a GET request to "/api/order/new/" and turns the
 * JSON reply into a Delivery for the listener. The constructor chooses parameters by checkout type
 * and hands them to the ApiTask base through init_get. The raw reply arrives in onPostExecute.
 * Only a reply that parses and has status 200 counts as success; every other case reports false
 * with a null delivery.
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

public class CreateDeliveryTask extends ApiTask
{
    public static class CreateDeliveryListener implements ApiListener
    {
        public void onQueryStart(boolean full_load) {};

        public void onDeliveryCreated(boolean success, Delivery delivery) {};
    }

    /**
     * The state needs a delivery address, plus a selected store for DELIVERY or a selected
     * location otherwise; without them a NullPointerException reaches the caller.
     */
    public CreateDeliveryTask(Activity do_context, CheckoutState state, CreateDeliveryListener do_listener) throws Exception
    {
        Bundle params = new Bundle();
        params.putString("address", Long.toString(state.get_delivery_address().id));

        // Every type other than DELIVERY, including COLLECT, is sent as delivery_type "1" with a
        // pickup location.
        if(state.get_checkout_type() == CheckoutType.DELIVERY)
        {
            params.putString("delivery_type", "0");
            params.putString("store_guid", state.get_selected_store().guid);
        }
        else
        {
            params.putString("delivery_type", "1");
            params.putString("pickup_location_id", Long.toString(state.get_selected_location().id));
        }

        // The shopping list checksum is sent only when the state has one.
        if(state.get_shopping_list_crc() != null)
            params.putString("shopping_list", state.get_shopping_list_crc());

        super.init_get(do_context, "/api/order/new/", params, do_listener);
    }

    @Override
    protected void onPostExecute(String data)
    {
        if(listener != null)
        {
            // The listener was given to init_get by the constructor as a CreateDeliveryListener,
            // so the cast matches it.
            CreateDeliveryListener list = (CreateDeliveryListener) listener;

            // A null reply is reported as a failure without any parsing.
            if(data == null)
            {
                list.onDeliveryCreated(false, null);
            }
            else
            {
                try
                {
                    JSONTokener jtok = new JSONTokener(data);
                    JSONObject object = new JSONObject(jtok);
                    int status = object.getInt("status");

                    // Expected shape:
                    // {"status":200,"message":{"delivery":{"id":5,"guid_or_locid":"...","delivery_type":0}}}.
                    // A missing key throws JSONException, which is reported as a failure.
                    if(status == 200)
                    {
                        JSONObject delivery = object.getJSONObject("message").getJSONObject("delivery");
                        Delivery ret = new Delivery();
                        ret.id = delivery.getInt("id");
                        ret.guid_or_locid = delivery.getString("guid_or_locid");
                        ret.delivery_type = delivery.getInt("delivery_type");

                        list.onDeliveryCreated(true, ret);
                    }
                    else
                    {
                        Log.d("Foodie", "CreateDeliveryTask not ok: " + data);
                        list.onDeliveryCreated(false, null);
                    }
                }
                catch(JSONException e)
                {
                    Log.d("Foodie", "CreateDeliveryTask not ok: " + e.toString());
                    list.onDeliveryCreated(false, null);
                }
            }
        }
    }
}
