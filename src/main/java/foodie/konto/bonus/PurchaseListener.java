/*
 * Callback that receives the success flag, the bonus summary and the parsed receipts from a
 * purchase history request.
 */
package foodie.konto.bonus;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.BonusReceipt;
import foodie.mock.foodie4mock.models.PurchaseSummary;

import java.util.List;

public interface PurchaseListener extends ApiListener {
	public void onPurchaseFinish(boolean success, PurchaseSummary summary,
			List<BonusReceipt> receiptList);
}
