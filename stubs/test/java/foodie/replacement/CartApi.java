package foodie.replacement;

import foodie.replacement.ApiServer.Account;
import foodie.replacement.ApiServer.ApiError;
import foodie.replacement.ApiServer.Call;
import foodie.replacement.ApiServer.ShoppingList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shopping list's calls of the API replacement (see ApiServer): the items of the active list
 * (add, update, remove, a recipe's ingredients), the saved lists, and the list shared by e-mail or
 * SMS, which it records instead of sending. Recipes come from seed.json's "recipes": each a guid,
 * a name and "ingredients", each a name and, for a product of the seed, its "ean".
 */
public class CartApi implements ApiServer.Area {
	private final ApiServer server;
	/** Saved lists by account, each a ShoppingList with its name, creator and time. */
	private final Map<Account, List<Saved>> saved = new HashMap<Account, List<Saved>>();
	/** What was shared, in order: type ("email" or "sms"), to, from and the list's item names. */
	private final List<JSONObject> sent = new ArrayList<JSONObject>();

	private static class Saved {
		ShoppingList list;
		String name, creator, createdAt;
	}

	CartApi(ApiServer server) {
		this.server = server;
	}

	/** What the list's shares sent, oldest first. */
	public List<JSONObject> sent() {
		synchronized (server) {
			return new ArrayList<JSONObject>(sent);
		}
	}

	/** Names of a user's saved lists, oldest first. */
	public List<String> savedNames(String username) {
		synchronized (server) {
			List<String> names = new ArrayList<String>();
			for (Saved s : saved.getOrDefault(server.accounts.get(username.toLowerCase()), List.of()))
				names.add(s.name);
			return names;
		}
	}

	/** Adds a seed product to a user's list as another device of theirs would (/api/shopping_list/add_item). */
	public void addItem(String username, String ean, double amount) throws Exception {
		synchronized (server) {
			addItem(server.accounts.get(username.toLowerCase()), ean, null, amount, "");
		}
	}

	@Override
	public Object call(Call call) throws Exception {
		Account account = call.account;
		Map<String, String> p = call.params;
		switch (call.path) {
		case "/api/shopping_list/add_item":
			JSONObject added = addItem(account, p.get("ean"), p.get("ui_name"), amount(p), p.getOrDefault("recipe_guid", ""));
			return answer(account).put("item_id", added.getString("id"));
		case "/api/shopping_list/update_item":
			JSONObject item = item(account, p);
			if (p.containsKey("amount"))
				ShoppingList.setAmount(item, amount(p));
			if (p.containsKey("bought"))
				item.put("bought", Boolean.parseBoolean(p.get("bought")));
			if (p.containsKey("allow_replace"))
				item.put("allow_replace", Boolean.parseBoolean(p.get("allow_replace")));
			if (p.containsKey("notes"))
				item.put("notes", p.get("notes").isEmpty() ? new JSONArray() : new JSONArray().put(new JSONObject().put("notes", p.get("notes"))));
			if (p.containsKey("name") && item.has("user_item"))
				item.getJSONObject("user_item").put("name", p.get("name"));
			return answer(account).put("item_id", item.getString("id"));
		case "/api/shopping_list/update_item_multi":
			JSONArray changes = call.message.getJSONArray("items");
			for (int i = 0; i < changes.length(); i++) {
				JSONObject change = changes.getJSONObject(i);
				JSONObject row = list(account).find(change.getString("id"), null, null, "");
				if (row != null)
					row.put("allow_replace", change.getBoolean("allow_replace"));
			}
			return answer(account);
		case "/api/shopping_list/remove_item":
			list(account).items.remove(item(account, p));
			return answer(account);
		case "/api/shopping_list/add_recipe":
			JSONObject recipe = recipe(p.get("recipe"));
			JSONArray ingredients = recipe.getJSONArray("ingredients");
			for (int i = 0; i < ingredients.length(); i++) {
				JSONObject ingredient = ingredients.getJSONObject(i);
				JSONObject product = ingredient.has("ean") ? product(ingredient.getString("ean")) : null;
				list(account).add(account, product, ingredient.getString("name"), ingredient.optDouble("amount", 1),
					recipe.getString("guid"), recipe.getString("name"));
			}
			return answer(account);
		case "/api/shopping_list/remove_recipe":
			list(account).items.removeIf(row -> row.optString("recipe_guid").equals(p.get("recipe")));
			return answer(account);
		case "/api/shopping_list/save":
			if (p.getOrDefault("name", "").trim().isEmpty())
				throw new ApiError(400, "A saved list needs a name");
			Saved save = new Saved();
			save.list = list(account).copy();
			save.name = p.get("name");
			save.creator = account.profile.optString("display_name", account.username);
			save.createdAt = now();
			saved.computeIfAbsent(account, a -> new ArrayList<Saved>()).add(save);
			return new JSONObject().put("saved_shopping_list", saved(save));
		case "/api/shopping_list/saved":
			JSONArray lists = new JSONArray();
			for (Saved s : saved.getOrDefault(account, List.of()))
				lists.put(saved(s));
			return new JSONObject().put("user_shopping_lists", lists);
		case "/api/shopping_list/preview_saved":
			Saved preview = saved(account, p.get("guid"));
			return new JSONObject().put("saved_shopping_list", saved(preview).put("shopping_list", preview.list.toJson()));
		case "/api/shopping_list/activate_saved":
			account.list = saved(account, p.get("guid")).list.copy();
			return answer(account);
		case "/api/shopping_list/remove_saved":
			saved.get(account).remove(saved(account, p.get("guid")));
			return new JSONObject();
		case "/api/message/email":
		case "/api/message/sms":
			String to = p.get(call.path.endsWith("sms") ? "num" : "email");
			if (to == null || to.trim().isEmpty())
				throw new ApiError(400, "No recipient");
			List<String> names = new ArrayList<String>();
			for (JSONObject row : list(account).items)
				names.add(row.has("entry") ? row.getJSONObject("entry").getString("name") : row.getJSONObject("user_item").getString("name"));
			sent.add(new JSONObject().put("type", call.path.substring(call.path.lastIndexOf('/') + 1))
				.put("to", to).put("from", account.username).put("items", new JSONArray(names)));
			return new JSONObject();
		default:
			return null;
		}
	}

	/** A saved list as the saved lists calls tell of it. */
	private static JSONObject saved(Saved s) throws Exception {
		JSONObject list = s.list.toJson();
		return new JSONObject().put("guid", s.list.guid).put("name", s.name).put("creator", s.creator)
			.put("created_at", s.createdAt).put("num_items", list.getInt("num_items"))
			.put("total_amount", list.getInt("total_amount")).put("total_price", list.getString("total_price"));
	}

	private Saved saved(Account account, String guid) throws Exception {
		for (Saved s : saved.getOrDefault(account, List.of()))
			if (s.list.guid.equals(guid))
				return s;
		throw new ApiError(404, "No such saved list");
	}

	private JSONObject answer(Account account) throws Exception {
		return new JSONObject().put("shopping_list", server.shoppingList(account));
	}

	private ShoppingList list(Account account) throws Exception {
		server.shoppingList(account);
		return account.list;
	}

	private static double amount(Map<String, String> p) {
		return Double.parseDouble(p.getOrDefault("amount", "1"));
	}

	/** Adds to the amount of the same product (or user item) of the same recipe, or makes a new item. */
	private JSONObject addItem(Account account, String ean, String name, double amount, String recipeGuid) throws Exception {
		JSONObject item = list(account).find(null, ean, name, recipeGuid);
		if (item != null)
			return ShoppingList.setAmount(item, Double.parseDouble(item.getString("amount")) + amount);
		if (ean == null && (name == null || name.trim().isEmpty()))
			throw new ApiError(400, "No product");
		return account.list.add(account, ean == null ? null : product(ean), name, amount, recipeGuid, "");
	}

	/** The item that the app names: by id, or by EAN or user item name and recipe. */
	private JSONObject item(Account account, Map<String, String> p) throws Exception {
		JSONObject item = list(account).find(p.get("id"), p.get("ean"), p.get("ui_name"), p.getOrDefault("recipe_guid", ""));
		if (item == null)
			throw new ApiError(404, "No such item");
		return item;
	}

	private JSONObject product(String ean) throws Exception {
		for (JSONObject product : server.seedList("products"))
			if (product.getString("ean").equals(ean))
				return product;
		throw new ApiError(404, "Unknown product");
	}

	private JSONObject recipe(String guid) throws Exception {
		if (server.seed.has("recipes"))
			for (JSONObject recipe : server.seedList("recipes"))
				if (recipe.getString("guid").equals(guid))
					return recipe;
		throw new ApiError(404, "Unknown recipe");
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
	}
}
