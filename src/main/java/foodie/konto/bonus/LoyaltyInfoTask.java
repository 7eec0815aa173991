/*
 * Turns the loyalty endpoint's JSON reply into a LoyaltyInfo and reports the outcome to a
 * LoyaltyListener. Only status 200 counts as success. Missing fields keep LoyaltyInfo's defaults,
 * except the stickers info, which is set to null when absent.
 */
package foodie.konto.bonus;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;
import foodie.mock.foodie4mock.models.LoyaltyInfo;

import org.json.JSONObject;

public class LoyaltyInfoTask extends ApiTask{

	LoyaltyListener listener;
	
	public LoyaltyInfoTask(final Activity context, String function, Bundle params, ApiListener listener) throws Exception {
		super(context, function, params, listener);
		// The listener passed in must implement LoyaltyListener, or the constructor throws a
		// ClassCastException.
		this.listener = (LoyaltyListener)listener;

	}
	
	@Override
	protected void onPostExecute(String json) {
		// With a null reply or no listener, nothing is reported, so the caller's loaders stay as
		// they are.
		if (json != null && listener != null) {
			try {
				JSONParser parser = new JSONParser();
				JSONObject resObject = parser.resultToObject(json);
				// The status arrives as a string and is parsed to an int; a non-numeric value ends
				// in the failure callback.
				int status = Integer.parseInt(resObject.getString("status"));
				
				if (status != 200) {
					listener.onLoyaltyFinish(false, null);
				} else {
					JSONObject message = resObject.getJSONObject("message");
					LoyaltyInfo loyaltyInfo = new LoyaltyInfo();
					
					if (message.has("bonus_buyings")) loyaltyInfo.setBonusBuyings(message.getDouble("bonus_buyings"));
					if (message.has("cur_bonus_level")) loyaltyInfo.setCurBonusLevel(message.getDouble("cur_bonus_level"));
					// The same value is stored twice, once as a double and once truncated to an
					// int, e.g. 2.5 gives level 2.
					if (message.has("cur_bonus_level")) loyaltyInfo.setLevel((int)message.getDouble("cur_bonus_level"));
					if (message.has("needs_to_buy")) loyaltyInfo.setNext_level_to_go(message.getDouble("needs_to_buy"));
					if (message.has("point_balance")) loyaltyInfo.setPointBalance(message.getDouble("point_balance"));
					if (message.has("expiration_amount")) loyaltyInfo.setExpiration_amount(message.getDouble("expiration_amount"));
					if (message.has("expiration_date")) loyaltyInfo.setExpiration_date(message.getString("expiration_date"));
					if (message.has("bonus_info")) loyaltyInfo.setBonusInfo(message.getJSONObject("bonus_info"));
					if (message.has("cahrity_info")) loyaltyInfo.setCharityInfo(message.getJSONObject("cahrity_info"));
					if (message.has("digital_stickers")) loyaltyInfo.setStickersInfo(message.getJSONObject("digital_stickers"));
					else loyaltyInfo.setStickersInfo(null);					
					listener.onLoyaltyFinish(true, loyaltyInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
				listener.onLoyaltyFinish(false, null);
			}
		}
	}
}
