/*
 * Lists the user's personal offers. getTask adds the selected store guid and data language to the
 * fragment arguments and builds an OfferedProductsTask. refreshDataView shows the loaded products,
 * or starts that task when none are loaded yet. Rows are drawn by OfferedProductsAdapter, and
 * anonymous users get a tappable header that opens the login screen. Tapping an offer that has a
 * labelled image opens a dialog with an enlarged image and the same label badge.
 */
package foodie.mock.foodie4mock.categories;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.login.LoginScreen;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.util.DataViewContainer;

import java.util.List;

public class PersonalOffersCategory extends ProductsFragment implements DataViewContainer {

	public static int MAX_PRODUCTS = 300;

	@Override
	public ProductListTask getTask() throws Exception {

		// Add store guid (get it from user)
		Bundle params = this.getArguments();

		// The arguments bundle is modified in place, so it must be non-null and a store must be
		// selected.
		params.putString("store_guid", root.getCurrentUser().getSelectedStore().getGuid());

		// Reference data language (FI, EST, LV, LT)
		String lang = root.getCurrentUser().getSelectedStoreCountry();
		// An empty store country falls back to the saved "language" preference, and then to the
		// configured UI language.
		if (lang.equals("") ) 
			lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
		params.putString("language", lang);
		
		// Build product list task 
		products = null;
		// products was cleared just above, so until this task's result arrives the list counts as
		// not loaded. This fragment is the listener that receives the result.
		task = new OfferedProductsTask(root, root.getCurrentUser(), params, this);

		return task;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // All rows are redrawn on resume so their content is rebound to the current data.
	    listView.invalidateViews();
	}
	
	@Override
	public void setCustomView() {
		// Only anonymous users get the login header, which is added as a list header view.
		if (user.isAnonymous()) {
			View layout1 = inflater.inflate(R.layout.login_for_personal_offers, null, false);
			layout1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					root.pushFragment(new LoginScreen(), LoginScreen.TAG);
					
				}
			});
			
			this.listView.addHeaderView(layout1);
		}
	}

	@Override
	public void refreshDataView() {
		// Without a user nothing is shown and nothing is loaded.
		if(null != user) {
		List<ProductItem> personal_products = this.products;
		
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.ALCOHOL_WARNING)) {
			// The warning check runs before the null check, so it can receive a null list.
			showAlcoholWarning(personal_products);
		}
		
		if(null != personal_products) {

			// The total is taken from the loaded list size before the superclass rebuilds the
			// view.
			tot_results = personal_products.size();

			super.refreshDataView();
		} else {
			// With no products loaded, a new offers task is started; failures to build or start it
			// are only logged.
			try {
				task = getTask();
				task.execute();
			} catch (Exception e) {
				Log.e("products", "fav task fails");
				Log.e("products", Log.getStackTraceString(e));

			}
		}
		}
	
	}

	@Override
	public CharSequence getViewTitle() {
		return null; 
	}

	@Override
	protected String getFunction() {
		return OfferedProductsTask.FUNCTION;
	}

	@Override
	protected void flurryProductDetailCall() {
	}

	@Override
	protected String getFlurryContext() {
		
		return "(PersonalOffers)";
	}

	@Override
	protected ProductsAdapter getProductsAdapter(List<ProductItem> products) {
		
		// Rows use the personal item layout and carry "(PersonalOffers)" as their context.
		return new OfferedProductsAdapter(root, R.layout.product_list_personal_item, products, this.getFlurryContext());
	}
	
	@Override
	public void onItemClick(AdapterView<?> alv, View v, int position, long id) {
		
		// position indexes products directly.
		ProductItem item = products.get(position);
		
		String offIMG = item.getOfferedProductImageWithLabels();
		
		// The dialog opens only when the labelled image URL is non-empty.
		if(offIMG != null && !offIMG.equals("")) {
			
			customPositionCorrection(position);
			
			AlertDialog.Builder imageDialog = new AlertDialog.Builder(root);
			final AlertDialog dialog = imageDialog.create();
			LayoutInflater inflater = root.getLayoutInflater();
			View layout = inflater.inflate(R.layout.image_dialog_layout,null);
			// Custom label
			setLabel(layout,item);
			// IMAGE 
			ImageView image = (ImageView) layout.findViewById(R.id.image);
			image.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
					// Tapping the enlarged image closes the dialog.
					dialog.dismiss();
				}
			});
			
			// Change image dimensions
			String bigImage = offIMG.split("Cw_300")[0] + "Cw_1000" + offIMG.split("Cw_300")[1].split("Ch_300")[0] + "Ch_1000" + offIMG.split("Cw_300")[1].split("Ch_300")[1];
			
			
			// The URL is rebuilt with the first "Cw_300" replaced by "Cw_1000" and the next
			// "Ch_300" by "Ch_1000"; for example, "aCw_300bCh_300c" becomes "aCw_1000bCh_1000c".
			// Both markers must be present in that order, or indexing [1] throws.
			imageLoader.DisplayImage(bigImage, root, image, 300, 300);
			
			dialog.setView(layout);
			
			// Must be set before show
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			dialog.show();
			// The window size is applied after show, at full width and 1020 pixels high.
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, 1020);
			
			
		}
		
	}
	
	/**
	 * Uses the same code-to-label mapping as the adapter's loadLabel, applied to the dialog
	 * layout's label views.
	 */
	private void setLabel(View layout,ProductItem product) {
		TextView offerLabelText;
		ImageView offerLabel;
		
		offerLabelText = (TextView) layout.findViewById(R.id.personal_label_text);
		offerLabel = (ImageView) layout.findViewById(R.id.personal_label);
		if (product.getOfferedProductLabel() >= 1 && product.getOfferedProductLabel() <= 5) {
			offerLabelText.setVisibility(View.VISIBLE);
			offerLabel.setVisibility(View.VISIBLE);
		}
		else{
			offerLabelText.setVisibility(View.GONE);
			offerLabel.setVisibility(View.GONE);
		}
		if(product.getOfferedProductLabel()==1){
			offerLabelText.setText(root.getText(R.string.label_your_favorite));
			offerLabel.setImageResource(R.drawable.personal_red);
		}
		else if(product.getOfferedProductLabel()==2){
			offerLabelText.setText(root.getText(R.string.label_try_it));
			offerLabel.setImageResource(R.drawable.personal_green);
		}
		else if(product.getOfferedProductLabel()==3){
			offerLabelText.setText(root.getText(R.string.label_top_seller));
			offerLabel.setImageResource(R.drawable.personal_yellow);
		}
		else if(product.getOfferedProductLabel()==4){
			offerLabelText.setText(root.getText(R.string.label_new_item));
			offerLabel.setImageResource(R.drawable.personal_purple);
		}
		else if(product.getOfferedProductLabel()==5){
			offerLabelText.setText(root.getText(R.string.label_recommended));
			offerLabel.setImageResource(R.drawable.personal_orrange);
		}
		else{
			Log.d("debug-shop", "No label");
		}
	}

}
