/*
 * Product detail page used while editing an order: its related-products list and nested detail
 * pages are order-edit versions, and the amount control opens an OrderEditAmountSelectorDialog.
 * When the dialog starts an action, the listener reads the product's amount to tell a removal from
 * an add or update, shows and logs the matching message, switches the cart icon and button label,
 * re-reads the cart entry and redraws the product info. It then asks the activity to refresh the
 * order-edit UI.
 */
package foodie.orderediting;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.categories.ProductsAdapter;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.product.ProductDetailFragment;
import foodie.mock.foodie4mock.views.AmountSelectorDialog;

import java.util.List;

import org.json.JSONObject;

public class OrderEditProductDetailFragment extends ProductDetailFragment {
	
	/**
	 * Holds the most recently opened dialog; each showAmountSelector call replaces it.
	 */
	OrderEditAmountSelectorDialog selector;


	@Override
	protected ProductsAdapter getProductsAdapter(List<ProductItem> products) {
        return new OrderEditProductsAdapter<ProductItem>(root,
        		R.layout.product_list_item, products,
        		getFlurryContext());
	}


	@Override
	protected ProductDetailFragment getProductDetailFragment() {
		// Related products open another order-edit detail page, so navigation stays in editing
		// mode.
		return new OrderEditProductDetailFragment();
	}

    @Override
    public void showAmountSelector() {
        // Whether the product was already in the cart is fixed before the dialog opens and later
        // picks between the "updated" and "added" messages.
        boolean in_cart = cart.findCartItem(product) !=null;

        this.selector = new OrderEditAmountSelectorDialog(root, cart, in_cart);
        // A final copy lets the anonymous listener below read the flag.
        final boolean in_cart_f = in_cart;
        
        selector.display(product, new AmountSelectorDialog.Listener() {

            @Override
            public void onUpdated(ProductItem cart_item) {
            }

            @Override
            public void onError(JSONObject error) {
                // Any error reported by the dialog shows one generic failure toast.
                Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onActionStart() {
                // An amount of exactly 0 counts as a removal; e.g. 0.0f gives the removed toast,
                // the ic_cart icon and the add_to_cart label, while 2.0f gives ic_cart_on, the
                // change_quantity label and the updated or added toast.
                boolean is_removed = OrderEditProductDetailFragment.this.product.getAmount() == 0f;
                if (is_removed){
                    root.agent.logEvent("Product Detail - Product removed from cart");
                    Toast.makeText(root, root.getText(R.string.product_removed_fromcart), Toast.LENGTH_LONG).show();
                } else {
                    root.agent.logEvent("Product Detail - Product quantity changed or added");
                    if(in_cart_f){
                        Toast.makeText(root, root.getText(R.string.product_amount_updated_inorder), Toast.LENGTH_LONG).show();
                    }else{
                    	Toast.makeText(root, root.getText(R.string.product_added_toorder), Toast.LENGTH_LONG).show();
                    }
                }

                // change the cart icon, when a product has been added/removed from the cart
                OrderEditProductDetailFragment.this.productToggleIcon.setIcon(!is_removed ? R.drawable.ic_cart_on : R.drawable.ic_cart);
                // The add_to_cart view is treated as a TextView so its label can follow the new
                // cart state.
                View add_to_cart = mainView.findViewById(R.id.add_to_cart);

                TextView t = (TextView) add_to_cart;
                t.setText(is_removed? R.string.add_to_cart : R.string.change_quantity);

                // The cart entry is looked up again so displayProductInfo uses the current one;
                // findCartItem returns null when the product is not in the cart.
                OrderEditProductDetailFragment.this.cart_item = OrderEditProductDetailFragment.this.cart.findCartItem(OrderEditProductDetailFragment.this.product);

                OrderEditProductDetailFragment.this.displayProductInfo();
                // The activity refreshes the wider order-edit UI after this page has redrawn
                // itself.
                root.refreshOrderEditUi();
            }
        });
    }

}
