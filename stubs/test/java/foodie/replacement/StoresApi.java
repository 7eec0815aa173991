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
 * The store calls of the API replacement (an area of ApiServer): the store lists (nearest, most
 * favoured, a user's favourites, search and its keywords, stores and pickup points around a post
 * code, the stores that deliver to it), opening times, favourite stores, ratings and feedback, and the
 * chains as the tenant list. Each answer is computed from the seed's stores and the state these
 * calls make: every account's favourite stores, the ratings given (each account's latest per store
 * and category, averaged with the seed's votes) and the feedback sent.
 */
public class StoresApi implements ApiServer.Area {

	/** A post code here is five digits. */
	private static final String POST_CODE = "\\d{5}";

	private final ApiServer server;
	private final Map<ApiServer.Account, List<String>> favourites = new HashMap<ApiServer.Account, List<String>>();
	/** The seed's ratings of each store, by guid, before any rating of the calls. */
	private final Map<String, JSONArray> seedRatings = new HashMap<String, JSONArray>();
	/** Ratings given: store guid, then category, then account, to a rating of 0-100. */
	private final Map<String, Map<String, Map<ApiServer.Account, Integer>>> ratings = new HashMap<>();
	/** Feedback sent, as the calls carried it, with the sender's username. */
	private final List<JSONObject> feedback = new ArrayList<JSONObject>();

	StoresApi(ApiServer server) throws JSONException {
		this.server = server;
		for (JSONObject user : server.seedList("users")) {
			JSONArray guids = user.optJSONArray("favourite_stores");
			List<String> list = new ArrayList<String>();
			for (int i = 0; guids != null && i < guids.length(); i++)
				list.add(guids.getString(i));
			favourites.put(server.accounts.get(user.getString("email").toLowerCase()), list);
		}
		for (JSONObject store : server.seedList("stores"))
			seedRatings.put(store.getString("guid"), new JSONArray(store.optJSONArray("ratings") == null
				? "[]" : store.getJSONArray("ratings").toString()));
	}

	/** Guids of an account's favourite stores, in the order they were added. */
	public List<String> favourites(String username) {
		synchronized (server) {
			return new ArrayList<String>(favouritesOf(server.accounts.get(username.toLowerCase())));
		}
	}

	/** The guid of the store an account has selected, as its profile holds it. */
	public String selectedStore(String username) {
		synchronized (server) {
			return server.accounts.get(username.toLowerCase()).profile.optString("selected_store_guid");
		}
	}

	/** A store's rating of a category (0-100) and its votes, as the store calls give them. */
	public JSONObject rating(String guid, String category) throws Exception {
		synchronized (server) {
			JSONArray ratings = server.seedStore(guid).getJSONArray("ratings");
			for (int i = 0; i < ratings.length(); i++)
				if (ratings.getJSONObject(i).getString("category").equals(category))
					return new JSONObject(ratings.getJSONObject(i).toString());
			return null;
		}
	}

	/** The feedback sent, each with the sender's username. */
	public List<JSONObject> feedback() {
		synchronized (server) {
			return new ArrayList<JSONObject>(feedback);
		}
	}

	/** The tenant list is asked for at the start, before the anonymous user has a session. */
	@Override
	public List<String> open() {
		return List.of("/api/tenant/list");
	}

	@Override
	public Object call(ApiServer.Call call) throws Exception {
		Map<String, String> p = call.params;
		switch (call.path) {
		case "/api/tenant/list":
			return tenants();
		case "/api/store/nearest":
			return list(byDistance(server.seedList("stores"), latLon(p.get("lat"), p.get("lon"))), p);
		case "/api/store/top":
			return list(mostFavoured(), p);
		case "/api/store/favourites":
			List<JSONObject> stores = new ArrayList<JSONObject>();
			for (String guid : favouritesOf(call.account))
				stores.add(server.seedStore(guid));
			return list(stores, p);
		case "/api/store/search":
			return list(search(p.getOrDefault("query", "")), p);
		case "/api/store/keywords":
			return keywords();
		case "/api/store/in_range":
			return list(inRange(p.get("zip_code"), Double.parseDouble(p.getOrDefault("radius", "10000"))), p);
		case "/api/store/delivery_stores":
			return list(deliveryStores(p.get("zip_code")), p);
		case "/api/pickup_location/in_range":
			// the pickup points of the collecting stores in range, nearest first
			List<JSONObject> inRange = inRange(p.get("zip_code"), Double.parseDouble(p.getOrDefault("radius", "40000")));
			JSONArray results = new JSONArray();
			JSONArray collecting = server.collectionStores().getJSONArray("collection_stores");
			for (JSONObject store : inRange)
				for (int i = 0; i < collecting.length(); i++)
					if (collecting.getJSONObject(i).getJSONObject("store").getString("guid").equals(store.getString("guid")))
						results.put(collecting.getJSONObject(i).getJSONArray("pickup_locations").get(0));
			return new JSONObject().put("results", results);
		case "/api/store/opening_times":
			JSONArray times = new JSONArray();
			for (String guid : p.getOrDefault("guid", "").split(","))
				if (!guid.isEmpty())
					times.put(new JSONObject().put("Store", new JSONObject().put("guid", guid)
						.put("opening_times", server.store(server.seedStore(guid)).getJSONArray("opening_times"))));
			return new JSONObject().put("opening_times", times);
		case "/api/store/add_favourite":
			server.seedStore(p.get("guid"));
			if (!favouritesOf(call.account).contains(p.get("guid")))
				favouritesOf(call.account).add(p.get("guid"));
			return new JSONObject();
		case "/api/store/remove_favourite":
			favouritesOf(call.account).remove(p.get("guid"));
			return new JSONObject();
		case "/api/store/add_rating":
			rate(call.account, server.seedStore(p.get("guid")), p.get("category"), p.get("rating"));
			return new JSONObject();
		case "/api/store/feedback":
			JSONObject sent = call.message.getJSONObject("feedback");
			server.seedStore(sent.optString("store_guid"));
			if (sent.optString("body").trim().isEmpty())
				throw new ApiServer.ApiError(400, "Feedback text missing");
			feedback.add(new JSONObject(sent.toString()).put("username", call.account.username));
			return new JSONObject();
		default:
			return null;
		}
	}

	/** Stores as the store calls give them, limit at most. */
	private JSONObject list(List<JSONObject> stores, Map<String, String> p) throws JSONException {
		int limit = Integer.parseInt(p.getOrDefault("limit", "100"));
		JSONArray answer = new JSONArray();
		for (JSONObject store : stores.subList(0, Math.min(limit, stores.size())))
			answer.put(server.store(store));
		return new JSONObject().put("stores", answer).put("num_results", answer.length());
	}

	List<String> favouritesOf(ApiServer.Account account) {
		return favourites.computeIfAbsent(account, a -> new ArrayList<String>());
	}

	/** Most favoured first (by how many accounts hold the store as a favourite), else in seed order. */
	private List<JSONObject> mostFavoured() throws JSONException {
		List<JSONObject> stores = server.seedList("stores");
		Map<String, Integer> count = new HashMap<String, Integer>();
		for (List<String> guids : favourites.values())
			for (String guid : guids)
				count.merge(guid, 1, Integer::sum);
		stores.sort(Comparator.comparing((JSONObject s) -> -count.getOrDefault(s.optString("guid"), 0)));
		return stores;
	}

	/** Stores in whose name, chain, address or town every word of the query is found. */
	private List<JSONObject> search(String query) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject store : server.seedList("stores")) {
			String text = String.join(" ", store.getString("name"), store.getString("chain_name"),
				store.getString("address"), store.getString("city")).toLowerCase(Locale.ROOT);
			boolean all = !query.trim().isEmpty();
			for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+"))
				all &= text.contains(word);
			if (all)
				found.add(store);
		}
		return found;
	}

	/** The search's suggestions: every store's name, its chain and its town. */
	private JSONObject keywords() throws JSONException {
		Set<String> words = new LinkedHashSet<String>();
		for (JSONObject store : server.seedList("stores")) {
			words.add(store.getString("name"));
			words.add(store.getString("chain_name"));
			words.add(store.getString("city"));
		}
		JSONArray keywords = new JSONArray();
		for (String word : words)
			keywords.put(new JSONObject().put("name", word));
		return new JSONObject().put("keywords", keywords);
	}

	/** The seed stores' chains as tenants, each once (ApiServer.tenantId). */
	private JSONObject tenants() throws JSONException {
		JSONArray tenants = new JSONArray();
		for (JSONObject store : server.seedList("stores")) {
			String chain = store.getString("chain_name");
			if (server.tenantId(store) > tenants.length())
				tenants.put(new JSONObject().put("id", server.tenantId(store)).put("name", chain)
					.put("id_name", chain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")));
		}
		return new JSONObject().put("tenants", tenants);
	}

	/** Where a post code is: the middle of the stores that have it, or null for a code no store has. */
	private double[] postCodeAt(String code) throws JSONException {
		double lat = 0, lon = 0;
		int n = 0;
		for (JSONObject store : server.seedList("stores"))
			if (code != null && code.matches(POST_CODE) && store.getString("post_code").equals(code)) {
				lat += Double.parseDouble(store.getString("lat"));
				lon += Double.parseDouble(store.getString("lon"));
				n++;
			}
		return n == 0 ? null : new double[] {lat / n, lon / n};
	}

	/** Stores within radius metres of a post code, nearest first; none for a code that names no place. */
	private List<JSONObject> inRange(String code, double radius) throws JSONException {
		double[] at = postCodeAt(code);
		List<JSONObject> stores = new ArrayList<JSONObject>();
		if (at != null)
			for (JSONObject store : byDistance(server.seedList("stores"), at))
				if (distance(store, at) <= radius)
					stores.add(store);
		return stores;
	}

	/** Stores that deliver to a post code: the delivering stores of its post area. */
	private List<JSONObject> deliveryStores(String code) throws JSONException {
		String area = null;
		for (JSONObject store : server.seedList("stores"))
			if (postCodeAt(code) != null && store.getString("post_code").equals(code))
				area = store.getString("post_area");
		List<JSONObject> stores = new ArrayList<JSONObject>();
		for (JSONObject store : server.seedList("stores"))
			if (store.getBoolean("deliverable") && store.getString("post_area").equals(area))
				stores.add(store);
		return stores;
	}

	/**
	 * Keeps an account's rating (0-100) of a store's category, its latest replacing the one before,
	 * and gives the store that category's average over the seed's votes and the accounts'.
	 */
	private void rate(ApiServer.Account account, JSONObject store, String category, String value) throws Exception {
		int rating;
		try {
			rating = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ApiServer.ApiError(400, "Invalid rating");
		}
		JSONArray base = seedRatings.get(store.getString("guid"));
		int index = -1;
		for (int i = 0; i < base.length(); i++)
			if (base.getJSONObject(i).getString("category").equals(category))
				index = i;
		if (index < 0 || rating < 0 || rating > 100)
			throw new ApiServer.ApiError(400, "Invalid rating");
		Map<ApiServer.Account, Integer> given = ratings.computeIfAbsent(store.getString("guid"), g -> new HashMap<>())
			.computeIfAbsent(category, c -> new LinkedHashMap<>());
		given.put(account, rating);
		JSONObject seedRating = base.getJSONObject(index);
		int votes = seedRating.getInt("votes");
		double sum = Double.parseDouble(seedRating.getString("rating")) * votes;
		for (int r : given.values())
			sum += r;
		votes += given.size();
		store.getJSONArray("ratings").put(index, new JSONObject(seedRating.toString())
			.put("rating", Long.toString(Math.round(sum / votes))).put("votes", votes));
	}

	private static double[] latLon(String lat, String lon) {
		return new double[] {Double.parseDouble(lat), Double.parseDouble(lon)};
	}

	private static List<JSONObject> byDistance(List<JSONObject> stores, double[] at) {
		stores.sort(Comparator.comparingDouble((JSONObject s) -> distance(s, at)));
		return stores;
	}

	/** Metres from a point to a store, on a sphere of the Earth's mean radius. */
	private static double distance(JSONObject store, double[] at) {
		double lat1 = Math.toRadians(at[0]), lat2 = Math.toRadians(Double.parseDouble(store.optString("lat")));
		double dLat = lat2 - lat1, dLon = Math.toRadians(Double.parseDouble(store.optString("lon")) - at[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
