/*
 * Flattens several product adapters into one list adapter, where each section takes one position
 * for its title and then as many positions as its adapter counts. getItem, getItemViewType and
 * getView walk the sections the same way. They subtract each section's size plus one until the
 * position falls inside a section, then hand the position minus one to that section's adapter.
 * View types are renumbered so that 0 is the title row and each section gets its own block of
 * types, which lets the list recycle rows per type.
 */
package foodie.mock.foodie4mock.categories;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One list of sections: each section is a title row followed by the rows of its own products
 * adapter. Title rows cannot be clicked, but they count as list positions.
 */
public class HomeShelfListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;

	protected MasterFragmentActivity root;
	protected ImageLoader imageLoader = null;
	protected List<String> titles = new ArrayList<String>();
	/**
	 * Runs parallel to titles: addSection appends to both, so index i of one belongs with index i
	 * of the other.
	 */
	protected List<ProductsAdapter> sections = new ArrayList<ProductsAdapter>();

	public HomeShelfListAdapter(MasterFragmentActivity root) {
		this.root = root;
	}

	/**
	 * The sections show their product images with this loader, also sections added later.
	 */
	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
		for (ProductsAdapter section : sections) {
			section.setImageLoader(imageLoader);
		}
	}

	public void addSection(String title, ProductsAdapter adapter) {
		titles.add(title);
		sections.add(adapter);
		if (imageLoader != null) {
			adapter.setImageLoader(imageLoader);
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ProductsAdapter section : sections) {
			// Each section also adds its title row, so sections of 2 and 3 products give 3 + 4 = 7
			// positions.
			count += 1 + section.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount();
			if (position == 0) {
				return titles.get(i);
			}
			if (position <= size) {
				return sections.get(i).getItem(position - 1);
			}
			// Skips past this section. With sections of 2 and 3 products, position 4 becomes 1
			// here, which then gives item 0 of the second section.
			position -= 1 + size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int types = 1;
		for (ProductsAdapter section : sections) {
			// One type shared by all titles, plus each section's own types; sections with 2 types
			// and 1 type give 4.
			types += section.getViewTypeCount();
		}
		return types;
	}

	@Override
	public int getItemViewType(int position) {
		// Each section's own view types follow those of the sections before it.
		int typeOffset = 1;
		for (ProductsAdapter section : sections) {
			int size = section.getCount();
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position <= size) {
				return typeOffset + section.getItemViewType(position - 1);
			}
			position -= 1 + size;
			typeOffset += section.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			ProductsAdapter section = sections.get(i);
			int size = section.getCount();
			if (position == 0) {
				// The list only hands back a recycled row of the same view type, so a non-null
				// convertView here is a title TextView.
				return getHeaderView(titles.get(i), convertView);
			}
			if (position <= size) {
				return section.getView(position - 1, convertView, parent);
			}
			position -= 1 + size;
		}
		return convertView;
	}

	protected View getHeaderView(String title, View convertView) {
		TextView header = (TextView) convertView;
		if (header == null) {
			// Converts eight density-independent pixels to pixels, for example 16 at a density of
			// 2.0.
			int padding = Math.round(8 * root.getResources().getDisplayMetrics().density);
			header = new TextView(root);
			header.setPadding(padding, padding, padding, padding);
			header.setBackgroundResource(R.color.light_gray);
			header.setTextColor(root.getResources().getColor(R.color.black));
			header.setTypeface(Typeface.DEFAULT_BOLD);
		}
		header.setText(title);
		return header;
	}
}
