package foodie.orderediting;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts a payment method change for an order. Status 200 is success, with the checkout URL when the
 * new method needs an online payment; anything else, or a reply that cannot be read, is failure.
 */
public class ChangePaymentTask extends ApiTask {
    ChangePaymentListener listener;

    public ChangePaymentTask(MasterFragmentActivity root, String function, JSONObject content,
                             ChangePaymentListener listener) throws Exception {
        this.listener = listener;
        super.init_post(root, function, content.toString(), listener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onChangePaymentStart();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            try {
                JSONObject object = (JSONObject) new JSONTokener(result).nextValue();
                if (Integer.parseInt(object.getString("status")) == 200) {
                    // No message, or no checkout_url in it, means no payment is needed.
                    JSONObject message = object.optJSONObject("message");
                    listener.onChangePayment(true, message == null ? null : message.optString("checkout_url", null));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            listener.onChangePayment(false, null);
        }
    }

    public interface ChangePaymentListener extends ApiListener {
        void onChangePaymentStart();

        void onChangePayment(boolean success, String checkoutUrl);
    }
}
