/*
 * Callback for recipe list tasks. On success it gets the parsed recipes plus the server's
 * "num_results" count, or the list size when the server sent none; on failure it gets false, null
 * and 0.
 */
package foodie.mock.foodie4mock.recipes;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.RecipeItem;

import java.util.List;

public interface RecipeListListener
        extends ApiListener {

    public void onQueryComplete(boolean success,
                                List<RecipeItem> recipes,
                                int num_results);
}
