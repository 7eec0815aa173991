/*
 * Pager adapter that shows one page per CustomEntrySetItem, with title, body text, a large set
 * image and three product thumbnails; tapping a page opens ProductCustomtSetFragment for that set.
 * instantiateItem inflates a page, adds it to the pager and returns the view itself as the page
 * key, which is why isViewFromObject compares identity and destroyItem removes that same view.
 * Images load only after setImageLoader has been called.
 */
package foodie.mock.foodie4mock.home;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.CustomEntrySetItem;

import java.util.List;
import java.util.Locale;

public class CustomSetsAdapter extends PagerAdapter {

	List<CustomEntrySetItem> customEntrySetsList;
	protected MasterFragmentActivity root;
	Locale locale;

	/**
	 * Stays null until setImageLoader is called; while null, every image load in instantiateItem
	 * is skipped.
	 */
	protected ImageLoader imageLoader = null;

	public CustomSetsAdapter(Activity act, List<CustomEntrySetItem> customEntrySetsList) {
		super();
		this.root = (MasterFragmentActivity) act;
		this.customEntrySetsList = customEntrySetsList;
		this.locale = AppConfig.getInstance().getLocale();
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
		// Passing null throws NullPointerException here, because the fallback image is set on the
		// new loader straight away.
		this.imageLoader.setNoImageResource(R.drawable.entry_no_image);
	}

	@Override
	public int getCount() {
		return customEntrySetsList.size();
	}

	public Object getItem(int pos) {
		return pos;
	}

	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public float getPageWidth(int position) {
		// Each page takes 90% of the pager width, so the edge of the next set shows beside the
		// current one.
		return (0.9f);

	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int pos) {

		View page = root.getLayoutInflater().inflate(R.layout.home_custom_sets_view, collection, false);

		final CustomEntrySetItem item = customEntrySetsList.get(pos);

		ImageView image_customSet = (ImageView) page.findViewById(R.id.customCollection_image);
		TextView tv_title = (TextView) page.findViewById(R.id.customCollection_title);
		TextView tv_desc = (TextView) page.findViewById(R.id.customCollection_desc);
		ImageView image_1 = (ImageView) page.findViewById(R.id.img_1);
		ImageView image_2 = (ImageView) page.findViewById(R.id.img_2);
		ImageView image_3 = (ImageView) page.findViewById(R.id.img_3);
		
		// The thumbnails below read indices 0, 1 and 2, so when a loader is set the list needs at
		// least three images or get throws IndexOutOfBoundsException.
		List<String> list = item.getProdImagesList();
		
		tv_title.setText(item.getTitle());
		tv_title.setBackgroundResource(R.color.transparent);
		tv_title.setTextColor(Color.BLACK);

		tv_desc.setText(item.getBodyText());
		tv_desc.setBackgroundResource(R.color.transparent);
		
		
		if (imageLoader != null) {
			imageLoader.DisplayImage(item.getImageUrl(), root, image_customSet, 240, 240);
		}
		
		if (imageLoader != null) {
			imageLoader.DisplayImage(list.get(0), root, image_1, 50, 50);
		}
		
		if (imageLoader != null) {
			imageLoader.DisplayImage(list.get(1), root, image_2, 50, 50);
		}
		
		if (imageLoader != null) {
			imageLoader.DisplayImage(list.get(2), root, image_3, 50, 50);
		}
	
		page.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Fragment f = new ProductCustomtSetFragment();

					Bundle args = new Bundle();
					// The set's static id, a page size of 20 and the title are passed on;
					// ProductCustomtSetFragment reads "pageTitle" for its view title.
					args.putString("custom_entry_set_static_id", item.getStaticId());

					args.putInt("page_size", 20);
					args.putString("pageTitle", item.getTitle());

					f.setArguments(args);
					root.pushFragment(f, "customSet");
				} catch (Exception e) {
					// If building or pushing the fragment fails, the error is only printed and the
					// tap has no effect.
					e.printStackTrace();
				}

			}
		});
		((ViewPager) collection).addView(page);

		return page;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the inflated page view as the
		// key object.
		return view == object;
	}

	/**
	 * Replace the encoded "&amp;" entity with a plain & character
	 */
	public String checkForCharacters(String input) {
		String output = input.replace("&amp;", "&");
		return output;
	}
}
