/*
 * Renders ProductItem rows for a list using a view holder. Views are looked up once when a row is
 * inflated and stored in its tag, and recycled rows reuse them. Each view is checked for null
 * before use, so the given row layout can leave out any of them.
 */
package foodie.mock.foodie4mock.categories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.List;

public class ProductListAdapter extends ArrayAdapter<ProductItem> {

	private int row;
	private List<ProductItem> items;
	private MasterFragmentActivity root;
	/**
	 * Item currently being bound; overwritten on every getView call.
	 */
	private ProductItem objBean;
	private ImageLoader imageLoader;
	
	class ViewHolder {
		ImageView product_image = null;
		TextView name = null;
		TextView amount = null;
		TextView price = null;
		LinearLayout heart_meter = null;
	}
	
	public ProductListAdapter(MasterFragmentActivity context, int resource, List<ProductItem> prods, ImageLoader imageLoader) {
		super(context, resource, prods);
		this.root = context;
		this.row = resource;
		this.items = prods;
		this.imageLoader = imageLoader;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) root
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(row, null);
			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.product_name);
			holder.amount = (TextView) v.findViewById(R.id.product_subname);
			holder.product_image = (ImageView) v.findViewById(R.id.product_image);
			holder.heart_meter = (LinearLayout)v.findViewById(R.id.foodie_meter_info);
			holder.price = (TextView) v.findViewById(R.id.product_price);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		objBean = items.get(position);

		if (holder.name != null) {
			holder.name.setText(objBean.getName());
		}
		
		if (holder.amount != null) {
			// Zero hides the field, and any other value shows its formatted text.
			if (objBean.getAmount() != 0) {
				holder.amount.setText(objBean.getDisplayableAmount());
				holder.amount.setVisibility(View.VISIBLE);
			}
			else holder.amount.setVisibility(View.GONE);
		}
		
		if (holder.price != null) {
			if (objBean.getPrice() != 0) {
				holder.price.setText(objBean.getDisplayableItemPrice());
				holder.price.setVisibility(View.VISIBLE);
			}
			else holder.price.setVisibility(View.GONE);
		}

		if (holder.product_image != null) {
			try {
				// Changes the placeholder on the passed loader, which stays set for other users of
				// it; the 130x130 image is shown at 70 by 70, and any failure is caught so the row
				// still renders.
				imageLoader.setNoImageResource(R.drawable.entry_no_image);
				imageLoader.DisplayImage(
						objBean.getImageUrl("130x130"), root, holder.product_image, 70, 70);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		if (holder.heart_meter != null) {
			// The meter is hidden on every row.
			holder.heart_meter.setVisibility(View.GONE);
		}
		
		return v;
	}
}
