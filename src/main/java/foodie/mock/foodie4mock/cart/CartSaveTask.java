/*
 * Saves the current shopping list through the save endpoint. The response status is recorded on
 * the Cart. On 200 the listener gets only the "saved_shopping_list" object, not the whole message,
 * and the cart's items and metadata are left unchanged. Other statuses and parse errors report
 * failure in the same way as the other cart tasks.
 */
package foodie.mock.foodie4mock.cart;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.Cart;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CartSaveTask extends CartApiTask {
    
    public static final String FUNCTION = "/api/shopping_list/save";
    
    /**
     * params are sent as given, plus a "crc" from the cart when absent.
     */
    public CartSaveTask( Activity context,
    					 Cart cart,
                         Bundle params, 
                         ApiListener listener ) throws Exception {
        super( context,
        	   cart,
        	   CartSaveTask.FUNCTION,
        	   params,
        	   listener );
        this.listener = (CartSaveTask.CartApiListener)listener;
    }
    
    @Override
    protected void onPostExecute( String result ) {
        if ( this.listener != null ) {
            this.listener.onQueryStart(false);

            if ( result == null ) {
                this.listener.onComplete(false, null, null );
                return;
            }

            try {
                JSONTokener jtok = new JSONTokener( result );
                Object val = jtok.nextValue();
                if (!(val instanceof JSONObject)) {
                    throw new JSONException("Invalid response. Response: " + result);
                }
                JSONObject object = (JSONObject) val;
                int status = object.getInt("status");
                cart.setStatus(status);

                if ( status == 200 ) {
                    JSONObject message = object.getJSONObject("message");
                    JSONObject saved_shopping_list = message.getJSONObject("saved_shopping_list");
                    this.listener.onComplete(true, saved_shopping_list, null );
                    return;

                } else {
                    // A 304 here is a plain failure, with the full response passed on.
                    this.listener.onComplete(false, null, object);
                    return;
                }
            }
            catch ( JSONException e ) {
                Log.e( "cart", Log.getStackTraceString( e ) );
            }
            this.listener.onComplete(false, null, null);
        }

    }
}
