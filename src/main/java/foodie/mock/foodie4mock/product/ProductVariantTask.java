/*
 * Requests variant data for a product that is already loaded, merges the reply into that same
 * ProductItem and hands it back through the nested VariantListener. The endpoint path is fixed by
 * the function constant, not chosen by the caller.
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

public class ProductVariantTask extends ApiTask {

	protected VariantListener listener;
	/**
	 * parseVariantFromJson mutates this object, which is then passed to the listener on success.
	 * On failure the listener gets null instead.
	 */
	private ProductItem product;
    
        public static final String function = "/api/entry/variants";

	ProductVariantTask(Activity activity, Bundle params, ProductItem product, ApiListener listener) throws Exception {
    super(activity, ProductVariantTask.function, params, listener);
    this.listener = (VariantListener) listener;
    this.product = product;
	}
	
	public interface VariantListener extends ApiListener{
		void onQueryComplete(boolean success, ProductItem product);
	}

	@Override
    protected void onPostExecute(String result) {
		// Loading is marked finished before any outcome is reported.
		listener.onQueryStart(false);
		if (result == null) {
            // loading failed
            listener.onQueryComplete(false, null);
        }else {
		    try {
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();
				if (!(val instanceof JSONObject))
				{
					throw new JSONException("Invalid response. Response: " + result);
				}
				JSONObject object = (JSONObject) val;

				// Any status other than 200 reports failure here, and the return stops the variant
				// parsing below from running.
				if (object.getInt("status") != 200){
                    listener.onQueryComplete(false,null);
                    return;
				}
				
                // message.top_product must be an object. A missing key throws and lands in the
                // catch, which reports failure.
                JSONObject variant_json = object.getJSONObject("message").getJSONObject("top_product");
                product.parseVariantFromJson(variant_json);
                listener.onQueryComplete(true, product);
                
				
		    }catch (Exception e){
                Log.e("product", "product detail parsing error");
                Log.e("product", Log.getStackTraceString(e));
                listener.onQueryComplete(false,null);
		    }
		}
    }
}
