/*
 * Stand-in for Google Tag Manager of Google Play services (com.google.android.gms.tagmanager),
 * which no registry here serves. It has only the calls the app makes; its data layer stays in this
 * process.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

public class TagManager {
	private static TagManager instance;
	private final DataLayer dataLayer = new DataLayer();

	private TagManager() {
	}

	public static synchronized TagManager getInstance(Context context) {
		if (instance == null)
			instance = new TagManager();
		return instance;
	}

	public DataLayer getDataLayer() {
		return dataLayer;
	}
}
