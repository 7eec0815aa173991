/*
 * Shows recipe categories as a list of group headers, each followed by its filters, and opens a
 * FilterRecipesFragment when a filter row is tapped. The view is inflated and the search filters
 * are requested only on the first onCreateView; later calls return the same layout, so the request
 * runs once per fragment instance. RecipeFilterTask reports back through onQueryComplete, which
 * stores the groups and reads the language filter id. It then removes the "Language" group when
 * root.rimi is set and builds the adapter. On failure, the loader bar is hidden and error text is
 * shown instead.
 */
package foodie.mock.foodie4mock.recipes;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.models.RecipeFilter;
import foodie.mock.foodie4mock.models.RecipeGroup;
import foodie.util.CacheUtil;
import foodie.util.DataViewContainer;

import java.util.List;

public class RecipeCategoriesFragment extends BaseFoodieFragment implements
        RecipeFilterListener, DataViewContainer {

    public int RECIPES_PER_PAGE = 24;

    private MasterFragmentActivity root;

    private List<RecipeGroup> recipeGroups;
    private View layout = null;
    private ListView listView;
    private RecipeGroupAdapter oAdapter;
    private RecipeFilterTask filterTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        root = (MasterFragmentActivity) getActivity();
        // Keeping the layout across onCreateView calls means that returning to this fragment
        // reuses the loaded list instead of fetching it again.
        if (layout == null) {

            layout = inflater.inflate(R.layout.recipe_categories_layout,
                    container, false);
            listView = (ListView) layout.findViewById(R.id.recipes_categories_list);
            listView.setSelector(R.drawable.listview_selector);

            try {
                Bundle params=new Bundle();
                String lang = root.getCurrentUser().getSelectedStoreCountry();
                if (lang.equals("")) {
                    lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
                }
                // The language is always sent here, unlike in FilterRecipesFragment, which leaves
                // it out under MULTI_TENANT.
                params.putString("language", lang );
                filterTask =
                        new RecipeFilterTask(
                                root,
                                "/api/recipe/search_filters",
                                params,
                                this
                        );
                CacheInfo cacheInfo = new CacheInfo();
                cacheInfo.namespace="recipes";
                cacheInfo.cachedHours=24;
                // The key is built from the request params, so there is one entry per language
                // and tenant id.
                cacheInfo.cacheKey= CacheUtil.generateCacheKey("/api/recipe/search_filters", params, null,
                        root.getAppPreferences().getInt("tenant_id", 0));
                filterTask.setCacheInfo(cacheInfo);
                // Runs on the thread pool executor, so it can run alongside other AsyncTasks
                // instead of waiting on the serial default executor.
                filterTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);

            } catch (Exception e) {
                // A failure to build or start the task is only logged. onQueryComplete is then
                // never called, so the progress loader stays visible.
                Log.e("recipetask", "Exception in retrieving recipes filters");
                Log.e("recipetask", Log.getStackTraceString(e));
            }

        }

        return layout;

    }

    @Override
    public void onQueryStart(boolean start) {
    }

    @Override
    public void onQueryComplete(boolean success, List<RecipeGroup> recipeGroups) {

        if (success) {
            layout.findViewById(R.id.progressloader).setVisibility(View.GONE);

            this.recipeGroups = reArrangeRecipeGroups(recipeGroups);

            // Must run before removeUnnecessaryGroups, because the id is read from the "Language"
            // group that the removal takes out of the list.
            final String languageFilter = getLanguageFilter();
            removeUnnecessaryGroups();
            // The adapter flattens groups and their filters into one row list, so click positions
            // index that flattened list.
            oAdapter = new RecipeGroupAdapter(
                    root,
                    R.layout.recipe_group_row,
                    this.recipeGroups);

            listView.setAdapter(oAdapter);
            listView.setClickable(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    RecipeGroup item =
                            oAdapter.getItem(position);

                    // Only filter rows navigate; taps on group header rows do nothing.
                    if (item instanceof RecipeFilter) {

                        // Clicks are turned off while the new fragment is pushed, then turned back
                        // on.
                        listView.setClickable(false);
                        Fragment fragment;
                        fragment = new FilterRecipesFragment();
                        Bundle bundle = new Bundle();
                        root.agent.logEvent("Recipes - Category selected");
                        bundle.putString("filterId", Integer.toString(((RecipeFilter) item).getId()));
                        // May be null when root.rimi is off or no language filter matches the
                        // store country.
                        bundle.putString("languageFilterId", languageFilter);
                        bundle.putString("filterName", ((RecipeFilter) item).getName());
                        fragment.setArguments(bundle);
                        root.pushFragment(fragment, "filterrecipes");
                        listView.setClickable(true);
                    }

                }

            });

        } else {

            Resources resources = root.getResources();
            // Only the bar is hidden here, so the loader's text view stays visible to carry the
            // error message.
            layout.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);
            TextView tv = (TextView) layout.findViewById(R.id.loadertext);
            if (tv != null) {
                tv.setText(resources.getText(R.string.error_perform_action));
                tv.setTextColor(resources.getColor(R.color.errortext));
                tv.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Hook for subclasses to reorder the groups; the base version returns the list unchanged.
     */
    protected List<RecipeGroup> reArrangeRecipeGroups(List<RecipeGroup> recipeGroups) {
        return recipeGroups;
    }

    protected String getLanguageFilter() {
        // Null is returned when root.rimi is off, when there is no "Language" group, or when no
        // filter name matches the country. Example: country "lt" with a filter named "LITHUANIAN"
        // that has id 12 gives "12", because the name match ignores case.
        String g_id = null;
        // returns the id of the "Language" filter matching the selected store country
        String country = root.getCurrentUser().getSelectedStoreCountry();
        if (root.rimi) {
            // recipeGroups is set by onQueryComplete before this is called, so it is not null
            // here.
            for (int i = 0; i < recipeGroups.size(); i++) {
                if (recipeGroups.get(i).getName().equals("Language")) {
                    List<RecipeFilter> languages = recipeGroups.get(i).getFilters();
                    for (RecipeFilter lang : languages) {
                        if (lang.getName().equalsIgnoreCase("Latvian") && country.equals("lv")) {
                            g_id = String.valueOf(lang.getId());
                            return g_id;
                        } else if (lang.getName().equalsIgnoreCase("Lithuanian") && country.equals("lt")) {
                            g_id = String.valueOf(lang.getId());
                            return g_id;
                        } else if (lang.getName().equalsIgnoreCase("Estonian") && (country.equals("ee") || country.equals("et"))) {
                            g_id = String.valueOf(lang.getId());
                            return g_id;
                        }
                    }

                }
            }
        }
        return g_id;
    }
    private void removeUnnecessaryGroups() {
        //remove "Language"
        if (root.rimi) {
            for (int i = 0; i < recipeGroups.size(); i++) {
                if (recipeGroups.get(i).getName().equals("Language")) {
                    recipeGroups.remove(i);
                }
            }
        }
    }

    /**
     * Redraws the list and tells the adapter its data changed. Both are null before the first
     * successful load, which makes this a no-op. The adapter copied its rows when it was built, so
     * later changes to recipeGroups do not show up here.
     */
    @Override
    public void refreshDataView() {
        if (listView != null) {
            listView.invalidate();
            listView.requestLayout();
        }
        if (oAdapter != null) {
            oAdapter.notifyDataSetChanged();
        }
    }
}
