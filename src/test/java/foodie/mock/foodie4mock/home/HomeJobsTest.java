package foodie.mock.foodie4mock.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import foodie.mock.foodie4mock.AppDriver;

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
		app.swipe("Your bonus level", true);
		List<String> texts = app.texts();
		assertTrue(texts.containsAll(List.of("Corner Market Old Town", "64,30€", "Corner Market City Centre", "41,20€")));
		assertEquals("105,50€", texts.get(texts.lastIndexOf("Purchases") + 1));

		app.tap("Corner Market Old Town");
		texts = app.texts();
		int receipt = texts.indexOf("Corner Market Old Town");
		assertEquals(List.of("Whole milk 3.5% 1 l", "2,38€", "Laundry detergent 1 kg", "5,49€"), texts.subList(receipt + 3, receipt + 7));
	}
}
