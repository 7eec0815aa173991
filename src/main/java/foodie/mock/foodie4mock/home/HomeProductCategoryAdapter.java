/*
 * List adapter that shows ProductGroup categories as rows with a title and a 50x50 image, reusing
 * rows through a ViewHolder kept in each row's tag. The constructor builds its own ImageLoader on
 * the activity's shared memory cache, with a loading background, a fade-in animation and a
 * fallback image. As ImageLoaderListener it receives clean callbacks, which do nothing.
 */
package foodie.mock.foodie4mock.home;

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
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.ProductGroup;

import java.util.ArrayList;
import java.util.List;

public class HomeProductCategoryAdapter extends ArrayAdapter<ProductGroup> implements ImageLoader.ImageLoaderListener {
	MasterFragmentActivity root;
	
	/**
	 * getCount and getView read this field, so updateList changes which categories the rows show.
	 */
	protected List<ProductGroup> catList = new ArrayList<ProductGroup>();
	protected ImageLoader imageLoader = null;
	private int layoutResourceId;

	public HomeProductCategoryAdapter(Activity activity, int layoutResourceId, List<ProductGroup> list) {
		super(activity, layoutResourceId, list);
		root = (MasterFragmentActivity) activity;
		this.catList = list;
		this.layoutResourceId = layoutResourceId;
		initImageLoader();
	}

	protected void initImageLoader() {

		// The loader shares the activity's image memory cache, so images already loaded elsewhere
		// can be reused here.
		this.imageLoader = new ImageLoader(this.root, this, this.root.getImageMemoryCache());
		this.imageLoader.setLoaderResource(R.drawable.light_background);
		this.imageLoader.setAnimationResource(R.anim.fadein);
		this.imageLoader.setNoImageResource(R.drawable.recipe_no_image);
	}

	@Override
	public void clean() {
	}

	public void updateList(ArrayList<ProductGroup> catList) {
		this.catList = catList;
	}

	@Override
	public int getCount() {
		return catList.size();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int groupPosition, View view, ViewGroup parent) {
		ViewHolder holder;
		ProductGroup headerInfo = catList.get(groupPosition);
		View row = view;
		// A row is inflated and its child views looked up only when no recycled row is offered;
		// otherwise the holder stored in the tag saves the findViewById calls.
		if (row == null) {
			LayoutInflater inf = (LayoutInflater) root.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inf.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.catTitle = (TextView) row.findViewById(R.id.cat_title);
			holder.image = (ImageView) row.findViewById(R.id.cat_image);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// A recycled row may still carry a background from earlier use, so it is cleared before
		// the new image loads.
		holder.image.setBackgroundResource(0);
		if (imageLoader != null)
			imageLoader.DisplayImage(headerInfo.getImageUrl("50x50"), root, holder.image, 50, 50);

		holder.catTitle.setText(headerInfo.getName());
		return row;
	}

	/**
	 * Caches the two child views of a row so repeated getView calls skip the lookups.
	 */
	static class ViewHolder {
		ImageView image;
		TextView catTitle;
	}

}
