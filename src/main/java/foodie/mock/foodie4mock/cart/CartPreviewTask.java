/*
 * Loads a saved shopping list for preview. It posts to the preview endpoint and, on status 200,
 * copies the list's name, metadata and items into the given Cart before telling the listener.
 * Construction is reused from CartRefreshTask, but the response handling is replaced. As a result
 * it sets no cart status, writes no cache file, adds no "cart_refresh" flag and never calls
 * onHaveUpdate.
 */
package foodie.mock.foodie4mock.cart;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.Cart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CartPreviewTask extends CartRefreshTask {

    public static final String FUNCTION = "/api/shopping_list/preview_saved";
    
    /**
     * params should carry the saved list's "guid"; CartApiTask adds a "crc" if it is absent.
     */
    public CartPreviewTask( Activity context,
    						Cart cart,
                            Bundle params, 
                            ApiListener listener ) throws Exception {
        super( context,
        	   cart,
        	   CartPreviewTask.FUNCTION,
        	   params,
               listener );
    }
    
    @Override
    protected void onPostExecute( String result ) {

        if ( this.listener != null ) {
            this.listener.onQueryStart(false );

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

                if ( status == 200 ) {
                    JSONObject message = object.getJSONObject("message");
                    JSONObject saved_shoppinglist = message.getJSONObject( "saved_shopping_list" );
                    // Expected shape: message.saved_shopping_list holds "name" and shopping_list,
                    // and shopping_list holds the shopping_list_items array. Any missing key
                    // throws and ends in a failed onComplete.
                    JSONObject shoppinglist = saved_shoppinglist.getJSONObject( "shopping_list" );
                    JSONArray shoppinglist_items = shoppinglist.getJSONArray( "shopping_list_items" );
                    // A missing name becomes an empty string. The cart is fully updated before
                    // onComplete, so the listener reads finished data.
                    cart.setName( saved_shoppinglist.optString("name", ""));
                    cart.updateMetadata( shoppinglist );
                    cart.updateItems( shoppinglist_items );
                    this.listener.onComplete(true, message, null );
                }
                else{

                    // A non-200 response, 304 included, passes the whole response object as the
                    // third argument.
                    this.listener.onComplete(false, null, object );
                }
                return;
            }
            catch ( JSONException e ) {
                Log.e( "cart", Log.getStackTraceString( e ) );
            }

            this.listener.onComplete(false, null, null );
        }

    }
}
