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

import foodie.mock.foodie4mock.AppDriver;

import java.util.List;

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

	private String user() {
		return app.server.userOf(app.activity.getSessionKey());
	}

	@Test
	public void signInFromTheDrawerRestartsSignedIn() {
		app.signIn("anna@example.com", "secret123");
		assertEquals("anna@example.com", user());
		app.tap("Open menu");
		List<String> texts = app.texts();
		assertTrue(texts.containsAll(List.of("Order history", "Profile", "Sign out")));
		assertFalse(texts.contains("Sign in"));
	}

	@Test
	public void termsCheckboxEnablesSignInAndTheConsentIsSaved() throws Exception {
		app.tap("Open menu");
		app.tap("Sign in");
		app.type("login_email", "38001085718");
		app.type("login_password", "parool123");
		app.tap("Sign in");
		assertEquals("Please accept the terms for processing personal data to sign in.", ShadowToast.getTextOfLatestToast());
		assertTrue(app.texts().contains("I have read and agree to"));
		app.tap("Sign in");
		assertTrue(user().endsWith("@anonymous.foodie.fm"));

		app.tap("I have read and agree to");
		app.tap("Sign in");
		assertEquals("38001085718", user());
		assertTrue(app.server.profile("38001085718").getBoolean("eula_accepted"));
		app.tap("Open menu");
		assertTrue(app.texts().contains("Sign out"));
	}

	@Test
	public void signOutRestartsAnonymousWithTheUsersDataCleared() {
		app.signIn("anna@example.com", "secret123");
		String session = app.activity.getSessionKey();
		app.tap("Open menu");
		assertTrue(app.texts().contains("Corner Market Old Town"));
		app.tap("Sign out");
		assertTrue(user().endsWith("@anonymous.foodie.fm"));
		assertFalse(app.activity.getPreferences().getAll().containsValue(session));
		app.tap("Open menu");
		List<String> texts = app.texts();
		assertTrue(texts.containsAll(List.of("Corner Market City Centre", "Sign in")));
		assertFalse(texts.contains("Profile"));
	}

	@Test
	public void passwordRecoveryByPersonalCodeTellsWhereTheInstructionsWent() {
		app.tap("Open menu");
		app.tap("Sign in");
		app.tap("Forgot your password?");
		app.type("email", "49001010001");
		app.tap("Send");
		assertEquals("No account was found for this ID code.", ShadowToast.getTextOfLatestToast());
		app.type("email", "38001085718");
		app.tap("Send");
		assertEquals("Password reset instructions have been sent to mart@example.com.", ShadowToast.getTextOfLatestToast());
		assertTrue(app.texts().contains("Sign in to your account"));
	}

	@Test
	public void facebookSignInTakesTheRedirectBackAndRestartsSignedIn() throws Exception {
		app.tap("Open menu");
		app.tap("Sign in");
		app.tap("Sign in with Facebook");
		app.loadWebView();
		assertEquals("anna@example.com", user());
		app.tap("Open menu");
		assertTrue(app.texts().contains("Sign out"));
	}

	@Test
	public void wrongPasswordAndEmptyFieldShowTheLoginMessages() {
		app.tap("Open menu");
		app.tap("Sign in");
		app.type("login_email", "anna@example.com");
		app.tap("Sign in");
		assertEquals("Please enter your password.", ShadowToast.getTextOfLatestToast());
		app.type("login_password", "wrong-one");
		app.tap("Sign in");
		assertEquals("Wrong username or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(app.texts().contains("Session expired"));
		assertTrue(app.texts().contains("Sign in to your account"));
		assertTrue(user().endsWith("@anonymous.foodie.fm"));
	}
}
