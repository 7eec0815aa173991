/*
 * Shows one blog post's HTML, taken from the "content" argument, in a WebView. The view is
 * inflated and loaded once and then reused whenever the fragment's view is recreated.
 */
package foodie.blog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;

public class BlogDetailFragment extends BaseFoodieFragment{

	MasterFragmentActivity root;
	View mainview;

	WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = (MasterFragmentActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle saved) {
		// The cached view keeps the loaded page, so the content is not reloaded when the view is
		// recreated.
		if(mainview == null)
		{
			mainview = inflater.inflate(R.layout.web_view, group, false);
			
			// Arguments must be present; BlogListAdapter supplies "title" and "content" when it
			// pushes this fragment.
			Bundle bundl = getArguments();
			bundl.getString("title","");
			String content = bundl.getString("content","");
			webView = (WebView) mainview.findViewById(R.id.webView);
			try
			{
			
				webView.getSettings().setJavaScriptEnabled(true);
				// The HTML is loaded with no base URL, so relative links inside the post have
				// nothing to resolve against.
				webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
				// A minimum font size of 40 keeps small text in the post readable.
				webView.getSettings().setMinimumFontSize(40);	
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return mainview;
	}
	
	

}
