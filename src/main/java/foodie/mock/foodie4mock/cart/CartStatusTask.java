/*
 * A CartApiTask bound to the shopping list status endpoint; all request and result handling comes
 * from CartApiTask.
 */
package foodie.mock.foodie4mock.cart;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.Cart;

public class CartStatusTask extends CartApiTask {
	public static final String FUNCTION = "/api/shopping_list/status";

	public CartStatusTask(Activity context, Cart cart, Bundle params, ApiListener listener) throws Exception {
		super(context, cart, FUNCTION, params, listener);
	}
}
