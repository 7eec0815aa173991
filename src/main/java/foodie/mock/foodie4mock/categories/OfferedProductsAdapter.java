/*
 * Renders one list row per offered product. It reuses a recycled row when that row's tag holds a
 * ViewHolder, and otherwise inflates the layout given as resource and caches its child views in a
 * new holder. Each row switches between a full price block and a percentage-only block depending
 * on whether the price is zero. loadLabel fills the label badge, the euro and cent prices and the
 * struck-through original price are shown unless the product contains alcohol, and the image is
 * loaded through the inherited image loader. The items, user, activity, root and imageLoader it
 * reads are inherited from ProductsAdapter.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.ProductItem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class OfferedProductsAdapter<T> extends ProductsAdapter<T> {

	public OfferedProductsAdapter(MasterFragmentActivity act, int textViewResourceId, List objects, String flurryContext) {
		super(act, textViewResourceId, objects, flurryContext);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		this.view = convertView;

		if (items != null) {
			// Positions past the end of items return the incoming view untouched; for example,
			// with 3 items, position 3 gives 3 + 1 > 3.
			if (position + 1 > items.size())
				return this.view;

			// load separate row view for offered/single items
			ViewHolder holder;
			// A null convertView makes getTag throw, and a tag that is not a ViewHolder fails the
			// cast; either way the view is cleared so a fresh row is inflated.
			try {
				holder = (ViewHolder) this.view.getTag();
			} catch (Exception e) {
				// no usable recycled row, inflate a new one below
				this.view = null;
			}
				
			// recycle view
			if (this.view == null) {

				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				// The row is inflated with no parent and not attached, so the list view attaches
				// it itself.
				this.view = inflater.inflate(resource, null, false);
				holder = new ViewHolder();
				holder.productName = (TextView) view.findViewById(R.id.product_name);
				holder.productSubName = (TextView) view.findViewById(R.id.product_subname);
				holder.productImage = (ImageView) view.findViewById(R.id.product_image);
				holder.progressLoader = view.findViewById(R.id.progress_loader);
				holder.prefWarning = (ImageView) view.findViewById(R.id.pref_warning);
				holder.prefs = (LinearLayout) view.findViewById(R.id.product_preferences);
				holder.campaignDateBar = view.findViewById(R.id.valid_date_bar);
				holder.campaignDateText = (TextView) view.findViewById(R.id.product_date);	
				holder.offerPerc = (TextView) view.findViewById(R.id.offer_perc);	
				holder.offerPriceEur = (TextView) view.findViewById(R.id.offer_price);	
				holder.offerPriceCents = (TextView) view.findViewById(R.id.offer_price2);	
				holder.offerOriginalPrice = (TextView) view.findViewById(R.id.offer_price3);	
				holder.background = view.findViewById(R.id.product_price_bg);	
				holder.offerLabel=(ImageView) view.findViewById(R.id.personal_label);
				holder.offerLabelText=(TextView) view.findViewById(R.id.personal_label_text);
				// The holder is stored as the tag so the next recycle of this row skips the
				// findViewById lookups.
				this.view.setTag(holder);
			} else {
				holder = (ViewHolder) this.view.getTag();				
			}

			ProductItem offProduct = items.get(position);
			
			RelativeLayout onlyPercentBlock = (RelativeLayout) view.findViewById(R.id.percentage_container);
			LinearLayout offerBlock = (LinearLayout) view.findViewById(R.id.offered_container);
			
			// A zero price means only a discount percentage can be shown. offerPerc is rebound to
			// the text view inside the percentage-only container so that the later setText lands
			// in the visible block.
			if(offProduct.getPrice() == 0) {
				
				holder.offerPerc = (TextView) view.findViewById(R.id.only_percentage_text);
				offerBlock.setVisibility(View.GONE);
				onlyPercentBlock.setVisibility(View.VISIBLE);
			}
			else {
				
			// The rebinding is repeated here because the holder travels with recycled rows and may
			// still point at the percentage-only text from an earlier product.
			holder.offerPerc = (TextView) view.findViewById(R.id.offer_perc);
			offerBlock.setVisibility(View.VISIBLE);
			onlyPercentBlock.setVisibility(View.GONE);
			
			}
			
			loadLabel(offProduct, user.getSelectedLoadedStoreCountry(),holder);
			// Populate entries
			if (!offProduct.getContainsAlcohol()) {
				
				holder.offerOriginalPrice.setText(offProduct.getDisplayablePriceWithoutDiscount());					
				// The strike-through flag is ORed into the existing paint flags so any other flags
				// stay set.
				holder.offerOriginalPrice.setPaintFlags(holder.offerOriginalPrice.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
			
				int euro;
				int cents;
				// Measured items show the comparison price, other items the price without deposit.
				// For 2.49, the cast truncates to euro 2, and round(0.49 * 100) gives cents 49,
				// which absorbs float error such as 0.4900001.
				if (!offProduct.isMeasured()) {
					euro = (int) offProduct.getPrice_without_deposit();
					cents = Math.round((offProduct.getPrice_without_deposit() - euro) * 100);
				}
				else {
					euro = (int) offProduct.getComp_price();
					cents = Math.round((offProduct.getComp_price() - euro) * 100);
				}
				holder.offerPriceEur.setText(euro + "");
				// Cents are padded to two digits, so 5 becomes "05" and 0 becomes "00".
				if(cents >= 10)
					holder.offerPriceCents.setText(cents + "");
				else if(cents > 0)
					holder.offerPriceCents.setText("0" + cents);
				else if (cents == 0)
					holder.offerPriceCents.setText("00");
				
				
				// A discount of 20 is shown as "-20%".
				holder.offerPerc.setText("-" + offProduct.getOfferedProductDiscount() + "%");
			} else {
				// Alcohol products get every price field blanked, which also clears text left over
				// from a recycled row.
				holder.offerOriginalPrice.setText("");
				holder.offerPriceEur.setText("");
				holder.offerPriceCents.setText("");
				holder.offerPerc.setText("");
			}
			
			
			if (holder.productName != null) {

				// A null name becomes an empty string before it is passed to checkForCharacters.
				String productName = (offProduct.getName() != null ? offProduct.getName() : "");	
				
				holder.productName.setText(checkForCharacters(productName));
			}

			if (holder.campaignDateBar != null) {

				// The date bar starts hidden so a recycled row does not keep the previous
				// product's bar.
				holder.campaignDateBar.setVisibility(View.INVISIBLE);

				if (offProduct.getOfferedProductStartTime() != null && offProduct.getOfferedProductEndTime() != null) {

					try {
						offProduct.setOfferedProductStartTime(null);
						offProduct.setOfferedProductEndTime(null);
					} catch (JSONException e) {

						e.printStackTrace();
					}

					holder.campaignDateBar.setVisibility(View.VISIBLE);

					SimpleDateFormat dateFmt = new SimpleDateFormat("dd.M.yyyy", Locale.US);

				} else {
					holder.campaignDateBar.setVisibility(View.INVISIBLE);
				}
			}



			if (holder.prefWarning != null) {
				if (user != null) {
					// The warning icon is shown only when the product carries a preference the
					// current user avoids.
					if (offProduct.hasAvoidPreference(user))
						holder.prefWarning.setVisibility(View.VISIBLE);
					else
						holder.prefWarning.setVisibility(View.GONE);
				}
			}

			if (holder.productImage != null) {

				// A fixed placeholder URL is used unless the product has a non-empty offer image
				// URL.
				String imageURL = "https://shop-res.example/image/upload/w_300,h_300,f_webp,q_auto,c_pad,d_mobile-app:blank.png/0";
				if(offProduct.getOfferedProductImage() != null && !offProduct.getOfferedProductImage().equals(""))
					imageURL = offProduct.getOfferedProductImage();
				
				if (imageLoader != null) {
					
					try {
						
						// Any Throwable from loading is caught so a failed image never stops the
						// row from being returned.
						imageLoader.DisplayImage(imageURL, activity, holder.productImage, 130, 130);
					} catch (Throwable e) {
						
						 Writer result = new StringWriter();
						 PrintWriter printWriter = new PrintWriter(result);
						 e.printStackTrace(printWriter);
					}
					
				}
			}

			holder.campaignDateBar.setVisibility(View.INVISIBLE);

		}

		return this.view;
	}
	
	/**
	 * Label codes 1 to 5 make the text and badge visible and each maps to one string and drawable,
	 * for example 3 to top seller with the yellow badge. Any other code hides both views and only
	 * logs.
	 */
	private void loadLabel(ProductItem offProduct,String language, ViewHolder holder) {
		if (offProduct.getOfferedProductLabel() >= 1 && offProduct.getOfferedProductLabel() <= 5) {
			holder.offerLabelText.setVisibility(View.VISIBLE);
			holder.offerLabel.setVisibility(View.VISIBLE);
		}
		else{
			holder.offerLabelText.setVisibility(View.GONE);
			holder.offerLabel.setVisibility(View.GONE);
		}
		if(offProduct.getOfferedProductLabel()==1){
			holder.offerLabelText.setText(root.getText(R.string.label_your_favorite));
			holder.offerLabel.setImageResource(R.drawable.personal_red);
		}
		else if(offProduct.getOfferedProductLabel()==2){
			holder.offerLabelText.setText(root.getText(R.string.label_try_it));
			holder.offerLabel.setImageResource(R.drawable.personal_green);
		}
		else if(offProduct.getOfferedProductLabel()==3){
			holder.offerLabelText.setText(root.getText(R.string.label_top_seller));
			holder.offerLabel.setImageResource(R.drawable.personal_yellow);
		}
		else if(offProduct.getOfferedProductLabel()==4){
			holder.offerLabelText.setText(root.getText(R.string.label_new_item));
			holder.offerLabel.setImageResource(R.drawable.personal_purple);
		}
		else if(offProduct.getOfferedProductLabel()==5){
			holder.offerLabelText.setText(root.getText(R.string.label_recommended));
			holder.offerLabel.setImageResource(R.drawable.personal_orrange);
		}
		else{
			Log.d("debug-shop", "No label");
		}
		

		
	}

}
