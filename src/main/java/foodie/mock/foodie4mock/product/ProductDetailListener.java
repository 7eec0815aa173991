package foodie.mock.foodie4mock.product;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.ProductItem;

/**
 * Listener for product detail loading
 */
public interface ProductDetailListener extends ApiListener{

	/**
	 * Called when query to backend is completed and (any) items are recieved.
	 *
   * @param success True if the task succeeded
	 * @param productItem ProductItem decoded from JSON
	 */
	public void onQueryComplete(boolean success, ProductItem productItem, int status);
}
