package foodie.mock.foodie4mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.foodie.Foodie.R;
import foodie.mock.foodie4mock.cart.CartFragment;

import java.util.List;

/** The start's jobs, from the launcher's start against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void startMakesAnAnonymousSessionShowsTheStoreAndTheFirstRunDialogOnce() {
		String session = app.activity.getSessionKey();
		assertTrue(app.server.userOf(session).endsWith("@anonymous.foodie.fm"));
		assertTrue(app.texts().contains("Welcome!"));
		app.tap("Skip");
		app.tap("Open menu");
		assertTrue(app.texts().contains("Corner Market City Centre"));

		app = app.relaunch();
		assertEquals(session, app.activity.getSessionKey());
		assertFalse(app.texts().contains("Welcome!"));
	}

	@Test
	public void drawerListsTheAnonymousRowsAndARowSwitchesTheScreen() {
		app.tap("Skip");
		app.tap("Open menu");
		List<String> texts = app.texts();
		int groceries = texts.indexOf("Groceries");
		assertEquals(List.of("Groceries", "Shopping list", "0", "Recipes", "Settings", "Sign in"),
				texts.subList(groceries, groceries + 6));

		app.tap("Shopping list");
		Fragment shown = app.activity.getFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(shown instanceof CartFragment);
	}

	@Test
	public void aSessionTheServerNoLongerKnowsEndsInTheExpiredDialogWhichClearsIt() {
		app.tap("Skip");
		app.server.forgetSessions();
		app.tap("Open menu");
		app.tap("Shopping list");
		assertTrue(app.texts().contains("Session expired"));

		app.tap("Close");
		assertEquals("", app.activity.getSessionKey());
		assertTrue(app.activity.isFinishing());
	}
}
