/*
 * Callback for product list query results, carrying the items with diff and startrow values.
 */
package foodie.mock.foodie4mock.categories;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.List;

public interface ProductListListener extends ApiListener{
	void onQueryComplete(boolean success, List<ProductItem> pgList,
			int diff, int startrow);
}
