/*
 * Shows the current user's favorite recipes. It reuses the list already held on the User object
 * when there is one, and otherwise starts a FavoriteRecipesTask that fetches the list and stores
 * it on the user. The task reports back to this fragment as its listener. Paging is not offered,
 * because getMoreListTask returns null.
 */
package foodie.mock.foodie4mock.recipes;

import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.models.RecipeItem;

import java.util.List;

public class FavoriteRecipesFragment extends RecipesFragment {

    /**
     * Sent as the "limit" parameter, with no "page" parameter, so all favorites up to this count
     * come back in one request.
     */
    public static int MAX_FAV_RECIPES = 300;

    @Override
    public RecipeListTask getTask()
            throws Exception {

        Bundle params = new Bundle();
        params.putString("limit",
                Integer.toString(MAX_FAV_RECIPES));

        FavoriteRecipesTask task = new FavoriteRecipesTask(
                root,
                root.getCurrentUser(),
                params,
                this
        );

        return task;

    }

    @Override
    public void refreshDataView() {

        List<RecipeItem> fav_recipes = root.getCurrentUser().getFavoriteRecipes();
        // A null list means favorites were never loaded. An empty list counts as loaded and gives
        // zero results.
        if (fav_recipes != null) {
            num_results = fav_recipes.size();
            super.refreshDataView();
        } else {
            try {
                // On success the task stores its result on the user, so the next refresh takes the
                // branch above.
                task = getTask();
                task.execute();
            } catch (Exception e) {
                Log.e("recipes", "fav task fails");
                Log.e("recipes", Log.getStackTraceString(e));
            }
        }

        super.refreshDataView();

    }

    @Override
    public RecipeListTask getMoreListTask(int page)
            throws Exception {
        return null;
    }

    @Override
    public CharSequence getViewTitle() {
        return null;
    }

    @Override
    protected String getFunction() {
        return "/api/recipe/favourites";
    }

    @Override
    protected String getFlurryContext() {
        return "(Favorite)";
    }
}
