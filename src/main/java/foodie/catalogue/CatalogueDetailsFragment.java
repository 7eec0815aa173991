/*
 * Shows one catalogue page, given by the "url" argument, in a WebView with JavaScript enabled, and
 * keeps every link it follows inside that WebView. The view is built once and reused, and
 * root.loadLanguage runs on resume, on destroy and after every finished page.
 */
package foodie.catalogue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;

public class CatalogueDetailsFragment extends BaseFoodieFragment {
	private View layout = null;
	private WebView web = null;
	protected String url;

	public CatalogueDetailsFragment() {	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		// The layout is cached, so later calls return the same view without reloading;
		// getArguments must have been set by the caller or this throws.
		if (layout == null) {
			url = this.getArguments().getString("url", null);
			root = (MasterFragmentActivity) getActivity();
			layout = inflater.inflate(R.layout.catalogue_view, group, false);
			web = (WebView) layout.findViewById(R.id.webview);
			// A missing url shows an error toast and leaves the WebView empty.
			if (url != null)
				showCatalogue();
			else
				showError();
		}
		return layout;
	}

	private void showError() {
		Toast.makeText(getActivity(), R.string.error_perform_action, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useActionbar = false;
		setHasOptionsMenu(true);
	}

	public void showCatalogue() {
		Toast.makeText(getActivity(), R.string.cart_loading, Toast.LENGTH_LONG).show();
		web.setWebViewClient(new HelloWebViewClient());
		web.loadUrl(url);
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
	}

	@Override
	public void onResume() {
		root.loadLanguage();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		root.loadLanguage();
		super.onDestroy();
	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link here and returning true keeps navigation inside this WebView
			// instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			root.loadLanguage();
		}
	}
}
