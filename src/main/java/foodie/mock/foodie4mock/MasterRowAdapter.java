/*
 * Renders drawer menu rows from a title array plus a parallel icon source, either a TypedArray or
 * a Drawable array, inside a MasterFragmentActivity. On first inflation getView records the row's
 * original background, title colors and chevron. On every bind it restyles the row from those
 * defaults, so a recycled row does not carry another row's highlight. The styling depends on the
 * TOP_LEVEL_CATEGORIES flag, the current user, the activity's selectedCategory and the user's
 * cart. updateContents swaps the arrays but does not call notifyDataSetChanged itself.
 */
package foodie.mock.foodie4mock;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.User;

public class MasterRowAdapter extends ArrayAdapter<String> {

	private int row;
	private String[] items;
    private TypedArray icons;
    private Drawable[] iconListText;
    /**
     * The holder is shared across getView calls and reassigned on each one, so it only ever
     * describes the row being bound.
     */
    ViewHolder holder;
    private Activity activity;

    /**
     * Icons are read from the TypedArray by the same position as the title.
     */
    public MasterRowAdapter(Activity act, int resource, String[] arrayList, TypedArray iconList) {
         super(act, resource, arrayList);
         activity = act;
         row = resource;
         items = arrayList;
         icons = iconList;
    }
    /**
     * The Drawable array is indexed by position, so it needs an entry for every position that is
     * shown.
     */
    public MasterRowAdapter(Activity act, int resource, String[] arrayList, Drawable[] iconListText) {
        super(act, resource, arrayList);
        activity = act;
        row = resource;
        items = arrayList;
        this.iconListText = iconListText;
   }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // The host activity must be a MasterFragmentActivity, or this cast throws.
        MasterFragmentActivity root = ((MasterFragmentActivity) activity);

        View view = convertView;
    		if(view == null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(row, null);
            holder = new ViewHolder();
            // These values are captured once per inflated view, before any styling, so they stay
            // the as-inflated look that later binds restore.
            holder.defaultBackground = view.getBackground();
            TextView defaultTitle = (TextView)view.findViewById(R.id.drawer_title);
            ImageView defaultChevron = (ImageView)view.findViewById(R.id.chevron);
            // These are null when the row layout lacks a title or chevron view.
            holder.defaultTitleColors = defaultTitle != null ? defaultTitle.getTextColors() : null;
            holder.defaultChevron = defaultChevron != null ? defaultChevron.getDrawable() : null;
			// mark the tag as the ViewHolder for next time
            view.setTag(holder);
        } else {
        	//set up the view holder
			//set the tag in the case of recycled view
        	holder = (ViewHolder)view.getTag();
        }

        // ArrayAdapter keeps the array given to its constructor, so its count can differ from
        // items after updateContents. A position past the end gets the row back unfilled: with 3
        // items, position 3 gives 3+1 > 3.
        if (items == null || position + 1 > items.length) {
            return view;
        }
        // populate holder from the contexts of the ViewHolder list.
        holder.title = (TextView)view.findViewById(R.id.drawer_title);
        holder.notification = (TextView)view.findViewById(R.id.drawer_notification);
        holder.icon = (ImageView)view.findViewById(R.id.drawer_icon);
        holder.chevron = (ImageView)view.findViewById(R.id.chevron);
        holder.category_title = view.findViewById(R.id.category_title_indicator);

        // When both icon sources are set, the Drawable array wins because it is applied last.
        if(holder.icon != null) {
            if(icons != null) {
                holder.icon.setImageDrawable(icons.getDrawable(position));
            }
            if(iconListText != null) {
                holder.icon.setImageDrawable(iconListText[position]);
            }
        }
        if(holder.title != null) {
            holder.title.setText(items[position]);
        }

        // With the flag on, the row is first reset to its defaults and then the special cases are
        // applied. With the flag off, none of this styling runs.
        if(AppConfig.getInstance().isFunctionEnabled(AppConfig.TOP_LEVEL_CATEGORIES)) {
            view.setBackgroundDrawable(holder.defaultBackground);
            if(holder.title != null && holder.defaultTitleColors != null) {
                holder.title.setTextColor(holder.defaultTitleColors);
            }
            if(holder.chevron != null) {
                holder.chevron.setImageDrawable(holder.defaultChevron);
            }
            // For an anonymous user, the login row gets a green background, white text and a white
            // chevron.
            if(((MasterFragmentActivity) activity).getCurrentUser() != null && ((MasterFragmentActivity) activity).getCurrentUser().isAnonymous() && (holder.title.getText().toString().contentEquals(root.getResources().getString(R.string.login)))) {
                view.setBackgroundColor(activity.getResources().getColor(R.color.prisma_light_green));
                holder.title.setTextColor(activity.getResources().getColor(R.color.white));
                holder.chevron.setImageDrawable(activity.getResources().getDrawable(R.drawable.chevron_right_white));
            }
            if(holder.chevron != null) {
                // The order row gets a pink chevron, the two back rows hide the chevron, and every
                // other row shows it.
                if(holder.title.getText().toString().contentEquals(root.getResources().getString(R.string.order))) {
                    holder.chevron.setImageDrawable(activity.getResources().getDrawable(R.drawable.chevron_right_pink));
                } else if(!holder.title.getText().toString().contentEquals(activity.getResources().getString(R.string.back)) && !holder.title.getText().toString().contentEquals(activity.getResources().getString(R.string.back_to_main_menu))) {
                    holder.chevron.setVisibility(View.VISIBLE);
                } else {
                    holder.chevron.setVisibility(View.INVISIBLE);
                }
            }

            if(holder.category_title != null) {
                holder.category_title.setVisibility(View.GONE);
            }
            // Only position 1 is treated as the selected category's header. There the chevron is
            // hidden and the category title indicator is shown.
            if(root.selectedCategory != null && holder.title.getText().toString().contentEquals(root.selectedCategory.getName()) && position == 1) {
                if(holder.chevron != null) {
                    holder.chevron.setVisibility(View.INVISIBLE);
                }

                if(holder.category_title != null) {
                    holder.category_title.setVisibility(View.VISIBLE);
                }
            }
        }

        // The badge is hidden first, so a recycled row loses it. It reappears only on the shopping
        // list row when the cart is server-updated, showing the total item count: 5 items shows
        // "5".
        if(holder.notification != null) {
            if(items[position].contentEquals(activity.getResources().getString(R.string.shopping_list))) {
                holder.notification.setVisibility(View.GONE);
                User user = root.getCurrentUser();
                if(user != null) {
                    Cart cart = user.getCart();

                    if(cart != null && cart.isServerUpdated()) {
                        holder.notification.setVisibility(View.VISIBLE);
                        holder.notification.setText(""+cart.getTotalItems());
                    }
                }
            } else {
                holder.notification.setVisibility(View.GONE);
            }
        }
        return view;
    }

    public void updateContents(String[] mDrawerTitles, TypedArray mNewDrawerIcons) {
    	     icons = mNewDrawerIcons;
    	     items = mDrawerTitles;
    }
    public void updateContents(String[] mDrawerTitles, Drawable[] iconListText) {
        this.iconListText = iconListText;
        items = mDrawerTitles;
    }

	//ViewHolder pattern implementation
	public class ViewHolder {
		public TextView title;
		public TextView notification;
		public ImageView icon;
		public ImageView chevron;
        public View category_title;
        /**
         * The default fields hold the row's as-inflated look, which each bind restores before
         * applying highlights.
         */
        public Drawable defaultBackground;
        public ColorStateList defaultTitleColors;
        public Drawable defaultChevron;
	}

    public void showSubcat() {

    }

}
