/*
 * Posts the user's profile, wrapped as {"profile": ...}, to "/api/user/profile" and hands the
 * response's status and message object to a LoyaltyCardListener. A missing response, a body that
 * is not a JSON object, or any parse failure becomes onComplete(0, null), so status 0 marks a
 * local failure rather than a server code.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoyaltyCardTask extends ApiTask {
    
    /**
     * The listener passed in must implement LoyaltyCardListener, or the cast in the constructor
     * throws ClassCastException.
     */
    protected LoyaltyCardListener listener = null;
    
    public LoyaltyCardTask(Activity activity, JSONObject profile, ApiListener listener) throws Exception {
        JSONObject request = new JSONObject();
        request.put("profile", profile);
        super.init_post(activity, "/api/user/profile", request.toString(), listener);
        this.listener = (LoyaltyCardListener) listener;
    }
    
    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
           
            if(result == null) {
                listener.onComplete(0, null);
            } else {
                try {
                    JSONTokener jtok = new JSONTokener(result);
                    Object val = jtok.nextValue();
                    if (val instanceof JSONObject) {
                        JSONObject object = (JSONObject) val;
                        // The status is read as a string and then parsed, so both 200 and "200" in
                        // the JSON give 200. A non-numeric status throws and is reported as 0.
                        int status = Integer.parseInt(object.getString("status"));
                        // The message object is required: if it is missing, the call fails and
                        // reports (0, null) even when the status was a success.
                        JSONObject message = object.getJSONObject("message");
                        listener.onComplete(status, message);                                                
                    } else {
                        throw new JSONException("Invalid response. Response: " + result);
                    }                            
                } catch (Exception e) {
                    listener.onComplete(0, null);
                }            
            }

        }
    }
    
    public interface LoyaltyCardListener extends ApiListener {
        public void onComplete(int status, JSONObject message);
    }
}
