/*
 * Declares no abstract method yet is abstract, so it is used only through a subclass, often an
 * anonymous one; each of the seven events declared here has an empty body by default.
 */
package foodie.mock.foodie4mock;

import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.User;

import java.util.List;

/**
 * InitDataLoader.DataListener that ignores every event: a caller overrides only the events it
 * waits for.
 */
public abstract class DataLoaderCallback implements InitDataLoader.DataListener {

	@Override
	public void onReady(User user) {
	}

	@Override
	public void onCartReady(Cart cart) {
	}

	@Override
	public void onProfileReady(User user) {
	}

	@Override
	public void onStoreReady(StoreItem store) {
	}

	@Override
	public void onStoreListReady(List<StoreItem> list) {
	}

	@Override
	public void onNetworkFailed() {
	}

	@Override
	public void onSessionAvailable(String session_key, User u) {
	}
}
