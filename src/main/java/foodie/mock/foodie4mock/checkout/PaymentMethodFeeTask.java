/*
 * Calls the given API function with the given parameters and reports whether a cash-on-delivery
 * fee applies and how much it is. parseResult sets the hasFee and fee fields as side effects and
 * returns whether the response was usable; onPostExecute then passes those fields to the listener.
 * A null or empty response, or a JSON error, yields (false, false, 0).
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

public class PaymentMethodFeeTask extends ApiTask {

    /**
     * These defaults stay in place whenever parseResult returns false before reaching the fee
     * fields.
     */
    boolean hasFee = false;
    double fee =0;
    PaymentMethodFeeListener feeListener = null;

	public PaymentMethodFeeTask(Activity context, String function, Bundle params, PaymentMethodFeeListener listener) throws Exception {
		super(context, function, params, listener);
        feeListener = listener;
	}

	@Override
	protected void onPostExecute(String result) {
		if(result == null || result.length()<=0) {
            feeListener.onPaymentFee(false, false, 0d);
		} else {
            try {
                boolean success = parseResult(result);
                // hasFee and fee are read after parseResult, so they reflect this response; when
                // success is false they are still at their defaults.
                feeListener.onPaymentFee(success, hasFee, fee);
            } catch (JSONException je) {
                je.printStackTrace();
                feeListener.onPaymentFee(false, false, 0d);
            }
		}
	}

    private boolean parseResult(String result) throws JSONException {
        if (result == null || result.length() == 0) {
            return false;
        }

        JSONTokener jtok = new JSONTokener(result);
        Object val = jtok.nextValue();

        if (!(val instanceof JSONObject)) {
            return false;
        }

        JSONObject object = (JSONObject) val;

        int status = object.getInt("status");

        if(status != 200){
            // no result, return
            return false;
        }

        JSONObject message = object.getJSONObject("message");

        // A message carrying "error" counts as failure even with status 200, and the error text is
        // logged.
        if(message.has("error")) {
            Log.e("error", "error: "+message.getString("error"));
            return false;
        }

       // optBoolean gives false when the key is absent. cod_fee is required only when has_cod_fee
       // is true; otherwise fee stays 0.
       this.hasFee = message.optBoolean("has_cod_fee");

        if(this.hasFee){
            this.fee = message.getDouble("cod_fee");
        }

        return true;
    }

    public interface PaymentMethodFeeListener extends ApiListener {
        public void onPaymentFee(boolean success, boolean hasFee , double cod_fee);
    }


}
