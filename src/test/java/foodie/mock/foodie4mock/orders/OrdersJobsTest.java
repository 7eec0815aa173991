package foodie.mock.foodie4mock.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fi.foodie.Foodie.R;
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
				app.reveal(text);
				return;
			} catch (AssertionError e) {
				if (i == 50)
					throw e;
				app.settle();
			}
		}
	}

	/**
	 * Signs the known user in from the onboarding's welcome; the app restarts signed in, in the
	 * user's language (labels are read from the app's resources).
	 */
	private void signIn() {
		tap("Skip");
		tap("Already have an account? Log in");
		app.type("login_email", USER);
		app.type("login_password", "secret123");
		tap("Sign in");
		for (int i = 0; i < 50 && !app.activity.isFinishing(); i++)
			app.settle();
		app = app.restarted();
	}

	private void openHistory() {
		signIn();
		tap(t(R.string.drawer_open));
		tap(t(R.string.order_history));
	}

	private void openOpenOrder() {
		openHistory();
		tap(order(70503));
	}

	/** The open order as the replacement holds it. */
	private JSONObject openOrder() throws Exception {
		return app.server.orders(USER).get(2);
	}

	private void assertShows(String... texts) {
		await(texts[0]);
		assertTrue("the screen shows " + app.texts(), app.texts().containsAll(List.of(texts)));
	}

	private String t(int id) {
		return app.activity.getString(id);
	}

	private String order(int vendorId) {
		return t(R.string.order_item_title) + " #" + vendorId;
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
		assertShows(order(70503), t(R.string.order_waiting_active), day(2) + " | 18:00 - 20:00",
			"Corner Market Old Town", "7,24€");
		assertFalse(app.texts().contains(order(70501)));

		tap(t(R.string.orderhistory_completed));
		assertShows(order(70501), t(R.string.order_prepick_delivered_active_delivery), day(-12) + " | 12:00", "6,76€");
		assertFalse(app.texts().contains(order(70503)));

		tap(t(R.string.orderhistory_cancelled));
		assertShows(order(70502), t(R.string.order_cancelled), day(-5) + " | 12:00 - 14:00", "6,27€");
	}

	@Test
	public void detailsShowProductsPlaceTimePaymentAndTotal() {
		openOpenOrder();
		assertShows(order(70503), t(R.string.order_waiting_active), day(2) + " | 18:00 - 20:00",
			"7,24€", t(R.string.online_payment), "Anna Smith", "Garden Street 3");
		scrollTo("Please ring twice");
		assertShows("10115 Tallinn", "+372 5555 0101");
		// each product with its amount's price: 2 x 1,19, 1 x 2,49, 3 x 0,79
		scrollTo("2,38€");
		assertShows("Whole milk 3.5% 1 l", "2,38€");
		scrollTo(t(R.string.order_created));
		assertShows("Free-range eggs 10 pcs", "2,49€", "Cinnamon bun 90 g", "2,37€");
	}

	@Test
	public void cancellingMovesTheOrderToTheCancelledList() throws Exception {
		openOpenOrder();
		scrollTo(t(R.string.order_history_cancel));
		tap(t(R.string.order_history_cancel));
		tap(t(R.string.yes));

		assertShows(t(R.string.orderhistory_no_orders));
		tap(t(R.string.orderhistory_completed));
		tap(t(R.string.orderhistory_cancelled));
		assertShows(order(70503), order(70502));
		assertFalse(openOrder().getBoolean("editable"));
	}

	@Test
	public void changingTheDeliveryTimeMovesTheOrderToAFreeSlot() throws Exception {
		openOpenOrder();
		tap(t(R.string.delivery_time_title));
		// the order's own slot is full (quota 1); a tap on it changes nothing
		tap(t(R.string.full));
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
		tap(t(R.string.payment_method));
		tap(t(R.string.pay_on_delivery));
		tap(t(R.string.save));

		assertShows(t(R.string.pay_on_delivery));
		assertEquals(0, openOrder().getInt("payment_method"));
	}

	@Test
	public void changingThePaymentToOnlineIsPaidThroughTheGateway() throws Exception {
		openOpenOrder();
		tap(t(R.string.payment_method));
		app.type("loyalty_card_id", "1234567890");
		tap(t(R.string.save));
		assertEquals(1, openOrder().getInt("payment_status"));
		// the gateway takes the payment and returns to the app, which finalizes the order
		app.loadWebView();
		assertFalse(openOrder().has("payment_status"));
		assertShows(order(70503), t(R.string.online_payment));
	}

	@Test
	public void editingChangesAnAmountRemovesAndAddsAProductAndSaves() throws Exception {
		openOpenOrder();
		scrollTo(t(R.string.order_history_edit));
		tap(t(R.string.order_history_edit));
		// the order's products as a shopping list: 2 + 1 + 3 of them
		assertShows("6", "7,24€");
		// the buns' amount up by one on the wheel, the eggs removed
		app.touch("3 pcs", 0, 0, 0);
		app.touch("3", 0, 40, 0);
		tap(t(R.string.ok));
		if (!app.texts().contains("1 pcs"))
			app.scrollUp("4 pcs", 300);
		app.touch("1 pcs", 0, 0, 0);
		tap(t(R.string.remove));
		assertShows("6", "5,54€");
		// a product the order hasn't
		tap(t(R.string.products_categories));
		tap(t(R.string.products_homeshelf));
		tap(t(R.string.products_favorites));
		await("Rye bread 500 g");
		app.tapInRow("Rye bread 500 g", "+");
		tap(t(R.string.save));
		tap(t(R.string.ok));

		assertShows(t(R.string.order_modified_successfully));
		assertEquals("4740000000018x2 4740000000070x1 4740000000094x4", products(openOrder()));
		tap(t(R.string.close));
		assertShows("6,93€");
	}

	@Test
	public void backingOutOfAnEditAndDiscardingChangesNothing() throws Exception {
		openOpenOrder();
		scrollTo(t(R.string.order_history_edit));
		tap(t(R.string.order_history_edit));
		tap(t(R.string.products_categories));
		tap(t(R.string.products_homeshelf));
		tap(t(R.string.products_favorites));
		await("Whole milk 3.5% 1 l");
		app.tapInRow("Whole milk 3.5% 1 l", "+");
		app.back();
		assertShows(t(R.string.order_save_changes));
		tap(t(R.string.discard));

		assertEquals("4740000000018x2 4740000000056x1 4740000000094x3", products(openOrder()));
		assertShows("7,24€");
		// the history, down to the button below it, lists its one row once
		scrollTo(t(R.string.order_history_cancel));
		assertEquals(1, Collections.frequency(app.texts(), t(R.string.order_created)));
	}

	@Test
	public void changesOnlyForOpenOrdersWithAValidCardAndOfTheCurrentProducts() throws Exception {
		openHistory();
		// a completed order offers no changes
		tap(t(R.string.orderhistory_completed));
		tap(order(70501));
		scrollTo(t(R.string.order_history));
		assertFalse(app.texts().contains(t(R.string.order_history_cancel)));
		assertFalse(app.texts().contains(t(R.string.order_history_edit)));
		app.back();

		// online payment with a bonus card number that isn't 10 digits: the dialog stays, nothing is sent
		tap(t(R.string.orderhistory_ongoing));
		tap(order(70503));
		tap(t(R.string.payment_method));
		app.type("loyalty_card_id", "12345");
		tap(t(R.string.save));
		assertShows(t(R.string.loyalty_card_text), "12345");
		tap(t(R.string.cancel));
		assertEquals(-1, openOrder().getInt("payment_status"));

		// the order's products changed elsewhere while this edit was open: the save is refused
		scrollTo(t(R.string.order_history_edit));
		tap(t(R.string.order_history_edit));
		openOrder().put("crc", "changed elsewhere");
		tap(t(R.string.save));
		tap(t(R.string.ok));
		assertShows("errorcode: 412");
		assertEquals("4740000000018x2 4740000000056x1 4740000000094x3", products(openOrder()));
	}
}
