/*
 * Loads the current user's profile with all assortment groups and delivers it as a User to a
 * UserProfileListener. A null result goes to onNetworkFailed. A reply that is not a status-200
 * object holding message.profile gives onQueryComplete(false, null). On success, the whole message
 * object is written to the file cache before the listener is called.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.FileCache;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.models.UserProfileListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserProfileTask extends ApiTask {

    protected UserProfileListener listener;

    public UserProfileTask(Activity context, ApiListener listener) throws Exception {
        Bundle params = new Bundle();
        params.putString("assortment_groups", "all");     //fetch all assortment groups
        super.init(context, "/api/user/profile", params, listener);
        this.listener = (UserProfileListener) listener;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null)
            listener.onNetworkFailed();
        else {
            try {
                JSONTokener jtok = new JSONTokener(result);
                Object val = jtok.nextValue();
                if (!(val instanceof JSONObject))
                    throw new JSONException("Invalid response. "
                            + "Response: " + result);
                JSONObject object = (JSONObject) val;
                int status = Integer.parseInt(object.getString("status"));
                if (status != 200)
                    listener.onQueryComplete(false, null);
                else {
                    JSONObject message = object.getJSONObject("message");
                    JSONObject profile = message.getJSONObject("profile");
                    // cache_file and namespace are inherited from ApiTask, and if either is null
                    // nothing is cached. If the cache write throws, the catch reports failure even
                    // though the reply was valid.
                    if (cache_file != null && namespace != null) {
                        FileCache fc = new FileCache(context, namespace);
                        fc.writeJSONToCache(message, cache_file);
                    }
                    listener.onQueryComplete(true, User.parseFromJson(profile));
                }
            } catch (Exception e) {
                // Errors are logged with their full stack trace under the tag "user parsing".
                Log.e("user parsing", Log.getStackTraceString(e));
                listener.onQueryComplete(false, null);
            }
        }
    }

}
