package konto.config;

import foodie.config.AppConfig;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Settings of the Estonian release build (foodie.config.TargetConfig). The API base and the image
 * domain come from the system properties foodie.api_url and foodie.image_domain, so a run can
 * point them at a server of its own; other hosts are placeholders.
 */
public class ReleaseConfig extends AppConfig {

	public ReleaseConfig() {
		// README "Settings" says why each is on
		functions.put(LANGUAGE_CHANGE, true);
		functions.put(LOYALTY_CHECKBOX, true);
		functions.put(LOYALTY_DELIVERY, true);
		functions.put(ALCOHOL_WARNING, true);
		functions.put(RECIPE_GROUPS, true);
	}

	@Override
	public String getSite() {
		return "EE";
	}

	@Override
	public String getApiURL() {
		return System.getProperty("foodie.api_url", "https://api.foodie.example");
	}

	@Override
	public boolean isDevelopment() {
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
		Map<String, String> countries = new LinkedHashMap<String, String>();
		countries.put("ee", "Eesti");
		return countries;
	}

	@Override
	public Map<String, String> getInAppLanguages() {
		Map<String, String> languages = new LinkedHashMap<String, String>();
		languages.put("et", "Eesti");
		languages.put("en", "English");
		return languages;
	}

	@Override
	public String getDateFormat() {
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
		return "https://www.foodie.example/" + siteLanguage + "/terms/";
	}

	@Override
	public String getTermsForProcessingPersonalData() {
		return "https://www.foodie.example/privacy";
	}

	@Override
	public String getBlogUrl() {
		return "https://blog.foodie.example/";
	}

	@Override
	public String getCurrency() {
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
		return System.getProperty("foodie.image_domain", "https://images.foodie.example");
	}

	@Override
	public String getSiteBaseUrl() {
		return "https://www.foodie.example/";
	}

	@Override
	public String getCloudinaryImageDomain() {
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
