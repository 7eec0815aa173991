/*
 * Uploads avatar data as a JSON body through ApiTask.init_post. On status 200 it passes the stored
 * image URL from message.avatar_image to the AvatarUploadListener.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;

import org.json.JSONObject;

/**
 * AsyncTask to upload image data.
 *
 */
public class AvatarUploadTask extends ApiTask {
	AvatarUploadListener listener;

	public AvatarUploadTask(Activity context, String function, JSONObject json, ApiListener listener) throws Exception {
		// The JSON object is turned into text here, and that string becomes the request body.
		super.init_post(context, function, json.toString(), listener);
		this.listener = (AvatarUploadListener) listener;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// A null result or a missing listener produces no callback at all.
		if (result != null && listener != null) {
            try {
                JSONParser parser = new JSONParser();
                JSONObject object = parser.resultToObject(result);
                if (Integer.parseInt(object.getString("status"))!= 200){
                	listener.onUploadFinish(false,null);
                	return;
                }

                // A 200 reply without message.avatar_image throws and is reported as failure with
                // a null URL.
                String imageUrl = object.getJSONObject("message").getString("avatar_image");
                listener.onUploadFinish(true, imageUrl);

            }catch (Exception e){
            	listener.onUploadFinish(false, null);
                e.printStackTrace();
            }
		}

	}

}
