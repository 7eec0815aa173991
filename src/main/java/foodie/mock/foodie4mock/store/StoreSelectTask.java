/*
 * Saves the user's chosen store by posting {"profile":{"selected_store_guid":guid}} to
 * /api/user/profile through init_post.
 */
package foodie.mock.foodie4mock.store;

import android.app.Activity;

import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.ActionApiTask;
import foodie.mock.foodie4mock.ApiListener;

import org.json.JSONObject;

public class StoreSelectTask extends ActionApiTask {

    public StoreSelectTask(Activity context, String storeGuid, ApiListener listener)
            throws Exception {

        JSONObject o = new JSONObject();
        JSONObject profile = new JSONObject();
        profile.put("selected_store_guid", storeGuid);
        o.put("profile", profile);

        super.init_post(context, "/api/user/profile", o.toString(), listener);
        // The listener must be an ActionApiListener; any other type makes the constructor throw
        // ClassCastException.
        this.listener = (ActionApiListener) listener;
    }
}
