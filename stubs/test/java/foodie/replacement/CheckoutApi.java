package foodie.replacement;

import java.net.URI;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import foodie.replacement.ApiServer.ApiError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the checkout and delivery-time calls of the app's API server (part of the API
 * replacement, see ApiServer): delivery addresses, pickup locations, delivery slots computed from
 * the stores' seed, deliveries, slot reservations, discount codes, prices and placed orders. It also
 * stands in for the geocoding service that AddressToLocationTask calls (under /geocoding, where the
 * setting foodie.geocoding_url points), answering with a location computed from the address it is
 * given: the seed place of the city (or zip) moved by the street. The pickup locations are
 * ApiServer's collection stores (a store's pickup point has the store's place in the seed as id).
 * It serves each store's terms of delivery, the page its seed "delivery_terms_url" names, and
 * stands in for the online payment's gateway (a billing service, not rebuilt): the page that the
 * checkout's checkout_url names takes the order's payment as if the customer paid, and returns to
 * the caller's redirect_url, where the app finalizes the order.
 */
class CheckoutApi implements ApiServer.Area {
	/** Slot times as the API sends them: the store's clock with "+0000", the offset given apart. */
	private static final DateTimeFormatter SLOT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+0000'");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
	private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
	/** Slots of this many days, today first, that start at least an hour from now. */
	private static final int DAYS = 7;
	private static final int RESERVATION_MINUTES = 60;

	private final ApiServer server;
	/** Each account's delivery addresses as the address calls give them, the newest first. */
	final Map<ApiServer.Account, List<JSONObject>> addresses = new HashMap<ApiServer.Account, List<JSONObject>>();
	private final Map<Long, Delivery> deliveries = new HashMap<Long, Delivery>();
	/** Online payments waiting for their order's finalizing, by the payment session. */
	private final Map<String, Payment> payments = new HashMap<String, Payment>();
	private long lastId = 500;

	/** An order being made: its address, the store (type 0) or pickup location (type 1), the slot picked. */
	private static class Delivery {
		ApiServer.Account account;
		JSONObject address;
		int type;
		String guidOrLocid;
		String slot;
	}

	/** An order's online payment: where the gateway returns to, and whether it took the payment. */
	private static class Payment {
		JSONObject order;
		String back;
		boolean paid;
	}

	/** Made with the seed users' delivery addresses. */
	CheckoutApi(ApiServer server) throws JSONException {
		this.server = server;
		for (JSONObject user : server.seedList("users")) {
			JSONArray seeded = user.optJSONArray("delivery_addresses");
			for (int i = 0; seeded != null && i < seeded.length(); i++)
				addresses(server.accounts.get(user.optString("username", user.getString("email")).toLowerCase(Locale.ROOT)))
					.add(new JSONObject(seeded.getJSONObject(i).toString()).put("id", ++lastId));
		}
	}

	@Override
	public List<String> open() {
		return List.of("/api/payment/gateway");
	}

	@Override
	public Object call(ApiServer.Call call) throws Exception {
		Map<String, String> p = call.params;
		ApiServer.Account account = call.account;
		switch (call.path) {
		case "/api/user/delivery_addresses":
			JSONArray list = new JSONArray();
			for (JSONObject address : addresses(account))
				list.put(withStores(address));
			return new JSONObject().put("addresses", list);
		case "/api/user/add_delivery_address":
			JSONObject address = new JSONObject(call.message.getJSONObject("address").toString()).put("id", ++lastId);
			addresses(account).add(0, address);
			return new JSONObject().put("delivery_address", withStores(address));
		case "/api/user/remove_delivery_address":
			addresses(account).remove(address(account, p.get("id")));
			return new JSONObject();
		case "/api/order/check_address":
			return checkAddress(p.getOrDefault("part_street", ""), p.getOrDefault("part_building", ""),
				p.getOrDefault("zip", ""), p.getOrDefault("city", ""));
		case "/api/store/delivery_slots":
			return deliverySlots(p);
		case "/api/store/payment_method_fees":
			double fee = server.seedStore(p.get("store_guid")).optDouble("cod_fee", 0);
			return new JSONObject().put("has_cod_fee", fee > 0).put("cod_fee", fee);
		case "/api/order/new":
			return newDelivery(account, p);
		case "/api/order/availability":
			Delivery delivery = delivery(account, p.get("delivery"));
			return new JSONObject().put("shopping_list", server.shoppingList(account))
				.put("extra_fees", new JSONObject().put("plastic_bag", store(delivery).optDouble("plastic_bag", 0)));
		case "/api/order/select_delivery_slot":
			return selectSlot(account, delivery(account, p.get("delivery")), p.get("delivery_slot"));
		case "/api/order/check_discount_code":
			JSONObject code = discount(p.get("discount_code"));
			return new JSONObject().put("discount_code", "ok").put("offer", new JSONObject(code.toString()));
		case "/api/order/price":
			return price(account, p);
		case "/api/order/checkout":
			return checkout(account, p);
		case "/api/payment/gateway":
			Payment payment = payments.get(p.get("sessionId"));
			if (payment == null)
				throw new ApiError(404, "Unknown payment session");
			payment.paid = true;
			return new URI(payment.back + "/" + p.get("sessionId"));
		case "/api/order/finalize":
			Payment paid = payments.get(p.get("session_id"));
			if (paid == null || !paid.paid)
				throw new ApiError(paid == null ? 404 : 402, "No payment for this session");
			payments.remove(p.get("session_id"));
			paid.order.remove("payment_status");
			paid.order.put("captured_price", paid.order.getDouble("total_price"));
			return new JSONObject();
		case "/api/order/reserve_delivery_slot":
			return reserve(account, p.get("delivery_slot"));
		case "/api/order/refresh_slot_reservation":
			JSONObject reservation = account.reservations.get(p.get("token"));
			if (reservation == null)
				throw new ApiError(404, "No reservation");
			reservation.put("expiration_time", STAMP.format(ZonedDateTime.now().plusMinutes(RESERVATION_MINUTES)));
			return new JSONObject().put("reservation", reservation);
		case "/api/order/cancel_slot_reservation":
			if (account.reservations.remove(p.get("token")) == null)
				throw new ApiError(404, "No reservation");
			return new JSONObject();
		default:
			return null;
		}
	}

	/**
	 * The geocoding service: the location of "street[+building],city,[state+]zip", or no result;
	 * and a store's terms of delivery.
	 */
	@Override
	public String serve(String path, Map<String, String> query) throws Exception {
		for (JSONObject store : server.seedList("stores"))
			if (path.equals(store.optString(ApiServer.TERMS)))
				return terms(store);
		if (!path.equals("/geocoding/maps/api/geocode/json"))
			return null;
		String[] parts = query.getOrDefault("address", "").split(",", -1);
		String street = parts[0].replace('+', ' ').trim();
		String city = parts.length > 1 ? parts[1].trim() : "";
		String zip = parts.length > 2 ? parts[parts.length - 1].replaceAll(".*\\+", "").trim() : "";
		double[] at = locate(street, zip, city);
		JSONArray results = new JSONArray();
		if (at != null)
			results.put(new JSONObject().put("formatted_address", street + ", " + zip + " " + city)
				.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", at[0]).put("lng", at[1]))));
		return new JSONObject().put("status", at == null ? "ZERO_RESULTS" : "OK").put("results", results).toString();
	}

	/** A store's terms of delivery and pickup, from its seed. */
	private static String terms(JSONObject store) throws JSONException {
		StringBuilder page = new StringBuilder("<html><body><h1>Terms of delivery: " + store.getString("name") + "</h1>");
		for (String type : new String[] {"delivery", "pickup"}) {
			JSONObject terms = store.optJSONObject(type);
			if (terms != null)
				page.append(String.format(Locale.US, "<p>%s %s: %.2f EUR, %.2f EUR with a bonus card, %d orders a slot.</p>",
					type, terms.getJSONArray("hours").join(", ").replace("\"", ""), terms.getDouble("price"), terms.getDouble("bonus_price"), terms.getInt("quota")));
		}
		return page.append(String.format(Locale.US, "<p>Payment on delivery %.2f EUR, bags %.2f EUR each.</p></body></html>",
			store.optDouble("cod_fee", 0), store.optDouble("plastic_bag", 0))).toString();
	}

	// Addresses and the delivery area

	private List<JSONObject> addresses(ApiServer.Account account) {
		return addresses.computeIfAbsent(account, a -> new ArrayList<JSONObject>());
	}

	private JSONObject address(ApiServer.Account account, String id) throws Exception {
		for (JSONObject address : addresses(account))
			if (Long.toString(address.getLong("id")).equals(id))
				return address;
		throw new ApiError(404, "Unknown address");
	}

	/** An address as the app gets it: with the stores that deliver to it. */
	private JSONObject withStores(JSONObject address) throws Exception {
		List<String> guids = new ArrayList<String>();
		for (JSONObject store : deliveringStores(locate(address)))
			guids.add(store.getString("guid"));
		return new JSONObject(address.toString()).put("available_store_ids", String.join(",", guids));
	}

	/** The seed place of a city, or null. */
	private JSONObject placeByCity(String city) throws JSONException {
		for (JSONObject place : server.seedList("places"))
			if (place.getString("city").equalsIgnoreCase(city.trim()))
				return place;
		return null;
	}

	/** The seed place whose zip codes begin as this one, or null. */
	private JSONObject placeByZip(String zip) throws JSONException {
		for (JSONObject place : server.seedList("places"))
			if (zip.trim().matches("\\d{5}") && zip.trim().startsWith(place.getString("zip_prefix")))
				return place;
		return null;
	}

	/** Where an address is: its city's (else its zip's) place, moved up to about 2 km by the street. */
	private double[] locate(String street, String zip, String city) throws JSONException {
		JSONObject place = placeByCity(city);
		if (place == null)
			place = placeByZip(zip);
		if (street.trim().isEmpty() || place == null)
			return null;
		int h = street.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").hashCode();
		return new double[] {
			place.getDouble("lat") + ((h & 0xffff) / 65535.0 - 0.5) * 0.03,
			place.getDouble("lon") + (((h >>> 16) & 0xffff) / 65535.0 - 0.5) * 0.05};
	}

	private double[] locate(JSONObject address) throws JSONException {
		return locate(address.optString("part_street"), address.optString("zip"), address.optString("city"));
	}

	/** The delivering stores whose delivery radius reaches a location (none for no location). */
	private List<JSONObject> deliveringStores(double[] at) throws JSONException {
		List<JSONObject> stores = new ArrayList<JSONObject>();
		for (JSONObject store : server.seedList("stores"))
			if (at != null && store.getBoolean("deliverable") && store.has("delivery")
					&& km(at, store) <= store.getJSONObject("delivery").getDouble("radius_km"))
				stores.add(store);
		return stores;
	}

	private static double km(double[] at, JSONObject store) throws JSONException {
		double lat1 = Math.toRadians(at[0]), lat2 = Math.toRadians(store.getDouble("lat"));
		double dLat = lat2 - lat1, dLon = Math.toRadians(store.getDouble("lon") - at[1]);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/**
	 * Whether an address gets home delivery. Its zip and city must name the same seed place; where
	 * they don't, or one is unknown, the answer is status 300 with the address in each place they name.
	 */
	private JSONObject checkAddress(String street, String building, String zip, String city) throws Exception {
		JSONObject byCity = placeByCity(city), byZip = placeByZip(zip);
		if (street.trim().isEmpty() || byCity == null && byZip == null)
			throw new ApiError(404, "Address not found");
		if (byCity != byZip) {
			Matcher m = Pattern.compile("^(.*?)\\s+(\\d+\\S*)$").matcher(street.trim());
			boolean numbered = m.matches();
			JSONArray suggestions = new JSONArray();
			for (JSONObject place : new JSONObject[] {byZip, byCity})
				if (place != null)
					suggestions.put(new JSONObject()
						.put("street_name", numbered ? m.group(1) : street.trim())
						.put("street_number", numbered ? m.group(2) : "")
						.put("building", building)
						.put("zip_code", place == byZip ? zip.trim() : place.getString("zip"))
						.put("city", place.getString("city")));
			ApiError ambiguous = new ApiError(300, "Ambiguous address");
			ambiguous.message = new JSONObject().put("suggestions", suggestions);
			throw ambiguous;
		}
		JSONArray stores = new JSONArray();
		for (JSONObject store : deliveringStores(locate(street, zip, city)))
			stores.put(new JSONObject().put("store_guid", store.getString("guid")));
		return new JSONObject().put("delivery_available", stores.length() > 0).put("delivery_stores", stores);
	}

	// Pickup locations and slots

	/** A store that takes pickup orders, by its pickup point's id (its place in the seed, from 1). */
	private JSONObject pickupStore(String id) throws Exception {
		List<JSONObject> stores = server.seedList("stores");
		int n = id == null || !id.matches("\\d+") ? 0 : Integer.parseInt(id);
		if (n < 1 || n > stores.size() || !stores.get(n - 1).getBoolean("pick_and_go"))
			throw new ApiError(404, "Unknown pickup location");
		return stores.get(n - 1);
	}

	/** A pickup point as /api/order/collection_stores gives it. */
	private JSONObject pickupLocation(String id) throws Exception {
		JSONArray stores = server.collectionStores().getJSONArray("collection_stores");
		for (int i = 0; i < stores.length(); i++) {
			JSONObject location = stores.getJSONObject(i).getJSONArray("pickup_locations").getJSONObject(0);
			if (location.getString("id").equals(id))
				return location;
		}
		throw new ApiError(404, "Unknown pickup location");
	}

	/**
	 * The slots of a store's home delivery or of a pickup location. With lat and lon, delivery to
	 * that location is checked first.
	 */
	private JSONObject deliverySlots(Map<String, String> p) throws Exception {
		boolean bonus = "true".equals(p.get("bonus_card"));
		JSONObject code = p.containsKey("discount_code") ? optDiscount(p.get("discount_code")) : null;
		JSONArray slots = new JSONArray();
		boolean available;
		if (p.containsKey("pickup_location_id")) {
			slots = slots(1, pickupStore(p.get("pickup_location_id")), bonus, code);
			available = true;
		} else {
			JSONObject store = server.seedStore(p.get("store_guid"));
			available = store.getBoolean("deliverable") && store.has("delivery");
			if (available && p.containsKey("lat"))
				available = deliveringStores(new double[] {Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon"))})
					.contains(store);
			if (available)
				slots = slots(0, store, bonus, code);
		}
		return new JSONObject().put("timezone", DateTimeFormatter.ofPattern("xx").format(ZonedDateTime.now()))
			.put("delivery_available", available).put("delivery", new JSONObject().put("slots", slots));
	}

	/**
	 * The coming days' slots of a store's home delivery (type 0) or of its pickup point (type 1),
	 * on the days it is open, by its seed terms ("delivery", "pickup"). A slot's id is "date|n", n
	 * being the type times 10000, plus the store's place in the seed (from 1) times 100, plus the
	 * hour it starts. Orders and reservations of a slot count toward its quota.
	 */
	private JSONArray slots(int type, JSONObject store, boolean bonus, JSONObject code) throws Exception {
		boolean pickup = type == 1;
		JSONObject terms = store.getJSONObject(pickup ? "pickup" : "delivery");
		int place = server.seedList("stores").indexOf(store) + 1;
		boolean free = code != null && code.getString("type").equals("free_delivery");
		JSONArray slots = new JSONArray();
		LocalDateTime earliest = LocalDateTime.now().plusHours(1);
		for (int d = 0; d < DAYS; d++) {
			LocalDate date = LocalDate.now().plusDays(d);
			if (store.getJSONArray("opening_hours").getString(date.getDayOfWeek().getValue() - 1).equals("closed"))
				continue;
			JSONArray hours = terms.getJSONArray("hours");
			for (int i = 0; i < hours.length(); i++) {
				LocalTime start = LocalTime.parse(hours.getString(i).split("-")[0]);
				LocalTime end = LocalTime.parse(hours.getString(i).split("-")[1]);
				if (date.atTime(start).isBefore(earliest))
					continue;
				String id = date + "|" + (type * 10000 + place * 100 + start.getHour());
				int count = taken(id);
				slots.put(new JSONObject().put("id", id)
					.put("start_time", SLOT_TIME.format(date.atTime(start)))
					.put("end_time", SLOT_TIME.format(date.atTime(end)))
					.put("price", pickup || free ? 0 : terms.getDouble(bonus ? "bonus_price" : "price"))
					.put("collection_price", pickup ? terms.getDouble(bonus ? "bonus_price" : "price") : 0)
					.put("order_count", count)
					.put("order_quota", terms.getInt("quota"))
					.put("is_full", count >= terms.getInt("quota"))
					.put("home_slot", !pickup)
					.put("discounted_slot", bonus || free));
			}
		}
		return slots;
	}

	/** The orders and reservations of every account in a slot. */
	private int taken(String slotId) throws JSONException {
		int count = 0;
		for (ApiServer.Account account : server.accounts.values()) {
			for (JSONObject order : account.orders)
				if (order.optJSONObject("delivery_slot") != null && slotId.equals(order.getJSONObject("delivery_slot").optString("id")))
					count++;
			for (JSONObject reservation : account.reservations.values())
				if (slotId.equals(reservation.getString("delivery_date") + "|" + reservation.getJSONObject("delivery_slot").getInt("id")))
					count++;
		}
		return count;
	}

	/** A slot of a delivery's store or pickup location, as the slot calls give it, or null. */
	private JSONObject slot(Delivery delivery, String id, boolean bonus, JSONObject code) throws Exception {
		JSONArray slots = slots(delivery.type, store(delivery), bonus, code);
		for (int i = 0; i < slots.length(); i++)
			if (slots.getJSONObject(i).getString("id").equals(id))
				return slots.getJSONObject(i);
		return null;
	}

	/** A slot reservation as /api/order/slot_reservation gives it; an account holds one at a time. */
	private JSONObject reserve(ApiServer.Account account, String id) throws Exception {
		Delivery place = new Delivery();
		int n = Integer.parseInt(id.substring(id.indexOf('|') + 1));
		List<JSONObject> stores = server.seedList("stores");
		if (n % 10000 / 100 < 1 || n % 10000 / 100 > stores.size())
			throw new ApiError(409, "Slot not available");
		place.type = n / 10000;
		place.guidOrLocid = place.type == 0 ? stores.get(n % 10000 / 100 - 1).getString("guid") : Integer.toString(n % 10000 / 100);
		JSONObject slot = slot(place, id, false, null);
		if (slot == null || slot.getBoolean("is_full"))
			throw new ApiError(409, "Slot not available");
		JSONObject store = store(place);
		JSONObject slotInfo = new JSONObject().put("id", n).put("delivery_type", place.type)
			.put("delivery_price", slot.getDouble("price")).put("collection_price", slot.getDouble("collection_price"))
			.put("delivery_start_time", slot.getString("start_time").substring(11, 16))
			.put("delivery_end_time", slot.getString("end_time").substring(11, 16));
		JSONObject storeInfo = new JSONObject(store, new String[] {"name", "address", "post_code", "post_area", "city",
			"lat", "lon", "phone", "logo_guid", "chain_name", "payment_methods"})
			.put("store_guid", store.getString("guid")).put(ApiServer.TERMS, server.termsUrl(store))
			.put("delivery_store", store.getBoolean("deliverable")).put("collection_store", store.getBoolean("pick_and_go"));
		if (place.type == 1) {
			slotInfo.put("pickup_location_id", Integer.parseInt(place.guidOrLocid));
			storeInfo.put("pickup_locations", new JSONArray().put(pickupLocation(place.guidOrLocid)));
		}
		JSONObject reservation = new JSONObject().put("token", ApiServer.newKey())
			.put("delivery_date", id.substring(0, id.indexOf('|')))
			.put("expiration_time", STAMP.format(ZonedDateTime.now().plusMinutes(RESERVATION_MINUTES)))
			.put("delivery_slot", slotInfo).put("store", storeInfo);
		account.reservations.clear();
		account.reservations.put(reservation.getString("token"), reservation);
		return new JSONObject().put("reservation", reservation);
	}

	// Deliveries, prices and orders

	private Delivery delivery(ApiServer.Account account, String id) throws Exception {
		Delivery delivery = id == null ? null : deliveries.get(Long.parseLong(id));
		if (delivery == null || delivery.account != account)
			throw new ApiError(404, "Unknown delivery");
		return delivery;
	}

	/** The store that delivers or hands over an order. */
	private JSONObject store(Delivery delivery) throws Exception {
		return delivery.type == 0 ? server.seedStore(delivery.guidOrLocid) : pickupStore(delivery.guidOrLocid);
	}

	/** A delivery of an address from a store that delivers there (type 0), or to a pickup location. */
	private JSONObject newDelivery(ApiServer.Account account, Map<String, String> p) throws Exception {
		Delivery delivery = new Delivery();
		delivery.account = account;
		delivery.address = address(account, p.get("address"));
		delivery.type = Integer.parseInt(p.getOrDefault("delivery_type", "0"));
		delivery.guidOrLocid = delivery.type == 0 ? p.get("store_guid") : p.get("pickup_location_id");
		if (delivery.type == 0 && !deliveringStores(locate(delivery.address)).contains(server.seedStore(delivery.guidOrLocid)))
			throw new ApiError(409, "No delivery to this address");
		if (delivery.type != 0)
			pickupStore(delivery.guidOrLocid);
		long id = ++lastId;
		deliveries.put(id, delivery);
		return new JSONObject().put("delivery", new JSONObject().put("id", id)
			.put("guid_or_locid", delivery.guidOrLocid).put("delivery_type", delivery.type));
	}

	/** A slot for the delivery; a full one only when the account has it reserved. */
	private JSONObject selectSlot(ApiServer.Account account, Delivery delivery, String id) throws Exception {
		JSONObject slot = slot(delivery, id, false, null);
		boolean reserved = false;
		for (JSONObject reservation : account.reservations.values())
			reserved |= id.equals(reservation.getString("delivery_date") + "|" + reservation.getJSONObject("delivery_slot").getInt("id"));
		if (slot == null || slot.getBoolean("is_full") && !reserved)
			throw new ApiError(409, "Slot not available");
		delivery.slot = id;
		return new JSONObject();
	}

	private JSONObject optDiscount(String code) throws JSONException {
		for (JSONObject discount : server.seedList("discount_codes"))
			if (discount.getString("code").equalsIgnoreCase(code == null ? "" : code.trim()))
				return discount;
		return null;
	}

	private JSONObject discount(String code) throws Exception {
		JSONObject discount = optDiscount(code);
		if (discount == null)
			throw new ApiError(404, "Invalid discount code");
		return discount;
	}

	/** What an order of the delivery in a slot costs; a free delivery code shows in the slot's price. */
	private JSONObject price(ApiServer.Account account, Map<String, String> p) throws Exception {
		Delivery delivery = delivery(account, p.get("delivery"));
		JSONObject code = p.get("discount_code") == null || p.get("discount_code").isEmpty() ? null : discount(p.get("discount_code"));
		JSONObject slot = slot(delivery, p.get("delivery_slot"), "true".equals(p.get("bonus_card")), code);
		if (slot == null)
			throw new ApiError(409, "Slot not available");
		double products = server.shoppingList(account).getDouble("total_price");
		double discount = code != null && code.getString("type").equals("amount") ? Math.min(products, code.getDouble("value")) : 0;
		double bag = store(delivery).optDouble("plastic_bag", 0);
		JSONArray discounts = new JSONArray();
		if (discount > 0)
			discounts.put(new JSONObject().put("code", code.getString("code")).put("value", discount));
		return new JSONObject().put("order_price", products).put("delivery_price", slot.getDouble("price"))
			.put("collection_price", slot.getDouble("collection_price"))
			.put("total_price", round(products + slot.getDouble("price") + slot.getDouble("collection_price") + bag - discount))
			.put("discounts", discounts);
	}

	/**
	 * Places the order of a delivery whose slot is picked: the account's order list gets it in the
	 * form the order history calls give, its shopping list is emptied and its reservation ends.
	 */
	private JSONObject checkout(ApiServer.Account account, Map<String, String> p) throws Exception {
		Delivery delivery = delivery(account, p.get("delivery"));
		if (delivery.slot == null)
			throw new ApiError(409, "No delivery slot selected");
		if (account.list == null || account.list.items.isEmpty())
			throw new ApiError(409, "Shopping list is empty");
		boolean bonus = "true".equals(p.get("bonus_card"));
		boolean online = "1".equals(p.get("payment_online"));
		JSONObject code = p.containsKey("discount_code") ? discount(p.get("discount_code")) : null;
		Map<String, String> pricing = new HashMap<String, String>(p);
		pricing.put("delivery_slot", delivery.slot);
		JSONObject price = price(account, pricing);
		JSONObject store = store(delivery);
		JSONObject address = delivery.address;
		int payment = online ? 2 : address.optBoolean("company_customer") && address.optInt("payment_method") == 1 ? 1 : 0;
		double total = price.getDouble("total_price") + (payment == 0 ? store.optDouble("cod_fee", 0) : 0);
		account.reservations.remove(p.get("reservation"));
		JSONObject list = server.shoppingList(account);
		JSONArray entries = new JSONArray(), picking = new JSONArray();
		for (JSONObject item : account.list.items) {
			entries.put(new JSONObject(item.toString()).put("amount", String.valueOf(item.opt("amount")))
				.put("allow_replace", item.optBoolean("allow_replace", true)));
			picking.put(new JSONObject());
		}
		JSONObject slot = slot(delivery, delivery.slot, bonus, code);
		long id = ++lastId;
		String now = CREATED.format(LocalDateTime.now());
		JSONObject slotInfo = new JSONObject().put("id", delivery.slot).put("timezone", DateTimeFormatter.ofPattern("xx").format(ZonedDateTime.now()))
			.put("delivery_start_time", slot.getString("start_time").substring(11, 16))
			.put("delivery_end_time", slot.getString("end_time").substring(11, 16));
		if (delivery.type == 1)
			slotInfo.put("pickup_location_id", Integer.parseInt(delivery.guidOrLocid));
		JSONObject order = new JSONObject().put("order_id", id).put("vendor_id", 100000 + id)
			.put("total_amount", list.getInt("total_amount")).put("num_items", account.list.items.size())
			.put("captured_price", 0).put("total_price", round(total)).put("crc", ApiServer.newKey())
			.put("name", address.optString("name"))
			.put("street_address", (address.optString("part_street") + " " + address.optString("part_building")).trim())
			.put("zip", address.optString("zip")).put("city", address.optString("city")).put("country", store.getString("country"))
			.put("phone", address.optString("phone")).put("email", address.optString("email"))
			.put("editable", true).put("store_guid", store.getString("guid"))
			.put("created_at", now).put("delivery_date", delivery.slot.substring(0, 10)).put("note", "")
			.put("driver_message", p.getOrDefault("driver_message", "")).put("collector_message", p.getOrDefault("collector_message", ""))
			.put("payment_method", payment).put("delivery_slot", slotInfo)
			.put("history", new JSONArray().put(new JSONObject().put("code", 1).put("created_at", now)))
			.put("entries", entries).put("product_list", picking)
			.put("delivery_price", price.getDouble("delivery_price")).put("collection_price", price.getDouble("collection_price"))
			.put("discounts", price.getJSONArray("discounts")).put("bonus_card", bonus)
			.put("loyalty_customer_id", p.getOrDefault("loyalty_customer_id", ""));
		if (address.optBoolean("company_customer"))
			for (String key : new String[] {"company_name", "business_id", "invoice_number"})
				order.put(key, address.opt(key));
		JSONObject answer = new JSONObject();
		if (online) {
			answer.put("checkout_url", gateway(order, p.get("redirect_url")));
		}
		account.orders.add(order);
		account.list.items.clear();
		return answer.put("delivery", new JSONObject().put("dts_unique_id", id).put("vendor_id", Long.toString(100000 + id))
			.put("delivery_type", delivery.type).put("delivery_address", withStores(address))
			.put("delivery_time", STAMP.format(LocalDateTime.parse(slot.getString("start_time").substring(0, 19)).atZone(ZoneId.systemDefault())))
			.put("created_at", now).put("guid_or_locid", delivery.guidOrLocid));
	}

	/** The gateway's page for the order's online payment, which returns to back: the payment is pending till then. */
	String gateway(JSONObject order, String back) throws JSONException {
		Payment pending = new Payment();
		pending.order = order.put("payment_status", 1);
		pending.back = back;
		String session = ApiServer.newKey();
		payments.put(session, pending);
		return server.url() + "/api/payment/gateway?sessionId=" + session;
	}

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}
}
