/*
 * Parses the server's reply to a cart share request and reports the outcome through a
 * CartShareTaskListener, where type tells email sharing (3) from SMS sharing (5), as the inline
 * comments mark them. The constructor keeps the email address or phone number from the request
 * params so that a successful share can hand it back. On failure, only the SMS type forwards the
 * server's error text.
 */
package foodie.mock.foodie4mock.cart;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.Cart;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CartShareTask extends ApiTask {
	private String name;
	private String sms;
	private int type;
	
	public interface CartShareTaskListener extends ApiListener {
		public void onComplete(boolean success, int type_id, String obj);
	}
	private CartShareTaskListener listener = null;
	
	public CartShareTask(Activity context, Cart cart, Bundle params, ApiListener listener, 
							String api_function, int type) throws Exception {
		super(context, api_function, params, listener);
		this.name = params.getString("email", null);
		this.sms  = params.getString("num", null);
		// The cast throws ClassCastException unless the listener passed in implements
		// CartShareTaskListener.
		this.listener = (CartShareTaskListener)listener;
		this.type = type;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Tells the listener the query has ended before any outcome is reported.
		listener.onQueryStart(false);
		if ( result == null ) {
			listener.onComplete(false, 0, null);
		} else {
			try {
				// parse the result
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();
				if ( val instanceof JSONObject ) {
					JSONObject object = (JSONObject)val;
					int status = object.getInt("status");
					// This is read before the status check, so a reply lacking a message object
					// fails through the JSONException path even when status is 200.
					JSONObject message = object.getJSONObject("message");
					
					// check the result status
					if ( status == 200 ) {
						// success
						if ( type == 3 ) {
							// shared by email
							listener.onComplete(true, type, this.name);
						} else if ( type == 5 ) {
							// shared by sms
						    listener.onComplete(true, type, this.sms);	
						}
					} else {
						// failed
						if ( type == 5 ) {
							listener.onComplete(false, type, message.getString("error"));
						} else {
							listener.onComplete(false, 0, null);
						}
					}
					
				} else {
					throw new JSONException("Invalid response. Response: " + result);
				}		
			} catch (JSONException e) {
				Log.e("cart", Log.getStackTraceString(e));
				listener.onComplete(false, 0, null);
			}
		}
	}
}
