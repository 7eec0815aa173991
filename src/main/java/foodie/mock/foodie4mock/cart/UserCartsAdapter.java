/*
 * Renders each Cart as a row showing its name, creator, creation date, item count and price. The
 * row's TextViews are kept in a ViewHolder on the view's tag so that recycled rows skip the
 * lookups.
 */
package foodie.mock.foodie4mock.cart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.Cart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UserCartsAdapter extends ArrayAdapter<Cart> {
	private Context context;
	private int resource;
	List<Cart> carts = new ArrayList<Cart>();
	
	public UserCartsAdapter(Context context, int resource, List<Cart> carts) {
		super(context, resource, carts);
		this.context = context;
		this.resource = resource;
		// This is the same list given to ArrayAdapter, so removals made through it change both the
		// row data and the count.
		this.carts = carts;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		View view = convertView;
		// Only a new row is inflated and gets a holder; a recycled convertView already carries one
		// as its tag.
		if ( view == null ) {
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(resource, null);
			
			holder = new ViewHolder();
			holder.name = (TextView)view.findViewById(R.id.cart_name);
			holder.creator = (TextView)view.findViewById(R.id.cart_creator);
			holder.created_at = (TextView)view.findViewById(R.id.cart_created_at);
			holder.total_amount = (TextView)view.findViewById(R.id.cart_total_amount);
			holder.total_price = (TextView)view.findViewById(R.id.cart_total_price);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		
		// Equivalent to position < size; an out-of-range row keeps whatever text it held.
		if ( carts != null && position+1 <= carts.size() ) {
			Cart cart = carts.get(position);
			holder.name.setText(cart.getName());
			holder.creator.setText(cart.getCreator());
			if ( cart.getCreatedAt() != null ) {
				AppConfig config = AppConfig.getInstance();
				SimpleDateFormat df;
				String date_str;
				// With the year-first option the pattern is fixed; otherwise the configured
				// pattern and locale are used.
				if ( AppConfig.getInstance().isFunctionEnabled(AppConfig.DATE_FORMAT_YEAR) ) {
					df = new SimpleDateFormat("yyyy.MM.dd");
					date_str = df.format(cart.getCreatedAt());
				} else {
					df = new SimpleDateFormat(config.getDateFormat(), config.getLocale());
					date_str = df.format(cart.getCreatedAt());
				}
				holder.created_at.setText(date_str);
			} else {
				// Cleared so that a recycled row does not keep the previous cart's date.
				holder.created_at.setText("");
			}
			// Exactly one item picks the singular string, while 0 or 2 pick the plural, with the
			// count passed as the format argument.
			int id = ( cart.getTotalItems() == 1 ) ? R.string.product_count : R.string.products_count;
			holder.total_amount.setText(context.getString(id, cart.getTotalItems()));
			
			holder.total_price.setText(cart.getDisplayableTotalPrice());
		}
		return view;
	}
	
	protected class ViewHolder {
		public TextView name;
		public TextView creator;
		public TextView created_at;
		public TextView total_amount;
		public TextView total_price;
	}
}
