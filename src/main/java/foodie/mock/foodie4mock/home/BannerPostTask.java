/*
 * Builds a signed POST for a banner request, while reading the reply is left to BannerTask. The
 * constructor turns the Bundle keys slug, client, optional language and store_guid into a JSON
 * body with a one-element target array. init_post then adds the transaction id and an auth block
 * of signature and session key and stores the result as a UTF-8 body. The function string is used
 * directly as the URL.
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

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class BannerPostTask extends BannerTask {

	BannerListener listener;
	MasterFragmentActivity root;

	public BannerPostTask(Activity context, String function, Bundle params,
			ApiListener listener) throws Exception {
		super(context, function, params, listener);

		JSONObject content = new JSONObject();
		content.put("slug", params.get("slug"));
		content.put("client", params.get("client"));
		// A missing language is left out of the body rather than sent as null.
		if (params.get("language") != null) {
			content.put("language", params.get("language"));
		}

		JSONArray targetArray = new JSONArray();
		JSONObject targetObj = new JSONObject();
		targetObj.put("store_guid", params.get("store_guid"));
		targetArray.put(targetObj);
		content.put("target", targetArray);

		// Called after the parent constructor, so the URL and body set here are the ones used.
		init_post(context, function, content.toString(), listener);
	}

	@Override
	public void init_post(Activity context, String function, String content,
			ApiListener listener) throws Exception {
		SharedPreferences prefs = context.getSharedPreferences(
				"Foodie Preferences", Context.MODE_PRIVATE);
		Bundle params = new Bundle();
		params.putString("skey",
				prefs.getString("session_key", "-1"));
		params.putString("trId", Util.trId().toString());
		params.putString("appSecret", AppConfig.getInstance().getAppSecret());

		this.context = context;
		url = function;
		this.listener = (BannerListener) listener;

		// A local JSON body built from the content string; the activity field of the same name is
		// left untouched.
		JSONObject root = new JSONObject(content);

		root.put("trId", params.getString("trId"));
		if (params.containsKey("skey")) {
			// The signature covers session key, transaction id and app secret; the secret goes
			// only into the signature, while the body carries the signature and session key.
			String sig = Util.signPostRequest(params);
			JSONObject auth = new JSONObject();
			auth.put("sig", sig);
			auth.put("skey", params.getString("skey"));
			root.put("auth", auth);
		}

		// Encoded explicitly as UTF-8 so non-ASCII values in the body keep their characters.
		StringEntity req_entity = new StringEntity(root.toString(), "UTF-8");
		body = req_entity;
		this.function = function;
	}

}
