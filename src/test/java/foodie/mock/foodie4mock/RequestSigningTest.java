package foodie.mock.foodie4mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import foodie.config.AppConfig;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Signed API calls as ApiTask builds them (init for GET, init_post/create_body for POST), sent to
 * a local server that checks them the way the API does: the signature must match the parameters
 * under the shared app secret, and the secret itself never arrives. Answers carry status 401, as
 * the API's do for a bad session, when the check fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestSigningTest {
	private static final String SECRET = AppConfig.getInstance().getAppSecret();
	private HttpServer server;
	private final List<String> received = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getRawQuery();
			received.add(exchange.getRequestURI() + " " + body);
			boolean ok;
			try {
				ok = "GET".equals(exchange.getRequestMethod())
					? getIsSigned(exchange.getRequestURI().getPath(), query)
					: postIsSigned(new JSONObject(body));
			} catch (Exception e) {
				ok = false;
			}
			byte[] answer = ("{\"status\":" + (ok ? 200 : 401) + "}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(ok ? 200 : 401, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.setProperty("foodie.api_url", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("foodie.api_url");
	}

	private static String hmac(String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/** path?k=v&... over the decoded parameters other than sig, sorted by key. */
	private static boolean getIsSigned(String path, String query) throws Exception {
		Uri uri = Uri.parse("http://h" + path + "?" + query);
		List<String> pairs = new ArrayList<>();
		for (String key : new TreeSet<>(uri.getQueryParameterNames()))
			if (!key.equals("sig"))
				pairs.add(key + "=" + uri.getQueryParameter(key));
		return hmac(path + "?" + String.join("&", pairs)).equals(uri.getQueryParameter("sig"));
	}

	private static boolean postIsSigned(JSONObject body) throws Exception {
		JSONObject auth = body.getJSONObject("auth");
		return hmac("skey=" + auth.getString("skey") + "&trId=" + body.getString("trId")).equals(auth.getString("sig"));
	}

	/** The params ApiTask.init signs when a session key is stored. */
	private static Bundle sessionParams(String skey) {
		Bundle params = new Bundle();
		params.putString("store_guid", "g1");
		params.putInt("tenant_id", 3);
		params.putString("language", "et");
		params.putString("app_version", "Android_1.0");
		params.putString("skey", skey);
		params.putString("trId", Util.trId().toString());
		params.putString("appSecret", SECRET);
		return params;
	}

	@Test
	public void signedGetPassesAndAnyChangedParameterFails() throws Exception {
		String function = "/api/order/store_info";
		Bundle params = sessionParams("session-1");
		String query = Util.signGetRequest(function, params);

		assertEquals("{\"status\":200}", Util.httpGetRequest(Util.getHttpBase() + function + query, "session-1"));
		assertEquals("{\"status\":401}", Util.httpGetRequest(Util.getHttpBase() + function
			+ query.replace("store_guid=g1", "store_guid=g2"), "session-1"));
		assertEquals("{\"status\":401}", Util.httpGetRequest(Util.getHttpBase() + "/api/order/list" + query, "session-1"));
		for (String r : received)
			assertFalse(r, r.contains(SECRET));
	}

	@Test
	public void signedPostBodyPassesAndAnotherSessionKeyFails() throws Exception {
		Bundle params = new Bundle();
		params.putString("skey", "session-1");
		params.putString("trId", Util.trId().toString());
		params.putString("appSecret", SECRET);
		// the body create_body builds: trId, app_version, auth {sig, skey}, the message
		JSONObject auth = new JSONObject().put("sig", Util.signPostRequest(params)).put("skey", "session-1");
		JSONObject body = new JSONObject().put("trId", params.getString("trId")).put("app_version", "Android_1.0")
			.put("auth", auth).put("message", new JSONObject().put("amount", 2));
		String url = Util.getHttpBase() + "/api/shopping_list/update_item";

		assertEquals("{\"status\":200}", Util.httpPostRequest(url, new StringEntity(body.toString(), "UTF-8")));
		auth.put("skey", "session-2");
		assertEquals("{\"status\":401}", Util.httpPostRequest(url, new StringEntity(body.toString(), "UTF-8")));
		for (String r : received)
			assertFalse(r, r.contains(SECRET));
	}
}
