/*
 * POSTs a caller-built JSON document to the given function path and reports through
 * onChildUpdateFinish whether the server answered with status 200. The content is sent in its
 * string form exactly as given, with no wrapper object added.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;

import org.json.JSONObject;

public class UpdateFamilyTask extends ApiTask {

	FamilyTaskListener listener;
	public UpdateFamilyTask(Activity context, String function, JSONObject content,
			ApiListener listener) throws Exception {
		super.init_post(context, function, content.toString(), listener);
		this.listener = (FamilyTaskListener)listener;
	}

	@Override
    public void onPostExecute(String result) {
		// With no listener, the reply is not parsed at all.
		if(listener != null){
	        try {
	    	   JSONParser parser = new JSONParser();
	    	   JSONObject object = parser.resultToObject(result);
	    	   int status = Integer.parseInt(object.getString("status"));
	    	   
	    	   if (status != 200) {
	    		   listener.onChildUpdateFinish(false);
	    	   }else {
				   listener.onChildUpdateFinish(true);
			}
	        } catch (Exception e) {
	    	   listener.onChildUpdateFinish(false);
			   e.printStackTrace();
		   }
		}
    }
}
