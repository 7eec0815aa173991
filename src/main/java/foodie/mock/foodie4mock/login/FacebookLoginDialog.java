package foodie.mock.foodie4mock.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.Util;

@SuppressLint("SetJavaScriptEnabled")
public class FacebookLoginDialog extends Dialog {
	
	//This class creates the dialog box where we log in to Facebook with our account.
	//It contains an embedded web page that retrieves the related info via https and
	//redirects that info back to the parent activity. For this part of the process
	//we need to generate the url with the appid.

	static final int MARGIN = 4;
	static final int PADDING = 2;
	
	/**
	 * These are dp amounts taken off the display width and height and scaled by density. For
	 * example, in portrait at density 2.0 the dialog is 80 px narrower and 120 px shorter.
	 */
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = {20, 60};
	static final float[] DIMENSIONS_DIFF_PORTRAIT = {40, 60};
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	
	/**
	 * %s takes the appid. The redirect_uri is a fixed marker that FbWebViewClient catches instead
	 * of showing a page.
	 */
	String base_url = new String("/api/auth/facebook?appid=%s&redirect_uri=https://androidfacebooklogin");
	String login_url = null;
	ProgressDialog spinner = null;
	WebView web_view = null;
	LinearLayout content = null;
	
	public String session_key = null;
	
	/**
	 * Starts true; only onReceivedError on a non-marker URL sets it false.
	 */
	private boolean cancelled = true;
	
	/* cons: appid, url, session_key*/
	public FacebookLoginDialog(Context context, String appid, String url) {
    	super(context);
    	login_url = url + String.format(base_url, appid);
    }

    /**
     * skey is added only when a session key is given; otherwise the URL matches the other
     * constructor's.
     */
    public FacebookLoginDialog(Context context, String appid, String url, String session_key) {
    	super(context);
    	if (session_key != null) {
    	    login_url = url + String.format(base_url, appid) + "&skey=" + session_key;
    	} else {
    	    login_url = url + String.format(base_url, appid);
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spinner = new ProgressDialog(getContext());
        spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        String loading = getContext().getResources().getString(R.string.loading);
        spinner.setMessage(loading);
        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        
        set_up_web_view();        
        
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        float[] dimensions =
                (getContext().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) ? 
                        DIMENSIONS_DIFF_LANDSCAPE : DIMENSIONS_DIFF_PORTRAIT;
                // Must come before addContentView, because requesting a window feature after
                // content has been added throws.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                addContentView(content, new LinearLayout.LayoutParams(
                        display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)),
                        (display.getHeight() -((int) (dimensions[1] * scale + 0.5f)))));
    }    
    
    
    private void set_up_web_view()
    {
    	//This function creates the embedded browser and sets up the callbacks
    	//from Facebook. When the callback from Facebook ("https://androidfacebooklogin")
    	//is found, session key is parsed and returned to the parent activity.
    	CookieSyncManager.createInstance(getContext());
        CookieManager cookie_manager = CookieManager.getInstance();
        // Cookies are cleared so the login page does not reuse an earlier web session.
        cookie_manager.removeAllCookie();
    	web_view = new WebView(getContext());
    	web_view.setVerticalScrollBarEnabled(false);
        web_view.setHorizontalScrollBarEnabled(false);
        web_view.setWebViewClient(new FbWebViewClient());
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.loadUrl(login_url);
        web_view.setLayoutParams(FILL);
        content.addView(web_view);
    }
    
    //The callback method from the web_view
    private class FbWebViewClient extends WebViewClient {
    	//Catches the redirect uri that Facebook redirects to.
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		//The url from https
    		String final_base_url = "https://androidfacebooklogin";
    		// On the marker URL the key is read from its parameters (null if absent). Dismissing
    		// then triggers FoodieLogin.onDismiss, and returning true stops the WebView loading
    		// it.
    		if (url.startsWith(final_base_url)) {
    			Bundle resp = Util.parseUrl(url);
    			//Retrieve the session key
    			session_key = resp.getString("session_key");
    			//Dismiss the web_view so parent activity can retrieve the key.
    			dismiss();
    			return true;
    		}
    		return false;
    	}
    	@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
        	String final_base_url = "https://androidfacebooklogin";
        	// The marker host may fail to load instead of being overridden, so the key is still
        	// read from the failing URL. Any other error closes the dialog with session_key left
        	// null.
        	if (failingUrl.startsWith(final_base_url)) {
    			Bundle resp = Util.parseUrl(failingUrl);
    			session_key = resp.getString("session_key");
    			dismiss();
    		}
        	else
        	{
        		cancelled = false;
        		dismiss();
        	}
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown for each page load and dismissed when that page finishes.
            spinner.show();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            spinner.dismiss();
        }

    }
	
    //Returns boolean whether the dialog was cancelled or not.
	public boolean was_cancelled()
	{
		return cancelled;
	}
    
    

}
