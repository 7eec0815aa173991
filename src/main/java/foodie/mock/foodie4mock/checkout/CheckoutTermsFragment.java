/*
 * Shows the delivery terms page in a WebView with JavaScript enabled. The page URL comes from the
 * fragment arguments under "delivery_terms_url". Links tapped in the page open in the same
 * WebView. The host activity must be a MasterFragmentActivity: it reloads its language when a page
 * finishes loading, on resume and on destroy.
 */
package foodie.mock.foodie4mock.checkout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;

public class CheckoutTermsFragment extends Fragment
{
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.web_view, container, false);
        // The arguments bundle must have been set; it is read without a null check.
        Bundle data = this.getArguments();

        webView = (WebView) view.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        final String url = data.getString("delivery_terms_url");

        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of handing the link to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                MasterFragmentActivity root = (MasterFragmentActivity)getActivity();
                // The page can finish after the fragment is detached, when getActivity returns
                // null, so the result is checked.
                if (root != null) {
                    root.loadLanguage();
                }
            }
        });

        Activity activity = this.getActivity();
        android.app.ActionBar bar = activity.getActionBar();
        bar.setTitle(R.string.delivery_terms);

        return view;
    }

    @Override
    public void onResume()
    {
        MasterFragmentActivity root = (MasterFragmentActivity)getActivity();
        root.loadLanguage();

        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        MasterFragmentActivity root = (MasterFragmentActivity)getActivity();
        root.loadLanguage();

        super.onDestroy();
    }
}
