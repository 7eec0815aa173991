/*
 * Runs a product search for a query taken from the fragment arguments and shows the results as one
 * sorted section, with category and brand filter bars. A query of more than seven digits is
 * treated as an EAN and sent through ProductDetailTask, whose callback either opens the product
 * detail screen or falls back to a text search. Other queries go through getTask, which builds a
 * ProductSearchTask with cached request parameters. The search listener has two callbacks: product
 * groups are flattened, sorted and passed to the parent's list rendering, and filter tags and
 * brands are drawn as clickable chips. Clicking a chip toggles it in selected_tags and reruns
 * getTask, so the query, selected_tags and last_selected_tag are shared state across these
 * callbacks.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.models.FilterTag;
import foodie.mock.foodie4mock.models.ProductGroup;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.product.NewProductDetailFragment;
import foodie.mock.foodie4mock.product.ProductDetailFragment;
import foodie.mock.foodie4mock.product.ProductDetailListener;
import foodie.mock.foodie4mock.product.ProductDetailTask;
import foodie.mock.foodie4mock.views.DynamicLinearLayout;
import foodie.util.CacheUtil;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SearchProductsFragment extends SectionProductsFragment implements ProductSearchTask.ProductSearchListener, ProductDetailListener {
    long startTime;
    protected String query;
    /**
     * Sent with every search request from getTask as "limit", "tag_limit" and "brand_limit". They
     * are public and non-final, so changing them before getTask changes both the request and the
     * input to its cache key.
     */
    public int ENTRIES_LIMIT = 200;
    public int TAGS_LIMIT = 9;
    public int BRANDS_LIMIT = 9;

    protected List<FilterTag> tags = new ArrayList<FilterTag>();
    protected List<FilterTag> brands = new ArrayList<FilterTag>();
    /**
     * Holds the chosen tags of both filter and brand type. getTask sends their ids, the tag
     * callback moves them to the front of their lists, and searchProducts empties it so a new
     * query starts with no tag filter.
     */
    protected List<FilterTag> selected_tags = new ArrayList<FilterTag>();
    protected List<FilterTag> selected_brands = new ArrayList<FilterTag>();
    private DynamicLinearLayout brandFilterBar;
    private TextView brandFilterBtn;
    private View warning;

    /**
     * Orders results for the sort buttons. type picks the key: price, alpha, or anything else for
     * FoodieMeter. A sortingDirectionFlag of false gives the ascending variant for price and name.
     */
    public class CustomComparator implements Comparator<ProductItem> {

        public static  final String SORT_ALPHA = "alpha";
        public static  final String SORT_PRICE = "price";
        public static  final String SORT_ASC = "asc";
        public static  final String SORT_DESC = "desc";

        private boolean sortingDirectionFlag;
        private String type;

        public CustomComparator(String type,boolean sortingDirectionFlag) {
            this.sortingDirectionFlag = sortingDirectionFlag;
            this.type = type;
        }

        @Override
        public int compare(final ProductItem lhs, final ProductItem rhs) {

            if (type == SORT_PRICE) {
                if (!sortingDirectionFlag) {
                    // With the flag false, lhs is compared to rhs, so the lowest comparison price
                    // comes first; the else branch swaps the operands to put the highest first.
                    return Float.valueOf(lhs.getComp_price()).compareTo(rhs.getComp_price());
                } else {
                    return Float.valueOf(rhs.getComp_price()).compareTo(lhs.getComp_price());
                }
            }else if (type == SORT_ALPHA) {
                if (!sortingDirectionFlag) {
                    String a1 = lhs.getName();
                    String b1 = rhs.getName();
                    // NFD splits an accented letter into its base letter plus a combining mark. So
                    // "Ölu" sorts before "Piim" (base O is less than P), whereas the precomposed Ö
                    // would sort after Z.
                    if (root.rimi){
                        a1 = Normalizer.normalize(a1, Normalizer.Form.NFD);
                        b1 = Normalizer.normalize(b1, Normalizer.Form.NFD);
                    }
                    return a1.compareTo(b1);
                } else {
                    String a1 = lhs.getName();
                    String b1 = rhs.getName();
                    if (root.rimi) {
                        a1 = Normalizer.normalize(a1, Normalizer.Form.NFD);
                        b1 = Normalizer.normalize(b1, Normalizer.Form.NFD);
                    }
                    return b1.compareTo(a1);
                }

            }else{
                if (!sortingDirectionFlag) {
                    // Unlike the price and name branches, this one compares rhs to lhs when the
                    // flag is false, so the highest FoodieMeter value comes first.
                    return  Integer.valueOf(rhs.getFoodieMeter()).compareTo(Math.round(lhs.getFoodieMeter()));
                } else {
                    return Integer.valueOf(lhs.getFoodieMeter()).compareTo(Math.round(rhs.getFoodieMeter()));
                }
            }
        }
    }
    /**
     * Remembers the chip clicked most recently, so that when refreshed tags arrive the bar of the
     * same type can be reopened.
     */
    private FilterTag last_selected_tag = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(useActionbar);
        Bundle bundle = getArguments();
        startTime =  System.currentTimeMillis();
        // Requires arguments holding a "searchQuery" string; the same value serves as both the
        // search term and the view title.
        query = bundle.getString("searchQuery");
        root.agent.logEvent("Search - Searched product - " , query);
        view_title = query;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        productsLayout =  super.onCreateView(inflater, container, savedInstanceState);

        brandFilterBar = (DynamicLinearLayout) productsLayout.findViewById(R.id.brand_filter_bar);
        brandFilterBtn = (TextView) productsLayout.findViewById(R.id.brand_filter_btn);
        // The two listeners keep the bars mutually exclusive. Opening one bar hides the other and
        // clears its button's selected state; tapping the button of a bar that is already open
        // just closes it.
        brandFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (brandFilterBar.getVisibility() == View.VISIBLE) {
                    brandFilterBar.setVisibility(View.GONE);
                    brandFilterBtn.setSelected(false);
                } else {
                    brandFilterBar.setVisibility(View.VISIBLE);
                    brandFilterBtn.setSelected(true);
                    filterBtn.setSelected(false);
                    filterBar.setVisibility(View.GONE);
                }
            }
        });
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (filterBar.getVisibility() == View.VISIBLE) {
                    filterBar.setVisibility(View.GONE);
                    filterBtn.setSelected(false);
                } else {
                    filterBar.setVisibility(View.VISIBLE);
                    filterBtn.setSelected(true);
                    brandFilterBtn.setSelected(false);
                    brandFilterBar.setVisibility(View.GONE);
                }
            }
        });
        return productsLayout;
    }

    @Override
    public ProductListTask getTask () throws Exception {
        Bundle body = new Bundle();
        CacheInfo cache_info = new CacheInfo();
        startTime = System.currentTimeMillis();

        Bundle bundle = getArguments();
        // resolveParams starts from the fragment arguments; the limits, term and entry types are
        // then added on top of them.
        Bundle newParams = resolveParams(bundle);

        newParams.putString("limit", Integer.toString(ENTRIES_LIMIT));
        newParams.putString("tag_limit", Integer.toString(TAGS_LIMIT));
        newParams.putString("brand_limit", Integer.toString(BRANDS_LIMIT));

        newParams.putString("term", query);
        newParams.putString("entry_type","PT,KT");

        // If the store country is empty, no term_language is sent and language comes from
        // preferences, falling back to the UI language. Otherwise the country code is sent as both
        // term_language and language.
        String lang = root.getCurrentUser().getSelectedStoreCountry();

        if (lang.equals("")) {
            lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
        } else {
            newParams.putString("term_language", lang);
        }

        newParams.putString("language", lang);

        // Selected ids are joined with commas, so ids 12 and 40 give "12,40". With nothing
        // selected, the parameter is omitted entirely.
        List<String> tag_ids = new ArrayList<String>(selected_tags.size());
        for (FilterTag tag : selected_tags) {
            tag_ids.add(tag.id);
        }

        if (tag_ids.size() > 0) {
            newParams.putString("tag_ids", Util.arrayJoin(",", tag_ids));
        }

        //Caching entries for 24 hours
        cache_info.cachedHours = 24;
        cache_info.namespace = "entries";
        // The whole parameter bundle, the store GUID and the tenant id (0 when unset) all feed the
        // key. Changing the term, language or tag selection therefore changes the key input.
        cache_info.cacheKey = CacheUtil.generateCacheKey(
                ProductSearchTask.API_FUNCTION, newParams,
                user.getStoreGuid(),
                root.getAppPreferences().getInt("tenant_id", 0));

        ProductSearchTask request = new ProductSearchTask(root, newParams, this);
        request.setCacheInfo(cache_info);

        return request;
    }

    @Override
    public ProductListTask getMoreListTask(int page) throws Exception {
        return null;
    }

    @Override
    public void onSearchSubmit(String query) {
        // Stores the new query first and then chooses between an EAN lookup and a text search. The
        // UI reset steps here match those in searchProducts.
        menuSearch.collapseActionView();
        searchView.clearFocus();
        root.agent.logEvent("Search - Searched product - " , query);
        this.query = query;
        this.view_title = query;

        progress_loader.setVisibility(View.VISIBLE);
        loader_text.setText(query);
        filterBar.setVisibility(View.GONE);
        brandFilterBar.setVisibility(View.GONE);
        viewAnimator.setVisibility(View.INVISIBLE);

        setCustomView();

        // A query made only of digits and at least eight characters long counts as an EAN.
        // "64123456" goes to the detail lookup, while "1234567" or "6412a456" go to a text search.
        if(query.matches("[0-9]+") && query.length() > 7) {
            search_ean = true;
        }else {
            search_ean = false;
        }

        if(search_ean){
            String function = "/api/entry";
            Bundle params = new Bundle();
            params.putString("ean", query);
            params.putString("language", root.getCurrentUser().getSelectedStoreCountry());
            try {
                ProductDetailTask productTask = new ProductDetailTask(root, function, params, this);
                // Its result arrives in the onQueryComplete overload that takes a single
                // ProductItem. Exceptions from creating or starting the task are only printed.
                productTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
           searchProducts();
        }
    }

    @Override
    protected void searchProducts() {
        menuSearch.collapseActionView();
        searchView.clearFocus();
        root.agent.logEvent("Search - Searched product - ", query);
        this.view_title = query;

        progress_loader.setVisibility(View.VISIBLE);
        loader_text.setText(query);
        filterBar.setVisibility(View.GONE);
        brandFilterBar.setVisibility(View.GONE);
        viewAnimator.setVisibility(View.INVISIBLE);

        setCustomView();

        try {
            // Clearing the selection before getTask means a fresh search sends no tag_ids.
            selected_tags.clear();
            brandFilterBtn.setSelected(false);
            filterBtn.setSelected(false);
            ProductSearchTask task = (ProductSearchTask) getTask();
            task.execute();
        } catch (Exception e) {
            Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onQueryComplete(boolean noRes, ProductItem currentProduct, int res) {
        // A true flag opens the detail screen for the EAN held in query; false falls back to a
        // text search for the same digits.
        if(noRes) {
            showProduct();
        }
        else {
            searchProducts();
        }
    }

    @Override
    protected void showProduct() {
        this.root.getActionBar().show();
        root.lockDrawer(false);

        Fragment foodieMeterFragment = AppConfig.getClassFragment(
                "product.ProductDetailFragment");

        if (foodieMeterFragment == null) {
            foodieMeterFragment = new ProductDetailFragment();
        }
        // When the expandable-menu function is enabled, NewProductDetailFragment replaces whatever
        // was resolved above. Otherwise the configured class is used, or ProductDetailFragment if
        // none is configured.
        foodieMeterFragment = AppConfig.getInstance().isFunctionEnabled(AppConfig.EXPANDABLE_MENU) ? new NewProductDetailFragment() : foodieMeterFragment;
        Bundle b = new Bundle();
        b.putString("ean", query);
        foodieMeterFragment.setArguments(b);
        // This fragment is popped first, and the detail fragment is then pushed in its place.
        root.popFragment(true);
        root.pushFragment(foodieMeterFragment, "productdetail");
    }

    @Override
    public void onQueryStart(boolean b) {

    }


    @Override
    public void onTagClick(FilterTag tag) {

        // Selecting a tag marks it and appends it to selected_tags; deselecting only removes it
        // from that list. Either way, the search is rerun with the new tag set.
        if (!tag.isSelected()) {

            if (tag.type == FilterTag.TYPE.FILTER_TAG) {
                root.agent.logEvent("Products - filtered by category refine " + getFlurryContext());
            } else {
                root.agent.logEvent("Products - filtered by brand " + getFlurryContext());
            }
            tag.setSelected(true);
            selected_tags.add(tag);
        } else {
            selected_tags.remove(tag);
        }

        try {
            last_selected_tag = tag;
            filterBar.setVisibility(View.GONE);
            brandFilterBar.setVisibility(View.GONE);
            filterBtn.setSelected(false);
            brandFilterBtn.setSelected(false);
            progress_loader.setVisibility(View.VISIBLE);
            viewAnimator.setVisibility(View.INVISIBLE);
            // Assigns the inherited task field a new request whose tag_ids reflect the updated
            // selection.
            task = getTask();
            task.execute();
        } catch (Exception e) {
            Log.e("entries", "search entries failed");
            Log.e("entries", Log.getStackTraceString(e));
        }
    }

    @Override
    public void setCustomView() {
        if(loader_text != null){
            // search_query is a format string into which the query is substituted; the result is
            // shown as the loader text.
            String str = String.format(root.getText(R.string.search_query).toString(), query);
            loader_text.setText(str);
        }
        root.getActionBar().setTitle(getViewTitle());
    }

    @Override
    public CharSequence getViewTitle() {
        // Upper-cases only the first character, so "milk" becomes "Milk". The query must be
        // non-empty, because substring(0,1) throws on an empty string.
        return query.substring(0,1).toUpperCase() + query.substring(1);
    }

    @Override
    public void onQueryComplete(boolean noRes, List<ProductGroup> groups, boolean extra_flag) {
        productsLayout.findViewById(R.id.progressloader).setVisibility(View.GONE);
        List<ProductItem> entries = new ArrayList<ProductItem>();
        ProductItem user_item;

        if (noRes) {
            // startTime is reset in getTask, so this measures from the start of the latest request.
            long resultTime = System.currentTimeMillis() - startTime;
            root.agent.logTime("LoadTime",resultTime);
            root.agent.logEvent("Timing - Search time in milliseconds: ",String.valueOf(resultTime));
            // A single empty group means nothing matched. A user item named after the query is
            // then added, so the list still has one row the user can open.
            if (groups.size() == 1 && groups.get(0).getEntries().size() == 0) {
                root.agent.logEvent("Search - No results found for - " , view_title);
                user_item = new ProductItem();

                user_item.setName(query);
                user_item.setUserItem(true, root);
                groups.get(0).addEntry(user_item);
                entries.add(user_item);
            } else {
                // Otherwise, entries from all groups are flattened in group order before sorting,
                // because the result is shown as a single section.
                for (int j = 0, len2 = groups.size(); j < len2; ++j) {
                    for (int i = 0, len = groups.get(j).getEntries().size(); i < len; i++) {
                        entries.add(groups.get(j).getEntries().get(i));
                    }
                }

                if(AppConfig.getInstance().isFunctionEnabled(AppConfig.ALCOHOL_WARNING)) {
                    showAlcoholWarning(entries);
                }

                boolean sortingDirectionFlag;

                // Any sortingOrder other than "asc" sets the descending flag. The field must be
                // non-null, because equals is called on it.
                String sortingOrder = this.sortingOrder;
                if (sortingOrder.equals(CustomComparator.SORT_ASC)) {
                    sortingDirectionFlag = false;
                } else {
                    sortingDirectionFlag = true;
                }

                // A null sorting falls to the FoodieMeter branch of the comparator. "price" and
                // "alpha" also set the matching button's arrow. Any other value leaves entries in
                // their flattened group order.
                if (this.sorting == null) {
                    String type = "default";
                    Collections.sort(entries, new CustomComparator(type, sortingDirectionFlag));
                } else if (this.sorting.equals(CustomComparator.SORT_PRICE)) {
                    Collections.sort(entries, new CustomComparator(this.sorting, sortingDirectionFlag));
                    priceBtn.setAsc(sortingOrder.equals(CustomComparator.SORT_ASC));
                } else if (this.sorting.equals(CustomComparator.SORT_ALPHA)) {
                    Collections.sort(entries, new CustomComparator(this.sorting, sortingDirectionFlag));
                    alphBtn.setAsc(sortingOrder.equals(CustomComparator.SORT_ASC));
                }
            }

            // Counted from the groups after any placeholder has been added, and read later by
            // updatePageTitle.
            num_results = 0;
            for ( ProductGroup group : groups ) {
                num_results += group.getEntries().size();
            }

            if (num_results == 0) {
                root.agent.logEvent("Search - No results found for - ",view_title);
            }

            // All entries go into one group named by search_results, so the parent builds exactly
            // one section.
            ProductGroup sortedGroup = new ProductGroup();
            sortedGroup.setName(getResources().getString(R.string.search_results));
            List<ProductGroup> sortedGroups = new ArrayList<ProductGroup>();
            for ( int j=0, len = entries.size(); j < len; ++j ) {
                sortedGroup.addEntry( entries.get(j));
            }

            sortedGroups.add(sortedGroup);
            super.onQueryComplete(noRes, sortedGroups, extra_flag);
        } else {
            showError();
        }
    }


    @Override
    public void updatePageTitle() {
        String str;
        // Exactly one result uses the singular string; any other count, including 0, uses the
        // plural. On rimi the count text is then overwritten with the query title.
        if (num_results == 1) {
            str = String.format(root.getText(R.string.product_count).toString(), num_results);
        } else {
            str = String.format(root.getText(R.string.products_count).toString(), num_results);
        }

        titleView.setText(str);
        if(root.rimi) {
            titleView.setText(getViewTitle());
        }
    }
    @Override
    protected void showAlcoholWarning(List<ProductItem> listOfProducts) {
        AlcoholWarning warningObj;
        // The warning class is loaded reflectively and needs a (MasterFragmentActivity, View)
        // constructor; without a configured class the default one is used, as in ProductsFragment.
        Class<?> dynamicClass = AppConfig.loadDynamicClass("categories.AlcoholWarning");
        if (dynamicClass == null)
            dynamicClass = AlcoholWarning.class;
        Class<?> [] cArg = new Class[2];
        cArg[0] = MasterFragmentActivity.class;
        cArg[1] = View.class;
        try {
            warningObj = (AlcoholWarning)dynamicClass.getDeclaredConstructor(cArg).newInstance(root, productsLayout);
            warning = productsLayout.findViewById(R.id.alcohol_warning);

            // Stops at the first product containing alcohol and shows the warning text. Each
            // alcohol-free product before it hides the warning view, so a list with no alcohol
            // ends with the view hidden.
            for (ProductItem product : listOfProducts) {
                if (product.getContainsAlcohol()) {
                    warningObj.showAlcoholText();
                    break;
                } else {
                    warning.setVisibility(View.GONE);
                }
            }

            // An empty list never enters the loop, so the view is hidden explicitly here.
            if (listOfProducts.size() < 1) {
                warning.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


 public void renderBrandTags(final List<FilterTag> tags) {
        brandFilterBar.removeAllViews();
        // The brand button is shown only when there are brands; rimi always hides it.
        brandFilterBtn.setVisibility(tags.size() > 0 ? View.VISIBLE : View.GONE);
        if(root.rimi){//Rimi hide brand Btn
            brandFilterBtn.setVisibility(View.GONE);
        }

        for (int i = 0; i < tags.size(); i++) {
            FilterTag tag = tags.get(i);
            TextView tv = (TextView) root.getLayoutInflater().inflate(
                    R.layout.tag_layout, null);
            // The view id is the tag's index in tags, and the click listener uses it to look the
            // tag up in the same list. Ids must therefore stay aligned with list positions.
            tv.setId(i);
            tv.setText(Util.capitalize(tag.name));
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FilterTag tag = tags.get(v.getId());
                    onTagClick(tag);
                }
            });

            if (tag.isSelected()) {
                tv.setSelected(true);
            }
            brandFilterBar.addView(tv);
            if(root.rimi) {
                filterBar.addView(tv);
            }
        }
        brandFilterBar.invalidate();
        brandFilterBar.requestLayout();
        if(root.rimi) {
            filterBar.invalidate();
            filterBar.requestLayout();
        }
    }

   @Override
   public void onQueryComplete(boolean noRes, List<FilterTag> tags,List<FilterTag> brands) {
        if (noRes) {
            this.tags = tags;
            this.brands = brands;

            // Each selected tag removes any server entry with the same id and is inserted at the
            // front of the list matching its type. So a selected brand with id 7 replaces the
            // returned id 7 and becomes the first brand chip.
            for (FilterTag t : selected_tags) {
                for (Iterator<FilterTag> it = this.tags.iterator(); it.hasNext(); ) {
                    if (it.next().id.equals(t.id)) {
                        it.remove();
                    }
                }

                for (Iterator<FilterTag> it = this.brands.iterator(); it.hasNext(); ) {
                    if (it.next().id.equals(t.id)) {
                        it.remove();
                    }
                }

                if (t.type.equals(FilterTag.TYPE.FILTER_TAG)) {
                    this.tags.add(0, t);
                }

                if (t.type.equals(FilterTag.TYPE.BRAND_TAG)) {
                    this.brands.add(0, t);
                }
            }
            // On rimi, brands are appended to the filter tag list (the parameter and this.tags are
            // the same list), and no separate brand bar is drawn.
            if (root.rimi) {
                for (int i = 0; i < brands.size(); i++) {
                    tags.add(brands.get(i));
                }
            }
            renderFilterTags(this.tags);
            if (!root.rimi) {//Rimi shows brands among the filter tags
                renderBrandTags(this.brands);
            }

            // onTagClick hid both bars, so performClick on the matching button reopens the bar the
            // user was filtering in. This happens only while at least one tag is selected.
            if (selected_tags.size() > 0 && last_selected_tag != null) {
                if(last_selected_tag.type.equals(FilterTag.TYPE.FILTER_TAG)) {
                    filterBtn.performClick();
                } else {
                    brandFilterBtn.performClick();
                }
            }
        }
    }

    @Override
    protected void flurryProductDetailCall(){
        root.agent.logEvent("Products - Product Detail (Search)");
    }

    @Override
    protected String getFlurryContext(){
        // Appended to the filter event names that onTagClick logs.
        return "(Search)";
    }
}
