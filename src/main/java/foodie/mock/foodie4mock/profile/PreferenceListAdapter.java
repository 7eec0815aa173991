/*
 * Fills list rows for user preferences, each showing an icon, a title and an indicator drawn from
 * one UserPreference. Recycled views are reused through a ViewHolder stored in the view's tag. An
 * optional ImageLoader, set after construction, lets rows fetch remote icons; without it, the
 * preference's bundled icon resource is used.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.models.UserPreference;

import java.util.List;

public class PreferenceListAdapter extends ArrayAdapter<UserPreference> {
	private Activity activity;
	private int resource;
	private List<UserPreference> preferences;
	private ImageLoader imageLoader=null;

	public PreferenceListAdapter(Activity activity, int resource, List<UserPreference> preferences) {
		super(activity, resource, preferences);
		this.activity = activity;
		this.resource = resource;
		this.preferences = preferences;
	}

	/**
	 * Rows bound after this call use the loader for remote icons; before it, every row falls back
	 * to icon resources.
	 */
	public void setImageLoader(ImageLoader imageLoader)
	{
		this.imageLoader=imageLoader;
	}

	/** 
	 * This method is used for displaying user preference items
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		View view = convertView;
		ViewHolder holder;

		// Inflate item view
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent skips the parent's layout params.
			view = inflater.inflate(resource, null);

			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.indicator = (ImageView) view.findViewById(R.id.indicator_icon);
			view.setTag(holder);
		} else {
			// A recycled view already carries its holder, so findViewById runs only once per
			// inflated row.
			holder = (ViewHolder) view.getTag();
		}

		// This is the same as position < size; an out-of-range position returns the view without
		// binding it.
		if(this.preferences != null && position + 1 <= this.preferences.size()) 
		{
			UserPreference preference = this.preferences.get(position);

			// Set item's icon
			if(preference.getImage_url().length() > 0 && imageLoader!=null) {
				// Remote images are requested at 120 by 120.
				imageLoader.DisplayImage(preference.getImage_url(), activity, holder.icon, 120, 120);
			} else {		
				if(holder.icon!=null) holder.icon.setImageResource(preference.getIconResource(activity));
			}

			if( holder.indicator != null ) {
				if(preference.isPrefer()) {
					holder.indicator.setImageResource(R.drawable.ic_prefer);
				} else {
					holder.indicator.setImageResource(R.drawable.ic_allergy);
				}
				// The indicator picks the prefer or allergy drawable by type, but shows only when
				// the preference is selected and otherwise takes no space.
				holder.indicator.setVisibility(preference.isSelected() ? ImageView.VISIBLE : ImageView.GONE);
			}

			// Set item's title
			if(preference.getDescription().length() > 0)
				holder.name.setText(preference.getDescription());
			else {
				// With no description, the title falls back to the localized name resource, and is
				// left untouched when that id is not positive.
				if(holder.name!=null && preference.getLocalizedNameResource(activity) > 0)
					holder.name.setText(preference.getLocalizedNameResource(activity));
			}
		} 

		return view;
	}

	/**
	 * Holder for result item view components 
	 *
	 */
	public class ViewHolder {
		public ImageView icon;
		public TextView name;		
		public ImageView indicator;
	}
}
