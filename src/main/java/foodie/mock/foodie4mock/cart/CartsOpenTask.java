/*
 * Fetches the user's saved shopping lists, turns each entry of message.user_shopping_lists into a
 * Cart, and gives the listener the carts sorted newest first. Every failure path reports false
 * with an empty list, never null: a null result, a non-200 status, bad JSON or an unparsable
 * price.
 */
package foodie.mock.foodie4mock.cart;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.Cart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CartsOpenTask extends ApiTask {
	public static String FUNCTION = "/api/shopping_list/saved";
	
	public interface CartsOpenTaskListener extends ApiListener {
		public void onComplete(boolean success, List<Cart> carts);
	}
	
	protected CartsOpenTaskListener listener = null;
	
	public CartsOpenTask(Activity context, Bundle params, ApiListener listener) throws Exception {
		super(context, FUNCTION, params, listener);
		// The cast throws ClassCastException unless the listener implements CartsOpenTaskListener.
		this.listener = (CartsOpenTaskListener)listener;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Signals the end of the query before any outcome.
		listener.onQueryStart(false);
		if ( result == null ) {
			listener.onComplete(false, new ArrayList<Cart>());
		} else {
			try {
				// parse the result
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();
				if ( val instanceof JSONObject ) {
					JSONObject object = (JSONObject)val;
					int status = object.getInt("status");
					
					// Unlike the share task, message is read only on status 200, so error replies
					// need not carry it.
					if ( status == 200 ) {
						
						JSONObject message = object.getJSONObject("message");
						JSONArray user_shopping_lists = message.getJSONArray("user_shopping_lists");
						
						List<Cart> user_carts = new ArrayList<Cart>(user_shopping_lists.length());
						int len = user_shopping_lists.length();
						for ( int i = 0; i < len; ++i ) {
							Cart cart = new Cart(context);
							JSONObject o = user_shopping_lists.getJSONObject(i);
							
							cart.setGuid(o.optString("guid"));
							cart.setName(o.optString("name"));
							cart.setCreator(o.optString("creator"));
							String created_at_str = o.optString("created_at");
							if ( created_at_str != null ) {
								cart.setCreatedAt(Util.parse_time(created_at_str));
							}
							// num_items and total_amount are separate counts; total_amount fills
							// the total item count that the row adapter shows.
							cart.setNumItems(o.optInt("num_items"));
							cart.setTotalItems(o.optInt("total_amount"));
							// A missing price becomes "0". A non-numeric string throws
							// NumberFormatException, which fails the load like a JSON error.
							cart.setTotalPrice(Float.parseFloat(o.optString("total_price", "0")));
							
							user_carts.add(cart);
						}
						
						// sort by date
						Collections.sort(user_carts, new DateComparator());
						
						
						listener.onComplete(true, user_carts);
					} else {
						listener.onComplete(false, new ArrayList<Cart>());
					}
				} else {
					// A reply that is valid JSON but not an object, such as an array, goes through
					// the same catch as malformed text.
					throw new JSONException("Invalid response. Response: " + result);
				}		
			} catch (JSONException e) {
				Log.e("cart", Log.getStackTraceString(e));
				listener.onComplete(false, new ArrayList<Cart>());
			} catch (NumberFormatException e) {
				Log.e("cart", Log.getStackTraceString(e));
				listener.onComplete(false, new ArrayList<Cart>());
			}
		}
	}
	
	public class DateComparator implements Comparator<Cart> {
		@Override
		public int compare(final Cart c1, final Cart c2) {
			final Date d1 = c1.getCreatedAt();
			final Date d2 = c2.getCreatedAt();
		    return d2.compareTo(d1);
		}
	}
}
