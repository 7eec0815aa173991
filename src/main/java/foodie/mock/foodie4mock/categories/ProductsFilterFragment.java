/*
 * Shows one category's products with a sort bar and a bar of child-category filter tags. onCreate
 * takes the sort key and direction from saved preferences, and fragment arguments override them.
 * onCreateView builds and wires the view once, then starts a CategoryTask whose listener sets the
 * title and turns the category's children into tags. Tapping a tag pushes a new fragment of the
 * same kind for that child id. Tapping a sort button saves the choice and reloads the first page
 * through getTask. The fields sorting (null meaning relevancy) and sortingOrder are shared by
 * every request that resolveParams builds.
 */
package foodie.mock.foodie4mock.categories;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.FilterTag;
import foodie.mock.foodie4mock.models.ProductGroup;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.views.DynamicLinearLayout;
import foodie.mock.foodie4mock.views.SortButton;

import java.util.ArrayList;
import java.util.List;

public class ProductsFilterFragment extends ProductsFragment
{
    /**
     * The view built on the first onCreateView call is kept here and returned on later calls, so
     * the wiring and the tag request run once per fragment instance.
     */
    protected View layout = null;
    protected TextView filterBtn;
    protected ImageView combinedFilterBtn;

    protected DynamicLinearLayout filterBar;
    protected CategoryTask catTask = null;
    protected List<ProductItem> cachedProducts = null;
    protected int cached_num_results = 0;
    protected int cached_tot_results = 0;
    /**
     * Stays empty until the category request succeeds, so the action bar title is blank until
     * then.
     */
    protected String view_title = "";
    protected CharSequence previousViewTitle;

    protected SortButton relBtn;
    protected SortButton priceBtn;
    protected SortButton alphBtn;

    /**
     * Null means relevancy ordering; the other values used are "price" and "alpha", with
     * sortingOrder holding "asc" or "desc".
     */
    protected String sorting = null;
    protected String sortingOrder = "asc";

    @Override
    public int getLayoutResource()
    {
        return R.layout.products_with_filter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = root.getPreferences();

        Bundle args = getArguments();

        // Saved preferences are read only when arguments exist; otherwise the field defaults stay.
        // An argument value beats the saved one: saved "alpha" with argument "price" gives
        // "price".
        if (args != null) {
            sorting = prefs.getString("sorting", null);
            sortingOrder = prefs.getString("sort_dir", "asc");

            if (args.getString("sorting") != null){
                sorting = args.getString("sorting");
            }
            if (args.getString("sort_dir") != null){
                sortingOrder = args.getString("sort_dir");
            }

        }
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        if (layout == null)
        {
            // The superclass inflates the layout named by getLayoutResource.
            layout = super.onCreateView(inflater, container, savedInstanceState);

            filterBar = (DynamicLinearLayout) layout.findViewById(R.id.filter_bar);

            // Rimi version hides filterBtn and uses combinedFilterBtn instead.
            filterBtn = (TextView) layout.findViewById(R.id.products_filter_btn);
            combinedFilterBtn = (ImageView) layout.findViewById(R.id.combined_filter);
            // This toggle only shows or hides the tag bar and leaves no selected state, unlike
            // filterBtn below.
            combinedFilterBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (filterBar.getVisibility() == View.VISIBLE) {
                        filterBar.setVisibility(View.GONE);
                    } else {
                        filterBar.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Hidden at first; renderFilterTags shows it once the category has tags.
            filterBtn.setVisibility(View.GONE);
            filterBtn.setSelected(false);

            filterBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (filterBar.getVisibility() == View.VISIBLE) {
                        filterBar.setVisibility(View.GONE);
                        filterBtn.setSelected(false);
                    } else {
                        filterBar.setVisibility(View.VISIBLE);
                        filterBtn.setSelected(true);
                    }
                }
            });
            final View sortBtn = layout.findViewById(R.id.sort_btn);
            final View sortBar = layout.findViewById(R.id.sort_bar);

            relBtn = (SortButton) layout.findViewById(R.id.sort_relevancy_btn);
            priceBtn = (SortButton) layout.findViewById(R.id.sort_price_btn);
            alphBtn = (SortButton) layout.findViewById(R.id.sort_alphabet_btn);

            OnSortBtnClickHandler handler = new OnSortBtnClickHandler();

            sortBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sortBar.setVisibility(sortBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
            });

            relBtn.setOnClickListener(handler);
            priceBtn.setOnClickListener(handler);
            alphBtn.setOnClickListener(handler);

            // Highlights the button for the current sort and sets its arrow direction; any other
            // sorting string leaves all three buttons unselected.
            if (sorting == null)
            {
                relBtn.setSelected(true);
            }
            else if (sorting.equals("price"))
            {
                priceBtn.setSelected(true);
                priceBtn.setAsc(sortingOrder.equals("asc"));
            }
            else if (sorting.equals("alpha"))
            {
                alphBtn.setSelected(true);
                alphBtn.setAsc(sortingOrder.equals("asc"));
            }

            // Called only inside the first-build branch, so the tag request is not repeated when
            // the cached view is reused.
            setupFilterTags();
        }

        // Runs on every call, so a recreated view gets back the title loaded earlier.
        root.getActionBar().setTitle(getViewTitle());

        return layout;
    }

    public void setupFilterTags()
    {
        // Any exception, including one raised while building the params, is only logged, and the
        // tag bar stays empty.
        try {
            Bundle params = setupFilterParams();

            String lang = root.getCurrentUser().getSelectedStoreCountry();
            // An empty store country falls back to the saved "language" preference, then to the
            // configured UI language; getTask and getMoreListTask repeat this rule.
            if(lang.equals(""))
            {
                lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
            }
            params.putString("language", lang);

            String func = "/api/entry/category_children";
            catTask = new CategoryTask(root, func, params, new ProductTagsListener(), false);
            catTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e("entries", Log.getStackTraceString(e));
        }
    }

    /**
     * Expects the fragment to have arguments with the entry type and category id.
     */
    protected Bundle setupFilterParams()
    {
        Bundle args = getArguments();
        String type = args.getString("entry_type");
        String catId = args.getString("category_id");

        Bundle params = new Bundle();
        params.putString("entry_type", type);
        params.putString("category_id", catId);

        return params;
    }

    /**
     * Builds the product query from the arguments plus the sort fields. With sorting "price" and
     * sortingOrder "desc" it gives sort_order=price, sort_dir=desc, sorting=price. With null
     * sorting it gives relevancy/desc and no "sorting" key. The "sorting" and "sort_dir" keys are
     * read back by onCreate of a fragment built from these params.
     */
    protected Bundle resolveParams(Bundle args)
    {
        Bundle params = new Bundle();
        params.putString("entry_type", args.getString("entry_type"));
        params.putString("category_id", args.getString("category_id"));
        params.putString("page_size", Integer.toString(PRODUCTS_PER_PAGE));

        if (sorting != null)
        {
            params.putString("sort_order", sorting);
            params.putString("sort_dir", sortingOrder);
            params.putString("sorting", sorting);
        }
        else
        {
            params.putString("sort_order", "relevancy");
            params.putString("sort_dir", "desc");
        }
        return params;
    }

    public void onTagClick(FilterTag tag)
    {
        // Resolve params to get previous values of arguments.
        Bundle args = getArguments();
        // Going through resolveParams keeps the entry type, page size and current sort for the new
        // fragment, so only the category id changes.
        Bundle params = resolveParams(args);

        // Assign new id.
        params.putString("category_id", tag.id);

        // Tags built in ProductTagsListener are always FILTER_TAG; the brand event covers tags of
        // any other type.
        if (tag.type == FilterTag.TYPE.FILTER_TAG) {
            root.agent.logEvent("Products - filtered by category refine " + getFlurryContext());
        } else {
            root.agent.logEvent("Products - filtered by brand " + getFlurryContext());
        }

        ProductsFilterFragment frag = getProductsFilterFragment();
        frag.setArguments(params);
        root.pushFragment(frag, "productlist");
    }

    /**
     * Factory hook so a subclass can push its own fragment type on tag taps.
     */
    protected ProductsFilterFragment getProductsFilterFragment()
    {
        return new ProductsFilterFragment();
    }

    public void renderFilterTags(List<FilterTag> tags)
    {
        // Clearing first stops repeated calls from adding duplicate tags.
        filterBar.removeAllViews();

        filterBtn.setVisibility(tags.size() > 0 ? View.VISIBLE : View.GONE);
        // In this mode the combined button replaces filterBtn and appears only when there are
        // tags.
        if (root.rimi)
        {
            filterBtn.setVisibility(View.GONE);
            combinedFilterBtn.setVisibility(tags.size() > 0 ? View.VISIBLE : View.GONE);
        }

        LayoutInflater inflater = root.getLayoutInflater();
        for (int i = 0; i < tags.size(); i++)
        {
            FilterTag tag = tags.get(i);
            TextView tv = (TextView) inflater.inflate(R.layout.tag_layout, null);
            // The view id is the tag's index, and the listener uses it to look the tag up; the
            // third tag gets id 2 and resolves to tags.get(2).
            tv.setId(i);
            tv.setText(tag.name);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FilterTag tag = tags.get(view.getId());
                    onTagClick(tag);
                }
            });

            if (tag.isSelected()) {
                tv.setSelected(true);
            }
            filterBar.addView(tv);
        }

        // Forces the bar to redraw and measure again with its new children.
        filterBar.invalidate();
        filterBar.requestLayout();
    }

    @Override
    public ProductListTask getTask() throws Exception
    {
        Bundle args = getArguments();
        Bundle params = resolveParams(args);

        // Use the selected store country as the language, falling back to
        // the stored UI language.
        String lang = root.getCurrentUser().getSelectedStoreCountry();
        if(lang.equals(""))
        {
            lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
        }
        params.putString("language", lang);

        task = new ProductListTask(root, getFunction(), params, this);
        return task;
    }

    @Override
    public ProductListTask getMoreListTask(int page) throws Exception
    {
        Bundle args = getArguments();

        Bundle params = resolveParams(args);
        // page_size is already set by resolveParams; the page number comes from the caller.
        params.putString("page_size", Integer.toString(PRODUCTS_PER_PAGE));
        params.putString("page", Integer.toString(page));

        // Set the language to the selected store country, falling back to the saved language.
        String lang = root.getCurrentUser().getSelectedStoreCountry();
        if (lang.equals(""))
        {
            lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
        }
        params.putString("language",lang);

        task = new ProductListTask(root, getFunction(), params, this);
        return task;
    }

    @Override
    public CharSequence getViewTitle()
    {
        return view_title;
    }

    @Override
    protected String getFunction()
    {
        return "/api/entry/category_entries";
    }

    private class ProductTagsListener implements CategoryTask.CategoryListener
    {
        public void onQueryStart(boolean isUserTriggered)
        {

        }

        /**
         * On failure nothing changes, so the title stays empty and no tags appear.
         */
        public void onQueryComplete(boolean success, ProductGroup category, boolean isPageLoad)
        {
            if (success)
            {
                List<FilterTag> tags = new ArrayList<FilterTag>();

                // Set category title
                view_title = Util.capitalize(category.getName());
                root.getActionBar().setTitle(view_title);
                if (root.rimi)
                {
                    // The separate title view is updated only in the mode that uses the combined
                    // filter button.
                    titleView.setText(view_title);
                }
                // Set tags for filtering refinement
                for (ProductGroup cat : category.getChildren())
                {
                    FilterTag filterTag = new FilterTag();
                    filterTag.id = cat.getId();
                    filterTag.name = cat.getName();
                    filterTag.type = FilterTag.TYPE.FILTER_TAG;

                    tags.add(filterTag);
                }

                renderFilterTags(tags);
                // A category that shows items starts with the tag bar closed. One that doesn't
                // starts with it open, so the user can pick a subcategory.
                if (category.isShowItems())
                {
                    filterBar.setVisibility(View.GONE);
                    filterBtn.setSelected(false);
                }
                else
                {
                    filterBar.setVisibility(View.VISIBLE);
                    filterBtn.setSelected(true);
                }
            }
        }
    }

    /**
     * One instance handles all three sort buttons, telling them apart by view id.
     */
    public class OnSortBtnClickHandler implements View.OnClickListener
    {
        public void resetState()
        {
            relBtn.setSelected(false);
            priceBtn.setSelected(false);
            alphBtn.setSelected(false);
        }

        public void onClick(View v)
        {
            SortButton btn = (SortButton) v;

            // Set clicked order
            if (btn.getId() == R.id.sort_price_btn)
            {
                sorting = "price";
            }
            else if (btn.getId() == R.id.sort_alphabet_btn)
            {
                sorting = "alpha";
            }
            else
            {
                // Any button other than price or alphabet selects relevancy.
                sorting = null;
            }

            // Each click on price or alphabet flips that button's direction, so an ascending
            // button clicked again becomes descending and sortingOrder becomes "desc". Relevancy
            // leaves sortingOrder as it was, but resolveParams ignores it while sorting is null.
            if (sorting != null)
            {
                btn.setAsc(!btn.isAsc());
                sortingOrder = btn.isAsc() ? "asc" : "desc";
            }

            resetState();
            btn.setSelected(true);

            // Write preferences to make selections persistent
            SharedPreferences.Editor prefs = root.getPreferences().edit();
            // For relevancy this stores null, which SharedPreferences treats as removing the key,
            // so a later onCreate reads null again.
            prefs.putString("sorting", sorting);
            prefs.putString("sort_dir", sortingOrder);
            prefs.apply();

            // Reset the loaded products and paging
            progress_loader.setVisibility(View.VISIBLE);
            products = null;
            currentPage = 0;

            // Try to sort the list with the new order and direction
            try
            {
                // Qualified with the outer instance so the call goes to the fragment's getTask,
                // including any subclass override.
                task = ProductsFilterFragment.this.getTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (Exception e)
            {
                Log.e("entries", "Error in sorting the entries");
                Log.e("entries", Log.getStackTraceString(e));
                // If building or starting the request fails, the error view is shown instead.
                showError();
            }
        }
    }

    @Override
    protected void flurryProductDetailCall()
    {
        // Analytics event name for opening a product's details from a category list.
        root.agent.logEvent("Products - Product Detail (Categories)");
    }

    @Override
    protected String getFlurryContext() {
        // Suffix added to the analytics event names logged in onTagClick.
        return "(Categories)";
    }
}
