/*
 * Shows a horizontal strip of personal offers in a ViewPager, one page per ProductItem, each page
 * taking 40% of the pager width so several show at once. instantiateItem inflates and fills a page
 * only when the pager asks for it. It loads the image through the ImageLoader, sets a colored
 * label through loadLabel, splits the price into euros and cents and may show a date range. It
 * then adds the page to the pager and returns the page view itself as the key, which destroyItem
 * and isViewFromObject rely on. A click on any page opens the personal offers category screen.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.ProductItem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

public class HomePersonalOfferViewAdapter extends PagerAdapter {

	protected MasterFragmentActivity root;
	protected ImageLoader imageLoader = null;
	/**
	 * Backing list; getCount reads its size, so it must be non-null before the pager asks for
	 * pages.
	 */
	protected List<ProductItem> objectList = null;
	Locale locale;
	/**
	 * Width and height handed to ImageLoader.DisplayImage for every offer image.
	 */
	final int IMAGE_WIDTH = 130;
	final int IMAGE_HEIGHT = 130;
	final boolean hideDate;

	// ***********************************************************************
	// Constructor
	// ***********************************************************************
	public HomePersonalOfferViewAdapter(Activity act,
			List<ProductItem> productList, boolean hideDate) {

		// The cast throws ClassCastException unless the activity is a MasterFragmentActivity,
		// which supplies the inflater, current user, window manager and fragment navigation used
		// below.
		root = (MasterFragmentActivity) act;
		objectList = productList;
		this.hideDate = hideDate;
		locale = AppConfig.getInstance().getLocale();
	}

	/**
	 * Without a loader, pages are built with no image loaded, so set it before the pager creates
	 * pages.
	 */
	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		return objectList.size();
	}

	/**
	 * PagerAdapter declares no getItem or getItemId, so these are plain helpers that hand back the
	 * position itself.
	 */
	public Object getItem(int pos) {
		return pos;
	}

	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public float getPageWidth(int position) {

		// Each page takes 0.4 of the pager width, so about two and a half pages are visible side
		// by side.
		return 0.4f;

	}

	@Override
	public Object instantiateItem(ViewGroup collection, final int pos) {
		View page;
		if (objectList.get(pos) instanceof ProductItem) {
			page = root.getLayoutInflater().inflate(R.layout.home_offer,
					collection, false);
		} else {
			page = root.getLayoutInflater().inflate(R.layout.home_offer_campaign,
					collection, false);
			
		}

		if (objectList.get(pos) instanceof ProductItem) {

			final ProductItem product = objectList.get(pos);

			LinearLayout label_container = (LinearLayout) page
					.findViewById(R.id.personal_container);
			TextView tv_euros = (TextView) page.findViewById(R.id.offer_price);
			TextView tv_cents = (TextView) page.findViewById(R.id.offer_price2);
			TextView tv_original_price = (TextView) page.findViewById(R.id.offer_price3);
			TextView tv_name = (TextView) page.findViewById(R.id.offers_desc);
			TextView tv_offer_perc = (TextView) page.findViewById(R.id.offer_perc);
			TextView tv_date = (TextView) page.findViewById(R.id.product_date);
			TextView tv_deposit = (TextView) page.findViewById(R.id.offer_deposit);
			ImageView img = (ImageView) page
					.findViewById(R.id.offer_img);
			
			int euros = 0;
			int cents = 0;

			label_container.setVisibility(View.VISIBLE);
			if (imageLoader != null) {
				// Default image used when the product's image URL is null or empty.
				String url = "https://media-res.example/image/upload/w_300,h_300,f_webp,q_auto,c_pad,d_mobile-app:blank.png/0";
				if (product.getOfferedProductImage() != null && !product.getOfferedProductImage().equals("")) {
					url = product.getOfferedProductImage();
				}
				// Image loading failures are caught so the rest of the page is still filled in.
				try {
					imageLoader.DisplayImage(url, root, img, IMAGE_WIDTH,
							IMAGE_HEIGHT);
				} catch (Throwable e) {
					Writer result = new StringWriter();
					PrintWriter printWriter = new PrintWriter(result);
					e.printStackTrace(printWriter);
				}
			}
			
			RelativeLayout onlyDiscountBlock = (RelativeLayout) page
					.findViewById(R.id.percentage_container);
			
			RelativeLayout offerBlock = (RelativeLayout) page.findViewById(R.id.offer_b);
			TextView tv_perc;
			
			// A zero price marks a discount-only offer: the percentage goes to the standalone
			// percentage block and the price block is hidden. Otherwise the percentage sits inside
			// the price block.
			if (product.getPrice() == 0) {
				//offer only for discount
				tv_perc = (TextView) page.findViewById(R.id.only_percentage_text);
				offerBlock.setVisibility(View.GONE);
				onlyDiscountBlock.setVisibility(View.VISIBLE);
			} else {
				tv_perc = (TextView) page.findViewById(R.id.offer_perc);
				offerBlock.setVisibility(View.VISIBLE);
				onlyDiscountBlock.setVisibility(View.GONE);
			}
			
			loadLabel(product, root.getCurrentUser().getSelectedLoadedStoreCountry(), page);
			
			// For products containing alcohol, the prices and percentage are not set, so those
			// views keep whatever the layout holds.
			if (!product.getContainsAlcohol()) {

				tv_original_price
						.setText(product.getDisplayablePriceWithoutDiscount());
				tv_original_price.setPaintFlags(tv_original_price
						.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

				// Measured products show comp_price and others the price without deposit. Either
				// way the whole euros come from truncation and the cents from rounding the
				// remainder times 100, e.g. 2.49 gives 2 and 49.
				if (!product.isMeasured()) {
					euros = (int) product.getPrice_without_deposit();
	
					cents = Math.round((product.getPrice_without_deposit() - euros) * 100);
				} else {
					euros = (int) product.getComp_price();
					cents = Math.round((product.getComp_price() - euros) * 100);
				}
	
				tv_euros.setText("" + euros);
				// Cents are padded to two digits: 3.05 shows as 3 and 05, and 4.00 as 4 and 00.
				if (cents >= 10) {
					tv_cents.setText("" + cents);
				} else if (cents > 0) {
					tv_cents.setText("0" + cents);
				} else if (cents == 0) {
					tv_cents.setText("00");
				}
	
				tv_perc.setText("-" + product.getOfferedProductDiscount() + "%");
			}

			tv_name.setText(product.getName());
			Display display = root.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			// On displays narrower than 1000 pixels, the struck-through price gets a negative top
			// padding to pull it up.
			if (width < 1000) {
				tv_original_price.setPadding(0, -5, 0, 0);
			}

			LinearLayout campaign_date = (LinearLayout) page.findViewById(R.id.campaign_date);
			campaign_date.setVisibility(View.VISIBLE);
			// The date range appears only when both start and end times exist and the adapter was
			// not built with hideDate; INVISIBLE keeps the view's space in the layout.
			if (product.getOfferedProductStartTime() != null &&
					product.getOfferedProductEndTime() != null &&
					!hideDate) {
				tv_date.setVisibility(TextView.VISIBLE);
				tv_date.setText(product.getOfferedProductStartTime()
						+ " - " + product.getOfferedProductEndTime());
			} else {
				tv_date.setVisibility(TextView.INVISIBLE);
			}

			page.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// A fragment registered in AppConfig under this name takes precedence, with
					// PersonalOffersCategory as the fallback. It gets type PT,KT and is pushed
					// with the tag personal_offers.
					Fragment f = AppConfig
							.getClassFragment("categories.PersonalOffersCategory");
					if (f == null) {
						f = new PersonalOffersCategory();
					}
					Bundle args = new Bundle();
					args.putString("type", "PT,KT");
					f.setArguments(args);
					root.pushFragment(f, "personal_offers");

				}
			});
		}
		
		((ViewPager) collection).addView(page);
		return page;

	}
	
	private void loadLabel(ProductItem product, String selectedLoadedStoreCountry, View page) {
		ImageView offerLabel = (ImageView) page.findViewById(R.id.personal_label);
		TextView offerLabelText = (TextView) page.findViewById(R.id.personal_label_text);
		
		// Visibility is set first, so a code outside 1 to 5 hides both views and matches no branch
		// below, leaving their contents untouched.
		if (product.getOfferedProductLabel() < 1 || product.getOfferedProductLabel() > 5) {
			offerLabelText.setVisibility(View.GONE);
			offerLabel.setVisibility(View.GONE);
		} else {
			offerLabelText.setVisibility(View.VISIBLE);
			offerLabel.setVisibility(View.VISIBLE);
		}
		// Each label code 1 to 5 picks its own text and colored badge drawable.
		if (product.getOfferedProductLabel() == 1) {
			offerLabelText.setText(root.getText(R.string.label_your_favorite));
			offerLabel.setImageResource(R.drawable.personal_red);
		} else if (product.getOfferedProductLabel() == 2) {
			offerLabelText.setText(root.getText(R.string.label_try_it));
			offerLabel.setImageResource(R.drawable.personal_green);
		} else if (product.getOfferedProductLabel() == 3) {
			offerLabelText.setText(root.getText(R.string.label_top_seller));
			offerLabel.setImageResource(R.drawable.personal_yellow);
		} else if (product.getOfferedProductLabel() == 4) {
			offerLabelText.setText(root.getText(R.string.label_new_item));
			offerLabel.setImageResource(R.drawable.personal_purple);
		} else if (product.getOfferedProductLabel() == 5) {
			offerLabelText.setText(root.getText(R.string.label_recommended));
			offerLabel.setImageResource(R.drawable.personal_orrange);
		}
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		// The object key is the page view returned by instantiateItem, so it can be removed
		// directly.
		collection.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The identity check works because instantiateItem returns the page view as its key.
		return view == object;
	}

}
