package foodie.replacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.foodie.Foodie.R;
import foodie.mock.foodie4mock.AppDriver;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * The checkout's and the delivery times' jobs, from the launcher's start against the API
 * replacement. It sits in the replacement's package to set up and read the server's state.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {
	private AppDriver app;
	private ApiServer.Account anna;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
		anna = app.server.accounts.get("anna@example.com");
		// the orders that checkout places, without the seeded history (OrdersJobsTest)
		anna.orders.clear();
	}

	@After
	public void stop() {
		app.stop();
	}

	/** Signs in as the seeded user through the onboarding's sign-in screen. */
	private void signIn() {
		// the first run shows its dialog and the onboarding, a later start the screen it left
		if (app.texts().contains("Skip"))
			app.tap("Skip");
		if (app.texts().contains("Already have an account? Log in"))
			app.tap("Already have an account? Log in");
		else {
			app.tap("Open menu");
			app.tap("Sign in");
		}
		app.type("login_email", "anna@example.com");
		app.type("login_password", "secret123");
		app.tap("Sign in");
		// the app restarts itself on sign-in
		for (int i = 0; i < 20 && !app.activity.isFinishing(); i++)
			app.settle();
		app = app.restarted();
	}

	/** Puts seed products on the user's shopping list (ean, amount, ...), as the list's own calls would. */
	private void fillList(Object... eansAndAmounts) throws Exception {
		synchronized (app.server) {
			for (int i = 0; i < eansAndAmounts.length; i += 2) {
				JSONObject product = null;
				for (JSONObject p : app.server.seedList("products"))
					if (p.getString("ean").equals(eansAndAmounts[i]))
						product = new JSONObject(p.toString());
				int amount = (Integer) eansAndAmounts[i + 1];
				anna.list.items.add(new JSONObject().put("id", Integer.toString(i + 1)).put("amount", Integer.toString(amount))
					.put("bought", false).put("allow_replace", true).put("entry", product)
					.put("total_price", String.format(Locale.US, "%.2f", amount * product.getDouble("price"))));
			}
		}
	}

	/** Signs in with milk, bread and detergent on the list (9,26 €) and opens the order from the list. */
	private void openOrder() throws Exception {
		signIn();
		fillList("4740000000018", 2, "4740000000070", 1, "4740000000124", 1);
		app.tap("Open menu");
		app.tap("Shopping list");
		app.menu();
		app.tap("Order");
	}

	/**
	 * Taps a text once it shows: a chain of the app's calls (the address check, its update and the
	 * stores' details) can leave the host idle between two of its steps.
	 */
	private void tapShown(String text) {
		waitFor(text);
		app.tap(text);
	}

	private void typeShown(String field, String text, String shown) {
		waitFor(shown);
		app.type(field, text);
	}

	private void waitFor(String text) {
		for (int i = 0; i < 20 && !app.texts().contains(text); i++)
			app.settle();
	}

	private void typeAddress(String street, String zip, String city) {
		app.type("street_address", street);
		app.type("building_apt", "");
		app.type("zip", zip);
		app.type("city", city);
	}

	private void assertShows(String... texts) {
		for (int i = 0; i < 20 && !app.texts().containsAll(List.of(texts)); i++)
			app.settle();
		assertTrue("the screen shows " + app.texts(), app.texts().containsAll(List.of(texts)));
	}

	private JSONObject order() {
		for (int i = 0; i < 20 && anna.orders.isEmpty(); i++)
			app.settle();
		assertEquals(1, anna.orders.size());
		return anna.orders.get(0);
	}

	@Test
	public void pickupListsThePickupPointsOfTheStoresGroupAndTheirTimes() throws Exception {
		openOrder();
		assertShows("Home delivery", "Pickup");
		app.tap("Pickup");
		app.tap("Contact details");
		app.tap("Pickup location");
		assertShows("Corner Market City Centre");
		// the other pickup store sells another assortment
		assertFalse(app.texts().contains("Family Grocer Riverside"));

		tapShown("Corner Market City Centre");
		app.tap("Pickup time");
		assertShows("k 12 - 14", "k 17 - 19", "0,90€");
		assertFalse(app.texts().contains("k 08 - 10"));
	}

	@Test
	public void anAddressIsCheckedWithSuggestionsSavedAndDeliveredToByTheStoresThatReachIt() throws Exception {
		openOrder();
		app.tap("Contact details");
		// the saved address fills the page
		assertShows("Anna Smith", "Garden Street", "3", "10115", "Tallinn");

		// a zip of Tallinn with the city Tartu: the server suggests the address in each
		typeAddress("Harbour Street 5", "10111", "Tartu");
		app.tap("Store");
		assertShows("Did you mean", "Harbour Street 5 , 10111 Tallinn", "Harbour Street 5 , 50103 Tartu");
		app.tap("Use address");
		assertEquals("Tallinn", ((android.widget.TextView) app.activity.findViewById(R.id.city)).getText().toString());

		app.tap("Store");
		assertShows("Corner Market City Centre", "Corner Market Old Town");
		// the address replaces the saved one
		assertEquals(1, addresses().size());
		assertEquals("Harbour Street 5", addresses().get(0).getString("part_street"));

		// no street, then an address no store delivers to: the order stays on this page
		app.tap("Contact details");
		typeAddress("", "10111", "Tallinn");
		app.tap("Store");
		assertEquals(1, page());
		typeAddress("River Road 5", "50103", "Tartu");
		app.tap("Store");
		assertEquals(1, page());
		assertEquals("Harbour Street 5", addresses().get(0).getString("part_street"));
	}

	@Test
	public void theSlotsOfTheStoreShowByDayAndThePickedOneInTheSummary() throws Exception {
		openOrder();
		app.tap("Contact details");
		app.tap("Store");
		tapShown("Corner Market Old Town");
		app.tap("Delivery time");
		// the store's seed hours at its bonus card price, day by day
		assertShows("I have a bonus card", "The day after tomorrow", "k 08 - 10", "k 12 - 14", "k 16 - 18", "k 20 - 22", "1,90€");
		app.tap("I have a bonus card");
		assertShows("3,90€");
		tapShown("k 12 - 14");
		app.tap("Summary");
		assertShows("Anna Smith", "Garden Street 3", "10115 Tallinn", "12:00-14:00");
	}

	@Test
	public void contactDetailsNeedAPhoneAndAWrongLoyaltyCardStopsTheOnlinePayment() throws Exception {
		openOrder();
		app.tap("Contact details");
		app.type("phone_number", "");
		app.tap("Store");
		assertEquals(1, page());

		app.type("phone_number", "+372 5555 0102");
		app.tap("Store");
		tapShown("Corner Market Old Town");
		app.tap("Delivery time");
		tapShown("k 12 - 14");
		app.tap("Summary");
		assertShows("+372 5555 0102");
		app.reveal("Bonus card number");
		app.type("loyalty_card_id", "12345");
		app.reveal("Pay online");
		app.tap("Pay online");
		assertTrue(anna.orders.isEmpty());

		app.type("loyalty_card_id", "1234 567 890");
		app.reveal("Pay online");
		app.tap("Pay online");
		assertEquals("1234567890", anna.profile.getJSONArray("loyalties").getJSONObject(0).getJSONObject("loyalty").getString("card_id"));
		assertEquals("1234567890", order().getString("loyalty_customer_id"));
	}

	/** From the list's order to the summary of Old Town's delivery at 12-14, paid online by default. */
	private void toSummary() throws Exception {
		openOrder();
		oldTownSummary();
	}

	/** From the opened order to the summary of Old Town's delivery at 12-14. */
	private void oldTownSummary() {
		app.tap("Contact details");
		app.tap("Store");
		tapShown("Corner Market Old Town");
		app.tap("Delivery time");
		tapShown("k 12 - 14");
		app.tap("Summary");
	}

	@Test
	public void theTermsLinkOpensTheStoresTermsOfDelivery() throws Exception {
		toSummary();
		String terms = "By pressing \"Pay online\" you accept the terms of delivery";
		app.reveal(terms);
		app.tap(terms);
		String url = shadowOf((WebView) app.activity.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(app.server.url() + "/terms/delivery/old-town", url);
		String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("Corner Market Old Town") && page.contains("3.90 EUR"));
	}

	@Test
	public void anOnlinePaymentIsFinalizedWhenTheGatewayReturnsAndShowsPaidInTheHistory() throws Exception {
		toSummary();
		app.reveal("Pay online");
		app.tap("Pay online");
		JSONObject order = order();
		assertEquals(1, order.getInt("payment_status"));
		// the gateway takes the payment and returns to the app, which finalizes the order
		app.loadWebView();
		assertShows("Thank you for your order!");
		assertFalse(order.has("payment_status"));
		assertEquals(order.getDouble("total_price"), order.getDouble("captured_price"), 0.001);
		app.tap("Open menu");
		app.tap("Order history");
		assertShows("Order #" + order.getInt("vendor_id"), "Corner Market Old Town");
		assertFalse(app.texts().contains("Payment pending"));
	}

	@Test
	public void aCompanyCustomerNeedsABusinessIdAndTheOrderKeepsTheCompanyAndItsInvoice() throws Exception {
		openOrder();
		app.tap("Contact details");
		app.tap("Company customer");
		app.type("company_name", "Smith Foods OÜ");
		app.tap("Store");
		// no business ID: the page stays, back at the saved contact details
		assertEquals(1, page());
		app.tap("Company customer");
		app.type("company_name", "Smith Foods OÜ");
		app.type("business_id", "12345678-9");
		app.tap("Invoice");
		app.type("invoice_number", "PO-2024-7");
		app.tap("Store");
		tapShown("Corner Market Old Town");
		app.tap("Delivery time");
		tapShown("k 12 - 14");
		app.tap("Summary");
		// the invoice is the payment picked; the button is the plain checkout's
		app.reveal("PO-2024-7");
		app.reveal("Place order");
		app.tap("Place order");
		assertShows("Thank you for your order!");
		List<String> texts = app.texts();
		assertEquals("Invoice", texts.get(texts.indexOf("Payment method") + 1));
		JSONObject order = order();
		assertEquals(1, order.getInt("payment_method"));
		assertEquals("Smith Foods OÜ", order.getString("company_name"));
		assertEquals("12345678-9", order.getString("business_id"));
		assertEquals("PO-2024-7", order.getString("invoice_number"));
	}

	/** From the list's order to the slots of City Centre (pay on delivery fee 1,50), checking a code. */
	private void toSlotsWithFeeAndCode(String code) throws Exception {
		openOrder();
		app.tap("Contact details");
		app.tap("Store");
		tapShown("Corner Market City Centre");
		app.tap("Delivery time");
		waitFor("Check");
		app.type("discount_code", code);
		app.tap("Check");
	}

	@Test
	public void thePaymentOnDeliveryFeeAndADiscountCodeShowInTheSummary() throws Exception {
		toSlotsWithFeeAndCode("nope");
		assertShows("Invalid discount code");
		app.type("discount_code", "welcome5");
		app.tap("Check");
		assertShows("Discount code accepted");
		tapShown("k 14 - 16");
		app.tap("Summary");
		app.reveal("Bags");
		assertShows("9,26€", "-5,00€", "2,90€");
		app.reveal("Pay on delivery (+1,50€)");
		app.tap("Pay on delivery (+1,50€)");
		// products 9,26, delivery 2,90, bags 0,20 and the fee 1,50, less 5,00
		assertShows("4,60€", "8,86€");
	}

	@Test
	public void aStoreTakingPaymentOnlyOnDeliveryCountsItsFeeAndTheWholeDiscountInTheTotal() throws Exception {
		synchronized (app.server) {
			app.server.seedStore("b3f1c2d4-0001-4a00-8000-000000000001").getJSONObject("payment_methods").remove("online");
			app.server.seed.getJSONArray("discount_codes").put(new JSONObject().put("code", "SPRING").put("type", "amount").put("value", 2.5));
		}
		toSlotsWithFeeAndCode("spring");
		assertShows("Discount code accepted");
		tapShown("k 14 - 16");
		app.tap("Summary");
		app.reveal("Bags");
		assertShows("-2,50€");
		app.reveal("Pay on delivery (+1,50€)");
		// products 9,26, delivery 2,90, bags 0,20 and the fee 1,50, less 2,50
		assertShows("1,50€", "4,60€", "11,36€");
	}

	@Test
	public void placingTheOrderKeepsItWithItsProductsAddressTimeAndPaymentAndEmptiesTheList() throws Exception {
		toSlotsWithFeeAndCode("WELCOME5");
		tapShown("k 14 - 16");
		app.tap("Summary");
		app.reveal("Pay on delivery (+1,50€)");
		app.tap("Pay on delivery (+1,50€)");
		app.reveal("Place order");
		app.tap("Place order");
		assertShows("Thank you for your order!", "Pay on delivery (+1,50€)", "Home delivery", "8,86€");

		JSONObject order = order();
		assertShows(Integer.toString(order.getInt("vendor_id")));
		assertEquals(8.86, order.getDouble("total_price"), 0.001);
		assertEquals(0, order.getInt("payment_method"));
		assertEquals("Garden Street 3", order.getString("street_address"));
		assertEquals("14:00", order.getJSONObject("delivery_slot").getString("delivery_start_time"));
		assertEquals("b3f1c2d4-0001-4a00-8000-000000000001", order.getString("store_guid"));
		assertEquals(3, order.getJSONArray("entries").length());
		assertTrue(anna.list.items.isEmpty());

		// and it is in the order history
		app.tap("Open menu");
		app.tap("Order history");
		assertShows("Order #" + order.getInt("vendor_id"), "8,86€");
	}

	@Test
	public void theSummaryKeepsAProductsChoiceNotToBeReplaced() throws Exception {
		signIn();
		fillList("4740000000018", 2, "4740000000070", 1, "4740000000124", 1);
		// the detergent may not be replaced, the other products may
		synchronized (app.server) {
			JSONObject detergent = anna.list.items.get(2);
			detergent.put("allow_replace", false).getJSONObject("entry").put("allow_replace", false);
		}
		app.tap("Open menu");
		app.tap("Shopping list");
		app.menu();
		app.tap("Order");
		oldTownSummary();
		assertShows("12:00-14:00");
		app.settle();
		synchronized (app.server) {
			assertFalse(anna.list.items.get(2).getBoolean("allow_replace"));
		}
	}

	@Test
	public void deliveryTimesShowTheStoresSlotsForTheSavedAddressWithTheBonusCardBox() throws Exception {
		signIn();
		app.tap("Open menu");
		app.tap("Delivery times");
		// Old Town delivers to the saved address the geocoder places
		assertShows("Home delivery", "Pickup", "I have a bonus card", "The day after tomorrow", "k 08 - 10", "k 20 - 22", "3,90€");
		app.tap("I have a bonus card");
		assertShows("1,90€");
		assertFalse(app.texts().contains("3,90€"));
		app.tap("Pickup");
		assertShows("Corner Market City Centre", "k 12 - 14", "k 17 - 19", "0,90€");
	}

	/** The shopping list's header of the reserved slot, or null. */
	private String reservedHeader() {
		String header = null;
		for (String text : app.texts())
			if (text.startsWith("Slot reserved until"))
				header = text;
		return header;
	}

	@Test
	public void aReservedSlotShowsInTheListAndTheCheckoutHoldsAcrossARestartAndIsRenewedAndCancelled() throws Exception {
		signIn();
		fillList("4740000000018", 1);
		app.tap("Open menu");
		app.tap("Delivery times");
		tapShown("k 16 - 18");
		app.tap("Yes");
		assertEquals(1, anna.reservations.size());
		JSONObject reservation = anna.reservations.values().iterator().next();
		assertEquals(216, reservation.getJSONObject("delivery_slot").getInt("id"));

		// the app asks the server for the reservation it keeps
		app = app.relaunch();
		for (int i = 0; i < 20 && !app.activity.isReservation(); i++)
			app.settle();
		app.tap("Open menu");
		app.tap("Shopping list");
		String header = reservedHeader();
		assertTrue(app.texts().toString(), header != null && header.contains("16:00–18:00"));

		// the checkout takes the reserved slot
		app.menu();
		app.tap("Order");
		app.tap("Contact details");
		app.tap("Store");
		tapShown("Corner Market Old Town");
		app.tap("Delivery time");
		waitFor("Summary");
		app.tap("Summary");
		assertShows("16:00-18:00");

		app.tap("Open menu");
		app.tap("Shopping list");
		String expires = reservation.getString("expiration_time");
		reservation.put("expiration_time", "2000-01-01T00:00:00+0000");
		app.tap(header);
		app.tap("Renew");
		assertTrue(reservation.getString("expiration_time").compareTo(expires) >= 0);
		// the renewal moves the time in the header
		app.tap(reservedHeader());
		app.tap("Cancel reservation");
		assertTrue(anna.reservations.isEmpty());
	}

	@Test
	public void deliveryTimesNeedAnAddressTheGeocoderFindsAndAStoreDeliversTo() throws Exception {
		signIn();
		addresses().get(0).put("city", "Atlantis").put("zip", "99999");
		app.tap("Open menu");
		app.tap("Delivery times");
		assertShows("Add a delivery address to see delivery times");

		addresses().get(0).put("part_street", "River Road 5").put("city", "Tartu").put("zip", "50103");
		app.tap("Open menu");
		app.tap("Shopping list");
		app.tap("Open menu");
		app.tap("Delivery times");
		assertShows("No delivery to your address");
	}

	/** The checkout page shown: 0 the delivery method, 1 contact details, 2 store, 3 time, 4 summary. */
	private int page() {
		return ((android.support.v4.view.ViewPager) app.activity.findViewById(R.id.checkout_pager)).getCurrentItem();
	}

	/** The user's delivery addresses in the replacement, the newest first. */
	private List<JSONObject> addresses() {
		for (ApiServer.Area area : app.server.areas)
			if (area instanceof CheckoutApi)
				return ((CheckoutApi) area).addresses.get(anna);
		throw new AssertionError("no checkout area");
	}
}
