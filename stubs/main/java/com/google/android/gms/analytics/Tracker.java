/*
 * Stand-in for the Google Analytics tracker of Google Play services. Hits are built and handed
 * here, and nothing is sent or stored outside this process.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> hit) {
	}
}
