/*
 * Fetches the current shopping list and brings the given Cart in line with it. On status 200 it
 * updates metadata and items from message.shopping_list, writes the message to a file cache when
 * one is configured, marks it with "cart_refresh": true and passes it to the listener. Other
 * statuses pass the whole response as a failure. The second constructor lets subclasses such as
 * CartPreviewTask reuse this setup with another endpoint.
 */
package foodie.mock.foodie4mock.cart;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.FileCache;
import foodie.mock.foodie4mock.models.Cart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CartRefreshTask extends CartApiTask {

    public static final String FUNCTION = "/api/shopping_list";
    
    public CartRefreshTask( Activity context,
    						Cart cart,
                            Bundle params,
                            ApiListener listener ) throws Exception {
        super( context,
        	   cart,
        	   CartRefreshTask.FUNCTION,
        	   params,
               listener );
        this.listener = (CartRefreshTask.CartApiListener)listener;
    }
    
    public CartRefreshTask( Activity context,
				    		Cart cart,
				    		String func,
				    		Bundle params, 
				    		ApiListener listener ) throws Exception {
		super( context,
			   cart,
			   func,
			   params,
			   listener );
		this.listener = (CartRefreshTask.CartApiListener)listener;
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
                this.cart.setStatus(status );

                if ( status == 200 ) {
                    JSONObject message = object.getJSONObject("message");
                    JSONObject shoppinglist = message.getJSONObject( "shopping_list" );
                    JSONArray shoppinglist_items = shoppinglist.getJSONArray( "shopping_list_items" );
                    cart.updateMetadata( shoppinglist );
                    cart.updateItems( shoppinglist_items );

                    // Caching happens only when the inherited cache_file and namespace are both
                    // set.
                    if ( this.cache_file != null && this.namespace != null ) {
                        FileCache fc = new FileCache( this.context, this.namespace );
                        fc.writeJSONToCache( message, this.cache_file );
                    }

                    // Added after the cache write, so only the listener's copy of message carries
                    // this flag.
                    message.put( "cart_refresh", true );
                    this.listener.onComplete(true, message, null );
                    return;

                } else {
                    // There is no 304 branch here; a 304 is reported as failure along with the
                    // response object.
                    this.listener.onComplete(false, null, object);
                    return;
                }
            }
            catch ( Exception e ) {
                // Any exception in the block lands here, not only JSON errors, so a failed cart
                // update or cache write also ends in the failure callback below.
                Log.e( "cart", Log.getStackTraceString( e ) );
            }
            this.listener.onComplete(false, null, null);
        }

    }
}
