package foodie.mock.foodie4mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import foodie.config.AppConfig;

import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Signed API calls as ApiTask makes them for the app's session (init for GET, init_post/create_body
 * for POST), checked by the API replacement as the API checks them: the signature must match the
 * parameters under the shared app secret, and the secret itself never travels.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestSigningTest {
	private static final String SECRET = AppConfig.getInstance().getAppSecret();
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
	}

	@After
	public void stop() {
		app.stop();
	}

	private static int status(String answer) throws Exception {
		return new JSONObject(answer).getInt("status");
	}

	@Test
	public void signedGetPassesAndAChangedParameterFails() throws Exception {
		Bundle params = new Bundle();
		params.putString("guid", "b3f1c2d4-0001-4a00-8000-000000000001");
		ApiTask task = new ApiTask(app.activity, "/api/store", params, null);
		assertTrue(task.url.contains("sig="));
		assertFalse(task.url.contains(SECRET));
		assertEquals(200, status(task.doInBackground()));

		task.url = task.url.replace("-000000000001", "-000000000002");
		assertEquals(401, status(task.doInBackground()));
	}

	@Test
	public void signedPostPassesAndAnotherSessionKeyFails() throws Exception {
		ApiTask task = new ApiTask();
		task.init_post(app.activity, "/api/shopping_list/create", "{}", null);
		String body = new Scanner(task.body.getContent(), "UTF-8").useDelimiter("\\A").next();
		assertFalse(body.contains(SECRET));
		assertEquals(200, status(task.doInBackground()));

		app.activity.getPreferences().edit().putString("session_key", "another").commit();
		task.init_post(app.activity, "/api/shopping_list/create", "{}", null);
		assertEquals(401, status(task.doInBackground()));
	}
}
