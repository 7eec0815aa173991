/*
 * Fetches the current user's offers from the offers endpoint through ProductListTask. On
 * completion it first calls onQueryStart(false), then parses the response with the inherited
 * parser, stores the parsed products on the user and calls onQueryComplete with success and the
 * counts. A null result or any parsing exception is reported as a failure with a null list and
 * zero counts.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.User;

public class OfferedProductsTask extends ProductListTask {

	public static String FUNCTION = "/api/user/offers";
	/**
	 * Set only through setAppend.
	 */
	protected boolean append = false;
	protected User user;

	public OfferedProductsTask(Activity root, User user, Bundle params, ApiListener listener) throws Exception {

		super(root, FUNCTION, params, listener);
		
		this.user = user;

	}

	public void setAppend (boolean mode) {

		append = mode;
	}

	@Override
	protected void onPostExecute(String result) {

		listener.onQueryStart(false);

		if(result == null) {
			
			listener.onQueryComplete(false, null, 0, 0);
		}
		else {

			// Parse
			try {
				
				// parseResult fills products, num_results and tot_results, which the next two
				// calls read.
				super.parseResult(result);

				// The products are stored on the user before the listener is notified, so the
				// listener already sees them there.
				user.setOfferedProducts(products);
				
				listener.onQueryComplete(true, products, this.num_results, this.tot_results);
			}
			catch (Exception e) {

				// parse error
				Log.e("entries", "entries list parsing error");
				Log.e("entries", Log.getStackTraceString(e));
				listener.onQueryComplete(false, null, 0, 0); 
			}
		}
	}
}
