/*
 * Shows a list of stores, by default the user's favourites with the selected store pinned first.
 * Tapping a row opens the store's detail page, and tapping the tenant header opens the tenant
 * picker. onCreateView builds the view once and calls refreshData, whose task from getTask reports
 * to onQueryFinish; that reorders storeArray and calls getStoreTimes. The opening-times request
 * merges times into the same storeArray, and only then is the StoreRowAdapter created, so rows
 * appear after both requests succeed. A failure in either request replaces the loader text with an
 * error, and onDestroy cancels both tasks and frees image resources.
 */
package foodie.mock.foodie4mock.stores;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.core.onboarding.TenantSelectionFragment;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.store.NewStoreFragment;
import foodie.mock.foodie4mock.store.StoreFragment;
import foodie.util.DataViewContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StoreListFragment extends StoreSearchBaseFragment implements AdapterView.OnItemClickListener,
        StoreListListener, DataViewContainer, ImageLoader.ImageLoaderListener {

    protected ListView listView;
    protected View progress_loader;
    protected TextView loader_text;
    ProgressDialog progress;
    protected MasterFragmentActivity root;
    /**
     * Replaced on every refreshData and kept so onDestroy can cancel it.
     */
    protected StoreListTask storesTask;
    StoreOpeningTimesTask storeOpenTask;
    protected User mUser;
    /**
     * The list the adapter shows; onItemClick indexes into it directly.
     */
    protected List<StoreItem> storeArray;
    protected StoreRowAdapter oAdapter = null;
    protected View mainView = null;
    /**
     * When true, onQueryFinish moves the user's selected store to index 0.
     */
    protected boolean include_selected_store = false;
    /**
     * Pixel size of the gray placeholder that the image loader shows while a store image loads.
     */
    protected int IMAGE_HEIGHT = 128;
    protected int IMAGE_WIDTH = 96;
    protected ImageLoader imageLoader = null;

    /**
     * Called at the end of every data refresh. In case of a custom view,
     * subclasses must re-implement this method.
     */
    public void setCustomView() {
    }

    /**
     * Shows an error in the loader area when refreshing the view fails.
     */
    public void showErrorMessage() {
        // Resources are read before the null check, so root must already be set by onCreate.
        Resources resources = root.getResources();

        // Before onCreateView has built the view there is nothing to update.
        if (mainView == null)
            return;

        View progress = mainView.findViewById(R.id.progressloaderbar);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }

        TextView tv = (TextView) mainView.findViewById(R.id.loadertext);
        if (tv != null) {
            tv.setText(resources.getText(R.string.error_perform_action));
            tv.setTextColor(resources.getColor(R.color.errortext));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = ((MasterFragmentActivity)getActivity());
        setHasOptionsMenu(useActionbar);
        // The loader needs root's resources and memory cache, so it is created after root is
        // assigned.
        initImageLoader();
    }

    protected void initImageLoader() {
        ShapeDrawable loader = new ShapeDrawable();
        loader.setIntrinsicHeight(IMAGE_HEIGHT);
        loader.setIntrinsicWidth(IMAGE_WIDTH);
        loader.getPaint().setColor(root.getResources().getColor(R.color.light_gray));
        imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
        imageLoader.setLoaderDrawable(loader);
        imageLoader.setAnimationResource(R.anim.fadein);
    }

    /**
     * Builds the task through getTask, which subclasses can replace, and starts it; a failure
     * while building it shows the error text at once.
     */
    public void refreshData() {
        try {
            storesTask = getTask();
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // queueing behind them.
            if (storesTask != null)
                storesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            showErrorMessage();
            Log.e("user", Log.getStackTraceString(e));
        }
        // Runs whether or not the task started, and before its result arrives.
        setCustomView();
    }

    /**
     * Saved in onCreateView for initHeaderView, which inflates the header into the same parent.
     */
    LayoutInflater inflater;
    ViewGroup group;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group,
                             Bundle saved) {
        // The user is read on every view creation, but the view and its first fetch happen only
        // once; a later call returns the cached mainView without fetching again.
        mUser = root.getCurrentUser();
        if (mainView == null) {
            this.inflater = inflater;
            this.group = group;
            mainView = inflater.inflate(getLayoutResource(), group, false);
            initViews();
            refreshData();
        }
        return mainView;
    }

    private View header;
    TextView tenantCircle;

    protected void initHeaderView() {
        // The inflater is set only in onCreateView, so the header exists only when multi-tenant is
        // on and the view was built there.
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT) && inflater != null) {
            header = inflater.inflate(R.layout.store_tenant_header, group, false);
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            tenantCircle = (TextView) header.findViewById(R.id.tenant_circle);

            int tid = root.getAppPreferences().getInt("tenant_id", -1);
            // A tenant id of -1 means none is chosen, shown as "All stores".
            if (tid == -1) {
                tenantCircle.setBackgroundDrawable(root.getResources().getDrawable(R.drawable.black_trans_circle));
                tenantCircle.setText("All stores");
            } else {
                tenantCircle.setText("");
                String logoid = "tenant_logo_" + tid;
                Resources res = root.getResources();
                try {
                    // For tenant 5 this looks up a raw resource named "tenant_logo_5"; when none
                    // exists, getIdentifier returns 0 and getDrawable throws, which leads to the
                    // name fallback.
                    Drawable logodrawable = res.getDrawable(res.getIdentifier(logoid, "raw", root.getPackageName()));
                    tenantCircle.setBackgroundDrawable(logodrawable);
                } catch (Exception e) {
                    tenantCircle.setBackgroundDrawable(root.getResources().getDrawable(R.drawable.black_trans_circle));
                    // The fallback shows the matching tenant's name from root.tenantList on a
                    // plain circle, or no text if no id matches.
                    for (int i = 0; i < root.tenantList.size(); i++) {
                        if (tid == root.tenantList.get(i).getId()) {
                            tenantCircle.setText(root.tenantList.get(i).getName());
                            break;
                        }
                    }
                }
            }
            // The header is added here, before getStoreTimes sets an adapter, as older ListView
            // versions require.
            listView.addHeaderView(header);
        }
    }

    protected void refreshHeader() {
        // Repeats the header logic of initHeaderView for an existing header; tenantCircle is
        // non-null only when that header was built.
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT) && tenantCircle != null) {
            int tid = root.getAppPreferences().getInt("tenant_id", -1);
            if (tid == -1) {
                tenantCircle.setBackgroundDrawable(root.getResources().getDrawable(R.drawable.black_trans_circle));
                tenantCircle.setText("All stores");
            } else {
                tenantCircle.setText("");
                String logoid = "tenant_logo_" + tid;
                Resources res = root.getResources();
                try {
                    Drawable logodrawable = res.getDrawable(res.getIdentifier(logoid, "raw", root.getPackageName()));
                    tenantCircle.setBackgroundDrawable(logodrawable);
                } catch (Exception e) {
                    tenantCircle.setBackgroundDrawable(root.getResources().getDrawable(R.drawable.black_trans_circle));
                    for (int i = 0; i < root.tenantList.size(); i++) {
                        if (tid == root.tenantList.get(i).getId()) {
                            tenantCircle.setText(root.tenantList.get(i).getName());
                            break;
                        }
                    }
                }
            }
        }
    }

    protected void initViews() {
        listView = (ListView) mainView.findViewById(R.id.stores_list);
        listView.setOnItemClickListener(this);
        listView.setSelector(R.drawable.listview_selector);
        initHeaderView();

        progress_loader = mainView.findViewById(R.id.progressloader);
        // The loader text lives inside the progress loader view, which onQueryStart shows and the
        // opening-times callback hides.
        loader_text = (TextView) progress_loader.findViewById(R.id.loadertext);
        loader_text.setText(R.string.loading_stores);
    }

    protected int getLayoutResource() {
        return R.layout.stores_list;
    }

    protected int getStoreRowLayoutResource() {
        return R.layout.store_row;
    }

    /**
     * Redraws with current data and also updates the tab color of the pager fragment tagged
     * "stores", if that fragment is present.
     */
    public void invalidateViews() {
        refreshHeader();
        if (oAdapter != null) {
            oAdapter.notifyDataSetChanged();
        }

        if (listView != null) {
            listView.invalidateViews();
        }
        Fragment f = root.getFragmentManager().findFragmentByTag("stores");
        if (f != null && f instanceof StoreListPagerFragment) {
            ((StoreListPagerFragment)f).updateTabColor();
        }
    }

    public void refreshDataView()
    {
        // The fetch is asynchronous, so invalidateViews redraws the old data at once, and the new
        // data is drawn when both requests finish.
        refreshData();
        invalidateViews();
    }

    public StoreListTask getTask() throws Exception
    {
        Bundle params = new Bundle();
        int tenant_id;
        // Set on every call, so this default task always pins the selected store at the top.
        include_selected_store = true;
        // A stored tenant id narrows the query to that tenant.
        tenant_id = root.getSharedPreferences("FoodieApp", Context.MODE_PRIVATE).getInt("tenant_id",-1);
        if (tenant_id != -1)
            params.putInt("tenant_ids", tenant_id);
        else
            params.putBoolean("list_all", true);
        params.putString("assortment_groups", "all");
        params.putBoolean("list_all", true);
        // The user is passed so the task can also store the fetched favourites on it.
        return new FavoriteStoresTask(root, mUser, params, this);
    }

    @Override
    public void onQueryStart(boolean start) {
        // The loader is shown for both true and false; it is hidden only by the opening-times
        // callback.
        progress_loader.setVisibility(View.VISIBLE);
    }

    public void onQueryFinish(boolean success, List<StoreItem> storeItems) {
        if (success) {
            // storeArray is the list the task passed in, so the moves below change that list in
            // place.
            storeArray = storeItems;

            // This empty-list notice, which also drops the tenant header, can appear only when a
            // subclass's task leaves include_selected_store false.
            if (storeArray.size() < 1 && !include_selected_store) {

                progress_loader.setVisibility(View.GONE);

                mainView.findViewById(R.id.stores_notice).setVisibility(View.VISIBLE);
                mainView.findViewById(R.id.stores_notice).startAnimation(root.getFadeIn());
                listView.removeHeaderView(header);
            }

            StoreItem selected_store = root.getCurrentUser().getSelectedStore();
            if (include_selected_store) {
                // If the selected store is among the results, it is removed and marked favourite;
                // either way it is then inserted at index 0, so favourites [A, S, B] with S
                // selected become [S, A, B].
                Iterator<StoreItem> iter = storeArray.iterator();
                while (iter.hasNext()) {
                    StoreItem store = iter.next();
                    if (selected_store.getGuid().equals(store.getGuid())) {
                        storeArray.remove(store);
                        selected_store.setFavorite(true);
                        // Leaving the loop right after remove keeps the iterator from advancing
                        // over the changed list.
                        break;
                    }
                }
                storeArray.add(0, selected_store);
            } else {
                if (storeItems.size() == 0 && !AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)) {
                    progress_loader.setVisibility(View.GONE);
                    mainView.findViewById(R.id.stores_notice).setVisibility(View.VISIBLE);
                    mainView.findViewById(R.id.stores_notice).startAnimation(root.getFadeIn());
                } else {
                    mainView.findViewById(R.id.stores_notice).setVisibility(View.GONE);
                }
            }

            // Opening times are fetched for the reordered list, and the adapter is created only
            // when they arrive.
            getStoreTimes();
            invalidateViews();
        } else {
            showErrorMessage();
        }
    }

    protected void getStoreTimes() {
        // The request sends every listed guid joined by commas, for example "a,b,c" for three
        // stores.
        List<String> storeGuids = new ArrayList<String>(storeArray.size());
        Bundle params = new Bundle();
        String func = "/api/store/opening_times";

        for (StoreItem store : storeArray) {
            storeGuids.add(store.getGuid());
        }
        params.putString("guid", Util.arrayJoin(",", storeGuids));

        try {
            StoreOpeningTimesTask task = new StoreOpeningTimesTask(root, func, params, new StoreOpeningTimesListener() {
                @Override
                public void onQueryStart(boolean start) {
                    progress_loader.setVisibility(View.VISIBLE);
                    // False comes with a null result, which never reaches onOpeningTimesFinish.
                    if (!start)
                        showErrorMessage();
                }

                @Override
                public void onOpeningTimesFinish(boolean success, List<StoreItem> openingTimeStores) {
                    // If this call fails, no adapter is set and an error is shown instead.
                    if (success && openingTimeStores != null) {
                        //add opening times to existing stores
                        for (StoreItem openingTimeStore : openingTimeStores) {
                            // Each returned store is matched by guid against every listed store,
                            // and its times are added to the listed store object that the adapter
                            // will show.
                            for (StoreItem store : storeArray) {
                                if (store.getGuid().equals(openingTimeStore.getGuid())) {
                                    List<StoreItem.OpenTime> times = openingTimeStore.getOpenTimes();
                                    for (StoreItem.OpenTime time : times) {
                                        store.addOpenTime(time);
                                    }
                                }
                            }
                        }

                        // The loader fades out only if it is still shown, so a later finish does
                        // not replay the animation.
                        if (progress_loader.getVisibility() != View.GONE) {
                            progress_loader.setVisibility(View.GONE);
                            progress_loader.startAnimation(root.getFadeOut());
                        }

                        // A new adapter is built on each successful fetch, over the same
                        // storeArray.
                        oAdapter = new StoreRowAdapter(root,
                                getStoreRowLayoutResource(), storeArray);

                        oAdapter.setImageLoader(imageLoader);

                        listView.setAdapter(oAdapter);

                        executeFinishCallback();
                    } else {
                        showErrorMessage();
                    }
                }
            });
            // Kept so onDestroy can cancel it; unlike the list task, it runs on AsyncTask's
            // default serial executor.
            storeOpenTask = task;
            task.execute();

        } catch (Exception e) {
            Log.e("stores", Log.getStackTraceString(e));
            showErrorMessage();
        }
    }

    /**
     * Empty hook, run after the adapter is set in the opening-times callback; subclasses can
     * override it.
     */
    public void executeFinishCallback() {

    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Header rows shift positions, so with the tenant header a tap at position 3 selects
        // storeArray index 2, and position 0 gives -1.
        int i = position - listView.getHeaderViewsCount();
        if (listView.getHeaderViewsCount() == 1 && i == -1) {
            TenantSelectionFragment f = new TenantSelectionFragment();
            Bundle args = new Bundle();
            args.putBoolean("white", true);
            f.setArguments(args);
            root.pushFragment(f, "tenant_selection");
            return;
        }

        // The index maps straight into storeArray, which is in the same order as the adapter's
        // rows.
        StoreItem store = storeArray.get(i);

        Fragment f = null;
        Bundle args = new Bundle();

        // AppConfig may supply a configured fragment class for the detail page; the built-in
        // fragment is used when it returns null.
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.STORE_DETAILS_NEW_LAYOUT)) {
            f = AppConfig.getClassFragment("store.NewStoreFragment");
            if (f == null) {
                f = new NewStoreFragment();
            }
        } else {
            f = AppConfig.getClassFragment("store.StoreFragment");
            if (f == null) {
                f = new StoreFragment();
            }
        }

        // The detail fragment receives only the store's guid through its arguments.
        args.putString("guid", store.getGuid());
        f.setArguments(args);

        root.agent.logEvent("Store list - Store card opened name - ", store.getName());
        root.pushFragment(f, "storedetails");
    }

    @Override
    public void onDestroy() {
        // cancel(false) lets running background work finish, but AsyncTask then skips
        // onPostExecute, so listener callbacks do not reach the destroyed views.
        if (storesTask != null) {
            storesTask.cancel(false);
        }
        if (storeOpenTask != null) {
            storeOpenTask.cancel(false);
        }
        if (oAdapter != null) {
            // The adapter is told to stop its location listener before the fragment goes away.
            oAdapter.stopLocationListener();
        }
        cleanAdapters();
        super.onDestroy();
    }

    /**
     * Frees the image loader's resources through clean.
     */
    public void cleanAdapters() {
        clean();

    }

    @Override
    public void clean() {
        if (imageLoader != null) {
            imageLoader.clean();
        }
    }
}
