/*
 * Builds the GET URL for a banner request from a host, the function path and the query parameters;
 * parsing of the reply comes from BannerTask. When a session key is saved in preferences, a copy
 * of the parameters gets language, session key, transaction id and app secret and is signed;
 * without one, the caller's parameters are only encoded.
 */
package foodie.mock.foodie4mock.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;

public class BannerGetTask extends BannerTask {

	BannerListener listener;
	MasterFragmentActivity root;

	public BannerGetTask(Activity context, String function, Bundle params,
			ApiListener listener) throws Exception {
		super(context, function, params, listener);

		// Runs after the parent constructor so that the URL and parameters set here are the ones
		// used.
		init(context, function, params, listener);
	}

	@Override
	public void init(Activity context, String function, Bundle params,
			ApiListener listener) throws Exception {
		this.context = context;
		this.listener = (BannerListener) listener;
		body = null;
		this.function = function;
		String apiHost = System.getProperty("foodie.banner_url", "https://banner-api.example/");
		SharedPreferences prefs = context.getSharedPreferences(
				"Foodie Preferences", Context.MODE_PRIVATE);
		String skey = prefs.getString("session_key", "");
		// Working on a copy keeps the added keys out of the caller's Bundle.
		this.params = (Bundle) params.clone();
		if (!skey.isEmpty()) {

			// Only a missing or empty language is replaced by the device language.
			if (params.getString("language", "").contentEquals("")) {
				this.params.putString("language", getDeviceLanguageWithFallback());
			}
			this.params.putString("skey", skey);
			this.params.putString("trId", Util.trId().toString());
			this.params.putString("appSecret", AppConfig.getInstance()
					.getAppSecret());
			url = apiHost + function + Util.signGetRequest(function, this.params);
		} else {
			// With no session key the request goes out unsigned with the caller's parameters as
			// given.
			url = apiHost + function + Util.encodeUrlParams(params);
		}
	}

}
