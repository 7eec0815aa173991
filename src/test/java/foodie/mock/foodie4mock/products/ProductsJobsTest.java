/*
 * Drives the app from its launch through AppDriver under Robolectric, against the API replacement,
 * and checks product browsing, sorting, offers, search, the product card, favourites, the barcode
 * scanner and the aisle a list shows, all by the texts on screen. Before each test, start() passes
 * the onboarding by picking a store, so every test begins past it, and stop() ends the driver
 * afterwards. Tests move by taps on visible texts through steps() and check list order through
 * shown(). signIn() swaps in the driver of the restarted app, so each step reads the field app
 * afresh.
 */
package foodie.mock.foodie4mock.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ee.lordalio.eprisma.R;
import foodie.mock.foodie4mock.AppDriver;

import java.util.List;

/** The product jobs, from the launcher's start against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProductsJobsTest {
	/**
	 * Replaced by signIn() once the app restarts itself, so tests and helpers must read this field
	 * rather than hold on to an earlier driver.
	 */
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
		// StartTest.passOnboarding's way, waiting for the store list: its loading sometimes outlasts one settle
		steps("Skip", "Select your store");
		// At most 20 settles, stopping as soon as the store's name shows; if it never shows, the
		// tap on it below fails instead of the loop hanging.
		for (int i = 0; i < 20 && !app.texts().contains("Corner Market Old Town"); i++)
			app.settle();
		steps("Corner Market Old Town", "Skip");
	}

	@After
	public void stop() {
		app.stop();
	}

	/**
	 * One tap per text, in the given order, with no waiting of its own, so a screen still loading
	 * fails the next tap.
	 */
	private void steps(String... taps) {
		for (String text : taps)
			app.tap(text);
	}

	/** The product names the screen shows, in its order. */
	private List<String> shown(String... names) {
		// retainAll keeps the screen's order and any repeats, so equality with a List.of checks
		// order too: a screen listing lager, cider, water gives that list whatever order the names
		// are passed in, and a name shown twice appears twice.
		List<String> texts = app.texts();
		texts.retainAll(List.of(names));
		return texts;
	}

	private void signIn() {
		steps("Open menu", "Sign in");
		app.type("login_email", "anna@example.com");
		app.type("login_password", "secret123");
		((CheckBox) app.activity.findViewById(R.id.tos_checkbox)).performClick();
		app.tap("Sign in");
		app = app.restarted();
	}

	private static final String WATER = "Mineral water 1.5 l", CIDER = "Apple cider 4.5% 0.33 l", LAGER = "Pale lager 4.7% 0.5 l";

	@Test
	public void aCategorysListNarrowsByItsTagAndSortsByPriceAndName() {
		steps("Open menu", "Groceries", "Drinks");
		assertEquals(List.of(LAGER, CIDER, WATER), shown(WATER, CIDER, LAGER));
		assertTrue(app.texts().contains("3 products"));

		steps("Sort", "Price");
		// A first tap on Price gives water, cider, lager; a second tap reverses it.
		assertEquals(List.of(WATER, CIDER, LAGER), shown(WATER, CIDER, LAGER));
		app.tap("Price");
		assertEquals(List.of(LAGER, CIDER, WATER), shown(WATER, CIDER, LAGER));
		app.tap("A–Z");
		// Sorted by name: Apple…, Mineral…, Pale….
		assertEquals(List.of(CIDER, WATER, LAGER), shown(WATER, CIDER, LAGER));

		steps("Categories", "Beer and cider");
		assertEquals(List.of(CIDER, LAGER), shown(WATER, CIDER, LAGER));
		assertTrue(app.texts().contains("2 products"));
	}

	@Test
	public void aGroupWhoseSubcategoriesFailedToLoadLoadsThemWhenOpenedAgain() {
		steps("Open menu", "Groceries");
		// Points the app at an address the replacement doesn't serve, so this one subcategory load
		// fails; the property goes back right after the tap so later requests reach the
		// replacement again.
		String url = System.getProperty("foodie.api_url");
		System.setProperty("foodie.api_url", "http://127.0.0.1:1");
		app.tap("Dairy and eggs");
		System.setProperty("foodie.api_url", url);
		assertEquals(app.activity.getString(R.string.error_perform_action), ShadowToast.getTextOfLatestToast());
		assertFalse(app.texts().contains(app.activity.getString(R.string.loading)));

		steps("Dairy and eggs", "Dairy and eggs", "Milk and cream");
		assertTrue(app.texts().contains("Whole milk 3.5% 1 l"));
	}

	@Test
	public void offersByCategoryThenTheOffersTab() {
		steps("Open menu", "Groceries", "Offers");
		// The first eight texts pair each category holding offers with its count, singular for
		// one: 2 products, then 1 product three times.
		assertEquals(List.of("Dairy and eggs", "2 products", "Bread and bakery", "1 product", "Household goods", "1 product",
				"Drinks", "1 product"), app.texts().subList(0, 8));
		steps("Dairy and eggs", "Cheese and eggs");
		assertEquals(List.of("1 product", "Gouda cheese 300 g"), app.texts().subList(0, 2));
		assertTrue(app.texts().contains("3,79€"));

		app.back();
		app.back();
		steps("Suggestions for you", "Offers");
		// The tab counts 5 offers; of the four names passed, whole milk is not among those shown,
		// and the other three keep this order.
		assertTrue(app.texts().contains("5 products"));
		assertEquals(List.of("Cream 20% 200 ml", "Gouda cheese 300 g", "Rye bread 500 g"),
				shown("Cream 20% 200 ml", "Gouda cheese 300 g", "Rye bread 500 g", "Whole milk 3.5% 1 l"));
	}

	@Test
	public void searchSuggestsKeywordsFindsProductsAndOffersAnUnknownTermAsAnItem() {
		steps("Open menu", "Groceries", "Search");
		app.write("mil");
		assertTrue(app.texts().containsAll(List.of("Add mil", "milk")));
		assertFalse(app.texts().contains("whole"));

		app.tap("milk");
		assertTrue(app.texts().contains("2 products"));
		assertEquals(List.of("Whole milk 3.5% 1 l", "Skimmed milk 0.5% 1 l"),
				shown("Whole milk 3.5% 1 l", "Skimmed milk 0.5% 1 l", "Cream 20% 200 ml"));
		app.tap("Whole milk 3.5% 1 l");
		app.back();

		app.tap("Search");
		app.write("caviar");
		app.enter();
		// An unknown term gives exactly these texts: one result, an own item with amount 0 and a +
		// button.
		assertEquals(List.of("1 product", "Search results", "caviar", "Own item", "0", "+", "Caviar"), app.texts());
		// the own item's card, not the product opened before from this list
		app.tap("caviar");
		assertTrue(app.texts().contains("caviar"));
		assertFalse(app.texts().contains("Whole milk 3.5% 1 l"));
		app.back();

		app.tap("Search");
		app.write("harbour");
		app.enter();
		assertTrue(app.texts().containsAll(List.of("2 products", "Contains alcohol. Sold only to customers aged 18 or over.", LAGER)));
	}

	@Test
	public void theCardShowsPricesNutritionAlternativesAndTheVoteCounts() {
		steps("Open menu", "Groceries", "Search");
		app.write("cream");
		app.enter();
		app.tap("Cream 20% 200 ml");
		// The unit price follows from price and size: 0,89€ for 200 ml is 0,89 / 0,2 = 4,45€ per
		// litre.
		assertTrue(app.texts().containsAll(List.of("Cream 20% 200 ml", "0,89€", "1,09€", "200 ml", "4,45€ / l")));
		app.scrollUp("Add", 400);
		app.tap("Nutrition");
		List<String> texts = app.texts();
		assertEquals(List.of("Energy", "842 kJ/204 kcal", "10.2%", "Fat", "20 g", "28.57%"),
				texts.subList(texts.indexOf("Energy"), texts.indexOf("Energy") + 6));
		app.tap("Alternatives");
		assertTrue(app.texts().containsAll(List.of("Whole milk 3.5% 1 l", "Skimmed milk 0.5% 1 l")));

		app.tap("Like");
		assertEquals("You like this product", ShadowToast.getTextOfLatestToast());
		app.back();
		app.back();
		// the most liked come first in a list sorted by relevance
		steps("Dairy and eggs", "Milk and cream");
		assertEquals(List.of("Cream 20% 200 ml", "Whole milk 3.5% 1 l", "Skimmed milk 0.5% 1 l"),
				shown("Whole milk 3.5% 1 l", "Skimmed milk 0.5% 1 l", "Cream 20% 200 ml"));
	}

	@Test
	public void anAlcoholicProductsCardWarnsAndAVariantsCardListsWhatSetsItApart() {
		steps("Open menu", "Groceries", "Drinks", LAGER);
		// On the card the warning is in capitals, unlike the search list's row.
		assertTrue(app.texts().contains("CONTAINS ALCOHOL. SOLD ONLY TO CUSTOMERS AGED 18 OR OVER."));
		app.back();
		app.back();
		steps("Household goods", "Dish soap 500 ml");
		app.scrollUp("Add", 400);
		app.tap("Features");
		List<String> texts = app.texts();
		assertEquals(List.of("Scent", "Lemon", "Volume", "500 ml"), texts.subList(texts.indexOf("Scent"), texts.indexOf("Scent") + 4));
	}

	@Test
	public void aSignedInUserAddsAFavouriteFromTheCardSeesItOnTheFavouritesTabAndRemovesIt() {
		signIn();
		steps("Open menu", "Groceries", "Drinks", WATER, "Favourite");
		assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
		app.back();
		app.back();
		steps("Suggestions for you", "Offers", "Favourites");
		assertTrue(app.texts().containsAll(List.of("3 products", "Rye bread 500 g", "Whole milk 3.5% 1 l")));

		app.tap("Whole milk 3.5% 1 l");
		app.tap("Favourite");
		assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
		app.back();
		// Going back reloads the tab: the count drops from 3 to 2 and the removed product is gone.
		assertTrue(app.texts().contains("2 products"));
		assertFalse(app.texts().contains("Whole milk 3.5% 1 l"));
	}

	@Test
	public void aScannedCodeOpensItsProductsCard() throws Exception {
		steps("Open menu", "Shopping list", "Scan barcode", "Details");
		app.scan("4740000000162");
		assertTrue(app.texts().containsAll(List.of(LAGER, "1,49€")));
	}

	@Test
	public void aScannedCodeNoProductHasIsNotFound() throws Exception {
		steps("Open menu", "Shopping list", "Scan barcode", "Details");
		app.scan("4740000009998");
		assertTrue(app.texts().contains("Product not found"));
	}

	@Test
	public void aSearchedNumberOpensItsProductsCardOrWhenNoProductHasItSearchesItAsText() {
		steps("Open menu", "Groceries", "Search");
		app.write("4740000000049");
		app.enter();
		// A 13-digit number that matches a product opens its card straight away, without a result
		// list.
		assertTrue(app.texts().containsAll(List.of("Gouda cheese 300 g", "Hill Farm", "Add")));
		// a card without nutrients still gets its tabs
		app.scrollUp("Add", 400);
		app.tap("Alternatives");
		assertTrue(app.texts().contains("Cottage cheese 200 g"));

		app.back();
		app.tap("Search");
		app.write("12345678");
		app.enter();
		// A number no product has is searched as text, giving one own-item result.
		assertTrue(app.texts().containsAll(List.of("1 product", "Search results", "12345678")));
	}

	@Test
	public void aProductListShowsTheAisleOfTheUsersStore() {
		steps("Open menu", "Groceries", "Dairy and eggs", "Milk and cream");
		List<String> texts = app.texts();
		assertEquals(List.of("Whole milk 3.5% 1 l", "Green Meadow", "Aisle 4", "0", "1,19€"),
				texts.subList(texts.indexOf("Whole milk 3.5% 1 l"), texts.indexOf("Whole milk 3.5% 1 l") + 5));
		// A product with no aisle in this store has no aisle line, so the amount follows the brand
		// directly.
		assertEquals(List.of("Skimmed milk 0.5% 1 l", "Green Meadow", "0"),
				texts.subList(texts.indexOf("Skimmed milk 0.5% 1 l"), texts.indexOf("Skimmed milk 0.5% 1 l") + 3));
	}
}
