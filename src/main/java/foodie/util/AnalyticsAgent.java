package foodie.util;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.Order;
import foodie.mock.foodie4mock.models.PaymentMethod;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.HashMap;
import java.util.Map;

/*
 * This class acts as a public interface to analytics libraries.
 * Extend this class and override the methods to integrate alternate libraries, like Tealium
 * The default integration supports Google Analytics / Tag Manager and Flurry 
 * */
public class AnalyticsAgent {
	public Tracker mTracker;
	protected boolean flurry;
	protected boolean ga;
	protected MasterFragmentActivity root;

	/**
	 * ctx must be a MasterFragmentActivity. The flags are read once here, so later config changes
	 * are not seen.
	 */
	public AnalyticsAgent(Tracker t, Context ctx) {
		mTracker = t;
		flurry = AppConfig.getInstance().isFunctionEnabled(AppConfig.FLURRY_FUNCTION);
		ga = AppConfig.getInstance().isFunctionEnabled(AppConfig.GOOGLE_ANALYTICS);
		root = (MasterFragmentActivity)ctx;
	}


	//log a generic event to analytics libraries. event shouldn't have the "action" prefix
	public void logEvent(String event) {
		// Every event goes under category "action", which is why callers leave that prefix off.
		if(ga) mTracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction(event).build());
		if(flurry) FlurryAgent.logEvent(event);
	}

	//log a generic event to analytics libraries(GA and Flurry). event shouldn't have the "action" prefix
	//event is prepended to subject
	public void  logEvent(String event, String subject) {
		// No separator is added: "share" and "Facebook" give "shareFacebook".
		event+=subject;
		if(ga) mTracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction(event).build());
		if(flurry) FlurryAgent.logEvent(event);
	}


	//log a screen view event to Google Analytics. This doesn't go through TagManager
	public void logScreen(String screenName){
		if(ga) {
			// The screen name stays set on the tracker, so later hits from it carry this name too.
			mTracker.setScreenName(screenName);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
	
	//log a timing event to Google Analytics.
	public void logTime(String category, long ms){
		if(ga) {
			mTracker.send(new HitBuilders.TimingBuilder()
					.setCategory(category)
					.setValue(ms)
					.build());
		}
	}

	//log an impression event through the TagManager data layer
	public void logImpression(String id, String name) {
		try{
			// Not gated by the ga or flurry flags; any failure is swallowed with a verbose log
			// only.
			DataLayer dataLayer = TagManager.getInstance(root).getDataLayer();
			Map<String, Object> tempImpressionMap = new HashMap<String, Object>();
			tempImpressionMap.put("id", id);
			tempImpressionMap.put("name", name);
				dataLayer.push("ecommerce", DataLayer.mapOf("impressions", DataLayer.listOf(DataLayer.listOf(tempImpressionMap))));
		} catch(Exception e) {Log.v("analytics", "impression error caught");}
	}

	//log a generic screen view event to the analytics libraries
	public void logTagScreen(String screenName){}
	//log an event with an associated product object
	public void logTagProduct(ProductItem product) {} 

	//add or remove an item in the shopping cart
	// operation = true/false is add/remove 
	public void logTagProductCart(ProductItem product, boolean operation, int count) {} 
	
	//log a checkout step
	public void logCheckoutState(int step, PaymentMethod method){}
	
	//log a purchase event
	public void logPurchase(Order order, String revenue, String tax, String shipping){}
}
