package foodie.mock.foodie4mock.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import foodie.mock.foodie4mock.AppDriver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Order history and order editing jobs, from the launcher's start against the API replacement: the
 * known user signs in and opens the drawer's order history, which lists the seeded orders (an open
 * one two days ahead at 18:00-20:00, a completed one and a cancelled one).
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest {
	private static final String USER = "anna@example.com";
	private AppDriver app;
	private TimeZone zone;

	@Before
	public void start() throws Exception {
		// a device in Tallinn (winter time): slots show the store's clock
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		app = AppDriver.start();
	}

	@After
	public void stop() {
		app.stop();
		TimeZone.setDefault(zone);
	}

	/**
	 * Idles the app until it shows this text: on a busy machine a task the app has just started may
	 * not yet have reached the background pool when AppDriver.settle() looks.
	 */
	private void await(String text) {
		for (int i = 0; i < 50 && !app.texts().contains(text); i++)
			app.settle();
	}

	private void tap(String text) {
		await(text);
		app.tap(text);
	}

	private void scrollTo(String text) {
		for (int i = 0; ; i++) {
			try {
				app.scrollTo(text);
				return;
			} catch (AssertionError e) {
				if (i == 50)
					throw e;
				app.settle();
			}
		}
	}

	/** Signs the known user in through the drawer's sign-in screen; the app restarts signed in. */
	private void signIn() {
		tap("Skip");
		tap("Open menu");
		tap("Sign in");
		app.type("login_email", USER);
		app.type("login_password", "secret123");
		tap("Sign in");
		for (int i = 0; i < 50 && !app.activity.isFinishing(); i++)
			app.settle();
		app = app.followRestart();
	}

	private void openHistory() {
		signIn();
		tap("Open menu");
		tap("Order history");
	}

	private void openOpenOrder() {
		openHistory();
		tap("Order #70503");
	}

	/** The open order as the replacement holds it. */
	private JSONObject openOrder() throws Exception {
		return app.server.orders(USER).get(2);
	}

	private void assertShows(String... texts) {
		await(texts[0]);
		assertTrue("the screen shows " + app.texts(), app.texts().containsAll(List.of(texts)));
	}

	private static String day(int days) {
		return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
	}

	/** The order's products as "EANxAMOUNT", sorted. */
	private static String products(JSONObject order) throws Exception {
		JSONArray list = order.getJSONArray("product_list");
		List<String> products = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++)
			products.add(list.getJSONObject(i).getString("ean") + "x" + list.getJSONObject(i).getString("amount"));
		Collections.sort(products);
		return String.join(" ", products);
	}

	@Test
	public void historyListsOpenCompletedAndCancelledOrdersApartWithStatusDateAndTotal() {
		openHistory();
		assertShows("Order #70503", "Waiting to be collected", day(2) + " | 18:00 - 20:00",
			"Corner Market Old Town", "7,24€");
		assertFalse(app.texts().contains("Order #70501"));

		tap("Completed");
		assertShows("Order #70501", "Delivered", day(-12) + " | 12:00", "6,76€");
		assertFalse(app.texts().contains("Order #70503"));

		tap("Cancelled");
		assertShows("Order #70502", "Order cancelled", day(-5) + " | 12:00 - 14:00", "6,27€");
	}

	@Test
	public void detailsShowProductsPlaceTimePaymentAndTotal() {
		openOpenOrder();
		assertShows("Order #70503", "Waiting to be collected", day(2) + " | 18:00 - 20:00",
			"7,24€", "Online payment", "Anna Smith", "Garden Street 3");
		scrollTo("Please ring twice");
		assertShows("10115 Tallinn", "+372 5555 0101");
		// each product with its amount's price: 2 x 1,19, 1 x 2,49, 3 x 0,79
		scrollTo("2,38");
		assertShows("Whole milk 3.5% 1 l", "2,38");
		scrollTo("Order created");
		assertShows("Free-range eggs 10 pcs", "2,49", "Cinnamon bun 90 g", "2,37");
	}

	@Test
	public void cancellingMovesTheOrderToTheCancelledList() throws Exception {
		openOpenOrder();
		scrollTo("Cancel order");
		tap("Cancel order");
		tap("Yes");

		assertShows("You have no orders here");
		tap("Completed");
		tap("Cancelled");
		assertShows("Order #70503", "Order #70502");
		assertFalse(openOrder().getBoolean("editable"));
	}

	@Test
	public void changingTheDeliveryTimeMovesTheOrderToAFreeSlot() throws Exception {
		openOpenOrder();
		tap("Delivery time");
		// the order's own slot is full (quota 1); a tap on it changes nothing
		tap("Full");
		assertEquals(LocalDate.now().plusDays(2).toString(), openOrder().getString("delivery_date"));

		scrollTo("k 12 - 14");
		tap("k 12 - 14");
		JSONObject order = openOrder();
		assertEquals("2", order.getJSONObject("delivery_slot").getString("id"));
		String date = LocalDate.parse(order.getString("delivery_date")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		assertShows(date + " | 12:00 - 14:00");
	}

	@Test
	public void changingThePaymentToPayOnDelivery() throws Exception {
		openOpenOrder();
		tap("Payment method");
		tap("Pay on delivery");
		tap("Save");

		assertShows("Pay on delivery");
		assertEquals(0, openOrder().getInt("payment_method"));
	}

	@Test
	public void editingAddsAProductAndAnAmountAndSaves() throws Exception {
		openOpenOrder();
		scrollTo("Edit products");
		tap("Edit products");
		tap("Categories");
		tap("Suggestions for you");
		tap("Favourites");
		// a product the order hasn't, and one more of one it has
		await("Rye bread 500 g");
		app.tapInRow("Rye bread 500 g", "+");
		app.tapInRow("Whole milk 3.5% 1 l", "+");
		assertShows("3 pcs");
		tap("Save");
		tap("OK");

		assertShows("The order was updated");
		assertEquals("4740000000018x3 4740000000056x1 4740000000070x1 4740000000094x3", products(openOrder()));
		tap("Close");
		assertShows("9,82€");
	}

	@Test
	public void backingOutOfAnEditAndDiscardingChangesNothing() throws Exception {
		openOpenOrder();
		scrollTo("Edit products");
		tap("Edit products");
		tap("Categories");
		tap("Suggestions for you");
		tap("Favourites");
		await("Whole milk 3.5% 1 l");
		app.tapInRow("Whole milk 3.5% 1 l", "+");
		app.back();
		assertShows("Save the changes to your order?");
		tap("Discard");

		assertEquals("4740000000018x2 4740000000056x1 4740000000094x3", products(openOrder()));
		assertShows("7,24€");
	}

	@Test
	public void changesOnlyForOpenOrdersAndOfTheCurrentProducts() throws Exception {
		openHistory();
		// a completed order offers no changes
		tap("Completed");
		tap("Order #70501");
		scrollTo("Order history");
		assertFalse(app.texts().contains("Cancel order"));
		assertFalse(app.texts().contains("Edit products"));
		app.back();

		// the order's products changed elsewhere while this edit was open: the save is refused
		tap("Ongoing");
		tap("Order #70503");
		scrollTo("Edit products");
		tap("Edit products");
		openOrder().put("crc", "changed elsewhere");
		tap("Save");
		tap("OK");
		assertShows("errorcode: 412");
		assertEquals("4740000000018x2 4740000000056x1 4740000000094x3", products(openOrder()));
	}
}
