/*
 * Binds a list of SubCustomer objects to list rows showing name, email, account number and avatar.
 * Rows are reused through a ViewHolder stored as the view's tag. Avatars are drawn only after
 * setImageLoader has supplied an ImageLoader.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.models.SubCustomer;

import java.util.List;

public class SubUserListAdapter extends ArrayAdapter<SubCustomer> {
	private ImageLoader imageLoader = null;
	private Activity activity;
	private int resource;
	private List<SubCustomer> customers;
	
	public SubUserListAdapter(Activity activity, int layoutResourceId,
			List<SubCustomer> customers) {
		super(activity, layoutResourceId, customers);
		this.activity = activity;
		this.resource = layoutResourceId;
		// This is the same list handed to ArrayAdapter, so getView reads rows from the list the
		// adapter counts.
		this.customers = customers;
	}
	
	/**
	 * Until this is called, getView leaves avatar views untouched, so a recycled row can keep the
	 * previous customer's picture.
	 */
	public void setImageLoader(ImageLoader imgLoader) {
		this.imageLoader = imgLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
     	// A new view is inflated and its children are looked up once. A recycled view reuses the
     	// holder from its tag and skips findViewById.
     	if(view == null) {			//recycle views
     		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		//inflate layout
     		view = inflater.inflate(resource, null);									//inflate the view
     		holder = new ViewHolder();
     		holder.avatar = (ImageView) view.findViewById(R.id.avatar);
     		holder.name = (TextView) view.findViewById(R.id.name);
     		holder.email = (TextView) view.findViewById(R.id.email);
     		holder.ssn = (TextView) view.findViewById(R.id.ssn);
     		
     		view.setTag(holder);
     	} else {
     		holder = (ViewHolder)view.getTag();
     	}
     	
     	SubCustomer customer = customers.get(position);
     	holder.name.setText(customer.getFirst_name() + " " + customer.getLast_name());
     	holder.email.setText(customer.getEmail());
     	// The ssn view shows the account number.
     	holder.ssn.setText(customer.getAccount_num());
     	
     	if(imageLoader != null) {
     		// An empty image uid shows the anonymous placeholder. The drawable is cleared first so
     		// an image loaded into a recycled row does not cover the background.
     		if(customer.getImguid().length() > 0) {
     			// Images are requested at 100 by 100.
     			imageLoader.DisplayImage(customer.getImageUrl(), activity, holder.avatar, 100, 100);
     		} else {
     			holder.avatar.setImageDrawable(null);
     			holder.avatar.setBackgroundResource(R.drawable.anon);					//display default anon image
     		}
     	}
     	
		return view;
	}
	
	public class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView email;
		public TextView ssn;
	}

}
