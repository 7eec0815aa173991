/*
 * Pages a ViewPager through product cards, each 70% of the pager width so the next card shows at
 * the edge. instantiateItem fills image, name, subname and unit price for the product at that
 * position. Tapping a card opens product detail, identified by EAN for catalogue items or by name
 * for user items.
 */
package foodie.mock.foodie4mock.home;

import android.app.Activity;
import android.app.Fragment;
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

public class CollectionEntriesAdapter extends PagerAdapter {

	protected MasterFragmentActivity root;
	/**
	 * Positions index this list directly in getCount and instantiateItem.
	 */
	List<ProductItem> productsList;
	Locale locale;
	protected ImageLoader imageLoader = null;

	public CollectionEntriesAdapter(Activity act, List<ProductItem> productsList) {
		this.root = (MasterFragmentActivity) act;
		this.productsList = productsList;

		locale = AppConfig.getInstance().getLocale();

	}

	/**
	 * Also sets the no-image placeholder on the loader, so passing null throws here.
	 */
	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
		imageLoader.setNoImageResource(R.drawable.entry_no_image);
	}

	@Override
	public int getCount() {
		return productsList.size();
	}

	/**
	 * Returns the position itself, not the product.
	 */
	public Object getItem(int pos) {
		return pos;
	}

	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int pos) {

		View page = root.getLayoutInflater().inflate(
				R.layout.home_collection_entries_pager_ps, collection, false);

		final ProductItem product = productsList.get(pos);

		ImageView image = (ImageView) page.findViewById(R.id.product_image);

		TextView tv_name = (TextView) page.findViewById(R.id.product_name);

		TextView tv_subname = (TextView) page.findViewById(R.id.product_subname);
		
		TextView productUnitQuantity = (TextView) page.findViewById(R.id.product_unit_quantity);

		// Requests the "320x320" image variant; the two zero arguments are passed through as they
		// stand.
		if (imageLoader != null)
			imageLoader.DisplayImage(product.getImageUrl("320x320"), root, image,
					0, 0);

		tv_name.setText(product.getName());
		// A null subname shows as an empty string, and "&amp;" is decoded before display.
		tv_subname.setText(checkForCharacters(product.getSubname() != null ? product.getSubname() : ""));
		// Made visible only for a non-empty subname; otherwise the layout's own visibility stays.
		if(product.getSubname() != null && !product.getSubname().isEmpty()){
			tv_subname.setVisibility(View.VISIBLE);
		}

		productUnitQuantity.setText(product.getDisplayableComponentPrice());

		productUnitQuantity.setBackgroundResource(R.color.transparent);

		page.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					root.agent.logEvent("Products - Product Detail");

					// A fragment configured for "product.ProductDetailFragment" is used when
					// present, otherwise the default one; the expandable menu flag overrides both.
					Fragment fragment = AppConfig
							.getClassFragment("product.ProductDetailFragment");

					if (fragment == null) {
						fragment = new ProductDetailFragment();
					}

					if (AppConfig.getInstance().isFunctionEnabled(
							AppConfig.EXPANDABLE_MENU)) {
						fragment = new NewProductDetailFragment();
					}

					Bundle bundle = new Bundle();
					// User items have no EAN to look up, so they are identified by name instead.
					if (!product.isUserItem())
						bundle.putString("ean", product.getEan());
					else
						bundle.putString("product_name", product.getName());

					fragment.setArguments(bundle);

					root.pushFragment(fragment, "productdetail");

				} catch (Exception e) {
					// Any failure while opening the detail screen is printed and the tap is
					// dropped.
					e.printStackTrace();
				}
			}
		});

		((ViewPager) collection).addView(page);

		return page;
	}

	@Override
	public float getPageWidth(int position) {
		// Each page takes 70% of the pager width, so a 1000 px pager shows 700 px cards with the
		// next card partly visible.
		return 0.7f;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches because instantiateItem returns the same view it adds to the pager.
		return view == object;
	}

	/**
	 * Decodes only "&amp;". For example, "Salt &amp; pepper" becomes "Salt & pepper", and other
	 * entities are left as they are.
	 */
	public String checkForCharacters(String input){

		String output = input.replace("&amp;", "&");

		return output;
	}
}
