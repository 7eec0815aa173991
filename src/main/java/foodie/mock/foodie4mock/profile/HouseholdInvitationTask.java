/*
 * Sends a household invitation request and reports through its own nested listener whether the
 * reply status was 200.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;

import org.json.JSONObject;

/**
 * AsyncTask to send a household invitation to the server.
 *
 */
public class HouseholdInvitationTask extends ApiTask {

	HouseholdInvitationTaskListener listener;

	public interface HouseholdInvitationTaskListener extends ApiListener {
		/**
		 * Takes a boxed Boolean, but this task passes only true or false literals.
		 */
		public void onInviteSent(Boolean success);
	}

	public HouseholdInvitationTask(Activity context, String function, Bundle params,
			ApiListener listener) throws Exception {
		super(context, function, params, listener);
		this.listener = (HouseholdInvitationTaskListener) listener;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Nothing is reported when the result is null or no listener is set.
		if (result != null && listener != null) {
      try {
        JSONParser parser = new JSONParser();
        JSONObject object = parser.resultToObject(result);
        // A missing or non-numeric status throws, and after the stack trace is printed the outcome
        // is reported as false.
        if (Integer.parseInt(object.getString("status"))!= 200){
        	listener.onInviteSent(false);
        }else {
        	listener.onInviteSent(true);
        }
      }catch (Exception e){
          e.printStackTrace();
          listener.onInviteSent(false);
      } 
		 }
	}

}
