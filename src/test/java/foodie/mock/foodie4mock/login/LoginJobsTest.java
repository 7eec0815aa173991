/*
 * Runs sign-in, sign-out, registration, password recovery and onboarding through the app driver
 * against the server replacement. It checks toasts, screen texts and what the server stored. Each
 * test starts past the first screen's Skip, and guest takes the store-picking route on from there.
 * Sign-in, sign-out and registration end with the app restarting itself. restarted therefore waits
 * for the old activity to finish and hands back the new driver, and settleUntil gives chains of
 * tasks a few extra settles.
 */
package foodie.mock.foodie4mock.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fi.foodie.Foodie.R;
import foodie.mock.foodie4mock.AppDriver;
import foodie.replacement.CartApi;

import org.json.JSONObject;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Sign in, sign out, registration, password recovery, onboarding and Facebook, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
		app.tap("Skip");
	}

	@After
	public void stop() {
		app.stop();
	}

	/** The onboarding's way on as a guest: a store, no account (as StartTest.passOnboarding, the first-run dialog closed). */
	private void guest() {
		app.tap("Select your store");
		settleUntil(() -> app.texts().contains("Corner Market Old Town"));
		app.tap("Corner Market Old Town");
		app.tap("Skip");
	}

	/** The app once it has restarted itself: its sign-in runs a chain of tasks, which a loaded machine may not end in one settle. */
	private AppDriver restarted() {
		// Waiting for the current activity to be finishing means the sign-in chain has reached its
		// restart.
		settleUntil(() -> app.activity.isFinishing());
		return app.restarted();
	}

	/** Settles again while a chain of the app's tasks (a sign-in, a registration) hasn't reached its end. */
	private void settleUntil(BooleanSupplier done) {
		// At most five settles. If done never turns true, the loop just ends and the test's next
		// step fails instead.
		for (int i = 0; i < 5 && !done.getAsBoolean(); i++)
			app.settle();
	}

	/** Signs in from the drawer's sign-in row; the app then restarts signed in. */
	private void signIn(String username, String password) {
		app.tap("Open menu");
		app.tap("Sign in");
		app.type("login_email", username);
		app.type("login_password", password);
		app.tap("Sign in");
		app = restarted();
	}

	/** Opens the drawer and scrolls it to its last rows (a signed-in user's drawer is longer than the screen). */
	private List<String> drawer() {
		app.tap("Open menu");
		app.scrollUp("Recipes", 300);
		return app.texts();
	}

	private String user() {
		// The account the server ties to the current session key; an anonymous session maps to a
		// generated address, which the tests tell apart by its domain.
		return app.server.userOf(app.activity.getSessionKey());
	}

	@Test
	public void signInFromTheDrawerRestartsSignedIn() {
		guest();
		signIn("anna@example.com", "secret123");
		assertEquals("anna@example.com", user());
		List<String> texts = drawer();
		assertTrue(texts.containsAll(List.of("Profile", "Sign out")));
		// no sign-in row, nor the home screen's sign-in card behind the drawer
		assertFalse(texts.contains("Sign in"));
	}

	@Test
	public void termsCheckboxEnablesSignInAndTheConsentIsSaved() throws Exception {
		guest();
		app.tap("Open menu");
		app.tap("Sign in");
		// The personal code serves as the username here.
		app.type("login_email", "38001085718");
		app.type("login_password", "parool123");
		app.tap("Sign in");
		// Without the terms ticked, the first tap only brings up a toast and the checkbox.
		assertEquals("Please accept the terms for processing personal data to sign in.", ShadowToast.getTextOfLatestToast());
		assertTrue(app.texts().contains("I have read and agree to"));
		app.tap("Sign in");
		// A second tap without ticking still leaves the session anonymous.
		assertTrue(user().endsWith("@anonymous.foodie.fm"));

		app.tap("I have read and agree to");
		app.tap("Sign in");
		app = restarted();
		assertEquals("38001085718", user());
		// The consent lands in the server's profile as eula_accepted.
		assertTrue(app.server.profile("38001085718").getBoolean("eula_accepted"));
		assertTrue(drawer().contains("Sign out"));
	}

	@Test
	public void signOutRestartsAnonymousWithTheUsersDataCleared() {
		guest();
		signIn("anna@example.com", "secret123");
		// Kept to check that it is gone from the stored preferences after sign-out.
		String session = app.activity.getSessionKey();
		drawer();
		app.tap("Sign out");
		app = restarted();
		assertTrue(user().endsWith("@anonymous.foodie.fm"));
		// No stored preference still holds the old session key.
		assertFalse(app.activity.getPreferences().getAll().containsValue(session));
		assertTrue(app.texts().containsAll(List.of("Welcome", "Select your store")));
		app.tap("Select your store");
		settleUntil(() -> app.texts().contains("Corner Market City Centre"));
		app.tap("Corner Market City Centre");
		app.tap("Skip");
		List<String> texts = drawer();
		assertTrue(texts.containsAll(List.of("Corner Market City Centre", "Sign in")));
		assertFalse(texts.contains("Sign out"));
	}

	@Test
	public void passwordRecoveryByPersonalCodeTellsWhereTheInstructionsWent() {
		guest();
		app.tap("Open menu");
		app.tap("Sign in");
		app.tap("Forgot your password?");
		app.type("email", "49001010001");
		app.tap("Send");
		// An unknown code gets a toast and leaves the form open for another try.
		assertEquals("No account was found for this ID code.", ShadowToast.getTextOfLatestToast());
		app.type("email", "38001085718");
		app.tap("Send");
		// A known code tells which address the instructions went to, and the screen goes back to
		// sign-in.
		assertEquals("Password reset instructions have been sent to mart@example.com.", ShadowToast.getTextOfLatestToast());
		assertTrue(app.texts().contains("Sign in to your account"));
	}

	@Test
	public void facebookSignInTakesTheRedirectBackAndRestartsSignedIn() throws Exception {
		guest();
		app.tap("Open menu");
		app.tap("Sign in");
		app.tap("Sign in with Facebook");
		// loadWebView runs the web view's sign-in page up to the redirect the app takes back.
		app.loadWebView();
		app = restarted();
		assertEquals("anna@example.com", user());
		assertTrue(drawer().contains("Sign out"));
	}

	/** From the sign-in screen through the register pages' basic info, to its first page that isn't checked by the server. */
	private void registerBasicInfo(String email, String personalCode) {
		app.type("email", email);
		app.type("firstname", "Kati");
		app.type("lastname", "Kask");
		app.type("ssn", personalCode);
		app.type("password", "kevad2024");
		app.type("password_again", "kevad2024");
		// Swiping left leaves the first page, which is where a taken email or code is reported.
		app.swipe("Fill in your details. Your personal ID code is your username.", true);
	}

	/** The konto register pages from the first on, with an address, the store as it is, and the terms accepted. */
	private void registerPages(String email, String personalCode) {
		registerBasicInfo(email, personalCode);
		app.type("part_street", "Sea Avenue");
		app.type("part_building", "5");
		app.type("zipcode", "10111");
		app.type("city", "Tallinn");
		app.type("phone", "+372 5555 0202");
		app.swipe("Delivery address", true);
		app.swipe("Store", true);
		app.tap("I accept the terms of service");
		app.tap("Create account");
		// Account creation runs a chain of tasks, so settling goes on until its toast shows.
		settleUntil(() -> "Your account has been created.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void registerANewAccountThenSignInWithIt() throws Exception {
		guest();
		app.tap("Open menu");
		app.tap("Sign in");
		app.tap("Create a new account");
		registerPages("kati@example.com", "49203151233");
		assertEquals("Your account has been created.", ShadowToast.getTextOfLatestToast());
		assertEquals("49203151233", user());
		JSONObject profile = app.server.profile("49203151233");
		assertEquals("kati@example.com", profile.getString("email"));
		assertEquals("Sea Avenue 5", profile.getString("address"));
		assertTrue(profile.getBoolean("eula_accepted"));

		drawer();
		app.tap("Sign out");
		app = restarted();
		app.tap("Already have an account? Log in");
		app.type("login_email", "49203151233");
		app.type("login_password", "kevad2024");
		app.tap("Sign in");
		app = restarted();
		assertEquals("49203151233", user());
		assertTrue(drawer().contains("Sign out"));
	}

	@Test
	public void registerTellsOfATakenEmailOrPersonalCodeAndStaysOnItsFirstPage() {
		guest();
		int accounts = app.server.users().size();
		app.tap("Open menu");
		app.tap("Sign in");
		app.tap("Create a new account");
		// The upper-case email still matches the existing account, so the check ignores case.
		registerBasicInfo("ANNA@example.com", "49203151233");
		assertEquals("An account already exists for this email.", ShadowToast.getTextOfLatestToast());
		app.type("email", "kati@example.com");
		app.type("ssn", "38001085718");
		app.swipe("Fill in your details. Your personal ID code is your username.", true);
		assertEquals("An account already exists for this ID code.", ShadowToast.getTextOfLatestToast());
		assertTrue(app.texts().contains("Fill in your details. Your personal ID code is your username."));
		// The first two accounts are the seed's, and the count shows none was added.
		assertEquals(List.of("anna@example.com", "38001085718"), app.server.users().subList(0, 2));
		assertEquals(accounts, app.server.users().size());
	}

	@Test
	public void onboardingWelcomeSignsIn() {
		assertTrue(app.texts().containsAll(List.of("Welcome", "Select your store")));
		app.tap("Already have an account? Log in");
		app.type("login_email", "anna@example.com");
		app.type("login_password", "secret123");
		app.tap("Sign in");
		app = restarted();
		assertEquals("anna@example.com", user());
		assertFalse(app.texts().contains("Already have an account? Log in"));
	}

	@Test
	public void onboardingStoreListsThenAStoreThenItsRegistration() throws Exception {
		app.tap("Select your store");
		settleUntil(() -> app.texts().contains("Corner Market Old Town"));
		List<String> nearby = app.texts();
		assertTrue(nearby.containsAll(List.of("All stores", "Corner Market City Centre", "Corner Market Old Town", "Family Grocer Riverside")));
		// the circle opens the chain page, the seed's chains; a chain picked there shows in it with only its stores
		app.tap("All stores");
		// The chain page lists exactly the seed's chains after its title.
		assertEquals(List.of("All stores", "Prisma", "S-market"), app.texts());
		app.tap("S-market");
		assertTrue(app.texts().containsAll(List.of("S-market", "Nearby", "Family Grocer Riverside")));
		assertFalse(app.texts().contains("Corner Market Old Town"));
		// Tapping the picked chain again drops its filter.
		app.tap("S-market");
		app.tap("All stores");
		assertTrue(app.texts().containsAll(List.of("All stores", "Nearby", "Corner Market Old Town")));
		app.tap("Pickup");
		// The Pickup and Delivery filters each hide one of the stores shown before.
		assertFalse(app.texts().contains("Corner Market Old Town"));
		assertTrue(app.texts().contains("Family Grocer Riverside"));
		app.tap("Delivery");
		assertFalse(app.texts().contains("Family Grocer Riverside"));
		app.tap("Corner Market Old Town");

		app.type("email", "liis@example.com");
		app.type("password", "talv2025");
		app.type("password_again", "talv2025");
		app.tap("Create account");
		assertEquals("Please agree to the terms of service.", ShadowToast.getTextOfLatestToast());
		app.tap("I agree to the terms of service");
		app.tap("Create account");
		settleUntil(() -> "Your account has been created.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Your account has been created.", ShadowToast.getTextOfLatestToast());
		assertEquals("liis@example.com", user());
		// The new profile keeps the store picked during onboarding, stored as its guid.
		assertEquals("b3f1c2d4-0002-4a00-8000-000000000002", app.server.profile("liis@example.com").getString("selected_store_guid"));
		assertTrue(drawer().contains("Sign out"));
	}

	@Test
	public void orderScreenSendsAnAnonymousUserToSignInAndTheAppRestartsSignedIn() throws Exception {
		guest();
		app.server.area(CartApi.class).addItem(user(), "4740000000018", 2);
		app.tap("Open menu");
		app.tap("Shopping list");
		app.tap("More options");
		app.tap("Order");
		assertTrue(app.texts().contains("Sign in to your account"));
		app.type("login_email", "anna@example.com");
		app.type("login_password", "secret123");
		app.tap("Sign in");
		app = restarted();
		assertEquals("anna@example.com", user());
		// After the restart the content frame holds the fragment tagged home, not the order
		// screen.
		assertEquals("home", app.activity.getFragmentManager().findFragmentById(R.id.content_frame).getTag());
	}

	@Test
	public void wrongPasswordAndEmptyFieldShowTheLoginMessages() {
		guest();
		app.tap("Open menu");
		app.tap("Sign in");
		app.type("login_email", "anna@example.com");
		app.tap("Sign in");
		assertEquals("Please enter your password.", ShadowToast.getTextOfLatestToast());
		app.type("login_password", "wrong-one");
		app.tap("Sign in");
		assertEquals("Wrong username or password.", ShadowToast.getTextOfLatestToast());
		// A wrong password gets its own toast without a session-expired message, and the session
		// stays anonymous.
		assertFalse(app.texts().contains("Session expired"));
		assertTrue(app.texts().contains("Sign in to your account"));
		assertTrue(user().endsWith("@anonymous.foodie.fm"));
	}
}
