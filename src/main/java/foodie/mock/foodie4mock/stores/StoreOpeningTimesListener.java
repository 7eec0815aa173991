/*
 * Callback for StoreOpeningTimesTask: a success flag plus the parsed stores, or null on failure.
 */
package foodie.mock.foodie4mock.stores;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.StoreItem;

import java.util.List;

public interface StoreOpeningTimesListener extends ApiListener {
	public void onOpeningTimesFinish(boolean success, List<StoreItem> items);
}
