/*
 * Extends the product category list with a synthetic "recommended" group placed first, and routes
 * clicks on that group to an offers screen instead of a normal category. The two overrides share
 * the reserved id "-5001".
 */
package foodie.mock.foodie4mock.categories;

import android.app.Fragment;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.ProductGroup;

import java.util.ArrayList;

public class CategoriesWithOffersFragment extends ProductCategoriesFragment
{
	@Override
	protected ArrayList<ProductGroup> addCustomCategories(ArrayList<ProductGroup> pgList) {
		String recommendedName = root.getResources().getString(R.string.products_recommended);
		ProductGroup pg = new ProductGroup(recommendedName, "-5001", false);
		// Index 0 puts the synthetic group above all real categories.
		pgList.add(0, pg);
		return pgList;
	}
	
	@Override
	protected boolean customGroupClick(String id) {
		if (id.contentEquals("-5001")) {
			Fragment offersFragment = new OfferCategoriesFragment();
			// A configured campaign fragment, when AppConfig provides one, replaces the plain
			// offers fragment.
			if (AppConfig.getClassFragment("categories.OfferCategoriesWithCampaignFragment") != null)
				offersFragment = AppConfig.getClassFragment("categories.OfferCategoriesWithCampaignFragment");
			// The offers screen receives the same arguments this list was created with.
			offersFragment.setArguments(getArguments());
			root.pushFragment(offersFragment, "offers");
			return true;
		}
		// Any other id is not handled here.
		return false;
	}

}
