/*
 * Binds store items to list rows, filling in the name, country flag, address, distance from the
 * device, selected-store tick, logo, opening hours and service icons. The constructor starts the
 * location listener and reads a position from it. getView reuses rows through a ViewHolder kept in
 * the view tag. It stores the current item and holder in fields, then calls customView so that
 * subclasses can adjust the same row.
 */
package foodie.mock.foodie4mock.stores;

import android.content.Context;
import android.location.Location;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.User;
import foodie.util.LocationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreRowAdapter extends ArrayAdapter<StoreItem> {
	private List<StoreItem> items;
	private int row;
	protected MasterFragmentActivity root;

	private ImageLoader imageLoader;
	private int IMAGE_HEIGHT = 128;
	private int IMAGE_WIDTH = 96;

	protected Location location = null;
	private User user = null;
	protected LocationService ls;

	/**
	 * These hold the item and holder of the row that getView bound most recently. customView runs
	 * right after they are set, so there they refer to the current row.
	 */
	protected StoreItem objBean;
	protected ViewHolder holder;

	public StoreRowAdapter(MasterFragmentActivity act, int resource,
			List<StoreItem> listArray) {
		super(act, resource, listArray);
		this.root = act;
		this.row = resource;
		this.items = listArray;

		// The location is read only here, so every row measures from this one fix. If it is null,
		// the distance text is never set.
		ls = LocationService.getInstance(act);
		ls.startListener();
		location = ls.getLocation();
		
		user = act.getCurrentUser();
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A new row is inflated without a parent and its child views are looked up once. Storing
		// the holder as the tag lets recycled rows skip those lookups.
		if (view == null) {
			LayoutInflater tmp = (LayoutInflater) root
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = tmp.inflate(row, null);
			holder = new ViewHolder();

			holder.name = (TextView) view.findViewById(R.id.store_name);
			holder.address = (TextView) view.findViewById(R.id.store_address);
			holder.distance = (TextView) view
					.findViewById(R.id.store_distance);
			holder.open = (TextView) view.findViewById(R.id.store_hours);
			holder.image = (ImageView) view.findViewById(R.id.store_image);
			holder.selected = (ImageView) view
					.findViewById(R.id.store_selected);
			holder.ic_clickcollect = (ImageView) view
					.findViewById(R.id.store_ic_clickcollect);
			holder.ic_delivery = (ImageView) view
					.findViewById(R.id.store_ic_delivery);
			holder.flag = (ImageView) view
					.findViewById(R.id.store_flag);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// This is the same as position < size. A null list or an out-of-range position returns the
		// row without binding it.
		if (items != null && position + 1 <= items.size()) {
			objBean = items.get(position);

			if (holder.name != null && objBean.getName() != null
					&& objBean.getName().trim().length() > 0)
				holder.name.setText(Html.fromHtml(objBean.getName()));

			if (holder.flag != null && objBean.getCountry() != null
					&& objBean.getCountry().trim().length() > 0 && AppConfig.getInstance().isFunctionEnabled(AppConfig.COUNTRY_CHANGE)) {

				// The country name maps to the suffix of a drawable named flag_<code>, so Eesti
				// gives flag_et. getIdentifier returns 0 when no drawable has that name, and any
				// exception is only printed.
				Map<String, String> countryMap = new HashMap<String, String>();
				countryMap.put("Latvija", "lv");
				countryMap.put("Eesti", "et");
				countryMap.put("Lietuva", "lt");
				
				int resourceId;
				try {
					String country = countryMap.get(objBean.getCountry());
					String tmp = "flag_"+country;
					resourceId = root.getResources().getIdentifier(tmp, "drawable", root.getPackageName());
					holder.flag.setImageResource(resourceId);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				view.invalidate();
			}
			
			if (holder.address != null)
				holder.address.setText(objBean.getAddress());

			if (holder.distance != null && location != null) {
				// Copying the device location keeps its provider, and then only the coordinates
				// are replaced with the store's.
				Location store_location = new Location(location);
				store_location.setLatitude(objBean.getLat());
				store_location.setLongitude(objBean.getLon());

				float dist = location.distanceTo(store_location);

				if (AppConfig.getInstance().isFunctionEnabled(AppConfig.DISTANCE_UNIT_MILES)) {
					// This converts metres to miles and rounds to whole miles, so 1000 m gives
					// about 0.62 and shows 1 mi.
					dist = dist * 0.0006213712F;
					String format_dist = root.getText(R.string.distance)+": %d mi.";
					holder.distance.setText(String.format(format_dist,
							Math.round(dist)));
				} else {
					// Below 1000 m the text shows whole metres, so 850.4 m shows 850 m. From 1000
					// m up it shows kilometres to one decimal, so 2460 m shows 2.5 km.
					if (dist < 1000) {
						String format_dist = root.getText(R.string.distance)+": %d m";
						holder.distance.setText(String.format(format_dist,
								Math.round(dist)));
					} else {
						String format_dist = root.getText(R.string.distance)+": %.1f km";
						holder.distance.setText(String.format(format_dist,
								dist / 1000));
					}
				}
				holder.distance.setVisibility(View.VISIBLE);
			}
			
			// The tick is shown only for the store whose guid matches the user's store guid. The
			// activity's noTicksForStores flag skips this step entirely.
			if (holder.selected != null && objBean.getGuid() != null && user != null && !root.noTicksForStores) {
					if (user.getStoreGuid().contentEquals(objBean.getGuid())) {
						holder.selected.setVisibility(View.VISIBLE);
					} else {
						holder.selected.setVisibility(View.GONE);
					}
			}

			if (holder.image != null && objBean.getLogo_guid() != null && objBean.getLogo_guid().trim().length() > 0
					&& imageLoader != null) {
				try {
					// The logo is loaded at original size, bounded to 96 wide and 128 high.
					// Catching Throwable means any error or exception while loading leaves the
					// rest of the row bound.
					imageLoader.DisplayImage(objBean.getLogoImageURL("orig"), root, holder.image, IMAGE_WIDTH, IMAGE_HEIGHT);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			if (holder.open != null) {
				if (objBean.getOpenTimes() != null && !objBean.isHideOpenTime()) {
                    try {
                        // Index 0 is passed together with the activity. A null result shows the
                        // closed text, and any exception hides the hours line.
                        CharSequence openingTime = objBean.getDisplayableOpeningTime(0, root);
                        // a recycled row may have been hidden for a previous store
                        holder.open.setVisibility(View.VISIBLE);
                        if (openingTime != null) {
                            holder.open.setText(root.getText(R.string.opening_time) + ": " + openingTime);
                        } else {
                            holder.open.setText(root.getText(R.string.store_closed));
                        }
                    } catch (Exception e) {
                        Log.e("stores", Log.getStackTraceString(e));
                        holder.open.setVisibility(View.GONE);
                    }
                } else {
					holder.open.setVisibility(View.GONE);
				}
			}

			if (holder.ic_clickcollect != null) {
				// Visibility is set in both branches so that a recycled row does not keep the
				// previous store's icon.
				holder.ic_clickcollect.setVisibility(objBean.isPickAndGo() ? View.VISIBLE : View.GONE);
			}

			if (holder.ic_delivery != null)
				holder.ic_delivery.setVisibility(objBean.isDeliverable() ? View.VISIBLE : View.GONE);

			customView();
		}
		return view;
	}

	/**
	 * This hook is called at the end of each bind, after every standard field is set. At that
	 * point objBean and holder refer to the row being bound.
	 */
	protected void customView() {
		// override this method if you need custom handling of view based on item.
	}

	/**
	 * This stops the listener that the constructor started. Nothing else in this class stops it.
	 */
	public void stopLocationListener() {
		if(ls != null) ls.stopListener();
	}

	/**
	 * These are the cached child views of one row. Any of them is null when the layout lacks that
	 * id, which is why every use is null-checked.
	 */
	public class ViewHolder {
		public TextView name;
		public TextView address;
		public TextView distance;
		public ImageView image;
		public TextView open;
		public ImageView selected;
		public ImageView ic_clickcollect;
		public ImageView ic_delivery;
		public ImageView flag;
	}
}
