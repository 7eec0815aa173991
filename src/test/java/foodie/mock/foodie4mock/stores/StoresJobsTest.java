/*
 * Drives the store screens through AppDriver against the API replacement, with three seeded stores
 * whose guids are the constants below. Each test gets a fresh location service and touch mode,
 * passes onboarding, and keeps the replacement's stores area. Tests tap by text and set the
 * location, stars or search words, then check the screen's texts, views and toasts. The stores
 * area shows the server side: selected store, favourites and ratings. One test ages the cache
 * files by an hour so that the card shows a rating sent earlier.
 */
package foodie.mock.foodie4mock.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.AppDriver;
import foodie.mock.foodie4mock.StartTest;
import foodie.replacement.StoresApi;
import foodie.util.LocationService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The store jobs: store lists, search, search by post code, the store card, selecting, favourites and ratings. */
@RunWith(RobolectricTestRunner.class)
public class StoresJobsTest {
	/**
	 * Guids of the seeded stores, compared with what the stores area holds.
	 */
	static final String CITY_CENTRE = "b3f1c2d4-0001-4a00-8000-000000000001";
	static final String OLD_TOWN = "b3f1c2d4-0002-4a00-8000-000000000002";
	static final String RIVERSIDE = "b3f1c2d4-0003-4a00-8000-000000000003";

	AppDriver app;
	StoresApi stores;

	@Before
	public void start() throws Exception {
		// a new process: the app's location service is made anew
		LocationService.reset();
		// a phone's screen, which a person touches: the windows are in touch mode
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		app = AppDriver.start();
		// Kept so tests can read the server's store state for a user.
		stores = app.server.area(StoresApi.class);
		StartTest.passOnboarding(app);
	}

	@After
	public void stop() {
		app.stop();
	}

	private void signIn() {
		// StartTest.signIn returns a new driver, which replaces app.
		app = StartTest.signIn(app);
	}

	private void openStores() {
		app.tap("Open menu");
		app.tap("Change store");
	}

	/** The texts between two texts of the screen. */
	private List<String> between(String first, String last) {
		List<String> texts = app.texts();
		// Unlike indexOf's usual end, last is included here.
		return texts.subList(texts.indexOf(first), texts.indexOf(last) + 1);
	}

	@Test
	public void nearestStoresComeInTheOrderOfTheirDistance() {
		// A position in Tallinn. The nearest list is ordered by distance from it, and one of its
		// rows shows "Distance: 81 m".
		app.locate(59.4375, 24.7440);
		openStores();
		app.tap("Nearest");
		List<String> texts = app.texts();
		assertTrue(texts.indexOf("Corner Market Old Town") < texts.indexOf("Corner Market City Centre"));
		assertTrue(texts.indexOf("Corner Market City Centre") < texts.indexOf("Family Grocer Riverside"));
		assertTrue(texts.contains("Distance: 81 m"));
	}

	@Test
	public void withoutLocationTheMostFavouredStoresComeFirst() {
		// With no location, the nearest list falls back to how often each store is a favourite.
		app.locationOff();
		openStores();
		app.tap("Nearest");
		List<String> texts = app.texts();
		// the seeded user holds Riverside as a favourite, no one the others
		assertTrue(texts.indexOf("Family Grocer Riverside") < texts.indexOf("Corner Market City Centre"));
		assertTrue(texts.indexOf("Corner Market City Centre") < texts.indexOf("Corner Market Old Town"));
	}

	@Test
	public void favouritesShowTheSelectedStoreThenTheFavourites() {
		signIn();
		openStores();
		// The signed-in user's selected store heads the list, with its address and opening hours.
		assertEquals(List.of("Corner Market Old Town", "Market Square 5", "Open: 24h"),
			between("Corner Market Old Town", "Open: 24h"));
		assertTrue(app.texts().indexOf("Family Grocer Riverside") > app.texts().indexOf("Corner Market Old Town"));
		// City Centre is neither selected nor one of this user's favourites, so it is not listed.
		assertFalse(app.texts().contains("Corner Market City Centre"));
	}

	@Test
	public void searchFindsStoresBySuggestionAndShowsNoneForAnUnknownWord() {
		openStores();
		app.tap("Search");
		// Typing alone brings the lowercased suggestions; enter is needed to search by the words.
		app.write("mark");
		// suggestions: the names, chains and towns with the text, lowercased
		assertTrue(app.texts().containsAll(List.of("corner market city centre", "corner market old town")));
		app.tap("corner market old town");
		assertTrue(app.texts().contains("Market Square 5"));
		assertFalse(app.texts().contains("Corner Market City Centre"));

		app.tap("Search");
		app.write("Viljandi");
		app.enter();
		// No store matches Viljandi, so the list is empty apart from the notice.
		assertTrue(app.texts().contains("No stores found."));
		assertFalse(app.texts().contains("Market Square 5"));
	}

	@Test
	public void storeCardShowsAddressOpeningTimesAndServices() {
		openStores();
		app.tap("Search");
		app.write("Tartu");
		app.enter();
		app.tap("Family Grocer Riverside");
		List<String> texts = app.texts();
		assertTrue(texts.containsAll(List.of("River Road 12", "Phone: +372 600 0003")));
		// Riverside's hours from Monday to Sunday.
		String[] hours = {"09:00 - 21:00", "09:00 - 21:00", "09:00 - 21:00", "09:00 - 21:00", "09:00 - 21:00",
			"09:00 - 18:00", "Closed"};
		// getDayOfWeek gives 1 for Monday up to 7 for Sunday, so minus one indexes hours. On
		// Sunday today is 6, "Closed", and tomorrow is (6 + 1) % 7 = 0, Monday.
		int today = LocalDate.now().getDayOfWeek().getValue() - 1;
		int at = texts.indexOf("Today");
		assertEquals(List.of("Today", hours[today], "Tomorrow", hours[(today + 1) % 7]), texts.subList(at, at + 4));
		// The services are checked only after reveal has been called for "Recycling point".
		app.reveal("Recycling point");
		assertTrue(app.texts().containsAll(List.of("Florist", "Recycling point")));
	}

	@Test
	public void selectedStoreChangesTheStoreBarTheProductsAndTheListAndHoldsAfterARestart() {
		signIn();
		app.tap("Open menu");
		app.tap("Groceries");
		// With the first store selected, the dairy category counts 7 products.
		assertEquals(List.of("Dairy and eggs", "7 products"), between("Dairy and eggs", "7 products"));
		openStores();
		app.tap("Search");
		app.write("Tartu");
		app.enter();
		app.tap("Family Grocer Riverside");
		app.tap("Change store");
		assertTrue(ShadowToast.showedToast("Store selected"));
		// The server keeps the selection for the user.
		assertEquals(RIVERSIDE, stores.selectedStore("anna@example.com"));
		app.back();
		// Two backs leave the card and then the store list.
		app.back();
		app.tap("Open menu");
		assertTrue(app.texts().contains("Family Grocer Riverside"));
		int chainColour = app.activity.getResources().getColor(R.color.s_market_brand_color);
		// The store bar takes the brand colour of the selected store's chain.
		assertEquals(chainColour, ((ColorDrawable) app.activity.findViewById(R.id.storebar).getBackground()).getColor());
		// the farm cheese is in the assortment of the Tallinn stores only
		app.tap("Groceries");
		assertEquals(List.of("Dairy and eggs", "6 products"), between("Dairy and eggs", "6 products"));
		app.tap("Open menu");
		app.tap("Shopping list");
		assertTrue(app.texts().contains("Family Grocer Riverside"));

		// After a relaunch the drawer still names the chosen store.
		app = app.relaunch();
		app.tap("Open menu");
		assertTrue(app.texts().contains("Family Grocer Riverside"));
	}

	@Test
	public void signedInUserAddsAndRemovesAFavouriteStore() {
		signIn();
		app.locate(59.4375, 24.7440);
		openStores();
		app.tap("Nearest");
		app.tap("Corner Market City Centre");
		app.tap("Favourite");
		assertTrue(ShadowToast.showedToast("Added to favourites"));
		// The new favourite is appended after the seeded Riverside.
		assertEquals(List.of(RIVERSIDE, CITY_CENTRE), stores.favourites("anna@example.com"));
		app.tap("Favourite");
		assertTrue(ShadowToast.showedToast("Removed from favourites"));
		assertEquals(List.of(RIVERSIDE), stores.favourites("anna@example.com"));
	}

	@Test
	public void ratingOfAServiceIsKeptAndAveragedIntoTheStoresRating() throws Exception {
		openStores();
		app.tap("Search");
		app.write("Harbour");
		app.enter();
		app.tap("Corner Market City Centre");
		app.tap("Ratings");
		app.tap("Customer service");
		// Two stars arrive as 40 and five stars as 100 on the server's scale, 20 for each star.
		app.stars(2);
		app.tap("Send rating");
		assertTrue(ShadowToast.showedToast("Thank you for your rating!"));
		// seeded 90 of 12 votes, and 40: (90 * 12 + 40) / 13
		assertEquals("86", stores.rating(CITY_CENTRE, "customer_service").getString("rating"));
		assertEquals(13, stores.rating(CITY_CENTRE, "customer_service").getInt("votes"));
		// the card keeps the store for an hour; an hour later it shows the new rating: 86 of 100 stars
		assertEquals(4.5f, customerServiceStars(), 0.01);
		// Each file and directory under the cache is dated an hour and a second back, so the
		// stored store data counts as expired. The try block closes the walk's stream.
		try (Stream<Path> cached = Files.walk(app.activity.getCacheDir().toPath())) {
			cached.forEach(f -> f.toFile().setLastModified(System.currentTimeMillis() - 3_600_000 - 1000));
		}
		app.back();
		app.tap("Corner Market City Centre");
		app.tap("Ratings");
		// 86 of 100 at 20 for each star is 4.3 stars.
		assertEquals(4.3f, customerServiceStars(), 0.01);

		// the same user's second rating replaces the first: (90 * 12 + 100) / 13
		app.tap("Customer service");
		app.stars(5);
		app.tap("Send rating");
		// (1080 + 100) / 13 is about 90.77, stored as 91, and the first rating's 86.15 became 86,
		// so the value is rounded. The vote count stays 13.
		assertEquals("91", stores.rating(CITY_CENTRE, "customer_service").getString("rating"));
		assertEquals(13, stores.rating(CITY_CENTRE, "customer_service").getInt("votes"));
	}

	/** The stars that the card's rating of customer service shows. */
	private float customerServiceStars() {
		return stars(app.activity.findViewById(R.id.store_ratings));
	}

	/**
	 * findViewById searches v and all below it, so each level checks the first title and bar in
	 * its subtree. When that title isn't Customer service, the search goes down into the children.
	 * Ratings are not negative, so -1 means not found.
	 */
	private float stars(View v) {
		View title = v.findViewById(R.id.rating_title);
		if (title != null && v.findViewById(R.id.rating_bar) != null && "Customer service".equals(((TextView) title).getText().toString()))
			return ((RatingBar) v.findViewById(R.id.rating_bar)).getRating();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			float found = stars(((ViewGroup) v).getChildAt(i));
			if (found >= 0)
				return found;
		}
		return -1;
	}

	/**
	 * The post code search starts from the home screen's delivery address check.
	 */
	private void searchByPostCode(String code) {
		app.tap("Open menu");
		app.tap("Home");
		app.tap("Check delivery address");
		app.tap("Enter a postcode to find stores near it");
		app.type("zipcode", code);
		app.tap("Check delivery address");
	}

	@Test
	public void postCodeSearchListsTheStoresInRangeNearestFirst() {
		searchByPostCode("10123");
		// Old Town has the code, City Centre is 470 m away, Riverside in Tartu out of range
		assertEquals(List.of("10123", "L\u00e4hell\u00e4", "Nouto", "Kotiinkuljetus", "Corner Market Old Town", "Market Square 5",
			"Open: 24h", "Corner Market City Centre"), app.texts().subList(0, 8));
		assertFalse(app.texts().contains("Family Grocer Riverside"));
	}

	@Test
	public void aMalformedPostCodeFindsNoStores() {
		searchByPostCode("1012");
		// A four-digit code lists no store: only the labels and the "Stores" heading remain.
		assertEquals(List.of("1012", "L\u00e4hell\u00e4", "Nouto", "Kotiinkuljetus", "Stores"), app.texts());
	}

	@Test
	public void theSelectedStoreAtTheTopOfTheFavouritesIsNoFavouriteOnItsCard() {
		// No sign-in here: the favourite is kept for the user the session key maps to.
		openStores();
		app.tap("Corner Market Old Town");
		app.tap("Favourite");
		assertTrue(ShadowToast.showedToast("Added to favourites"));
		// Old Town heads the list as the selected store, yet its card's Favourite still adds it.
		assertEquals(List.of(OLD_TOWN), stores.favourites(app.server.userOf(app.activity.getSessionKey())));
	}
}
