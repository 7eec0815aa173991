package foodie.replacement;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the API replacement (see ApiServer): the order history and order editing calls, computed
 * from the orders that the accounts hold.
 *
 * The stored form: each of Account.orders is one order as /api/order/info gives it, and
 * /api/order/list gives the same objects. Its fields: order_id, vendor_id (ints), store_guid, the
 * customer's name, street_address, zip, city, country, phone, email, created_at
 * ("yyyy-MM-dd'T'HH:mm:ssZ"), delivery_date ("yyyy-MM-dd"), delivery_slot {id,
 * delivery_start_time, delivery_end_time ("HH:mm"), timezone}, payment_method (0 on delivery,
 * 2 online), payment_status (-1, or 1 while an online payment is pending), editable, history
 * [{code, created_at}] oldest first (0 placed, 5 delivered, 10 cancelled, 12 time changed), note,
 * driver_message, collector_message, entries [{amount (text), allow_replace, notes [], entry (the
 * product as the product lists give it)}]; and, computed from the entries by total(order):
 * product_list [{ean, amount, picking_status}], num_items, total_amount, total_price,
 * captured_price (0 until delivered) and crc (of the products; a change of products is refused
 * with status 412 when the caller's crc is not the current one).
 *
 * An order's list is that of its newest history code: 5 completed, 10 cancelled, else processing.
 * Seed: the "orders" key of seed.json (each for the account "user", its days relative to today),
 * and the delivery windows of "order_slots", offered on the coming days to an order that changes
 * its time.
 */
class OrdersApi implements ApiServer.Area {
	static final int DELIVERED = 5, CANCELLED = 10, TIME_CHANGED = 12;
	private static final String ZONE = "+0200";
	private static final int SLOT_DAYS = 7;

	private final ApiServer server;

	OrdersApi(ApiServer server) throws Exception {
		this.server = server;
		for (JSONObject seed : server.seedList("orders")) {
			ApiServer.Account account = server.accounts.get(seed.getString("user"));
			JSONArray products = seed.getJSONArray("products");
			JSONArray entries = new JSONArray();
			for (int i = 0; i < products.length(); i++)
				entries.put(entry(server, products.getJSONArray(i).getString(0), products.getJSONArray(i).getDouble(1)));
			LocalDate today = LocalDate.now();
			JSONObject order = order(account, seed.getInt("order_id"), seed.getString("store_guid"),
				today.plusDays(seed.getInt("delivery_days")).toString(), window(server, seed.getString("slot")),
				seed.getInt("payment_method"), entries, day(seed.getJSONArray("history").getJSONArray(0).getInt(1)));
			JSONArray history = seed.getJSONArray("history");
			for (int i = 1; i < history.length(); i++)
				history(order, history.getJSONArray(i).getInt(0), day(history.getJSONArray(i).getInt(1)));
			order.put("editable", type(order).equals("processing"));
			account.orders.add(total(order.put("note", seed.optString("note"))));
		}
	}

	/**
	 * A new order in the stored form, placed now or at placed, its history the one code 0 (waiting);
	 * entries as entry(...) makes them. The customer's name, address and contacts are the profile's.
	 */
	static JSONObject order(ApiServer.Account account, int orderId, String storeGuid, String date, JSONObject window,
			int paymentMethod, JSONArray entries, Date placed) throws JSONException {
		JSONObject p = account.profile;
		JSONObject order = new JSONObject()
			.put("order_id", orderId)
			.put("vendor_id", 70000 + orderId)
			.put("store_guid", storeGuid)
			.put("name", (p.optString("first_name") + " " + p.optString("last_name")).trim())
			.put("street_address", p.optString("address"))
			.put("zip", p.optString("zip"))
			.put("city", p.optString("city"))
			.put("country", "Eesti")
			.put("phone", p.optString("phone"))
			.put("email", account.username)
			.put("created_at", time(placed))
			.put("payment_method", paymentMethod)
			.put("payment_status", -1)
			.put("editable", true)
			.put("history", new JSONArray())
			.put("note", "")
			.put("driver_message", p.optString("driver_message"))
			.put("collector_message", p.optString("collector_message"))
			.put("entries", entries);
		slot(order, date, window);
		history(order, 0, placed);
		return total(order);
	}

	/** An order's row of a product of the seed: the amount and the product as the lists give it. */
	static JSONObject entry(ApiServer server, String ean, double amount) throws Exception {
		for (JSONObject product : server.seedList("products")) {
			if (product.getString("ean").equals(ean)) {
				JSONObject entry = new JSONObject(product.toString());
				entry.remove("category");
				return new JSONObject().put("amount", amount(amount)).put("allow_replace", true)
					.put("notes", new JSONArray()).put("entry", entry);
			}
		}
		throw new ApiServer.ApiError(404, "Unknown product " + ean);
	}

	/** Computes the order's product list, counts, prices and crc from its entries. */
	static JSONObject total(JSONObject order) throws JSONException {
		JSONArray entries = order.getJSONArray("entries");
		JSONArray products = new JSONArray();
		double amount = 0, price = 0;
		for (int i = 0; i < entries.length(); i++) {
			JSONObject e = entries.getJSONObject(i);
			double a = Double.parseDouble(e.getString("amount"));
			amount += a;
			price += a * Double.parseDouble(e.getJSONObject("entry").getString("price"));
			products.put(new JSONObject().put("ean", e.getJSONObject("entry").getString("ean"))
				.put("amount", e.getString("amount")).put("picking_status", ""));
		}
		CRC32 crc = new CRC32();
		crc.update(products.toString().getBytes(StandardCharsets.UTF_8));
		String total = String.format(Locale.US, "%.2f", price);
		return order.put("product_list", products)
			.put("num_items", entries.length())
			.put("total_amount", amount)
			.put("total_price", total)
			.put("captured_price", code(order) == DELIVERED ? total : "0.00")
			.put("crc", Long.toString(crc.getValue()));
	}

	@Override
	public Object call(ApiServer.Call call) throws Exception {
		Map<String, String> params = call.params;
		switch (call.path) {
		case "/api/order/list":
			return list(call.account, params.getOrDefault("type", "processing"),
				Integer.parseInt(params.getOrDefault("limit", "24")), Integer.parseInt(params.getOrDefault("page", "0")));
		case "/api/order/info":
			return new JSONObject(find(call.account, params.get("order_id")).toString());
		case "/api/order/cancel":
			JSONObject cancelled = changeable(call.account, call.message, true);
			history(cancelled, CANCELLED, new Date());
			cancelled.put("editable", false);
			return new JSONObject();
		case "/api/order/update":
			return update(changeable(call.account, call.message, call.message.has("product_list")), call.message);
		case "/api/order/change_payment_method":
			return changePayment(changeable(call.account, call.message, false), call.message);
		case "/api/store/delivery_slots":
			// the slots an order may move to; checkout's slot lists are not this area's
			return params.containsKey("order_id") ? slots(find(call.account, params.get("order_id"))) : null;
		default:
			return null;
		}
	}

	private JSONObject list(ApiServer.Account account, String type, int limit, int page) throws JSONException {
		List<JSONObject> orders = new ArrayList<JSONObject>();
		for (JSONObject order : account.orders)
			if (type(order).equals(type))
				orders.add(0, order); // newest first
		JSONArray rows = new JSONArray();
		for (int i = page * limit; i < Math.min(orders.size(), (page + 1) * limit); i++)
			rows.put(new JSONObject(orders.get(i).toString()));
		return new JSONObject().put("orders", rows).put("total_num_results", orders.size());
	}

	private static String type(JSONObject order) throws JSONException {
		int code = code(order);
		return code == DELIVERED ? "completed" : code == CANCELLED ? "cancelled" : "processing";
	}

	/** The newest history code that is not a time change. */
	private static int code(JSONObject order) throws JSONException {
		JSONArray history = order.getJSONArray("history");
		for (int i = history.length() - 1; i >= 0; i--)
			if (history.getJSONObject(i).getInt("code") != TIME_CHANGED)
				return history.getJSONObject(i).getInt("code");
		return 0;
	}

	private JSONObject find(ApiServer.Account account, Object orderId) throws Exception {
		for (JSONObject order : account.orders)
			if (String.valueOf(order.getInt("order_id")).equals(String.valueOf(orderId)))
				return order;
		throw new ApiServer.ApiError(404, "Unknown order");
	}

	/** The caller's order that a change names: still open, and, for a change of products, of the caller's crc. */
	private JSONObject changeable(ApiServer.Account account, JSONObject message, boolean products) throws Exception {
		JSONObject order = find(account, message.get("order_id"));
		if (!order.getBoolean("editable"))
			throw new ApiServer.ApiError(409, "The order can no longer be changed");
		if (products && !order.getString("crc").equals(message.optString("crc")))
			throw new ApiServer.ApiError(412, "The order has changed");
		return order;
	}

	/** A new delivery time, notes, or the whole product list, whichever the message carries. */
	private JSONObject update(JSONObject order, JSONObject message) throws Exception {
		if (message.has("delivery_slot")) {
			String date = message.getString("date");
			JSONObject slot = null;
			JSONArray slots = slots(order).getJSONObject("delivery").getJSONArray("slots");
			for (int i = 0; i < slots.length(); i++)
				if (slots.getJSONObject(i).getString("id").equals(date + "|" + message.getString("delivery_slot")))
					slot = slots.getJSONObject(i);
			if (slot == null || slot.getBoolean("is_full"))
				throw new ApiServer.ApiError(409, "The delivery time is not available");
			slot(order, date, window(server, message.getString("delivery_slot")));
			history(order, TIME_CHANGED, new Date());
		}
		for (String note : new String[]{"driver_message", "collector_message"})
			if (message.has(note))
				order.put(note, message.getString(note));
		JSONArray products = message.optJSONArray("product_list");
		if (products != null) {
			JSONArray entries = new JSONArray();
			for (int i = 0; i < products.length(); i++) {
				JSONObject p = products.getJSONObject(i);
				JSONObject entry = entry(server, p.getString("ean"), p.getDouble("amount"))
					.put("allow_replace", p.optBoolean("allow_replace", true));
				JSONArray notes = p.optJSONArray("notes");
				if (notes != null && notes.optString(0).length() > 0)
					entry.put("notes", new JSONArray().put(notes.getString(0)));
				entries.put(entry);
			}
			total(order.put("entries", entries));
		}
		return new JSONObject();
	}

	/**
	 * Pay on delivery (0), or online (2): an online payment is pending until paid, and the answer
	 * names the page that takes it, which returns to the caller's redirect_url.
	 */
	private JSONObject changePayment(JSONObject order, JSONObject message) throws Exception {
		int type = message.getInt("payment_type");
		if (type != 0 && type != 2)
			throw new ApiServer.ApiError(400, "Unknown payment type");
		order.put("payment_method", type).put("payment_status", type == 2 ? 1 : -1);
		JSONObject answer = new JSONObject();
		if (type == 2) {
			String back = message.getJSONObject("payment_params").optString("redirect_url");
			answer.put("checkout_url", server.area(CheckoutApi.class).gateway(order, back));
		}
		return answer;
	}

	/**
	 * The windows of order_slots on each of the coming days, tomorrow first; a window is full when
	 * its quota of open orders of the store have that day and window.
	 */
	private JSONObject slots(JSONObject order) throws Exception {
		JSONArray slots = new JSONArray();
		String store = order.getString("store_guid");
		for (int d = 1; d <= SLOT_DAYS; d++) {
			String day = LocalDate.now().plusDays(d).toString();
			for (JSONObject w : server.seedList("order_slots")) {
				int count = 0;
				for (ApiServer.Account a : server.accounts.values())
					for (JSONObject o : a.orders)
						if (o.getString("store_guid").equals(store) && o.getString("delivery_date").equals(day)
								&& o.getJSONObject("delivery_slot").getString("id").equals(w.getString("id"))
								&& type(o).equals("processing"))
							count++;
				slots.put(new JSONObject()
					.put("id", day + "|" + w.getString("id"))
					.put("start_time", day + "T" + w.getString("start") + ":00+0000")
					.put("end_time", day + "T" + w.getString("end") + ":00+0000")
					.put("price", w.getDouble("price"))
					.put("collection_price", w.getDouble("collection_price"))
					.put("order_count", count)
					.put("order_quota", w.getInt("quota"))
					.put("is_full", count >= w.getInt("quota")));
			}
		}
		return new JSONObject().put("timezone", ZONE).put("delivery_available", true)
			.put("delivery", new JSONObject().put("slots", slots));
	}

	static JSONObject window(ApiServer server, String id) throws Exception {
		for (JSONObject w : server.seedList("order_slots"))
			if (w.getString("id").equals(id))
				return w;
		throw new ApiServer.ApiError(404, "Unknown delivery slot");
	}

	private static void slot(JSONObject order, String date, JSONObject window) throws JSONException {
		order.put("delivery_date", date).put("delivery_slot", new JSONObject()
			.put("id", window.getString("id"))
			.put("delivery_start_time", window.getString("start"))
			.put("delivery_end_time", window.getString("end"))
			.put("timezone", ZONE));
	}

	private static void history(JSONObject order, int code, Date at) throws JSONException {
		order.getJSONArray("history").put(new JSONObject().put("code", code).put("created_at", time(at)));
	}

	private static String time(Date at) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(at);
	}

	/** Noon of a day relative to today. */
	private static Date day(int days) {
		return Date.from(LocalDate.now().plusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
	}

	private static String amount(double amount) {
		return amount == Math.rint(amount) ? Long.toString((long) amount) : Double.toString(amount);
	}
}
