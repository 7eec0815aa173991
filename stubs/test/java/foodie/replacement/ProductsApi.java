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
import org.json.JSONObject;

/**
 * The product calls of the API replacement (/api/entry/...) beyond the lists ApiServer gives itself:
 * a category's products sorted and paged, one product, its alternatives and variants, search with its
 * tags and keywords, category images, favourites and votes. Answers come from the seed's categories and
 * products and from each account's favourites and votes.
 */
class ProductsApi implements ApiServer.Area {
	private final ApiServer server;
	/** Each account's vote on a product by EAN: 1 or -1. */
	private final Map<ApiServer.Account, Map<String, Integer>> votes = new HashMap<ApiServer.Account, Map<String, Integer>>();

	ProductsApi(ApiServer server) {
		this.server = server;
	}

	@Override
	public Object call(ApiServer.Call call) throws Exception {
		Map<String, String> p = call.params;
		switch (call.path) {
		case "/api/entry/category_entries":
			return categoryEntries(call.account, p);
		case "/api/entry":
			return new JSONObject().put("entry", entry(call.account, product(p.get("ean")))).put("num_results", 1);
		case "/api/entry/alternatives":
			JSONObject product = product(p.get("ean"));
			List<JSONObject> alternatives = new ArrayList<JSONObject>();
			for (JSONObject other : server.seedList("products"))
				if (other.getInt("category") == product.getInt("category") && !other.getString("ean").equals(product.getString("ean")))
					alternatives.add(other);
			return list(call.account, alternatives, alternatives.size());
		case "/api/entry/variants":
			return new JSONObject().put("top_product", variants(product(p.get("ean"))));
		case "/api/entry/vote":
			return vote(call.account, p);
		case "/api/entry/add_favourite":
		case "/api/entry/remove_favourite":
			String ean = product(p.get("ean")).getString("ean");
			call.account.favourites.remove(ean);
			if (call.path.endsWith("add_favourite"))
				call.account.favourites.add(ean);
			return new JSONObject().put("favourites", new JSONArray(call.account.favourites));
		case "/api/entry/search":
			return new JSONObject().put("search_results", search(call.account, p));
		case "/api/entry/keywords":
			return keywords(p);
		case "/api/entry/category_info":
			JSONArray categories = new JSONArray();
			for (String id : p.getOrDefault("category_ids", "").split(","))
				if (id.matches("[0-9]+"))
					categories.put(new JSONObject().put("id", Integer.parseInt(id))
						.put("image_guid", server.seedCategory(Integer.parseInt(id)).getString("image_guid")));
			return new JSONObject().put("categories", categories);
		default:
			return null;
		}
	}

	/** A seed product by EAN; an unknown EAN is status 404, as the product card reads it. */
	JSONObject product(String ean) throws Exception {
		for (JSONObject product : server.seedList("products"))
			if (product.getString("ean").equals(ean))
				return product;
		throw new ApiServer.ApiError(404, "Product not found");
	}

	/** A product as the lists give it, with its likes counted from the votes and its category path. */
	JSONObject entry(ApiServer.Account account, JSONObject product) throws Exception {
		JSONObject entry = server.entries(account, List.of(product), 1).getJSONArray("entries").getJSONObject(0);
		List<JSONObject> path = new ArrayList<JSONObject>();
		for (JSONObject c = server.seedCategory(product.getInt("category")); c != null;
				c = c.has("parent") ? server.seedCategory(c.getInt("parent")) : null)
			path.add(0, new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")));
		return entry.put("num_likes", likes(product)).put("category_path", new JSONArray(path));
	}

	private JSONObject list(ApiServer.Account account, List<JSONObject> products, int total) throws Exception {
		JSONArray entries = new JSONArray();
		for (JSONObject product : products)
			entries.put(entry(account, product));
		return new JSONObject().put("entries", entries)
			.put("num_results", Integer.toString(entries.length()))
			.put("tot_results", Integer.toString(total));
	}

	/** The products of a category and those below it, in the order asked for, a page at a time. */
	private JSONObject categoryEntries(ApiServer.Account account, Map<String, String> p) throws Exception {
		List<JSONObject> products = server.productsUnder(account, Integer.parseInt(p.get("category_id")));
		sort(products, p.getOrDefault("sort_order", "relevancy"), p.getOrDefault("sort_dir", "desc"));
		int size = Integer.parseInt(p.getOrDefault("page_size", "24"));
		int from = Math.min(products.size(), size * Integer.parseInt(p.getOrDefault("page", "0")));
		return list(account, products.subList(from, Math.min(products.size(), from + size)), products.size());
	}

	/** By price or by name; relevancy puts the most liked first, then the seed's order. */
	private void sort(List<JSONObject> products, String order, String dir) {
		Comparator<JSONObject> by;
		if (order.equals("price"))
			by = Comparator.comparingDouble(product -> Double.parseDouble(product.optString("price", "0")));
		else if (order.equals("alpha"))
			by = Comparator.comparing(product -> product.optString("name").toLowerCase(Locale.ROOT));
		else {
			Map<JSONObject, Integer> seedOrder = new HashMap<JSONObject, Integer>();
			for (JSONObject product : products)
				seedOrder.put(product, seedOrder.size());
			by = Comparator.comparingInt(product -> -likes(product));
			by = by.thenComparing(seedOrder::get);
			products.sort(by);
			return;
		}
		products.sort(dir.equals("desc") ? by.reversed() : by);
	}

	private int likes(JSONObject product) {
		int likes = 0;
		for (Map<String, Integer> accountVotes : votes.values())
			likes += accountVotes.getOrDefault(product.optString("ean"), 0) > 0 ? 1 : 0;
		return likes;
	}

	/** The top product of a product's variants: what sets the variants apart, one row an attribute. */
	private JSONObject variants(JSONObject product) throws Exception {
		JSONArray attributes = product.optJSONArray("variant_attributes");
		if (attributes == null)
			throw new ApiServer.ApiError(404, "No variants");
		return new JSONObject().put("ean", product.getString("ean")).put("name", product.getString("name"))
			.put("product_attributes", attributes);
	}

	private JSONObject vote(ApiServer.Account account, Map<String, String> p) throws Exception {
		String ean = product(p.get("ean")).getString("ean");
		String value = p.getOrDefault("value", "");
		if (!value.equals("1") && !value.equals("-1"))
			throw new ApiServer.ApiError(400, "Vote is 1 or -1");
		votes.computeIfAbsent(account, a -> new HashMap<String, Integer>()).put(ean, Integer.parseInt(value));
		return new JSONObject().put("ean", ean).put("num_likes", likes(product(ean)));
	}

	/**
	 * Products whose name or brand holds every word of the term, within the chosen tags (categories
	 * and brands), grouped by top category; the tags of what was found come with them. A term that
	 * finds nothing gives one empty group named after it.
	 */
	private JSONObject search(ApiServer.Account account, Map<String, String> p) throws Exception {
		String[] words = p.getOrDefault("term", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
		List<String> types = List.of(p.getOrDefault("entry_type", "PT,KT").split(","));
		Set<String> tagIds = new LinkedHashSet<String>();
		for (String id : p.getOrDefault("tag_ids", "").split(","))
			if (!id.isEmpty())
				tagIds.add(id);
		int limit = Integer.parseInt(p.getOrDefault("limit", "200"));
		Map<String, List<JSONObject>> groups = new LinkedHashMap<String, List<JSONObject>>();
		Map<String, String> tags = new LinkedHashMap<String, String>();
		Map<String, String> brands = new LinkedHashMap<String, String>();
		int found = 0;
		for (JSONObject product : server.seedList("products")) {
			String text = (product.getString("name") + " " + product.optString("brand_name")).toLowerCase(Locale.ROOT);
			boolean match = types.contains(product.optString("type", "PT"));
			for (String word : words)
				match &= text.contains(word);
			JSONObject category = server.seedCategory(product.getInt("category"));
			String brandId = "brand:" + product.optString("brand_name");
			if (!match || !tagIds.isEmpty() && !tagIds.contains(category.getString("id")) && !tagIds.contains(brandId)
					|| found++ >= limit)
				continue;
			JSONObject top = category;
			while (top.has("parent"))
				top = server.seedCategory(top.getInt("parent"));
			groups.computeIfAbsent(top.getString("name"), name -> new ArrayList<JSONObject>()).add(product);
			tags.put(category.getString("id"), category.getString("name"));
			brands.put(brandId, product.optString("brand_name"));
		}
		if (groups.isEmpty())
			groups.put(p.getOrDefault("term", ""), new ArrayList<JSONObject>());
		JSONArray categories = new JSONArray();
		for (Map.Entry<String, List<JSONObject>> group : groups.entrySet())
			categories.put(new JSONObject().put("name", group.getKey())
				.put("entries", list(account, group.getValue(), group.getValue().size()).getJSONArray("entries")));
		return new JSONObject().put("categories", categories)
			.put("tag_suggestions", tags(tags, Integer.parseInt(p.getOrDefault("tag_limit", "9"))))
			.put("brand_suggestions", tags(brands, Integer.parseInt(p.getOrDefault("brand_limit", "9"))));
	}

	private static JSONArray tags(Map<String, String> tags, int limit) throws Exception {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, String> tag : tags.entrySet())
			if (array.length() < limit)
				array.put(new JSONObject().put("id", tag.getKey()).put("display_name", tag.getValue()));
		return array;
	}

	/** The words of the names of the products of the types asked for, each once, the limit at most. */
	private JSONObject keywords(Map<String, String> p) throws Exception {
		List<String> types = List.of(p.getOrDefault("type", "PT,KT").split(","));
		Set<String> words = new LinkedHashSet<String>();
		for (JSONObject product : server.seedList("products"))
			if (types.contains(product.optString("type", "PT")))
				for (String word : product.getString("name").toLowerCase(Locale.ROOT).split("[^\\p{L}]+"))
					if (word.length() > 2)
						words.add(word);
		JSONArray keywords = new JSONArray();
		for (String word : words)
			if (keywords.length() < Integer.parseInt(p.getOrDefault("limit", "2000")))
				keywords.put(new JSONObject().put("name", word));
		return new JSONObject().put("keywords", keywords);
	}
}
