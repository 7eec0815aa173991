/*
 * Extends ProductCategoryAdapter to show an icon next to category titles that match certain
 * localized strings. addCustomView compares the row title, ignoring case, against five string
 * resources and sets the background drawable of the row's cat_image view.
 */
package foodie.mock.foodie4mock.categories;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.ProductGroup;

import java.util.ArrayList;

public class ProductsCategoryWithOffersAdapter extends ProductCategoryAdapter {

	public ProductsCategoryWithOffersAdapter(MasterFragmentActivity context,
			ArrayList<ProductGroup> catList) {
		super(context, catList);	
	}
	
	@Override
	protected View addCustomView(int groupPosition, boolean isLastChild,
			View convertView, ViewGroup parent, String titleStr) {
		//TODO move to constants to avoid reading XML
		String offers = activity.getResources().getString(R.string.products_recommended);
		String personal = activity.getResources().getString(R.string.featured_deals);
		String featured = activity.getResources().getString(R.string.deals_for_you);
		String homeshelf = activity.getResources().getString(R.string.products_homeshelf);
		String favorites = activity.getResources().getString(R.string.products_favorites);
		// Assumes convertView is non-null and contains cat_image.
		ImageView img = (ImageView) convertView.findViewById(R.id.cat_image);
		// Rows are recycled, so any icon from the previous title is cleared first; without this,
		// unrelated titles would keep old icons.
		img.setBackgroundResource(0);  //reset all needed changes (required for reused views!)
		img.setImageBitmap(null);
		// The three deal-related titles share the offers icon. The checks are independent ifs, so
		// when two resource strings are equal the later matching icon wins.
		if (titleStr.equalsIgnoreCase(offers) || 
			titleStr.equalsIgnoreCase(personal) ||
			titleStr.equalsIgnoreCase(featured)) 
		{
			img.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_offers));
		}
		if (titleStr.equalsIgnoreCase(favorites)){
			img.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.favorites_icon));
		}
		if (titleStr.equalsIgnoreCase(homeshelf)){
			img.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.suggestions_icon));
		}		
		return convertView;
	}
	
	
}
