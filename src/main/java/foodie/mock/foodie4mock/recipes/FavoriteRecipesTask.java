/*
 * Fetches the user's favorite recipes through the parsing inherited from RecipeListTask and stores
 * them on the User before notifying the listener. On a null response or any parse failure, the
 * listener gets a failure with a null list and zero results, and the user's list is left as it
 * was.
 */
package foodie.mock.foodie4mock.recipes;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.User;

public class FavoriteRecipesTask extends RecipeListTask {

    public static String FUNCTION = "/api/recipe/favourites";

    protected User user;
    /**
     * Only true merges new results into an existing list; with the default false, each result
     * replaces the user's list.
     */
    protected boolean append = false;

    public FavoriteRecipesTask(Activity context,
                             User user,
                             Bundle params,
                             ApiListener listener)
            throws Exception {
        super(context, FUNCTION, params, listener);

        this.user = user;

    }

    @Override
    protected void onPostExecute(String result) {

        listener.onQueryStart(false);

        if (result == null) {
            listener.onQueryComplete(false, null, 0);
        } else {
            try {
                parseResult(result);

                // When appending and the user has no list yet, this falls through to
                // setFavoriteRecipes, so the first page becomes the list.
                if (append && user.getFavoriteRecipes() != null) {
                    user.getFavoriteRecipes().addAll(recipes);
                } else {
                    user.setFavoriteRecipes(recipes);
                }

                // Called after the user is updated, so a listener that reads the user's favorites
                // here already sees the new list.
                listener.onQueryComplete(true, recipes, num_results);

            } catch (Exception e) {
                Log.e("recipes", Log.getStackTraceString(e));
                listener.onQueryComplete(false, null, 0);
            }
        }
    }
}
