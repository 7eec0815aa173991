package foodie.mock.foodie4mock;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import fi.foodie.Foodie.R;
import foodie.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Shared helpers: HTTP calls to the API, request signing, and the formatting and validation used
 * by the screens.
 *
 * Signing: the signed text is the request's parameters without appSecret, sorted by key, written
 * as key=value joined by "&" (a GET request puts the function and "?" in front). The signature is
 * the lowercase hex HMAC-SHA1 of that text keyed with the app secret, so the secret itself is
 * never sent.
 */
public class Util {

	/**
	 * Date and time formats the API sends: ISO 8601 date-times with an offset ("Z", "+02:00" or
	 * "+0200") or without one, plain dates, and clock times (opening hours).
	 */
	private static final String[] API_TIME_FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm"
	};
	/**
	 * Slot times after the tasks have put the store's offset in place of "+0000".
	 */
	private static final String SLOT_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	public static String getHttpBase() {
		return AppConfig.getInstance().getApiURL();
	}

	/**
	 * Returns the response body whatever the HTTP status, so the API's own status in the JSON
	 * decides. The session key, when given, also goes in a cookie.
	 */
	public static String httpGetRequest(String url, String skey) throws IOException {
		HttpGet get = new HttpGet(url);
		if (skey != null)
			get.setHeader("Cookie", "skey=" + skey);
		return execute(get);
	}

	public static String httpPostRequest(String url, StringEntity body) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setHeader("Content-Type", "application/json; charset=UTF-8");
		post.setEntity(body);
		return execute(post);
	}

	private static String execute(HttpUriRequest request) throws IOException {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpEntity entity = client.execute(request).getEntity();
			return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * A new transaction id for every request.
	 */
	public static UUID trId() {
		return UUID.randomUUID();
	}

	/**
	 * "?key=value&..." of the params, URL-encoded, or "" when there are none.
	 */
	public static String encodeUrlParams(Bundle params) throws IOException {
		StringBuilder s = new StringBuilder();
		for (String key : params.keySet()) {
			s.append(s.length() == 0 ? "?" : "&");
			s.append(URLEncoder.encode(key, "UTF-8")).append("=")
				.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		return s.toString();
	}

	/**
	 * The query string of a signed GET: every param but appSecret, then sig.
	 */
	public static String signGetRequest(String function, Bundle params) throws Exception {
		Bundle sent = (Bundle) params.clone();
		sent.remove("appSecret");
		String sig = sign(function + "?" + canonical(sent), params.getString("appSecret"));
		return encodeUrlParams(sent) + "&sig=" + sig;
	}

	/**
	 * The sig of a POST's auth block, over skey and trId.
	 */
	public static String signPostRequest(Bundle params) throws Exception {
		Bundle signed = (Bundle) params.clone();
		signed.remove("appSecret");
		return sign(canonical(signed), params.getString("appSecret"));
	}

	private static String canonical(Bundle params) {
		List<String> keys = new ArrayList<String>(params.keySet());
		Collections.sort(keys);
		List<String> pairs = new ArrayList<String>();
		for (String key : keys)
			pairs.add(key + "=" + params.get(key));
		return arrayJoin("&", pairs);
	}

	private static String sign(String text, String secret) throws Exception {
		return hex(hmacSha1(text, secret.getBytes("UTF-8")));
	}

	public static byte[] hmacSha1(String text, byte[] key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(text.getBytes("UTF-8"));
	}

	/**
	 * Lowercase hex MD5 of the UTF-8 text, or null if MD5 is not available.
	 */
	public static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b));
		return s.toString();
	}

	/**
	 * Two decimals in the configured locale with the currency after, or before with
	 * CURRENCY_BEFORE_PRICE, like the models' displayable prices.
	 */
	public static String formatCurrency(double amount) {
		AppConfig config = AppConfig.getInstance();
		Locale locale = config.getLocale();
		if (config.isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE))
			return String.format(locale, "%s%.2f", config.getCurrency(), amount);
		return String.format(locale, "%.2f%s", amount, config.getCurrency());
	}

	/**
	 * Parses a date or date-time sent by the API; null when the text is none of its formats.
	 */
	public static Date parse_time(String time) {
		if (time == null)
			return null;
		for (String format : API_TIME_FORMATS) {
			SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(time, pos);
			// the whole text must match, not only its beginning
			if (d != null && pos.getIndex() == time.length())
				return d;
		}
		return null;
	}

	public static Date parse_slot_time(String time) {
		try {
			return new SimpleDateFormat(SLOT_TIME_FORMAT, Locale.US).parse(time);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The date in the configured date format and/or the time as HH:mm, in the local time zone.
	 */
	public static String format_time(Date time, boolean date, boolean clock) {
		AppConfig config = AppConfig.getInstance();
		List<String> parts = new ArrayList<String>();
		if (date)
			parts.add(new SimpleDateFormat(config.getDateFormat(), config.getLocale()).format(time));
		if (clock)
			parts.add(new SimpleDateFormat("HH:mm", config.getLocale()).format(time));
		return arrayJoin(" ", parts);
	}

	/**
	 * As format_time(Date, ...) for a time sent by the API; text that does not parse is returned
	 * as it is.
	 */
	public static String format_time(String time, boolean date, boolean clock) {
		Date d = parse_time(time);
		return d == null ? time : format_time(d, date, clock);
	}

	/**
	 * Like format_time, but a date within two days of today is named (yesterday, today,
	 * tomorrow...).
	 */
	public static String format_time_with_intervals(Context context, Date time, boolean date, boolean clock) {
		String s = format_time(time, date, clock);
		if (date) {
			int[] names = {R.string.day_before_yesterday, R.string.yesterday, R.string.today,
				R.string.tomorrow, R.string.day_after_tomorrow};
			int days = daysFromToday(time);
			if (days >= -2 && days <= 2) {
				String name = context.getString(names[days + 2]);
				s = clock ? name + " " + format_time(time, false, true) : name;
			}
		}
		return s;
	}

	private static int daysFromToday(Date time) {
		Calendar day = Calendar.getInstance();
		day.setTime(time);
		Calendar today = Calendar.getInstance();
		for (Calendar c : new Calendar[]{day, today}) {
			c.set(Calendar.HOUR_OF_DAY, 12);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		return (int) Math.round((day.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
	}

	public static String capitalize(String s) {
		if (s == null || s.isEmpty())
			return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * Rounds half up to the given number of decimals.
	 */
	public static float round(float value, int decimals) {
		return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
	}

	/**
	 * The number cut (floored) to the given decimals, as a whole number.
	 */
	public static int cutDecimalsFloor(String number, int decimals) {
		return new BigDecimal(number).setScale(decimals, RoundingMode.FLOOR).intValue();
	}

	public static String arrayJoin(String separator, List<String> items) {
		return TextUtils.join(separator, items);
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * An Estonian personal identification code: 11 digits whose last is the check digit.
	 */
	public static boolean isValidSsn(String ssn) {
		if (ssn == null || !ssn.matches("[1-6][0-9]{10}"))
			return false;
		int[] w1 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 1};
		int[] w2 = {3, 4, 5, 6, 7, 8, 9, 1, 2, 3};
		int check = checkSum(ssn, w1);
		if (check == 10) {
			check = checkSum(ssn, w2);
			if (check == 10)
				check = 0;
		}
		return check == ssn.charAt(10) - '0';
	}

	private static int checkSum(String digits, int[] weights) {
		int sum = 0;
		for (int i = 0; i < weights.length; i++)
			sum += (digits.charAt(i) - '0') * weights[i];
		return sum % 11;
	}

	/**
	 * A phone number to send a text message to.
	 */
	public static boolean isValidNumber(String number) {
		return number != null && Patterns.PHONE.matcher(number).matches();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Lowercase country code of the SIM, else of the network, else of the device locale.
	 */
	public static String getUserCountry(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm == null ? null : tm.getSimCountryIso();
		if ((country == null || country.isEmpty()) && tm != null)
			country = tm.getNetworkCountryIso();
		if (country == null || country.isEmpty())
			country = Locale.getDefault().getCountry();
		return country.toLowerCase(Locale.US);
	}

	/**
	 * The query parameters of a URL.
	 */
	public static Bundle parseUrl(String url) {
		Bundle b = new Bundle();
		Uri uri = Uri.parse(url);
		for (String key : uri.getQueryParameterNames())
			b.putString(key, uri.getQueryParameter(key));
		return b;
	}

	/**
	 * The color with its alpha multiplied by factor.
	 */
	public static int adjustAlpha(int color, float factor) {
		int alpha = Math.round(Color.alpha(color) * factor);
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Deletes every object the FileCache keeps, in all namespaces.
	 */
	public static void clearAllObjects(Context context) {
		deleteTree(FileCache.root(context));
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		f.delete();
	}
}
