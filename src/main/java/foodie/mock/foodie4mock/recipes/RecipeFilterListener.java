/*
 * Callback for RecipeFilterTask: true with the parsed groups on success, or false with a null list
 * for any failure.
 */
package foodie.mock.foodie4mock.recipes;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.RecipeGroup;

import java.util.List;

public interface RecipeFilterListener
        extends ApiListener {

    public void onQueryComplete(boolean success,
                                List<RecipeGroup> recipeGroups);
}
