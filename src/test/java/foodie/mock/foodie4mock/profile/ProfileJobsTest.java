package foodie.mock.foodie4mock.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import foodie.mock.foodie4mock.AppDriver;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The profile and family jobs, from the launcher's start against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
	}

	@After
	public void stop() {
		app.stop();
	}

	/** Signs in through the drawer's sign-in row, as a person does; the app then starts itself again. */
	private void signIn(String username, String password) {
		if (app.texts().contains("Skip"))
			app.tap("Skip");
		app.tap("Open menu");
		app.tap("Sign in");
		app.type("login_email", username);
		app.type("login_password", password);
		app.tap("Sign in");
		restarted();
	}

	/** The app finished its activity and started it again (MasterFragmentActivity.restart): the launcher's part. */
	private void restarted() {
		if (app.activity.isFinishing())
			app = app.relaunch();
	}

	/** From the drawer to the profile, then to the tab with this title (swiping, as a person does). */
	private void openProfile(String... tabs) {
		app.tap("Open menu");
		app.tap("Profile");
		for (String tab : tabs)
			app.swipe(tab, "left");
	}

	@Test
	public void accountDetailsAreSavedAndShowAfterARestart() throws Exception {
		signIn("anna@example.com", "secret123");
		openProfile();
		app.type("name", "Anne");
		app.type("surname", "Tamm");
		app.type("display_name", "Anne T");
		app.type("email", "anne@example.com");
		app.swipe("anna@example.com", "up");
		app.tap("Save");
		app.type("old_password", "secret123");
		app.tap("OK");
		assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
		JSONObject saved = app.server.profile("anne@example.com");
		assertEquals("Anne", saved.getString("first_name"));
		assertEquals("Tamm", saved.getString("last_name"));

		app = app.relaunch();
		openProfile();
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Anne", "Tamm", "Anne T", "anne@example.com")));
	}

	@Test
	public void childrenAreAddedAndRemovedInTheFamily() throws Exception {
		signIn("anna@example.com", "secret123");
		openProfile("Contact details", "Delivery address", "Family");
		app.tap("Add child");
		app.type("et_firstname", "Mati");
		app.type("et_lastname", "Smith");
		app.tap("Add");
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Liis Smith", "12.09.2016", "Mati Smith")));
		// the birth date the dialog sent (d.M.yyyy) comes back in the API's form, which the row formats
		assertTrue(texts.toString(), texts.get(texts.indexOf("Mati Smith") + 1).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));

		app.tap("Remove");
		app.tap("Yes");
		texts = app.texts();
		assertFalse(texts.toString(), texts.contains("Liis Smith"));
		assertTrue(texts.toString(), texts.contains("Mati Smith"));
	}

	@Test
	public void anInvitedCustomerJoinsAsSubCustomerGetsItsDrawerAndSharesTheList() throws Exception {
		signIn("anna@example.com", "secret123");
		String anna = app.activity.getSessionKey();
		openProfile("Contact details", "Delivery address", "Family");
		app.tap("Invite a family member");
		app.type("et_firstname", "Mark");
		app.type("et_lastname", "Tamm");
		app.type("et_email", "mark@example.com");
		app.type("et_ssn", "38807140215");
		app.tap("Invite");
		assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
		app.tap("Open menu");
		app.tap("Sign out");
		restarted();

		signIn("mark@example.com", "secret456");
		openProfile("Contact details", "Delivery address", "Family");
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Anna Smith", "anna@example.com")));
		app.tap("Join");
		app.tap("Yes");
		restarted();
		app.tap("Open menu");
		texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Order history", "Profile", "Sign out")));
		assertFalse(texts.toString(), texts.contains("Loyalty bonus"));
		assertEquals(app.server.shoppingList(anna).getString("guid"),
				app.server.shoppingList(app.activity.getSessionKey()).getString("guid"));
	}
}
