package foodie.mock.foodie4mock;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import fi.foodie.Foodie.R;

/**
 * The app's Application: holds the Google Analytics tracker that the activity and its
 * AnalyticsAgent share.
 */
public class AnalyticsApplication extends Application {
	private Tracker mTracker;

	/**
	 * The tracker made from R.xml.global_tracker, created on first use.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}
}
