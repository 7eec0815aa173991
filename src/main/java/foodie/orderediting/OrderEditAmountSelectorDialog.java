package foodie.orderediting;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.cart.CartTaskManager;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.views.AmountSelectorDialog;

import org.json.JSONObject;

/**
 * Amount selector for order editing. Amount changes and removals stay in the order edit cart; the
 * order itself is sent when editing finishes (OrderEditFinishDialogFragment). Only onActionStart
 * reaches the listener, since nothing is sent to the server here.
 */
public class OrderEditAmountSelectorDialog extends AmountSelectorDialog {

	public OrderEditAmountSelectorDialog(Activity activity, Cart cart, boolean in_cart) {
		super(activity, cart, in_cart);
	}

	@Override
	protected void updateItem(final ProductItem product, Bundle params, final Listener listener) throws Exception {
		cart.updateItemLocal(product, params, localListener(listener));
	}

	@Override
	protected void removeItemFromCart(final ProductItem product, final Listener listener) throws Exception {
		cart.removeItemLocal(product, localListener(listener));
	}

	private CartTaskManager.CartTaskManagerListener localListener(final Listener listener) {
		return new CartTaskManager.CartTaskManagerListener() {
			@Override
			public void onActionStart() {
				listener.onActionStart();
			}

			@Override
			public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
			}
		};
	}
}
