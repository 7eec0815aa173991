package foodie.replacement;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The API replacement's sign-in area, beside the account core in ApiServer (/api/auth/register and
 * /api/auth/login): the registration check of a personal code and an e-mail, password recovery, and
 * the Facebook sign-in's page. Facebook itself isn't rebuilt: its page here stands in for Facebook's
 * dialog as if the person confirmed the seed's Facebook identity ("facebook" in seed.json); "id" and the
 * names are what Facebook would tell, the e-mail finds the account.
 */
class LoginApi implements ApiServer.Area {
	private final ApiServer server;

	LoginApi(ApiServer server) {
		this.server = server;
	}

	@Override
	public List<String> open() {
		return List.of("/api/auth/facebook");
	}

	@Override
	public Object call(ApiServer.Call call) throws Exception {
		switch (call.path) {
		case "/api/user/validate_register":
			// the e-mail first: InputBasicInfoFragment tells of the first error only
			JSONArray errors = new JSONArray();
			if (byEmail(call.params.get("email")) != null)
				errors.put("email taken");
			if (server.accounts.containsKey(call.params.getOrDefault("external_id", "").toLowerCase()))
				errors.put("external_id taken");
			return errors.length() == 0 ? new JSONObject() : new JSONObject().put("errors", errors);
		case "/api/user/password_recovery":
			// by personal code (ext_id, the konto screen) or by e-mail; the instructions go to the account's e-mail
			String extId = call.params.get("ext_id");
			ApiServer.Account account = extId != null ? server.accounts.get(extId.toLowerCase()) : byEmail(call.params.get("email"));
			if (account == null)
				throw new ApiServer.ApiError(404, "User not found");
			return new JSONObject().put("email", account.profile.getString("email"));
		case "/api/auth/facebook":
			return facebook(call);
		default:
			return null;
		}
	}

	private ApiServer.Account byEmail(String email) {
		for (ApiServer.Account account : server.accounts.values())
			if (account.profile.optString("email").equalsIgnoreCase(email))
				return account;
		return null;
	}

	/**
	 * The app's own Facebook page: the account of the Facebook identity's e-mail gets a session, and the page
	 * redirects to redirect_uri with its key, as FacebookLoginDialog reads it.
	 */
	private URI facebook(ApiServer.Call call) throws Exception {
		if (!server.appId.equals(call.params.get("appid")))
			throw new ApiServer.ApiError(403, "Unknown app");
		JSONObject identity = server.seed.getJSONObject("facebook");
		ApiServer.Account account = byEmail(identity.getString("email"));
		if (account == null)
			throw new ApiServer.ApiError(404, "No account for this Facebook user");
		String key = ApiServer.newKey();
		server.sessions.put(key, account);
		return new URI(call.params.get("redirect_uri") + "?session_key=" + URLEncoder.encode(key, StandardCharsets.UTF_8));
	}
}
