/*
 * Walks the home screen, loyalty bonus, purchase history and blog through the app driver against
 * the server replacement. It checks visible texts, the banner pager and the HTML a web view was
 * given. Tests either pass the onboarding as a guest or sign in. Signing in restarts the app,
 * after which the driver that restarted returns must be used.
 */
package foodie.mock.foodie4mock.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fi.foodie.Foodie.R;
import foodie.mock.foodie4mock.AppDriver;
import foodie.mock.foodie4mock.StartTest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** Bonus, purchase history, the home screen and the blog, from the start against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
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
	 * From the first screen it skips, opens the login from the welcome page, signs in, and takes
	 * the driver of the restarted app.
	 */
	private void signIn() {
		app.tap("Skip");
		app.tap("Already have an account? Log in");
		app.type("login_email", "anna@example.com");
		app.type("login_password", "secret123");
		app.tap("Sign in");
		app = app.restarted();
	}

	@Test
	public void theBonusPageShowsThisMonthsPurchasesTheirLevelAndWhatTheNextLevelNeeds() {
		signIn();
		app.tap("Open menu");
		app.tap("Loyalty bonus");
		List<String> texts = app.texts();
		// 64.30 + 41.20 this month: two full 50s, 1.0 %, 44.50 to the next level, 1.06 earned
		assertTrue(texts.contains("105,50€"));
		assertEquals("44,50€", texts.get(texts.indexOf("Needed for the next level") + 1));
		assertEquals("1,0%", texts.get(texts.indexOf("Your bonus level") + 1));
		assertEquals("1,06€", texts.get(texts.indexOf("Unused bonus") + 1));
	}

	@Test
	public void purchaseHistoryListsTheMonthsReceiptsAndAReceiptOpensToItsRows() {
		signIn();
		app.tap("Open menu");
		app.tap("Loyalty bonus");
		// true swipes left, to the purchase history beside the bonus page.
		app.swipe("Your bonus level", true);
		List<String> texts = app.texts();
		assertTrue(texts.containsAll(List.of("Corner Market Old Town", "64,30€", "Corner Market City Centre", "41,20€")));
		// The month's sum, 64,30 + 41,20 = 105,50, follows the last Purchases label.
		assertEquals("105,50€", texts.get(texts.lastIndexOf("Purchases") + 1));

		app.tap("Corner Market Old Town");
		texts = app.texts();
		int receipt = texts.indexOf("Corner Market Old Town");
		// An opened receipt shows its rows as name and price pairs, starting three texts after its
		// store name.
		assertEquals(List.of("Whole milk 3.5% 1 l", "2,38€", "Laundry detergent 1 kg", "5,49€"), texts.subList(receipt + 3, receipt + 7));
	}

	private void home() {
		app.tap("Open menu");
		app.tap("Home");
	}

	/** The HTML the shown web view was given. */
	private String webPage() {
		View view = app.activity.findViewById(R.id.webView);
		// The shadow records the last loadDataWithBaseURL call; if none came, the getter gives
		// null and reading data throws.
		return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void theHomeScreensBlogShowsTheNewestPostAndSeeAllListsThePostsOfTheDevicesLanguage() {
		StartTest.passOnboarding(app);
		home();
		app.reveal("Information and support");
		List<String> texts = app.texts();
		int blog = texts.indexOf("Blog");
		// Computed from today at run time in the same day format the screen uses.
		String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		assertEquals(List.of("See all", yesterday, "Five summer salads", "Fresh and quick salads for warm evenings."),
			texts.subList(blog + 1, blog + 5));

		app.tap("See all");
		texts = app.texts();
		String threeDaysAgo = LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		assertEquals(List.of("Five summer salads", yesterday, "Fresh and quick salads for warm evenings.", "Baking rye bread at home", threeDaysAgo),
			texts.subList(0, 5));
		// A post in the other language stays out of the list.
		assertFalse(texts.contains("Viis suvesalatit"));

		app.tap("Baking rye bread at home");
		assertTrue(webPage().contains("<b>sourdough</b>"));
	}

	@Test
	public void theHomeScreenShowsEachComponentOfThisBuildsListFromTheReplacementsAnswers() {
		StartTest.passOnboarding(app);
		home();
		// Before sign-in, the home screen opens with the sign-in card.
		assertEquals(List.of("Log in to see your personal offers", "Sign in", "Welcome", "Order your groceries for home delivery or pickup.",
			"Check delivery address"), app.texts().subList(0, 5));
		// the banner host's three images, each a page
		ViewPager banner = (ViewPager) app.activity.findViewById(R.id.banner_loggedin_viewpager);
		assertEquals(3, banner.getAdapter().getCount());
		// served tells whether the replacement handed out that image.
		assertTrue(app.server.served("/images/banner/1.png"));

		app.reveal("Milk, eggs and fresh bread");
		assertTrue(app.texts().containsAll(List.of("Breakfast table", "Milk, eggs and fresh bread", "Spring cleaning")));
		app.reveal("Green Meadow");
		List<String> texts = app.texts();
		// the campaigns answer, the biggest saving first
		assertEquals(List.of("Gouda cheese 300 g", "Hill Farm"), texts.subList(texts.indexOf("Featured deals") + 2, texts.indexOf("Featured deals") + 4));
		app.reveal("Information and support");
		assertTrue(app.texts().containsAll(List.of("Blog", "Five summer salads", "Information and support")));
	}

	@Test
	public void personalDealsShowAfterSigningInFromTheHomeScreenAndSeeAllOpensThePersonalOffers() {
		StartTest.passOnboarding(app);
		home();
		// Before sign-in there is no personal deals section.
		assertFalse(app.texts().contains("Deals for you"));
		app.tap("Sign in");
		app.type("login_email", "anna@example.com");
		app.type("login_password", "secret123");
		app.tap("Sign in");
		app = app.restarted();
		assertFalse(app.texts().contains("Log in to see your personal offers"));
		app.reveal("1,19€");
		List<String> texts = app.texts();
		// the seed's personal discounts on the user's milk (-20 %) and detergent (-15 %)
		List<String> deals = List.of("See all", "Your favourite", "Whole milk 3.5% 1 l");
		assertEquals(deals, texts.subList(texts.indexOf("Deals for you") + 1, texts.indexOf("Deals for you") + 4));
		// The milk's unit price 1,19 less 20 % is 0,952, shown as 0 and 95, with the full 1,19
		// after it.
		assertEquals(List.of("-20%", "0", "95", "1,19€", "Top seller", "Laundry detergent 1 kg"), texts.subList(texts.indexOf("-20%"), texts.indexOf("-20%") + 6));

		app.tap("See all");
		// See all opens the two discounted products, the milk first.
		assertEquals(List.of("2 products", "Your favourite", "Whole milk 3.5% 1 l", "-20%", "0", "95"), app.texts().subList(0, 6));
	}

	@Test
	public void eachTileOfTheHomeScreenOpensItsTarget() {
		StartTest.passOnboarding(app);
		home();
		// the banner's first image names a product
		ViewPager banner = (ViewPager) app.activity.findViewById(R.id.banner_loggedin_viewpager);
		((ViewGroup) banner.getChildAt(0)).getChildAt(0).performClick();
		// The image view was clicked directly, so settling lets its product page open.
		app.settle();
		assertEquals(List.of("Gouda cheese 300 g", "Hill Farm"), app.texts().subList(0, 2));
		app.back();

		app.reveal("Milk, eggs and fresh bread");
		app.tap("Breakfast table");
		List<String> texts = app.texts();
		// The tile's list heads with its count, 4, and holds no product outside the tile.
		assertEquals("4 products", texts.get(0));
		assertTrue(texts.containsAll(List.of("Whole milk 3.5% 1 l", "Free-range eggs 10 pcs", "Rye bread 500 g", "Cinnamon bun 90 g")));
		assertFalse(texts.contains("Dish soap 500 ml"));
		app.back();

		app.reveal("Cream 20% 200 ml");
		app.tap("Cream 20% 200 ml");
		assertEquals(List.of("Cream 20% 200 ml", "Green Meadow"), app.texts().subList(0, 2));
		app.back();

		app.reveal("Featured deals");
		app.tap("See all");
		texts = app.texts();
		assertEquals("5 products", texts.get(0));
		assertTrue(texts.containsAll(List.of("Cream 20% 200 ml", "Gouda cheese 300 g", "Dish soap 500 ml")));
	}
}
