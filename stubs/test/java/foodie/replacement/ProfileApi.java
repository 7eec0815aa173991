package foodie.replacement;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile and family calls of the API replacement (/api/user/..., /api/user/social/...): the
 * password, the avatar, the family's children, and the sub-customers that
 * a main customer invites by personal code, names and e-mail. A sub-customer who accepts shares the main
 * customer's shopping list. State is per account; seed.json's users may have a family (children) and a main_user. The delivery
 * addresses are CheckoutApi's.
 */
class ProfileApi implements ApiServer.Area {
	/** A main customer has at most this many sub-customers. */
	private static final int MAX_SUBCUSTOMERS = 2;

	private final ApiServer server;
	private final Map<ApiServer.Account, JSONObject> families = new HashMap<ApiServer.Account, JSONObject>();
	/** Sub-customer invitations by token, each with its sender account. */
	private final Map<String, JSONObject> invitations = new LinkedHashMap<String, JSONObject>();
	private final Map<String, ApiServer.Account> senders = new HashMap<String, ApiServer.Account>();
	/** Uploaded avatars by their image id. */
	final Map<String, byte[]> avatars = new HashMap<String, byte[]>();

	ProfileApi(ApiServer server) throws Exception {
		this.server = server;
		for (JSONObject user : server.seedList("users")) {
			ApiServer.Account account = server.accounts.get(user.optString("username", user.getString("email")).toLowerCase());
			if (user.has("family"))
				families.put(account, user.getJSONObject("family"));
			if (user.has("main_user"))
				join(account, server.accounts.get(user.getString("main_user")));
		}
	}

	@Override
	public Object call(ApiServer.Call call) throws Exception {
		ApiServer.Account account = call.account;
		switch (call.path) {
		case "/api/user/change_password":
			return changePassword(account, call.message.getJSONObject("profile"));
		case "/api/user/image":
			String id = ApiServer.newKey();
			avatars.put(id, java.util.Base64.getMimeDecoder().decode(call.message.getString("image_data")));
			account.profile.put("avatar_image", id);
			return new JSONObject().put("avatar_image", id);
		case "/api/user/remove_image":
			avatars.remove(account.profile.remove("avatar_image"));
			return new JSONObject();
		case "/api/user/search":
			ApiServer.Account found = byUid(call.params.get("uid"));
			return new JSONObject().put("profile", new JSONObject(found.profile,
				new String[] {"uid", "first_name", "last_name", "display_name", "avatar_image"}));
		case "/api/user/group":
			return group(account);
		case "/api/user/family_members":
			return new JSONObject().put("family", saveFamily(account, call.message));
		case "/api/user/social/subcustomers":
			JSONArray subs = new JSONArray();
			for (ApiServer.Account sub : subCustomers(account))
				subs.put(person(sub));
			return new JSONObject().put("subcustomers", subs);
		case "/api/user/social/invite_subcustomer":
			return invite(account, call.params);
		case "/api/user/social/list_external_invitations":
			JSONArray received = new JSONArray();
			for (JSONObject invitation : invitations.values())
				if (invitation.getJSONObject("receiver").getString("email").equalsIgnoreCase(email(account)))
					received.put(invitation);
			return new JSONObject().put("external_invitations", received);
		case "/api/user/social/accept_external_invitation":
			return accept(account, call.params.get("token"));
		case "/api/user/social/reject_external_invitation":
			invitation(account, call.params.get("token"));
			invitations.remove(call.params.get("token"));
			return new JSONObject();
		case "/api/user/social/remove_subcustomer":
			for (ApiServer.Account sub : subCustomers(account))
				if (sub.profile.optString("account_num").equals(call.params.get("account_num"))) {
					leave(sub);
					return new JSONObject();
				}
			throw new ApiServer.ApiError(404, "Unknown subcustomer");
		case "/api/user/social/subcustomer_cancel":
			leave(account);
			return new JSONObject();
		default:
			return null;
		}
	}

	/** The stored password is md5 of the plain one, as the app sends both; a new session comes with it. */
	private JSONObject changePassword(ApiServer.Account account, JSONObject change) throws Exception {
		if (!change.optString("old_password").equals(account.password))
			throw new ApiServer.ApiError(403, "Wrong password");
		account.password = change.getString("password");
		String key = ApiServer.newKey();
		server.sessions.put(key, account);
		return new JSONObject().put("auth", new JSONObject().put("session_key", key).put("uid", account.uid));
	}

	private ApiServer.Account byUid(String uid) throws ApiServer.ApiError {
		for (ApiServer.Account account : server.accounts.values())
			if (account.uid.equals(uid))
				return account;
		throw new ApiServer.ApiError(404, "Unknown user");
	}

	/** The family (its children) and the people of the household: the main customer and the sub-customers. */
	private JSONObject group(ApiServer.Account account) throws JSONException {
		ApiServer.Account main = account.mainUser == null ? account : account.mainUser;
		JSONArray group = new JSONArray().put(new JSONObject().put("family", families.getOrDefault(main, new JSONObject())));
		group.put(new JSONObject().put("user", member(main)));
		for (ApiServer.Account sub : subCustomers(main))
			group.put(new JSONObject().put("user", member(sub)));
		return new JSONObject().put("group", group);
	}

	private JSONObject member(ApiServer.Account account) throws JSONException {
		return new JSONObject(account.profile.toString()).put("household_status", "active");
	}

	/**
	 * The app sends the whole family back: a child it removed is an empty entry, a new one has its
	 * birth date as d.M.yyyy, which is kept in the API's yyyy-MM-dd.
	 */
	private JSONObject saveFamily(ApiServer.Account account, JSONObject family) throws Exception {
		JSONArray children = new JSONArray();
		JSONArray sent = family.optJSONArray("children");
		for (int i = 0; sent != null && i < sent.length(); i++) {
			JSONObject child = sent.getJSONObject(i).optJSONObject("child");
			if (child == null)
				continue;
			JSONObject external = child.optJSONObject("external");
			if (external == null || external.optString("first_name").trim().isEmpty())
				throw new ApiServer.ApiError(400, "Child without a name");
			String born = child.optString("born");
			if (born.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}"))
				child.put("born", new SimpleDateFormat("yyyy-MM-dd", Locale.US)
					.format(new SimpleDateFormat("d.M.yyyy", Locale.US).parse(born)));
			children.put(new JSONObject().put("child", child));
		}
		JSONObject saved = new JSONObject(family.toString()).put("children", children);
		families.put(account.mainUser == null ? account : account.mainUser, saved);
		return saved;
	}

	List<ApiServer.Account> subCustomers(ApiServer.Account main) {
		List<ApiServer.Account> subs = new ArrayList<ApiServer.Account>();
		for (ApiServer.Account account : server.accounts.values())
			if (account.mainUser == main)
				subs.add(account);
		return subs;
	}

	/** An account's e-mail address, which is its username unless it signs in with a personal code. */
	private static String email(ApiServer.Account account) {
		return account.profile.optString("email", account.username);
	}

	/** A person as the family calls give one. */
	private static JSONObject person(ApiServer.Account account) throws JSONException {
		return new JSONObject()
			.put("first_name", account.profile.optString("first_name"))
			.put("last_name", account.profile.optString("last_name"))
			.put("email", email(account))
			.put("account_num", account.profile.optString("account_num"))
			.put("client_user_id", account.uid);
	}

	/**
	 * An invitation to become a sub-customer, to the customer of a personal code (account_num) whose
	 * names and e-mail it gives. The invitee must be of age, which the code tells (century and sex,
	 * then yyMMdd).
	 */
	private JSONObject invite(ApiServer.Account account, Map<String, String> params) throws Exception {
		String code = params.getOrDefault("account_num", "").trim();
		ApiServer.Account invitee = null;
		for (ApiServer.Account a : server.accounts.values())
			if (!code.isEmpty() && a.profile.optString("account_num").equals(code))
				invitee = a;
		if (invitee == account)
			throw new ApiServer.ApiError(400, "cannot invite self");
		if (invitee == null)
			throw new ApiServer.ApiError(400, "invalid account");
		if (!params.getOrDefault("email", "").trim().equalsIgnoreCase(email(invitee))
				|| !params.getOrDefault("first_name", "").trim().equalsIgnoreCase(invitee.profile.optString("first_name"))
				|| !params.getOrDefault("last_name", "").trim().equalsIgnoreCase(invitee.profile.optString("last_name")))
			throw new ApiServer.ApiError(400, "invalid credentials");
		if (invitee.mainUser == account)
			throw new ApiServer.ApiError(400, "user is subcustomer");
		int century = 1800 + (code.charAt(0) - '1') / 2 * 100;
		LocalDate born = LocalDate.of(century + Integer.parseInt(code.substring(1, 3)),
			Integer.parseInt(code.substring(3, 5)), Integer.parseInt(code.substring(5, 7)));
		if (born.plusYears(18).isAfter(LocalDate.now()))
			throw new ApiServer.ApiError(400, "underaged customer");
		if (subCustomers(account).size() >= MAX_SUBCUSTOMERS)
			throw new ApiServer.ApiError(400, "too many subcustomers");
		String token = ApiServer.newKey();
		JSONObject sender = person(account), receiver = person(invitee);
		sender.remove("client_user_id");
		receiver.remove("client_user_id");
		invitations.put(token, new JSONObject().put("token", token).put("sender", sender).put("receiver", receiver));
		senders.put(token, account);
		return new JSONObject().put("token", token);
	}

	private JSONObject invitation(ApiServer.Account account, String token) throws Exception {
		JSONObject invitation = token == null ? null : invitations.get(token);
		if (invitation == null || !invitation.getJSONObject("receiver").getString("email").equalsIgnoreCase(email(account)))
			throw new ApiServer.ApiError(404, "Unknown invitation");
		return invitation;
	}

	/** The invitee becomes a sub-customer of the sender and from then on uses the sender's shopping list. */
	private JSONObject accept(ApiServer.Account account, String token) throws Exception {
		invitation(account, token);
		ApiServer.Account main = senders.get(token);
		if (subCustomers(main).size() >= MAX_SUBCUSTOMERS)
			throw new ApiServer.ApiError(400, "too many subcustomers");
		invitations.remove(token);
		for (Iterator<JSONObject> i = invitations.values().iterator(); i.hasNext(); )
			if (i.next().getJSONObject("receiver").getString("email").equalsIgnoreCase(email(account)))
				i.remove();
		join(account, main);
		return new JSONObject();
	}

	/** The account becomes a sub-customer of main, sharing main's shopping list. */
	private static void join(ApiServer.Account account, ApiServer.Account main) {
		if (main.list == null)
			main.list = new ApiServer.ShoppingList();
		account.mainUser = main;
		account.list = main.list;
	}

	/** A sub-customer leaves the main customer, and the shared list with it. */
	private static void leave(ApiServer.Account account) {
		account.mainUser = null;
		account.list = null;
	}
}
