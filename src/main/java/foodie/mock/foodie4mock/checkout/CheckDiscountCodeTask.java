/*
 * Sends a discount code to the server as a GET request and tells the listener whether it was
 * accepted, passing the offer's type when it was. A missing reply, a non-200 status or a parse
 * failure gives onCodeChecked(false, null).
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

public class CheckDiscountCodeTask extends ApiTask
{
	public static class CheckDiscountCodeListener implements ApiListener
	{
		public void onQueryStart(boolean starting) {}

		public void onCodeChecked(boolean ok, String discount_type) {}
	}
	public CheckDiscountCodeTask(final Activity context, String code, CheckDiscountCodeListener listener) throws Exception
	{
		Bundle params = new Bundle();

		params.putString("discount_code", code);
		
		super.init_get(context, "/api/order/check_discount_code/", params, listener);
	}
	
	@Override
	protected void onPostExecute(final String result)
	{
		if (listener != null)
		{
			CheckDiscountCodeListener list = (CheckDiscountCodeListener) listener;
			if (result == null)
				list.onCodeChecked(false, null);
			else
			{
				try {
					JSONTokener jtok = new JSONTokener(result);
					JSONObject object = (JSONObject) jtok.nextValue();
					int status = object.getInt("status");
					if (status == 200) {
						JSONObject message = object.getJSONObject("message");
						String ok = message.getString("discount_code");
						JSONObject offer = message.getJSONObject("offer");
						// The offer type is read before the "ok" test, so a reply missing
						// offer.type is treated as a parse failure even when the code is rejected.
						String discount_type = offer.getString("type");
						// Only the exact string "ok" counts as accepted; any other value reports
						// false with no type.
						if (ok.equals("ok"))
							list.onCodeChecked(true, discount_type);
						else
							list.onCodeChecked(false, null);
					}
					else {
						Log.d("Foodie", "CheckDiscountCodeTask not ok: " + result);
						list.onCodeChecked(false, null);
					}
				} catch (JSONException | ClassCastException e) {
					Log.d("Foodie", "CheckDiscountCodeTask not ok: " + e.toString());
					list.onCodeChecked(false, null);
				}
			}
		}			
	}
}
