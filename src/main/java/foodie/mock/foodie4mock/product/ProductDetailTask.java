/*
 * Turns the backend's reply to a product detail request into a ProductItem and reports it to a
 * ProductDetailListener together with a status code. The constructor forwards everything to
 * ApiTask and keeps the listener cast to the narrower interface. onPostExecute then ends the
 * loading state and reports the outcome through onQueryComplete.
 */
package foodie.mock.foodie4mock.product;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.ProductItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProductDetailTask extends ApiTask {
		
	protected ProductDetailListener listener;


    public ProductDetailTask(Activity activity, String function, Bundle params, ApiListener listener) throws Exception {
        super(activity, function, params, listener);
        // A listener that does not implement ProductDetailListener makes the constructor throw
        // ClassCastException.
        this.listener = (ProductDetailListener) listener;
    }

	@Override
    protected void onPostExecute(String result) {
		  // Loading is marked finished before any outcome is reported, failures included.
		  listener.onQueryStart(false);
	    if (result == null) {
	        // loading failed
          listener.onQueryComplete(false, null, 0);
	    } else {
	        try {
              JSONTokener jtok = new JSONTokener(result);
              Object val = jtok.nextValue();
              if (!(val instanceof JSONObject)) {
                 throw new JSONException("Invalid response. Response: " + result);
              }
              JSONObject object = (JSONObject) val;
    
              // Any server status other than 200 is passed through unchanged. Status 0 is used
              // only for a null result or a parse error, since neither has a server status.
              int status = object.getInt("status");
              if (status != 200) {
                  listener.onQueryComplete(false, null, status);
              } else {
                  int num_results = object.getInt("num_results");
    
                  // A 200 reply with num_results 0 is still reported as a failure, with status
                  // 200.
                  if (num_results > 0) {
                      JSONObject entry = object.getJSONObject("message").getJSONObject("entry");
                      ProductItem product = ProductItem.parseFromJson(entry);
                      listener.onQueryComplete(true, product, status);
                  } else {
                      listener.onQueryComplete(false, null, status);
                  }
              }
	        } catch (Exception e) {
              Log.e("product detail parsing error", e.toString());
              Log.e("product", Log.getStackTraceString(e));
              listener.onQueryComplete(false, null, 0);
          }
	    }
    }
}
