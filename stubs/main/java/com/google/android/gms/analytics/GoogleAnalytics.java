/*
 * Stand-in for Google Analytics of Google Play services (com.google.android.gms.analytics), which
 * no registry here serves. It has only the calls the app makes, and nothing it is given leaves this
 * process.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * configResId names the tracker's XML configuration; the stand-in reads nothing from it.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
