/*
 * Loads the startup data a session needs and reports it to the registered DataListener objects.
 * start() picks the path: offline, it rebuilds a User from the cache files read with the one-week
 * EXPIRES limit and reports onReady and onNetworkFailed; online, it reuses or creates a session,
 * and loadUserProfile's answer arrives in onQueryComplete, which starts the store-owner,
 * store-list, selected-store, cart and main-customer requests. Their callbacks bump tasksCompleted
 * and call notifyDone, which reports onReady once the counter reaches the size of mTasks and then
 * applies theme colors. mUser is shared by every callback and must exist before the profile query
 * returns.
 */
package foodie.mock.foodie4mock;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.cart.CartApiTask;
import foodie.mock.foodie4mock.cart.CartTaskManager;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.Child;
import foodie.mock.foodie4mock.models.Invitation;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.StoreOwner;
import foodie.mock.foodie4mock.models.SubCustomer;
import foodie.mock.foodie4mock.models.Tenant;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.models.UserProfileListener;
import foodie.mock.foodie4mock.profile.FamilyTaskListener;
import foodie.mock.foodie4mock.profile.MainCustomerTask;
import foodie.mock.foodie4mock.profile.UserProfileTask;
import foodie.mock.foodie4mock.register.RegisterTask;
import foodie.mock.foodie4mock.store.StoreListener;
import foodie.mock.foodie4mock.store.StoreTask;
import foodie.mock.foodie4mock.stores.StoreListListener;
import foodie.mock.foodie4mock.stores.StoreListTask;
import foodie.mock.foodie4mock.stores.StoreOwnerTask;
import foodie.multitenant.TenantListTask;
import foodie.slots.SlotReservation;
import foodie.slots.SlotReservationTask;
import foodie.util.CacheUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the listener for the profile, main-customer and slot-reservation tasks it starts, so
 * their results come back through the override methods further down.
 */
public class InitDataLoader implements UserProfileListener, FamilyTaskListener, SlotReservationTask.SlotReservationTaskListener {

    public static String STORE_CACHE_FILE = "user_selected_store";
    public static String USER_CACHE_FILE = "user_profile";  // cache file for user profile
    public static String SHOPPINGLIST_CACHE_FILE = "shoppinglist"; // cache file for shopping list
    public static String CACHE_NAMESPACE = "userdata";             // subfolder
    /**
     * 604800 = 7 × 24 × 3600, the number of seconds in a week; passed to each of the three
     * getCachedFileContent calls here.
     */
    public static int EXPIRES = 604800;            // cache only valid for one week

    /**
     * Set by start from the cache or by the anonymous registration callback before loadUserProfile
     * runs, because onQueryComplete calls copy on it instead of assigning a new object.
     */
    User mUser = null;
    /**
     * Never reset; notifyDone compares it against mTasks.size(), which only grows.
     */
    int tasksCompleted = 0;

    List<DataListener> mListeners = new ArrayList<DataListener>(0);

    MasterFragmentActivity mActivity = null;

    /**
     * keep track of active network tasks here.
     */
    List<AsyncTask> mTasks = new ArrayList<AsyncTask>();


    public InitDataLoader(MasterFragmentActivity activity)
    {
        mActivity = activity;
    }
    /**
     * Listeners must be registered before start(), because the offline and cached-session paths
     * notify them straight away. Duplicates are found by reference, not equals(), so adding the
     * same object twice keeps one entry.
     */
    public void addListener(DataListener listener)
    {
        // avoid adding listener with duplicated reference
        for(DataListener old:mListeners)
        {
            if(old == listener)
                return;
        }
        mListeners.add(listener);
    }
    public void start()
    {
        /**
         * invoke listener.onNetworkFailed. when application can't connect to
         * server
         */
        String session_key = mActivity.getSessionKey();
        // The session key and both reservation values are tested with isEmpty, so the activity
        // must return an empty string, not null, when a value is absent.
        String reservation_token = mActivity.getReservationInfo("token");
        String reservation_price = mActivity.getReservationInfo("reservation_price");
        // Offline: mUser comes from the cache files (a blank User if none can be read) and no
        // request is started.
        if (!Util.isNetworkAvailable(mActivity)) {

            // Try to load user profile from cache file.
            mUser = getCachedUserProfile();

            for (DataListener listener : mListeners) {
                listener.onReady(mUser); // notify the UI that data has been loaded
                listener.onNetworkFailed(); // notify the UI about network problem
            }
        } else {

            // The tenant list is fetched when either flag is on; it is not part of the
            // tasksCompleted count.
            if (AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT) || AppConfig.getInstance().isFunctionEnabled(AppConfig.ON_BOARDING))
                getTenantList();

            // first, check session information
            if (session_key.isEmpty()) {
                // create anonymous user session
                createAnonymousUser();
            } else {
                // use cached user data if possible. User will see his/her data immediately
                mUser = getCachedUserProfile();
                // Listeners get the cached copy first; onProfileReady later delivers the refreshed
                // profile.
                for (DataListener listener : mListeners) {
                    listener.onSessionAvailable(session_key, mUser);
                }
                // but it is best to refresh from server
                loadUserProfile();
            }

            // load reservation information
            if (!reservation_token.isEmpty()) {
                // Runs apart from the profile chain; its result arrives in onReservationComplete
                // and is not counted by notifyDone.
                loadReservationInfo(reservation_token, reservation_price);
            }
        }
    }

    private void loadReservationInfo(String reservation_token, String reservation_price)
    {
        try
        {
            Bundle params = new Bundle();
            params.putString("token", reservation_token);

            // The price goes to the task alongside the request; the request parameters carry only
            // the token.
            SlotReservationTask task = new SlotReservationTask(mActivity, "/api/order/slot_reservation", params, reservation_price, this);
            task.execute();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks for this user's main customer; the answer comes to onMainTaskQueryFinish. The task is
     * added to mTasks, so notifyDone waits for it, but it is counted only when the query succeeds.
     */
    public void checkSubuser() {
            try {
                MainCustomerTask task = new MainCustomerTask(mActivity, "/api/user/social/main_user", this);
                task.execute();
                mTasks.add(task);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

    }

    public void loadUserProfile()
    {
        try
        {
            UserProfileTask userTask = new UserProfileTask(mActivity, this);
            // Same file name and namespace that getCachedUserProfile reads, so a successful
            // refresh feeds the next offline or cached-session start.
            userTask.setCacheFile(USER_CACHE_FILE, CACHE_NAMESPACE); // cache profile for future use
            userTask.execute();

        }
        catch (Exception e)
        {
            Log.e("user", Log.getStackTraceString(e));
        }
    }

    public void getTenantList() {
        try

        {
            TenantListTask tenantTask = new TenantListTask(mActivity, "/api/tenant/list", new Bundle(),
                    new TenantListTask.TenantListListener(){
                        public void onQueryStart(boolean result){

                        }

                        @Override
                        public void onTenantList(boolean result, List<Tenant> tenantList){
                            if(!result)
                                Toast.makeText(mActivity, R.string.error_perform_action, Toast.LENGTH_SHORT).show();

                            // Assigned even when result is false, after the error toast, so
                            // tenantList takes whatever the failed query handed back.
                            mActivity.tenantList = tenantList;
                        }
                    });
            // cache tenant list for 4 hours.
            CacheInfo cac = new CacheInfo();
            cac.cachedHours = 4;
            cac.namespace = "tenant_list";
            // The key is built from the endpoint and an empty Bundle, the same empty parameters
            // the request is sent with.
            cac.cacheKey = CacheUtil.generateCacheKey("/api/tenant/list", new Bundle(), null, 0);
            tenantTask.setCacheInfo(cac);
            tenantTask.execute();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Registers a new account named "<random UUID>@<anonymous domain>" with the fixed password
     * "*". Only status 200 continues: mUser is created with that email and a new Cart, listeners
     * get the session, and the profile is loaded; any other status ends startup with no listener
     * call.
     */
    public void createAnonymousUser()
    {
        UUID uuid = UUID.randomUUID();
        AppConfig config = AppConfig.getInstance();

        // create anonymous user
        final String username = String.format("%s@%s", uuid.toString(), config.getAnonymousDomain() );
        Log.v("user", "creating anonymous user " + username );

        try
        {
            RegisterTask task = new RegisterTask(mActivity, username, "*", new RegisterTask.RegisterListener(){
                @Override
                public void onQueryStart(boolean result) {

                }

                @Override
                public void onRegisterComplete(int status, String session_key) {
                    if (status == 200) {
                        mUser = new User();
                        mUser.setEmail(username);
                        mUser.setCart(new Cart(mActivity));

                        for (DataListener listener : mListeners) {
                            listener.onSessionAvailable(session_key, mUser);
                        }

                        // The profile load then calls onQueryComplete, which starts the rest of
                        // the startup requests.
                        loadUserProfile();
                    }
                }
            });
            task.execute();
        }
        catch(Exception e)
        {
            Log.e("user", Log.getStackTraceString(e));
        }
    }

    public void loadStoreOwners()
    {
        try
        {
            // The owner list itself is not used here; the callback only counts the completion. The
            // task is not put in mTasks, and an exception while building it is swallowed, so that
            // completion is never counted.
            StoreOwnerTask task = new StoreOwnerTask(mActivity, "/api/store/cooperative_groups", new Bundle(), new StoreOwnerTask.StoreOwnerListener(){

                @Override
                public void onQueryStart(boolean result) {

                }

                @Override
				public void onStoreOwnerQueryFinish(boolean result,
						List<StoreOwner> storeowner_list) {
                    tasksCompleted++;
                    notifyDone();

				}
            });

            // cache owner list for one day
            CacheInfo cacheInfo = new CacheInfo();
            cacheInfo.namespace = "ownerlist";
            cacheInfo.cachedHours = 24;
            cacheInfo.cacheKey = CacheUtil.generateCacheKey("/api/store/cooperative_groups", new Bundle(), null, 0);
            task.setCacheInfo(cacheInfo);
            task.execute();
        }
        catch(Exception e)
        {
        }
    }

    public void loadStoreList()
    {
        try
        {
            Bundle b = new Bundle();
            b.putBoolean("list_all", true);

            // Requests every store (list_all=true); listeners get the list only on success, but
            // the completion is counted either way. Not added to mTasks.
            StoreListTask task = new StoreListTask(mActivity, "/api/store/list", b, new StoreListListener(){
                @Override
                public void onQueryStart(boolean result) {

                }

                @Override
				public void onQueryFinish(boolean result,
						List<StoreItem> storelist) {
					if(result == true)
					{
						for(DataListener listener:mListeners)
						{
							listener.onStoreListReady(storelist);
						}
					}

					tasksCompleted++;
					notifyDone();

				}
            });

            // cache store list for one week
            CacheInfo cacheInfo = new CacheInfo();
            cacheInfo.namespace = "storelist";
            // 24 * 7 = 168 hours, one week.
            cacheInfo.cachedHours = 24 * 7;
            cacheInfo.cacheKey = CacheUtil.generateCacheKey("/api/store/list", new Bundle(), null, 0);
            task.setCacheInfo(cacheInfo);
            task.execute();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void loadStoreOrderInfo() {
        try {
            // Needs mUser to be set; started from loadSelectedStore's callback, so this task joins
            // mTasks only after the first round of tasks is already running.
            String guid = mUser.getStoreGuid();
            Bundle params = new Bundle();
            params.putString("store_guid", guid);
            InitStoreOrderInfoTask task = new InitStoreOrderInfoTask(mActivity,
                    "/api/order/store_info", params,
                    new InitStoreOrderInfoTask.InitStoreOrderInfoTaskListener()
                    {

						@Override
						public void onStoreInfoComplete(Boolean result,
								boolean deliveryPaymentAvailable) {
	                        // The delivery flag is stored before notifyDone, so listeners
	                        // reached from here see the store's current value.
	                        if(mActivity.getCurrentUser()!=null && mActivity.getCurrentUser().getSelectedStore()!=null)
	                        {
	                        	mActivity.getCurrentUser().getSelectedStore().setDeliveryPaymentAvailable(deliveryPaymentAvailable);
	                        }
	                        tasksCompleted++;
	                        notifyDone();
						}

						@Override
						public void onQueryStart(boolean result) {
							
						}
                    } );
            /**
             * keep track of active network tasks here.
             */
            mTasks.add(task);
            task.execute();
        } catch (Exception e) {

        }
    }

    public void loadSelectedStore()
    {
        // Chooses the store guid to request. With logout_flag set (a missing preference counts as
        // true) and regional default stores enabled, the activity's rimi flag or an anonymous user
        // selects getDefaultStore(false); every other case uses the user's own store guid.
        SharedPreferences prefs =mActivity.getPreferences() ;
        try
        {
        	String store = "";
            Bundle params = new Bundle();
            // Load selected store made by logged in user.
            // Otherwise load selected store guid from user profile.
            // when loged out, return to rimi.
            if(prefs.getBoolean("logout_flag", true)
                    && AppConfig.getInstance().isFunctionEnabled(AppConfig.REGION_DEFAULT_STORE)){
                    if(mActivity.rimi || mUser.isAnonymous()){
                        store = mActivity.getDefaultStore(false);
                    }else{
                        store = mUser.getStoreGuid();
                    }
            }else
            {
               store = mUser.getStoreGuid();
            }


            params.putString("guid", store );
            StoreTask task = new StoreTask(mActivity, "/api/store", params, new StoreListener(){

                @Override
                public void onQueryStart(boolean result) {

                }

                @Override
                public void onQueryComplete(boolean result, StoreItem store) {
                    if(result== true)
                    {
                        mUser.setSelectedStore(store,mActivity);
                        for(DataListener listener: mListeners)
                        {
                            listener.onStoreReady(store);
                        }
                    }
                    // Store order info is requested even when the store query failed, so the chain
                    // continues either way.
                    loadStoreOrderInfo();

                    tasksCompleted++;
                    notifyDone();

                }
            });
            // remember loading task
            mTasks.add(task);

            // use cache file if available
            task.setCacheFile(STORE_CACHE_FILE, CACHE_NAMESPACE);

            task.execute();
        }
        catch(Exception e)
        {
            Log.e("user", Log.getStackTraceString(e));
        }
    }

    public void loadCustomConfig()
    	{
    		try

    		{
    			// Runs from notifyDone, after the selected store is known: the raw resource name
    			// is "config_" plus the lower-cased formatted chain name, e.g. "AbcMart" gives
    			// config_abcmart.
    			if(AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR))
    			{
    		    	String filename = "config_";

    				filename = filename + mActivity.getCurrentUser().getSelectedStore().getFormattedChainName().toLowerCase();
    				InputStream ins = null;

    				// A name with no matching resource makes getIdentifier return 0, so
    				// openRawResource throws and the config_default resource is opened instead.
    				try
    				{
	    					ins = mActivity.getResources().openRawResource(
	    							mActivity.getResources().getIdentifier(filename, "raw", mActivity.getPackageName()));

    				}
    				catch(Exception e)
    				{
    					//default 
    					ins =  mActivity.getResources().openRawResource(
    							mActivity.getResources().getIdentifier("config_default", "raw", mActivity.getPackageName()));
    				}
    	        	final ByteArrayOutputStream os = new ByteArrayOutputStream();

    	        	byte[]buffer = new byte[512];
    	        	int ret =0;
    	        	// Copies the stream in 512-byte chunks until read returns -1; a read of zero
    	        	// bytes writes nothing.
    	        	do
    	        	{
    	        		ret = ins.read(buffer, 0, 512);
    	        		if(ret>0)
    	        		{
    	        			os.write(buffer, 0, ret);
    	        		}
    	        	}while(ret!=-1);
    	        	ins.close();
					// toString decodes the collected bytes with the platform default charset.
					JSONTokener jtok = new JSONTokener(os.toString());
					Object node = jtok.nextValue();
					JSONObject node2 = (JSONObject) node;
					// Expects a top-level object holding a "colors" object with the three keys; a
					// missing key throws into the outer catch, leaving any colors already put in
					// appColors in place.
					JSONObject colors = node2.getJSONObject("colors");

					AppConfig.getInstance().appColors.put("primary_color", colors.getString("primary_color"));
					AppConfig.getInstance().appColors.put("secondary_color", colors.getString("secondary_color"));
					AppConfig.getInstance().appColors.put("call_to_action_color", colors.getString("call_to_action_color"));
					// Only the primary and call-to-action colors are saved to the app preferences;
					// the secondary color is kept in AppConfig only.
					SharedPreferences prefs = mActivity.getAppPreferences();
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("primary_color", colors.getString("primary_color"));
					edit.putString("call_to_action_color", colors.getString("call_to_action_color"));
					edit.commit();
    			}
    		}
    		catch(Exception e)
    		{

    		}
    	}

    public void loadShoppingCart() {
        // Needs mUser with a non-null cart. The cache file is set before checkStatus so the cart
        // uses the file getCachedCart reads.
        Cart cart = mUser.getCart();

        // safe caching ...
        cart.setCacheFile(SHOPPINGLIST_CACHE_FILE, CACHE_NAMESPACE);
        // checkStatus returns the task that is put in mTasks at the end, so notifyDone waits for
        // the cart.
        CartApiTask task = cart.checkStatus(new CartTaskManager.CartTaskManagerListener(){

			@Override
			public void onActionStart() {
				Log.v("cart", "fetch cart from server");
			}

			@Override
			public void onActionFinish(boolean result, JSONObject message,
					JSONObject error) {
				if(result==true)
				{
					cart.setServerUpdated(true);
		            for (DataListener listener : mListeners) {
		                listener.onCartReady(cart);
		            }
		            tasksCompleted++;
		            notifyDone();
				}else
				{

		                // Only status 404 leads to cart creation; any other failure is neither
		                // reported to listeners nor counted, so this task never reaches
		                // tasksCompleted.
		                if (error.optInt("status", 200) == 404) {
		                    // create new cart if this is a new user
		                    try {
		                        cart.clearCart(new CartTaskManager.CartTaskManagerListener(){

									@Override
									public void onActionStart() {
										Log.v("cart", "creating new cart for user");
									}

									@Override
									public void onActionFinish(boolean result,
											JSONObject message, JSONObject error) {
										// Counted whatever the clear request returned; marked as
										// server-updated only when it succeeded.
										if (result) {
										cart.setServerUpdated(true);
								            // update ui
								            for (DataListener listener : mListeners) {
								                listener.onCartReady(cart);
								            }
										}
								            // Counted whether or not the clear succeeded, so the
								            // 404 path always finishes this task's share of the
								            // count.
								            tasksCompleted++;
								            notifyDone();
										
									}
		                        	
		                        });
		                    } catch (Exception e) {
		                        Log.e("cart", "fail in creating new cart");
		                        Log.e("cart", Log.getStackTraceString(e));
		                    }
		                }

				}
				
			}

        });
        mTasks.add(task);
    }

    /**
     * return cached user selected store. Useful when application is failed to
     * connect to server
     */
    public StoreItem getCachedUserStore() {
        // Returns null when the cached text is missing or empty, is not a JSON object, or is
        // rejected by StoreItem.parseJson; read and parse errors are swallowed.
        String result = "";
        StoreItem store = null;
        try {
            FileCache fc = new FileCache(mActivity, CACHE_NAMESPACE);
            result = fc.getCachedFileContent(STORE_CACHE_FILE, EXPIRES);
        } catch (Exception e) {

        }
        if (result != null && !result.isEmpty()) {
            try {
                JSONTokener jtok = new JSONTokener(result);
                Object node = jtok.nextValue();
                JSONObject obj = (JSONObject) node;
                store = StoreItem.parseJson(obj);
            }
            catch(Exception e)
            {

            }
        }
        return store;
    }

    /**
     * return cached shopping list. useful when device is not connected to
     * server
     */
    public Cart getCachedCart() {
        String result = "";
        // Never returns null: without readable cache data the result is the new Cart made here.
        // The cached JSON must hold the list under "shopping_list".
        Cart cart = new Cart(mActivity);
        try {
            FileCache fc = new FileCache(mActivity, CACHE_NAMESPACE);
            result = fc.getCachedFileContent(SHOPPINGLIST_CACHE_FILE, EXPIRES);
        } catch (Exception e) {

        }

        if (result != null && !result.isEmpty()) {
            try {
                JSONTokener jtok = new JSONTokener(result);
                Object node = jtok.nextValue();
                JSONObject obj2 = (JSONObject) node;
                JSONObject shoppinglist = obj2.getJSONObject("shopping_list");

                cart.parseFromJson(shoppinglist);

            } catch (Exception e) {
                Log.e("cart", Log.getStackTraceString(e));
            }
        }
        return cart;
    }

    /**
     * return basic local user information, when device is not connected to
     * server
     */
    public User getCachedUserProfile() {
        // Starts from a blank User so a usable object comes back even without a cache; the profile
        // must sit under the "profile" key.
        User user = new User();
        String result = "";

        try {
            FileCache fc = new FileCache(mActivity, CACHE_NAMESPACE);
            result = fc.getCachedFileContent(USER_CACHE_FILE, EXPIRES);
        } catch (Exception e) {

        }

        if (result != null && !result.isEmpty()) {
            try {
                JSONTokener jtok = new JSONTokener(result);
                Object node = jtok.nextValue();
                JSONObject obj2 = (JSONObject) node;
                JSONObject profile = obj2.getJSONObject("profile");

                user = User.parseFromJson(profile);
            } catch (Exception e) {
                Log.e("data", Log.getStackTraceString(e));
            }
        }

        // Store and cart come from their own cache files, so they are restored even when the
        // profile file is missing or invalid.
        StoreItem cached_store = getCachedUserStore();
        Cart cached_cart = getCachedCart();
        if (cached_store != null) {
            user.setSelectedStore(cached_store,this.mActivity);
        }
        // getCachedCart never returns null, so this always replaces the user's cart, possibly with
        // an empty one.
        if (cached_cart != null) {
            user.setCart(cached_cart);
        }
        return user;
    }

    /**
     * Fires whenever a completion leaves tasksCompleted at or above the number of tasks recorded
     * so far. mTasks holds the selected-store, cart and main-customer tasks first and the
     * store-order-info task later, while the store-owner and store-list callbacks count without
     * being recorded, so onReady and loadCustomConfig can run more than once.
     */
    protected void notifyDone() {
        if (tasksCompleted >= mTasks.size()) {
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onReady(mUser);
            }
            if(AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR))
            {
            	loadCustomConfig();
            }
        }
    }

    // implement callback of UserProfileListener
	@Override
	public void onQueryStart(boolean result) {
		
	}

	@Override
    public void onQueryComplete(boolean result, User u) {
        // Only a successful profile query starts the dependent loads; on failure nothing more is
        // requested and notifyDone is not reached from here.
        if (result == true) {
            mUser.copy(u);
            mUser.setServerUpdated(true); // data returned from server


            for (DataListener l : mListeners) {
                l.onProfileReady(mUser);
            }

                loadStoreOwners();

            loadStoreList();
            loadSelectedStore();
            loadShoppingCart();


            // The second comparison is between identical literals and is true, so checkSubuser
            // runs after each successful profile query.
            if("ee_release".contentEquals("ee_development") ||
                    "ee_release".contentEquals("ee_release")){
                checkSubuser();
            }
        }
    }

    @Override
    public void onNetworkFailed() {
        // Passes a network failure reported to this loader on to every listener.
        for (DataListener l : mListeners) {
            l.onNetworkFailed();
        }
    }

    @Override
    public void onMainTaskQueryFinish(boolean result, boolean is_subuser, SubCustomer main_customer){
        // Counted only on success; after a failed main-customer query this task never adds to
        // tasksCompleted.
        if(result==true){
            mActivity.setSubCustomer(is_subuser);
            tasksCompleted++;
            notifyDone();
        }
    }

    @Override
    public void onUpdate(){


    }

    @Override
    public void onSubTaskQueryFinish(boolean result, List<SubCustomer> sub_customer_list){

    }

    @Override
    public void onSubCustomerImage(boolean is_change,String user_id, String image_url){

    }

    @Override
    public void onSubUpdateFinish(boolean result){

    }

    @Override
    public void onInvitationQueryFinish(boolean result, List<Invitation> invitation_list){

    }

    @Override
    public void onChildQueryFinish(boolean result, List<Child> invitation_list, JSONObject response){

    }

    @Override
    public void onChildUpdateFinish(boolean result){

    }

    @Override
    public void onInviteFinish(boolean result){

    }

    @Override
    public void onInvitationSendFinish(boolean result, String error) {}


    @Override
    public void onReservationComplete(Boolean result, SlotReservation reservation) {
        // A failed reservation lookup clears any reservation the activity held.
        if(result) {
            mActivity.setReservation(reservation);
        }
        else{
            mActivity.setReservation(null);
        }
    }


    /**
     * Callbacks from this loader; onReady can arrive from the offline path of start and from each
     * notifyDone call that passes its check.
     */
    public static interface DataListener {
        /**
         * Called when user profile is ready
         */
        public void onReady(User user);

        /**
         * Called after the server cart is confirmed, or after a new cart is created for a 404.
         */
        public void onCartReady(Cart cart);

        /**
         * Called when cached or refreshed user profile is ready
         *
         * @param user
         *            user profile
         */
        public void onProfileReady(User user);

        /**
         * Called with the store just fetched, after it was set as the user's selected store.
         */
        public void onStoreReady(StoreItem store);

        /**
         * Called only when the store list query succeeds.
         */
        public void onStoreListReady(List<StoreItem> list);

        /**
         * Called when app can't load user session info from server.
         */
        public void onNetworkFailed();

        /**
         * Called from start with the cached profile for an existing session, or after anonymous
         * registration with a User holding only the email and a new Cart.
         */
        public void onSessionAvailable(String session_key, User u);
    }
}
