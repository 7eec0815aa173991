/*
 * Collects the fixed event names the app reports to Flurry analytics, grouped by screen or feature
 * under short block comments. Each string is the exact name an event is recorded under, so
 * changing its text, spacing or punctuation starts a separate event rather than renaming the old
 * one. Several values end in ' - ' or ': ' with nothing after the separator. Because they are
 * static final String fields with literal values, they are compile-time constants copied into each
 * class that reads them, so those classes must be recompiled when a value changes.
 */
package foodie.util;

/* Constants for counting and sending events to Flurry */
public class FoodieFlurry {
	/* Login Activity */
	public static final String LOGIN = "Login - Normal login";
	/**
	 * Facebook sign-in is a separate event from LOGIN, so the two login paths are counted apart.
	 */
	public static final String LOGIN_FACEBOOK = "Login - Facebook login";
	/**
	 * Account creation has its own event, distinct from both kinds of login.
	 */
	public static final String LOGIN_CREATE = "Login - Create new account";
	
	/* Navigation Drawer */
	public static final String SWITCHED_TO_DRAWER_LOGIN = "Navigation Drawer - Sign in";
	/**
	 * All drawer events share the text prefix 'Navigation Drawer - ', so searching for that prefix
	 * finds every drawer switch.
	 */
	public static final String SWITCHED_TO_SHOPPINGLIST = "Navigation Drawer - Shopping List";	
	/**
	 * The constant name and the logged text differ here (KONTO versus 'Konto Bonus'), and reports
	 * show the text.
	 */
	public static final String SWITCHED_TO_KONTO = "Navigation Drawer - Konto Bonus";
	public static final String SWITCHED_TO_RECIPES = "Navigation Drawer - Recipes";
	public static final String SWITCHED_TO_PRODUCTS = "Navigation Drawer - Products";
	public static final String SWITCHED_TO_STORES = "Navigation Drawer - Stores";
	public static final String SWITCHED_TO_ORDER_HISTORY = "Navigation Drawer - Order History";
	public static final String SWITCHED_TO_PROFILE = "Navigation Drawer - Profile";
	public static final String SWITCHED_TO_ORDER = "Navigation Drawer - Order";
	/**
	 * Listed with the drawer events, but its text starts with 'Logout - ', so it does not carry
	 * the drawer prefix.
	 */
	public static final String LOGOUT = "Logout - Normal logout";
	
	/* Tabs */
    public static final String SWITCHED_TO_SHOP_FINDER_TAB = "Switched to Shop Finder tab.";
    /**
     * This is a different event from SWITCHED_TO_PROFILE, whose text names the drawer rather than
     * a tab.
     */
    public static final String SWITCHED_TO_PROFILE_TAB = "Switched to Profile tab.";
    public static final String SWITCHED_TO_SHOPPING_LIST_TAB = "Switched to Shopping List tab.";
    public static final String SWITCHED_TO_MENU_TAB = "Switched to Menu tab.";
    public static final String SWITCHED_TO_STORES_TAB = "Switched to Stores tab.";
    public static final String SWITCHED_TO_WALL_TAB = "Switched to Wall tab.";
    public static final String SWITCHED_TO_PRODUCTS_TAB = "Switched to Products tab.";
    
    /* Stores */
    public static final String ADDED_OFFER_ITEM_TO_SHOPPING_LIST = "Added offer item to shopping list.";
    public static final String ADDED_USER_ITEM_TO_SHOPPING_LIST = "Added user item to shopping list.";
    /**
     * The text says 'shop details' and has no trailing separator, unlike STORE_DETAIL and
     * STORE_NAME in the Store block, which end in ' - '.
     */
    public static final String OPENED_STORE_PAGE = "Opened shop details";
    public static final String RATED_STORE = "Rated store";

    /* Products */
	public static final String STORE_OFFER = "Store detail - Product Detail";
	public static final String PRODUCT_DETAIL = "Products - Product Detail";
	public static final String PRODUCT_DETAIL_HOMESHELF = "Products - Product Detail (HomeShelf)";
	public static final String PRODUCT_DETAIL_CATEGORY = "Products - Product Detail (Categories)";
	/**
	 * The constant says SIMILAR, while the recorded text says '(Alternative)' and starts with
	 * 'Product Detail - ' rather than 'Products - '.
	 */
	public static final String PRODUCT_DETAIL_SIMILAR = "Product Detail - Product Detail (Alternative)";
	/**
	 * The parenthesised suffix names the list the detail was opened from, so each source (home
	 * shelf, categories, search, favorites, offers) is counted separately from plain
	 * PRODUCT_DETAIL.
	 */
	public static final String PRODUCT_DETAIL_SEARCH = "Products - Product Detail (Search)";
	public static final String PRODUCT_DETAIL_FAVORITE = "Products - Product Detail (Favorites)";
	public static final String PRODUCT_DETAIL_OFFERS = "Products - Product Detail (Offers)";
	/**
	 * Grid and list switches are a pair of separate events, and RECIPE_LAYOUT_SWITCH_TO_GRID and
	 * RECIPE_LAYOUT_SWITCH_TO_LIST form the same pair for recipes.
	 */
	public static final String PRODUCT_LAYOUT_SWITCH_TO_GRID = "Products - Layout switched to GridView";
	public static final String PRODUCT_LAYOUT_SWITCH_TO_LIST = "Products - Layout switched to ListView";
	public static final String PRODUCT_CATEGORY_OFFERS = "Products - Category Offers Opened";
	public static final String PRODUCT_ADDED = "Products - Product added to cart (+1)";
	public static final String PRODUCT_SUB_CATEGORY = "Products - Sub Category Opened";
	public static final String PRODUCT_FILTER = "Products - filtered by category refine";
	public static final String PRODUCT_FILTER_BRAND = "Products - filtered by brand";
	/**
	 * Ends in ' - ' right after 'location', with no location inside the constant itself.
	 */
	public static final String PRODUCT_DETAIL_MAP = "Product Detail - Indoor map opened with location - ";
	/**
	 * Same form as PRODUCT_DETAIL_MAP: the text stops at 'ean - '.
	 */
	public static final String PRODUCT_DETAIL_EAN = "Product Detail - Product loaded with ean - ";
	public static final String PRODUCT_DETAIL_LIKE = "Product Detail - Product liked";
	public static final String PRODUCT_DETAIL_DISLIKE = "Product Detail - Product disliked";;
	public static final String PRODUCT_DETAIL_FAVORITE_ADD = "Product Detail - Product added to favorites";
	public static final String PRODUCT_DETAIL_FAVORITE_REMOVE = "Product Detail - Product removed from favorites";
	/**
	 * One event covers both a quantity change and a first add, so this name alone cannot tell the
	 * two apart.
	 */
	public static final String PRODUCT_DETAIL_QUANTITY_CHANGED = "Product Detail - Product quantity changed or added";
	public static final String PRODUCT_DETAIL_REMOVED_FROM_CART = "Product Detail - Product removed from cart";
	public static final String PRODUCT_SHARE = "Product Detail - Product shared";
	
	/* Barcode */
	public static final String BARCODE_READER_STARTED = "Barcode reader started";
	public static final String BARCODE_FOUND_PRODUCT = "Barcode reader has found product";
	public static final String BARCODE_PRODUCT_ADDED = "Scanned product added to the cart";
	
	/* Recipes */
    public static final String ADDED_RECIPE_TO_SHOPPING_LIST = "Added recipe to shopping list.";	
	public static final String DID_RECIPE_SEARCH = "Did recipe search.";
	public static final String VIEWED_RECIPE_DETAILS = "Viewed recipe details.";
	public static final String WROTE_RECIPE_COMMENT = "Wrote recipe comment.";
	public static final String VOTED_RECIPE_WITH_THUMB = "Voted recipe with thumb.";
	/**
	 * Thumb votes and foodie-meter votes are separate events, and VOTED_ITEM_WITH_THUMB and
	 * VOTED_ITEM_WITH_FOODIE_METER mirror them for items.
	 */
	public static final String VOTED_RECIPE_WITH_FOODIE_METER = "Voted recipe with foodie meter.";
	public static final String RECIPE_DETAIL = "Recipes - Recipe Detail";
	public static final String RECIPE_DETAIL_LIKE = "Recipe Detail - Recipe liked";
	public static final String RECIPE_DETAIL_DISLIKE = "Recipe Detail - Recipe disliked";
	public static final String RECIPE_DETAIL_FAVORITE_ADD = "Recipe Detail - Recipe added to favorites";
	public static final String RECIPE_DETAIL_FAVORITE_REMOVE = "Recipe Detail - Recipe removed from favorites";
	public static final String RECIPE_DETAIL_CART_ADD = "Recipe Detail - Recipe added to Shopping list";
	public static final String RECIPE_DETAIL_CART_REMOVE = "Recipe Detail - Recipe removed from Shopping list";
	public static final String RECIPE_SHARE = "Recipe Detail - Recipe shared";
	/**
	 * Ends in ' - ' after 'name', the same open form as STORE_NAME and PROFILE_PREF_ADD.
	 */
	public static final String RECIPE_DETAIL_NAME = "Recipe Detail - Recipe loaded with name - ";
	public static final String RECIPE_LAYOUT_SWITCH_TO_GRID = "Recipes - Layout switched to GridView";
	public static final String RECIPE_LAYOUT_SWITCH_TO_LIST = "Recipes - Layout switched to ListView";
	public static final String RECIPE_CATEGORIES = "Recipes - Category selected";
	
	/* Searches */
	public static final String DID_ITEM_SEARCH = "Did item search.";
	public static final String VIEWED_ITEM_DETAILS = "Viewed item details.";
	public static final String WROTE_ITEM_COMMENT = "Wrote item comment.";
	public static final String VOTED_ITEM_WITH_THUMB = "Voted item with thumb.";
	public static final String VOTED_ITEM_WITH_FOODIE_METER = "Voted item with foodie meter.";
	/**
	 * Spelled 'favourite' in both name and text, while the Product Detail and Recipe Detail events
	 * use 'favorites', so the two spellings are different event names.
	 */
	public static final String ADDED_RECIPE_FAVOURITE = "Added recipe favourite.";
	public static final String ADDED_ITEM_FAVOURITE = "Added item favourite.";
	public static final String ADDED_SEARCH_RESULT_ITEM_TO_SHOPPING_LIST = "Added search result item to shopping list.";
	/**
	 * Unlike the entries around it, this text and the next have no trailing period.
	 */
	public static final String ADDED_LIKED_OR_FAVOURITE_ITEM_TO_SHOPPING_LIST = "Added liked or favourite item to shopping list";
	public static final String ADDED_SUGGESTED_ITEM_TO_SHOPPING_LIST = "Added suggested item to shopping list";
	
	/* Shopping Cart */
	public static final String STARTED_DELIVERY_PROCESS = "Started delivery process";
	/**
	 * Removal with the quantity spinner is its own event, separate from removal by swipe in
	 * CART_SWIPE_RL.
	 */
	public static final String CART_PRODUCT_REMOVED = "Shopping List - Product removed with quantity spinner";
	public static final String CART_REFRESH = "Shopping List - Cart Refreshed";
	/**
	 * A left-to-right swipe marks a product bought, and the next constant records the same swipe
	 * when it cancels bought.
	 */
	public static final String CART_SWIPE_LR = "Shopping List - Product Swiped from Left to Right (Bought)";
	public static final String CART_SWIPE_LR_NOTBOUGHT = "Shopping List - Product Swiped from Left to Right (Bought cancelled)";
	public static final String CART_SWIPE_RL = "Shopping List - Product Swiped from Right to Left (Remove)";
	/**
	 * Saved lists have three events: previewed here, fetched in CART_LOAD and loaded in
	 * CART_LOADED.
	 */
	public static final String CART_PREVIEW = "Shopping List - Saved list previewed";
	public static final String CART_LOAD = "Shopping List - Saved lists fetched";
	public static final String CART_LOADED = "Shopping List - Saved list loaded";
	/**
	 * Recorded for the sign-in screen an anonymous user reaches from saving, and CART_LOAD_ANON is
	 * the same for loading.
	 */
	public static final String CART_SAVE_ANON = "Shopping List - sign in screen from anon Save Shopping List";
	public static final String CART_SAVE = "Shopping List - Save list pressed";
	public static final String CART_SAVED = "Shopping List - List Saved";
	public static final String CART_SAVED_REMOVED = "Shopping List - Saved List Removed";
	public static final String CART_PRODUCT_DETAIL = "Shopping List - Product Detail";
	public static final String CART_CLEAR = "Shopping List - Shopping list cleared";
	public static final String CART_LOAD_ANON = "Shopping List - sign in screen from anon Load Shopping List";
	public static final String CART_CLEAR_BOUGHT = "Shopping List - Bought products cleared";
	public static final String CART_STORE = "Shopping List - Store Fragment opened";
	/**
	 * The sort button press is one event, and each of the five orders below has its own.
	 */
	public static final String CART_SORT = "Shopping List - Cart Sort pressed";
	public static final String CART_SORT_DEFAULT = "Shopping List - Cart Sorted (Default)";
	public static final String CART_SORT_BY_PRICE = "Shopping List - Cart Sorted (By price)";
	public static final String CART_SORT_BY_DATE = "Shopping List - Cart Sorted (By date)";
	public static final String CART_SORT_BY_RECIPE = "Shopping List - Cart Sorted (By recipe)";
	public static final String CART_SORT_ALPHABETICAL = "Shopping List - Cart Sorted (Alphabetical)";
	public static final String CART_QUANTITY_CONTROL = "Shopping List - Quantity Control";
	public static final String SHOPPING_LIST_SHOP_MODE_OPENED = "Shopping list shop mode opened";
	
	/* Timings */
	public static final String TIMING_STORE_LOADING = "Timing - Store loading time in milliseconds: ";
	public static final String TIMING_INITIAL_LOADING = "Timing - Initial loading time in milliseconds: ";
	public static final String TIMING_PRODUCTLIST_LOADING = "Timing - Productlist loading time in milliseconds: ";
	public static final String TIMING_SEARCH_RESULT_LOADING = "Timing - Search time in milliseconds: ";
	
	/* Search */
	public static final String SEARCH_NOTHING_FOUND = "Search - No results found for - ";
	public static final String SEARCH_RECIPES = "Search - Searched recipe - ";
	public static final String SEARCH_STORE = "Search - Searched stores";
	public static final String SEARCH_PRODUCTS = "Search - Searched product - ";
	public static final String SEARCH_ADD_CUSTOM_PRODUCT = "Search - a custom item added";
	
	/* Order */
	public static final String ORDER_TERMS = "Order - Terms";
	public static final String ORDER_CHECKOUT = "Order - Checkout";
	/**
	 * Starts with 'FAILS ' instead of 'Order - ', so a search for 'Order - ' still matches it but
	 * one for names starting with 'Order' does not.
	 */
	public static final String ORDER_CHECKOUT_FAILED = "FAILS Order - Checkout";
	public static final String CHECKED_OUT_DELIVERY = "Checked out delivery";
	
	/* Store */
	public static final String STORE_NAME = "Store detail - Store loaded with name - ";
	public static final String STORE_DETAIL = "Store list - Store card opened name - ";
	public static final String STORE_CALLED = "Shop call button pressed";
	public static final String STORE_SHOWED_ON_MAP = "Shop show on map button pressed";
	public static final String STORE_NAVIGATE = "Shop navigate button pressed";
	public static final String STORE_SELECTED = "Store detail - Store selected";
	public static final String STORE_FAVORITE_ADDED = "Store detail - Store added to favorites";
	public static final String STORE_FAVORITE_REMOVED = "Store detail - Store removed from favorites";
	
	/* Profile */
	public static final String PROFILE_PREF_ADD = "Profile - Pref added name - ";
	public static final String PROFILE_PREF_REMOVE = "Profile - Pref removed name - ";
	public static final String PROFILE_ACCOUNT = "Profile - Save account information";
	public static final String PROFILE_ADDRESS = "Profile - Save/modify address";
	/**
	 * Three channels (SMS, mail, email) each have a selected and an unselected event, six in all.
	 */
	public static final String PROFILE_SUBSCRIPTION_SMS_ADD = "Profile - Subscription via SMS has been selected";
	public static final String PROFILE_SUBSCRIPTION_SMS_REMOVE = "Profile - Subscription via SMS has been unselected";
	public static final String PROFILE_SUBSCRIPTION_MAIL_ADD = "Profile - Subscription via mail has been selected";
	public static final String PROFILE_SUBSCRIPTION_MAIL_REMOVE = "Profile - Subscription via mail has been unselected";
	public static final String PROFILE_SUBSCRIPTION_EMAIL_ADD = "Profile - Subscription via email has been selected";
	public static final String PROFILE_SUBSCRIPTION_EMAIL_REMOVE = "Profile - Subscription via email has been unselected";
	
	/* Banners */
	public static final String BANNER_LOGGEDOUT_SHOWED = "Banner Logged out - Showed to customer";
	public static final String BANNER_LOGGEDIN_SHOWED = "Banner Logged in - Showed to customer";
	public static final String BANNER_TAPPED = "Banner  - Tapped";
}
