/*
 * Feeds canned JSON answers straight into the profile and family tasks' onPostExecute and checks
 * the models that reach their listeners. No background step or network call runs. The profile
 * helper wraps a profile object in a status-200 envelope and keeps the User handed to
 * onQueryComplete in the user field. The family listener appends every result it receives to the
 * shared family list, so the order in which the tasks run fixes the indices the test reads back. A
 * Robolectric activity is each task's context.
 */
package foodie.mock.foodie4mock.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.Child;
import foodie.mock.foodie4mock.models.Invitation;
import foodie.mock.foodie4mock.models.PreferenceType;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.SubCustomer;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.models.UserProfileListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The profile and family answers as the profile and family screens read them. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTaskTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();
	/**
	 * Written only by onQueryComplete, so it holds the latest delivered user, or null if the task
	 * never called back.
	 */
	private User user;
	/**
	 * Family results in the order they arrive: each answer below carries one item, so a task's
	 * place in the run is its index.
	 */
	private final List<Object> family = new ArrayList<>();

	/**
	 * Runs only the post-execute step, synchronously, on the wrapped answer, then returns the user
	 * captured by the listener.
	 */
	private User profile(String profile) throws Exception {
		new UserProfileTask(activity, new UserProfileListener() {
			public void onQueryStart(boolean start) {}
			public void onQueryComplete(boolean success, User u) { user = u; }
			public void onNetworkFailed() {}
		}).onPostExecute("{\"status\":200,\"message\":{\"profile\":" + profile + "}}");
		return user;
	}

	@Test
	public void profileIsReadUnderTheKeysTheUpdatesSend() throws Exception {
		User u = profile("{\"uid\":\"17\",\"email\":\"mary@mail.example\",\"display_name\":\"Mary\","
				+ "\"first_name\":\"Mary\",\"last_name\":\"Smith\",\"selected_store_guid\":\"s1\","
				+ "\"accepts_weekly_newsletter\":true,\"accepts_email\":false,\"eula_accepted\":true,"
				+ "\"birthdate\":\"5.3.1990\",\"gender\":\"female\",\"collector_message\":\"ring twice\","
				+ "\"loyalties\":[{\"loyalty\":{\"card_id\":\"1234567890\"}}],"
				+ "\"preferences\":{\"lactose\":{\"type\":\"avoid\",\"value\":\"1\"},\"organic\":{\"type\":\"prefer\",\"value\":\"0\"}}}");
		assertEquals("17", u.getUid());
		assertEquals("Mary", u.getName());
		assertEquals("Smith", u.getLastName());
		assertEquals("s1", u.getStoreGuid());
		assertTrue(u.isAccepts_newsletter());
		assertFalse(u.isAcceptsEmail());
		assertTrue(u.isEulaAccepted());
		// getYear counts from 1900 and getMonth from zero, as java.util.Date does, so "5.3.1990"
		// read as day.month.year gives 1990 and month index 2.
		assertEquals(1990, u.getBirthdate().getYear() + 1900);
		assertEquals(2, u.getBirthdate().getMonth());
		assertEquals("ring twice", u.getPickerMessage());
		assertEquals("1234567890", u.getLoyaltyCard());
		assertTrue(u.findPreference("lactose", true).isAvoid());
		// Organic has value "0", so findPreference with true gives null, yet it is still the one
		// preference of type PREFER counted below.
		assertNull(u.findPreference("organic", true));
		assertEquals(1, u.getPreferences(PreferenceType.PREFER).size());
		assertFalse(u.isAnonymous());
		// Only the domain matters: any local part at the configured anonymous domain makes the
		// user anonymous.
		assertTrue(profile("{\"email\":\"a1b2@" + AppConfig.getInstance().getAnonymousDomain() + "\"}").isAnonymous());
	}

	@Test
	public void refreshedProfileKeepsTheSessionAndStoreChangesAreAnnounced() throws Exception {
		// A session user with its own listeners, which the parsed profile does not carry.
		User session = new User();
		StoreItem store = StoreItem.parseJson(new JSONObject(
				"{\"name\":\"Centre\",\"guid\":\"s1\",\"prices\":\"true\",\"assortment_group_id\":1,\"country\":\"Eesti\"}"));
		List<StoreItem> changes = new ArrayList<>();
		session.addListener(changes::add);
		session.setSelectedStore(store, activity);
		// Selecting the same store a second time is not announced again, so changes holds one
		// entry.
		session.setSelectedStore(store, activity);
		assertEquals(1, changes.size());
		// The store's country "Eesti" is read back as "et".
		assertEquals("et", session.getSelectedStoreCountry());
		assertTrue(session.checkStoreSelected(store));

		// copy takes the refreshed fields into the existing session object, so its name changes
		// while its selected store stays the very same instance.
		session.copy(profile("{\"email\":\"mary@mail.example\",\"display_name\":\"Mary\",\"selected_store_guid\":\"s1\"}"));
		assertEquals("Mary", session.getName());
		assertSame(store, session.getSelectedStore());
	}

	/**
	 * Every query callback adds its result to family; the other callbacks do nothing.
	 */
	private FamilyTaskListener familyListener() {
		return new FamilyTaskListener() {
			public void onQueryStart(boolean start) {}
			public void onInviteFinish(boolean success) {}
			public void onSubCustomerImage(boolean success, String image_url, String person_id) {}
			public void onInvitationSendFinish(boolean success, String msg) {}
			public void onInvitationQueryFinish(boolean success, List<Invitation> res) { family.addAll(res); }
			public void onChildQueryFinish(boolean success, List<Child> ret, JSONObject f) { family.addAll(ret); }
			public void onSubTaskQueryFinish(boolean success, List<SubCustomer> res) { family.addAll(res); }
			public void onSubUpdateFinish(boolean success) {}
			public void onUpdate() {}
			public void onMainTaskQueryFinish(boolean success, boolean isMaintainer, SubCustomer res) { family.add(res); }
			public void onChildUpdateFinish(boolean success) {}
		};
	}

	@Test
	public void familyAnswersBecomeCustomersChildrenAndInvitations() throws Exception {
		// Run order fixes the indices: sub customer 0, main customer 1, child 2, invitation 3.
		new SubCustomerTask(activity, "/api/user/social/subcustomers", familyListener()).onPostExecute(
				"{\"status\":200,\"message\":{\"subcustomers\":[{\"first_name\":\"Tom\",\"account_num\":\"A2\"}]}}");
		new MainCustomerTask(activity, "/api/user/social/main_user", familyListener()).onPostExecute(
				"{\"status\":200,\"message\":{\"has_main_user\":true,\"main_user\":{\"email\":\"m@mail.example\"}}}");
		new FamilyChildrenTask(activity, "/api/user/social/group", familyListener()).onPostExecute(
				"{\"status\":200,\"message\":{\"group\":[{\"family\":{\"children\":[{\"child\":{\"born\":\"2015-04-01\","
				+ "\"external\":{\"first_name\":\"Ann\",\"last_name\":\"Smith\"}}}]}}]}}");
		new InvitationListTask(activity, "/api/user/social/list_external_invitations", familyListener()).onPostExecute(
				"{\"status\":200,\"message\":{\"external_invitations\":[{\"token\":\"t9\",\"sender\":{},\"receiver\":{}}]}}");

		SubCustomer sub = (SubCustomer) family.get(0);
		assertEquals("Tom", sub.getFirst_name());
		assertEquals("A2", sub.getAccount_num());
		// An answer without an image id gives an empty string, not null.
		assertEquals("", sub.getImguid());
		assertEquals(SubCustomer.CustomerType.SUB, sub.type);
		SubCustomer main = (SubCustomer) family.get(1);
		assertEquals(SubCustomer.CustomerType.MAIN, main.type);
		assertEquals("m@mail.example", main.getEmail());
		// The child's name comes from its nested "external" object inside the group's family.
		Child child = (Child) family.get(2);
		assertEquals("Ann", child.getFirst_name());
		assertEquals("2015-04-01", child.getBorn());
		assertEquals("t9", ((Invitation) family.get(3)).getToken());
	}
}
