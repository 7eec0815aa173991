/*
 * Sends an order edit as a JSON POST through ApiTask and, when a listener is set, turns the JSON
 * reply into exactly one onOrderEditFinish call. The status decides both the success flag and what
 * the data argument holds. For 200 it is a checkout URL string or null. For 11 and 10 it is a
 * JSONArray of error entries. For any other status it is null, and a reply that cannot be parsed
 * reports status -1 with null.
 */
package foodie.orderediting;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrderEditTask extends ApiTask {
    OrderEditListener listener;

    public OrderEditTask(MasterFragmentActivity root, String function, JSONObject content,
                         OrderEditListener listener) throws Exception {
        this.listener = listener;
        super.init_post(root, function, content.toString(), listener);
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            try {
                JSONTokener jtok = new JSONTokener(result);
                JSONObject object = (JSONObject) jtok.nextValue();
                // The status is read as text and parsed, so a non-numeric value throws and ends in
                // the -1 report below.
                int status = Integer.parseInt(object.getString("status"));
                if (status != 200 && status != 11 && status != 10) {
                    listener.onOrderEditFinish(false, status, null);
                    return;
                } else {
                    if (status == 11) {
                        // Status 11 keeps its error array at the top level, while status 10 nests
                        // it inside message.
                        JSONArray products = object.getJSONArray("error_message");
                        listener.onOrderEditFinish(false, status, products);
                        return;
                    } else if (status != 10) {
                        // A missing message or checkout_url still counts as success, with null as
                        // the data.
                        JSONObject message = object.optJSONObject("message");
                        String checkoutUrl = message != null
                                ? message.optString("checkout_url", null) : null;
                        listener.onOrderEditFinish(true, status, checkoutUrl);
                        return;
                    } else {
                        JSONArray products = object.getJSONObject("message")
                                .getJSONArray("error_message");
                        listener.onOrderEditFinish(false, status, products);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when parsing throws, since every status branch returns before this.
            listener.onOrderEditFinish(false, -1, null);
        }
    }


    public interface OrderEditListener extends ApiListener {
        void onOrderEditFinish(boolean suc, int status, Object data);
    }
}
