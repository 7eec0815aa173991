/*
 * Hosts the app's single navigation drawer and swaps fragments into one content frame, and acts as
 * the hub that fragments call back into for navigation, user state, store display, preferences and
 * order editing. Startup either reuses a User kept across a configuration change or starts an
 * InitDataLoader, whose callbacks build the drawer and store bar and pick the landing page. Drawer
 * clicks go through selectDrawerItem to switchFragment, which clears the back stack for top-level
 * screens; pushFragment stacks detail screens on top, and onBackPressed and the Home button unwind
 * them. A "SESSION_EXPIRED" broadcast receiver ends the session, and two preference files hold the
 * session key, language, country, reservation and version flags.
 */
package foodie.mock.foodie4mock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import fi.foodie.Foodie.R;

import foodie.barcode.ScannerFragment;
import foodie.catalogue.CatalogueFragment;
import foodie.config.AppConfig;
import foodie.config.DefaultStore;
import foodie.core.onboarding.OnBoardingWelcomeFragment;
import foodie.helpdialog.HelpDialogFragment;
import foodie.konto.bonus.BonusPageFragment;
import foodie.mock.foodie4mock.cart.CartFragment;
import foodie.mock.foodie4mock.categories.CategoriesPageFragment;
import foodie.mock.foodie4mock.categories.CategoryPagerAdapter;
import foodie.mock.foodie4mock.categories.CategoryTask;
import foodie.mock.foodie4mock.categories.FavoriteProductsFragment;
import foodie.mock.foodie4mock.categories.ProductsFilterFragment;
import foodie.mock.foodie4mock.checkout.CheckoutMainFragment;
import foodie.mock.foodie4mock.login.ExternalAuthFragment;
import foodie.mock.foodie4mock.login.LoginScreen;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.OrderEditCart;
import foodie.mock.foodie4mock.models.OrderHistoryItem;
import foodie.mock.foodie4mock.models.ProductGroup;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.StoreOwner;
import foodie.mock.foodie4mock.models.Tenant;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.product.NewProductDetailFragment;
import foodie.mock.foodie4mock.product.ProductDetailFragment;
import foodie.mock.foodie4mock.profile.ProfileFragment;
import foodie.mock.foodie4mock.recipes.RecipesPageFragment;
import foodie.mock.foodie4mock.recipes.RecipesPagerAdapter;
import foodie.mock.foodie4mock.store.StoreListener;
import foodie.mock.foodie4mock.store.StoreSelectTask;
import foodie.mock.foodie4mock.store.StoreTask;
import foodie.mock.foodie4mock.stores.StoreListNearestFragment;
import foodie.mock.foodie4mock.stores.StoreListPagerFragment;
import foodie.orderediting.OrderEditFinishDialogFragment;
import foodie.orderediting.OrderEditPagerFragment;
import foodie.orderhistory.OrderDetailsFragment;
import foodie.orderhistory.OrderHistoryPageFragment;
import foodie.orderhistory.OrderHistoryPagerAdapter;
import foodie.settings.SettingsPagerFragment;
import foodie.slots.SlotReservation;
import foodie.slots.SlotsPageFragment;
import foodie.tos.StartupDialogFragment;
import foodie.util.AnalyticsAgent;
import foodie.util.LocationService;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Main activity, contains the drawer and switches out the fragment content.
 */
public class MasterFragmentActivity extends Activity implements
        InitDataLoader.DataListener, User.UserChangeListener {
    /**
     * Map keys that createItem uses for a row's title and caption.
     */
    public final static String ITEM_TITLE = "title";
    public final static String ITEM_CAPTION = "caption";
    private ListView mDrawerList;
    /**
     * Icons for the signed-in and anonymous drawer rows; loaded in setupDrawerMenu and replaced by
     * the sub-customer set in initDrawerAdapter and redrawMenuToSubcustomer.
     */
    private TypedArray mNewDrawerIcons;
    private TypedArray mNewDrawerIconsAnon;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] mDrawerTitles;
    private String[] mDrawerTitlesAnon;
    private CharSequence mTitle;

    /**
     * Pager adapters that child fragments register through the setters below, so other screens can
     * reach them through the activity.
     */
    private CategoryPagerAdapter catPagerAdapter;
    private OrderHistoryPagerAdapter orderHistoryPagerAdapter;
    private RecipesPagerAdapter recipePagerAdapter;
    /**
     * Store bar views at the top of the drawer; they are looked up in setupDrawerMenu, so every
     * store update method relies on that having run first.
     */
    private RelativeLayout storeBar;
    private TextView storeName;
    private TextView openingHours;
    private TextView storechange;
    private ImageView storeLogo;
    private LinearLayout storeLoader;
    
    /**
     * Drawer rows for the top-level-categories mode, filled by populateCategory: index 0 is a back
     * row, index 1 is favorites (level 1) or the parent category (level 2), and children start at
     * index 2. Each Objects list holds the names array, the images array and the child list at
     * indices 0 to 2.
     */
    public String[] categoryNames;
    public String[] subCategoryNames;
    public ArrayList<Object> subCategoryObjects;
    public ArrayList<Object> categoryObjects;
    public Drawable[] productCategoriesImages;
    public Drawable[] productSubCategoriesImages;

    /**
     * selectedCategory is the level-1 category whose children are listed; selectedProductCategory
     * is the one that switchFragment("product_categories") opens.
     */
    public ProductGroup selectedCategory;
    private ProductGroup selectedProductCategory;

    /**
     * Fragment last placed by switchFragment; switchFragment compares its tag with the requested
     * one to avoid rebuilding the same top-level screen.
     */
    Fragment mContent;
    String session_key;
    /**
     * Request code that onActivityResult matches for a scanned barcode.
     */
    final int BARCODE_REQUEST = 1;
    /**
     * Depth of the category drawer: 0 is the main menu, 1 the top categories and 2 the
     * subcategories. goBack decrements it, and setAdapter rebuilds the rows for levels 1 and 2.
     */
    int categoryLevel = 0;
    
    protected Tracker mTracker;
    public AnalyticsAgent agent;
    private LinearLayout mDrawerView;
    /**
     * Request codes that startContactsIntent passes to startActivityForResult and that
     * onActivityResult matches.
     */
    public final int CONTACTS_REQUEST_EMAIL = 837;
    public final int CONTACTS_REQUEST_SMS = 83457;
    public long startTime;
    public boolean startTimeTracker = true;
    /**
     * Drawer row to keep checked; -1 means none, and then onDrawerOpened and setSelectedDrawerItem
     * leave the rows unchecked.
     */
    private int mCurrentSelectedDrawerItem = 0;

    private MasterRowAdapter adapter;
    private boolean isSubCustomer;
    
    /**
     * Build flags set in onCreate from string comparisons. rimi changes the title, the store bar
     * and the first-run dialog; konto enables the sub-customer menu and the EULA check in
     * onResume.
     */
    public boolean prismalt = false;
    public boolean prismalv = false;
    public boolean rimi = false;
    public boolean konto = false;
    public boolean fiBuild = false;
    public boolean noTicksForStores = false;
    public boolean noActionBar = false;
    public boolean onBoarding = false; 
    public boolean iskontoTermsAccepted = false;
    
    /**
     * User that fragments reach through getCurrentUser; null until the loader delivers one, and
     * again after clearUserData or onDestroy.
     */
    protected User mUser = null;
    /**
     * Tag of the last top-level screen requested; popFragment(true) switches back to it, for
     * example to the checkout after a login interrupted "order".
     */
    protected String lastFragmentTag = null;

    int fg_color, bg_color;
    private boolean isNetworkFailed = false;
    /**
     * Set once the first expiry broadcast is handled, so later broadcasts don't stack more
     * dialogs; cleared each time the receiver is registered again.
     */
    private boolean expireReceived = false;
    private ImageMemoryCache image_mem_cache = null;
    protected Animation fadeIn;
    protected Animation fadeOut;
    public SlotReservation reservation = null;
    /**
     * Scratch bundle that switchFragment reuses for each new fragment's arguments.
     */
    private Bundle bundl;
    /**
     * When true, onBackPressed does nothing.
     */
    public boolean blockBackButton = false;
    /**
     * When true, the expiry receiver ignores broadcasts; set while an external-auth code is being
     * handled.
     */
    public boolean ignore401;
    private BroadcastReceiver sessionExpireReceiver;
    public List<Tenant> tenantList = null;
    protected InitDataLoader mLoader;
    /**
     * Startup dialog currently shown; refreshStoreDialog checks its type to refresh its list.
     */
    DialogFragment tos = null;
    List<StoreItem> collectionStores = null;
    String onboardingAddress = null;

    /**
     * Builds a row map under ITEM_TITLE and ITEM_CAPTION; both values are stored as given, null
     * included.
     */
    public Map<String, ?> createItem(String title, String caption) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_CAPTION, caption);
        return item;
    }
    
    /**
     * Replaces any earlier receiver so that only one listens for "SESSION_EXPIRED", and re-arms
     * the dialog by clearing expireReceived. It is called from onCreate, onRestart, setSessionKey
     * and setReservationInfo.
     */
    private void registerSessionExpireHandler()
    {
    	expireReceived = false;
        if (sessionExpireReceiver != null) {
        	try {
        		// Unregistering a receiver that is no longer registered throws, so the failure is
        		// printed and ignored.
        		unregisterReceiver(sessionExpireReceiver);
        	} catch (Exception e) { e.printStackTrace(); }
        }
    	sessionExpireReceiver = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	        // Only the first broadcast after arming shows the dialog; expireReceived is set
    	        // even when no dialog was shown because one was already up.
    	        if (!ignore401) {
    	        	if (!expireReceived) {
    	            	new AlertDialog.Builder(context)
    	        		.setTitle(R.string.session_expired)
    	        		.setOnKeyListener(new DialogInterface.OnKeyListener() {
    	        	        @Override
    	        	        public boolean onKey(DialogInterface dialog, int keyCode,
    	        	                KeyEvent event) {

    	        	            // Consuming every key, Back included, keeps the dialog up until
    	        	            // Close is pressed, since the dialog is also not cancelable.
    	        	            return true;
    	        	        }
    	        	    })
    	        		.setCancelable(false)
    	        		.setMessage(R.string.session_expired_msg)
    	        		.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
    	        			public void onClick(DialogInterface dialog, int whichButton) {
    	        				// Close empties the back stack, drops user data and the cache,
    	        				// wipes all of "Foodie Preferences" (including the keys
    	        				// clearUserData kept), and finishes the activity.
    	        				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    	        		        clearUserData();
    	        		        SharedPreferences prefs = getPreferences();
    	        		        SharedPreferences.Editor edit = prefs.edit();
    	        				edit.clear();
    	        				edit.commit();
    	        		        finish();
    	        			}})
    	        		.show();
    	        	}
    	        	expireReceived = true;
    	        }
    	    }
    	};
    	// The receiver is registered on the activity, so onDestroy unregisters it; onRestart and
    	// setSessionKey replace it with a fresh one.
    	registerReceiver(sessionExpireReceiver, new IntentFilter("SESSION_EXPIRED"));
    }

    /**
     * Resolves the app language and applies it to the resources. On first run the device language,
     * or the configured fallback, is stored under "language"; the stored value is then read back,
     * with "en" if it is missing. Locale.setDefault and updateConfiguration make later string
     * lookups use that language, and the drawer adapter is rebuilt so its titles follow.
     */
    public void loadLanguage() {
    	String lang;
    	if (getPreferences().getString("language", null) == null) {
        	lang = getDeviceLanguageWithFallback();
        	getPreferences().edit().putString("language", lang).commit();
        } 

    	lang = getPreferences().getString("language", "en");

		Locale locale = new Locale(lang);

		if (Locale.getDefault().equals(locale)) {
		}

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;

		// The fresh Configuration carries only the locale; this also runs from
		// onConfigurationChanged.
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		initDrawerAdapter();
    }

    /**
     * Detects the user's country through Util and stores it under "country" only when it appears
     * in AppConfig's supported list. With no list nothing is stored, and any exception is
     * swallowed so startup continues.
     */
    public void loadCountry() {
    	try {
    		String country = getPreferences().getString("country", null);

    		{
    			country = Util.getUserCountry(this);
    			AppConfig cfg = AppConfig.getInstance();
    			List<String> supportedCountries = cfg.getSupportedCountries();
    			if (supportedCountries != null) {
	    			boolean supported = false;
	        		for (int i = 0; i < supportedCountries.size(); i++) {
	        			// contentEquals on a null country throws, and the outer catch absorbs it.
	        			if (country.contentEquals(supportedCountries.get(i))) {
	        				supported = true;
	        			}
	        		}
	        		if (supported) {
		        		getPreferences().edit().putString("country", country).commit();
	        		}
    			}
    		}
    	} catch (Exception e) {
    		
    	}
    }
    
    /**
     * Startup order matters here. Locale, country and theme are applied before the layout is
     * inflated, and the build flags are set before super.onCreate and setContentView. The expiry
     * receiver is registered before the loader starts. The drawer is then built from a retained
     * user, or the loader is started, and an external-auth redirect, if present, is routed to
     * ExternalAuthFragment last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("debug-sok","Master onCreate");

		// Expiry dialogs are allowed by default; the external-auth branch below turns them off.
		ignore401 = false;
        startTime = System.currentTimeMillis();
        
        // Language and country are applied before setContentView, so the inflated layout and the
        // drawer titles use the chosen locale.
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.LANGUAGE_CHANGE))
        	loadLanguage();
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.COUNTRY_CHANGE))
        	loadCountry();

        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR))
        {	
        	// Reuses the stored "primary_color" string so the action bar is tinted before store
        	// data arrives; parseColor throws on a malformed value.
        	if (getAppPreferences().contains("primary_color")) {
        		updateActionBarWithPreviousColor(getAppPreferences().getString("primary_color", null));
        	}
        }
        initAnalyticsAgent();
        isSubCustomer = getPreferences().getBoolean("isSub", false);
        
        initFadeAnimations();
        
        // The build name is the literal "ee_release", so of the comparisons below only the
        // ee_release ones match: konto ends true, while prismalv, prismalt, rimi and fiBuild stay
        // false.
        if("ee_release".contentEquals("prismalv_development") || "ee_release".contentEquals("prismalv_release"))
        	prismalv = true;
        
        if("ee_release".contentEquals("prismalt_development") || "ee_release".contentEquals("prismalt_release"))
        	prismalt = true;
        
        if("ee_release".contentEquals("rimi_development") || "ee_release".contentEquals("rimi_release"))
        {
        	rimi = true;
        	getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.rimi_red)));
        	Log.d("MasterFragment:: onCreate ", "onCreate :: setTitle");
        	setTitle("");
        	
        }
        updateActionBar();
        if("ee_release".contentEquals("ee_development") || "ee_release".contentEquals("ee_release"))
        	konto = true;
        else
        	konto = false;
        
        if ("ee_release".contentEquals("fi_development") || "ee_release".contentEquals("fi_release"))
            fiBuild = true;
        else
            fiBuild = false;
        
    	// A User returned from onRetainNonConfigurationInstance means a configuration change
    	// recreated the activity, so the loader can be skipped.
    	mUser = (User)getLastNonConfigurationInstance();
    	
        // An empty bundle is passed, so the framework has no saved state to restore fragments
        // from; the loader or setupDrawerMenu rebuilds the content instead.
        super.onCreate(new Bundle());
        
        // isXLargeScreen always returns false, so every device is locked to portrait.
        if (!isXLargeScreen(getApplicationContext()))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        instantiateImageCache();
        setContentView(R.layout.activity_master_fragment);
        mTitle = getTitle();
        if (AppConfig.getInstance().isDevelopment()) {
        	findViewById(R.id.drawer_development).setVisibility(View.VISIBLE);
        }
        registerSessionExpireHandler();
        // Without a retained user, the loader fetches the session and the user and calls back into
        // onSessionAvailable, onReady or onNetworkFailed. With a retained user, the drawer is
        // built at once.
        if (mUser == null)
        {
        	initLoader(this);
        } 
        else 
        { 
        	setupDrawerMenu(new Bundle());
        }
        	
    	Uri data = getIntent().getData();
    	// Handles a browser redirect that carries a "code" query parameter. It is skipped when the
    	// activity is relaunched from recents, because that replays the same intent.
    	if (data != null && data.isHierarchical() && (getIntent().getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
    		// intent came from external auth
    		String code = data.getQueryParameter("code");
    		if (code != null) {
    			// The auth exchange can get 401 responses before a session exists, so the expiry
    			// dialog is suppressed while ExternalAuthFragment runs.
    			ignore401 = true;
				Fragment f = new ExternalAuthFragment();
				Bundle b = new Bundle();
				b.putString("code", code);
				f.setArguments(b);
				FragmentManager fragmentManager = getFragmentManager();
				// The back stack is emptied first so the auth fragment is its only entry.
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				pushFragment(f, "");
				setTitle("");

				// clear the intent so it is not handled again later
				getIntent().replaceExtras(new Bundle());
				getIntent().setAction("");
				getIntent().setData(null);
				getIntent().setFlags(0);
    		}
    	}
    }

    /**
     * Takes the application's default tracker, then resolves the AnalyticsAgent class by name
     * through AppConfig and calls its (Tracker, Context) constructor by reflection, so the
     * concrete type depends on what AppConfig loads. If loading or construction throws, the trace
     * is printed and agent keeps its previous value.
     */
    private void initAnalyticsAgent () {
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("MainActivity");
        
  //dynamic initialization
        Class dynamicClass = AppConfig.loadDynamicClass("util.AnalyticsAgent");
        Class[] cArg = new Class[2];
        cArg[0] = Tracker.class;
        cArg[1] = Context.class;
        try {
       		agent = (AnalyticsAgent)dynamicClass.getDeclaredConstructor(cArg).newInstance(mTracker, this);
		} catch (Exception e) {
			e.printStackTrace();
		} 

    }
    
    /**
     * Returns a store from the loaded DefaultStore only when no "defaultstore" preference exists
     * and REGION_DEFAULT_STORE is enabled; otherwise it returns null. The name flag is passed
     * straight to DefaultStore.getDefaultStore.
     */
    public String getDefaultStore(boolean name) {
    	String defaultStoreGuid = null;
    	
    	if (getPreferences().getString("defaultstore", null) == null)
    	{
	    	if (AppConfig.getInstance().isFunctionEnabled(AppConfig.REGION_DEFAULT_STORE)) {
	    		Class dynamicClass = AppConfig.loadDynamicClass("config.DefaultStore");
	    		try {
	    			DefaultStore defaultStore = (DefaultStore)dynamicClass.newInstance();
	    			String country = getPreferences().getString("country", null);
	    			// The build literal is not a rimi name, so the second operand is true and the
	    			// lookup runs even when the country is null.
	    			if (country != null || !"ee_release".contentEquals("rimi_development") && !"ee_release".contentEquals("rimi_release")) { 
	    				defaultStoreGuid = defaultStore.getDefaultStore(country, name);
	    			}
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
    	}
    	return defaultStoreGuid;
    }
    
    /**
     * Each call creates and starts a fresh InitDataLoader that replaces mLoader, with the given
     * listener receiving its callbacks.
     */
    private void initLoader(InitDataLoader.DataListener listener)
    {
    	mLoader = new InitDataLoader(this);
    	mLoader.addListener(listener);
    	mLoader.start();
    }
    
    /**
     * Loader callback for when a session exists. It stores the key, which also re-arms the expiry
     * receiver, takes the cached user, hides the progress bar, builds the drawer and shows the
     * landing page. setupDrawerMenu needs mUser set first.
     */
    public void onSessionAvailable(String session_key, User cached_user) {
    	setSessionKey(session_key);
    	mUser = cached_user;
        findViewById(R.id.progressbar).setVisibility(View.GONE);

        setupDrawerMenu(null);
        processLandingPage();
    }

    /**
     * Later callback with the fresh user, which replaces the cached one and rebuilds the drawer.
     */
    public void onReady(User user) {
        syncNewUser(user);
    }

    /**
     * Without network, the shopping list (drawer row 1) is shown, and the failure is remembered so
     * that onRestart retries loading.
     */
    public void onNetworkFailed() {
        findViewById(R.id.progressbar).setVisibility(View.GONE);
        isNetworkFailed = true;
    	setupDrawerMenu(new Bundle());
        switchFragment("cart");
        setSelectedDrawerItem(1, true);
    }
    
    public boolean isNetworkFailed()
    {
    	return isNetworkFailed;
    }

    public boolean isSubCustomer() {
        return isSubCustomer;
    }

    /**
     * Persists the flag under "isSub" before updating the field, so onCreate reads the same value
     * after a restart.
     */
    public void setSubCustomer(boolean subCustomer) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("isSub", subCustomer);
        edit.commit();
        isSubCustomer = subCustomer;
    }
    
    /**
     * Both getters delegate to the loader, so they need initLoader to have run; mLoader stays null
     * when onCreate used a retained user.
     */
    public StoreItem getCachedUserStore()
    {
    	return mLoader.getCachedUserStore();
    }

    public Cart getCachedCart() 
    {
    	return mLoader.getCachedCart();
    }
    
    public InitDataLoader getDataLoader()
    {
    	return mLoader;
    }
    
    // Sync new user to the activity and setup the drawer
    public void syncNewUser(User user) {
        mUser = user;
        // Registers this activity as the user's change listener before the drawer is rebuilt from
        // that user.
        mUser.addListener(this);
        setupDrawerMenu(null);
    }
    
    /**
     * Shows the progress bar if the layout has one and restarts loading; with a null listener,
     * this activity handles the callbacks.
     */
    public void refreshUserData(InitDataLoader.DataListener listener)
    {
        View progressbar = findViewById(R.id.progressbar);
        
        if (progressbar != null)
        	progressbar.setVisibility(View.VISIBLE);
    	initLoader((listener != null)?listener:this);
    }
    
    /**
     * Keeps the User across configuration changes; onCreate picks it up with
     * getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	return mUser;
    }
    
    /**
     * "Foodie Preferences" holds session and user keys, and clearPreferences wipes most of them on
     * logout. "FoodieApp" holds app values such as "primary_color", which logout leaves alone.
     */
    public SharedPreferences getPreferences() {
        return getSharedPreferences("Foodie Preferences", Context.MODE_PRIVATE);
    }
    
    public SharedPreferences getAppPreferences() {
        return getSharedPreferences("FoodieApp", Context.MODE_PRIVATE);
    }
    
    /**
     * Returns an empty string when no session key is stored.
     */
    public String getSessionKey() {
        return getPreferences().getString("session_key", "");
    }

    /**
     * Re-registering the expiry receiver here re-arms the dialog for the new session.
     */
    public void setSessionKey(String session_key) {
    	registerSessionExpireHandler();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        
        edit.putString("session_key", session_key);
        edit.commit();
    }
    
    /**
     * "token" returns the stored reservation token, and any other value returns the stored price;
     * either is "" when missing.
     */
    public String getReservationInfo(String value) {
        SharedPreferences prefs = getPreferences();
        return ("token".equals(value))?prefs.getString("reservation", ""):prefs.getString("reservation_price", "");
    }
    
    public DateFormat getDateFormat() {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
		return dateFormat;
    }
    
    /**
     * Null values remove the keys, and setReservation relies on this to clear a reservation.
     */
    public void setReservationInfo(String token, String price) {
    	registerSessionExpireHandler();
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        
        edit.putString("reservation", token);
        edit.putString("reservation_price", price);
        edit.commit();
    }

    
    /**
     * Picks drawer titles and icons by user state. A null or anonymous user gets the anonymous
     * set, a signed-in konto sub-customer gets the sub-customer arrays, and everyone else gets the
     * full set. The row layout follows TOP_LEVEL_CATEGORIES. The adapter is only built here;
     * callers attach it to mDrawerList. Exceptions are swallowed, which leaves the previous
     * adapter in place.
     */
    public void initDrawerAdapter ()
    {
    	try
    	{
	    	Resources res = getResources();
	    	
	    	if (mUser == null || mUser.isAnonymous()) {
	    		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.TOP_LEVEL_CATEGORIES)) {
	            	adapter = new MasterRowAdapter(this, R.layout.drawer_row_v2, mDrawerTitlesAnon, mNewDrawerIconsAnon);
		        } else {
		            adapter = new MasterRowAdapter(this, R.layout.drawer_row, mDrawerTitlesAnon, mNewDrawerIconsAnon);
		        }
	        	adapter.notifyDataSetChanged();
	    	} else {
		        if (konto && isSubCustomer()) {
		        	mNewDrawerIcons = res.obtainTypedArray(R.array.drawer_icons_subcustomer);
		        	mDrawerTitles = res.getStringArray(R.array.drawer_titles_subcustomer);
		        } else {
		        	mDrawerTitles = res.getStringArray(R.array.drawer_titles);
		        }
		        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.TOP_LEVEL_CATEGORIES)) {
		        	adapter = new MasterRowAdapter(this, R.layout.drawer_row_v2, mDrawerTitles, mNewDrawerIcons);
		        } else {
			        adapter = new MasterRowAdapter(this, R.layout.drawer_row, mDrawerTitles, mNewDrawerIcons);
		        }
		        adapter.notifyDataSetChanged();
	    	}
        } catch (Exception e) {
    		
    	}
    }
    
    /**
     * Looks up the drawer and store-bar views, fills the store bar from the user's selected store,
     * attaches the drawer adapter and click handling, and creates the toggle that drives the Home
     * icon. mUser must not be null, because the selected store is read unconditionally; the bundle
     * argument is not read.
     */
    public void setupDrawerMenu (Bundle savedInstanceState)
    {
        // Set the adapter for the list view
        // Initialize the items in the drawer
        Resources res = getResources();
        mNewDrawerIcons = res.obtainTypedArray(R.array.drawer_icons);
        mNewDrawerIconsAnon = res.obtainTypedArray(R.array.drawer_icons_anon);
        mDrawerView = (LinearLayout) findViewById(R.id.drawerview);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setSelector(R.drawable.list_activated_background);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerTitles = res.getStringArray(R.array.drawer_titles);
        mDrawerTitlesAnon = res.getStringArray(R.array.drawer_titles_anon);        
        
        storeBar = (RelativeLayout)findViewById(R.id.storebar);
        storeName = (TextView)findViewById(R.id.storename);
        openingHours = (TextView)findViewById(R.id.openinghours);
        storechange = (TextView)findViewById(R.id.storechangetext);
        storeLogo = (ImageView)findViewById(R.id.storelogo);
        storeLoader = (LinearLayout)findViewById(R.id.store_progressbar);
        
        StoreItem store = mUser.getSelectedStore(); 
        
        bg_color = res.getColor(R.color.white_transparent);
        fg_color = res.getColor(R.color.black);

        // && binds tighter than ||, so a missing store always shows the loader, while an empty
        // chain name shows it only outside rimi builds. A rimi store with an empty chain name
        // therefore goes to updateRimiStoreBar.
        if (store == null || store.getFormattedChainName().isEmpty() && !rimi) {
        	showStoreLoader(true);
        	checkForCorrectStore(store);
        } else {
            if (rimi) {
                updateRimiStoreBar(store);
            } else {
                showStoreLoader(false);

                updateStoreColors(store);
                updateStoreName(store);
                updateStoreLogo(store);
                updateStoreOpeningTimes(store);
            }
        }

        if (mUser != null && ("ee_release".contentEquals("prismalv_development") || "ee_release".contentEquals("prismalv_release"))) {
	        String country = getPreferences().getString("language", "en");
	        mUser.setSelectedStoreCountry(country);
        }
        
        initDrawerAdapter();
        
        mDrawerList.setAdapter(adapter);


        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        
        // Re-checks the remembered row, because a newly attached adapter starts with no row
        // checked.
        setSelectedDrawerItem(mCurrentSelectedDrawerItem, true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);


        // Open and close drawer listener
        mDrawerToggle = new ActionBarDrawerToggle(
        		this,    /* host Activity */
                mDrawerLayout,          /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
            	// Reapplies the check each time the drawer opens, because adapter refreshes can
            	// clear it; -1 leaves the rows unchecked.
            	if (mCurrentSelectedDrawerItem >= 0) {
	            	mDrawerList.setItemChecked(mCurrentSelectedDrawerItem, true);
	            }
                adapter.notifyDataSetChanged();
            }
        };

        // syncState aligns the drawer icon with the drawer's current state before the toggle
        // starts receiving drawer events.
        mDrawerToggle.syncState();
        mDrawerLayout.setDrawerListener(mDrawerToggle);

			// Handle click on the store bar (for changing store)
    	storeBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	// Collapse all menu items and then switch to store fragment
            	for (int i = 0; i < mDrawerList.getChildCount (); i++) {
            		mDrawerList.setItemChecked (i, false);
            	}
            	
            	agent.logEvent("Navigation Drawer - Stores");
                switchFragment("stores");
                setTitle(getResources().getString(R.string.stores));
                // -1 records that no drawer row is current, because the store list is reached from
                // the store bar rather than from a row.
                mCurrentSelectedDrawerItem = -1;
                mDrawerLayout.closeDrawer(mDrawerView);
            }
        });
    }

    /**
     * Reverse-geocodes the last network-provider location to a country name and maps three names
     * to codes ("latvia" to "lv", "estonia" to "et", "lithuania" to "lt"), ignoring case. Returns
     * "" when there is no location, no address or an I/O failure, or for any other country.
     */
    public String checkForCountryTrigger(){
        String countryName = "";
    	LocationManager service = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Location loc = service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        if(loc != null){
	        try {
	            List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
	            if (addresses.size() > 0) {
	            	countryName = addresses.get(0).getCountryName();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
        }
        
        String countryIndex = "";
        if(countryName.equalsIgnoreCase("latvia")){
        	countryIndex = "lv";
        } else if(countryName.equalsIgnoreCase("estonia")){
    		countryIndex = "et";
        } else if(countryName.equalsIgnoreCase("lithuania")){
    		countryIndex = "lt"; 
    	}
        return countryIndex;
    }
    
    /**
     * For a signed-in user whose loaded store country differs from the selected one, records the
     * selected country as loaded and raises the "restarts" counter, which never passes 1: 0
     * becomes 1, and a stored 1 stays 1. The store argument is not read.
     */
    private void checkForCorrectStore(StoreItem store) 
    {
    	//store preferences check
		if (!mUser.isAnonymous()) {
        	if (!mUser.getSelectedLoadedStoreCountry().equals(mUser.getSelectedStoreCountry())) {
        		mUser.setSelectedLoadedStoreCountry(mUser.getSelectedStoreCountry());
	        	
	        	SharedPreferences pref = getPreferences();
	        	int counter = pref.getInt("restarts", 0);
	        	if (counter < 1) {
	        		SharedPreferences.Editor edit = pref.edit();
	       			counter++;
	        		edit.putInt("restarts", counter);
	        		edit.commit();
	    		}
         	}
        }
        
    }

    /**
     * Swaps the drawer between the sub-customer and full menus, persists the choice through
     * setSubCustomer, then restarts the activity. The rows set here therefore show only until the
     * new instance builds its own from the stored flag.
     */
    public void redrawMenuToSubcustomer (boolean flag){
        Resources res = getResources();

        if(flag){
            mNewDrawerIcons = res.obtainTypedArray(R.array.drawer_icons_subcustomer);
            mDrawerTitles = res.getStringArray(R.array.drawer_titles_subcustomer);
            setSubCustomer(true);
        }
        else{
            mNewDrawerIcons = res.obtainTypedArray(R.array.drawer_icons);
            mDrawerTitles = res.getStringArray(R.array.drawer_titles);
            setSubCustomer(false);
        }

        adapter.updateContents(mDrawerTitles, mNewDrawerIcons);
        adapter.notifyDataSetChanged();
        mDrawerList.setAdapter(adapter);

        restart();
    }


    /**
     * Locked-closed stops the drawer from being swiped open; defaultBack unlocks it unless an
     * order is being edited.
     */
    public void lockDrawer(boolean lock)
    {
        if (lock) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }
    
    /**
     * Passes the clicked row's title, as the adapter returns it, and the row position to
     * selectDrawerItem.
     */
    private class DrawerItemClickListener implements
            android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            view.setSelected(true);
            view.setActivated(true);
            selectDrawerItem(adapter.getItem(position), position);
        }

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.master, menu);
        return super.onCreateOptionsMenu(menu);

    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);

    }
    
    /**
     * With at most one back-stack entry, Home opens or closes the drawer. Deeper in the stack,
     * pushFragment has turned the drawer icon into an up arrow, so Home acts as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
    	FragmentManager fragmentManager = getFragmentManager();
    	if (fragmentManager.getBackStackEntryCount() <= 1)
    	{
	        if (mDrawerToggle.onOptionsItemSelected(item)) {
	            return ret;
	        }
    	} else {
    		if (item.getItemId() == android.R.id.home) {
    			onBackPressed();
    			return ret;
    		}
    	}
        // Handle action buttons
        ret = super.onOptionsItemSelected(item);
        return ret;
    }
    
    public void showShoppingList() {
        switchFragment("cart");
    }
    
    /**
     * Relaunches with the same intent; finish comes first so the old instance closes while the new
     * one starts.
     */
    public void restart() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
    
    /**
     * Logs the user out locally: keeps only selected preferences, deletes the loader's file cache
     * and stored objects, stops the cart's network monitor and drops the user.
     */
    public void clearUserData()
    {
        clearPreferences();
        clearCache();
        Util.clearAllObjects(this);
        if (mUser != null && mUser.getCart() != null)
            mUser.getCart().stopNetworkMonitor();
        mUser = null;
    }
    
    /**
     * Wipes "Foodie Preferences" but restores the first-run flag, logout flag, language, country,
     * restart counter and this version's "seen" flag, so a logout neither replays onboarding nor
     * repeats the changelog. "4.0.0" is the version key when the package lookup fails. A language
     * or country that was missing stays absent.
     */
    private void clearPreferences()
    {
        SharedPreferences prefs = getPreferences();
        Boolean first = prefs.getBoolean("first_time_use", true);
        boolean logoutFlag = prefs.getBoolean("logout_flag", true);
        String language = prefs.getString("language", null);
        String country = prefs.getString("country", null);
        int restartCounter = prefs.getInt("restarts", 0);
        String version = "4.0.0";
        
        try {
        	version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	
        }
        boolean version_seen = prefs.getBoolean(version, false);
        
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.putBoolean(version, version_seen);
        if (language != null) edit.putString("language", language);
        if (country != null) edit.putString("country", country);
        edit.putBoolean("first_time_use", first);
        edit.putInt("restarts", restartCounter);
        edit.putBoolean("logout_flag", logoutFlag);
        
        edit.commit();
    }
    
    /**
     * A failure to clear is logged and otherwise ignored, so logout continues.
     */
    private void clearCache()
    {
    	try {
	    	FileCache fc = new FileCache(this, InitDataLoader.CACHE_NAMESPACE);
	    	fc.clear();
		} catch (Exception e) { 
			Log.e("cache", "clearing cache fails");
		}
    }

    /**
     * Negative positions are ignored. With open false, the rows are unchecked and no row is
     * remembered; with open true, the row is checked and remembered for onDrawerOpened.
     */
    public void setSelectedDrawerItem(int position, boolean open) {
        // Set selected drawer item
    	if (position >= 0) {
	        if (!open) {
	            mCurrentSelectedDrawerItem = -1;
	            for (int i = 0; i < mDrawerList.getChildCount(); i++) {
	                mDrawerList.setItemChecked(i, false);
	            }
	        } else {
	            mCurrentSelectedDrawerItem = position;
	            mDrawerList.setItemChecked(mCurrentSelectedDrawerItem, true);
	        }
    	}
    }
    
    /**
     * Maps a drawer title to an action by comparing it with localized strings, so the titles must
     * match the resources exactly. The checks are separate ifs rather than a chain, so one title
     * can trigger several branches. Most paths go on to set the title and close the drawer; only
     * the category, back and external-login paths return early.
     */
    public void selectDrawerItem(String drawerItem, int position) {
        // Switch to fragment depending on drawer item chosen
        if(drawerItem.contentEquals(getResources().getString(R.string.sign_out))){
            // Sign-out wipes user data and restarts the activity; the checks below still run on
            // this instance.
            clearUserData();
            if(!rimi){
            	setSelectedDrawerItem(0, false);
            	agent.logEvent("Logout - Normal logout");
            }
            else{
                setSelectedDrawerItem(0, false);
            }
            restart();
        }

        // If user goes to order screen from main menu, set active fragment to groceries instead
        if (drawerItem.contentEquals(getResources().getString(R.string.order))) {
            // In category mode, the order row switches the drawer to the top categories instead of
            // opening checkout. Otherwise an empty cart is redirected: drawerItem becomes the
            // groceries title, the cart is shown here, and the groceries branch below then runs as
            // well, ending on "products".
            if (AppConfig.getInstance().isFunctionEnabled(AppConfig.TOP_LEVEL_CATEGORIES)) {
                categoryLevel = 1;
                setAdapter(categoryLevel);
                Toast.makeText(this, R.string.add_products, Toast.LENGTH_LONG).show();
                return;
            } else {
            	if (mUser.getCart().getTotalItems() == 0) {
            		drawerItem = getResources().getString(R.string.groceries);
                    position = 0;
                    switchFragment("cart");
                    Toast.makeText(this, R.string.add_products, Toast.LENGTH_LONG).show();
            	}
            }
        }

        if (drawerItem.contentEquals(getResources().getString(R.string.login))){
            // External auth opens the provider URL in the browser with NO_HISTORY and finishes;
            // the redirect back starts onCreate with the code.
            if (AppConfig.getInstance().isFunctionEnabled(AppConfig.EXTERNAL_AUTH)) {
            	mDrawerLayout.closeDrawer(mDrawerView);
            	
    			String url = AppConfig.getInstance().getExternalAuthUrl();

    			Log.e("debug", "auth url:"+url);
    			
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.setData(Uri.parse(url));
				startActivity(i);
				finish();
    			return;
    		}
            // A fragment supplied by AppConfig.getClassFragment takes precedence over the default
            // login screen.
            Fragment fragment = AppConfig.getClassFragment("login.LoginScreen");
    		if (fragment == null) fragment = new LoginScreen();
            pushFragment(fragment, LoginScreen.TAG);
            agent.logEvent("Navigation Drawer - Sign in");
        }
        
        if(drawerItem.contentEquals(getResources().getString(R.string.order))) {
        	agent.logEvent("Navigation Drawer - Order");
            switchFragment("order");
        }
        
        if(drawerItem.contentEquals(getResources().getString(R.string.order_history))) {
        	agent.logEvent("Navigation Drawer - Order History");
            switchFragment("orderhistory");
        }
        
        if(drawerItem.contentEquals(getResources().getString(R.string.recipes))) {
        	agent.logEvent("Navigation Drawer - Recipes");
            switchFragment("recipes");
        }

        if (drawerItem.contentEquals(getResources().getString(R.string.back)) ||
                drawerItem.contentEquals(getResources().getString(R.string.back_to_main_menu))) {
            goBack();
            return;
        }

        if (drawerItem.contentEquals(getResources().getString(R.string.groceries))) {
            if (AppConfig.getInstance().isFunctionEnabled(AppConfig.TOP_LEVEL_CATEGORIES)) {
                categoryLevel = 1;
                setAdapter(categoryLevel);
                return;
            } else {
                agent.logEvent("Navigation Drawer - Products");
                switchFragment("products");
            }
        }

        if(drawerItem.contentEquals(getResources().getString(R.string.profile))){
        	agent.logEvent("Navigation Drawer - Profile");
            switchFragment("profile");
        }

        if(drawerItem.contentEquals(getResources().getString(R.string.shopping_list))){
        	agent.logEvent("Navigation Drawer - Shopping List");
            switchFragment("cart");
        }

        if(drawerItem.contentEquals(getResources().getString(R.string.pdf))){
            switchFragment("pdf");
        }

        // The login row is not kept checked, because login is pushed above the current screen
        // rather than replacing it.
        if(!drawerItem.contentEquals(getResources().getString(R.string.login))){
            setSelectedDrawerItem(position, true);
        }
      
        if (drawerItem.contentEquals(getResources().getString(R.string.kontobonus)) ||
            drawerItem.contentEquals(getResources().getString(R.string.bonus))){
    		agent.logEvent("Navigation Drawer - Konto Bonus");
    		switchFragment("bonus_page");
        }

        if (drawerItem.contentEquals(getResources().getString(R.string.delivery_slots)))
        	switchFragment("delivery_slots");
        
        if (drawerItem.contentEquals(getResources().getString(R.string.order_history)))
        	switchFragment("orderhistory");
        
        if (drawerItem.contentEquals(getResources().getString(R.string.home)))
        	switchFragment("home");
        
        if (drawerItem.contentEquals(getResources().getString(R.string.settings)))
        	switchFragment("settings");
        
        if (drawerItem.contentEquals(getResources().getString(R.string.favorites)))
        	switchFragment("favorites");

        // Category rows. At level 1, a category title loads its children. At level 2, row 1
        // repeats the parent's name, which is also in categoryNames, so clicking it opens that
        // parent's product list. The offset of 2 skips the back and header rows: row 3 at level 1
        // loads topList index 1.
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.TOP_LEVEL_CATEGORIES)) {
            if (!drawerItem.contentEquals(getResources().getString(R.string.favorites)))
            {
                if (Arrays.asList(categoryNames).contains(drawerItem)) {
                    if (categoryLevel != 2) {
                        categoryLevel = 2;
                        loadSubcat(position - 2);
                        return;
                    } else {
                        selectedProductCategory = selectedCategory;
                        switchFragment("product_categories");
                        setTitle(drawerItem);
                        mDrawerLayout.closeDrawer(mDrawerView);
                        return;
                    }
                }

                // A subcategory row at position p opens child p-2 of the loaded parent.
                if (subCategoryNames != null)
                {
                    if (Arrays.asList(subCategoryNames).contains(drawerItem)) {
                        ArrayList<ProductGroup> topList = (ArrayList<ProductGroup>) subCategoryObjects.get(2);
                        selectedProductCategory = topList.get(position - 2);
                        switchFragment("product_categories");
                    }
                }
            }
        }

        // Set the title and close drawer
        setTitle(drawerItem);
        mDrawerLayout.closeDrawer(mDrawerView);
        
    }

    /**
     * Moves the category drawer up one level: level 1 returns to the main menu for the user's
     * state, and level 2 returns to the top categories. The level counter then drops by one.
     */
    private void goBack() {
        selectedCategory = null;

        if (categoryLevel == 1) {

            if (getCurrentUser().isAnonymous()) {
                adapter = new MasterRowAdapter(this, R.layout.drawer_row_v2, mDrawerTitlesAnon, mNewDrawerIconsAnon);
            } else {
                adapter = new MasterRowAdapter(this, R.layout.drawer_row_v2, mDrawerTitles, mNewDrawerIcons);
            }
        }

        if(categoryLevel == 2){
            adapter = new MasterRowAdapter(this, R.layout.drawer_row_v2, categoryNames, productCategoriesImages);
        }

        categoryLevel--;

        adapter.notifyDataSetChanged();
        mDrawerList.setAdapter(adapter);
    }

    /**
     * Requests the children of the chosen top category from "/api/entry/category_children"; the
     * caller has already removed the row offset. With no children, the level steps back and the
     * category's products open directly. Otherwise populateCategory fills the level-2 arrays and
     * the drawer shows them. A failure to create or run the task is only printed.
     */
    private void loadSubcat(int position){
        Bundle params = new Bundle();
        params.putString("entry_type", "PT,KT");

        ArrayList<ProductGroup> topList = (ArrayList<ProductGroup>) categoryObjects.get(2);
        params.putString("category_id",  topList.get(position).getId());
        selectedCategory = topList.get(position);
        CategoryTask.CategoryListener listener = new CategoryTask.CategoryListener() {
            @Override
            public void onQueryStart(boolean start) {

            }

            @Override
            public void onQueryComplete(boolean success, ProductGroup category, boolean topCategory) {

            	selectedProductCategory = selectedCategory;
                if (category.getChildren().size() < 1) {

                    // categoryLevel was set to 2 before the request, so decrementing it matches
                    // the level-1 list that is still on screen.
                    categoryLevel--;
                    switchFragment("product_categories");
                    mDrawerLayout.closeDrawer(mDrawerView);
                } else {
                    populateCategory(category, categoryLevel);
                    setAdapter(categoryLevel);
                }
            }
        };

        try {
            CategoryTask catTask = new CategoryTask(this, "/api/entry/category_children", params, listener, true);
            catTask.execute();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only levels 1 and 2 build a new adapter; any other level refreshes and reattaches the
     * current one.
     */
    protected void setAdapter(int level) {
        if (level == 1) {
            adapter = new MasterRowAdapter(this, R.layout.drawer_row_v2, categoryNames, productCategoriesImages);
        }

        if (level == 2) {
            adapter = new MasterRowAdapter(this, R.layout.drawer_row_v2, subCategoryNames, productSubCategoriesImages);
        }

        adapter.notifyDataSetChanged();
        mDrawerList.setAdapter(adapter);
    }
    
    /**
     * The title view is found through the platform's "action_bar_title" id and may be absent,
     * hence the null check. rimi builds hide the text and show a logo, and while an order is being
     * edited the order-editing title replaces the requested one.
     */
    @Override
    public void setTitle(CharSequence title) {
        // Mutate action bar title color to white.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView menuTitle = (TextView) findViewById(titleId);

        if (menuTitle != null) menuTitle.setTextColor(Color.WHITE);

        if (rimi) {
        	getActionBar().setDisplayShowTitleEnabled(false);
        	getActionBar().setIcon(R.drawable.rimi_bar_logo);
        } else if (mUser != null && mUser.isEditingOrder()) {
            title = getResources().getString(R.string.order_editing);
        }
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    /**
     * Restores the bar icon: the rimi logo, or otherwise the app icon unless HIDE_ICON is enabled.
     */
    public void resetTitleIcon() {
        if (rimi) {
            getActionBar().setIcon(R.drawable.rimi_bar_logo);
        } else {
            if (!AppConfig.getInstance().isFunctionEnabled(AppConfig.HIDE_ICON)) {
                getActionBar().setIcon(R.drawable.app_icon);
            }
        }
    }

    /**
     * Shows a top-level screen by tag. A request for the current content's tag is ignored, except
     * "home" and "product_categories", which always reload. The new fragment goes into mContent,
     * the back stack is cleared and the fragment becomes its single entry, so Back from it asks to
     * quit. An unknown tag reuses the previous mContent.
     */
    public void switchFragment(String tag) {
    	if (mContent == null || mContent.getTag() == null ||
    		!mContent.getTag().equals(tag) || tag.equals("home") || tag.equals("product_categories"))
    	{
    		FragmentManager fragmentManager = getFragmentManager();
        	FragmentTransaction transaction = fragmentManager.beginTransaction();
        	Fragment fragment = null;
        	
    		if(fragment == null)
    		{
    	    	if (tag.equals("products")) {
                    // A fragment supplied by AppConfig comes first; if it is missing or its lookup
                    // throws, the default fragment is used.
                    try {
                        fragment = AppConfig.getClassFragment("categories.CategoriesPageFragmentSub");
                    } catch (Exception e) {
                    	fragment = null;
                    }

                    if(fragment == null){
        		    	fragment = new CategoriesPageFragment();
                    }

                    bundl = new Bundle();
    		    	bundl.putString("entry_type", "PT,KT");
    		    	bundl.putInt("category_id", 0);
    		    	bundl.putString("name", getResources().getString(R.string.groceries));
    		    	fragment.setArguments(bundl);
    		    	mContent = fragment;
    			} else if (tag.equals("KT")) {
    				fragment = new CategoriesPageFragment();
    		    	bundl = new Bundle();
    		    	bundl.putString("entry_type", "PT,KT");
    		    	bundl.putInt("category_id", 0);
    		    	bundl.putString("name", getResources().getString(R.string.household_items));
    		    	fragment.setArguments(bundl);
    		    	mContent = fragment;
    			} else if (tag.equals("stores")) {
    				fragment = new StoreListPagerFragment();
    				mContent = fragment;
    			} else if (tag.equals("recipes")) {
                    fragment = new RecipesPageFragment();
                    mContent = fragment;
                } else if (tag.contentEquals("cart")){
                    fragment = AppConfig.getClassFragment("cart.CartFragment");

                    if(fragment == null){
                        fragment = new CartFragment();
                    }

                    mContent = fragment;
                } else if (tag.contentEquals("pdf")) {
                    fragment = AppConfig.getClassFragment("catalogue.CatalogueFragment");
                    if(fragment == null){
                        fragment = new CatalogueFragment();
                    }
                    mContent = fragment;
                } else if (tag.equals("profile")) {
                	fragment = new ProfileFragment();
    				mContent = fragment;
    			} else if (tag.equals("bonus_page")) {
                    fragment = new BonusPageFragment();
                    mContent = fragment;
                } else if (tag.equals("delivery_slots")) {
                    fragment = new SlotsPageFragment();
                    mContent = fragment;
                } else if (tag.equals("favorites")) {
                    fragment = new FavoriteProductsFragment();
                    ((BaseFoodieFragment)fragment).useActionBar(false);
                    bundl = new Bundle();
                    bundl.putString("entry_type", "PT,KT");
                    bundl.putString("name", getResources().getString(R.string.favorites));
                    fragment.setArguments(bundl);
                    mContent = fragment;
                } else if (tag.equals("orderhistory")) {
                	fragment = new OrderHistoryPageFragment();
                	// Anonymous users are sent to login. The real target is kept in
                	// lastFragmentTag so that popFragment(true) can open it after login, and
                	// mContent keeps the previous screen.
                	if (mUser.isAnonymous()) {
                		lastFragmentTag = tag;
                		tag = LoginScreen.TAG;
                	} else {
                		mContent = fragment;
                	}
    			} else if (tag.equals("home")) {
    				fragment = AppConfig.getClassFragment("home.HomeFragment");
    				mContent = fragment;
    			} else if (tag.equals("order")) {
                	fragment = new CheckoutMainFragment();
                    // Checkout uses its own tag, so the anonymous branch stores
                    // CheckoutMainFragment.TAG as the target.
                    tag = CheckoutMainFragment.TAG;
                	if (mUser.isAnonymous()) {
                		lastFragmentTag = tag;
                		tag = LoginScreen.TAG;
                	} else {
                		mContent = fragment;
                	}
    			} else if (tag.equals("settings")) {
                    fragment = new SettingsPagerFragment();
                    mContent = fragment;
                } else if (tag.equals("product_categories")) {
                    fragment = new ProductsFilterFragment();
                    bundl = new Bundle();
                    // Needs selectedProductCategory to have been set by the category drawer; its
                    // id is passed as a string here, unlike the int 0 used for "products".
                    bundl.putString("category_id", selectedProductCategory.getId());
                    fragment.setArguments(bundl);
                    mContent = fragment;
                }
    		}
    		
    		// The landing placeholder is hidden once any real screen is shown.
    		findViewById(R.id.landingpage).setVisibility(View.GONE);
    		
    		if(!tag.equals("login")){
    			try
                {
    				// Clearing the stack before adding makes each drawer screen a root. Committing
    				// after the activity has saved its state throws IllegalStateException, which
    				// is logged and leaves the old screen in place.
    				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    				lastFragmentTag = tag;
    				transaction.replace(R.id.content_frame, mContent, tag).addToBackStack(null).commit();
                }
                catch(IllegalStateException e)
                {
                	Log.d("error", "Caught NullPointerException for the IllegalStateException");
                }
    		} else {
                fragment = AppConfig.getClassFragment("login.LoginScreen");

                if(fragment == null){
                    fragment = new LoginScreen();
                }

    			transaction.replace(R.id.content_frame, fragment, tag).addToBackStack(null).commit();
    		}

    		// Top-level screens show the drawer icon again, undoing pushFragment's up arrow, and
    		// the keyboard is hidden with focus cleared.
    		mDrawerToggle.setDrawerIndicatorEnabled(true);
    		
    		hideSoftInput(true);
    	}
    }
    
    /**
     * Chooses the first screen after loading: home if HOME_SCREEN_ENABLED, otherwise products,
     * with drawer row 0 checked. mContent is cleared so that switchFragment does not skip a
     * matching tag. At most one startup dialog follows: the ToS (rimi) or help on first use, the
     * changelog once per app version, or the store list after a country change. An onboarding
     * welcome is then pushed for anonymous users when ON_BOARDING is on.
     */
    public void processLandingPage()
    {
        if (mDrawerToggle != null) mDrawerToggle.setDrawerIndicatorEnabled(true);
        mContent = null;
        
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.HOME_SCREEN_ENABLED))
        {
            mDrawerList.setItemChecked(0, true);
            switchFragment("home");
            setTitle(R.string.home);
            
        } else {
    		mDrawerList.setItemChecked(0, true);
   			switchFragment("products");
    	}
        
        // Check if first time user, if so display the help dialog, if not, display changelog
        String version = "4.0.0";
        try {
        	version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	
        }
        
        // "first_time_use" is read but not cleared here.
        if (getPreferences().getBoolean("first_time_use", true)) {
        	if (rimi) {
        		showTos();
        	} else {
        		showHelpDialog();
        	}
        } else {
        	if (!getPreferences().getBoolean(version, false)) {
        		showChangeLogDialog();
        	} else {
        		if (getPreferences().getBoolean("country_changed", false)) {
        			getPreferences().edit().putBoolean("country_changed", false).commit();
        	        tos = (DialogFragment)AppConfig.getClassFragment("tos.StartupDialogStoreFragment");
        	        tos.show(getFragmentManager(), "startup_storelist");
        		}
        	}
        }
        // The version key is written after the checks, so the changelog shows once per version:
        // the first launch of a new version reads false, shows the dialog and stores true. apply
        // writes in the background.
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean(version, true);
        edit.apply();

        // Needs mUser, because isAnonymous is called without a null check.
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.ON_BOARDING) && mUser.isAnonymous()) {
            Fragment f = new OnBoardingWelcomeFragment();
            pushFragment(f, OnBoardingWelcomeFragment.TAG);
        }
    }
    
    /**
     * Stacks a detail screen over the current one with its own back-stack entry. The drawer icon
     * becomes an up arrow so that Home triggers Back, and the keyboard is hidden while focus is
     * kept.
     */
    public void pushFragment(Fragment fragment, String tag)
    {    	
    	FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction tx = fragmentManager.beginTransaction();
        tx.replace(R.id.content_frame, fragment, tag).addToBackStack(null).commit();
        if (mDrawerToggle != null) mDrawerToggle.setDrawerIndicatorEnabled(false);
		hideSoftInput(false);

    }

    /**
     * Pops the top entry synchronously, so the count check below sees the result. With
     * showLastFragment and a remembered tag, the content is rebuilt from lastFragmentTag, for
     * example the checkout after a login; mContent is cleared first so switchFragment does not
     * skip that tag. At one entry or fewer, the drawer icon returns.
     */
    public void popFragment(boolean showLastFragment)
    {    	
    	FragmentManager fragmentManager = getFragmentManager();
        try
        {
        	fragmentManager.popBackStackImmediate();
        }
        catch(NullPointerException e)
        {
        	Log.d("error", "Catched NullPointerException for the popBackStackImmediate()");
        }
        if (lastFragmentTag != null && showLastFragment) {
        	mContent = null;
        	switchFragment(lastFragmentTag);
        }
        
        if (fragmentManager.getBackStackEntryCount() <= 1 && mDrawerToggle != null) mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    /**
     * Same login routing as the drawer's login row, except that the browser intent keeps its
     * history entry; otherwise the login fragment is pushed under the tag "login".
     */
    public void openLoginView(){
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.EXTERNAL_AUTH)) {

            String url = AppConfig.getInstance().getExternalAuthUrl();

            Log.e("debug", "auth url:"+url);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            finish();
            return;
        }

        Fragment f =AppConfig.getClassFragment("login.LoginScreen");

        if(f == null){
            f = new LoginScreen();
        }

        pushFragment(f, "login");
    }

    /**
     * True only when a fragment with this tag exists and is attached to the activity.
     */
    public boolean isFragmentAlive(String tag)
    {
    	FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentByTag(tag);
        return (f != null && f.isAdded());
    }
    
    /**
     * The dialog can't be cancelled, and finishOrderEditing starts right after show, with
     * saveChanges passed in the dialog's arguments.
     */
    public void finishOrderEditMode(boolean saveChanges) {
    	OrderEditFinishDialogFragment dialog = new OrderEditFinishDialogFragment();
    	
    	Bundle args = new Bundle();
    	args.putBoolean("saveChanges", saveChanges);
    	dialog.setArguments(args);
    	dialog.show(getFragmentManager(), "order_edit_finish_dialog");
    	dialog.setCancelable(false);
    	dialog.finishOrderEditing(this);
    }
    
    /**
     * Re-selects the store saved under "saved_store_guid", caches the response in the loader's
     * store file and shows a toast with the outcome. A task that fails to start gives the error
     * toast and a logged trace.
     */
    public void changeStoreBack() {
    	String savedStoreGuid = getPreferences().getString("saved_store_guid", null);
		try {
			final MasterFragmentActivity activity = this;
	   		ActionApiTask task = new StoreSelectTask(this, savedStoreGuid, new ActionApiListener() {
				
						public void onQueryStart(boolean start) {}
						
						public void onComplete(boolean success) {
							if (success)
								Toast.makeText(activity, getText(R.string.store_selected), Toast.LENGTH_LONG).show();
							else
								Toast.makeText(activity, getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
						}
					});
			task.setCacheFile(InitDataLoader.STORE_CACHE_FILE, InitDataLoader.CACHE_NAMESPACE);
			task.execute();
		} catch (Exception e) {
			Toast.makeText(this, getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
			Log.e("store", Log.getStackTraceString(e));
		}
    }
    
    /**
     * Shared back step: restores the category drawer for the current level, shows the action bar
     * unless noActionBar is set, unlocks the drawer unless an order is being edited, and then pops
     * through Activity.onBackPressed.
     */
    public void defaultBack()
    {
    	if (AppConfig.getInstance().isFunctionEnabled(AppConfig.TOP_LEVEL_CATEGORIES))
    		setAdapter(categoryLevel);
    	if (!noActionBar)
    		getActionBar().show();
    	if (mUser == null || !mUser.isEditingOrder())
    		lockDrawer(false);
    	super.onBackPressed();
    }
    
    /**
     * Back is blocked entirely by blockBackButton, and during onboarding it asks to quit. While an
     * order is edited with exactly three back-stack entries, it checks the edited cart and asks
     * whether to save, discard or stay. At one entry or none it asks to quit; otherwise it goes
     * back one level.
     */
    @Override
    public void onBackPressed() {
		if (!blockBackButton) {
			if (onBoarding) {
		        new AlertDialog.Builder(this)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setMessage(R.string.confirm_quit)
		        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                finish();
		            }
		        })
		        .setNegativeButton(R.string.confirm_no, null)
		        .show();
			} else {
	        	invalidateOptionsMenu();
	        	FragmentManager fragmentManager = getFragmentManager();
	        	
				if (getCurrentUser()!= null && getCurrentUser().isEditingOrder() && fragmentManager.getBackStackEntryCount() == 3)
	    		{
					// Any product outside the selection, not orderable, or not deliverable on a
					// delivery order stops Back with a toast. Delivery type 1 counts as
					// non-delivery, so deliverability is not checked for it.
					for (int i = 0; i < getCurrentUser().getOrderEditCart().getProductList().size(); i++)
					{
						boolean delivery = true;
						if (getCurrentUser().getOrderInfo().getDeliveryType() == 1)
							delivery = false;
						if (!getCurrentUser().getOrderEditCart().getProductList().get(i).isInSelection())
						{
				    		Toast.makeText(this, R.string.order_contains_not_ordeable, Toast.LENGTH_SHORT).show();
				    		return;
				    	} else if (!getCurrentUser().getOrderEditCart().getProductList().get(i).isOrderable())
						{
				    		Toast.makeText(this, R.string.order_contains_not_ordeable, Toast.LENGTH_SHORT).show();
				    		return;
				    	} else if (delivery && !getCurrentUser().getOrderEditCart().getProductList().get(i).isDeliverable())
						{
				    		Toast.makeText(this, R.string.order_contains_not_deliverable, Toast.LENGTH_SHORT).show();
				    		return;
				    	}
					}
					
		    		Resources res = getResources();
					String message = res.getString(R.string.order_save_changes);
					// An empty edited cart asks whether to cancel the order instead of saving it.
					if (getCurrentUser().getOrderEditCart().getProductList().size() == 0)
						message = res.getString(R.string.empty_order_cancel);
					
			        new AlertDialog.Builder(this)
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setMessage(message)
			        .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
				        	// OK and Discard both end editing and go back; Cancel keeps the user
				        	// on the editor.
				        	finishOrderEditMode(true);
				        	defaultBack();
				        	invalidateOptionsMenu();
			            }
			        })
			        .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            }
			        })
			        .setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick(DialogInterface dialog, int which) {
			        		finishOrderEditMode(false);
				        	defaultBack();
				        	invalidateOptionsMenu();
			        	}
			        	})
			        .show();
		        	invalidateOptionsMenu();
		        	return;
				}
		        else if (fragmentManager.getBackStackEntryCount() <= 1)
		        {
		        	new AlertDialog.Builder(this)
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setMessage(R.string.confirm_quit)
			        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	finish();
			            }
			        })
			        .setNegativeButton(R.string.confirm_no, null)
			        .show();
		        } else {
			        defaultBack();
			    	
			        // remove back arrows from titlebar
			        if (fragmentManager.getBackStackEntryCount() <= 1 && mDrawerToggle != null) {
			        	mDrawerToggle.setDrawerIndicatorEnabled(true);
			        	// Back at the root, the remaining screen's tag becomes the target for
			        	// later popFragment(true) calls.
			        	lastFragmentTag = mContent.getTag();
			        }
		        }
				hideSoftInput(false);
			}
        }
    }
    
    public User getCurrentUser()
    {
    	return mUser;
    }
    
    public void setUser(User user)
    {
    	mUser = user;
    }
    
    public String getLastFragmentTag()
    {
    	return lastFragmentTag;
    }
    
    /**
     * For konto builds, a signed-in user who hasn't accepted the EULA and isn't in the middle of
     * logging in is signed out through the drawer's sign-out path, which also restarts the
     * activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (konto) {
        	if (mUser != null && !mUser.isAnonymous())
	        {
	        	if (!mUser.isEulaAccepted() && !getPreferences().getBoolean("login_process", false))
	        	{
	        		getPreferences().edit().putBoolean("login_process", false).commit();
	        		selectDrawerItem(getResources().getString(R.string.sign_out), 7);
	        		return;
	        	}
	        }
        }
	}
    
    /**
     * On return from a stopped state: retries loading after a network failure, re-creates the
     * expiry receiver, and resumes the location updates that onStop paused.
     */
    @Override
    public void onRestart() {
    	super.onRestart();
        	
    	if (isNetworkFailed)
    	{
    		refreshUserData(this);
    	}
        try
        {
        	// The expiry receiver is dropped here and registered again below.
        	unregisterReceiver(sessionExpireReceiver);
        	sessionExpireReceiver = null;
        }
        catch(Exception e)
        {
        	
        }
        registerSessionExpireHandler();
        
        LocationService ls = LocationService.getInstance(this);
        if (ls != null && ls.isTracking())
        {
        	ls.startListener();
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    /**
     * Stops the network monitors of both carts, then drops the expiry receiver and the user; each
     * step tolerates a part that is already gone.
     */
    @Override
    public void onDestroy() {
    	if (mUser != null)
    	{
	    	Cart cart = mUser.getCart();
		
			if (cart != null)
				cart.stopNetworkMonitor();
    	}
		
        try
        {
        	unregisterReceiver(sessionExpireReceiver);
        }
        catch(Exception e)
        {
        }
        try {
        if (mUser != null && mUser.getOrderEditCart() != null)
        	mUser.getOrderEditCart().stopNetworkMonitor();
        } catch (Exception e) {}
		mUser = null;
        super.onDestroy();
    }
	
	/**
	 * Always false, so the portrait lock in onCreate always applies and the fragment rebuild in
	 * onConfigurationChanged never runs.
	 */
	public static boolean isXLargeScreen(Context context) {
	    return false;
	}
	  
	/**
	 * Reapplies the stored language, because a configuration change resets the resource locale.
	 * The large-screen branch would recreate the current fragment with its old arguments and tag.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	   loadLanguage();
	   if (isXLargeScreen(getApplicationContext()))
	   {
		   FragmentManager fm = getFragmentManager();
		   Fragment f = fm.findFragmentById(R.id.content_frame);
		   FragmentTransaction ft = fm.beginTransaction();
		   Fragment new_f = f;
		   String tag = f.getTag();
		   fm.popBackStack();
		   try {
			   new_f = (Fragment) f.getClass().newInstance();
			   new_f.setArguments(f.getArguments());
		   } catch (Exception e) {
			   
		   }
		   ft.replace(R.id.content_frame, new_f, tag);
		   ft.addToBackStack(null);
		   ft.commit();
		   mContent = new_f;
	   }
	   
	}
	
	/**
	 * Hides the keyboard of the focused view, if there is one; clearFocus is true for top-level
	 * switches and false for pushes.
	 */
	public void hideSoftInput(boolean clearFocus)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			if (clearFocus) focus.clearFocus();
		}
	}
	
    /**
     * Fragments register their pager adapters here; each getter returns whatever was last
     * registered.
     */
    public void setCategoryPagerAdapter(CategoryPagerAdapter catPagerAdapter)
    {
		this.catPagerAdapter = catPagerAdapter; 
    }
    
    public void setOrderHistoryPagerAdapter(OrderHistoryPagerAdapter orderAdapter)
    {
		this.orderHistoryPagerAdapter = orderAdapter;
    }
    
    public OrderHistoryPagerAdapter getOrderHistoryPagerAdapter()
    {
    	return orderHistoryPagerAdapter;
    }

    public CategoryPagerAdapter getCategoryPagerAdapter()
    {
    	return catPagerAdapter;
    }

    public void setRecipePagerAdapter(RecipesPagerAdapter recPagerAdapter)
    {
    	recipePagerAdapter = recPagerAdapter;
    }
    
    public RecipesPagerAdapter getRecipePagerAdapter()
    {
    	return recipePagerAdapter;
    }
    
	/**
	 * Loader callbacks. A ready cart or store redraws the drawer and reapplies the checked row; a
	 * store change goes to the rimi bar on rimi builds and to the full store update otherwise.
	 */
	@Override
	public void onCartReady(Cart cart) { 
		mDrawerList.invalidate();
        setSelectedDrawerItem(mCurrentSelectedDrawerItem, true);
	}

    @Override
    public void onStoreReady( StoreItem store ) { 
    	updateStoreInfo(store);
        setSelectedDrawerItem(mCurrentSelectedDrawerItem, true);
    }

@Override
    public void onStoreChange( StoreItem store ) {
	    if (!rimi)
	        updateStoreInfo( store );
        if ( rimi ) {
            updateRimiStoreBar( store ); 
        }
        setSelectedDrawerItem( mCurrentSelectedDrawerItem, true );
    }
    
    /**
     * Looks up "<chain>_brand_color" and "<chain>_fore_color" from the selected store's formatted
     * chain name; the argument is not read. Chain "abc", for example, gives "abc_brand_color". A
     * missing name yields id 0 and getColor throws, so "_brand_color" and "_fore_color" are tried
     * next, and finally white and black. AppConfig's primary and secondary colors are then applied
     * with these as defaults.
     */
    private void updateStoreColors(StoreItem store) {
    	StoreItem selectedStore = mUser.getSelectedStore();
    	String bg_id = selectedStore.getFormattedChainName() + "_brand_color";
    	String fg_id = selectedStore.getFormattedChainName() + "_fore_color";
    	Resources res = getResources();
    	try {
    		bg_color = res.getColor(res.getIdentifier(bg_id, "color", getPackageName()));
    		fg_color = res.getColor(res.getIdentifier(fg_id, "color", getPackageName()));
    	} catch (Exception e) {
        	try {
        		bg_color = res.getColor(res.getIdentifier("_brand_color", "color", getPackageName()));
        		fg_color = res.getColor(res.getIdentifier("_fore_color", "color", getPackageName()));
    		} catch (Exception e1) {
        		bg_color = res.getColor(R.color.white);
        		fg_color = res.getColor(R.color.black);
    		}
    	}
		storeBar.setBackgroundColor(AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, bg_color, this));
		storeName.setTextColor(AppConfig.getInstance().getAppColor(AppConfig.SECONDARY_COLOR, fg_color, this));
		openingHours.setTextColor(AppConfig.getInstance().getAppColor(AppConfig.SECONDARY_COLOR, fg_color, this));
    }
    
    /**
     * Shows the opening time for day offset 0; any failure leaves the field blank.
     */
    private void updateStoreOpeningTimes(StoreItem store) {
        try {
        	openingHours.setText(store.getDisplayableOpeningTime(0, this));
        } catch (Exception e) {
        	openingHours.setText("");
        }
    }
    
    private void updateStoreName(StoreItem store) {
    	storeName.setText(store.getName());
    }

    /**
     * Picks the drawable named "chain_" plus the lowercased chain name; when none exists the
     * identifier is 0 and that is passed to the ImageView.
     */
    @SuppressLint("DefaultLocale")
    private void updateStoreLogo(StoreItem store) {
		String logo = "chain_"+getCurrentUser().getSelectedStore().getFormattedChainName().toLowerCase();
    	int logoDrawable = getResources().getIdentifier(logo, "drawable", getPackageName());

    	storeLogo.setImageResource(logoDrawable);
    }

    private void showStoreLoader(boolean show) {
    	storeLoader.setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * Full store bar refresh; the loader reloads the custom config first, so the colors and the
     * action bar read the settings for the new store.
     */
    private void updateStoreInfo(StoreItem store) {
        mLoader.loadCustomConfig();
    	showStoreLoader(false);
    	updateStoreColors(store);
        updateStoreName(store);
        updateStoreLogo(store);
        updateStoreOpeningTimes(store);
        updateActionBar();
    }
    
    /**
     * With THEME_COLOR, hides the icon, turns the title white and paints the bar in the primary
     * color (0 if unset); failures are ignored.
     */
    public void updateActionBar() {
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR)) {
	        try {
		        getActionBar().setIcon(android.R.color.transparent);
		        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		        TextView abTitle = (TextView)findViewById(titleId);
		        if (abTitle != null) abTitle.setTextColor(getResources().getColor(R.color.white));
		        getActionBar().setBackgroundDrawable(new ColorDrawable(AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, 0, this)));
	        } catch (Exception e){
            }
        }
    }

    public void updateActionBarWithPreviousColor(String color){
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
    }
    
    /**
     * rimi store bar: black text on a transparent bar with the name and opening time, and no logo
     * or brand colors.
     */
    private void updateRimiStoreBar(StoreItem store)
    {
    	showStoreLoader(false);
        storeName.setTextColor(getResources().getColor(R.color.black));
        openingHours.setTextColor(getResources().getColor(R.color.black));
        storeBar.setBackgroundColor(getResources().getColor(R.color.transparent));
    	storeName.setText(store.getName());
        try {
        	openingHours.setText(store.getDisplayableOpeningTime(0, this));
        } catch (Exception e) {
        	openingHours.setText("");
        }
    }
    
    /**
     * Sizes the image cache to a quarter of the VM heap limit in KB: a 256 MB limit is 262144 KB,
     * which gives 65536. The cast to int happens after dividing by 1024, so large limits fit.
     */
    public void instantiateImageCache()
    {
    	int max_memory = (int)(Runtime.getRuntime().maxMemory()/1024);
    	int cache_size = max_memory / 4;
    	image_mem_cache = new ImageMemoryCache(cache_size);
    }
    
    public ImageMemoryCache getImageMemoryCache()
    {
    	return image_mem_cache;
    }
    
    /**
     * Shows the tutorial unless SKIP_TUTORIAL is enabled, preferring a fragment supplied by
     * AppConfig.
     */
    public void showHelpDialog() {
    	if (!AppConfig.getInstance().isFunctionEnabled(AppConfig.SKIP_TUTORIAL))
    	{
    		Fragment help = AppConfig.getClassFragment("help.HelpDialogFragment");
    		if (help == null) help = new HelpDialogFragment();
	    	((DialogFragment)help).show(getFragmentManager(), "help_dialog");
    	}
    }
    
    /**
     * Keeps the dialog in tos so that refreshStoreDialog can refresh it later.
     */
    public void showTos() {
    	tos = (DialogFragment)AppConfig.getClassFragment("tos.StartupDialogFragment");
    	tos.show(getFragmentManager(), "tos_dialog");
    }
    
    /**
     * Offers the store page for the configured package name: the market URI first and, if starting
     * it throws, the web page instead.
     */
    public void showChangeLogDialog() {
    	String version = "1.0.0";
        try {
        	version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	
        }
		String title = (getResources().getString(R.string.changelog_title) + " " + version); 
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(R.string.changelog)
        .setPositiveButton(R.string.go_rate_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            	String appPackageName = AppConfig.getInstance().getAppPackageName();
            	try {
            	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            	} catch (Exception e) {
            	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            	}
                dialog.dismiss();
            }
         })
        .setNegativeButton(R.string.maybe_later, null)
        .show();
    }
    
    /**
     * Analytics sessions open before the base onStart, and Flurry's own logging is turned off.
     */
    @Override
    protected void onStart() {
    	AppConfig config = AppConfig.getInstance();
    	if (config.isFunctionEnabled(AppConfig.GOOGLE_ANALYTICS)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
    	}
    	if (config.isFunctionEnabled(AppConfig.FLURRY_FUNCTION)) {
    		FlurryAgent.setLogEnabled(false);
    		FlurryAgent.onStartSession(this, config.getFlurryId());
    	}
        super.onStart();
    }

    /**
     * Reports the stop to Google Analytics whatever the GOOGLE_ANALYTICS flag says, ends the
     * Flurry session, and pauses the location tracking that onRestart resumes.
     */
    @Override
    protected void onStop() {
    	AppConfig config = AppConfig.getInstance();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        if (config.isFunctionEnabled(AppConfig.FLURRY_FUNCTION)) {
            FlurryAgent.onEndSession(this);
        }
        LocationService ls = LocationService.getInstance(this);
        if (ls != null && ls.isTracking())
        {
        	ls.stopListener();
        }
        super.onStop();
    }
    
    @Override
    public void onProfileReady(User user) {
    }
    
    /**
     * Opens the barcode reader.
     */
    public boolean startBarCodeScanner(MenuItem item) {
    	// Logs the start to both analytics back ends and pushes the scanner; returning true marks
    	// the menu click as handled.
    	agent.logEvent("Barcode reader started");
		FlurryAgent.logEvent("Barcode reader started");

		Fragment fragment = new ScannerFragment();

		pushFragment(fragment, "scanner");
		
    	return true;
    }

    /*
     * Starts a contacts intent
     */
    public void startContactsIntent(int request_id){
    	// Id 3 picks a contact for email and id 5 picks one for SMS; other ids do nothing. The
    	// result comes back through onActivityResult.
    	if (request_id == 3){
    		Intent intent = new Intent(Intent.ACTION_PICK, 
    		        ContactsContract.Contacts.CONTENT_URI); 
    		startActivityForResult(intent, CONTACTS_REQUEST_EMAIL);
    	}
    	else if (request_id == 5){
    		Intent intent = new Intent(Intent.ACTION_PICK, 
        		    ContactsContract.Contacts.CONTENT_URI); 
        		startActivityForResult(intent, CONTACTS_REQUEST_SMS);
    	}
    } 
    
    /**
     * Handles the data incoming from intents such as the barcode scanner intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	String barcode;
    	Bundle bundle;
    	CartFragment f;
    	Cursor c;
    	String number, phoneNumber;

    	// A barcode result opens product detail for that EAN; with EXPANDABLE_MENU,
    	// NewProductDetailFragment replaces even a fragment supplied by AppConfig.
    	if (requestCode == BARCODE_REQUEST)
    	{
            if (resultCode == Activity.RESULT_OK)
            {
            	barcode = data.getStringExtra("barcode");
            	bundle = new Bundle();
            	bundle.putString("ean", barcode);

                Fragment fragment = AppConfig.getClassFragment("product.ProductDetailFragment");

                if(fragment == null){
                    fragment = new ProductDetailFragment();
                }

                if(AppConfig.getInstance().isFunctionEnabled(AppConfig.EXPANDABLE_MENU)){
                    fragment = new NewProductDetailFragment();
                }

                fragment.setArguments(bundle);
            	
            	pushFragment(fragment, "productdetail");
            }
        }
        else if(requestCode == CONTACTS_REQUEST_SMS)
        {
	        if (resultCode == Activity.RESULT_OK) {
	            number = "";
	            
	            Uri contactData = data.getData();
	            c =  getContentResolver().query(contactData, null, null, null, null);
	            // Reads the contact's id and phone flag, then takes the first phone row's "data1"
	            // column; a contact without a phone gives "". The result goes to the fragment
	            // tagged "cart", which must be attached.
	            if (c.moveToFirst()) {
	                String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
	                String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	                
	                if (hasPhone.equalsIgnoreCase("1")) {
	                   Cursor phones = getContentResolver().query( 
	                   ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = " + id, null, null);
	                   phones.moveToFirst();
	                   phoneNumber = phones.getString(phones.getColumnIndex("data1"));
	                   number = phoneNumber;
	                   phones.close();
	                }
	            }
	            c.close();
	            
	            f = (CartFragment)getFragmentManager().findFragmentByTag("cart");
	            f.populateShareField(number);
	        }
        }
        else if(requestCode == CONTACTS_REQUEST_EMAIL){
	        if (resultCode == Activity.RESULT_OK) {
	        	Uri contactData = data.getData();
	        	String emailAddress = "";
	        	
	        	c =  getContentResolver().query(contactData, null, null, null, null);
	            if (c.moveToFirst()) {
	            	String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

	            	// Email rows are looked up by contact id, and the first row's "data1" holds
	            	// the address; a contact with no email row throws inside the try and leaves
	            	// "".
	            	Cursor emails = getContentResolver().query( 
	            	ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = " + id, null, null);
	            	emails.moveToFirst();
		            try {
		            	if(emails.getString(emails.getColumnIndex("data1")) != null){
		            		emailAddress = emails.getString(emails.getColumnIndex("data1"));
		            	}
		            }
		            catch (Exception e){
		            	//this contact does not contain the email address
		            }
		            emails.close();
	            }
	            c.close();
	            

	            f = (CartFragment)getFragmentManager().findFragmentByTag("cart");
	            f.populateShareField(emailAddress);
	        }
        }
    }
    
    /**
     * Store owners set by other screens and read back through the getter.
     */
    private List<StoreOwner> storeOwners;
    
    public void setStoreOwners(List<StoreOwner> list)
    {
    	storeOwners = list;
    }
    
    public List<StoreOwner> getStoreOwners()
    {
    	return storeOwners;
    }
    
    /**
     * Delivery stores set through setDeliveryStoresList.
     */
    List<StoreItem> delStores;
    
    /**
     * Searches the list delivered to onStoreListReady in order; returns "" when the list hasn't
     * arrived or no GUID matches.
     */
    public String convertStoreGuidToName(String guid)
    {
    	if (storeList != null) {
	    	for (int i = 0; i < storeList.size(); i++) {
	    		if (storeList.get(i).getGuid().contentEquals(guid)) {
	    			return storeList.get(i).getName();
	    		}
	    	}
    	} else {
    		return "";
    	}
    	
    	return "";
    }
    
    /**
     * Same search, returning the store itself or null; startOrderEditing uses it to find the
     * order's store.
     */
    public StoreItem convertStoreGuidToStoreItem(String guid)
    {
    	if (storeList != null) {
	    	for (int i = 0; i < storeList.size(); i++) {
	    		if (storeList.get(i).getGuid().contentEquals(guid)) {
	    			return storeList.get(i);
	    		}
	    	}
    	} else {
    		return null;
    	}
    	
    	return null;
    }

    public void setCollectionStores(List<StoreItem> colStores){
    	collectionStores = colStores;
    }

    /**
     * Searches the stores set by setCollectionStores by pickup id; null if none matches.
     */
    public StoreItem convertPickupLocationToStoreItem(String id){
    	if (collectionStores != null) {
	    	for (int i = 0; i < collectionStores.size(); i++) {
	    		if (collectionStores.get(i).getPickupId().contentEquals(id)) {
	    			return collectionStores.get(i);
	    		}
	    	}
    	} else {
    		return null;
    	}
    	
    	return null;
    }
    
    /**
     * Store list delivered by the loader; null until onStoreListReady runs.
     */
    private List<StoreItem> storeList;
    
    @Override
    public void onStoreListReady(List<StoreItem> storeList) 
    {
    	this.storeList = storeList;
    }
    
    /**
     * Uses the device language when AppConfig lists it, and otherwise the configured locale's
     * language: a device in "sv" with supported "fi" and "en" returns the fallback. Needs
     * getSupportedLanguages to be non-null.
     */
    public String getDeviceLanguageWithFallback () {
    	String language = getResources().getConfiguration().locale.getLanguage();

    	AppConfig cfg = AppConfig.getInstance();
		List<String> supportedLanguages = cfg.getSupportedLanguages();
		boolean supported = false;
		for (int i = 0; i < supportedLanguages.size(); i++) {
			if (language.contentEquals(supportedLanguages.get(i))) {
				supported = true;
			}
		}
		
		if (!supported) {
			Locale locale = cfg.getLocale();
			language = locale.getLanguage();
		}
		
		return language;
    }
    
    /**
     * Standard fade animations that fragments share through the getters.
     */
    protected void initFadeAnimations() {
    	fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    	fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }
    
    public Animation getFadeIn() {
    	return fadeIn;
    }
    
    public Animation getFadeOut() {
    	return fadeOut;
    }
    
    /**
     * Keeps the reservation in memory and mirrors its token and price into preferences; null
     * clears both.
     */
    public void setReservation(SlotReservation reservedSlot){
    	reservation = reservedSlot;
    	if (reservation == null) {
    		setReservationInfo(null, null);
    	} else {
    		setReservationInfo(reservedSlot.token, reservedSlot.price);
    	}
    }
    
    /**
     * True only for a reservation marked active.
     */
    public boolean isReservation(){
    	if (reservation != null && reservation.is_active)
    		return true;
    	
    	return false; 
    }
    
    public SlotReservation getReservation(){
        if (reservation != null)
        	return reservation;
    	return null;
    }
    
    /**
     * Refreshes whichever startup dialog tos holds, then reloads home if some content is already
     * shown.
     */
    public void refreshStoreDialog(){
    	if (tos instanceof StartupDialogFragment)
    		((StartupDialogFragment)tos).refreshList();
    	else if (tos instanceof StoreListNearestFragment)
    		((StoreListNearestFragment)tos).refreshDataView();
    	
    	if (mContent != null) refreshHomePage();
    }
    
    /**
     * "home" always reloads in switchFragment, even when it is already shown.
     */
    public void refreshHomePage(){
    	mDrawerList.setItemChecked(0, true);
    	switchFragment("home");	
    }
    
    /**
     * Fetches the store by GUID from "/api/store" and writes it to the loader's store cache file.
     * The listener ignores the result, so the only effect is through the cache; errors are logged.
     */
    public void refreshStoreData(String storeGuid){
    	try {
    		Bundle params = new Bundle();
    		params.putString("guid", storeGuid);
    		StoreTask task = new StoreTask(this, "/api/store", params, new StoreListener() {
				public void onQueryStart(boolean start) {}
				public void onQueryComplete(boolean success, StoreItem store) {
				}
			});
    		task.setCacheFile(InitDataLoader.STORE_CACHE_FILE, InitDataLoader.CACHE_NAMESPACE);
			task.execute();
    	} catch (Exception e) {
			Log.e("store", Log.getStackTraceString(e));
    	}
    }

    /**
     * Tells the order-edit pager or the order details fragment, when one is present, to refresh.
     */
    public void refreshOrderEditUi() {
    	FragmentManager fm = getFragmentManager();
        OrderEditPagerFragment f = (OrderEditPagerFragment)fm.findFragmentByTag(OrderEditPagerFragment.TAG);
        if (f != null)
        	f.fragmentCallback(null);
    }
    
    public void refreshOrderSummaryUi() {
    	FragmentManager fm = getFragmentManager();
    	OrderDetailsFragment f = (OrderDetailsFragment)fm.findFragmentByTag(OrderDetailsFragment.TAG);
    	if (f != null)
    		f.refresh();
    }

    public void setDeliveryStoresList(List<StoreItem> delStores){
        this.delStores = delStores;
    }

    public List<StoreItem> getDeliveryStoresList(){
        return delStores;
    }

    public void setOnboardingAddress(String address){
        this.onboardingAddress = address;
    }

    public String getOnboardingAddress(){
        return this.onboardingAddress;
    }
    
    /**
     * Enters order editing: marks the user, finds the order's store by GUID (null if the store
     * list hasn't loaded) and rebuilds a new edit cart from the order's items. Each item's amount
     * is saved before addItem and written back to its cart entry afterwards, and an item that
     * fails is skipped. The CRC and the server-updated flag are set last.
     */
    public void startOrderEditing(OrderHistoryItem order) {
    	mUser.setEditingOrder(true);
        mUser.setOrderEditStore(convertStoreGuidToStoreItem(order.getStoreGuid()));
        mUser.setOrderEditCart(new OrderEditCart(this));
        for (ProductItem item:order.getItemList()) {
        	try {
		        Float f = item.getAmount();
		        mUser.getOrderEditCart().addItem(item, null);
		        mUser.getOrderEditCart().findCartItem(item).setAmount(f);
        	}
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
        }
        // the amounts written back above count in the cart's totals
        mUser.getOrderEditCart().resync();
        mUser.setOrderEditInfo(order);
        mUser.getOrderEditCart().setCrc(order.getCrc());
        mUser.getOrderEditCart().setServerUpdated(true);
    }


    /**
     * Returns the tenant whose id matches the selected store's tenant id. Returns null when
     * tenants aren't loaded, no store is selected, the id is -1 or nothing matches.
     */
    public Tenant getSelectedTenant() {
        if (tenantList != null && getCurrentUser().getSelectedStore() != null && getCurrentUser().getSelectedStore().getTenant_id() != -1) {
            int tid = getCurrentUser().getSelectedStore().getTenant_id();
            for (int i = 0; i < tenantList.size(); i++) {
                if (tenantList.get(i).getId() == tid) {
                    return tenantList.get(i);
                } else {
                    continue;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Builds drawer rows for a category's children at level 1 or 2, after two fixed rows. With
     * three children, arrays of length 5 get back at 0, favorites (level 1) or the parent's name
     * (level 2) at 1, and the children with a star icon at 2 to 4. The Objects list starts as the
     * children; the names array, images array and child list are then inserted at indices 0, 1 and
     * 2, which shifts the children after them.
     */
    public void populateCategory(ProductGroup category, int level){
        new ArrayList<ProductGroup>(category.getChildren());

    	ArrayList<ProductGroup> topList = (ArrayList<ProductGroup>) category.getChildren();

        if(level == 1){
            categoryObjects = new ArrayList<Object>(category.getChildren());
            categoryNames = new String[topList.size()+2];
            productCategoriesImages = new Drawable[topList.size()+2];
            productCategoriesImages[0] = getResources().getDrawable(R.drawable.chevron_left);
            categoryNames[0] = getResources().getString(R.string.back_to_main_menu);
            productCategoriesImages[1] = getResources().getDrawable(R.drawable.favourite);
            categoryNames[1] = getResources().getString(R.string.favorites);

            for (int i = 0; i < topList.size(); i++) {
                productCategoriesImages[i+2] = getResources().getDrawable(R.drawable.ic_star);
                categoryNames[i+2] = topList.get(i).getName();
            }

            categoryObjects.add(0, categoryNames);
            categoryObjects.add(1, productCategoriesImages);
            categoryObjects.add(2, topList);
        }

        if(level == 2){
            subCategoryObjects = new ArrayList<Object>(category.getChildren());
            subCategoryNames = new String[topList.size()+2];
            productSubCategoriesImages = new Drawable[topList.size()+2];
            productSubCategoriesImages[0] = getResources().getDrawable(R.drawable.chevron_left);
            subCategoryNames[0] = getResources().getString(R.string.back);
            productSubCategoriesImages[1] = getResources().getDrawable(R.drawable.ic_star);
            subCategoryNames[1] = category.getName();

            for (int i = 0; i < topList.size(); i++) {
                productSubCategoriesImages[i+2] = getResources().getDrawable(R.drawable.ic_star);
                subCategoryNames[i+2] = topList.get(i).getName();
            }

            subCategoryObjects.add(0, subCategoryNames);
            subCategoryObjects.add(1, productSubCategoriesImages);
            subCategoryObjects.add(2, topList);
        }
    }

    /**
     * Stores the tenant chosen for registration; getRegisteredTenant returns -1 when none is
     * stored.
     */
    public void setRegisteredTenant(int tid) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt("register_tenant_id", tid);
        edit.commit();
    }

    public int getRegisteredTenant() {
        return getPreferences().getInt("register_tenant_id", -1);
    }
}
