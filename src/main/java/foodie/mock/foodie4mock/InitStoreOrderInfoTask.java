/*
 * Fetches a store's order info and reports only whether payment on delivery is offered.
 * onPostExecute walks message.store_info.payment_methods.on_delivery in the response and passes
 * the outcome to the InitStoreOrderInfoTaskListener given to the constructor.
 */
package foodie.mock.foodie4mock;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InitStoreOrderInfoTask extends ApiTask  {

    public interface InitStoreOrderInfoTaskListener extends ApiListener {
        public void onStoreInfoComplete(Boolean result, boolean delivery);
    }
    
    InitStoreOrderInfoTaskListener listener;
    MasterFragmentActivity root;

    
    /**
     * The listener must implement InitStoreOrderInfoTaskListener and the context must be a
     * MasterFragmentActivity, or the casts throw from the constructor.
     */
    public InitStoreOrderInfoTask(Activity context, String function, Bundle params, ApiListener listener) throws Exception
    {
    	super(context, function, params, listener);
    	this.listener = (InitStoreOrderInfoTaskListener)listener;
    	this.root = (MasterFragmentActivity)context;
    }

    protected void onPostExecute(String result)
    {
    	// parse server response here when complete
    	
    	boolean del = false;
    	
    	// Delivery is true only for a non-empty on_delivery array: a one-element array gives true,
    	// while an empty array, a missing key or any parse failure leaves false.
    	try
    	{
    		
    	   	JSONTokener jtok = new JSONTokener(result);
        	Object val = jtok.nextValue();
        	if(!(val instanceof JSONObject))
        		throw new JSONException("Invalid response");
        	
        	JSONObject object = (JSONObject)val;
        	 
        	   			JSONObject pm =object.getJSONObject("message").getJSONObject("store_info").getJSONObject("payment_methods");
        	   			if(pm!=null)
        	   			{
        	   				JSONArray del_ = pm.optJSONArray("on_delivery");
        	   				if(del_!=null)
        	   				{
        	   					if(del_.length()>0)
        	   					{
        	   						del = true;
        	   					}
        	   					else
        	   					{
        	   						del = false;
        	   					}
        	   				}
        	   				else
        	   				{
        	   					del = false;
        	   				}
        	   			}
    	}
    	catch(Exception e)
    	{
    		 
    	}
    	
    	// Reported as true in every case; a malformed response arrives as delivery false.
    	listener.onStoreInfoComplete(true, del);
 
    }
}
