/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which is not available
 * to this build. It has only the calls the app makes, and it records and sends nothing: every
 * event stays in this process and is dropped.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}
}
