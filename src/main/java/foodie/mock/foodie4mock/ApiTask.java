/*
 * Performs one HTTP call to the API host on a background thread and passes the raw response text
 * to onPostExecute, which subclasses override to parse it. One of the init variants must run
 * before execute. init builds a signed or plain GET URL from a bundle of parameters, while the
 * post variants build a POST to host plus function with a JSON body. doInBackground may first
 * serve a response from a file cache described by CacheInfo; otherwise it fetches the response and
 * writes JSON-object responses back into that cache. Every response, cached or fresh, is checked
 * for an expired session, which is announced by a SESSION_EXPIRED broadcast.
 */
package foodie.mock.foodie4mock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.CacheInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiTask extends AsyncTask<Void, Void, String>{
	protected String url = null;
	protected ApiListener listener = null;
	/**
	 * A non-null body switches doInBackground from a GET to a POST of this entity.
	 */
	protected StringEntity body = null;
	protected Activity context = null;

	protected String cache_file = null;
	protected String namespace = null;
	
	/**
	 * When null, the cache is neither read nor written.
	 */
	protected CacheInfo cache_info = null;
	
	protected String function = null;
	
	/**
	 * The cloned and enriched bundle built by init; its skey entry is also passed along with the
	 * GET call.
	 */
	protected Bundle params;
	
	/**
	 * Leaves every field null, so one of the init methods has to be called before execute.
	 */
	public ApiTask() throws Exception{}
	
	
	public ApiTask(Activity context,String function, Bundle params,ApiListener listener) throws Exception{
		
		init(context, function, params, listener);
		
		
	}
	/**
	 * Builds a GET URL. When a session key is stored, the parameters are enriched with language,
	 * version, session and transaction entries and then signed. Without one, the caller's
	 * parameters are only URL-encoded.
	 */
	public void init(Activity context,String function, Bundle params,ApiListener listener) throws Exception{
		this.context = context;
		this.listener = listener;
		this.body = null;
		
		this.function = function;
		
		final String apiHost = Util.getHttpBase();
		SharedPreferences prefs = context.getSharedPreferences("Foodie Preferences", Context.MODE_PRIVATE);
		
		// An empty default marks "no session" and selects the unsigned branch below.
		String skey = prefs.getString("session_key", ""); 
		
		/*
		 * work on a copy so the caller's bundle is never modified
		 */
		this.params = (Bundle)params.clone();
		
		// Multi tenant
		if(AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)){
			
			// -1 means that no tenant is stored in the app preferences.
			int tenant_id= ((MasterFragmentActivity)context).getAppPreferences()
					.getInt("tenant_id", -1);
			
			/*
			 * prefer the tenant of the user's selected store
			 */
			try{
				// Any failure along this chain, such as no user or no selected store, is swallowed
				// and the stored value is kept.
				tenant_id =((MasterFragmentActivity) context).getCurrentUser()
					.getSelectedStore().getTenant_id();
			}catch(Exception e){}
			
			// -2 marks a caller that supplied no tenant_id; an explicit value from the caller,
			// even -1, is left untouched. Example: stored -1, no selected store and registered
			// tenant -1 sends tenant_id 1.
			if(params.getInt("tenant_id",-2) == -2){
				/**
				 * if a tenant id is known use that 
				 * otherwise use registration information
				 */
				if(tenant_id == -1){
					tenant_id = ((MasterFragmentActivity) context).getRegisteredTenant();
					if(tenant_id == -1)
						this.params.putInt("tenant_id", 1);
					else
						this.params.putInt("tenant_id", tenant_id);
				}else{
					this.params.putInt("tenant_id", tenant_id);
				}
			}
		}
		
		// skey added as a session key
		if (!skey.isEmpty()){	
			
			// Language is added only when multi-tenant mode is off and the caller passed none.
			if(!AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)){
				if (params.getString("language", "").contentEquals("")  ) {
					this.params.putString("language", getDeviceLanguageWithFallback());
				}
			}

			// If the package lookup fails, version stays empty and the parameter becomes just
			// "Android_".
			String version = "";
			try {
				version = context.getPackageManager()
						  .getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {}
			
			this.params.putString("app_version", "Android_" + version);
			
			this.params.putString("skey", skey);
			this.params.putString("trId", Util.trId().toString()); // this is added to params which are used to generate url post request or to sign post request
			// These entries form the bundle that signGetRequest receives, so every value that
			// takes part in the signature has to be put before the call below.
			this.params.putString("appSecret",AppConfig.getInstance().getAppSecret());
			
			// Whatever the signing helper returns is appended directly after the function name.
			url = apiHost + function + Util.signGetRequest(function, this.params);
		}else{
			// The unsigned branch encodes the caller's original bundle.
			url = apiHost + function + Util.encodeUrlParams(params);
		}
	}
	
	public void init_get(Activity context,String function, Bundle params,ApiListener listener) throws Exception{
		init(context, function, params, listener);
	}
	/**
	 * Returns the device language if it appears in the configured supported list, otherwise the
	 * language of the configured locale. Example: device language "de" with a supported list of
	 * "fi" and "en" returns the configured locale's language.
	 */
	public String getDeviceLanguageWithFallback(){
		String language =context.getResources().getConfiguration().locale.getLanguage();
		AppConfig cfg = AppConfig.getInstance();
		List<String> supportedLanguages = cfg.getSupportedLanguages();
		boolean supported = false;
		for (int i = 0; i < supportedLanguages.size(); i++) {
			// The loop does not stop at a match; only whether any entry matched matters.
			if (language.contentEquals(supportedLanguages.get(i)) ) {
				supported = true;
			}
		}
		
		if ( !supported ) {
			// fall back to the language of the configured locale
			Locale locale = cfg.getLocale();
			language = locale.getLanguage();
		}
		
		return language;
	}
	/**
	 * Signs with the stored session key and defaults to "-1" when none is stored, so the bundle
	 * always holds skey and create_body always adds an auth block. The params field is not set
	 * here.
	 */
	public void init_post(Activity context,String function, String contentPart,ApiListener listener) throws Exception{
		final String apiHost = Util.getHttpBase();
		
		SharedPreferences prefs = context.getSharedPreferences("Foodie Preferences", Context.MODE_PRIVATE);
		Bundle params = new Bundle();
		
		// Add data to be signed into params
		params.putString("skey", prefs.getString("session_key", "-1"));
		params.putString("trId", Util.trId().toString()); // this is added to params which are used to generate url post request or to sign post request
		params.putString("appSecret",AppConfig.getInstance().getAppSecret());
	
		this.context = context;
		url = apiHost + function;
		this.listener = listener;

		
		body = create_body(params,contentPart);
		this.function = function;
	}

	/**
	 * Only trId goes into the bundle, so create_body adds no auth block to this request.
	 */
	public void init_non_session_post(Activity context,String function, String contentPart,ApiListener listener) throws Exception{
		final String apiHost = Util.getHttpBase();

		Bundle params = new Bundle();
		params.putString("trId", Util.trId().toString());

		this.context = context;
		url = apiHost + function;
		this.listener = listener;
		this.context = context;

		body = create_body(params,contentPart);

		this.function = function;
	}
	
	/**
	 * Sends content verbatim as UTF-8, without the trId, tenant, version or auth envelope that
	 * create_body adds.
	 */
	public void  init_non_session_post_register(Activity context,String function, String content,ApiListener listener) throws Exception{
		final String apiHost = Util.getHttpBase();
		
		this.url = apiHost + function;
		this.listener = listener;
		
		body = new StringEntity(content , "UTF-8");
		
		this.function = function;
	}
	
	public void setCacheInfo(CacheInfo cacheInfo) {
		this.cache_info = cacheInfo;
	}
	
	/**
	 * Returns the raw response text, or null if nothing was fetched. Any exception is logged, and
	 * whatever ret holds at that point is still returned.
	 */
	@Override
	protected String doInBackground(Void... arg0) {
		boolean use_cache = false;
		
		String ret = null;
		
		try {

			// Store and retrieve a valid JSONObject?
			if (cache_info!=null && isCacheValid(cache_info)) {
				// A cache file that exists but cannot be deserialized yields null and counts as a
				// miss.
				ret = getCachedRequest(cache_info);
				if (null ==ret){
					use_cache = false;
				}else{
					use_cache = true;
				}
				
				/*
				 * Try to parse the cached results
				 * If it's not valid then use a fresh copy instead
				 */
				if(use_cache){
					JSONTokener jtok = new JSONTokener(ret);
					
					Object val = jtok.nextValue();
					
					// A cached value that parses to anything other than a JSON object is discarded
					// and fetched afresh.
					if(!(val instanceof JSONObject)){
						
						use_cache = false;
					}
				}
				
			}
			if ( !use_cache ) {
				if ( body != null ) {
					new Scanner(body.getContent(), "UTF-8").useDelimiter("\\A").next();
				}
				
				
				// A null body means GET; the session key, when present in params, goes along as
				// the second argument.
				if(body == null){
					if(params!=null && params.containsKey("skey")){
						ret = Util.httpGetRequest(url, params.getString("skey"));
					}else{
						ret = Util.httpGetRequest(url,null);
					}
				}
				else {
					ret = Util.httpPostRequest(url, body);
				}
				
				// Only responses that parse to a JSON object are written, so a non-object response
				// does not replace the cache.
				if(cache_info!=null){
					/*
					 * Do not cache anything if there is an error in result
					 * Otherwise we are caching and displaying error data
					 */
					JSONTokener jtok = new JSONTokener(ret);
					
					Object val = jtok.nextValue();
					
					if(val instanceof JSONObject){
						saveCache(cache_info,ret);
					}
				}
			}
			
			/*
			 * If there is session expiration then trigger the session task
			 */
			if(!isSessionValid(ret)){
				
					// Runs for cached and fresh responses alike, so an expired-session reply
					// served from the cache also triggers the broadcast.
					Log.e("api","session expired! broadcasting to activity ...");
					Log.e("api","Session expired function: "+ function);
					Intent i = new Intent("SESSION_EXPIRED");
					
					
					// Requires a non-null context; a failure here is caught below and the response
					// is still returned.
					context.sendBroadcast(i);

			}
			
		} catch (Exception e) {
			Log.e("api",Log.getStackTraceString(e));
		}
		return ret;
	}

	/**
	 * Empty or null text counts as valid. Examples: {"status":401} gives false, {"status":"error"}
	 * gives false, {"status":"OK"} gives true, and {"status":200} gives true because a numeric
	 * status is checked only against 401.
	 */
	public boolean isSessionValid(String result) throws JSONException{
		if(result==null || result.length() == 0)
			return true;
		
		JSONTokener jtok = new JSONTokener(result);
		Object val = jtok.nextValue();
		if (val instanceof JSONObject) {
			JSONObject object = (JSONObject) val;
			
			// The raw value decides below whether the textual status check applies; only a String
			// status is compared with "ok".
			Object obj = object.get("status");
			
			// optInt also converts numeric text, so "401" given as a string is treated as 401.
			int status	= object.optInt("status", 0);
			
			/*
			 * Failed authentication (e.g. a wrong login) is not
			 * treated as an expired session
			 */
			if(object.has("message")){
				// A message that is present but not an object throws JSONException to the caller.
				JSONObject message = object.getJSONObject("message");
				
				if(message.has("error")){
					String error = message.getString("error");
					if( error.equalsIgnoreCase("Authentication failed") || 
						error.equalsIgnoreCase("Too many failed login attempts for user.")){
						// These two login errors are reported as valid, so a failed sign-in does
						// not trigger the expired-session broadcast.
						return true;
					}
				}
			}
			
			// Session expired in case of 401 or a non-"ok" status text
			if  ( status == 401 ) {
				return false;
			}
			else if(obj instanceof String){
				String statusT = object.getString("status"); 
				// Lower-casing makes "OK", "Ok" and "ok" all count as a live session.
				if(!statusT.toLowerCase().contentEquals("ok")){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Writes the response with Java object serialization, the same form getCachedRequest reads
	 * back, to the file FileCache resolves for the key. The file stream is closed in finally even
	 * if serialization fails.
	 */
	public void saveCache(CacheInfo cacheinfo,String ret) throws Exception{
		FileCache fc = new FileCache(context, cacheinfo.namespace);
		File f = fc.resolveCacheFile(cacheinfo.cacheKey);
		FileOutputStream fos = new FileOutputStream(f);
		try{
			ObjectOutputStream out = new ObjectOutputStream(fos);
			
			out.writeObject(ret);
			out.close();
		}finally{
			fos.close();
		}
	}
	
	/**
	 * Check to see if the cache is valid and up-to-date
	 * @param cacheinfo
	 * @return
	 * @throws Exception
	 */
	public boolean isCacheValid(CacheInfo cacheinfo) throws Exception{
		// The cache counts as valid exactly when getCacheFile returns a file for the key within
		// the allowed age.
		if(cacheinfo!=null && this.getCacheFile(cacheinfo)!=null)
			return true;
		return false;
	}
	
	public String getCachedRequest(CacheInfo cacheinfo) throws Exception{
		File f = this.getCacheFile(cacheinfo);
		
		String cachedObject = null;
		if(f!=null && f.exists()){
		
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(f);
				ObjectInputStream ois = new ObjectInputStream(fis);
				
				// Any read or deserialization error is swallowed and leaves null, which
				// doInBackground treats as a cache miss.
				cachedObject = ois.readObject().toString();
				ois.close();
			}catch(Exception e){
			}finally{
				if(fis!=null){
					try{ fis.close(); }catch(Exception e){}
				}
			}
		}else{
			cachedObject = null;
		}
		return cachedObject;
	}
	public File getCacheFile(CacheInfo cacheinfo) throws Exception{
		FileCache fc = new FileCache(context, cacheinfo.namespace);
		// Converts cachedHours to seconds for the maximum age; for example, 2 hours allows files
		// up to 7200 seconds old.
		File f = fc.getCachedFile(cacheinfo.cacheKey,3600 * cacheinfo.cachedHours);
		return f;
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the background work and always asks the listener to show
		// progress.
		if(listener!=null )
			listener.onQueryStart(true);
	}
	@Override
	protected void onPostExecute(String result) {}
	
	
	/*
	 * Create body for the post api requests
	 */
	protected StringEntity create_body(Bundle params, String contentPart){
		// Builds the JSON envelope of trId, an optional tenant_id, app_version, an optional auth
		// block and an empty message placeholder. The raw contentPart text is then spliced in
		// place of that placeholder, so it must itself be a valid JSON value. On any failure it
		// logs and returns null, and a null body makes doInBackground send a GET instead.
		StringEntity entity;
		try {
			JSONObject root = new JSONObject();
			root.put("trId", params.getString("trId"));
			
			if(AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)){
				try{
					int tenant_id = ((MasterFragmentActivity) context).getCurrentUser().getSelectedStore().getTenant_id();
					if(tenant_id == -1)
						root.put("tenant_id", 1);
					else
						root.put("tenant_id",tenant_id );
				}catch(Exception e){}
			}
			
			// App version
			String version = "";
			try
			{
			    version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
			catch (Exception e) {}
			
			root.put("app_version", "Android_" + version);
			
			// Only a bundle that carries skey gets an auth block holding the signature and the
			// key.
			if(params.containsKey("skey")){
				String sig = Util.signPostRequest(params);
				JSONObject auth = new JSONObject();
				auth.put("sig", sig);
				auth.put("skey", params.getString("skey"));
				root.put("auth", auth);
			}
			
			root.put("message", "");
			
			String content = root.toString();
			String msg = "\"message\":";
			
			int pos = content.indexOf(msg);
			if(pos==-1){
				throw new Exception("invalid json");
			}
			
			// pos now points at the opening quote of the empty placeholder string.
			pos += msg.length();
			
			// replace the empty message placeholder with the raw content part
			String c = content.substring(0, pos) + contentPart;
			
			// The three characters skipped are the placeholder's two quotes plus the character
			// after them. Example: when the serialized text ends in "message":"" followed by the
			// closing brace, pos + 3 equals the length, so contentPart and a closing brace are
			// appended. When another field follows, the skipped character is the comma, which is
			// written back before the rest.
			if( (pos + 3) < content.length() ){
				c += "," + content.substring(pos + 3 ,content.length());
			}else{
				c += "}";
			}
			
			entity = new StringEntity(c,"UTF-8");
			} catch (Exception e) {
				Log.e("api",Log.getStackTraceString(e));
				entity = null;
			}
		return entity;
	}
	public String getFunction(){
		return this.function;
	}
	public void setCacheFile(String cache_file, String namespace) {
		this.cache_file = cache_file;
		this.namespace = namespace;
	}
}
