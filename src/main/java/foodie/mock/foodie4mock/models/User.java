package foodie.mock.foodie4mock.models;

import android.app.Activity;

import foodie.config.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The session's user, anonymous or signed in. Holds the profile that /api/user/profile gives (keys
 * as the profile updates send them), the selected store, the shopping list, the order being
 * edited, favourites loaded on demand, and the listeners told of a store change.
 */
public class User {

	public static interface UserChangeListener {
		public void onStoreChange(StoreItem store);
	}

	/**
	 * Birthdates travel as day.month.year, as ProfileAccountFragment sends them.
	 */
	protected static final String BIRTHDATE_FORMAT = "d.M.yyyy";

	// Profile, filled by parseFromJson and taken over by copy
	protected String uid = null;
	protected String email = null;
	protected String display_name = "";
	protected String first_name = "";
	protected String last_name = "";
	protected String description = "";
	protected Gender gender = null;
	protected Date birthdate = null;
	protected boolean accepts_email = false;
	protected boolean accepts_sms = false;
	protected boolean accepts_newsletter = false;
	protected boolean eula_accepted = false;
	protected String avatar_image = "";
	protected String address = "";
	protected String city = "";
	protected String zip = "";
	protected String phone = "";
	protected String store_guid = "";
	protected String language = null;
	protected String driver_message = "";
	protected String picker_message = "";
	protected String loyalty_card = null;
	protected String household_status = "";
	protected List<UserPreference> preferences = new ArrayList<UserPreference>();

	// Session state
	protected StoreItem selected_store = null;
	protected String selected_store_country = "";
	protected String selected_loaded_store_country = "";
	protected Cart cart = null;
	protected boolean server_updated = false;

	protected boolean editing_order = false;
	protected OrderEditCart order_edit_cart = null;
	protected StoreItem order_edit_store = null;
	protected OrderHistoryItem order_edit_info = null;

	// Favourites stay null until loaded, so a null list means "fetch it"
	protected List<ProductItem> favorite_products = null;
	protected List<RecipeItem> favorite_recipes = null;
	protected List<StoreItem> favorite_stores = null;
	protected List<ProductItem> offered_products = null;

	protected List<UserChangeListener> mListeners = new ArrayList<UserChangeListener>();

	public User() {
	}

	/**
	 * Reads a profile object. Every key is optional; preferences are keyed by their tag, each with
	 * "type" ("prefer" or "avoid"), "value" ("1" when selected), "image_url" and "description".
	 * The loyalty card is the first card_id of "loyalties".
	 */
	public static User parseFromJson(JSONObject profile) {
		User user = new User();

		user.uid = profile.has("uid") ? profile.optString("uid") : null;
		user.email = profile.has("email") ? profile.optString("email") : null;
		user.display_name = profile.optString("display_name", "");
		user.first_name = profile.optString("first_name", "");
		user.last_name = profile.optString("last_name", "");
		user.description = profile.optString("description", "");

		String gender = profile.optString("gender", "");
		if (gender.equals("female")) {
			user.gender = Gender.FEMALE;
		} else if (gender.equals("male")) {
			user.gender = Gender.MALE;
		}

		if (profile.has("birthdate")) {
			try {
				user.birthdate = new SimpleDateFormat(BIRTHDATE_FORMAT, Locale.US).parse(profile.optString("birthdate"));
			} catch (ParseException e) {
				user.birthdate = null;
			}
		}

		user.accepts_email = profile.optBoolean("accepts_email", false);
		user.accepts_sms = profile.optBoolean("accepts_sms", false);
		user.accepts_newsletter = profile.optBoolean("accepts_weekly_newsletter", false);
		user.eula_accepted = profile.optBoolean("eula_accepted", false);
		user.avatar_image = profile.optString("avatar_image", "");
		user.address = profile.optString("address", "");
		user.city = profile.optString("city", "");
		user.zip = profile.optString("zip", "");
		user.phone = profile.optString("phone", "");
		user.store_guid = profile.optString("selected_store_guid", "");
		user.language = profile.has("language") ? profile.optString("language") : null;
		user.driver_message = profile.optString("driver_message", "");
		user.picker_message = profile.optString("collector_message", "");
		user.household_status = profile.optString("household_status", "");

		JSONArray loyalties = profile.optJSONArray("loyalties");
		if (loyalties != null && loyalties.length() > 0) {
			JSONObject loyalty = loyalties.optJSONObject(0);
			if (loyalty != null && loyalty.optJSONObject("loyalty") != null) {
				user.loyalty_card = loyalty.optJSONObject("loyalty").optString("card_id", null);
			}
		}

		JSONObject prefs = profile.optJSONObject("preferences");
		if (prefs != null) {
			Iterator<String> keys = prefs.keys();
			while (keys.hasNext()) {
				String tag = keys.next();
				JSONObject p = prefs.optJSONObject(tag);
				if (p == null) {
					continue;
				}
				PreferenceType type = p.optString("type").equals("avoid") ? PreferenceType.AVOID : PreferenceType.PREFER;
				UserPreference pref = new UserPreference(tag, type);
				pref.setSelected(p.optString("value", "0").equals("1"));
				pref.setImage_url(p.optString("image_url", ""));
				pref.setDescription(p.optString("description", ""));
				user.preferences.add(pref);
			}
		}

		return user;
	}

	/**
	 * Takes over the profile of u (as parseFromJson fills it). Store, cart, order editing,
	 * favourites and listeners stay as they are.
	 */
	public void copy(User u) {
		uid = u.uid;
		email = u.email;
		display_name = u.display_name;
		first_name = u.first_name;
		last_name = u.last_name;
		description = u.description;
		gender = u.gender;
		birthdate = u.birthdate;
		accepts_email = u.accepts_email;
		accepts_sms = u.accepts_sms;
		accepts_newsletter = u.accepts_newsletter;
		eula_accepted = u.eula_accepted;
		avatar_image = u.avatar_image;
		address = u.address;
		city = u.city;
		zip = u.zip;
		phone = u.phone;
		store_guid = u.store_guid;
		language = u.language;
		driver_message = u.driver_message;
		picker_message = u.picker_message;
		loyalty_card = u.loyalty_card;
		household_status = u.household_status;
		preferences = u.preferences;
	}

	/**
	 * Anonymous users are registered under the anonymous domain (see
	 * InitDataLoader.createAnonymousUser); a user whose profile has not come yet counts as one.
	 */
	public boolean isAnonymous() {
		return email == null
				|| email.toLowerCase(Locale.US).endsWith("@" + AppConfig.getInstance().getAnonymousDomain().toLowerCase(Locale.US));
	}

	public void addListener(UserChangeListener listener) {
		for (UserChangeListener old : mListeners) {
			if (old == listener)
				return;
		}
		mListeners.add(listener);
	}

	// Store

	public StoreItem getSelectedStore() {
		return selected_store;
	}

	/**
	 * Selects the store locally; the server is told by the caller (StoreSelectTask). A store
	 * other than the one selected before is announced to the listeners and to the shopping list,
	 * which reloads for it.
	 */
	public void setSelectedStore(StoreItem store, Activity activity) {
		boolean changed = selected_store == null || !selected_store.getGuid().equals(store.getGuid());

		selected_store = store;
		store_guid = store.getGuid();
		selected_store_country = store.getLanguage();

		if (changed) {
			for (UserChangeListener listener : new ArrayList<UserChangeListener>(mListeners)) {
				listener.onStoreChange(store);
			}
			if (cart != null) {
				cart.onStoreChange(store);
			}
		}
	}

	/**
	 * Guid of the selected store: from the profile until a store is selected.
	 */
	public String getStoreGuid() {
		return store_guid;
	}

	public boolean checkStoreSelected(StoreItem store) {
		return store != null && store.getGuid() != null && store.getGuid().equals(store_guid);
	}

	/**
	 * Language code of the selected store's country ("et", "lv", "lt", "en"); "" before any.
	 */
	public String getSelectedStoreCountry() {
		return selected_store_country;
	}

	public void setSelectedStoreCountry(String country) {
		selected_store_country = country;
	}

	public String getSelectedLoadedStoreCountry() {
		return selected_loaded_store_country;
	}

	public void setSelectedLoadedStoreCountry(String country) {
		selected_loaded_store_country = country;
	}

	// Shopping list and order editing

	/**
	 * The cart that product screens add to: the order's cart while an order is edited, else the
	 * shopping list.
	 */
	public Cart getCart() {
		return editing_order ? order_edit_cart : cart;
	}

	public void setCart(Cart cart) {
		this.cart = cart;
	}

	public boolean isEditingOrder() {
		return editing_order;
	}

	public void setEditingOrder(boolean editing_order) {
		this.editing_order = editing_order;
	}

	public OrderEditCart getOrderEditCart() {
		return order_edit_cart;
	}

	public void setOrderEditCart(OrderEditCart order_edit_cart) {
		this.order_edit_cart = order_edit_cart;
	}

	public void setOrderEditStore(StoreItem order_edit_store) {
		this.order_edit_store = order_edit_store;
	}

	/**
	 * The order being edited, as set by setOrderEditInfo.
	 */
	public OrderHistoryItem getOrderInfo() {
		return order_edit_info;
	}

	public void setOrderEditInfo(OrderHistoryItem order) {
		this.order_edit_info = order;
	}

	// Favourites

	public List<ProductItem> getFavoriteProducts() {
		return favorite_products;
	}

	public void setFavoriteProducts(List<ProductItem> products) {
		this.favorite_products = products;
	}

	public boolean hasFavoriteProduct(ProductItem product) {
		return indexOfProduct(favorite_products, product) >= 0;
	}

	/**
	 * Only a loaded list takes the product; an unloaded one is fetched whole later.
	 */
	public void addFavoriteProduct(ProductItem product) {
		if (favorite_products != null && !hasFavoriteProduct(product)) {
			favorite_products.add(product);
		}
	}

	public void removeFavoriteProduct(ProductItem product) {
		int i;
		while ((i = indexOfProduct(favorite_products, product)) >= 0) {
			favorite_products.remove(i);
		}
	}

	// Products are the same favourite when their EANs match
	protected static int indexOfProduct(List<ProductItem> list, ProductItem product) {
		if (list != null && product.getEan() != null) {
			for (int i = 0; i < list.size(); i++) {
				if (product.getEan().equals(list.get(i).getEan())) {
					return i;
				}
			}
		}
		return -1;
	}

	public void setOfferedProducts(List<ProductItem> products) {
		this.offered_products = products;
	}

	public List<RecipeItem> getFavoriteRecipes() {
		return favorite_recipes;
	}

	public void setFavoriteRecipes(List<RecipeItem> recipes) {
		this.favorite_recipes = recipes;
	}

	public boolean hasFavoriteRecipe(RecipeItem recipe) {
		return indexOfRecipe(recipe) >= 0;
	}

	public void addFavoriteRecipe(RecipeItem recipe) {
		if (favorite_recipes != null && !hasFavoriteRecipe(recipe)) {
			favorite_recipes.add(recipe);
		}
	}

	public void removeFavoriteRecipe(RecipeItem recipe) {
		int i;
		while ((i = indexOfRecipe(recipe)) >= 0) {
			favorite_recipes.remove(i);
		}
	}

	protected int indexOfRecipe(RecipeItem recipe) {
		if (favorite_recipes != null && recipe.getGuid() != null) {
			for (int i = 0; i < favorite_recipes.size(); i++) {
				if (recipe.getGuid().equals(favorite_recipes.get(i).getGuid())) {
					return i;
				}
			}
		}
		return -1;
	}

	public void setFavoriteStores(List<StoreItem> stores) {
		this.favorite_stores = stores;
	}

	public boolean checkStoreFavorited(StoreItem store) {
		return indexOfStore(store) >= 0;
	}

	public void addFavoriteStore(StoreItem store) {
		if (favorite_stores == null) {
			favorite_stores = new ArrayList<StoreItem>();
		}
		if (!checkStoreFavorited(store)) {
			favorite_stores.add(store);
		}
	}

	public void removeFavoriteStore(StoreItem store) {
		int i;
		while ((i = indexOfStore(store)) >= 0) {
			favorite_stores.remove(i);
		}
	}

	protected int indexOfStore(StoreItem store) {
		if (favorite_stores != null && store != null && store.getGuid() != null) {
			for (int i = 0; i < favorite_stores.size(); i++) {
				if (store.getGuid().equals(favorite_stores.get(i).getGuid())) {
					return i;
				}
			}
		}
		return -1;
	}

	// Preferences

	/**
	 * The user's preferences of one kind, selected or not.
	 */
	public List<UserPreference> getPreferences(PreferenceType type) {
		List<UserPreference> result = new ArrayList<UserPreference>();
		for (UserPreference pref : preferences) {
			if ((type == PreferenceType.PREFER) ? pref.isPrefer() : pref.isAvoid()) {
				result.add(pref);
			}
		}
		return result;
	}

	/**
	 * The preference with this tag; with selectedOnly, only when the user has selected it.
	 */
	public UserPreference findPreference(String name, boolean selectedOnly) {
		for (UserPreference pref : preferences) {
			if (pref.getName().equals(name) && (!selectedOnly || pref.isSelected())) {
				return pref;
			}
		}
		return null;
	}

	// Profile fields

	public boolean isServerUpdated() {
		return server_updated;
	}

	public void setServerUpdated(boolean server_updated) {
		this.server_updated = server_updated;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * The name shown for the user is the display name.
	 */
	public String getName() {
		return display_name;
	}

	public void setName(String name) {
		this.display_name = name;
	}

	public String getDisplay_name() {
		return display_name;
	}

	public void setDisplay_name(String display_name) {
		this.display_name = display_name;
	}

	public String getFirstName() {
		return first_name;
	}

	public void setFirstName(String first_name) {
		this.first_name = first_name;
	}

	public String getLastName() {
		return last_name;
	}

	public void setLastName(String last_name) {
		this.last_name = last_name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public Date getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

	public boolean isAcceptsEmail() {
		return accepts_email;
	}

	public void setAcceptsEmail(boolean accepts_email) {
		this.accepts_email = accepts_email;
	}

	public void setAccepts_sms(boolean accepts_sms) {
		this.accepts_sms = accepts_sms;
	}

	/**
	 * The weekly newsletter ("accepts_weekly_newsletter").
	 */
	public boolean isAccepts_newsletter() {
		return accepts_newsletter;
	}

	public void setAccepts_newsletter(boolean accepts_newsletter) {
		this.accepts_newsletter = accepts_newsletter;
	}

	public boolean isEulaAccepted() {
		return eula_accepted;
	}

	public void setEulaAccepted(boolean eula_accepted) {
		this.eula_accepted = eula_accepted;
	}

	public void setAvatar_image(String avatar_image) {
		this.avatar_image = avatar_image;
	}

	/**
	 * null when the user has no avatar image.
	 */
	public String getAvatarUrl() {
		if (avatar_image == null || avatar_image.isEmpty()) {
			return null;
		}
		return AppConfig.getInstance().getImageDomain() + "/images/user/" + avatar_image;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * The profile's UI language; null when it has none.
	 */
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getDriverMessage() {
		return driver_message;
	}

	public void setDriverMessage(String driver_message) {
		this.driver_message = driver_message;
	}

	/**
	 * The note to the collector ("collector_message").
	 */
	public String getPickerMessage() {
		return picker_message;
	}

	public void setPickerMessage(String picker_message) {
		this.picker_message = picker_message;
	}

	/**
	 * null when the user has no loyalty card.
	 */
	public String getLoyaltyCard() {
		return loyalty_card;
	}

	public void setLoyaltyCard(String loyalty_card) {
		this.loyalty_card = loyalty_card;
	}

	/**
	 * "active" for a member who has joined the household.
	 */
	public String getHouseholdStatus() {
		return household_status;
	}
}
