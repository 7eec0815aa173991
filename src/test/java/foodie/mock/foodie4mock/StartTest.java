package foodie.mock.foodie4mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.foodie.Foodie.R;
import foodie.core.onboarding.OnBoardingWelcomeFragment;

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

	/** An anonymous user's way through the onboarding: the first-run dialog, a store, no account. */
	public static void passOnboarding(AppDriver app) {
		app.tap("Skip");
		app.tap("Select your store");
		app.tap("Corner Market Old Town");
		app.tap("Skip");
	}

	/** The seeded user signs in from the drawer's row; the app restarts itself with the new session. */
	public static AppDriver signIn(AppDriver app) {
		app.tap("Open menu");
		app.tap("Sign in");
		app.type("login_email", "anna@example.com");
		app.type("login_password", "secret123");
		app.tap("Sign in");
		return app.restarted();
	}

	private String shownTag() {
		return app.activity.getFragmentManager().findFragmentById(R.id.content_frame).getTag();
	}

	@Test
	public void startLandsOnTheHomeScreenWithTheOnboardingOverItAndTheFirstRunDialogOnce() {
		String session = app.activity.getSessionKey();
		assertTrue(app.server.userOf(session).endsWith("@anonymous.foodie.fm"));
		assertNotNull(app.activity.getFragmentManager().findFragmentByTag("home"));
		assertEquals(OnBoardingWelcomeFragment.TAG, shownTag());
		assertTrue(app.texts().containsAll(List.of("Welcome!", "Select your store", "Skip")));

		app.tap("Skip");
		app.back();
		assertTrue(app.texts().contains("Do you want to close the app?"));
		app.tap("No");
		assertEquals(OnBoardingWelcomeFragment.TAG, shownTag());

		app = app.relaunch();
		assertEquals(session, app.activity.getSessionKey());
		assertFalse(app.texts().contains("Welcome!"));
		assertEquals(OnBoardingWelcomeFragment.TAG, shownTag());
	}

	@Test
	public void eachRowOfTheAnonymousDrawerOpensItsScreen() {
		passOnboarding(app);
		app.tap("Open menu");
		List<String> texts = app.texts();
		int groceries = texts.indexOf("Groceries");
		assertEquals(List.of("Groceries", "Shopping list", "0", "Recipes", "Delivery times", "Brochures", "Home",
				"Settings", "Sign in"), texts.subList(groceries, groceries + 9));

		// the sign-in screen is pushed over the others, so it comes last
		String[][] screens = {{"Shopping list", "cart"}, {"Recipes", "recipes"}, {"Delivery times", "delivery_slots"},
				{"Brochures", "pdf"}, {"Home", "home"}, {"Settings", "settings"}, {"Groceries", "products"}, {"Sign in", "login"}};
		for (String[] screen : screens) {
			if (screen != screens[0])
				app.tap("Open menu");
			app.tap(screen[0]);
			assertEquals(screen[0], screen[1], shownTag());
		}
		assertTrue(app.texts().contains("Sign in"));
	}

	@Test
	public void aSessionTheServerNoLongerKnowsEndsInTheExpiredDialogWhichClearsIt() {
		passOnboarding(app);
		// the app goes to the background and comes back before the session ends
		app.controller.pause().stop().restart().resume();
		app.settle();
		app.server.forgetSessions();
		app.tap("Open menu");
		app.tap("Shopping list");
		assertTrue(app.texts().contains("Session expired"));

		app.tap("Close");
		assertEquals("", app.activity.getSessionKey());
		assertTrue(app.activity.isFinishing());
	}
}
