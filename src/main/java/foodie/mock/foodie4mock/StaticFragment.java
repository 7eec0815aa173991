/*
 * Shows a page in a WebView with JavaScript off, using the target_url and title from the fragment
 * arguments, and puts the title in the action bar. Links clicked inside the page load in the same
 * WebView. The hosting MasterFragmentActivity's loadLanguage is called when a page finishes
 * loading, on resume and on destroy.
 */
package foodie.mock.foodie4mock;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.foodie.Foodie.R;

public class StaticFragment extends Fragment {

	private String html="";
	private WebView webView;
	MasterFragmentActivity root;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MasterFragmentActivity. It is cached here because the WebView
		// callbacks and the lifecycle methods use it later.
		root = ((MasterFragmentActivity)getActivity());
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle saved) {
		View layout1 = inflater.inflate(R.layout.web_view, group,
				false);

		// Arguments must be set before the view is created. title defaults to "" when absent.
		Bundle args = getArguments();
		String url = args.getString("target_url");
		String title = args.getString("title", "");

		webView = (WebView)layout1.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true after loading the URL in this view keeps navigation inside the
				// fragment.
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				root.loadLanguage();
			}
		});
		getActivity().getActionBar().setTitle(title);

		return layout1;
	}

	public void onResume() {
		root.loadLanguage();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		root.loadLanguage();
		super.onDestroy();
	};
	
}
