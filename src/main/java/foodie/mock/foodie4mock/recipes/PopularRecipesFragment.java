/*
 * Lists popular recipes from the popular endpoint, RECIPES_PER_PAGE at a time. When root.rimi is
 * set, each request also carries an integer "filter" chosen from the selected store country. The
 * first page's task gets a 24-hour cache entry in the "recipes" namespace, keyed by endpoint,
 * params and tenant id. Later pages from getMoreListTask get no cache info.
 */
package foodie.mock.foodie4mock.recipes;

import android.os.Bundle;

import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.util.CacheUtil;

public class PopularRecipesFragment extends RecipesFragment {

    @Override
    public RecipeListTask getTask()
            throws Exception {

        Bundle params = new Bundle();
        params.putString("limit",
                Integer.toString(RECIPES_PER_PAGE));
        // Stored with putInt, unlike the string-valued params around it.
        if (root.rimi) {
            int number = getLanguageFilter();
            params.putInt("filter", number);
        }

        RecipeListTask task = new RecipeListTask(
                root,
                getFunction(),
                params,
                this
        );
        CacheInfo cacheInfo = new CacheInfo();
        cacheInfo.namespace="recipes";
        cacheInfo.cachedHours=24;
        cacheInfo.cacheKey= CacheUtil.generateCacheKey(getFunction(), params, null,
                root.getAppPreferences().getInt("tenant_id", 0));
        task.setCacheInfo(cacheInfo);
        return task;

    }
    /**
     * Maps the store country code to a fixed filter number: "lv" gives 67, "lt" 68, and "ee" or
     * "et" 69. Any other code, including an empty one, falls back to 67.
     */
    private int getLanguageFilter() {
        int i;
        String country = root.getCurrentUser().getSelectedStoreCountry();
        if (country.equals("lv")) {
            //latvian
            i = 67;
        } else if (country.equals("lt")) {
            //lithuanian
            i = 68;
        } else if (country.equals("ee") || country.equals("et")) {
            // estonian
            i = 69;
        } else {
            i = 67;
        }
        return i;

    }

    @Override
    public RecipeListTask getMoreListTask(int page)
            throws Exception {

        Bundle params = new Bundle();
        // Uses the same filter as getTask, so later pages follow the first page's filtering.
        if (root.rimi) {
            int number = getLanguageFilter();
            params.putInt("filter", number);
        }
        params.putString("limit",
                Integer.toString(RECIPES_PER_PAGE));
        params.putString("page",
                Integer.toString(page));

        task = new RecipeListTask(
                root,
                getFunction(),
                params,
                this
        );

        return task;

    }

    @Override
    public CharSequence getViewTitle() {
        return null;
    }

    @Override
    protected String getFunction() {
        return "/api/recipe/popular";
    }

    @Override
    protected String getFlurryContext() {
        return "(Popular)";
    }
}
