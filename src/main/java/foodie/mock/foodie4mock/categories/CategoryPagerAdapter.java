/*
 * Supplies the pages of the products pager from a fixed list built in init: categories, home
 * shelf, a fourth page (recommended products by default) and favorites. Two hooks let subclasses
 * insert more pages. All pages share one argument Bundle. The adapter is set as controller on the
 * product pages, and refresh, setCart and cleanFragmentAdapters fan out to whichever pages support
 * them. init must run before the lists hold any page, and PAGE_COUNT must match the number of
 * pages added.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.Cart;
import foodie.util.DataViewContainer;

import java.util.ArrayList;
import java.util.List;

public class CategoryPagerAdapter extends FragmentStatePagerAdapter {
    protected MasterFragmentActivity root;
    protected Fragment fragment;
    /**
     * Must equal the number of fragments init adds, since getItem and getPageTitle index the lists
     * by position.
     */
    protected int PAGE_COUNT = 4;
    protected ViewPager pager;
    protected List<Fragment> m_fragments = null;
    protected List<CharSequence> m_titles = null;
    protected Bundle args;

	public CategoryPagerAdapter(Activity activity, Fragment parent, ViewPager pagerContainer) {
		super(activity.getFragmentManager());
		root = (MasterFragmentActivity)activity;
		pager = pagerContainer;
		// Runs inside this constructor before the lists are sized, so an override must not depend
		// on subclass fields.
		setPageCount();
		m_fragments = new ArrayList<Fragment>(PAGE_COUNT);
		m_titles = new ArrayList<CharSequence>(PAGE_COUNT);
	}

    protected void setPageCount() {
        /* override to change page count */
    }

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	public void init() {
		args = new Bundle();
		// This single Bundle becomes every page's arguments, so a key a page adds to its arguments
		// is seen by all pages.
		args.putString("entry_type", "PT,KT");
		
		fragment = null;
        if(AppConfig.getInstance().isFunctionEnabled(AppConfig.CATEGORISED_OFFERS)) {
            try {
                fragment = new CategoriesWithOffersFragment();
            } catch (Exception e) {
                // A failure constructing the offers-aware categories page falls back to the plain
                // one.
                fragment = new ProductCategoriesFragment();
            }
        }
        else{
            fragment = new ProductCategoriesFragment();
        }
        ((BaseFoodieFragment)fragment).useActionBar(false);
		fragment.setArguments(args);
		m_fragments.add(fragment);
		m_titles.add(root.getText(R.string.products_categories));
		
		fragment = new HomeShelfFragment();
		((BaseFoodieFragment)fragment).useActionBar(false);
		fragment.setArguments(args);
		m_fragments.add(fragment);
		m_titles.add(root.getText(R.string.products_homeshelf));

        // Inserted between home shelf and favorites, so favorites stays at index 3 by default.
        loadFourthFragment();

		fragment = new FavoriteProductsFragment();
		((BaseFoodieFragment)fragment).useActionBar(false);
		fragment.setArguments(args);
		m_fragments.add(fragment);
		m_titles.add(root.getText(R.string.products_favorites));

        // Adds nothing by default; a subclass adding a page here must raise PAGE_COUNT.
        loadPreviousOrdersFragment();

		// give this adapter to the product views as their controller
		for (Fragment f : m_fragments) {
			if (f instanceof ProductsFragment)
				((ProductsFragment) f).setController(this);
		}
		// store this adapter in the activity
		root.setCategoryPagerAdapter(this);
	}
	
	public void loadPreviousOrdersFragment() {
		/* dummy method for following implementations */
	}

    protected void loadFourthFragment(){
        fragment = new ProductAdsFragment();
        ((BaseFoodieFragment)fragment).useActionBar(false);
        fragment.setArguments(args);
        m_fragments.add(fragment);
        m_titles.add(root.getText(R.string.products_recommended));
    }

	public void refresh() {
		for (Fragment f : m_fragments) {
			if (f instanceof DataViewContainer)
				((DataViewContainer) f).refreshDataView();
		}
	}

	public void setCart(Cart cart) {
		for (Fragment f : m_fragments) {
			if (f instanceof ProductsFragment)
				((ProductsFragment) f).setCart(cart);
		}
	}
	
	public void changeTitle(int pagerIndex, String title) {
		m_titles.set(pagerIndex, title);
	}
	
	// Move the pager to another tab
	public void changeTab(int pagerIndex) {
		pager.setCurrentItem(pagerIndex);
	}
	
	@Override
	public Fragment getItem(int position) {
		// The same stored instance is returned for a position every time, so a page keeps its
		// state and controller.
		return m_fragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return m_titles.get(position);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}
	
	public void cleanFragmentAdapters() {
		for (Fragment f : m_fragments) {
			// A fragment that is a ProductsFragment takes the first branch only.
			if (f instanceof ProductsFragment)
				((ProductsFragment) f).clean();
			else if (f instanceof ProductCategoriesFragment)
				((ProductCategoriesFragment) f).clean();
		}
	}
}
