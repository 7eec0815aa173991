/*
 * Signs seeded users in through the app's own screens under Robolectric and checks the profile's
 * jobs: account details, home and delivery addresses, password and email changes, the avatar, and
 * family membership through children, invitations and sub-customers. Each check reads both the
 * screen's texts and what the API replacement stored, through app.server. signIn() ends in
 * restarted(), and some tests relaunch the app; each time the field app gets a new driver, so
 * every step reads it afresh. drawer() and openProfile() lead from the drawer to a profile tab,
 * and annaInvitesMark() sets up the invitation two tests start from.
 */
package foodie.mock.foodie4mock.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.TextView;

import fi.foodie.Foodie.R;
import foodie.mock.foodie4mock.AppDriver;
import foodie.replacement.CartApi;

import java.io.File;
import java.io.FileOutputStream;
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
	private static final String ONBOARDING_LOGIN = "Already have an account? Log in";
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
	}

	@After
	public void stop() {
		app.stop();
	}

	/**
	 * Signs in as a person does: past the first-run dialog, from the onboarding's "Log in" when it
	 * shows, else from the drawer's sign-in row; the app then starts itself again.
	 */
	private void signIn(String username, String password) {
		// Skip is tapped only when shown, and the onboarding's login link is preferred to the
		// drawer's sign-in row, so the same helper serves a fresh start and a sign-in after
		// signing out.
		if (app.texts().contains("Skip"))
			app.tap("Skip");
		if (app.texts().contains(ONBOARDING_LOGIN))
			app.tap(ONBOARDING_LOGIN);
		else
			drawer(R.string.login);
		app.type("login_email", username);
		app.type("login_password", password);
		// The label comes from the app's resources, so the tap matches whatever language the app
		// shows.
		app.tap(text(R.string.login_btn));
		restarted();
	}

	/** Waits until the app restarts itself (its loading runs task after task), then lets the host carry it out. */
	private void restarted() {
		// At most 10 settles; the driver is replaced even if the activity has not begun finishing
		// by then.
		for (int i = 0; i < 10 && !app.activity.isFinishing(); i++)
			app.settle();
		app = app.restarted();
	}

	/** A text of the app in the language it shows now (a signed-in user's own, from the profile). */
	private String text(int id) {
		return app.activity.getString(id);
	}

	/** Opens the drawer and taps its row with this text, scrolling down to it when it is further down. */
	private void drawer(int row) {
		app.tap(text(R.string.drawer_open));
		// Only one scroll of 320 from the shopping-list row, so a row further down than that still
		// fails the tap.
		if (!app.texts().contains(text(row)))
			app.scrollUp(text(R.string.shopping_list), 320);
		app.tap(text(row));
	}

	/** From the drawer to the profile, then to the tab with this title (swiping, as a person does). */
	private void openProfile(String... tabs) {
		drawer(R.string.profile);
		// Swipes in the order given; with no titles the profile stays on its first tab, where the
		// account fields are.
		for (String tab : tabs)
			app.swipe(tab, true);
	}

	@Test
	public void accountDetailsAreSavedAndShowAfterARestart() throws Exception {
		signIn("anna@example.com", "secret123");
		openProfile();
		app.type("name", "Anne");
		app.type("surname", "Tamm");
		app.type("display_name", "Anne T");
		app.type("email", "anne@example.com");
		app.scrollUp("anne@example.com", 320);
		// Saving a changed email first asks for the current password in a dialog.
		app.tap(text(R.string.save));
		app.type("old_password", "secret123");
		app.tap("OK");
		assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
		// The stored profile is found under the new address, so the email itself changed.
		JSONObject saved = app.server.profile("anne@example.com");
		assertEquals("Anne", saved.getString("first_name"));
		assertEquals("Tamm", saved.getString("last_name"));

		// A fresh launch, so the values checked below can't come from the screen that was edited.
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

		// a child needs a first name: the replacement refuses the family without one
		app.tap("Add child");
		app.type("et_lastname", "Smith");
		app.tap("Add");
		assertEquals("The action could not be completed. Please try again.", ShadowToast.getTextOfLatestToast());
		// A refused family leaves the screen exactly as it was after the first addition.
		assertEquals(texts, app.texts());

		app.tap("Remove");
		app.tap("Yes");
		texts = app.texts();
		assertFalse(texts.toString(), texts.contains("Mati Smith"));
		assertTrue(texts.toString(), texts.contains("Liis Smith"));
	}

	/** Anna invites Mark to be her sub-customer and signs out; Mark signs in and sees the invitation. Anna's session key. */
	private String annaInvitesMark() {
		signIn("anna@example.com", "secret123");
		// Read before the sign-out, because afterwards the activity holds the invited user's key.
		String anna = app.activity.getSessionKey();
		openProfile("Contact details", "Delivery address", "Family");
		app.tap("Invite a family member");
		app.type("et_firstname", "Mark");
		app.type("et_lastname", "Tamm");
		app.type("et_email", "mark@example.com");
		app.type("et_ssn", "38807140215");
		app.tap("Invite");
		assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
		drawer(R.string.sign_out);
		restarted();

		signIn("mark@example.com", "secret456");
		openProfile("Contact details", "Delivery address", "Family");
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Anna Smith", "anna@example.com")));
		return anna;
	}

	@Test
	public void anInvitedCustomerJoinsAsSubCustomerGetsItsDrawerAndSharesTheList() throws Exception {
		String anna = annaInvitesMark();
		app.tap("Join");
		app.tap("Yes");
		restarted();
		app.tap(text(R.string.drawer_open));
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of(text(R.string.order_history), text(R.string.profile))));
		assertFalse(texts.toString(), texts.contains(text(R.string.kontobonus)));
		// Both session keys resolve to the same shopping list guid, so the joined customer shares
		// the main customer's list.
		assertEquals(app.server.shoppingList(anna).getString("guid"),
				app.server.shoppingList(app.activity.getSessionKey()).getString("guid"));
	}

	@Test
	public void homeAddressIsSavedAndTheDeliveryAddressShows() throws Exception {
		signIn("anna@example.com", "secret123");
		openProfile("Contact details");
		app.type("address", "Lake Road 7");
		app.type("zipcode", "50103");
		app.type("city", "Tartu");
		app.type("phone", "+372 5555 0303");
		app.tap("Save address");
		assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
		JSONObject saved = app.server.profile("anna@example.com");
		assertEquals("Lake Road 7", saved.getString("address"));
		assertEquals("+372 5555 0303", saved.getString("phone"));

		app.swipe("Delivery address", true);
		List<String> texts = app.texts();
		// The delivery tab still shows the seeded delivery address, so saving the home address
		// leaves it alone.
		assertTrue(texts.toString(), texts.containsAll(List.of("Anna Smith", "Garden Street", "3", "10115", "Tallinn")));

		app = app.relaunch();
		openProfile("Contact details");
		texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Lake Road 7", "50103", "Tartu", "+372 5555 0303")));
	}

	@Test
	public void passwordChangesAndSignsInWithTheNewOne() throws Exception {
		signIn("anna@example.com", "secret123");
		openProfile();
		app.scrollUp("anna@example.com", 320);
		app.tap("******");
		// After a wrong current password the dialog stays with the new password already typed, so
		// only the current one is typed again.
		app.type("old_password", "secret12");
		app.type("new_password", "fresh4567");
		app.type("new_password2", "fresh4567");
		app.tap("OK");
		assertEquals("The current password is wrong.", ShadowToast.getTextOfLatestToast());
		app.type("old_password", "secret123");
		app.tap("OK");
		assertEquals("Password changed", ShadowToast.getTextOfLatestToast());

		drawer(R.string.sign_out);
		restarted();
		signIn("anna@example.com", "fresh4567");
		app.tap(text(R.string.drawer_open));
		assertTrue(app.texts().contains(text(R.string.profile)));
	}

	@Test
	public void anEmailChangeNeedsAValidFreeAddressAndThePassword() throws Exception {
		signIn("anna@example.com", "secret123");
		openProfile();
		// Each row: the email typed, the password for the dialog (null when the field's own check
		// must stop the save before any dialog opens) and the expected message.
		String[][] changes = {
			{"anna@example", null, "Invalid email address"},
			{"mark@example.com", "secret123", "This email is already in use."},
			{"anne@example.com", "secret12", "The passwords do not match."}};
		for (String[] change : changes) {
			app.type("email", change[0]);
			app.scrollUp(change[0], 320);
			app.tap(text(R.string.save));
			if (change[1] == null) {
				assertEquals(change[2], String.valueOf(((TextView) app.activity.findViewById(R.id.email)).getError()));
			} else {
				app.type("old_password", change[1]);
				app.tap("OK");
				assertEquals(change[2], ShadowToast.getTextOfLatestToast());
			}
			// Scrolls back by as much as before so the email field is on screen for the next row.
			app.scrollUp("Gender", -320);
		}
		// After all three refusals the stored email is still the original.
		assertEquals("anna@example.com", app.server.profile("anna@example.com").getString("email"));
	}

	@Test
	public void anInvitedCustomerDeclinesAndStaysOnHisOwn() throws Exception {
		annaInvitesMark();
		app.tap("Decline");
		List<String> texts = app.texts();
		assertFalse(texts.toString(), texts.contains("anna@example.com"));
		assertTrue(texts.toString(), texts.contains("Invite a family member"));
	}

	@Test
	public void subCustomerInvitationsThatTheRulesRefuseAreNotSent() throws Exception {
		signIn("anna@example.com", "secret123");
		openProfile("Contact details", "Delivery address", "Family");
		// The first two rows differ from the invitation annaInvitesMark() sends successfully only
		// in the ID number or in the surname; the third is an address the family already lists,
		// the fourth the signed-in user's own.
		String[][] invites = {
			{"Mark", "Tamm", "mark@example.com", "38807140216"},
			{"Mark", "Smith", "mark@example.com", "38807140215"},
			{"Eva", "Smith", "eva@example.com", "49511220311"},
			{"Anna", "Smith", "anna@example.com", "49003050137"}};
		for (String[] invite : invites) {
			app.tap("Invite a family member");
			app.type("et_firstname", invite[0]);
			app.type("et_lastname", invite[1]);
			app.type("et_email", invite[2]);
			app.type("et_ssn", invite[3]);
			app.tap("Invite");
			// the task reads a refusal's reason only from an answer of status 200, so it says no more
			assertEquals("The action could not be completed. Please try again.", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aMainCustomerRemovesASubCustomer() throws Exception {
		signIn("anna@example.com", "secret123");
		openProfile("Contact details", "Delivery address", "Family");
		assertTrue(app.texts().contains("eva@example.com"));
		app.tap("Remove family member");
		app.tap("Yes");
		assertFalse(app.texts().contains("eva@example.com"));
		assertTrue(app.texts().contains("Invite a family member"));
	}

	@Test
	public void aSubCustomerSharesTheMainCustomersListThenLeavesAndGetsTheFullDrawer() throws Exception {
		// An item put straight into the main customer's cart on the replacement before the
		// sub-customer signs in, so seeing it on the sub-customer's list shows the list is shared.
		app.server.area(CartApi.class).addItem("anna@example.com", "4740000000018", 2);
		signIn("eva@example.com", "secret789");
		drawer(R.string.shopping_list);
		assertTrue(app.texts().contains("Whole milk 3.5% 1 l"));
		app.tap(text(R.string.drawer_open));
		assertFalse(app.texts().contains(text(R.string.kontobonus)));
		app.tap(text(R.string.profile));
		for (String tab : new String[] {"Contact details", "Delivery address", "Family"})
			app.swipe(tab, true);
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Anna Smith", "anna@example.com", "49003050137")));
		app.tap("Remove family member");
		app.tap("Yes");
		// Leaving the family restarts the app, and the drawer then has the kontobonus row again.
		restarted();
		app.tap(text(R.string.drawer_open));
		assertTrue(app.texts().contains(text(R.string.kontobonus)));
	}

	@Test
	public void anAvatarComesFromTheGalleryOrTheCameraAndIsRemoved() throws Exception {
		// A real PNG file, written before sign-in, answers both the gallery and the camera.
		File picture = File.createTempFile("avatar", ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		signIn("anna@example.com", "secret123");
		openProfile();
		// going back from the gallery without a picture: nothing failed, so no message
		app.tap("Choose a picture");
		app.tap("Gallery");
		int toasts = ShadowToast.shownToastCount();
		// Hands a cancelled result back to the gallery request the app started; the toast count
		// must not change.
		shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		app.settle();
		assertEquals(toasts, ShadowToast.shownToastCount());

		app.tap("Choose a picture");
		app.tap("Gallery");
		app.answerWithPicture(picture);
		String fromGallery = app.server.profile("anna@example.com").getString("avatar_image");

		app.tap("Choose a picture");
		app.tap("Camera");
		app.answerWithPicture(picture);
		String fromCamera = app.server.profile("anna@example.com").getString("avatar_image");
		// The same file leaves a different stored value the second time, so the camera's upload
		// replaced the gallery's.
		assertFalse(fromCamera.equals(fromGallery));

		app.tap("Choose a picture");
		app.tap("Remove picture");
		assertEquals("Picture removed", ShadowToast.getTextOfLatestToast());
		assertFalse(app.server.profile("anna@example.com").has("avatar_image"));
	}

	@Test
	public void theDeliveryAddressIsSavedWithAStoreThatDeliversThereAndShowsAfterARestart() throws Exception {
		signIn("anna@example.com", "secret123");
		openProfile("Contact details", "Delivery address");
		app.type("part_street", "Harbour Road");
		app.type("part_building", "12");
		app.type("zipcode", "10120");
		app.tap(text(R.string.save));
		assertEquals("Address saved", ShadowToast.getTextOfLatestToast());
		// both Tallinn stores reach the address: the user picks one
		app.tap("Corner Market City Centre");
		app.tap("Select");
		assertEquals("b3f1c2d4-0001-4a00-8000-000000000001", app.server.profile("anna@example.com").getString("selected_store_guid"));

		app = app.relaunch();
		openProfile("Contact details", "Delivery address");
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Harbour Road", "12", "10120", "Tallinn")));
		assertFalse(texts.toString(), texts.contains("Garden Street"));
	}

	@Test
	public void aDeliveryAddressNeedsAStreetAndAStoreThatDeliversThere() throws Exception {
		signIn("anna@example.com", "secret123");
		openProfile("Contact details", "Delivery address");
		app.type("part_street", "");
		app.tap(text(R.string.save));
		assertEquals(text(R.string.fill_this_field), String.valueOf(((TextView) app.activity.findViewById(R.id.part_street)).getError()));

		app.type("part_street", "Mill Street");
		app.type("zipcode", "50103");
		app.type("city", "Tartu");
		app.tap(text(R.string.save));
		// No store delivers to this address, so the save ends in that message.
		assertTrue(app.texts().contains(text(R.string.delivery_not_available)));
	}

	@Test
	public void theBonusCardNumberGivenAtCheckoutShowsInTheProfileAfterARestart() throws Exception {
		signIn("anna@example.com", "secret123");
		app.server.orders("anna@example.com").clear(); // no open order above the list
		app.server.area(CartApi.class).addItem("anna@example.com", "4740000000018", 2);
		drawer(R.string.shopping_list);
		app.menu();
		app.tap("Order");
		app.tap("Contact details");
		app.tap("Store");
		app.tap("Corner Market Old Town");
		app.tap("Delivery time");
		app.tap("k 12 - 14");
		app.tap("Summary");
		app.reveal("Bonus card number");
		// Typed with spaces; the profile later shows 1234567890, so the spaces are dropped on the
		// way.
		app.type("loyalty_card_id", "1234 567 890");
		app.reveal("Pay online");
		app.tap("Pay online");

		app = app.relaunch();
		openProfile();
		assertEquals("1234567890", ((TextView) app.activity.findViewById(ee.lordalio.eprisma.R.id.loyalty_number)).getText().toString());
	}
}
