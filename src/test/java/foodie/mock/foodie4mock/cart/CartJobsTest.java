/*
 * Runs the shopping list end to end against the server replacement. Each test starts the app,
 * passes the onboarding, puts items on the server's list through CartApi, then taps through the
 * app. It checks both the texts on screen and the list the server holds. serverItems reads the
 * server side and list reads the screen side, so most assertions pair a screen state with the
 * stored one. start replaces the driver and its server before every test, and stop closes it.
 */
package foodie.mock.foodie4mock.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fi.foodie.Foodie.R;
import foodie.mock.foodie4mock.AppDriver;
import foodie.mock.foodie4mock.FileCache;
import foodie.mock.foodie4mock.InitDataLoader;
import foodie.mock.foodie4mock.StartTest;
import foodie.replacement.CartApi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The shopping list's jobs, from the launcher's start against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {
	/**
	 * Product keys for CartApi.addItem. By the expected rows, MILK shows as the whole milk, BREAD
	 * as the rye bread and CHEESE as the farm cheese sold by weight.
	 */
	private static final String MILK = "4740000000018", BREAD = "4740000000070", CHEESE = "4740000000131";
	private AppDriver app;
	private CartApi api;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
		// Items added through this area go straight into the server's list, behind the app's back.
		api = app.server.area(CartApi.class);
		StartTest.passOnboarding(app);
	}

	@After
	public void stop() {
		app.stop();
	}

	private void signIn() {
		// StartTest.signIn hands back a new driver, and later calls must go to it, so the field is
		// replaced.
		app = StartTest.signIn(app);
	}

	private String user() {
		// The account the server ties to the activity's current session key; items added for it
		// are the ones the app's list shows.
		return app.server.userOf(app.activity.getSessionKey());
	}

	/** Opens the list from the drawer, in the app's language. */
	private void openList() {
		app.tap(app.activity.getString(R.string.drawer_open));
		app.tap(app.activity.getString(R.string.shopping_list));
	}

	/** The server's list: each item's name and amount, in the server's order. */
	private List<String> serverItems() throws Exception {
		JSONArray items = app.server.shoppingList(app.activity.getSessionKey()).getJSONArray("shopping_list_items");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// Each item names itself under entry or else under user_item; getJSONObject throws on
			// a row with neither, which fails the test.
			JSONObject named = item.has("entry") ? item.getJSONObject("entry") : item.getJSONObject("user_item");
			// amount comes back as text such as 3.00, which gives rows like Whole milk 3.5% 1 l
			// 3.00.
			out.add(named.getString("name") + " " + item.getString("amount"));
		}
		return out;
	}

	/** The texts from the list's header to its last row. */
	private List<String> list() {
		List<String> texts = app.texts();
		// Starts two texts before Total, at the count and its product word, and stops before the
		// last shopping-list title, which subList leaves out. With no Total on screen, indexOf
		// gives -1 and subList throws.
		return texts.subList(texts.indexOf("Total") - 2, texts.lastIndexOf(app.activity.getString(R.string.shopping_list)));
	}

	@Test
	public void aProductGoesOnTheListFromAProductListAndFromItsCardAndTheDrawersCountGoesUp() throws Exception {
		app.tap("Dairy and eggs");
		app.tap("Milk and cream");
		app.tap("+"); // the list's last row: cream
		app.tap("Whole milk 3.5% 1 l");
		app.tap("Add");
		app.tap("OK");
		assertEquals(List.of("Cream 20% 200 ml 1.00", "Whole milk 3.5% 1 l 1.00"), serverItems());
		app.back();
		app.back();
		app.tap("Open menu");
		List<String> texts = app.texts();
		// The drawer shows the list's item count in the text right after its Shopping list row.
		assertEquals("2", texts.get(texts.indexOf("Shopping list") + 1));
	}

	@Test
	public void amountOfACountedAndAMeasuredItemChangesThroughTheSpinnerAndTheTotalFollows() throws Exception {
		api.addItem(user(), MILK, 2);
		api.addItem(user(), CHEESE, 0.5);
		openList();
		// The total is the two rows' sums, 6,45 + 2,38 = 8,83, and the count 3 is the milk's 2
		// pieces plus one for the weighed cheese.
		assertEquals(List.of("3", "products", "Total", "8,83€", "Dairy", "Farm cheese by weight", "Hill Farm", "0,50 kg",
				"0,50 KG", "0,50 kg", "6,45€", "Aisle 4", "Whole milk 3.5% 1 l", "Green Meadow", "1 l", "2 pcs", "2 x 1 l", "2,38€"), list());

		app.touch("2 pcs", 0, 0, 0);
		app.touch("2", 0, 40, 0); // the picker's lower row: one more
		app.tap("OK");
		// The weighed item's picker shows its amount with a decimal point; its lower row turns 0.5
		// into 0.6.
		app.touch("0,50 KG", 0, 0, 0);
		assertTrue(app.texts().contains("0.5"));
		app.touch("0.5", 0, 40, 0);
		app.tap("OK");
		// After both changes, 3 pcs at 3,57 and 0,60 KG at 7,74 make 11,31, and the count goes to
		// 3 + 1 = 4.
		assertEquals(List.of("4", "products", "Total", "11,31€"), list().subList(0, 4));
		assertTrue(list().containsAll(List.of("3 pcs", "3,57€", "0,60 KG", "7,74€")));
		assertEquals(List.of("Whole milk 3.5% 1 l 3.00", "Farm cheese by weight 0.60"), serverItems());

		// a change made while the server can't be reached goes through when the app tries again (every 5 s)
		String url = System.getProperty("foodie.api_url");
		// Points the app's API address at a local port nothing listens on, so the next change
		// fails to reach the server.
		System.setProperty("foodie.api_url", "http://127.0.0.1:1");
		app.touch("3 pcs", 0, 0, 0);
		app.touch("3", 0, 40, 0);
		app.tap("OK");
		// Restored before the check, so the server still holds 3.00 and the retries that follow
		// can get through.
		System.setProperty("foodie.api_url", url);
		assertEquals(List.of("Whole milk 3.5% 1 l 3.00", "Farm cheese by weight 0.60"), serverItems());
		// Moves the main looper's clock 5 seconds at a time and settles after each step, so the
		// work the retry posts runs before the server is read.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			app.settle();
		}
		assertEquals(List.of("Whole milk 3.5% 1 l 4.00", "Farm cheese by weight 0.60"), serverItems());
	}

	@Test
	public void swipingARowToTheLeftRemovesTheItemOnceConfirmedAsTheAmountDialogsRemoveDoes() throws Exception {
		api.addItem(user(), MILK, 1);
		api.addItem(user(), BREAD, 1);
		openList();
		// true swipes to the left, which asks for a confirmation before removing.
		app.swipe("Whole milk 3.5% 1 l", true);
		app.tap("Cancel");
		assertEquals(2, serverItems().size());

		app.swipe("Whole milk 3.5% 1 l", true);
		app.tap("Yes");
		assertFalse(app.texts().contains("Whole milk 3.5% 1 l"));
		// Only the bread is left, so the header turns singular and the total is its 1,39.
		assertEquals(List.of("1", "product", "Total", "1,39€"), list().subList(0, 4));
		assertEquals(List.of("Rye bread 500 g 1.00"), serverItems());

		app.touch("1 pcs", 0, 0, 0); // the amount dialog removes too
		app.tap("Remove");
		assertTrue(app.texts().contains("Your shopping list is empty. Search for products to add them."));
		assertEquals(List.of(), serverItems());
	}

	@Test
	public void aChangeMadeOnAnotherDeviceShowsWhenTheListOpensAndOnRefresh() throws Exception {
		openList();
		// Added after the list opened, so the list on screen doesn't have it yet.
		api.addItem(user(), MILK, 2);
		app.tap("Open menu");
		app.tap("Groceries");
		openList(); // the list's status check finds it changed
		assertTrue(app.texts().contains("Whole milk 3.5% 1 l"));

		api.addItem(user(), BREAD, 1);
		app.menu();
		app.tap("Refresh");
		// Two milk at 2,38 and the bread at 1,39 give 3,77, and the bakery group now heads the
		// list.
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
		// An empty name is refused with a toast.
		assertEquals("The name must be 1 to 1999 characters long", ShadowToast.getTextOfLatestToast());
		app.menu();
		app.tap("Save list");
		app.typeInTop("Weekly");
		app.tap("OK");
		assertEquals(List.of("Weekly"), api.savedNames("anna@example.com"));

		// Removing the milk from the active list after saving shows the saved list is kept apart:
		// its preview still counts 3 products at 3,77€.
		app.swipe("Whole milk 3.5% 1 l", true);
		app.tap("Yes");
		app.menu();
		app.tap("Saved lists");
		assertTrue(app.texts().containsAll(List.of("Weekly", "Anna Smith", "3 products", "3,77€")));
		app.tap("Weekly");
		assertTrue(app.texts().containsAll(List.of("Weekly", "Whole milk 3.5% 1 l", "Rye bread 500 g", "Use this list")));
		app.touch("Rye bread 500 g", 0, 0, 0); // a tap on a previewed row opens nothing
		app.tap("Use this list");
		assertEquals("The saved list is now your shopping list", ShadowToast.getTextOfLatestToast());
		// Using the saved list puts the milk back at 2.00 on the server.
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
		// The picked contact has only an email address; the text-message share below picks one
		// with only a phone number.
		app.pickContact("mary@mail.example", null);
		app.tap("Share");
		app.menu();
		app.tap("Share");
		app.tap("Share by text message");
		app.tap("Choose from contacts");
		app.pickContact(null, "+372 5555 0202");
		app.tap("Share");
		// The replacement records each share in order. The phone number arrives without its
		// spaces, and items carry only their names.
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
		// relaunch starts the app anew against the same server, whose list is unchanged.
		app = app.relaunch();
		app.tap("Select your store"); // the onboarding again, for an anonymous user
		app.tap("Corner Market Old Town");
		app.tap("Skip");
		openList();
		// The restarted app shows the very texts captured before the restart.
		assertEquals(shown, list());
		assertEquals(List.of("Whole milk 3.5% 1 l 2.00", "Farm cheese by weight 0.50"), serverItems());
		// The list cached on the device must carry the same crc as the server's current list. It
		// is read with the namespace, file name and expiry the loader uses.
		String cached = new FileCache(app.activity, InitDataLoader.CACHE_NAMESPACE)
				.getCachedFileContent(InitDataLoader.SHOPPINGLIST_CACHE_FILE, InitDataLoader.EXPIRES);
		assertEquals(app.server.shoppingList(app.activity.getSessionKey()).getString("crc"),
				new JSONObject(cached).getJSONObject("shopping_list").getString("crc"));
	}

	/** Writes a note on the last row's item, then opens the list again, where the row shows it. */
	private void writeNote(String note) {
		app.tap("Note");
		app.type("picker_note", note);
		app.tap("Save");
		app.tap("Open menu");
		app.tap("Groceries");
		openList();
	}

	@Test
	public void aNoteOnAnItemShowsOnItsRowAndIsChangedAndCleared() throws Exception {
		api.addItem(user(), BREAD, 1);
		api.addItem(user(), MILK, 2);
		openList();
		// The milk, added last, is the row the note goes on.
		writeNote("Lactose free if there is");
		assertTrue(app.texts().contains("Note Lactose free if there is"));
		writeNote("Skimmed is fine too");
		List<String> rows = list();
		// On the row, the note comes three texts after the product name.
		assertEquals("Note Skimmed is fine too", rows.get(rows.indexOf("Whole milk 3.5% 1 l") + 3));
		// The milk is the server's second item, so its notes are read at index 1.
		assertEquals("[{\"notes\":\"Skimmed is fine too\"}]", app.server.shoppingList(app.activity.getSessionKey())
				.getJSONArray("shopping_list_items").getJSONObject(1).getJSONArray("notes").toString());
		// An empty note clears it: no Note text on screen and an empty notes array on the server.
		writeNote("");
		assertFalse(app.texts().toString().contains("Note "));
		assertEquals(0, app.server.shoppingList(app.activity.getSessionKey())
				.getJSONArray("shopping_list_items").getJSONObject(1).getJSONArray("notes").length());
	}

	@Test
	public void theListIsGroupedByAisleInAisleOrderOrSortedAsTheSortDialogPicks() throws Exception {
		api.addItem(user(), "4740000000100", 1); // dish soap, aisle 20
		api.addItem(user(), MILK, 2); // aisle 12
		api.addItem(user(), BREAD, 1); // aisle 3
		openList();
		List<String> headersAndNames = List.of("Bakery", "Dairy", "Household", "Alphabetical", "By price",
				"Dish soap 500 ml", "Whole milk 3.5% 1 l", "Rye bread 500 g");
		// retainAll keeps only group headers, sort titles and product names, in screen order, and
		// drops counts and prices.
		List<String> shown = new ArrayList<>(list());
		shown.retainAll(headersAndNames);
		// with INDOOR_MAPS, products without a place come first in aisle order, then those with one by zone (the milk)
		assertEquals(List.of("Bakery", "Rye bread 500 g", "Household", "Dish soap 500 ml"), shown.subList(0, 4));

		// Each row holds the sort dialog's choice, the header the list then shows, and the three
		// names in the expected order; subList(1, 5) takes the last four.
		String[][] sorts = {{"A–Z", "Alphabetical", "Dish soap 500 ml", "Rye bread 500 g", "Whole milk 3.5% 1 l"},
				{"Price", "By price", "Rye bread 500 g", "Dish soap 500 ml", "Whole milk 3.5% 1 l"}};
		for (String[] sort : sorts) {
			app.menu();
			app.tap("Sort");
			app.tap(sort[0]);
			shown = new ArrayList<>(list());
			shown.retainAll(headersAndNames);
			assertEquals(List.of(sort).subList(1, 5), shown);
		}
	}

	@Test
	public void aRecipesIngredientsShowGroupedByAisleWithTheCountAndTotalInTheChainsColours() throws Exception {
		app.tap("Open menu");
		app.tap("Recipes");
		app.tap("Cheese toast");
		app.tap("Add");
		app.back();
		openList();
		// The total 4,18 is the bread's 1,19 plus the cheese's 2,99; the recipe's third ingredient
		// is an own item with no price.
		assertEquals(List.of("3", "products", "Total", "4,18€", "Bakery", "White toast bread 400 g", "Village Bakery", "400 g",
				"1 pcs", "400 g", "1,19€", "Dairy", "Gouda cheese 300 g", "Hill Farm", "300 g", "1 pcs", "300 g", "2,99€", "Own item"), list());
		// All three go on the server's list at amount 1.00, the own item last.
		assertEquals(List.of("White toast bread 400 g 1.00", "Gouda cheese 300 g 1.00", "butter 1.00"), serverItems());
		// the store's chain (Prisma): its brand colour behind, its fore colour on the count and the total
		assertEquals(0xFF00843D, ((ColorDrawable) app.activity.findViewById(R.id.cart_header).getBackground()).getColor());
		assertEquals(Color.WHITE, ((TextView) app.activity.findViewById(R.id.cart_tot_quantity)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) app.activity.findViewById(R.id.cart_tot_price)).getCurrentTextColor());
	}
}
