package foodie.replacement;

import foodie.replacement.ApiServer.Account;
import foodie.replacement.ApiServer.Call;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bonus, purchase history and home screen calls of the API replacement (see ApiServer). A user's
 * purchases are the seed user's "purchases", each a receipt of some days ago; the bonus level of a
 * month's purchases is half a per cent for each full 50 of them, five per cent at most.
 *
 * The home screen's collections are the seed's "custom_entry_sets", its featured deals the products
 * on offer, its personal deals (and /api/user/offers) the user's "personal_offers"; the banner host's answer (under /banner/) is the seed's "banner", the blog's (under
 * /blog/LANGUAGE) the seed's "blog_posts" in that language, newest first.
 */
class HomeApi implements ApiServer.Area {
	private static final double STEP = 50, MAX_LEVEL = 5.0;
	private final ApiServer server;

	HomeApi(ApiServer server) {
		this.server = server;
	}

	@Override
	public Object call(Call call) throws Exception {
		switch (call.path) {
		case "/api/user/loyalty_info":
			return loyaltyInfo(call.account);
		case "/api/user/combined_purchase_info":
			return purchases(call.account, LocalDate.parse(call.params.get("from")), LocalDate.parse(call.params.get("to")));
		case "/api/custom_entry_set/list":
			JSONArray sets = new JSONArray();
			for (JSONObject set : server.seedList("custom_entry_sets"))
				sets.put(new JSONObject(set.toString()).put("image_url", server.url() + "/images/sets/" + set.getString("static_id") + ".png"));
			return new JSONObject().put("custom_entry_sets", sets);
		case "/api/custom_entry_set/entries":
			return setEntries(call.account, Arrays.asList(call.params.get("custom_entry_set_static_id").split(",")));
		case "/api/entry/campaigns_and_offers":
			JSONArray results = new JSONArray();
			for (JSONObject product : "personal".equals(call.params.get("ad_type")) ? personalOffers(call.account) : featuredDeals())
				results.put(new JSONObject().put("entry", product));
			return new JSONObject().put("results", results);
		case "/api/user/offers":
			List<JSONObject> offers = personalOffers(call.account);
			return server.entries(call.account, offers, offers.size());
		default:
			return null;
		}
	}

	/** The products on offer, the biggest saving first. */
	private List<JSONObject> featuredDeals() throws Exception {
		List<JSONObject> deals = new ArrayList<JSONObject>();
		for (JSONObject product : server.seedList("products"))
			if (product.has("original_price"))
				deals.add(product);
		deals.sort((a, b) -> Double.compare(saving(b), saving(a)));
		return deals;
	}

	private static double saving(JSONObject product) {
		return 1 - product.optDouble("price") / product.optDouble("original_price");
	}

	/**
	 * The user's "personal_offers" (seed): each product at its personal discount, from today for a
	 * week; none for a user the seed doesn't know.
	 */
	private List<JSONObject> personalOffers(Account account) throws Exception {
		List<JSONObject> offers = new ArrayList<JSONObject>();
		LocalDate today = LocalDate.now();
		DateTimeFormatter format = DateTimeFormatter.ofPattern("d.M.");
		for (JSONObject user : server.seedList("users"))
			if (user.getString("email").equalsIgnoreCase(account.username) && user.has("personal_offers"))
				for (int i = 0; i < user.getJSONArray("personal_offers").length(); i++) {
					JSONObject offer = user.getJSONArray("personal_offers").getJSONObject(i);
					double part = 1 - offer.getInt("discount_percent") / 100.0;
					for (JSONObject product : server.seedList("products"))
						if (product.getString("ean").equals(offer.getString("ean")))
							offers.add(new JSONObject(product.toString()).put("original_price", product.getString("price"))
								.put("price", String.format(Locale.US, "%.2f", product.getDouble("price") * part))
								.put("comp_price", String.format(Locale.US, "%.2f", product.getDouble("comp_price") * part))
								.put("discount_percent", offer.getInt("discount_percent")).put("label", offer.getInt("label"))
								.put("starts_at", today.format(format)).put("ends_at", today.plusDays(6).format(format))
								.put("product_image", server.url() + "/images/offers/" + product.getString("ean") + ".png"));
				}
		return offers;
	}

	/** The products of the named sets, each set's and all of them together (a set's own product list reads these). */
	private JSONObject setEntries(Account account, List<String> ids) throws Exception {
		JSONArray sets = new JSONArray();
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject set : server.seedList("custom_entry_sets"))
			if (ids.contains(set.getString("static_id"))) {
				List<JSONObject> products = new ArrayList<JSONObject>();
				JSONArray eans = set.getJSONArray("products");
				for (JSONObject product : server.seedList("products"))
					for (int i = 0; i < eans.length(); i++)
						if (eans.getString(i).equals(product.getString("ean")))
							products.add(product);
				all.addAll(products);
				sets.put(server.entries(account, products, products.size())
					.put("custom_entry_set_id", set.getInt("id")).put("custom_entry_set_static_id", set.getString("static_id")));
			}
		return server.entries(account, all, all.size()).put("custom_entry_sets", sets);
	}

	@Override
	public String serve(String path, Map<String, String> query) throws Exception {
		if (path.matches("/blog/[a-z]+")) {
			List<JSONObject> posts = new ArrayList<JSONObject>();
			for (JSONObject post : server.seedList("blog_posts"))
				if (path.endsWith("/" + post.getString("language"))) {
					String date = LocalDateTime.now().withNano(0).minusDays(post.getInt("days_ago")).toString();
					JSONObject image = new JSONObject().put("url", server.url() + "/images/blog/" + post.getString("slug") + ".png")
						.put("width", 780).put("height", 390);
					posts.add(new JSONObject(post.toString()).put("date", date).put("modified", date)
						.put("attachments", new JSONArray().put(new JSONObject().put("images", new JSONObject().put("full", image)))));
				}
			posts.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
			return new JSONObject().put("posts", new JSONArray(posts)).toString();
		}
		if (path.equals("/banner/banners")) {
			JSONObject banner = new JSONObject(server.seed.getJSONObject("banner").toString());
			JSONArray images = banner.getJSONArray("images");
			for (int i = 0; i < images.length(); i++)
				images.getJSONObject(i).put("url", server.url() + "/images/banner/" + (i + 1) + ".png");
			// the banner service sends its data as a JSON text inside its answer
			return new JSONObject().put("meta", new JSONObject().put("status", 200))
				.put("body", new JSONObject().put("content", new JSONObject().put("raw_data", banner.toString()))).toString();
		}
		return null;
	}

	/** A user's receipts as the purchase history gives them, dated from their days ago, newest first. */
	private List<JSONObject> receipts(Account account) throws Exception {
		List<JSONObject> receipts = new ArrayList<JSONObject>();
		for (JSONObject user : server.seedList("users"))
			if (user.getString("email").equalsIgnoreCase(account.username)) {
				JSONArray seeded = user.optJSONArray("purchases");
				for (int i = 0; seeded != null && i < seeded.length(); i++) {
					JSONObject receipt = new JSONObject(seeded.getJSONObject(i).toString());
					receipts.add(receipt.put("date", LocalDate.now().minusDays(receipt.getInt("days_ago")).toString()));
				}
			}
		receipts.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
		return receipts;
	}

	private static double level(double amount) {
		return Math.min(MAX_LEVEL, Math.floor(amount / STEP) * 0.5);
	}

	private double total(Account account, LocalDate from, LocalDate to) throws Exception {
		double amount = 0;
		for (JSONObject receipt : receipts(account)) {
			LocalDate date = LocalDate.parse(receipt.getString("date"));
			if (!date.isBefore(from) && !date.isAfter(to))
				amount += receipt.getDouble("amount");
		}
		return amount;
	}

	/** This month's purchases, their level, what the next level needs (-1 at the top) and the bonus earned. */
	private JSONObject loyaltyInfo(Account account) throws Exception {
		LocalDate today = LocalDate.now();
		double buyings = total(account, today.withDayOfMonth(1), today);
		double level = level(buyings);
		return new JSONObject()
			.put("bonus_buyings", buyings)
			.put("cur_bonus_level", level)
			.put("needs_to_buy", level >= MAX_LEVEL ? -1 : (level / 0.5 + 1) * STEP - buyings)
			.put("point_balance", round(buyings * level / 100));
	}

	private JSONObject purchases(Account account, LocalDate from, LocalDate to) throws Exception {
		JSONArray receipts = new JSONArray();
		for (JSONObject receipt : receipts(account)) {
			LocalDate date = LocalDate.parse(receipt.getString("date"));
			if (!date.isBefore(from) && !date.isAfter(to))
				receipts.put(receipt);
		}
		double amount = total(account, from, to);
		return new JSONObject().put("receipts", receipts).put("purchase_history_summary", new JSONObject()
			.put("amount", amount).put("bonus_level", level(amount)).put("bonus", round(amount * level(amount) / 100)));
	}

	private static double round(double value) {
		return Double.parseDouble(String.format(Locale.US, "%.2f", value));
	}
}
