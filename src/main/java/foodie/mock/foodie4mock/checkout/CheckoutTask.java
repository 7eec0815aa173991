/*
 * Runs checkout as a chain of three network steps. This task does nothing in the background. It
 * tells the caller's listener that loading has started, then starts CreateDeliveryTask. On success
 * that step stores the delivery on the shared CheckoutState and starts SelectDeliverySlotTask. On
 * success that step starts OrderCheckoutTask, whose result goes to the caller's listener. The same
 * Activity and CheckoutState object are handed to every step, and each step starts only from the
 * previous step's callback.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.Order;

public class CheckoutTask extends AsyncTask<Void, Void, String>
{
    /**
     * Callback methods have empty bodies, so callers override only the ones they use.
     */
    public static class CheckoutListener implements ApiListener
    {
        public void onQueryStart(boolean full_load) {};

        public void onCheckout(Order order, int status) {};
    }

    private CheckoutListener listener = null;
    private CheckoutState checkout = null;

    private CreateDeliveryTask create_delivery_task = null;
    private SelectDeliverySlotTask select_delivery_slot_task = null;
    private OrderCheckoutTask order_checkout_task = null;
    private Activity context = null;

    private class CreateDeliveryListener extends CreateDeliveryTask.CreateDeliveryListener
    {
        @Override
        public void onDeliveryCreated(boolean success, Delivery delivery)
        {
            try
            {
                if(success)
                {
                    // The delivery is stored before the slot task is built, because that task
                    // receives this same checkout state object.
                    checkout.set_delivery(delivery);
                    select_delivery_slot_task = new SelectDeliverySlotTask(context, checkout, new SelectDeliverySlotListener());
                    select_delivery_slot_task.execute();
                }
                else
                {
                    // A failed step reports a null order with status 0. Exceptions in this
                    // listener are logged and reported the same way.
                    if(listener != null)
                        listener.onCheckout(null,0);
                }
            }
            catch(Exception e)
            {
                Log.d("Foodie", "EXCEPTION " + e.toString());
                if(listener != null)
                    listener.onCheckout(null,0);
            }
        }
    }

    private class SelectDeliverySlotListener extends SelectDeliverySlotTask.SelectDeliverySlotListener
    {
        @Override
        public void onSlotSelected(boolean success)
        {
            try
            {
                if(success)
                {
                    order_checkout_task = new OrderCheckoutTask(context, checkout, new OrderCheckoutListener());
                    order_checkout_task.execute();
                }
                else
                {
                    if(listener != null)
                        listener.onCheckout(null,0);
                }
            }
            catch(Exception e)
            {
                Log.d("Foodie", "EXCEPTION " + e.toString());
                if(listener != null)
                    listener.onCheckout(null,0);
            }
        }
    }

    private class OrderCheckoutListener extends OrderCheckoutTask.OrderCheckoutListener
    {
        @Override
        public void onCheckout(Order order, int status)
        {
            // Both branches forward the order and status unchanged, so the caller also gets the
            // server status when the order is null.
            if(order != null)
            {
                if(listener != null)
                    listener.onCheckout(order, status);
            }
            else
            {
                if(listener != null)
                    listener.onCheckout(null, status);
            }
        }
    }

    /**
     * The first step is built here, so any exception from reading the checkout state reaches the
     * caller before anything runs. It is executed only later, in onPostExecute.
     */
    public CheckoutTask(Activity do_context, CheckoutState do_checkout, CheckoutListener do_listener) throws Exception
    {
        checkout = do_checkout;
        listener = do_listener;
        context = do_context;

        create_delivery_task = new CreateDeliveryTask(do_context, checkout, new CreateDeliveryListener());
    }

    @Override
    protected String doInBackground(Void... do_params)
    {
        Log.d("Foodie", "CheckoutTask.doInBackground");

        // The first step is started from onPostExecute on the UI thread, so checkout ends after
        // this task, and results arrive only through the listeners.
        return "";
    }

    @Override
    protected void onPreExecute()
    {
        if(listener != null)
            listener.onQueryStart(true);
    }

    @Override
    protected void onPostExecute(String data)
    {
        Log.d("Foodie", "CheckoutTask.onPostExecute: " + data);
        // An AsyncTask can be executed only once, and the delivery task is built once in the
        // constructor, so each CheckoutTask instance runs the chain a single time.
        create_delivery_task.execute();
    }
}
