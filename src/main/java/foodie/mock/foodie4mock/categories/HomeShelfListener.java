/*
 * Callback for home shelf queries, reporting success, the parsed shelf groups and the section they
 * belong to.
 */
package foodie.mock.foodie4mock.categories;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.HomeShelfGroup;

import java.util.ArrayList;

public interface HomeShelfListener extends ApiListener {

	void onQueryComplete(boolean success, ArrayList<HomeShelfGroup> entries, int section);
	
}
