/*
 * Abstract base for per-build configuration. A single instance is created lazily by reflection
 * from the class named in TargetConfig.config_class, and that subclass supplies the abstract site,
 * API, locale and credential values. Feature flags are string keys looked up in the protected
 * functions map, which subclasses fill; a key that is missing counts as disabled. The static
 * helpers load fragments or classes by name, trying TargetConfig.namespace first and a default
 * package second, so a build can replace a screen by providing a class with the same relative
 * name. getAppColor combines the THEME_COLOR flag with the appColors map of color strings.
 */
package foodie.config;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AppConfig {
	/**
	 * Holds the singleton. It stays null if reflective construction fails, so getInstance retries
	 * on every later call and returns null until construction succeeds.
	 */
	private static AppConfig instance = null;
	// namespace used when no customized class exists
	private static String default_namespace = "foodie.mock.foodie4mock.";
	
	/**
	 * Keys into appColors, read through getAppColor.
	 */
	public static String PRIMARY_COLOR = "primary_color";
	public static String SECONDARY_COLOR = "secondary_color";
	public static String CALL_TO_ACTION = "call_to_action_color";
	
	/**
	 * Feature-flag keys used only as lookups into functions. Several are full sentences rather
	 * than identifiers, and the strings a subclass puts into functions must match them exactly.
	 */
	public static String SORTED_KT_PT = "KT_PT_are sorted";
	public static String CATEGORISED_OFFERS = "categorised_offers";
	public static String BOTTLE_DEPOSIT = "bottle_deposit";
	public static String FLURRY_FUNCTION = "flurry";
	public static String GOOGLE_ANALYTICS = "google_analytics";
	public static String LANGUAGE_CHANGE = "language_change";
	public static String PASSWORD_CHANGE = "password_changeable_by_user";
	public static String COUNTRY_CHANGE = "country_change";
	public static String REGION_DEFAULT_STORE = "region_default_store";
	public static String STARTUP_LAUNCHER = "startup_launcher";
	public static String PRODUCT_NOTES = "product_specific_notes";
	public static String SLOT_RESERVATION = "slot_reservation";
	public static String GDA = "gda";
	public static String EXTRA_FEE_ON_CASH = "extra_fee_on_cash";
	public static String RECIPE_AUTHOR = "recipe_author_picture_visibility";
	public static String RECIPE_GROUPS = "recipe_ingredient_groups_visibility";
	public static String WEIGHT_3 = "product_weight_digits_after_dot_3";
	public static String PAYMENT_METHOD_FEE = "payment_method_fee";
	public static String STORE_COUNTRY = "store_country";
	public static String DETAILS_NAME = "details_name";
	public static String THEME_COLOR = "theme_color";
	public static String ON_BOARDING = "on_boarding";
	public static String DATE_FORMAT_YEAR = "date_formatting_yyyy_mm_dd";
	public static String UI_LANGUAGE_DOMINATES = "UI language dominates over store language";
	public static String ALCOHOL_WARNING = "show_alcohol_warning";
	public static String MULTI_TENANT = "multi_tenant";
	public static String HIDE_ICON = "hide_icon";
	public static String SKIP_TUTORIAL = "skip_tutorial";
	public static String DISABLE_NEWS_LETTER = "disable_news_letter";
	public static String DISABLE_INCOMPLETE_TENANTS = "disable_incomplete_tenants";
	public static String DISABLE_INCOMPLETE_STORES = "disable_incomplete_stores";
	public static String HIDE_FOODIE_METER_LIST_VIEW = "Hide foodie meter icon and replace text with campaign end date if applicable";
	public static String RECIPE_INDIVIDUAL_INGREDIENTS = "recipe_individual_ingredients";
	public static String TOS_IN_MENU = "Show Terms of Service in menu";
	public static String SIGNATURE_IN_COOKIES_AND_POST = "Placing session tokens into HTTP cookies or POST";
	public static String HOME_SCREEN_ENABLED = "Has home screen";
	public static String INDOOR_MAPS = "indoormaps";
	public static String CART_UI_CONTROLLER = "cart_ui_controller";
	public static String RI_IN_PRODUCT = "Reference Intake tab and ";
	public static String EXPANDABLE_MENU = "ProductDetail has expandable elements instead of Tabs";
	public static String PRODUCT_GDA = "ProductDetailView shows GDA";
	public static String PRODUCT_VITAMINS = "ProductDetailView shows vitamins";
	public static String ALCOHOL_WARNING_IN_PRODUCT = "show alcohol warning in product";
	public static String PRODUCT_DETAILS_LANGUAGE_TRIGGER = "show trigger for language switching";
	public static String EXTERNAL_AUTH = "external_auth";
	public static String CURRENCY_BEFORE_PRICE = "currency_before_price";
	public static String ADDRESS_STATE = "address_state";
	public static String LOYALTY_CHECKBOX = "loyalty_checkbox";
	public static String LOYALTY_DELIVERY = "loyalty_delivery";
	public static String STORE_LOGO_PATH_NO_SIZE_IN_URL = "store_logo_path_no_size_in_url";
	public static String DYNAMIC_TOS = "dynamic_tos";
	public static String DYNAMIC_TOS_CONTENT = "dynamic_tos_content";
	public static String COMPANY_INVOICE = "company_invoice";
	public static String DISTANCE_UNIT_MILES = "distance_unit_miles";
	public static String TOP_LEVEL_CATEGORIES = "Product categories are shown in top level menu";
	public static String STORE_DETAILS_NEW_LAYOUT = "store card shows new layout";
	public static String SINGLE_CHAIN = "only signle chain in the client, no variety of colors necessary";
	public static String HOUR_FORMAT_24 = "24 hour format";
	public static String HOUR_FORMAT_12 = "AM/PM hour format";
	
	public abstract String getSite();
	public abstract String getApiURL();
	public abstract boolean isDevelopment();
	public abstract String getAppID();
	public abstract String getAppSecret();
	public abstract Locale getLocale();
	public abstract String getUILanguage();
	public abstract List<String> getSupportedLanguages();
	public abstract Map<String, String> getCountriesList();
	public abstract Map<String, String> getInAppLanguages();
	public abstract String getDateFormat();
	public abstract String getFlurryId();
	public abstract String getTermsUrl();
	public abstract String getTermsBaseUrl(String siteLanguage);
	public abstract String getTermsForProcessingPersonalData();
	public abstract String getBlogUrl();
	public abstract String getCurrency();
	public abstract String getAppPackageName();
	public abstract String getGoogleClientId();
	public abstract String getGoogleKey();
	public abstract String getDataRegisterUrl();
	public abstract String getImageDomain();
	public abstract String getSiteBaseUrl();
	public abstract String getCloudinaryImageDomain();
	public abstract String getExternalAuthUrl();
	public abstract String getExternalAuthTokenUrl();
	public abstract String getExternalAuthClientId();
	public abstract String getExternalAuthClientSecret();
	public abstract String getExternalAuthRedirectUri();
	public abstract String getIssuuKey();
	public abstract String getIssuuSecret();

	
	/**
	 * Maps the color keys above to strings that Color.parseColor accepts, such as "#RRGGBB"; a
	 * value that does not parse makes getAppColor return its fallback.
	 */
	public Map<String, String> appColors = new HashMap<String, String>();

	/**
	 * Returned as-is by getOnDeliveryPaymentMethods, so a caller that changes the array changes
	 * what later callers see; subclasses may assign a different array.
	 */
	protected String[] ondelivery_payment_methods = new String[]{"cash", "debitcard", "creditcard", "ebanking", "invoice"};
	protected int onlinePaymentDays = 7;
	/**
	 * Final, unlike onlinePaymentDays, so subclasses cannot change the slot window.
	 */
	protected final int onlineSlotDays = 7;
	/**
	 * Used by getAnonymousDomain; with this value it yields "anonymous.foodie.fm".
	 */
	protected String DOMAIN = "foodie.fm";
	protected Map<String, Boolean> functions = new HashMap<String, Boolean>();

	/**
	 * getInstance builds subclasses through the no-argument newInstance, so every target config
	 * class needs an accessible no-argument constructor.
	 */
	protected AppConfig(){

	}

	public int getOnlineSlotDays(){
		return onlineSlotDays;
	}

	/**
	 * The first call loads TargetConfig.config_class and constructs it; the class must extend
	 * AppConfig or the cast throws. Any failure is logged and swallowed, so this can return null.
	 */
	public static AppConfig getInstance(){
		if (instance == null) {
			try{
				// check if user specific config exists
				Class<?> c = Class.forName(TargetConfig.config_class);
				instance = (AppConfig)c.newInstance();
			}
			catch(Exception e){
				e.printStackTrace();
				// Errors such as a failed static initializer carry the underlying problem as their
				// cause, so the cause is printed as well.
				if (e.getCause() != null)
					e.getCause().printStackTrace();
				Log.e("config", "Target config class not defined");
			}
		}
		return instance;		
	}

	/**
	 * Tries TargetConfig.namespace plus classname first, e.g. "konto." + "login.LoginScreen", then
	 * default_namespace plus classname. Every exception is swallowed, including a class that is
	 * not a Fragment, so the result is null when both attempts fail and callers must handle that.
	 */
	public static Fragment getClassFragment(String classname){
		Fragment f = null;
		// customized namespace
		try{
			Class<?> c = Class.forName(TargetConfig.namespace+classname);
			f = (Fragment)c.newInstance();			
		}catch(Exception e){
			// default namespace
			try{
				Class<?> c = Class.forName(AppConfig.default_namespace+classname);
				f = (Fragment)c.newInstance();		
			}catch(Exception e2){}
		}
		return f;
	}
		
	/**
	 * Uses the same lookup order as getClassFragment, but the fallback prefix is "foodie." rather
	 * than default_namespace. It only resolves the class and does not instantiate it; it returns
	 * null when neither name resolves.
	 */
	public static Class loadDynamicClass(String classname){
		Class c = null;	
		// customized namespace
		try{
			c = Class.forName(TargetConfig.namespace+classname);		
		}catch(Exception e){
			// default namespace
			try{
				c = Class.forName("foodie."+classname);
			}catch(Exception e2){}
		}
		return c;
	}

	public String getAnonymousDomain(){
		return "anonymous."+this.DOMAIN;
	}

	public String[] getOnDeliveryPaymentMethods(){
		return ondelivery_payment_methods;
	}

	public int getOnlinePaymentDays(){
		return onlinePaymentDays;
	}

	public boolean isFunctionEnabled(String function){
		// The null check comes first so that an unset flag gives false instead of failing while
		// unboxing a null Boolean.
		return functions.get(function) != null && functions.get(function) == true;
	}

	public String getServicesImagePath(String size, String name){
		// Reads the image domain from the singleton, not from this object. For example, size "64"
		// and name "bus" give "<imageDomain>/icons/services/64/bus.png".
		String path = AppConfig.getInstance().getImageDomain()+"/icons/services/"+size+"/"+name+".png";
		return path;
	}
	
	/**
	 * The base returns null here and in getHomeScreenItems and getTermsOfUseLinks; subclasses
	 * override them, and callers must treat null as "none configured".
	 */
	public List<String> getSupportedCountries(){
		return null;
	}
	
	public List<String> getHomeScreenItems(){
		return null;
	}

	/**
	 * Returns fallback unless THEME_COLOR is enabled and key is present in appColors. A malformed
	 * color string throws inside the try, so it also ends in fallback.
	 */
	public int getAppColor(String key, int fallback, Context context){
		int color = fallback;
		try{
			if(AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR) && appColors.containsKey(key)){
				color = Color.parseColor(appColors.get(key));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return color;
	}
		
	public Map<Integer, String> getTermsOfUseLinks(String tenantId, String storeChain) {
		return null;
	}
}
