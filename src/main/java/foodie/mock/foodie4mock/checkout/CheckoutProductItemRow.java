/*
 * Fills the row's views from a ProductItem in refresh, turning picking status codes into coloured
 * labels. The allow-replace checkbox is wired in one of two ways. Outside order editing, each
 * check change updates the item and sends an allow_replace update to the cart. In order editing, a
 * click updates the item and calls the status update listener only when the value really changed.
 */
package foodie.mock.foodie4mock.checkout;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.cart.CartTaskManager;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.orderhistory.OrderDetailsFragment;

import org.json.JSONObject;

/**
 * A row that displays a product item of a checkout or order, with its
 * picking status and the option to allow replacement.
 */
public class CheckoutProductItemRow extends RelativeLayout {

	private ProductItem item = null;
	private ImageView product_image = null;
	private TextView name = null;
	private TextView brand = null;
	private TextView price = null;
	private TextView amount = null;
    private TextView status = null;
	public CheckBox allow_replace = null;
	private ImageLoader image_loader = null;
	MasterFragmentActivity root;
	private boolean show_check = true;
	private TextView allow_replace_text = null;
	public CheckListener checkListener = null;
	public boolean orderEdit = false;

	private OrderDetailsFragment.StatusUpdateListener updateListener;

	/**
	 * The constructor to use when creating the view from code.
	 * 
	 * @param context
	 *            the current application context.
	 */
	public CheckoutProductItemRow(Context context) {
		super(context);
		// The context must be a MasterFragmentActivity, or the cast throws.
		root = (MasterFragmentActivity) context;
		init();
	}

	/**
	 * The constructor used when creating a view from XML.
	 * 
	 * @param context
	 *            the current application context.
	 * @param attrs
	 *            the attributes for this view from XML.
	 */
	public CheckoutProductItemRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		root = (MasterFragmentActivity) context;
		init();
	}

	/**
	 * The constructor used when creating a view from XML along with a default
	 * style.
	 * 
	 * @param context
	 *            the current application context.
	 * @param attrs
	 *            the attributes for this view from XML.
	 * @param defStyle
	 *            the default style.
	 */
	public CheckoutProductItemRow(
			Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		root = (MasterFragmentActivity) context;
		init();
	}

	/**
	 * Must be set before populate; when it is null, refresh leaves the image alone.
	 */
	public void setImageLoader(ImageLoader image_loader) {
		this.image_loader = image_loader;
	}
	
	/**
	 * Initialize
	 * 
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.checkout_product_item_row, this, true);
		
		product_image = (ImageView)findViewById(R.id.product_image);
		name = (TextView)findViewById(R.id.name);
		brand = (TextView)findViewById(R.id.brand);
		price = (TextView)findViewById(R.id.price);
		amount = (TextView)findViewById(R.id.amount);
		status = (TextView) findViewById(R.id.status);
		allow_replace = (CheckBox)findViewById(R.id.allow_replace);
		allow_replace_text = (TextView)findViewById(R.id.allow_replace_text);
		checkListener = new CheckListener();
	}

	/**
	 * Must be called before set_show_check, because that method reads the item.
	 */
	public void populate(ProductItem item, boolean showCheck, boolean orderEdit) {
		this.item = item;
		show_check = showCheck;
		this.orderEdit = orderEdit;
		refresh();
	}
	
	public void set_show_check(boolean show) {
		show_check = show;
		if(show_check) {
			allow_replace.setVisibility(View.VISIBLE);
        }
        else {
        	allow_replace.setVisibility(View.GONE);
        }
		// After the first refresh the CheckListener is attached, so a setChecked here that flips
		// the box runs it, which outside edit mode sends the item's own value to the cart again.
		allow_replace.setChecked(item.isAllowReplace());
		
        allow_replace_text.setText(
        		item.isAllowReplace() ? 
        				R.string.allow_replace : 
        					R.string.not_allow_replace);
	}

	/**
	 * Update the view based on the information within the
	 * product item
	 */
	public void refresh() {
		if (item == null)
			return;
		
		/*
		 * Set image
		 */
        if(image_loader != null)
			image_loader.DisplayImage(
				item.getImageUrl("130x130"), 
				getContext(), 
				product_image, 
				70, 70);
		/*
		 * Set description 
		 */
		name.setText(item.getName());
		brand.setText(item.getSubname());
		/*
		 * Set price
		 */
		price.setText(item.getDisplayableTotalPrice());
		// INVISIBLE rather than GONE, so a zero or negative price keeps the row layout stable.
		if(item.getPrice() > 0) {
			price.setVisibility(View.VISIBLE);
		} else {
			price.setVisibility(View.INVISIBLE);
		}
		/*
		 * Set status. Hidden when there is
		 * no picking status
		 */
		if("0".equals(item.getPickingStatus()) || item.getPickingStatus() == null) {
			status.setVisibility(View.GONE);
		} else {
			// Codes 12 to 15 map to the removed, substituted, quantity-changed and OK texts; any
			// other code is shown as it is.
			if(item.getPickingStatus().equals("12")){
				status.setText(getResources().getString(R.string.product_removed));
				status.setTextColor(getResources().getColor(R.color.red));
			}
			else if(item.getPickingStatus().equals("13")){
				status.setTextColor(getResources().getColor(
					R.color.foodie_blue));
				String substituted_text = getResources().getString(
					R.string.product_substituted);
				status.setText(substituted_text);
			}
			else if(item.getPickingStatus().equals("14")){
				status.setTextColor(getResources().getColor(
					R.color.foodie_blue));
				status.setText(getResources().getString(
					R.string.product_quantity_changed)+" "
					+item.getSubstitutedAmount()+" "+getResources().getString(R.string.sale_unit));
			}
			else if(item.getPickingStatus().equals("15")){
				status.setTextColor(getResources().getColor(
					R.color.foodie_green));
				status.setText(getResources().getString(
					R.string.product_ok));
			}
			else {
				status.setText(item.getPickingStatus());
			}
			status.setVisibility(View.VISIBLE);
		}
		
		/*
		 * Set total amount
		 */
		getResources().getString(R.string.sale_unit);
		amount.setText(item.getDisplayableQuantity());
		
		// Applies the checkbox visibility and state from the item before the change listener is
		// attached, so the first populate does not send a cart update.
		set_show_check(show_check);	
		
		allow_replace.setOnCheckedChangeListener(checkListener);

		if (orderEdit) {
			// A new click listener replaces the old one on each refresh. setStatusUpdateListener
			// must have been called before the user changes the value.
			allow_replace.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isChecked = allow_replace.isChecked();

					// For example, if the item holds false and the user checks the box, true
					// differs from false, so the item is updated and the listener is notified.
					if(item.isAllowReplace() != isChecked) {
						item.setAllowReplace(isChecked);
						updateListener.onStatusChange(item);
					}
					else {
						//if we revert, just set the new value without updating
						item.setAllowReplace(isChecked);
					}
				}
			});
		}
	}

	public void setStatusUpdateListener(OrderDetailsFragment.StatusUpdateListener updateListener) {
		this.updateListener = updateListener;
	}


	/**
	 * Sends only the allow_replace flag; the callbacks ignore the result, and exceptions thrown
	 * while queuing are logged.
	 */
	private void update_item_replacement() {
		MasterFragmentActivity root = (MasterFragmentActivity)getContext();
		Cart cart = root.getCurrentUser().getCart();
		Bundle params = new Bundle();
		params.putBoolean("allow_replace", item.isAllowReplace());
		
		try {
			cart.updateItem(item, params, 
				new CartTaskManager.CartTaskManagerListener() {

					@Override
					public void onActionStart() {
					}

					@Override
					public void onActionFinish(boolean success, JSONObject cart,
							JSONObject error) {
					}
					
				});
		} catch(Exception _e) {
			Log.e("cart", "update item error");
			Log.e("cart", Log.getStackTraceString(_e));	
		}
			
	}
	
	public class CheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			allow_replace_text.setText(
					isChecked ? R.string.allow_replace : 
						R.string.not_allow_replace);

			// In order editing only the label changes here; the click listener handles the item.
			if (!orderEdit) {
				item.setAllowReplace(isChecked);
				update_item_replacement();
			}
		}
		
	}
}
