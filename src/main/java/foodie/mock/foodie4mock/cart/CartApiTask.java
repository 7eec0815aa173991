/*
 * Base task for shopping-list API calls. The constructor makes sure the request Bundle carries a
 * "crc" value, passes function, params and listener to ApiTask.init, and keeps them so that
 * updateCrc and clone can rebuild the same request. When the response arrives, onPostExecute
 * parses the JSON body and records its status on the shared Cart before reporting to the listener.
 * Status 200 updates cart metadata and completes successfully, 304 calls onHaveUpdate, and any
 * other status or unparseable text completes with failure. Subclasses override onPostExecute to
 * read their own response shapes.
 */
package foodie.mock.foodie4mock.cart;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.Cart;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CartApiTask extends ApiTask
                                implements Cloneable {
	
	/**
	 * onComplete gets the response "message" object on success or the whole response object on a
	 * non-200 status, with nulls in the other slots.
	 */
	public interface CartApiListener extends ApiListener {
        public void onComplete( boolean successful, JSONObject data, JSONObject json );
        public void onHaveUpdate();
    }
	
    protected CartApiListener listener = null;
    protected Cart cart = null;
    protected Bundle params = null;
    protected String function = null;
    
    public CartApiTask( Activity context, 
    				    Cart cart,
    					String func, 
    					Bundle params, 
    					ApiListener listener ) throws Exception {
        // An existing "crc" in params is kept; otherwise the cart's value is used, falling back to
        // "1" when the cart has none. The caller's Bundle is changed in place.
        if ( params.getString( "crc" ) == null ) {
            String crc = cart.getCrc();
            if ( crc != null )
                params.putString( "crc", crc );
            else
                params.putString( "crc", "1" );
        }
        init( context, func, params, listener );
        // The listener must implement CartApiListener, or this cast throws ClassCastException
        // after init has already run.
        this.listener = (CartApiListener)listener;
        this.cart = cart;
        this.function = func;
        this.params = params;
    }
    
    /**
     * Replaces the crc in the stored params and runs init again with the same function and
     * listener, so the next request carries the new value.
     */
    public void updateCrc( String crc ) throws Exception {
        params.putString( "crc", crc );
        init( context, function, params, listener );
    }
    
    public void setListener( ApiListener listener ) {
        this.listener = (CartApiListener) listener;
    }
    
    /**
     * Builds a new task from the same context, cart, function, params and listener; if that
     * constructor throws, the error is logged and null is returned.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        CartApiTask task = null;
        try {
            task = new CartApiTask( context, cart, function, params, listener );
        } 
        catch ( Exception e ) {
            Log.e( "cart", "error in clone task" );
            Log.e( "cart", Log.getStackTraceString( e ) );
        }
        return task;
    }
    
    @Override
    protected void onPostExecute( String result ) {

        // With no listener the response is dropped entirely, including the cart status update.
        if ( this.listener != null ) {

            this.listener.onQueryStart( false );

            if ( result == null ) {
                this.listener.onComplete( false, null, null );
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
                // Stored before branching, so the cart also sees 304 and error codes.
                this.cart.setStatus( status );

    			if ( status == 200 ) {
                    JSONObject message = object.getJSONObject("message");
                    JSONObject shoppinglist = message.getJSONObject( "shopping_list" );
                    cart.updateMetadata( shoppinglist );

                    this.listener.onComplete(true, message, null );
                    return;

                }
                else if ( status == 304 ) {
                    this.listener.onHaveUpdate();
                    return;
                }
                else{
                    this.listener.onComplete(false, null, object );
                    return;
                }
            }
            catch ( JSONException e ) {
                Log.e( "cart", Log.getStackTraceString( e ) );
            }
            // Reached only when parsing throws, e.g. on a missing "status", "message" or
            // "shopping_list" key.
            this.listener.onComplete(false, null, null );
        }
    }

}
