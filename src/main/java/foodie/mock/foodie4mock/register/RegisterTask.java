/*
 * Builds a registration request from a username and password and posts it through the ApiTask base
 * class to /api/auth/register. The body has the shape {trId, message: {register: {...}}}, with a
 * signature over the credentials and app keys, an optional tenant, session key and anonymous uid.
 * When the post finishes, onPostExecute parses the reply and calls onRegisterComplete with the
 * status and the session key. It passes a null key when the network result is missing or the JSON
 * cannot be read.
 */
package foodie.mock.foodie4mock.register;

import android.annotation.SuppressLint;
import android.util.Log;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.User;

import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Suppresses the lint warning for toLowerCase() without an explicit locale in the signature.
 */
@SuppressLint("DefaultLocale")
public class RegisterTask extends ApiTask {
	RegisterListener listener;
	public interface RegisterListener extends ApiListener {
		void onRegisterComplete(int status, String sessionKey);
	}
	
	/**
	 * The listener passed in must implement RegisterListener; otherwise the cast at the end of the
	 * constructor throws ClassCastException.
	 */
	public RegisterTask(MasterFragmentActivity context, String username, String password, ApiListener listener) throws Exception {
		// Build JSON request 
		JSONObject root = new JSONObject();

		long transaction_id = new Random().nextLong();
		root.put("trId", transaction_id);
		
		JSONObject message = new JSONObject();
		root.put("message", message);
		
		JSONObject register = new JSONObject();
		register.put("username", username);
		
		Locale locale = context.getResources().getConfiguration().locale;
		AppConfig cfg = AppConfig.getInstance();
		
		register.put("language", cfg.getLocale().getLanguage());
		
		// tenant_id is sent only in multi-tenant mode. It is 0 when there is no user, no selected
		// store, or the store's tenant id is not positive.
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)) {
			// Use the tenant of the selected store if there is one
			if(context.getCurrentUser() != null && context.getCurrentUser().getSelectedStore() != null && 
					context.getCurrentUser().getSelectedStore().getTenant_id() > 0) {
				register.put("tenant_id", context.getCurrentUser().getSelectedStore().getTenant_id());
			} else {
				register.put("tenant_id", 0);
			}
		}
		
		// a password of "*" is sent as is, anything else is sent as its md5 hash
		String s;
		if (password.equals("*")) s = password;
		else s = Util.md5(password);
		register.put("password", s);
		
		AppConfig config = AppConfig.getInstance();
		register.put("appid", config.getAppID());
		
		// The signature covers the value actually sent as password. Example: user "Ann" with
		// password "*" signs md5("ann" + "*" + appId + appSecret). The secret itself is never put
		// in the request.
		String signature = Util.md5(username.toLowerCase() + s + config.getAppID() + config.getAppSecret());
		register.put("signature", signature);
		
		// An empty or null session key is left out entirely rather than sent blank.
		if(context.getSessionKey() != null && !context.getSessionKey().isEmpty()) {
			register.put("session_key", context.getSessionKey());
		}
		
		// Include anonymous user ID if present
		User user = context.getCurrentUser();
		if (user != null && user.getUid() != null && user.isAnonymous()) {
			register.put("anon_uid", user.getUid());
		}
		
		message.put("register", register);
		
		// The listener is stored only after the base init, so the task must not run before the
		// constructor returns.
		super.init_non_session_post_register(context, "/api/auth/register", root.toString(), listener);
		this.listener = (RegisterListener)listener;
	}
	
	@Override protected void onPostExecute(String result) {
		if (result == null) {
			listener.onRegisterComplete(0, null);
		} else {
			try {
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();
				// A reply that parses to anything other than an object takes the same path as
				// malformed JSON: status 0 with a null key.
				if (!(val instanceof JSONObject)) {
					throw new JSONException("Invalid response");
				}
				JSONObject object = (JSONObject)val;
				
				int status = object.getInt("status");
				JSONObject message = object.getJSONObject("message");
				// For a non-200 status the caller gets an empty key, while null marks a network or
				// parse failure. A 200 reply without message.auth.session_key throws and is
				// reported as (0, null).
				String session_key = "";
				if (status == 200) {
					session_key = message.getJSONObject("auth").getString("session_key");
				}
				
				listener.onRegisterComplete(status, session_key);
			} catch (JSONException e) {
				Log.d("FoodieRegister", e.toString());
				listener.onRegisterComplete(0, null);
			}
		}
	}
}
