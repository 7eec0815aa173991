/*
 * Supplies store keyword suggestions by creating a StoreSuggestionTask that reports back to this
 * provider. It ignores query-start events.
 */
package foodie.mock.foodie4mock.stores;

import android.app.Activity;

import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.SuggestionProviderBase;

public class StoresSuggestionProvider extends SuggestionProviderBase {

	public StoresSuggestionProvider(Activity activity) {
		super(activity);
	}

	@Override
	protected ApiTask getTask() throws Exception {
		return new StoreSuggestionTask(activity, this);
	}

	@Override
	public void onQueryStart(boolean start) {
	}

}
