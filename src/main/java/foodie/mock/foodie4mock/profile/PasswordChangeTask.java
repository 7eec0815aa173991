package foodie.mock.foodie4mock.profile;

import android.app.Activity;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PasswordChangeTask extends ApiTask
{		
	/**
	 * This listener is notified when the password change query has finished.
	 */
	public static interface PasswordChangeListener extends ApiListener 
	{
		/**
		 * Previous password change query was finished
		 * 
		 * @param status Status code returned by the server, 0 on failure
		 * @param message Server message "message" field. Null if the query failed. 
		 */
		public void onComplete(int status, JSONObject message);
	}
	
	protected PasswordChangeListener listener = null;	
	
	/**
	 * The profile is sent wrapped as {"profile": ...} in a POST body.
	 */
	public PasswordChangeTask(Activity context, JSONObject profile, ApiListener listener) throws Exception
	{
		JSONObject o=new JSONObject();
		o.put("profile", profile);
	
        super.init_post(context, "/api/user/change_password", o.toString(), listener);
        // The listener must implement PasswordChangeListener, or the cast throws.
        this.listener = (PasswordChangeListener) listener;
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		if(listener==null) return;
		
		if(result==null)
		{
			listener.onComplete(0, null);
		} else {
			try {
				JSONTokener jtok=new JSONTokener(result);
				Object val=jtok.nextValue();
				// A top-level array or bare value is rejected so that the catch reports it as a
				// failure.
				if(!(val instanceof JSONObject)) throw new JSONException("Invalid response. Response: "+result);
				JSONObject object=(JSONObject) val;
				
				// Get the API status code
				int status=Integer.parseInt( object.getString("status") );
				
				// Extract message object
				JSONObject message=object.getJSONObject("message");
				
				listener.onComplete(status, message);
			} catch(Exception e) {
				// A missing or non-numeric status, or a missing message object, reports 0 and
				// null, the same as a failed request.
				listener.onComplete(0, null);
			}
		}
	}
}
