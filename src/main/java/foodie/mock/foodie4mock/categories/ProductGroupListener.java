/*
 * Callback for query results given as a list of product groups with a top-level flag.
 */
package foodie.mock.foodie4mock.categories;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.ProductGroup;

import java.util.List;

public interface ProductGroupListener extends ApiListener{
	void onQueryComplete(boolean success, List<ProductGroup> pgList, boolean topLevel);
}
