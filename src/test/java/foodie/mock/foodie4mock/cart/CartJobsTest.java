package foodie.mock.foodie4mock.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import foodie.mock.foodie4mock.AppDriver;
import foodie.mock.foodie4mock.StartTest;
import foodie.replacement.CartApi;

import java.util.ArrayList;
import java.util.List;

/** The shopping list's jobs, from the launcher's start against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {
	private static final String MILK = "4740000000018", BREAD = "4740000000070", CHEESE = "4740000000131";
	private AppDriver app;
	private CartApi api;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
		api = app.server.area(CartApi.class);
		StartTest.passOnboarding(app);
	}

	@After
	public void stop() {
		app.stop();
	}

	/** Signs in as the seeded user through the sign-in screen. */
	private void signIn() {
		app.tap("Open menu");
		app.tap("Sign in");
		app.type("login_email", "anna@example.com");
		app.type("login_password", "secret123");
		app.tap("Sign in");
		// the app restarts its activity once signed in (MasterFragmentActivity.restart)
		app = app.relaunch();
	}

	private String user() {
		return app.server.userOf(app.activity.getSessionKey());
	}

	private void openList() {
		app.tap("Open menu");
		app.tap("Shopping list");
	}

	/** The server's list: each item's name and amount, in the server's order. */
	private List<String> serverItems() throws Exception {
		JSONArray items = app.server.shoppingList(app.activity.getSessionKey()).getJSONArray("shopping_list_items");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			JSONObject named = item.has("entry") ? item.getJSONObject("entry") : item.getJSONObject("user_item");
			out.add(named.getString("name") + " " + item.getString("amount"));
		}
		return out;
	}

	/** The texts from the list's header to its last row. */
	private List<String> list() {
		List<String> texts = app.texts();
		return texts.subList(texts.indexOf("Total") - 2, texts.lastIndexOf("Shopping list"));
	}

	@Test
	public void amountOfACountedAndAMeasuredItemChangesThroughTheSpinnerAndTheTotalFollows() throws Exception {
		api.addItem(user(), MILK, 2);
		api.addItem(user(), CHEESE, 0.5);
		openList();
		assertEquals(List.of("3", "products", "Total", "8,83€", "Dairy", "Farm cheese by weight", "Hill Farm", "0,50 kg",
				"0,50 KG", "0,50 kg", "6,45", "Aisle 12", "Whole milk 3.5% 1 l", "Green Meadow", "1 l", "2 pcs", "2 x 1 l", "2,38"), list());

		app.touch("2 pcs", 0, 0, 0);
		app.touch("2", 0, 40, 0); // the picker's lower row: one more
		app.tap("OK");
		app.touch("0,50 KG", 0, 0, 0);
		assertTrue(app.texts().contains("0.5"));
		app.touch("0.5", 0, 40, 0);
		app.tap("OK");
		assertEquals(List.of("4", "products", "Total", "11,31€"), list().subList(0, 4));
		assertTrue(list().containsAll(List.of("3 pcs", "3,57", "0,60 KG", "7,74")));
		assertEquals(List.of("Whole milk 3.5% 1 l 3.00", "Farm cheese by weight 0.60"), serverItems());
	}

	@Test
	public void swipingARowToTheLeftRemovesTheItemOnceConfirmed() throws Exception {
		api.addItem(user(), MILK, 1);
		api.addItem(user(), BREAD, 1);
		openList();
		app.touch("Whole milk 3.5% 1 l", 0, 0, -200);
		app.tap("Cancel");
		assertEquals(2, serverItems().size());

		app.touch("Whole milk 3.5% 1 l", 0, 0, -200);
		app.tap("Yes");
		assertFalse(app.texts().contains("Whole milk 3.5% 1 l"));
		assertEquals(List.of("1", "product", "Total", "1,39€"), list().subList(0, 4));
		assertEquals(List.of("Rye bread 500 g 1.00"), serverItems());
	}

	@Test
	public void aChangeMadeOnAnotherDeviceShowsWhenTheListOpensAndOnRefresh() throws Exception {
		openList();
		api.addItem(user(), MILK, 2);
		app.tap("Open menu");
		app.tap("Groceries");
		openList(); // the list's status check finds it changed
		assertTrue(app.texts().contains("Whole milk 3.5% 1 l"));

		api.addItem(user(), BREAD, 1);
		app.menu();
		app.tap("Refresh");
		assertEquals(List.of("3", "products", "Total", "3,77€", "Bakery", "Rye bread 500 g"), list().subList(0, 6));
	}

	@Test
	public void aSavedListIsListedPreviewedMadeActiveAndRemoved() throws Exception {
		app.server.orders("anna@example.com").clear(); // no open order above the list
		signIn();
		api.addItem(user(), MILK, 2);
		api.addItem(user(), BREAD, 1);
		openList();
		app.menu();
		app.tap("Save list");
		app.tap("OK"); // no name
		assertEquals("The name must be 1 to 1999 characters long", ShadowToast.getTextOfLatestToast());
		app.menu();
		app.tap("Save list");
		app.typeInTop("Weekly");
		app.tap("OK");
		assertEquals(List.of("Weekly"), api.savedNames("anna@example.com"));

		app.touch("Whole milk 3.5% 1 l", 0, 0, -200);
		app.tap("Yes");
		app.menu();
		app.tap("Saved lists");
		assertTrue(app.texts().containsAll(List.of("Weekly", "Anna Smith", "3 products", "3,77€")));
		app.tap("Weekly");
		assertTrue(app.texts().containsAll(List.of("Weekly", "Whole milk 3.5% 1 l", "Rye bread 500 g", "Use this list")));
		app.tap("Use this list");
		assertEquals("The saved list is now your shopping list", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Whole milk 3.5% 1 l 2.00", "Rye bread 500 g 1.00"), serverItems());
		assertTrue(app.texts().contains("Whole milk 3.5% 1 l"));

		app.menu();
		app.tap("Saved lists");
		app.tap("Weekly");
		app.tap("Remove");
		app.tap("Yes");
		assertEquals(List.of(), api.savedNames("anna@example.com"));
	}

	@Test
	public void theListIsSharedByEmailAndByTextMessageToAPickedContact() throws Exception {
		signIn();
		api.addItem(user(), MILK, 2);
		openList();
		app.menu();
		app.tap("Share");
		app.tap("Share by email");
		app.tap("Share"); // no address
		assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
		app.tap("Choose from contacts");
		app.pickContact("mary@mail.example", null);
		app.tap("Share");
		app.menu();
		app.tap("Share");
		app.tap("Share by text message");
		app.tap("Choose from contacts");
		app.pickContact(null, "+372 5555 0202");
		app.tap("Share");
		assertEquals("[{\"type\":\"email\",\"to\":\"mary@mail.example\",\"from\":\"anna@example.com\",\"items\":[\"Whole milk 3.5% 1 l\"]},"
				+ " {\"type\":\"sms\",\"to\":\"+37255550202\",\"from\":\"anna@example.com\",\"items\":[\"Whole milk 3.5% 1 l\"]}]",
				api.sent().toString());
	}

	@Test
	public void theListSurvivesARestart() throws Exception {
		api.addItem(user(), MILK, 2);
		api.addItem(user(), CHEESE, 0.5);
		openList();
		List<String> shown = list();
		app = app.relaunch();
		app.tap("Select your store"); // the onboarding again, for an anonymous user
		app.tap("Corner Market Old Town");
		app.tap("Skip");
		openList();
		assertEquals(shown, list());
		assertEquals(List.of("Whole milk 3.5% 1 l 2.00", "Farm cheese by weight 0.50"), serverItems());
	}
}
