/*
 * Turns a purchase history response into a bonus summary and a list of receipts with their items,
 * and hands both to a purchase listener. The constructor passes everything to the base task, which
 * builds the request, and keeps the listener cast to the purchase type. After the background
 * fetch, onPostExecute parses the JSON on the UI thread. It reports either success with the parsed
 * data or failure with nulls.
 */
package foodie.konto.bonus;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;
import foodie.mock.foodie4mock.models.BonusReceipt;
import foodie.mock.foodie4mock.models.PurchaseSummary;
import foodie.mock.foodie4mock.models.ReceiptItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseHistoryTask extends ApiTask {

	PurchaseListener listener;
	public PurchaseHistoryTask(Activity context, String function,
			Bundle params, ApiListener listener) throws Exception {
		super(context, function, params, listener);
		// Throws ClassCastException during construction if the listener does not also implement
		// the purchase interface; a null listener passes the cast and stays null.
		this.listener = (PurchaseListener) listener;
	}

	@Override
	protected void onPostExecute(String result) {
		// A null result produces no callback at all, so the listener is not told about a fetch
		// that returned nothing.
		if (result == null || listener == null)
			return;

		try {

			JSONParser parser = new JSONParser();
			JSONObject object = parser.resultToObject(result);

			// The status is read as text and then parsed, so a missing or non-numeric status lands
			// in the catch and is reported as failure.
			int status = Integer.parseInt(object.getString("status"));
			if (status != 200) {
				listener.onPurchaseFinish(false, null, null);
			} else {
				JSONObject message = object.getJSONObject("message");
				JSONObject purchase_history_summary = message
						.getJSONObject("purchase_history_summary");

				/*
				 * the summary may be wrapped in an extra "k" object
				 */
				if (purchase_history_summary.has("k")) {
					// After unwrapping, the three numeric fields below are read from the same
					// level whether or not the wrapper was present.
					purchase_history_summary = purchase_history_summary
							.getJSONObject("k");
				}
				PurchaseSummary summary = new PurchaseSummary();
				summary.setAmount(purchase_history_summary.getDouble("amount"));
				summary.setBonus(purchase_history_summary.getDouble("bonus"));
				summary.setBonus_level(purchase_history_summary
						.getDouble("bonus_level"));

				// get list
				List<BonusReceipt> receiptList = new ArrayList<BonusReceipt>();
				// Any receipt or item that lacks a required field aborts the whole parse through
				// the catch, so a partially built list is not delivered.
				JSONArray receipts = message.getJSONArray("receipts");
				for (int i = 0; i < receipts.length(); i++) {
					BonusReceipt rec = new BonusReceipt();
					JSONObject obj = receipts.getJSONObject(i);
					rec.setAmount(obj.getDouble("amount"));
					rec.setDate(obj.getString("date"));
					rec.setStore(obj.getString("store"));
					// double_bonus is optional; when it is absent the receipt keeps the default
					// its model starts with.
					if(obj.has("double_bonus")){
						rec.setDoubleBonusStatus(obj.getBoolean("double_bonus"));
					}
					JSONArray items = obj.getJSONArray("items");
					List<ReceiptItem> itemList = new ArrayList<ReceiptItem>();

					for (int j = 0; j < items.length(); j++) {
						ReceiptItem purchase = new ReceiptItem();
						JSONObject item = items.getJSONObject(j);
						purchase.setName(item.getString("name"));
						purchase.setAmount(item.getDouble("amount"));
						itemList.add(purchase);
					}
					rec.setItemList(itemList);
					receiptList.add(rec);

				}

				listener.onPurchaseFinish(true, summary, receiptList);
			}
		} catch (Exception e) {
			// Every parse or lookup error ends here as a failure with a null summary and a null
			// list.
			listener.onPurchaseFinish(false, null, null);
			e.printStackTrace();
		}
	}

}
