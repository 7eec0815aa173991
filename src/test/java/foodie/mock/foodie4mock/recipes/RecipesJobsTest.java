/*
 * Drives the whole app through AppDriver against the API replacement, tapping by visible text and
 * reading the screen's texts in their order. Each test starts the app and passes onboarding in
 * start, then stops it in stop. Checks look at the screen's texts and views, at toasts, and at the
 * replacement's recorded state: favourites, votes, the shopping list and the paths it served.
 * recipeNames and between cut the screen's texts down to the part a check compares.
 */
package foodie.mock.foodie4mock.recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ee.lordalio.eprisma.R;
import foodie.mock.foodie4mock.AppDriver;
import foodie.mock.foodie4mock.StartTest;
import foodie.replacement.RecipesApi;

import java.util.ArrayList;
import java.util.List;

/** The recipe jobs, from the app's start against the API replacement, on a tall screen so a card shows whole. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class RecipesJobsTest {
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
		StartTest.passOnboarding(app);
	}

	@After
	public void stop() {
		app.stop();
	}

	private void openRecipes() {
		app.tap("Open menu");
		app.tap("Recipes");
	}

	/** The texts from one to the one before another, both shown. */
	private List<String> between(String from, String to) {
		List<String> texts = app.texts();
		// from is included and to is excluded; if either text is missing, indexOf gives -1 and
		// subList throws.
		return texts.subList(texts.indexOf(from), texts.indexOf(to));
	}

	/** Recipe names in the order the screen shows them. */
	private List<String> recipeNames() {
		List<String> names = new ArrayList<String>();
		// Counts, labels and other texts are dropped, so only the order of the five known names is
		// compared; a name shown twice is kept twice.
		for (String text : app.texts())
			if (List.of("Oven pancake", "Cheese toast", "Rye bread pudding", "Cheese omelette", "Cottage cheese pie").contains(text))
				names.add(text);
		return names;
	}

	@Test
	public void recipePagesShowLatestPopularAndTheCategories() {
		openRecipes();
		// The list first shown is the latest recipes, in this order.
		assertEquals(List.of("Cottage cheese pie", "Cheese toast", "Cheese omelette", "Oven pancake", "Rye bread pudding"), recipeNames());
		assertTrue(app.texts().containsAll(List.of("5 recipes", "8 pieces", "Demanding", "Over 60 min")));
		// this build's rows (konto's adapter) leave out the foodie meter
		assertEquals(View.GONE, app.activity.findViewById(R.id.foodiemeter).getVisibility());

		app.tap("Popular");
		assertEquals(List.of("Cheese toast", "Cheese omelette", "Oven pancake", "Cottage cheese pie", "Rye bread pudding"), recipeNames());

		app.tap("Latest");
		app.tap("Categories");
		// The two headings, Main ingredient and Dish, each followed by their categories; "Recipes"
		// is the first text after them and is not included.
		assertEquals(List.of("Main ingredient", "Dairy", "Bread", "Eggs", "Dish", "Breakfast", "Main course", "Dessert"),
				between("Main ingredient", "Recipes"));
	}

	@Test
	public void searchSuggestsTermsAndFindsRecipesByAWord() {
		openRecipes();
		app.tap("Search");
		// With false, the screen is read while it shows the suggested terms rather than results.
		app.search("chee", false);
		assertTrue(app.texts().containsAll(List.of("cheese toast", "gouda cheese", "cheese omelette", "cottage cheese pie")));

		app.tap("cheese omelette");
		// A chosen suggestion shows the result count and then the single match.
		assertEquals(List.of("1 recipe", "Cheese omelette"), app.texts().subList(0, 2));

		app.tap("Search");
		app.search("gouda", true);
		assertEquals(List.of("Cheese toast", "Cheese omelette"), recipeNames());

		app.tap("Search");
		app.search("pizza", true);
		// An unknown word leaves only a zero count and the capitalised word as the title.
		assertEquals(List.of("0 recipes", "Pizza"), app.texts());
	}

	@Test
	public void aChosenFilterNarrowsTheList() {
		openRecipes();
		app.tap("Categories");
		app.tap("Bread");
		assertEquals(List.of("Cheese toast", "Rye bread pudding"), recipeNames());
		assertTrue(app.texts().contains("2 recipes"));

		// back returns to the categories, so the next filter starts from the full list.
		app.back();
		app.tap("Eggs");
		assertEquals(List.of("Oven pancake", "Cheese omelette"), recipeNames());
	}

	@Test
	public void favouriteRecipesAreAddedFromTheCardListedAndRemoved() {
		// Favourites belong to the seeded user, so a session is needed first.
		signIn();
		openRecipes();
		app.tap("Latest");
		app.tap("Popular");
		app.tap("Favourites");
		// The seeded user starts with this one favourite.
		assertEquals(List.of("Oven pancake"), recipeNames());

		app.tap("Popular");
		app.tap("Cheese toast");
		// a favourite the server couldn't take isn't kept: the next tap adds it again
		String url = System.getProperty("foodie.api_url");
		// Port 1 on the loopback has nothing to answer, so the favourite request fails. The URL is
		// restored straight after, so later requests reach the replacement again.
		System.setProperty("foodie.api_url", "http://127.0.0.1:1");
		app.tap("Favourite");
		System.setProperty("foodie.api_url", url);
		// The failed tap left the server with only the seeded favourite.
		assertEquals(List.of("recipe-oven-pancake"), favourites());
		app.tap("Favourite");
		// The new favourite is appended after the older one.
		assertEquals(List.of("recipe-oven-pancake", "recipe-cheese-toast"), favourites());
		app.back();
		app.tap("Favourites");
		assertEquals(List.of("Oven pancake", "Cheese toast"), recipeNames());

		app.tap("Oven pancake");
		// Tapping Favourite on a recipe that is already a favourite removes it.
		app.tap("Favourite");
		assertEquals(List.of("recipe-cheese-toast"), favourites());
		app.back();
		assertEquals(List.of("Cheese toast"), recipeNames());
	}

	private List<String> favourites() {
		return app.server.area(RecipesApi.class).favouritesOf("anna@example.com");
	}

	@Test
	public void recipeCardShowsIngredientsInGroupsPortionsInstructionsAndTakesAVote() {
		openRecipes();
		app.tap("Oven pancake");
		// Name, description, then portions, difficulty and time joined by " | ".
		assertEquals(List.of("Oven pancake", "A thick pancake baked in the oven, served with cream.", "4 portions | Easy | 30–60 min"),
				app.texts().subList(0, 3));
		// Amounts and names alternate, "For serving" heads a second group, and "to taste" takes
		// the place of an amount.
		assertEquals(List.of("Ingredients:", "5 dl", "whole milk", "3 pcs", "eggs", "2 dl", "wheat flour",
				"For serving", "2 dl", "cream", "to taste", "strawberry jam"), between("Ingredients:", "Egg"));
		// The card's image is fetched from the server under this path.
		assertTrue(app.server.served("/images/320x480/recipe-recipe-oven-pancake.png"));

		app.tap("Instructions");
		assertTrue(app.texts().containsAll(List.of("1", "Heat the oven to 225 °C.", "3", "Bake in a greased tin for 25 minutes.")));

		app.tap("More options");
		app.tap("Dislike");
		// The later Like replaces the Dislike instead of adding to it, so the total goes from -1
		// to 1 and not to 0.
		assertEquals(-1, app.server.area(RecipesApi.class).votes("recipe-oven-pancake"));
		app.tap("More options");
		app.tap("Like");
		assertEquals("You like this recipe", ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.server.area(RecipesApi.class).votes("recipe-oven-pancake"));
	}

	@Test
	public void recipeIngredientsGoOnTheShoppingListUnderTheRecipe() throws Exception {
		openRecipes();
		app.tap("Rye bread pudding");
		// Add takes all of the recipe's ingredients at once and turns the button into Remove.
		app.tap("Add");
		assertTrue(app.texts().contains("Remove"));
		app.back();
		app.tap("Cheese omelette");
		// Ingredients picked one by one from the card's rows.
		pickIngredient("skimmed milk");
		pickIngredient("Gouda cheese");
		app.back();

		List<String> rows = new ArrayList<String>();
		JSONArray items = app.server.shoppingList(app.activity.getSessionKey()).getJSONArray("shopping_list_items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// Each row is the recipe guid, empty when absent, plus the name from "entry" if there
			// is one, otherwise from "user_item".
			rows.add(item.optString("recipe_guid") + " " + (item.has("entry") ? item.getJSONObject("entry").getString("name")
					: item.getJSONObject("user_item").getString("name")));
		}
		// The pudding's items carry its guid, and sugar comes as a user item; single picks carry
		// no guid, so their rows start with a space.
		assertEquals(List.of("recipe-rye-pudding Rye bread 500 g", "recipe-rye-pudding Whole milk 3.5% 1 l",
				"recipe-rye-pudding Free-range eggs 10 pcs", "recipe-rye-pudding Cream 20% 200 ml", "recipe-rye-pudding sugar",
				" Skimmed milk 0.5% 1 l", " Gouda cheese 300 g"), rows);

		app.tap("Open menu");
		app.tap("Shopping list");
		app.tap("More options");
		app.tap("Sort");
		app.tap("By recipe");
		List<String> texts = app.texts();
		// Sorted by recipe, items without a recipe come before the recipe's group.
		assertTrue(texts.indexOf("Skimmed milk 0.5% 1 l") < texts.indexOf("Rye bread pudding"));
		List<String> underRecipe = texts.subList(texts.indexOf("Rye bread pudding"), texts.size());
		assertTrue(underRecipe.containsAll(List.of("Rye bread 500 g", "Whole milk 3.5% 1 l", "Free-range eggs 10 pcs", "Cream 20% 200 ml", "sugar")));
		// the own item's price shows no "null" for its missing currency
		assertEquals("0,00", texts.get(texts.indexOf("sugar") + 3));
	}

	/** Taps the cart button of an ingredient's row on the card. */
	private void pickIngredient(String name) {
		// Every window is searched, since the row may sit in any of them.
		for (View w : app.windows()) {
			View row = findRow(w, name);
			if (row != null) {
				row.findViewById(R.id.cart_button_hitbox).performClick();
				app.settle();
				return;
			}
		}
		// Reached only when no window has a row with that name.
		throw new AssertionError("no ingredient " + name);
	}

	/**
	 * Depth first: returns the parent of the first ingredient_name text equal to name, or null
	 * when the subtree holds none.
	 */
	private View findRow(View v, String name) {
		if (v.getId() == R.id.ingredient_name && name.equals(((TextView) v).getText().toString()))
			return (View) v.getParent();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View row = findRow(((android.view.ViewGroup) v).getChildAt(i), name);
				if (row != null)
					return row;
			}
		return null;
	}

	@Test
	public void shareStartsASendIntentWithTheRecipesLink() {
		openRecipes();
		app.tap("Cheese toast");
		app.tap("More options");
		app.tap("Share");
		// The share intent is recorded by Robolectric instead of opening another app.
		Intent sent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		// The shared text ends with the recipe's path and guid.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("recipe/recipe-cheese-toast"));
	}

	@Test
	public void suggestionsComeFromTwoLettersOn() {
		openRecipes();
		app.tap("Search");
		// One letter gives no suggestions; the second letter brings them.
		app.search("c", false);
		assertFalse(app.texts().contains("cheese toast"));
		app.search("ch", false);
		assertTrue(app.texts().containsAll(List.of("cheese toast", "cheese omelette")));
	}

	/** Signs in as the seeded user from the drawer's sign-in row, the terms accepted. */
	private void signIn() {
		app.tap("Open menu");
		app.tap("Sign in");
		app.type("login_email", "anna@example.com");
		app.type("login_password", "secret123");
		// The terms checkbox is clicked through its view, and settle lets the screen update before
		// signing in.
		app.activity.findViewById(R.id.tos_checkbox).performClick();
		app.settle();
		app.tap("Sign in");
		// From here on the test works with the driver returned by restarted.
		app = app.restarted();
	}
}
