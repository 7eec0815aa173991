/*
 * Adapts a list of CatalogueItem to list rows, each showing a thumbnail and a title. getView
 * reuses a recycled row when its tag holds a ViewHolder; otherwise it inflates the row layout and
 * caches the child views in a new holder. Thumbnails load only after setImageLoader has supplied a
 * loader.
 */
package foodie.catalogue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class CatalogueAdapter<T> extends ArrayAdapter<T> {
	protected MasterFragmentActivity root;
	protected String flurryContext = "";
	protected int resource;
	protected List<CatalogueItem> items;
	protected ImageLoader imageLoader = null;
	private View view;

	public CatalogueAdapter(MasterFragmentActivity act, int resource, List<T> listItems, String flurryContext) {
		super(act, resource, listItems);
		this.resource = resource;
		// The list must really be an ArrayList or this cast throws; getView reads its elements as
		// CatalogueItem whatever T is.
		items = (ArrayList<CatalogueItem>) listItems;
		root = act;
		this.flurryContext = flurryContext;
	}

	public void setImageLoader(ImageLoader img_loader) {
		imageLoader = img_loader;
	}

	public View getView(int i, View view2, ViewGroup vg) {
		this.view = view2;
		// i + 1 <= size is the same as i < size; an out-of-range position returns the passed-in
		// view untouched.
		if(items != null && i + 1 <= items.size()) {
			ViewHolder holder = null;
			try {
				// A null recycled view makes getTag throw, and the catch turns that into a fresh
				// inflate; a tag of another type fails the cast and is handled the same way.
				holder = (ViewHolder) view.getTag();
			} catch (Exception e) {
				view = null; // the recycled view cannot be reused, inflate a new one
			}
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) root.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(resource, null, false);
				holder = new ViewHolder();
				holder.catalogueName = (TextView) view.findViewById(R.id.catalogue_name);
				holder.catalogueSubName = (TextView) view.findViewById(R.id.catalogue_subname);
				holder.catalogueImage = (ImageView) view.findViewById(R.id.catalogue_image);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			CatalogueItem item = items.get(i);
			if (holder.catalogueImage != null && imageLoader != null) {
				String imageUrl = item.getImageUrl();
				try{
					imageLoader.DisplayImage(imageUrl, root, holder.catalogueImage, 320, 320);
				} catch(Throwable e){
					Writer result = new StringWriter();
					PrintWriter printWriter = new PrintWriter(result);
					e.printStackTrace(printWriter);
				}
			}
			if (holder.catalogueName != null) {
				// A null title is shown as an empty string.
				holder.catalogueName.setText(checkForCharacters((item.getTitle() != null ? item.getTitle() : "")));
			}
		}
		return view;
	}
	
	/**
	 * One pass only: "Fish &amp; Chips" becomes "Fish & Chips", while "&amp;amp;" becomes "&amp;".
	 */
	public String checkForCharacters(String text) {
		    // Only "&amp;" is unescaped. Other entities are shown as they are.
		    text = text.replace("&amp;", "&");
		    return text;
		   }

	public static class ViewHolder {
		public TextView catalogueName;
		public TextView catalogueSubName;
		public ImageView catalogueImage;
	}
}
