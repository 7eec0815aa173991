/*
 * Host screen for order editing: it locks the navigation drawer, builds a tabbed ViewPager over
 * OrderEditPagerAdapter, and owns the action-bar title and the edit menu with product search. The
 * layout is inflated once and kept in layout, so later onCreateView calls reuse the same pager,
 * adapter and pages. Child pages report changes through fragmentCallback, which asks the adapter
 * to refresh the cart and every tab. Search submission and the save item behave as on the
 * individual order-edit pages.
 */
package foodie.orderediting;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.categories.ProductSearchBaseFragment;
import foodie.mock.foodie4mock.categories.ProductSearchSuggestor;
import foodie.mock.foodie4mock.categories.ProductsSuggestionProvider;
import foodie.mock.foodie4mock.models.ProductItem;

public class OrderEditPagerFragment extends ProductSearchBaseFragment {

    /**
     * Public tag string for this screen.
     */
    public static String TAG = "order_edit";

    OrderEditPagerAdapter adapter;
    // ViewPager handles paging for the sections
    private ViewPager pager;
    private PagerTabStrip pagerTab;
    private View layout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        useActionbar = true;
        // setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);


      //lock the drawer
        root.lockDrawer(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and wires the pager; later calls return the cached view
        // unchanged.
        if(layout ==null){
            layout = inflater.inflate(R.layout.profile_page, container, false);

             //ViewPage and indicator
            adapter = new OrderEditPagerAdapter(root);

            pager = (ViewPager) layout.findViewById(R.id.profile_pager);
            pagerTab = (PagerTabStrip) layout.findViewById(R.id.pager_tab_strip);

            pagerTab.setDrawFullUnderline(true);
            // The strip colour comes from the app config, with 0 as the "not set" fallback; a
            // stored "primary_color" preference is tried only when the config gives 0. For example
            // a preference of "#FF0000" parses to 0xFFFF0000, which is non-zero and gets applied.
            // If both give 0, the strip keeps its layout background.
            int color = AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, 0, root);
            if (color == 0) {
                // The contains check means the "0" default is never parsed; a stored value
                // Color.parseColor cannot read makes it throw IllegalArgumentException.
                if (root.getAppPreferences().contains("primary_color")) {
                    color = Color.parseColor(root.getAppPreferences().getString("primary_color", "0"));
                }
            }
            if (color != 0) {
                pagerTab.setBackgroundDrawable(new ColorDrawable(color));
            }

            // With four pages the limit is 3, so every tab stays alive beside the visible one
            // instead of being destroyed on swipes.
            pager.setOffscreenPageLimit(adapter.getCount() - 1);
            pager.setAdapter(adapter);
            pager.setCurrentItem(0);

            adapter.init();
        }
        return layout;
    }


    @Override
    public void fragmentCallback(Object data) {
        //refresh the cart and notify the pages
        adapter.refreshCartUiCall();
    }


    @Override
    public void onResume() {

        super.onResume();

        // The title is set again on every resume because the pages reached from here replace it;
        // invalidating the menu makes onCreateOptionsMenu rebuild this screen's items.
        this.root.getActionBar().setTitle(R.string.order_editing);
        root.invalidateOptionsMenu();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items contributed by child fragments before cart_menu_edit is
        // inflated.
        menu.clear();
        // add search option to action bar
        inflater.inflate(R.menu.cart_menu_edit, menu);

        menuSearch = menu.findItem(R.id.search);
        searchView = (SearchView) menuSearch.getActionView();
        searchView.setQueryHint(root.getText(R.string.products_search_hint));

        //change search keyboard color
        setSearchColor(menuSearch, root, menu);

        //collapse
        this.setBarResetOnFocus(menuSearch, root, menu);

        //expand
        this.expandSearchBar(menuSearch, root, menu);

        //populate suggestionProvider
        ProductItem.ProductType[] types = new ProductItem.ProductType[2];
        // Suggestions are limited to the two product types the pages are built for.
        types[0] = ProductItem.ProductType.PT_PRODUCT;
        types[1] = ProductItem.ProductType.KT_PRODUCT;

        ProductsSuggestionProvider provider = new ProductsSuggestionProvider(root, types);
        // The suggestor needs the searchView assigned above, so it is created after the action
        // view is fetched and initialised last.
        suggestor = new ProductSearchSuggestor(root, searchView, this, provider, false);
        suggestor.init();
    }

    @Override
    public void onSearchSubmit(String query) {
        // The search field is closed and the keyboard released before the results fragment is
        // pushed over this screen.
        this.menuSearch.collapseActionView();
        this.searchView.clearFocus();
        root.agent.logEvent("Search - Searched product - ");
        Fragment f = new OrderEditSearchProductsFragment();
        Bundle b = new Bundle();
        // The query is passed to the results page under the "searchQuery" key.
        b.putString("searchQuery", query);
        f.setArguments(b);
        root.pushFragment(f, "searchproducts");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Save ends editing by triggering the activity's back handling and reports the item as
            // handled.
            case R.id.cart_save_edit:
                // finish editing
                root.onBackPressed();
                result = true;
                break;
            default:
                // Other items rebuild the menu and fall through to the inherited handler, whose
                // return value is used.
                root.invalidateOptionsMenu();
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
