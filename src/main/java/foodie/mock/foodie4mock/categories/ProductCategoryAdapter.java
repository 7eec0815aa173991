/*
 * Binds the fragment's category groups and their children to an ExpandableListView. Group rows
 * show the title, an entry count and an image. Child rows show only the name. The list is held by
 * reference, so changes made by the fragment appear after notifyDataSetChanged. Group rows whose
 * title matches one of five localized special labels lose their image and count and are passed to
 * addCustomView for subclasses.
 */
package foodie.mock.foodie4mock.categories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.ProductGroup;

import java.util.ArrayList;

public class ProductCategoryAdapter extends BaseExpandableListAdapter {

	protected MasterFragmentActivity activity;
	/**
	 * The caller's list itself; counts and rows are read from it live at each call.
	 */
	protected ArrayList<ProductGroup> catList;
	protected ImageLoader imageLoader = null;

	public ProductCategoryAdapter(MasterFragmentActivity activity,
			ArrayList<ProductGroup> catList) {
		this.activity = activity;
		this.catList = catList;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void updateList(ArrayList<ProductGroup> catList) {
		// Only swaps the reference; the caller must call notifyDataSetChanged afterwards.
		this.catList = catList;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return catList.get(groupPosition).getChildren().get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return childPosition;
	}

	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ProductGroup pg = catList.get(groupPosition).getChildren().get(childPosition);

		// Recycled rows are reused and only their text is reset.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.product_category_child, null);
		}
		
		TextView childItem = (TextView) convertView.findViewById(R.id.childItem);
		// The name must be non-null; it is trimmed and then capitalized.
		childItem.setText(Util.capitalize(pg.getName().trim()));
		
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		// A group with null children counts as having none.
		return catList.get(groupPosition).getChildren() == null ? 0 : catList
				.get(groupPosition).getChildren().size();
	}

	public Object getGroup(int groupPosition) {
		return catList.get(groupPosition);
	}

	public int getGroupCount() {
		return catList.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Override to add custom elements to the view
	 */
	protected View addCustomView(int groupPosition, boolean isLastChild,
			View convertView, ViewGroup parent, String titleStr) {
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ProductGroup headerInfo = (ProductGroup) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.product_category_header, null);
		}

		TextView title = (TextView) convertView.findViewById(R.id.cat_title);
		TextView subTitle = (TextView) convertView
				.findViewById(R.id.cat_subtitle);
		ImageView img = (ImageView) convertView.findViewById(R.id.cat_image);

		title.setText(Util.capitalize(headerInfo.getName().trim()));

		int numEntries = headerInfo.getNumEntries();

		String countText;
		// Only exactly 1 uses the singular string; 0 and 5 both use the plural products_count.
		if (numEntries == 1) {
			countText = String.format(activity.getText(R.string.product_count)
					.toString(), numEntries);
		} else {
			countText = String.format(
					activity.getText(R.string.products_count).toString(),
					numEntries);
		}

		subTitle.setText(Util.capitalize(countText));
		// The labels and the displayed title are all lowercased, so the match ignores case and the
		// capitalization applied above.
		String offers = activity.getResources()
				.getString(R.string.products_recommended).toLowerCase();
		String personal = activity.getResources()
				.getString(R.string.featured_deals).toLowerCase();
		String featured = activity.getResources()
				.getString(R.string.deals_for_you).toLowerCase();
		String homeshelf = activity.getResources()
				.getString(R.string.products_homeshelf).toLowerCase();
		String favorites = activity.getResources()
				.getString(R.string.products_favorites).toLowerCase();

		String titleStr = title.getText().toString().toLowerCase();

		if (titleStr.contentEquals(offers) || titleStr.contentEquals(personal)
				|| titleStr.contentEquals(featured)
				|| titleStr.contentEquals(homeshelf)
				|| titleStr.contentEquals(favorites)) {
			img.setBackgroundResource(0);
			// Clears any image a recycled row still shows from another group.
			img.setImageBitmap(null);
			subTitle.setText("");
			convertView = addCustomView(groupPosition, isLastChild, convertView,
					parent, titleStr);
		} else {
			img.setBackgroundResource(0);
			// Loads the 130x130 image variant into a 130 by 130 target; without a loader the image
			// stays empty.
			if (imageLoader != null)
				imageLoader.DisplayImage(headerInfo.getImageUrl("130x130"),
						activity, img, 130, 130);
		}

		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children must be selectable for the fragment's child click listener to fire.
		return true;
	}
}
