package foodie.replacement;

import foodie.replacement.ApiServer.Account;
import foodie.replacement.ApiServer.Call;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bonus, purchase history and home screen calls of the API replacement (see ApiServer). A user's
 * purchases are the seed user's "purchases", each a receipt of some days ago; the bonus level of a
 * month's purchases is half a per cent for each full 50 of them, five per cent at most.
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
		default:
			return null;
		}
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
