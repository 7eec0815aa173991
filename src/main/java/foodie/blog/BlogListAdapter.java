/*
 * Binds blog posts to list rows showing a title, HTML content with images stripped, and a
 * formatted date. Only the first row also shows a header image, loaded through ImageLoader with
 * the activity's memory cache. Tapping any row pushes a BlogDetailFragment with that post's title
 * and full HTML. The context must be a MasterFragmentActivity.
 */
package foodie.blog;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.EmptyImageGetter;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.Blog;

import java.util.List;

public class BlogListAdapter extends ArrayAdapter<Blog> implements ImageLoader.ImageLoaderListener{
	
	MasterFragmentActivity root;
	private static final EmptyImageGetter EMPTY_IMAGE_GETTER = new EmptyImageGetter();
	int resource;
	ImageLoader imageLoader = null;
	List<Blog> posts;
	
	public BlogListAdapter(Activity context, int resource,List<Blog> objects) {
		super(context, resource, objects);
		
		root = (MasterFragmentActivity) context;
		this.resource = resource;
		this.posts = objects;
		initImageLoader();
	}

	/**
	 * Sets the placeholder shown while loading, a fade-in animation, and the image used when no
	 * picture is available.
	 */
	protected void initImageLoader(){		
		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
		imageLoader.setLoaderResource(R.drawable.light_background);
		imageLoader.setAnimationResource(R.anim.fadein);
		imageLoader.setNoImageResource(R.drawable.recipe_no_image);
	}
	
	@Override
	public void clean() {
			
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A new row stores its views in a holder tag, and a recycled row reads them back, avoiding
		// repeated findViewById calls.
		ViewHolder holder = null;
		View view = convertView;
		if(view == null)
		{
			LayoutInflater vi;
			vi = (LayoutInflater)root.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(resource, null);	
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.content = (TextView) view.findViewById(R.id.content);
			holder.date = (TextView) view.findViewById(R.id.date);
			holder.image = (ImageView) view.findViewById(R.id.blog_image);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}
		
		// Rows are recycled, so visibility is set in both branches; otherwise a recycled first row
		// would keep showing its image.
		if(position == 0) 
		{
			//load image
			if(imageLoader!=null)
				imageLoader.DisplayImage(posts.get(0).getImageUrl(), root, holder.image, 
					posts.get(0).getImageWidth(), posts.get(0).getImageHeight());
			holder.image.setVisibility(View.VISIBLE);
		}
		else
		{
			//hide image
			holder.image.setVisibility(View.GONE);
		}
		
		holder.title.setText(posts.get(position).getTitle());
		// The non-greedy pattern removes each img tag on its own, so "<p>a<img src=x>b</p>"
		// becomes "<p>ab</p>".
		String htmlBody = posts.get(position).getHtmlContent().replaceAll("<img.+?>", "");
		// The first parse decodes entities, so escaped markup such as "&lt;b&gt;" turns into real
		// tags. The second parse then renders those tags as styled text.
		holder.content.setText(Html.fromHtml(Html.fromHtml(htmlBody).toString()));
		// Without a date the text is cleared, so a recycled row never shows a stale date.
		if(posts.get(position).getDate() != null)
			holder.date.setText(Util.format_time(posts.get(position).getDate(), true,false));
		else
			holder.date.setText("");
		
		// The listener is set on every bind so that the captured position matches the row
		// currently shown.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Go to detail page
				Bundle bundl = new Bundle();
				bundl.putString("title", posts.get(position).getTitle());
				// The detail view receives the unstripped HTML, images included.
				bundl.putString("content", posts.get(position).getHtmlContent());
				Fragment f = new BlogDetailFragment();
				f.setArguments(bundl);
				root.pushFragment(f,"blogDetail");
			}
		});
		
		return view;
	}
	
	public class ViewHolder{
		public TextView content;
		public TextView title;
		public TextView date;
		public ImageView image;
	}

}
