/*
 * Supplies the AppConfig answers for one site build: the constructor switches on a set of
 * features, and each getter returns a fixed value for the locale, the languages, the date format
 * and the addresses of the API, images, terms, blog and sign-in pages. Three getters read a JVM
 * system property on each call and fall back to a fixed default, so a value set before the app
 * asks takes effect without rebuilding. The test host AppDriver sets foodie.api_url and
 * foodie.image_domain before it builds the activity, which points the API and image requests at
 * its local server.
 */
package konto.config;

import fi.foodie.Foodie.R;
import foodie.config.AppConfig;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Settings of the Estonian release build (foodie.config.TargetConfig). The API base and the image
 * domain come from the system properties foodie.api_url and foodie.image_domain, and the blog from
 * foodie.blog_url, so a run can point them at a server of its own; other hosts are placeholders.
 */
public class ReleaseConfig extends AppConfig {

	/**
	 * Each put switches one inherited feature flag on; any flag not named here keeps whatever
	 * AppConfig gives it.
	 */
	public ReleaseConfig() {
		// README "Settings" says why each is on
		functions.put(LANGUAGE_CHANGE, true);
		functions.put(LOYALTY_CHECKBOX, true);
		functions.put(LOYALTY_DELIVERY, true);
		functions.put(ALCOHOL_WARNING, true);
		functions.put(RECIPE_GROUPS, true);
		functions.put(HOME_SCREEN_ENABLED, true);
		functions.put(ON_BOARDING, true);
		functions.put(INDOOR_MAPS, true);
		functions.put(PRODUCT_NOTES, true);
		functions.put(PASSWORD_CHANGE, true);
		functions.put(CATEGORISED_OFFERS, true);
		functions.put(BOTTLE_DEPOSIT, true);
		functions.put(PAYMENT_METHOD_FEE, true);
		functions.put(COMPANY_INVOICE, true);
		functions.put(RI_IN_PRODUCT, true);
		functions.put(RECIPE_AUTHOR, true);
		functions.put(RECIPE_INDIVIDUAL_INGREDIENTS, true);
	}

	/** The home screen's components, in the order it shows them (HomeFragment). */
	@Override
	public List<String> getHomeScreenItems() {
		// Arrays.asList gives a fixed-size list, so a caller can replace entries but adding or
		// removing one throws UnsupportedOperationException.
		return Arrays.asList("LOGINCARD", "HEROTEASER", "BANNER", "COLLECTIONS", "FEATUREDDEALS", "PERSONALDEALS",
				"BLOG", "HELP");
	}

	/** The terms page's links: each help_terms text view's id to its page, completed by the site name. */
	@Override
	public Map<Integer, String> getTermsOfUseLinks(String tenantId, String storeChain) {
		// A LinkedHashMap keeps the insertion order, so the terms of use come before the privacy
		// policy.
		Map<Integer, String> links = new LinkedHashMap<Integer, String>();
		links.put(R.id.terms_of_use, getSiteBaseUrl() + "terms_of_use_");
		links.put(R.id.privacy_policy, getSiteBaseUrl() + "privacy_policy_");
		return links;
	}

	@Override
	public String getSite() {
		return "EE";
	}

	@Override
	public String getApiURL() {
		// The property is read again on every call, so a value set later applies to the calls
		// after it; without it the fixed host is used.
		return System.getProperty("foodie.api_url", "https://api.foodie.example");
	}

	@Override
	public boolean isDevelopment() {
		// False marks this configuration as the release build.
		return false;
	}

	@Override
	public String getAppID() {
		return "konto-android";
	}

	@Override
	public String getAppSecret() {
		return "konto-app-secret";
	}

	@Override
	public Locale getLocale() {
		// Built from the same language code as getUILanguage and the first entry of
		// getSupportedLanguages, so the three agree.
		return new Locale("et", "EE");
	}

	@Override
	public String getUILanguage() {
		return "et";
	}

	@Override
	public List<String> getSupportedLanguages() {
		return Arrays.asList("et", "en");
	}

	@Override
	public Map<String, String> getCountriesList() {
		// Holds a single country: the lower-case country code, mapped to its name in that
		// country's language.
		Map<String, String> countries = new LinkedHashMap<String, String>();
		countries.put("ee", "Eesti");
		return countries;
	}

	@Override
	public Map<String, String> getInAppLanguages() {
		// The keys match getSupportedLanguages, and insertion order puts Estonian before English
		// wherever a chooser lists them.
		Map<String, String> languages = new LinkedHashMap<String, String>();
		languages.put("et", "Eesti");
		languages.put("en", "English");
		return languages;
	}

	@Override
	public String getDateFormat() {
		// A SimpleDateFormat-style pattern gives a two-digit day and month and a four-digit year,
		// separated by dots; MM is the month, whereas mm would be minutes.
		return "dd.MM.yyyy";
	}

	@Override
	public String getFlurryId() {
		return "example-flurry-id";
	}

	@Override
	public String getTermsUrl() {
		return "https://www.foodie.example/terms/";
	}

	@Override
	public String getTermsBaseUrl(String siteLanguage) {
		// The language code becomes a path segment, so "en" yields the base followed by en/terms/.
		return "https://www.foodie.example/" + siteLanguage + "/terms/";
	}

	@Override
	public String getTermsForProcessingPersonalData() {
		return "https://www.foodie.example/privacy";
	}

	@Override
	public String getBlogUrl() {
		// Like the API address, this is read from a property on each call, and the default ends in
		// a slash.
		return System.getProperty("foodie.blog_url", "https://blog.foodie.example/");
	}

	@Override
	public String getCurrency() {
		// The Unicode escape is the euro sign, written this way so the source file stays ASCII.
		return "\u20ac";
	}

	@Override
	public String getAppPackageName() {
		return "ee.lordalio.eprisma";
	}

	@Override
	public String getGoogleClientId() {
		return "example-client-id";
	}

	@Override
	public String getGoogleKey() {
		// URL-safe Base64, as AddressToLocationTask decodes it
		return "ZXhhbXBsZS1rZXk=";
	}

	@Override
	public String getDataRegisterUrl() {
		return "https://www.foodie.example/register";
	}

	@Override
	public String getImageDomain() {
		// Overridden through the same mechanism as getApiURL, so a test run gets both its images
		// and its API from one server.
		return System.getProperty("foodie.image_domain", "https://images.foodie.example");
	}

	@Override
	public String getSiteBaseUrl() {
		// The trailing slash matters because getTermsOfUseLinks appends page names directly to
		// this value.
		return "https://www.foodie.example/";
	}

	@Override
	public String getCloudinaryImageDomain() {
		// Unlike getImageDomain, no system property overrides this host.
		return "https://cdn.foodie.example";
	}

	@Override
	public String getExternalAuthUrl() {
		return "https://auth.foodie.example/authorize";
	}

	@Override
	public String getExternalAuthTokenUrl() {
		return "https://auth.foodie.example/token";
	}

	@Override
	public String getExternalAuthClientId() {
		return "example-client-id";
	}

	@Override
	public String getExternalAuthClientSecret() {
		return "example-client-secret";
	}

	@Override
	public String getExternalAuthRedirectUri() {
		return "https://www.foodie.example/auth/callback";
	}

	@Override
	public String getIssuuKey() {
		return "example-issuu-key";
	}

	@Override
	public String getIssuuSecret() {
		return "example-issuu-secret";
	}
}
