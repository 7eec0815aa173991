/*
 * Pager adapter that shows products as offer cards, each taking 40% of the pager width. objectList
 * is typed as Object, but instantiateItem casts every element to ProductItem, so any other element
 * throws ClassCastException when its page is built. A page shows name, decoded subname,
 * highlighted price, quantity and unit price plus a 130x130 image. Tapping it pushes a product
 * detail fragment with the product's ean, id and recipe guid, choosing NewProductDetailFragment
 * when the EXPANDABLE_MENU function is enabled and ProductDetailFragment otherwise.
 */
package foodie.mock.foodie4mock.home;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.product.NewProductDetailFragment;
import foodie.mock.foodie4mock.product.ProductDetailFragment;

import java.util.List;
import java.util.Locale;

public class HomeOfferViewAdapter extends PagerAdapter {

	protected Locale locale;
	protected MasterFragmentActivity root;
	/**
	 * Stored as the caller's list reference; the pager reads its size and items directly.
	 */
	protected List<Object> objectList;
	protected ImageLoader imageLoader = null;

	public HomeOfferViewAdapter(Activity act, List<Object> productList) {
		super();
		this.root = (MasterFragmentActivity) act;
		this.objectList = productList;
		this.locale = AppConfig.getInstance().getLocale();
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		// A null list gives zero pages instead of failing.
		return objectList != null ? objectList.size() : 0;
	}

	public Object getItem(int pos) {
		return pos;
	}

	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public float getPageWidth(int position) {
		// At 40% width about two and a half cards fit on screen at once.
		return (0.4f);

	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int pos) {

		View page = root.getLayoutInflater().inflate(R.layout.home_offer, collection, false);
		final ProductItem product = (ProductItem) objectList.get(pos);

		TextView tv_name = (TextView) page.findViewById(R.id.offers_desc);
		TextView tv_subname = (TextView) page.findViewById(R.id.product_subname);
		page.findViewById(R.id.not_offered_container);
 
		TextView tv_price = (TextView) page.findViewById(R.id.product_price);
		TextView tv_deposit = (TextView) page.findViewById(R.id.product_deposit);
		TextView tv_quantity = (TextView) page.findViewById(R.id.product_quantity);
		ImageView iconImage = (ImageView) page.findViewById(R.id.loyalty_icon);

		TextView tv_unitQuantity = (TextView) page.findViewById(R.id.product_unit_quantity);

		ImageView img = (ImageView) page.findViewById(R.id.offer_img);

		if (imageLoader != null) {
			// Requests the "130x130" image variant and displays it at the same size.
			imageLoader.DisplayImage(product.getImageUrl("130x130"), root, img, 130, 130);
		}

		tv_name.setText(product.getName());

		// A null subname is turned into "" first, because checkForCharacters calls replace on its
		// input and would throw on null.
		tv_subname.setText(checkForCharacters(product.getSubname() != null ? product.getSubname() : ""));

		tv_price.setText(product.getDisplayableItemPrice());
		tv_price.setBackgroundResource(R.color.highlight);
		tv_price.setTextColor(Color.BLACK);

		tv_quantity.setText(product.getDisplayableQuantity());
		tv_quantity.setBackgroundResource(R.color.transparent);

		tv_unitQuantity.setText(product.getDisplayableComponentPrice());
		tv_unitQuantity.setBackgroundResource(R.color.transparent);

		page.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundl = new Bundle();
				bundl.putString("ean", product.getEan());
				bundl.putString("id", product.getId());
				bundl.putString("recipe_guid", product.getRecipeGuid());

				Fragment f = new ProductDetailFragment();

				// ProductDetailFragment is the default and is replaced only when the expandable
				// menu function is enabled.
				if (AppConfig.getInstance().isFunctionEnabled(AppConfig.EXPANDABLE_MENU))
					f = new NewProductDetailFragment();

				f.setArguments(bundl);
				root.pushFragment(f, "productdetail");
			}
		});

		((ViewPager) collection).addView(page);

		return page;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the page view as its key object.
		return view == object;
	}

	/**
	 * Replace the encoded "&amp;" entity with a plain & character
	 */
	public String checkForCharacters(String input) {
		// Only "&amp;" is decoded, for example "Fish &amp; chips" becomes "Fish & chips".
		String output = input.replace("&amp;", "&");
		return output;
	}
}
