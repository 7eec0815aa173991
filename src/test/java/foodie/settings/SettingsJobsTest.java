/*
 * Runs the whole app against the API replacement through AppDriver and checks the language
 * setting, the first-run help, the terms links, the changelog dialog and the brochures by tapping
 * visible texts. Each test starts a fresh driver and stops it afterwards. restarted and relaunch
 * return a new driver, which must be assigned back to app so that later taps reach the new
 * activity. Web pages are checked through the last URL recorded by Robolectric's WebView shadow,
 * apart from the brochures' error text.
 */
package foodie.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.foodie.Foodie.R;
import foodie.mock.foodie4mock.AppDriver;
import foodie.mock.foodie4mock.StartTest;

import java.util.List;

/** Settings, help, terms, changelog and brochures, from the start against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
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
	 * The two screens use different view ids, webView for the terms and webview for the brochures.
	 */
	private String loadedPage(int webViewId) {
		WebView web = (WebView) app.activity.findViewById(webViewId);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void theLanguagePageSwitchesTheAppsTextsDrawerIncludedAndTheChoiceHoldsAfterARestart() {
		StartTest.passOnboarding(app);
		app.tap("Open menu");
		app.tap("Settings");
		assertTrue(app.texts().containsAll(List.of("Language", "About", "Eesti", "English")));
		app.tap("Eesti");
		app.tap("Save");
		app = app.restarted();
		// Eesti is saved as the language code et.
		assertEquals("et", app.activity.getPreferences().getString("language", null));

		// After the restart a store is chosen again and Skip tapped before the drawer opens under
		// its Estonian label.
		app.tap("Select your store");
		app.tap("Corner Market Old Town");
		app.tap("Skip");
		app.tap("Ava menüü");
		assertTrue(app.texts().containsAll(List.of("Toidukaubad", "Ostunimekiri", "Tarneajad", "Seaded", "Logi sisse")));

		// After a relaunch the drawer still opens as "Ava menüü" and the settings are "Seaded", so
		// the saved language holds across launches.
		app = app.relaunch();
		app.tap("Select your store");
		app.tap("Corner Market Old Town");
		app.tap("Skip");
		app.tap("Ava menüü");
		app.tap("Seaded");
		app.tap("English");
		app.tap("Salvesta");
		app = app.restarted();
		assertEquals("en", app.activity.getPreferences().getString("language", null));
		assertTrue(app.texts().contains("Select your store"));
	}

	@Test
	public void theFirstRunHelpPagesThroughToItsEndAndIsGoneOnTheNextStart() {
		// The help image is looked up in the topmost window, which holds the first-run help.
		ImageView image = (ImageView) app.windows().get(app.windows().size() - 1).findViewById(R.id.help_img);
		assertTrue(app.texts().containsAll(List.of("Welcome!", "Your store is shown at the top of the menu. Tap it to change store.", "Skip")));
		String[] pages = app.activity.getResources().getStringArray(R.array.help_contents_array);
		// Each forward swipe shows the next page, the welcome text does not stay, and the image
		// keeps a drawable.
		for (int page = 1; page < pages.length; page++) {
			app.swipe(pages[page - 1], true);
			assertTrue(app.texts().contains(pages[page]));
			assertFalse(app.texts().contains("Welcome!"));
			assertNotNull(image.getDrawable());
		}
		// A forward swipe on the last page stays there, a backward one goes to the page before,
		// and swiping forward again returns to the last page, where Close dismisses the help.
		app.swipe(pages[pages.length - 1], true);
		assertTrue(app.texts().contains(pages[pages.length - 1]));
		app.swipe(pages[pages.length - 1], false);
		assertTrue(app.texts().contains(pages[pages.length - 2]));
		app.swipe(pages[pages.length - 2], true);
		app.tap("Close");
		assertFalse(app.texts().contains(pages[pages.length - 1]));

		// The help shows only on the first run.
		app = app.relaunch();
		assertFalse(app.texts().contains("Welcome!"));
	}

	@Test
	public void theAppMenuOfAProductCardShowsTheVersionAndOpensTheHelpAgain() {
		StartTest.passOnboarding(app);
		app.tap("Dairy and eggs");
		app.tap("Milk and cream");
		app.tap("Whole milk 3.5% 1 l");
		app.menu();
		assertTrue(app.texts().containsAll(List.of("Help", "Version 1.0")));
		app.tap("Help");
		assertTrue(app.texts().containsAll(List.of("Welcome!", "Your store is shown at the top of the menu. Tap it to change store.")));
	}

	@Test
	public void eachLinkOfTheTermsPageOpensItsPage() {
		StartTest.passOnboarding(app);
		app.tap("Open menu");
		app.tap("Settings");
		app.tap("About");
		app.tap("Terms of use");
		assertEquals("https://www.foodie.example/terms_of_use_ee.html", loadedPage(R.id.webView));
		app.back();
		app.tap("Privacy policy");
		assertEquals("https://www.foodie.example/privacy_policy_ee.html", loadedPage(R.id.webView));
	}

	@Test
	public void theChangelogShowsOnceOnTheFirstStartOfANewVersionAndItsRateButtonOpensTheStore() throws Exception {
		// Skip dismisses the first-run help before the version is changed.
		app.tap("Skip");
		PackageInfo info = app.activity.getPackageManager().getPackageInfo(app.activity.getPackageName(), 0);
		info.versionName = "1.1";
		// Registering the package again with version name 1.1 makes the next launch see a newer
		// version than the one that ran before.
		shadowOf(app.activity.getPackageManager()).installPackage(info);
		app = app.relaunch();
		assertTrue(app.texts().containsAll(List.of("What's new in version 1.1", "Rate now", "Maybe later")));
		app.tap("Rate now");
		// The activity shadow records the VIEW intent that Rate now starts instead of launching
		// it.
		Intent rate = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=ee.lordalio.eprisma", rate.getDataString());

		// A second launch of the same version shows no changelog.
		app = app.relaunch();
		assertFalse(app.texts().contains("What's new in version 1.1"));
	}

	@Test
	public void brochuresSayWhenTheServiceCantBeReached() {
		StartTest.passOnboarding(app);
		String url = System.getProperty("foodie.catalogue_search_url");
		// Port 1 on the loopback address takes no connection, so loading brochures fails.
		System.setProperty("foodie.catalogue_search_url", "http://127.0.0.1:1");
		app.tap("Open menu");
		app.tap("Brochures");
		// The property is restored right after the tap, and the error text must already show by
		// then.
		System.setProperty("foodie.catalogue_search_url", url);
		assertTrue(app.texts().contains(app.activity.getString(R.string.error_perform_action)));
	}

	@Test
	public void brochuresListTheServicesDocumentsWithTheirCoversAndOneOpens() {
		StartTest.passOnboarding(app);
		app.tap("Open menu");
		app.tap("Brochures");
		assertTrue(app.texts().containsAll(List.of("Weekly offers, week 50", "Christmas table 2026")));
		// served tells whether the replacement answered this path, so the cover image was actually
		// requested.
		assertTrue(app.server.served("/catalogue/image/doc-5001/jpg/page_1_thumb_large.jpg"));

		app.tap("Christmas table 2026");
		// The chosen document opens in the brochure screen's own web view.
		assertEquals("https://catalogues.example/embed.html?d=christmas-2026&u=foodie#cfg-5002", loadedPage(R.id.webview));
	}
}
