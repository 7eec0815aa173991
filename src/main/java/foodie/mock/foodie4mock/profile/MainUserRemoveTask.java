/*
 * Sends the request with no parameters and, once it returns, calls onUpdate on the listener
 * whatever the response, including null.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;

public class MainUserRemoveTask extends ApiTask {
	FamilyTaskListener listener;

	public MainUserRemoveTask(Activity context, String function, ApiListener listener) throws Exception {
		super(context, function, new Bundle(), listener);
		// The listener must be a FamilyTaskListener or this cast throws.
		this.listener = (FamilyTaskListener) listener;
	}

	@Override
	public void onPostExecute(String result) {
		listener.onUpdate();
	}
}
