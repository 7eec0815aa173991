/*
 * Sends an avatar removal request through ApiTask and reports only whether the reply status was
 * 200.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;

import org.json.JSONObject;

/**
 * AsyncTask to remove image.
 *
 */
public class AvatarRemoveTask extends ApiTask {
	AvatarRemoveListener listener;
	
	public AvatarRemoveTask(Activity context, String function, Bundle bundle,
			ApiListener listener) throws Exception {
		super.init(context, function, bundle, listener);
		this.listener = (AvatarRemoveListener) listener;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// With a null result or no listener nothing is reported, so a caller waiting on
		// onRemoveFinish gets no callback.
		if (result != null && listener != null) {
      try {
        JSONParser parser = new JSONParser();
        JSONObject object = parser.resultToObject(result);
        // status is read as a string and then parsed. A non-numeric value throws and is reported
        // as failure.
        if (Integer.parseInt(object.getString("status"))!= 200){
        	listener.onRemoveFinish(false);
        }else {
        	listener.onRemoveFinish(true);
        }
      }catch (Exception e){
      		listener.onRemoveFinish(false);
          
          e.printStackTrace();
      } 
		 }
	}

}
