/*
 * Shows a web page's processed HTML in a WebView. onCreateView inflates the layout, reads
 * "target_url" from the fragment arguments and starts a ParseHtmlFromUrlTask with this fragment as
 * listener. When the task calls onQueryComplete, the returned HTML is loaded into the WebView.
 */
package foodie.tos;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.HtmlListener;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.ParseHtmlFromUrlTask;

public class WebViewContentFragment extends Fragment implements HtmlListener{
	MasterFragmentActivity root;
	LayoutInflater inflater;
	View layoutView;
	WebView webView;
	ViewGroup group;		
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = (MasterFragmentActivity) getActivity();
		setHasOptionsMenu(false);			
	}
	

	
	@Override 
	public View onCreateView(LayoutInflater inflater, final ViewGroup group, Bundle saved)  {		
		// Passing false lets the fragment manager attach the view. The inflated view is kept so
		// onQueryComplete can find the WebView in it later.
		layoutView = inflater.inflate(R.layout.web_view, group, false);
		
		//Get our targeted url from fragment arguments
		String url = getArguments().getString("target_url", "");
		

		//Parse and insert content in html
		try {
			// The task receives root, which onCreate sets earlier in the lifecycle. If
			// construction or execution throws, the error is only printed and an empty layout is
			// returned.
			ParseHtmlFromUrlTask task  = new ParseHtmlFromUrlTask(root, url, this);
			task.execute();
		} catch(Exception e) {e.printStackTrace();}
				
		return layoutView;
	}
	
	/**
	 * Start notifications are ignored, so no progress is shown while the page loads.
	 */
	@Override
	public void onQueryStart(boolean start) {
		
	}

	@Override
	public void onQueryComplete(String formatted_html) {
		
		webView =(WebView) layoutView.findViewById(R.id.webView);
		// A null base URL resolves relative links against about:blank. The string is read as UTF-8
		// HTML.
		webView.loadDataWithBaseURL(null, formatted_html, "text/html", "UTF-8", null);
	}

	
}
