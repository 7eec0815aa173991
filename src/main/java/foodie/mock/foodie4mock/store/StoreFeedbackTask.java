/*
 * Builds a JSON body of the form {"feedback":{store_guid, public, body, type, external_type}} from
 * the bundle and posts it to /api/store/feedback through init_post.
 */
package foodie.mock.foodie4mock.store;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.ActionApiTask;
import foodie.mock.foodie4mock.ApiListener;

import org.json.JSONObject;

public class StoreFeedbackTask extends ActionApiTask {

    public StoreFeedbackTask(Activity context, Bundle params, ApiListener listener)
            throws Exception {

        JSONObject o = new JSONObject();
        JSONObject feedback = new JSONObject();
        feedback.put("store_guid", params.getString("store_guid"));
        // Bundle.getBoolean returns false when the key is absent, so a missing "public" flag is
        // sent as false.
        feedback.put("public", params.getBoolean("public"));
        feedback.put("body", params.getString("body"));
        feedback.put("type", params.getString("type"));
        // The optional external_type is sent only when the bundle holds a non-null value for it.
        if (params.getString("external_type",null) != null) 
            feedback.put("external_type", params.getString("external_type"));
        o.put("feedback", feedback);

        super.init_post(context, "/api/store/feedback", o.toString(), listener);
        // The listener must be an ActionApiListener; any other type makes the constructor throw
        // ClassCastException.
        this.listener = (ActionApiListener) listener;
    }
}
