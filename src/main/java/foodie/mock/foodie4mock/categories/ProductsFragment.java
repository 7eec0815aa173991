/*
 * Shows a paged list of products from ProductListTask, asking for PRODUCTS_PER_PAGE items at a
 * time and requesting the next page when the user scrolls to the end. onCreateView inflates the
 * layout once and calls executeTask, which builds the first-page request from the fragment
 * arguments. The task reports back through onQueryStart and onQueryComplete. The first successful
 * batch creates the adapter and attaches the scroll listener, and later batches are appended to
 * the same list. onScroll and onQueryComplete share inLoadingMore, noItemsLeft and currentPage, so
 * a new page is requested only after the previous one has completed and paging stops after the
 * last page.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.ProductGroup;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.product.NewProductDetailFragment;
import foodie.mock.foodie4mock.product.ProductDetailFragment;
import foodie.util.CacheUtil;
import foodie.util.DataViewContainer;

import java.util.List;

/**
 * Class to display products
 * This uses worker thread to download product images as needed
 *
 */
public class ProductsFragment extends ProductSearchBaseFragment implements
        ProductListListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        ProductsAdapter.ProductsAdapterListener, DataViewContainer,
        ImageLoader.ImageLoaderListener {

    /**
     * Sent as "page_size" in every request; onQueryComplete also compares each batch with it to
     * find the last page, e.g. a batch of 10 when 24 were asked for ends paging.
     */
    public static int PRODUCTS_PER_PAGE = 24;

    protected LayoutInflater inflater;
    protected ViewGroup group;

    protected View productsLayout = null;
    protected ListView listView = null;
    protected TextView titleView;
    protected ViewAnimator viewAnimator;
    protected View progress_loader;
    protected TextView loader_text;
    protected View listLayout;
    protected ProductListTask task = null;
    protected ImageLoader imageLoader = null;
    protected final int IMAGE_WIDTH = 130;
    protected final int IMAGE_HEIGHT = 130;

    protected List<ProductItem> products = null;
    protected List<ProductGroup> productGroups = null;

    protected ProductsAdapter oListAdapter = null;
    protected ImageView changeIcon;
    protected CategoryPagerAdapter pAdapter = null;

    /**
     * Starts true so onScroll requests nothing until onQueryComplete has handled the first page
     * and cleared it; onScroll sets it again before each further request.
     */
    protected Boolean inLoadingMore = true;
    /**
     * Set when a batch is empty, shorter than a page, or brings the list up to the reported total;
     * after that onScroll only shows the end-of-list toast.
     */
    protected Boolean noItemsLeft = false;
    protected int num_results;
    protected int tot_results;
    /**
     * Zero while only the first page is loaded; onScroll increments it before each further
     * request, so the first extra request asks for page 1.
     */
    protected int currentPage = 0;
    protected User user;
    protected boolean userScrolling = false;
    /**
     * Keeps the "no more products" toast to a single showing per fragment instance.
     */
    protected boolean noItemsLeftWarning = false;
    protected Cart cart = null;

    protected MasterFragmentActivity root = null;

    protected SharedPreferences prefs;

    protected String DOMAIN = "Category_entries";

    protected int cachedDays = 1;

    /**
     * Writes into the fragment's own argument bundle, so the added keys stay in it for later
     * requests. Language is the selected store's country, or the "language" preference, or the UI
     * language when that is empty. The cache key is made from the endpoint, the finished params,
     * the store GUID and the tenant id, and results are cached for 24 hours under "entries".
     */
    public ProductListTask getTask() throws Exception {
        Bundle params = getArguments();
        CacheInfo cacheInfo = new CacheInfo();
        params.putString("page_size", Integer.toString(PRODUCTS_PER_PAGE));
        // Drop any page number left in the shared bundle by getMoreListTask
        params.remove("page");
        String lang = root.getCurrentUser().getSelectedStoreCountry();
        if(lang.equals(""))
            lang = root.getPreferences().getString("language",AppConfig.getInstance()
                    .getUILanguage());
        params.putString("language", lang);

        task = new ProductListTask(root, getFunction(), params, this);

        cacheInfo.namespace = "entries";
        cacheInfo.cachedHours = 24;
        cacheInfo.cacheKey = CacheUtil
                .generateCacheKey(getFunction(),
                        params,
                        root.getCurrentUser().getSelectedStore().getGuid(),
                        root.getAppPreferences().getInt("tenant_id", 0));

        task.setCacheInfo(cacheInfo);
        return task;
    }

    /**
     * Task to retrieve more products
     *
     * @param page_num
     * @return
     * @throws Exception
     */
    public ProductListTask getMoreListTask(int page_num) throws Exception {

        // Uses the same argument bundle as getTask and adds the "page" key that getTask later
        // removes; since the page number is in the params it becomes part of the cache key, so
        // each page is cached on its own.
        Bundle params = getArguments();
        CacheInfo cacheInfo = new CacheInfo();
        String lang = root.getCurrentUser().getSelectedStoreCountry();
        if(lang.equals(""))
            lang = root.getPreferences().getString("language",AppConfig.getInstance()
                    .getUILanguage());
        params.putString("language", lang);
        params.putString("page_size", Integer.toString(PRODUCTS_PER_PAGE));
        params.putString("page", Integer.toString(page_num));

        cacheInfo.namespace = "entries";
        cacheInfo.cachedHours = 24;
        cacheInfo.cacheKey = CacheUtil
                .generateCacheKey(getFunction(),
                        params,
                        root.getCurrentUser().getSelectedStore().getGuid(),
                        root.getAppPreferences().getInt("tenant_id", 0));

        // Replaces the task field, so onDestroy can cancel only the most recent request.
        task = new ProductListTask(root, getFunction(), params, this);
        task.setCacheInfo(cacheInfo);
        return task;
    }

    public void setCustomView() {
        // hook: subclasses can have code to configure custom views
    }

    /**
     * Chooses the singular string only for exactly one result, e.g. 1 gives product_count while 0
     * or 5 give products_count, and formats the count into it.
     */
    public void updatePageTitle() {
        String subtitle;
        if (tot_results == 1) {
            subtitle = String.format(root.getText(R.string.product_count)
                    .toString(), tot_results);
        } else {
            subtitle = String.format(root.getText(R.string.products_count)
                    .toString(), tot_results);
        }
        if (titleView != null)
            titleView.setText(subtitle);
    }


    /**
     * Get layout resource for the view, can override.
     *
     * @return
     */
    public int getLayoutResource() {
        return R.layout.products_layout;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(useActionbar);

        // Every other method reads root, so this fragment can only be hosted by a
        // MasterFragmentActivity.
        root = (MasterFragmentActivity) getActivity();
        prefs = root.getPreferences();

        user = root.getCurrentUser();
        // Without a user the cart stays null and the adapter is given a null cart.
        if (user != null)
            cart = user.getCart();

        initImageLoader();
    }

    /**
     * Initialize image loader used by adapters
     */
    protected void initImageLoader() {
        // Placeholder shown while an image loads: a light gray 130 by 130 shape, the same size as
        // the product images.
        ShapeDrawable loader = new ShapeDrawable();
        loader.setIntrinsicHeight(IMAGE_HEIGHT);
        loader.setIntrinsicWidth(IMAGE_WIDTH);
        loader.getPaint()
                .setColor(
                        root.getResources().getColor(
                                R.color.light_gray));

        imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
        imageLoader.setLoaderDrawable(loader);
        imageLoader.setAnimationResource(R.anim.fadein);
        imageLoader.setNoImageResource(R.drawable.entry_no_image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflation and the first request happen once per instance; when the view is created again
        // the existing layout and list are returned and no new request is made.
        if (productsLayout == null) {
            this.inflater = inflater;
            group = container;
            productsLayout = inflater.inflate(getLayoutResource(), container, false);

            titleView = (TextView) productsLayout.findViewById(R.id.title_view);
            viewAnimator = (ViewAnimator) productsLayout
                    .findViewById(R.id.view_animator);
            progress_loader = productsLayout.findViewById(R.id.progressloader);

            loader_text = (TextView) progress_loader
                    .findViewById(R.id.loadertext);

            listLayout = inflater.inflate(R.layout.list_layout, container,
                    false);

            listView = (ListView) listLayout.findViewById(R.id.list_view);
            listView.setClickable(true);
            listView.setOnItemClickListener(this);

            viewAnimator.addView(listView);

            executeTask();
            setCustomView();
        }

        if (!root.rimi) {
            if (getViewTitle() != null) {
                root.getActionBar().setTitle(getViewTitle());
            }

            if (root.getActionBar().getTitle() == null) {
                updateActionBarTitle(R.string.groceries);
            }
        }
        return productsLayout;
    }

    protected void updateActionBarTitle(int resId) {
        root.setTitle(resId);
    }

    /**
     * The first page runs on the thread pool executor; any exception while building or starting
     * the task is logged and shown in the loader text.
     */
    public void executeTask() {
        try {
            task = getTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e("entries", Log.getStackTraceString(e));
            showError();
        }
    }

    /**
     * Updates the listview adapter to cause list refresh if list data
     * changes
     */
    @Override
    public void refreshDataView() {
        // Does nothing until onCreate has set root.
        if (root != null) {
            updatePageTitle();

            if (oListAdapter != null)
                oListAdapter.notifyDataSetChanged();

            if (listView != null)
                listView.invalidateViews();
        }
    }

    /**
     * Only later pages with reset true get a toast; the first page is represented by the progress
     * loader instead.
     */
    @Override
    public void onQueryStart(boolean reset) {
        // The initial loading is kept separate from loading additional
        // products, the latter one shows toast notification

        if (currentPage > 0 && reset)
            Toast.makeText(root, root.getText(R.string.loading_products), Toast.LENGTH_LONG)
                    .show();
    }

    /**
     * Hides the progress bar and turns the loader text into an error message in the error color.
     */
    public void showError() {
        Resources r = root.getResources();
        // Needs productsLayout, so this only works once onCreateView has inflated it.
        productsLayout.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);
        TextView loadertext = (TextView) productsLayout
                .findViewById(R.id.loadertext);
        loadertext.setText(r.getText(R.string.error_perform_action));
        loadertext.setTextColor(r.getColor(R.color.errortext));
    }

    public CharSequence getViewTitle() {
        return root.getText(R.string.products);
    }

    protected void flurryProductDetailCall() {
        root.agent.logEvent("Products - Product Detail");
    }

    /**
     * Hook for subclass that wants to hide some temporarily hidden item in
     * listview
     *
     * @param position
     * @return
     */
    protected int customPositionCorrection(int position) {
        // Returning -1 makes onItemClick ignore the tap; any other value is used directly as an
        // index into products.
        return position;
    }

    /**
     * Return Fragment to use as detail page, override from subclass.
     *
     * @return
     */
    protected Fragment getDetailFragment() {
        // Uses a configured detail class when one is found, otherwise the default one; when
        // EXPANDABLE_MENU is enabled NewProductDetailFragment replaces both.
        Fragment fragment = AppConfig.getClassFragment("product.ProductDetailFragment");

        if (fragment == null) {
            fragment = new ProductDetailFragment();
        }

        if (AppConfig.getInstance().isFunctionEnabled(
                AppConfig.EXPANDABLE_MENU)) {
            fragment = new NewProductDetailFragment();
        }

        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

        // Items hidden by a subclass are skipped

        position = customPositionCorrection(position);
        if (position == -1) {
            return;
        }

        flurryProductDetailCall();

        Fragment fragment = getDetailFragment();

        Bundle args = new Bundle();
        // The corrected position indexes products, which is the same list the adapter was created
        // with.
        ProductItem item = products.get(position);

        // traditional products are identified by EAN,
        // user defined products by name
        if (!item.isUserItem()) {
            args.putString("ean", item.getEan());
        } else {
            args.putString("product_name", item.getName());
        }

        fragment.setArguments(args);
        root.pushFragment(fragment, "productdetail");
    }

    @Override
    public void onScroll(AbsListView v, int firstVisible, int visibleCount, int totalItem) {

        // Once nothing is left, reaching the end during a user scroll shows the toast once.
        // Otherwise reaching the end with no load running requests the next page, e.g.
        // firstVisible 14 plus visibleCount 10 reaches totalItem 24. The userScrolling check stops
        // scroll callbacks that occur while the list is idle from starting loads.
        if (noItemsLeft) {
            if (userScrolling
                    && ((firstVisible + visibleCount) >= totalItem)
                    && !noItemsLeftWarning) {

                Toast.makeText(root,
                        root.getText(R.string.no_more_products),
                        Toast.LENGTH_LONG).show();
                noItemsLeftWarning = true;
            }
        } else if (userScrolling && (firstVisible + visibleCount >= totalItem)
                && !inLoadingMore) {
            inLoadingMore = true;

            try {
                // currentPage is advanced before the request; if building the task throws,
                // inLoadingMore stays true and no further pages are requested.
                ProductListTask t = getMoreListTask(++currentPage);

                // A null task marks the list as finished without making a request.
                if (t != null)
                    t.execute();
                else {
                    inLoadingMore = false;
                    noItemsLeft = true;
                }

            } catch (Exception e) {
                Log.e("entries", "Exception in retrieving more entries");
                Log.e("entries", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView v, int scrollState) {
        // Touch scrolling and flinging both count as user scrolling; only the idle state clears
        // it.
        userScrolling = !(scrollState == SCROLL_STATE_IDLE);
    }

    @Override
    public void onQueryComplete(boolean success, List<ProductItem> products,
                                int num_products, int tot_products) {

        // A failed query or a null list shows the error text and leaves inLoadingMore true, so
        // scrolling then requests nothing more.
        if (success && products != null) {

            // The loader is hidden after every successful batch, but it only fades out for the
            // first page.
            productsLayout.findViewById(R.id.progressloader).setVisibility(View.GONE);
            if (currentPage == 0) {
                productsLayout.findViewById(R.id.progressloader).startAnimation(
                        root.getFadeOut());
            }

            // The first batch is kept by reference as the adapter's backing list, and later
            // batches are appended to it.
            if (currentPage == 0
                    && (this.products == null || this.products.size() == 0)) {
                // this is the first batch of products
                this.products = products;
                this.num_results = num_products;
                this.tot_results = tot_products;

                if (AppConfig.getInstance().isFunctionEnabled(
                        AppConfig.ALCOHOL_WARNING)) {
                    showAlcoholWarning(products);
                }
                updatePageTitle();

                oListAdapter = getProductsAdapter(this.products);
                oListAdapter.setImageLoader(imageLoader);
                oListAdapter.setShoppingCart(cart);
                oListAdapter.setListener(this);
                listView.setAdapter(oListAdapter);
                listView.setSelector(R.drawable.listview_selector);
                listView.setOnScrollListener(this);
            } else {
                // we got more products, add it to existing list
                this.products.addAll(products);
            }

            oListAdapter.notifyDataSetChanged();

            // For example, with 50 products in total the batches are 24, 24 and 2; the third batch
            // is shorter than a page, so paging ends.
            if (products.size() == 0
                    || (products.size() < PRODUCTS_PER_PAGE)
                    || (this.products.size() >= tot_products)) {
                noItemsLeft = true;
            }

            inLoadingMore = false;

        } else {
            showError();
        }
    }

    /**
     * Looked up by showAlcoholWarning; showAlcoholText depends on that lookup having run.
     */
    private View warning;

    /**
     * This method shows alcohol warning to user if product contains alcohol
     *
     * @param listOfProducts
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void showAlcoholWarning(List<ProductItem> listOfProducts) {
        /*for alcohol warning we should have different instance of
                    Alcohol warning banner class for different context*/
        AlcoholWarning warningObj = null;
        // Uses a configured subclass when one can be loaded, built through its
        // (MasterFragmentActivity, View) constructor, and otherwise the default class; any
        // exception is printed and leaves the banner unchanged.
        Class targetClass = AppConfig.loadDynamicClass("categories.AlcoholWarning");

        Class[] cArg = new Class[2];
        cArg[0] = MasterFragmentActivity.class;
        cArg[1] = View.class;

        try {
            if (targetClass != null)
                warningObj = (AlcoholWarning) targetClass.getDeclaredConstructor(cArg).newInstance(root, productsLayout);
            else
                warningObj = new AlcoholWarning(root, productsLayout);

            warning = productsLayout.findViewById(R.id.alcohol_warning);
            // Shows the banner at the first product with alcohol and stops; each product without
            // alcohol before it hides the banner. For an empty list the size check below hides it.
            for (ProductItem ob : listOfProducts) {
                if (ob.getContainsAlcohol()) {
                    warningObj.showAlcoholText();
                    break;

                } else
                    warning.setVisibility(View.GONE);
            }

            if (listOfProducts.size() < 1)
                warning.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * warning is null until showAlcoholWarning has run.
     */
    protected void showAlcoholText() {
        warning.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the layout changer icons according to view.
     *
     * @param gridView
     */
    protected void updateLayoutChangerIcons(boolean gridView) {
        // Shows the icon of the other layout: the list icon in grid view, the grid icon in list
        // view.
        if (gridView) {
            changeIcon.setImageResource(R.drawable.list_icon);

        } else {
            changeIcon.setImageResource(R.drawable.grid_icon);

        }
    }

    public void setController(CategoryPagerAdapter adapter) {
        pAdapter = adapter;
    }

    protected String getFunction() {
        return "/api/entry/suggestions";
    }

    /**
     * Also passes the cart to an adapter that already exists; a new adapter receives it in
     * onQueryComplete.
     */
    public void setCart(Cart cart) {
        this.cart = cart;
        if (oListAdapter != null)
            oListAdapter.setShoppingCart(cart);
    }

    @Override
    public void onCartUpdated() {
        // Cart changes refresh the pager when setController has provided one.
        if (pAdapter != null) {
            pAdapter.refresh();
        }
    }

    @Override
    public void onDestroy() {
        // Only the latest task is cancelled; passing false does not interrupt a background call
        // that is already running.
        if (task != null) {
            task.cancel(false);
        }
        clean();
        super.onDestroy();
    }

    protected String getFlurryContext() {
        return "";
    }

    /**
     * Return adapter instance
     *
     * @param products
     * @return
     */
    protected ProductsAdapter getProductsAdapter(List<ProductItem> products) {
        return new ProductsAdapter(root, R.layout.product_list_item,
                products, getFlurryContext());
    }

    @Override
    public void clean() {
        // Lets the image loader release its resources when the fragment is destroyed.
        if (imageLoader != null) {
            imageLoader.clean();
        }
    }
}
