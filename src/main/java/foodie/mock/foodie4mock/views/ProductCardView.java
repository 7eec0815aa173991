package foodie.mock.foodie4mock.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.ProductItem;

/**
 * The product detail card: a FoodieCardView that also shows how much of the product the shopping
 * list holds.
 */
public class ProductCardView extends FoodieCardView {

	public ProductCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the item's amount beside the add-to-cart button, worded like the product list's amount
	 * badge. An amount of 0 (the product is not in the list) hides it.
	 */
	public void displayProductAmount(ProductItem item, MasterFragmentActivity root) {
		TextView amount = (TextView) findViewById(R.id.product_amount);
		if (item.getAmount() > 0) {
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.LANGUAGE_CHANGE)) {
				amount.setText(item.getDisplayableAmountWithString(root.getString(R.string.sale_unit)));
			} else {
				amount.setText(item.getDisplayableAmount());
			}
			amount.setVisibility(View.VISIBLE);
		} else {
			amount.setVisibility(View.GONE);
		}
	}
}
