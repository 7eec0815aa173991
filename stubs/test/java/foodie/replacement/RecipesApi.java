package foodie.replacement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recipe calls of the API replacement (/api/recipe/...): the seeded recipes of seed.json
 * ("recipes", "recipe_filters") as lists (popular by votes, latest by date, suggestions, by filter,
 * by name), one recipe's card, its ingredients as products, search terms, and each account's
 * favourite recipes and votes.
 */
public class RecipesApi implements ApiServer.Area {

	private final ApiServer server;
	/** Guids of each account's favourite recipes, in the order they were added. */
	private final Map<ApiServer.Account, Set<String>> favourites = new HashMap<ApiServer.Account, Set<String>>();
	/** Each account's vote (1 or -1) by recipe guid. */
	private final Map<ApiServer.Account, Map<String, Integer>> votes = new HashMap<ApiServer.Account, Map<String, Integer>>();

	RecipesApi(ApiServer server) throws JSONException {
		this.server = server;
		for (JSONObject recipe : server.seedList("recipes")) {
			JSONArray users = recipe.optJSONArray("favourite_of");
			for (int i = 0; users != null && i < users.length(); i++)
				favourites(server.accounts.get(users.getString(i))).add(recipe.getString("guid"));
		}
	}

	@Override
	public Object call(ApiServer.Call call) throws Exception {
		Map<String, String> params = call.params;
		ApiServer.Account account = call.account;
		List<JSONObject> recipes = server.seedList("recipes");
		switch (call.path) {
		case "/api/recipe/popular":
			recipes.sort(Comparator.comparingInt((JSONObject r) -> -score(r)));
			return list(account, recipes, params);
		case "/api/recipe/recent":
			recipes.sort(Comparator.comparing((JSONObject r) -> r.optString("published")).reversed());
			return list(account, recipes, params);
		case "/api/recipe/suggestions":
			return list(account, suggestions(account, recipes), params);
		case "/api/recipe/favourites":
			List<JSONObject> favourite = new ArrayList<JSONObject>();
			for (String guid : favourites(account))
				favourite.add(recipe(guid));
			return list(account, favourite, params);
		case "/api/recipe":
			if (params.containsKey("guid")) {
				JSONObject card = card(account, recipe(params.get("guid")));
				return new JSONObject().put("recipe_list", new JSONArray().put(card)).put("num_results", 1);
			}
			return list(account, search(recipes, params.get("filters"), params.get("name")), params);
		case "/api/recipe/search_filters":
			return new JSONObject().put("search_filters", new JSONObject().put("groups", filterGroups()));
		case "/api/recipe/search_terms":
			return new JSONObject().put("search_terms", searchTerms(recipes, Integer.parseInt(params.getOrDefault("limit", "512"))));
		case "/api/recipe/ingredients":
			return new JSONObject().put("recipe_ingredients", ingredientProducts(account, recipe(params.get("guid"))));
		case "/api/recipe/add_favourite":
			favourites(account).add(recipe(params.get("guid")).getString("guid"));
			return new JSONObject();
		case "/api/recipe/remove_favourite":
			favourites(account).remove(recipe(params.get("guid")).getString("guid"));
			return new JSONObject();
		case "/api/recipe/vote":
			int value = Integer.parseInt(params.getOrDefault("value", "0"));
			if (value != 1 && value != -1)
				throw new ApiServer.ApiError(400, "Invalid vote");
			String guid = recipe(params.get("recipe_guid")).getString("guid");
			votes.computeIfAbsent(account, a -> new HashMap<String, Integer>()).put(guid, value);
			return new JSONObject().put("foodie_meter", meter(recipe(guid)));
		default:
			return null;
		}
	}

	/** The recipe guids an account has as favourites. */
	private Set<String> favourites(ApiServer.Account account) {
		return favourites.computeIfAbsent(account, a -> new LinkedHashSet<String>());
	}

	/** The favourite recipes of a user, by username, as the server holds them (for a test). */
	public List<String> favouritesOf(String username) {
		synchronized (server) {
			return new ArrayList<String>(favourites(server.accounts.get(username.toLowerCase())));
		}
	}

	/** The sum of the accounts' votes on a recipe (for a test). */
	public int votes(String guid) {
		synchronized (server) {
			int sum = 0;
			for (Map<String, Integer> vote : votes.values())
				sum += vote.getOrDefault(guid, 0);
			return sum;
		}
	}

	private JSONObject recipe(String guid) throws Exception {
		for (JSONObject recipe : server.seedList("recipes"))
			if (recipe.getString("guid").equals(guid))
				return recipe;
		throw new ApiServer.ApiError(404, "Unknown recipe");
	}

	/** Likes less dislikes, the seeded ones and every account's vote. */
	private int score(JSONObject recipe) {
		int score = recipe.optInt("likes") - recipe.optInt("dislikes");
		for (Map<String, Integer> vote : votes.values())
			score += vote.getOrDefault(recipe.optString("guid"), 0);
		return score;
	}

	/** The share of likes in the votes, 0-100. */
	private String meter(JSONObject recipe) {
		int likes = recipe.optInt("likes"), all = likes + recipe.optInt("dislikes");
		for (Map<String, Integer> vote : votes.values()) {
			Integer v = vote.get(recipe.optString("guid"));
			if (v != null) {
				all++;
				likes += v > 0 ? 1 : 0;
			}
		}
		return Integer.toString(all == 0 ? 0 : Math.round(100f * likes / all));
	}

	/**
	 * Recipes for an account: those it hasn't as favourites, the ones using more of the products on
	 * its shopping list or among its favourite products first, then the popular ones.
	 */
	private List<JSONObject> suggestions(ApiServer.Account account, List<JSONObject> recipes) throws JSONException {
		Set<String> eans = new LinkedHashSet<String>(account.favourites);
		if (account.list != null)
			for (JSONObject item : account.list.items)
				eans.add(item.optString("ean"));
		Map<JSONObject, Integer> matches = new LinkedHashMap<JSONObject, Integer>();
		for (JSONObject recipe : recipes) {
			if (favourites(account).contains(recipe.getString("guid")))
				continue;
			int n = 0;
			JSONArray ingredients = recipe.getJSONArray("ingredients");
			for (int i = 0; i < ingredients.length(); i++)
				n += eans.contains(ingredients.getJSONObject(i).optString("ean", null)) ? 1 : 0;
			matches.put(recipe, n);
		}
		List<JSONObject> list = new ArrayList<JSONObject>(matches.keySet());
		list.sort(Comparator.comparingInt((JSONObject r) -> -matches.get(r)).thenComparingInt(r -> -score(r)));
		return list;
	}

	/** Recipes that have every filter of a comma-separated list and whose name or an ingredient holds the word. */
	private static List<JSONObject> search(List<JSONObject> recipes, String filters, String name) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject recipe : recipes) {
			boolean match = true;
			for (String id : filters == null ? new String[0] : filters.split(",")) {
				boolean has = id.isEmpty();
				for (int i = 0; i < recipe.getJSONArray("filters").length(); i++)
					has |= id.trim().equals(recipe.getJSONArray("filters").getString(i));
				match &= has;
			}
			if (name != null && match) {
				String word = name.trim().toLowerCase(Locale.ROOT);
				boolean named = recipe.getString("name").toLowerCase(Locale.ROOT).contains(word);
				JSONArray ingredients = recipe.getJSONArray("ingredients");
				for (int i = 0; i < ingredients.length(); i++)
					named |= ingredients.getJSONObject(i).getString("name").toLowerCase(Locale.ROOT).contains(word);
				match = named && !word.isEmpty();
			}
			if (match)
				found.add(recipe);
		}
		return found;
	}

	/** A page of recipes ("limit" a page, "page" from 0) as the list calls give them. */
	private JSONObject list(ApiServer.Account account, List<JSONObject> recipes, Map<String, String> params) throws JSONException {
		int limit = Integer.parseInt(params.getOrDefault("limit", "24"));
		int from = Math.min(recipes.size(), limit * Integer.parseInt(params.getOrDefault("page", "0")));
		JSONArray list = new JSONArray();
		for (JSONObject recipe : recipes.subList(from, Math.min(recipes.size(), from + limit)))
			list.put(summary(account, recipe));
		return new JSONObject().put("recipe_list", list).put("num_results", recipes.size());
	}

	private JSONObject summary(ApiServer.Account account, JSONObject recipe) throws JSONException {
		String[] keys = {"guid", "name", "yield", "yield_desc", "easiness"};
		return new JSONObject(recipe, keys)
			.put("cooking_time_tag", recipe.getString("cooking_time"))
			.put("foodie_meter", meter(recipe))
			.put("image_guid", "recipe-" + recipe.getString("guid"))
			.put("favourite", favourites(account).contains(recipe.getString("guid")));
	}

	/** One recipe with its ingredients, groups, instructions, nutrients and tags. */
	private JSONObject card(ApiServer.Account account, JSONObject recipe) throws JSONException {
		JSONObject card = summary(account, recipe).put("description", recipe.getString("description"));
		boolean listed = false;
		if (account.list != null)
			for (JSONObject item : account.list.items)
				listed |= recipe.getString("guid").equals(item.optString("recipe_guid"));
		card.put("in_shopping_list", listed);
		JSONArray groups = recipe.getJSONArray("groups"), ingredients = recipe.getJSONArray("ingredients");
		JSONArray groupsOut = new JSONArray(), ingredientsOut = new JSONArray();
		for (int i = 0; i < groups.length(); i++)
			groupsOut.put(new JSONObject().put("order", Integer.toString(i)).put("title", groups.getString(i)));
		for (int i = 0; i < ingredients.length(); i++) {
			JSONObject in = ingredients.getJSONObject(i);
			JSONObject out = new JSONObject().put("name", in.getString("name")).put("amount_type", in.optString("unit"))
				.put("group_order", Integer.toString(in.getInt("group"))).put("order", Integer.toString(i));
			if (in.has("quantity"))
				out.put("amount", in.getString("quantity"));
			ingredientsOut.put(out);
		}
		JSONArray parts = recipe.getJSONArray("parts"), partsOut = new JSONArray(), steps = new JSONArray();
		for (int i = 0; i < parts.length(); i++) {
			partsOut.put(new JSONObject().put("order", Integer.toString(i)).put("title", parts.getJSONObject(i).getString("title")));
			JSONArray texts = parts.getJSONObject(i).getJSONArray("steps");
			for (int j = 0; j < texts.length(); j++)
				steps.put(new JSONObject().put("part_order", Integer.toString(i)).put("step", Integer.toString(j))
					.put("instructions", texts.getString(j)));
		}
		JSONArray nutrients = recipe.optJSONArray("nutrients"), tags = recipe.optJSONArray("tags");
		JSONArray nutrientsOut = new JSONArray(), tagsOut = new JSONArray();
		for (int i = 0; nutrients != null && i < nutrients.length(); i++)
			nutrientsOut.put(new JSONObject(nutrients.getJSONObject(i).toString()).put("id", Integer.toString(i + 1)));
		for (int i = 0; tags != null && i < tags.length(); i++)
			tagsOut.put(new JSONObject(tags.getJSONObject(i).toString()).put("id", Integer.toString(i + 1)));
		return card.put("ingredient_groups", groupsOut).put("recipe_ingredients", ingredientsOut)
			.put("recipe_parts", partsOut).put("recipe_instructions", steps)
			.put("recipe_nutrients", nutrientsOut).put("recipetags", tagsOut);
	}

	/** The ingredients in the card's order: a seeded product where one is linked, else the name alone. */
	private JSONArray ingredientProducts(ApiServer.Account account, JSONObject recipe) throws JSONException {
		JSONArray ingredients = recipe.getJSONArray("ingredients"), out = new JSONArray();
		for (int i = 0; i < ingredients.length(); i++) {
			JSONObject ingredient = ingredients.getJSONObject(i);
			JSONObject product = null;
			for (JSONObject p : server.seedList("products"))
				if (p.getString("ean").equals(ingredient.optString("ean")))
					product = p;
			out.put(product == null ? new JSONObject().put("name", ingredient.getString("name"))
				: server.entries(account, List.of(product), 1).getJSONArray("entries").get(0));
		}
		return out;
	}

	private JSONArray filterGroups() throws JSONException {
		JSONArray groups = new JSONArray();
		for (JSONObject group : server.seedList("recipe_filters")) {
			JSONArray filters = new JSONArray();
			JSONArray seeded = group.getJSONArray("filters");
			for (int i = 0; i < seeded.length(); i++)
				filters.put(new JSONObject().put("id", Integer.toString(seeded.getJSONObject(i).getInt("id")))
					.put("name", seeded.getJSONObject(i).getString("name")));
			groups.put(new JSONObject().put("name", group.getString("name")).put("filters", filters));
		}
		return groups;
	}

	/** The recipes' names and ingredient names, each once, at most limit of them. */
	private static JSONArray searchTerms(List<JSONObject> recipes, int limit) throws JSONException {
		Set<String> terms = new LinkedHashSet<String>();
		for (JSONObject recipe : recipes) {
			terms.add(recipe.getString("name"));
			JSONArray ingredients = recipe.getJSONArray("ingredients");
			for (int i = 0; i < ingredients.length(); i++)
				terms.add(ingredients.getJSONObject(i).getString("name"));
		}
		JSONArray out = new JSONArray();
		for (String term : terms)
			if (out.length() < limit)
				out.put(new JSONObject().put("term", term));
		return out;
	}
}
