package foodie.mock.foodie4mock.recipe;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.RecipeItem;

/**
 * An interface for the listener (usually a fragment) that recieves the recipe details from a recipe.
 */
public interface RecipeDetailListener extends ApiListener {
	/**
     * Called when a Recipe detail request is complete
     * @param success Parameter that indicates if the operation was successful.
     * @param recipe The recipe, if the operation was successful.
     */
	public abstract void onQueryComplete(boolean success, RecipeItem recipe);
}
