/*
 * Sends the same kind of registration request as RegisterTask, but takes its inputs from a Bundle
 * and reports an error string as well. The Bundle supplies ssn as the username, password, names,
 * email, language and two consent flags. The names, email and consent values go into a nested
 * "external" object as "true"/"false" strings. The request is posted to /api/auth/register, and
 * onPostExecute passes the status, session key and an error message to the listener.
 */
package foodie.mock.foodie4mock.register;

import android.os.Bundle;
import android.util.Log;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.User;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterTaskKonto extends ApiTask {
	RegisterListener listener;
	/**
	 * The third argument is empty on success, the server's message.error on a non-200 reply, or a
	 * fixed local text on network or parse failure.
	 */
	public interface RegisterListener extends ApiListener {
		void onRegisterComplete(int status, String sessionKey, String error);
	}
	
	public RegisterTaskKonto(MasterFragmentActivity context, Bundle params, RegisterListener listener) throws Exception {
		// Build JSON request 
		JSONObject root = new JSONObject();

		
		// The "ssn" and "password" entries are required: if either is missing, getString returns
		// null and the constructor throws NullPointerException when the value is used.
		String username = params.getString("ssn");
		String password = params.getString("password");
		String firstname = params.getString("firstname");
		String lastname = params.getString("lastname");
		String email = params.getString("email");
		String language = params.getString("language");
		// Bundle.getBoolean yields false for a missing key, so absent flags mean no consent.
		boolean newsletter = params.getBoolean("newsletter");
		boolean bonus = params.getBoolean("bonus");
		String s;
		
		// consent flags, sent as "true"/"false" strings
		String accepts_newsletter = "false";
		String accepts_bonusletter = "false";
		String accepts_sms = "false";
		
		// The newsletter flag turns on both email and SMS consent, while the weekly newsletter
		// field follows the bonus flag.
		if (newsletter) {
			accepts_newsletter = "true";
			accepts_sms = "true";
		}
		if (bonus) accepts_bonusletter = "true";
		
		// external user information sent along with the registration
		JSONObject external = new JSONObject();
		external.put("first_name", firstname);
		external.put("last_name", lastname);
		external.put("email", email);
		external.put("accepts_weekly_newsletter", accepts_bonusletter);
		external.put("accepts_email", accepts_newsletter);
		external.put("accepts_sms", accepts_sms);
		external.put("eula_accepted", "true");
		
		long transaction_id = new Random().nextLong();
		root.put("trId", transaction_id);
		
		JSONObject message = new JSONObject();
		root.put("message", message);
		
		JSONObject register = new JSONObject();
		register.put("username", username);
		
		// Unlike RegisterTask, the language comes from the caller's Bundle, not from AppConfig.
		register.put("language", language);
		
		// a password of "*" is sent as is, anything else is sent as its md5 hash
		if (password.equals("*")) s = password;
		else s = Util.md5(password);
		register.put("password", s);
		
		AppConfig config = AppConfig.getInstance();
		register.put("appid", config.getAppID());
		
		String signature = Util.md5(username.toLowerCase() + s + config.getAppID() + config.getAppSecret());
		register.put("signature", signature);
		
		if(context.getSessionKey() != null && !context.getSessionKey().isEmpty()) {
			register.put("session_key", context.getSessionKey());
		}
		
		// Include anonymous user ID if present
		User user = context.getCurrentUser();
		if (user != null && user.getUid() != null && user.isAnonymous()) {
			register.put("anon_uid", user.getUid());
		}
		
		// The external object sits inside register, next to the credentials.
		register.put("external", external);
		message.put("register", register);
		
		super.init_non_session_post_register(context, "/api/auth/register", root.toString(), listener);
		this.listener = listener;
	}
	
	@Override protected void onPostExecute(String result) {
		if (result == null) {
			listener.onRegisterComplete(0, null, "network error");
		} else {
			try {
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();
				if (!(val instanceof JSONObject)) {
					throw new JSONException("Invalid response");
				}
				JSONObject object = (JSONObject)val;
				
				int status = object.getInt("status");
				JSONObject message = object.getJSONObject("message");
				String session_key = "";
				// On 200, a missing message.auth.session_key throws and is reported as "unknown
				// error" with a null key.
				if (status == 200) {
					session_key = message.getJSONObject("auth").getString("session_key");
					listener.onRegisterComplete(status, session_key, "");
				} else {
					// A non-200 reply without message.error also ends in the catch, giving (0,
					// null, "unknown error") instead of the server's status.
					listener.onRegisterComplete(status, session_key, message.getString("error"));
				}
			} catch (JSONException e) {
				Log.d("FoodieRegister", e.toString());
				listener.onRegisterComplete(0, null, "unknown error");
			}
		}
	}
}
