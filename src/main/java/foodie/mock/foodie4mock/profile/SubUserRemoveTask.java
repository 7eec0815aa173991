/*
 * Reports the outcome of a sub-user removal request to a FamilyTaskListener through
 * onSubUpdateFinish. Only status 200 gives true; a null result, any other status or an unparseable
 * reply gives false.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;

import org.json.JSONObject;

public class SubUserRemoveTask extends ApiTask{

	FamilyTaskListener listener;
	public SubUserRemoveTask(Activity context, String function, Bundle params, ApiListener listener) throws Exception {
		super(context, function, params, listener);
		// The listener must implement FamilyTaskListener, or the constructor throws
		// ClassCastException.
		this.listener = (FamilyTaskListener) listener;
	}
	
	 @Override
     public void onPostExecute(String result) {
         // A null result is reported as a failure rather than ignored.
         if (result == null) {
        	 listener.onSubUpdateFinish(false);
        	 return;
         }
         
         try {
      	   	JSONParser parser = new JSONParser();
      	   	JSONObject object = parser.resultToObject(result);
      	   	int status = Integer.parseInt(object.getString("status"));
      	   	
      	   	if (status != 200) {
      	   		listener.onSubUpdateFinish(false);
			}else {
				listener.onSubUpdateFinish(true);
			}
         } catch (Exception e) {
			 listener.onSubUpdateFinish(false);
			 e.printStackTrace();
		 }
     }
}
