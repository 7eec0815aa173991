package foodie.mock.foodie4mock.recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ee.lordalio.eprisma.R;
import foodie.mock.foodie4mock.AppDriver;
import foodie.replacement.RecipesApi;

@RunWith(RobolectricTestRunner.class)
public class RecipesJobsTest {
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
	}

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void debug() {
		signIn();
		System.out.println(app.texts());
		app.tap("Open menu");
		app.tap("Recipes");
		System.out.println(app.texts());
		app.tap("Favourites");
		System.out.println(app.texts());
		System.out.println(app.server.area(RecipesApi.class).favouritesOf("anna@example.com"));
	}

	/** Signs in as the seeded user from the drawer's sign-in row, the terms accepted. */
	private void signIn() {
		app.tap("Skip");
		app.tap("Open menu");
		app.tap("Sign in");
		app.type("login_email", "anna@example.com");
		app.type("login_password", "secret123");
		app.activity.findViewById(R.id.tos_checkbox).performClick();
		app.settle();
		app.tap("Sign in");
	}
}
