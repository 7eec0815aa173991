/*
 * Lists the recipes for one category filter chosen on the categories screen. getTask reads the
 * filter id, name and language filter id from the fragment arguments, so it must run before
 * getMoreListTask, setCustomView and getViewTitle, which read the stored fields. Each request asks
 * the recipe endpoint for RECIPES_PER_PAGE items with that filter id. A language parameter is
 * added unless the multi-tenant function is enabled.
 */
package foodie.mock.foodie4mock.recipes;

import android.os.Bundle;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.util.CacheUtil;

public class FilterRecipesFragment extends RecipesFragment {

    /**
     * Set from the arguments by getTask and null until then; getMoreListTask sends it as the
     * "filters" value.
     */
    String filterId;
    String filterName;
    String languageFilterId;

    @Override
    public RecipeListTask getTask()
            throws Exception {

        Bundle bundle = getArguments();
        // getArguments() returns null when no arguments were set, and this line then throws.
        filterName = bundle.getString("filterName");
        String filterId = bundle.getString("filterId");
        this.filterId = filterId;
        languageFilterId = bundle.getString("languageFilterId");

        Bundle params = new Bundle();
        params.putString("limit",
                Integer.toString(RECIPES_PER_PAGE));
        params.putString("filters", filterId);
        // The selected store country doubles as the language code. An empty value falls back to
        // the saved "language" preference, then to the configured UI language.
        String lang = root.getCurrentUser().getSelectedStoreCountry();
        if (lang.equals("")) {
            lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
        }
        if (!AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)) {
            params.putString("language", lang);
        }


        RecipeListTask task = new RecipeListTask(
                root,
                getFunction(),
                params,
                this
        );
        // The key combines the endpoint, these params and the stored tenant id, which is 0 when
        // unset.
        CacheInfo cacheInfo = new CacheInfo();
        cacheInfo.namespace="recipes";
        cacheInfo.cachedHours=24;
        cacheInfo.cacheKey= CacheUtil.generateCacheKey(getFunction(), params, null,
                root.getAppPreferences().getInt("tenant_id", 0));

        return task;

    }

    protected String getLanguageFilter() {
        return languageFilterId;
    }

    @Override
    public RecipeListTask getMoreListTask(int page)
            throws Exception {

        Bundle params = new Bundle();
        params.putString("limit",
                Integer.toString(RECIPES_PER_PAGE));
        // Same params as getTask plus the page number, so each page is its own request.
        params.putString("page",
                Integer.toString(page));
        params.putString("filters", filterId);
        String lang = root.getCurrentUser().getSelectedStoreCountry();
        if (lang.equals("")) {
            lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
        }
        if (!AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)) {
            params.putString("language", lang);
        }



        // Kept in the shared task field as well as returned.
        task = new RecipeListTask(
                root,
                getFunction(),
                params,
                this
        );

        return task;

    }

    @Override
    public void setCustomView() {

        // The layout may lack the filter-name header; the null check leaves such layouts
        // unchanged.
        TextView tv = (TextView) layout.findViewById(R.id.recipes_filter_name);
        if (tv != null) {
            tv.setText(filterName);
        }

    }

    @Override
    public CharSequence getViewTitle() {
        return filterName;
    }

    @Override
    protected String getFunction() {
        return "/api/recipe";
    }

    @Override
    protected String getFlurryContext() {
        return "(Categories)";
    }

}
