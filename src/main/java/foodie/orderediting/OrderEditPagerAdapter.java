/*
 * Supplies the four order-editing tabs (cart, categories, home shelf, favourites) to a ViewPager.
 * init() fills two parallel lists, fragments and titles, at matching indices, and getItem and
 * getPageTitle simply index into them, so init must have run before a page or title is asked for.
 * getCount reports the constant PAGE_COUNT rather than the list size. refreshCartUiCall depends on
 * the fixed order 0 to 3 to cast each slot back to its concrete type.
 */
package foodie.orderediting;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class OrderEditPagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * Must equal the number of pages init adds, since getCount returns this value while getItem
	 * reads the list.
	 */
	final int PAGE_COUNT = 4;
	
	private List<Fragment> mfragments = new ArrayList<Fragment>();
	private List<CharSequence> mtitles = new ArrayList<CharSequence>(PAGE_COUNT);

	MasterFragmentActivity root;
	public OrderEditPagerAdapter(MasterFragmentActivity root) {
		super(root.getFragmentManager());
		this.root = root;
	}


	public void init(){
		//cart fragment
		Bundle args = new Bundle();
        // One shared Bundle is attached to the three product pages; the cart page gets no
        // arguments.
        args.putString("entry_type", "PT,KT");
        
		Fragment f = new OrderEditCartFragment();
		((BaseFoodieFragment)f).useActionBar(false);
		this.mfragments.add(f);
		this.mtitles.add(root.getString(R.string.shopping_list));

        f = new OrderEditProductCategoriesFragment();
		((BaseFoodieFragment)f).useActionBar(false);
		f.setArguments(args);
		this.mfragments.add(f);
		this.mtitles.add(root.getText(R.string.products_categories));

		f = new OrderEditHomeShelfFragment();
        ((BaseFoodieFragment)f).useActionBar(false);
	    	f.setArguments(args);
        this.mfragments.add(f);
        this.mtitles.add(root.getText(R.string.products_homeshelf));

        f = new OrderEditFavoriteProductsFragment();
        ((BaseFoodieFragment)f).useActionBar(false);
	    	f.setArguments(args);
		this.mfragments.add(f);
        this.mtitles.add(root.getText(R.string.products_favorites));

	}
	
	
	
    @Override
    public Fragment getItem(int pos) {
        return mfragments.get(pos);
    }
 
    @Override
    public CharSequence getPageTitle(int pos) {
        return mtitles.get(pos);
    }
 
    @Override
    public int getCount() {
        return this.PAGE_COUNT;
    }

    /**
     * Refreshes the cart page's UI and data first, then each product page, so the amounts shown in
     * the lists follow the cart; reordering the pages in init would break these index-based casts.
     */
    public void refreshCartUiCall() {
    	((OrderEditCartFragment)mfragments.get(0)).refreshCartUi();
    	((OrderEditCartFragment)mfragments.get(0)).refreshCart();
        ((OrderEditProductCategoriesFragment) mfragments.get(1)).refreshDataView();
        ((OrderEditHomeShelfFragment) mfragments.get(2)).refreshDataView();
        ((OrderEditFavoriteProductsFragment) mfragments.get(3)).refreshDataView();
    }
}
