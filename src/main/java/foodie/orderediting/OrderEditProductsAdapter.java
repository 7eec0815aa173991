/*
 * List adapter for order editing that replaces two of the inherited cart paths. Opening the amount
 * selector uses OrderEditAmountSelectorDialog, and quick add goes through cart.addItemLocal. In
 * both paths the row's price is updated when the action starts, and the adapter's listener, when
 * one is set, is told that the cart changed.
 */
package foodie.orderediting;

import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.cart.CartTaskManager;
import foodie.mock.foodie4mock.categories.ProductsAdapter;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.views.AmountSelectorDialog;

import java.util.List;

import org.json.JSONObject;

public class OrderEditProductsAdapter<T> extends ProductsAdapter<T> {

	public OrderEditProductsAdapter(MasterFragmentActivity act, int resource, List<T> items, String flurryContext) {
	    super(act, resource, items, flurryContext);
    }

	/**
	 * The parameters are copied into final locals so the anonymous listener can capture them.
	 */
	protected void renderAmountSelectorDialog(final ProductsAdapter.ViewHolder holder, final ProductItem product) {
		final ProductsAdapter.ViewHolder holder_final = holder;
		final ProductItem product_final = product;
		
		
        // Cart membership is checked on each call so the dialog opens in the right mode for this
        // product.
        boolean in_cart = cart.findCartItem(product) !=null;

        OrderEditAmountSelectorDialog selector = new OrderEditAmountSelectorDialog(this.activity, cart, in_cart);

        selector
                .display(product, new AmountSelectorDialog.Listener() {

                    @Override
                    public void onUpdated(ProductItem cart_item) {}

                    @Override
                    public void onError(JSONObject error) {
                        // Dialog errors show one generic failure toast.
                        Toast.makeText(OrderEditProductsAdapter.this.activity, R.string.error_perform_action, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onActionStart() {
                        // The row's price is refreshed as soon as the dialog starts its action,
                        // before the listener is notified.
                        OrderEditProductsAdapter.this.updatePrice(holder_final, product_final);

                        Toast.makeText(OrderEditProductsAdapter.this.activity, R.string.product_added_toorder, Toast.LENGTH_LONG).show();
                        // The listener is optional; the null check skips notification when none is
                        // set.
                        if (OrderEditProductsAdapter.this.listener != null)
                            OrderEditProductsAdapter.this.listener.onCartUpdated();
                    }
                });
    }

	protected void addItem(final ProductsAdapter.ViewHolder holder, final ProductItem product) throws Exception {
		final ProductsAdapter.ViewHolder holder_final = holder;
		final ProductItem product_final = product;

        // Price is updated when the action starts; when it finishes, a failure shows a toast, and
        // the listener is notified whether or not it succeeded.
        cart.addItemLocal(product, new CartTaskManager.CartTaskManagerListener() {
			
			@Override
			public void onActionStart() {
				updatePrice(holder_final, product_final);
			}
			
			@Override
			public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
				if (!success) {
					Toast.makeText(OrderEditProductsAdapter.this.activity, R.string.error_perform_action, Toast.LENGTH_LONG).show();
				}
				
				if (OrderEditProductsAdapter.this.listener != null)
					OrderEditProductsAdapter.this.listener.onCartUpdated();
			}
		});
		
		// Called once addItemLocal returns, independent of the callbacks above.
		root.refreshOrderEditUi();
	}

}
