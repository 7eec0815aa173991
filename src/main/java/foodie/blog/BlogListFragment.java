/*
 * Shows a blog list built from a "posts" parcelable list in the arguments, or fetches one when
 * that list is absent. A fetch runs a BlogTask against the configured blog URL with the device
 * language appended, and the task reports back through onQueryFinish, which installs the adapter.
 */
package foodie.blog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.Blog;

import java.util.List;

public class BlogListFragment extends BaseFoodieFragment implements BlogListener{

	MasterFragmentActivity root;
	View mainview;
	ListView listview;
	List<Blog> blogList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = (MasterFragmentActivity) getActivity();
		useActionbar = false;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle saved) {
		// The view is built once; later calls return the same view without fetching again.
		if(mainview == null)
		{
			mainview = inflater.inflate(R.layout.blog_listview, group, false);
			listview = (ListView) mainview.findViewById(R.id.list_view);
			
			try
			{
				// With no arguments at all, the next call throws, the catch only logs, and no
				// fetch starts.
				Bundle bundl = getArguments();
				blogList = bundl.getParcelableArrayList("posts");
				if(blogList != null)
				{	
					for(int n=0;n<blogList.size();n++){
						Blog b = blogList.get(n);
					}
					listview.setAdapter(new BlogListAdapter(root, R.layout.blog_row, blogList));
				}
				else
				{
					String blogURL = AppConfig.getInstance().getBlogUrl();
		            String lang = root.getDeviceLanguageWithFallback();
		            // The language code is appended with no separator.
		            blogURL += lang;
		            
		            // This fragment is passed as the listener; BlogTask casts it to BlogListener.
		            BlogTask task = new BlogTask(root, blogURL, this);
		            task.execute();
				}
			
			}
			catch(Exception ex)
			{
				Log.e("debug","failed to fetch blogposts");
				ex.printStackTrace();
			}
		}
		return mainview;
	}

	
	@Override
	public void onQueryStart(boolean start) {
		
		
	}

	@Override
	public void onQueryFinish(boolean success, List<Blog> posts) {
	
		// On failure the list stays empty; only a log line is written.
		if(!success)
		{
			Log.e("debug","failed to fetch blogposts");
		}
		else
		{
			//prepare listview
			listview.setAdapter(new BlogListAdapter(root, R.layout.blog_row, posts));
		}
	}
	

}
