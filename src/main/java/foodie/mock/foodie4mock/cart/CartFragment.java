/*
 * Shows the user's cart as a sectioned list and drives the cart actions in the options menu. The
 * list carries the store header, the totals, a reservation banner and the newest processing order
 * as list headers. Products are grouped by aisle or zone in convertCartToSections, regrouped for
 * the chosen sort by sortCart, and turned into one CartRowAdapter per group inside a
 * CartListAdapter by renderCartList; refreshCartUi runs these steps in that order and is the
 * common redraw called by cart, status and task callbacks. After renderView, a background thread
 * posts update checks at a growing interval and an order query every tenth round; onPause stops it
 * and onResume restarts it. Sharing, order editing and slot reservation each start a task whose
 * result comes back through one of the listener methods implemented here.
 */
package foodie.mock.foodie4mock.cart;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.InitDataLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.categories.ProductSearchBaseFragment;
import foodie.mock.foodie4mock.categories.ProductSearchSuggestor;
import foodie.mock.foodie4mock.categories.ProductsSuggestionProvider;
import foodie.mock.foodie4mock.checkout.CheckoutStore;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.OrderHistoryItem;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.store.StoreListener;
import foodie.mock.foodie4mock.store.StoreTask;
import foodie.mock.foodie4mock.stores.StoreListPagerFragment;
import foodie.orderhistory.CancelOrderTask;
import foodie.orderhistory.CancelTaskListener;
import foodie.orderhistory.EditDeliveryListener;
import foodie.orderhistory.EditDeliveryTask;
import foodie.orderhistory.OrderDetailsFragment;
import foodie.orderhistory.OrderHistoryListener;
import foodie.orderhistory.OrderHistoryRowAdapter;
import foodie.orderhistory.OrderHistoryTask;
import foodie.slots.SlotReservation;
import foodie.slots.SlotReservationTask;
import foodie.util.AnalyticsAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This instance is passed directly as the callback of cart, order, share, reservation and store
 * tasks, so each result lands in one of the listener methods near the end of the class.
 */
public class CartFragment extends ProductSearchBaseFragment implements InitDataLoader.DataListener , Cart.CartUpdateListener, CartTaskManager.TaskQueueListener, ImageLoader.ImageLoaderListener, OrderHistoryListener, CancelTaskListener, EditDeliveryListener, CartShareTask.CartShareTaskListener, SlotReservationTask.SlotReservationTaskListener, StoreListener, User.UserChangeListener {

	/**
	 * Ids of the share dialog's steps, given to ShareClickListener. The *_VIEW ids switch the
	 * dialog into an input mode, SHARE_EMAIL and SHARE_SMS open the contact picker and also tag
	 * the share task type, SUBMIT ids send the typed contact, and PREVIOUS ids resend to the
	 * remembered one.
	 */
	public static final int SHARE_EMAIL_VIEW = 1;
	public static final int SHARE_SMS_VIEW = 2;
	public static final int SHARE_EMAIL = 3;
	public static final int SHARE_SUBMIT_EMAIL = 4;
	public static final int SHARE_SMS = 5;
	public static final int SHARE_SUBMIT_SMS = 6;
	public static final int SHARE_PREVIOUS_EMAIL = 7;
	public static final int SHARE_PREVIOUS_SMS = 8;

    /**
     * Preference key holding the row index picked in the sort dialog, not the enum ordinal;
     * getSortType turns it back into a SortType.
     */
    public static String PREF_SORT_TYPE = "cart_sort_type";

    protected ProgressDialog progress;
    protected MasterFragmentActivity root;
    protected User user;
    public Cart cart;
    protected View mainView;
    protected LayoutInflater inflater;
    /**
     * Kept so onDestroy can cancel a pending manual refresh.
     */
    protected CartApiTask refreshTask = null;
    protected MenuItem menuEmpty = null;
    protected SharedPreferences app_prefs;
    /**
     * Product groups built by convertCartToSections and regrouped by sortCart; after
     * renderCartList, index i here matches index i of adapterList.
     */
    protected List<ArrayList<ProductItem>>cartLists;
    protected List<CartRowAdapter> adapterList;
    protected CartListAdapter oListAdapter;
    protected ListView listView;
    protected TextView totQuantity;
    protected TextView totQuantityText;
    protected TextView totPriceText;
    protected TextView totPrice;
    protected TextView opHours;
    protected TextView storeText;
    protected View storeBlock;
    protected View cartHeader;
    protected ViewGroup group;
    /**
     * Sleep in milliseconds between update checks; it starts at 10000 in renderView and grows by
     * 1000 per round up to 30000.
     */
    protected int pollingTimer;
    /**
     * Counts polling rounds; every tenth round also queries processing orders.
     */
    protected int orderPollLimiter;
    protected View cart_info;
    protected String storeName;
    protected View progress_loader;
    protected View store_loader;
    protected TextView loader_text;
    protected Runnable runnable;
	protected Runnable runnable2;
	protected Thread th;
    /**
     * Loop flag of the polling thread; onPause clears it and setupUpdateCheckPolling sets it
     * again.
     */
    protected boolean runState;
    /**
     * Bound to the looper of the thread that creates the fragment; the polling thread posts its
     * checks through it rather than touching views itself.
     */
    protected Handler mHandler = new Handler();
    /**
     * When true, displayCartInfo shows the notice box with the network settings button. Failed
     * status checks without an error object and onNetworkFailed set it; successful checks and
     * refreshes clear it.
     */
    protected boolean isNetworkFailed = false;
    protected CartShareTask.CartShareTaskListener shareListener;
	protected Dialog sharingOptions;
    protected TextView emailButton;
    protected TextView smsButton;
    protected EditText inputContact; 
    CancelOrderTask cancelTask;
    /**
     * Newest processing order from the last order query, shown in the list header; null when none
     * was found.
     */
    OrderHistoryItem order = null;
    protected ImageButton submitButton;
    protected CartShareTask task;
	protected AnalyticsAgent agent;
	/**
	 * Checked in onOptionsItemSelected; setCheckoutIsActiveFlag runs just before that check and
	 * may change it in subclasses.
	 */
	protected boolean checkoutIsActive = true;
	protected ImageView storeLogo;
	AlertDialog alert;
	/**
	 * Note field of the edit-note dialog, read later by saveNote.
	 */
	EditText et;
	/**
	 * Place recipes first:
	 * By item:
	 * Alphabetical:
	 * Product price:
	 * Default(Aisle):
	 * By date last added:
	 */
    public enum SortType{
    	DEFAULT,
    	ALPHABETICAL,
    	PRICE,
    	RECIPE,
    	DATE
    }
    /**
     * onCreateView replaces it with the stored preference, and the sort dialog changes it.
     */
    protected SortType sorttype = SortType.DEFAULT;
	protected ImageLoader imageLoader = null;
	/**
	 * When false, updateStoreInfo leaves the store block without the click that opens the store
	 * list.
	 */
	protected boolean storeClickable = true;

	/**
	 * Listener handed to CancelOrderTask; it defaults to this fragment.
	 */
	protected CancelTaskListener cancelListener = this;
	TextView headerstore;
	ImageView headericon;
	TextView headerdate;
	TextView headertitle;
	TextView headerdesc;
	TextView headerprice;
	TextView headerpayment;
	View header;
	View reservation;
	TextView reservationtext;
	/**
	 * Locale used for the two-decimal price in the order header.
	 */
	Locale locale;
	
    /**
     * Called when the fragment is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	 // The hosting activity must be a MasterFragmentActivity. Root, the analytics agent and
    	 // the image loader are set up once here and reused by every view that onCreateView builds
    	 // later.
    	 super.onCreate(savedInstanceState);

         root = (MasterFragmentActivity) getActivity();
         root.setTitle(R.string.shopping_list);
         agent = root.agent;
         locale = AppConfig.getInstance().getLocale();
         this.shareListener = this;
         storeClickable = true;
         setHasOptionsMenu(true);
         initImageLoader();
    }

	public void initImageLoader(){
        // Placeholder drawn while a row image loads: a light gray shape sized to the row image, so
        // rows keep their height before the image arrives.
        ShapeDrawable loader = new ShapeDrawable();
        loader.setIntrinsicHeight(CartRowAdapter.IMAGE_HEIGHT);
        loader.setIntrinsicWidth(CartRowAdapter.IMAGE_WIDTH);
        loader.getPaint().setColor(root.getResources().getColor(R.color.light_gray));
                
		imageLoader =  new ImageLoader(root, this, root.getImageMemoryCache());
		imageLoader.setLoaderDrawable(loader);
		imageLoader.setAnimationResource(R.anim.fadein);
		imageLoader.setNoImageResource(R.drawable.entry_no_image);
	}

	protected void initHeader(){
		// Builds the order header from the order history row layout; it is called again on every
		// order query result, so the header always starts from fresh views.
		header = inflater.inflate(R.layout.orderhistory_row, group, false);
		// AbsListView layout params are set because this view is used as a ListView header.
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		headericon = (ImageView) header.findViewById(R.id.order_icon);
		headerdate = (TextView) header.findViewById(R.id.order_date);
		headertitle = (TextView) header.findViewById(R.id.order_id);
		headerdesc = (TextView) header.findViewById(R.id.order_status);
		headerstore = (TextView) header.findViewById(R.id.order_store);
		headerprice = (TextView) header.findViewById(R.id.order_price);
		headerpayment = (TextView) header.findViewById(R.id.order_payment);
	}
	
	protected void initReservation(){
		// The reservation banner starts hidden; showReservation makes a new one and shows it.
		reservation = inflater.inflate(R.layout.reservation_info, group, false);
		reservation.setVisibility(View.GONE);
		reservation.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		reservationtext = (TextView) reservation.findViewById(R.id.reservation_info);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group , Bundle savedInstanceState) {
    	this.inflater = inflater;
    	this.group = group;
    	
    	// mainView is null only on the first view creation of this instance, so the cart and user
    	// listeners are registered once even though the view is inflated again each time.
    	if(mainView == null){
    	   	user = root.getCurrentUser();
	       	cart = user.getCart();
	       	cart.addListener(this);
			user.addListener(this);
    	}
		mainView = inflater.inflate(R.layout.cart_view, group, false);		
		cart_info = mainView.findViewById(R.id.cart_info);
		listView = (ListView) mainView.findViewById(R.id.cartlistview);
		initHeader();
		initReservation();
		progress_loader = mainView.findViewById(R.id.progressloader);
		loader_text = (TextView) mainView.findViewById(R.id.loadertext);
		loader_text.setText(R.string.loading_shopping_list);
		listView.setSelector(R.drawable.listview_selector);
		app_prefs = root.getAppPreferences();
		// A missing preference gives -1, which getSortType maps to DEFAULT.
		sorttype = getSortType(app_prefs.getInt(PREF_SORT_TYPE, -1));
		isNetworkFailed = root.isNetworkFailed();
	    // Registers for data loader callbacks, among them onCartReady, which renders the list when
	    // it was not rendered here.
	    root.getDataLoader().addListener(this);

		initCart(mainView);
		Log.d("CartFragment:: onCreateView ", "onCreateView :: setTitle");
	    root.setTitle(getResources().getString(R.string.shopping_list));

		// The list is drawn now only when the cart already has server data or the network is known
		// to be down; otherwise rendering waits for onCartReady.
		if(cart.isServerUpdated() || isNetworkFailed){
			renderView();
		}
		return mainView;
    }

	public void renderView(){
		// Draws the list, queries the processing order and the server cart status, then starts
		// polling. Calling renderView again restarts polling from 10 seconds, because
		// setupUpdateCheckPolling interrupts the previous thread.
		refreshCartUi();
		checkForOrder();
		checkForUpdates();
		if(root.isReservation()){
			showReservation();
		}
		cart.setTaskQueueListener(this);
		//Simple polling service initially every 10 seconds
		pollingTimer = 10000;
		orderPollLimiter = 0;
		
		setupUpdateCheckPolling();
	}
	
	private View warning;
	protected void showAlcoholWarning(){
        // The warning becomes visible as soon as any product contains alcohol, and the loop stops
        // there so later products cannot hide it again. Each non-alcohol product before that sets
        // it to GONE; with no products the loop never runs, which the size check below covers.
        warning = mainView.findViewById(R.id.alcohol_warning);
        for(ProductItem product : cart.getProductList()){
        	if(product.getContainsAlcohol()){
        		warning.setVisibility(View.VISIBLE);
        		break;
        	}
        	else{
        		warning.setVisibility(View.GONE);
        	}
        }
        if(cart.getProductList().size() < 1){
    		warning.setVisibility(View.GONE);
        }
	}
	
	protected void showReservation(){
		// A new banner view is made on each call, so a call after onReservationComplete shows
		// fresh text instead of the header that was removed.
		initReservation();
		listView.addHeaderView(reservation);
		reservation.setVisibility(View.VISIBLE);
		List<Object> aux = new ArrayList<Object>();
		try {
			// The list holds, at indices 0 to 4, a string, a Date and three strings that fill the
			// reserve_time_remaining format; the Date is formatted with the activity's date
			// format.
			aux = root.getReservation().getRemainingTimeText();
		} catch (ParseException e) {
			e.printStackTrace();
			listView.removeHeaderView(reservation);
			return;
		}
		DateFormat df = root.getDateFormat();
		Date d = ((Date)aux.get(1));
		String ds = df.format(d);
		final String reservationTextString = getString(R.string.reserve_time_remaining, ((String)aux.get(0)), ds, ((String)aux.get(2)), ((String)aux.get(3)), ((String)aux.get(4)));
		reservationtext.setText(reservationTextString);
		// Tapping the banner offers renewing, cancelling or closing. Only cancel removes the
		// banner at once; renewal redraws it in onReservationComplete.
		reservation.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(root);
				builder.setMessage(reservationTextString);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.reserve_slot_renew, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						refreshReservation();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.reserve_slot_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						cancelReservation();
						listView.removeHeaderView(reservation);
						dialog.dismiss();
					}
				});
				builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog confirmAlert = builder.create();
				confirmAlert.show();
			}
		});
	}
	
    protected void cancelReservation(){
    	// The reservation token is sent to the cancel endpoint, and the local reservation is
    	// cleared right after the task starts, without waiting for its result.
    	if(root.getReservation() != null){

    		SlotReservation reservation = root.getReservation();
    		String token = reservation.token;
			try{
				Bundle params = new Bundle();
				params.putString("token", token);
				ApiTask task = new ApiTask(root, "/api/order/cancel_slot_reservation", params, this);
				task.execute();
			 } catch (Exception e){
				e.printStackTrace();
			 }
			root.setReservation(null);
    	}
    }
    
    /**
     * Sends the token and the reserved price to the refresh endpoint; the result returns in
     * onReservationComplete.
     */
    protected void refreshReservation(){
    	if(root.getReservation() != null){
    		SlotReservation reservation = root.getReservation();
    		String token = reservation.token;
    		try{
    			Bundle params = new Bundle();
    			params.putString("token", token);
    			SlotReservationTask task = new SlotReservationTask(root, "/api/order/refresh_slot_reservation", params, reservation.price, this);
    			task.execute();
    		} catch (Exception e){
    			e.printStackTrace();
    		}
    	}
    }
	
	/**
	 * Entry point once the data loader has the cart, used when onCreateView did not render yet.
	 */
	public void onCartReady(Cart cart) {
		this.cart = cart;
		renderView();
	}
	
	 public void setupUpdateCheckPolling(){
	    	// Interrupting the previous thread makes its sleep throw InterruptedException, which
	    	// ends its loop, so only one polling thread keeps posting.
	    	if(th != null){
	    		th.interrupt();
	    	}
	    	runState = true;
	    	//Background timer; the interval grows by a second per round up to 30 seconds
			runnable = new Runnable() {
				@Override
				public void run() {	
					while (runState) {
						try {
							// Trace: the first wait is 10000 ms, after which pollingTimer becomes
							// 11000 and orderPollLimiter 1. After twenty rounds the timer reaches
							// 30000 and stops growing, and rounds 10, 20, 30 and so on also query
							// orders.
							Thread.sleep(pollingTimer);
							// runState is checked again after the sleep, so a pause during the
							// wait posts no further check.
							if (runState) {
								if(pollingTimer < 30000){
									pollingTimer += 1000;
								}
								orderPollLimiter++;
								// Posted through the handler so the check runs on the handler's
								// thread, not on the polling thread.
								mHandler.post(runnable2);
							}
							
						} catch (InterruptedException e) {
							break;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			    }	
			};
			runnable2 = new Runnable(){
	    		  public void run(){
	    			  checkForUpdates();
	    			  if(orderPollLimiter % 10 == 0){
	    				  checkForOrder();
	    			  }
	    		  }
	    	};
	    	th = new Thread(runnable);
	    	th.start();
	}
	
	/**
	 * Asks the cart for its server status. A success clears the network flag and rebuilds the list
	 * only when the result has cart_refresh true; a failure with no error object sets the flag,
	 * and every failure then refreshes the notice box and totals through displayCartInfo.
	 */
	protected void checkForUpdates(){
		cart.checkStatus(new CartTaskManager.CartTaskManagerListener() {
				
			public void onActionStart() {
			}
				
			@Override
			public void onActionFinish(boolean success, JSONObject result, JSONObject errors) {
				if(success){
					isNetworkFailed = false;
					if(result.optBoolean("cart_refresh", false)){
						refreshCartUi();
					}
				}
				else{
					if(errors == null){
						isNetworkFailed = true;
					}
					displayCartInfo();
				}
			}
		});
		// Runs right away rather than in the callback, so the warning reflects the cart as it is
		// when checkForUpdates is called.
		if(AppConfig.getInstance().isFunctionEnabled(AppConfig.ALCOHOL_WARNING)){
			showAlcoholWarning();
		}
	}
	
	protected void checkForOrder(){
		// Asks for up to 100 orders of type processing; the result arrives in the onQueryComplete
		// that takes an order list.
		Bundle params = new Bundle();
		params.putString("limit", "100");
		params.putString("type", "processing");
		try{
			OrderHistoryTask task = new OrderHistoryTask(root, "/api/order/list", params, this, false);
			task.execute();
		}
		catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// menu.clear drops items left by other fragments before this menu is inflated.
		menu.clear();
		inflater.inflate(R.menu.cart_menu, menu);
		menuSearch = menu.findItem(R.id.search);

		menuEmpty = menu.findItem(R.id.cart_clear);
		if(cart != null)
			menuEmpty.setVisible(true);
	    searchView = (SearchView) menuSearch.getActionView();
	    searchView.setQueryHint(root.getText(R.string.products_search_hint));
	    setSearchColor(menuSearch, root, menu);

		setBarResetOnFocus(menuSearch, root, menu);
		expandSearchBar(menuSearch, root, menu);

		// Search suggestions come from these two product types; picking one is handled through the
		// base search fragment.
		ProductItem.ProductType types[] = {ProductItem.ProductType.PT_PRODUCT, ProductItem.ProductType.KT_PRODUCT};
	    ProductsSuggestionProvider provider = new ProductsSuggestionProvider(root, types);
	    suggestor = new ProductSearchSuggestor(root, searchView, this, provider);
	    suggestor.init();
	}
	
	/**
	 * The dialog order puts DATE at 3 and RECIPE at 4, unlike the enum order, and -1 or any other
	 * number yields DEFAULT. Example: a stored 3 gives DATE.
	 */
	protected SortType getSortType(int which){
		SortType st = SortType.DEFAULT;
		switch(which){
			case 0: st = SortType.DEFAULT; break;
			case 1: st = SortType.ALPHABETICAL; break;
			case 2: st = SortType.PRICE; break;
			case 3: st = SortType.DATE; break;
			case 4: st = SortType.RECIPE; break;
		}
		return st;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Runs before the branches so a subclass can set checkoutIsActive for the checkout case
		// below.
		setCheckoutIsActiveFlag();
		User user = root.getCurrentUser();
		if (item.getItemId() == R.id.cart_sort) {
			result = selectSortCart();
		} else if(item.getItemId() == R.id.cart_share && cart.getTotalItems() > 0 && !user.isAnonymous()) {
			sharingOptions = new Dialog(root);
			sharingOptions.setContentView(R.layout.sharing_options);
			sharingOptions.setTitle(R.string.sharing_title);			
			
			emailButton = (TextView) sharingOptions.findViewById(R.id.share_by_email);
			smsButton = (TextView) sharingOptions.findViewById(R.id.share_by_sms);
			inputContact = (EditText) sharingOptions.findViewById(R.id.share_by);
			submitButton = (ImageButton) sharingOptions.findViewById(R.id.submit);
			
			emailButton.setOnClickListener(new ShareClickListener(SHARE_EMAIL_VIEW));
			smsButton.setOnClickListener(new ShareClickListener(SHARE_SMS_VIEW));
			sharingOptions.show();
			result = true;
		} else if (item.getItemId() == R.id.cart_share && (cart.getTotalItems() == 0 || user.isAnonymous())) {
			createToast(getResources().getString(R.string.sharing_not_logged_in));
			result = super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.cart_refresh) {
			agent.logEvent("Shopping List - Cart Refreshed");
			refreshCart();
			checkForOrder();
			result = true;
			
		} else if (item.getItemId() == R.id.cart_save) {
			agent.logEvent("Shopping List - Save list pressed");
	    	if(user.isAnonymous()){
	    		agent.logEvent("Shopping List - sign in screen from anon Save Shopping List");
	    		root.openLoginView();
	    		result = true;
	    	}
	    	else if(cart.isEmpty()){
	    		Toast.makeText(root, R.string.cannot_save_empty_list, Toast.LENGTH_LONG).show();
	    		result = true;
	    	}
	    	else{
		    	AlertDialog.Builder alert = new AlertDialog.Builder(root);
		    	alert.setTitle(R.string.save_shopping_list);
		    	alert.setMessage(R.string.save_shopping_list_name);
	
				final EditText cartSaveInputField = new EditText(root);
				alert.setView(cartSaveInputField);
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		
					public void onClick(DialogInterface dialog, int whichButton) {
						String savename = cartSaveInputField.getText().toString();
						// Names of 1 to 1999 characters are saved; an empty or longer name only
						// shows the long-name toast.
						if(savename.length() < 2000 && savename.length() > 0){
							cart.saveCart(savename, new CartTaskManager.CartTaskManagerListener() {
								
								@Override
								public void onActionStart() {
								}
								
								@Override
								public void onActionFinish(boolean success, JSONObject result, JSONObject errors) {
									if(success){
										agent.logEvent("Shopping List - List Saved");
										createToast(root.getString(R.string.shopping_list_saved));
									}
									else{
										createToast(root.getString(R.string.shopping_list_save_failed));
									}
									
								}
							});
						}
						else {
							createToast(root.getString(R.string.shopping_list_save_long_name));
						}
					}
				});
		
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				  }
				});
		
				alert.show();
	    		result = true;
	    	}
		} else if (item.getItemId() == R.id.cart_load) {
			agent.logEvent("Shopping List - Saved lists fetched");
	    	if(user.isAnonymous()){
	    		agent.logEvent("Shopping List - sign in screen from anon Load Shopping List");
	    		root.openLoginView();
	    		result = true;
	    	}
	    	else{
	    		Fragment f = new PreviewCartListFragment();
	    		root.pushFragment(f, PreviewCartListFragment.TAG);
	    		result = true;
	    	}
		} else if (item.getItemId() == R.id.cart_clear_bought) {
			agent.logEvent("Shopping List - Bought products cleared");
			// Bought products are removed both from the server cart and from the shown groups; the
			// server results are ignored.
			for(int i = 0; i < cartLists.size(); i++){
				for(int j = 0; j < cartLists.get(i).size(); j++){
					ProductItem product = cartLists.get(i).get(j);
					if(product.isBought()){
						try{
							cart.removeItem(product, new CartTaskManager.CartTaskManagerListener(){
								@Override
								public void onActionFinish(boolean success, JSONObject result, JSONObject errors) {}
								@Override
								public void onActionStart() {}
							}
							);
						}
						catch (Exception e){}
						cartLists.get(i).remove(j);
						// Steps back after a removal so the item shifted into position j is
						// checked too. Example: for [bought, milk], removing index 0 and
						// decrementing to -1 makes the next pass look at milk at index 0.
						j--;
					}
				}
				// The list is redrawn after each group is processed.
				oListAdapter.notifyDataSetChanged();
			}
			result = true;
		}  else if(item.getItemId() == R.id.cart_clear) {
		AlertDialog.Builder clearBuilder = new AlertDialog.Builder(root);
		clearBuilder.setMessage(R.string.clear_cart_confirm)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// The loader overlay covers the list while clearing; on success the
							// clear menu item is hidden and the list rebuilt.
							cart.clearCart(new CartTaskManager.CartTaskManagerListener() {

								@Override
								public void onActionStart() {
									loader_text.setText(R.string.clearing_cart);
									progress_loader.setBackgroundColor(root.getResources().getColor(R.color.white_transparent));
									progress_loader.setVisibility(View.VISIBLE);
								}

								@Override
								public void onActionFinish(boolean success, JSONObject result, JSONObject errors) {
									if (success) {
										agent.logEvent("Shopping List - Shopping list cleared");
										menuEmpty.setVisible(false);
										refreshCartUi();
									} else {
										Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show();
									}
									progress_loader.setVisibility(View.INVISIBLE);
								}
							});
						} catch (Exception e) {
							Log.e("cart", Log.getStackTraceString(e));
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog clearDialog = clearBuilder.create();
		clearDialog.show();
			result = true;
	   } else{
	    	// While checkoutIsActive is true, only the checkout id is handled here and other ids
	    	// return false; when it is false, every remaining id goes to the superclass.
	    	if(checkoutIsActive){
				if (item.getItemId() == R.id.cart_checkout ) {
					// Opens the order flow and marks the first drawer item; an empty cart only
					// gets a toast.
					if (cart.getTotalItems() > 0) {
						agent.logEvent("Navigation Drawer - Order");
						root.switchFragment("order");
						root.setSelectedDrawerItem(0, false);
					} else {
						Toast.makeText(root, R.string.cart_is_empty, Toast.LENGTH_SHORT).show();
					}
					result= true;
				}
	    	}
	    	else{
	    		result = super.onOptionsItemSelected(item);
	    	}
	    }

		return result;
	}
	
	protected boolean selectSortCart(){
	 	AlertDialog.Builder sort = new AlertDialog.Builder(root);
		agent.logEvent("Shopping List - Cart Sort pressed");
		sort.setTitle(R.string.sort_shopping_list);
		 sort.setItems(R.array.sort, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// which is the row index in the sort array. It is mapped to a SortType and also
		    	// stored as is under PREF_SORT_TYPE, then the list is rebuilt in the new order.
		    	sorttype = getSortType(which);
		    	switch(which){
		    		case 0: agent.logEvent("Shopping List - Cart Sorted (Default)"); break;
		    		case 1: agent.logEvent("Shopping List - Cart Sorted (Alphabetical)"); break;
		    		case 2: agent.logEvent("Shopping List - Cart Sorted (By price)"); break;
		    		case 3: agent.logEvent("Shopping List - Cart Sorted (By date)"); break;
		    		case 4: agent.logEvent("Shopping List - Cart Sorted (By recipe)"); break;
		    	}
		    	//Save selected sort type.
		    	SharedPreferences.Editor edit = app_prefs.edit();
		    	edit.putInt(PREF_SORT_TYPE, which);
		    	edit.commit();

		    	refreshCartUi();
		    }
		 });
		 sort.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {

		    }
		 });
		
		sort.show();
		return true;
	}
	
	/**
	 * Does nothing here; subclasses can set checkoutIsActive before a menu item is handled.
	 */
	protected void setCheckoutIsActiveFlag(){
	}

	/**
	 * Fills the share contact field; this is used when a contact comes back from the picker
	 * started by SHARE_EMAIL or SHARE_SMS.
	 */
	public void populateShareField(String phonenumber) {
		inputContact.setText(phonenumber);
		inputContact.invalidate();
	}
	
	public void onPause() {
		super.onPause();

		if(progress != null){
			progress.dismiss();
		}
		
		// Stopping sets the loop flag to false and drops queued posts. The thread itself ends
		// after its current sleep, and onResume restarts polling because th stays set.
		if(th != null){
			runState = false;
			mHandler.removeCallbacks(runnable);
			mHandler.removeCallbacks(runnable2);
		}
	}
	
    /**
     * Needs mainView already inflated; updateStoreInfo colours these total views, so they are
     * looked up first.
     */
    protected void initCart(View mainView){
        totQuantity = (TextView) mainView.findViewById(R.id.cart_tot_quantity);
        totPrice = (TextView) mainView.findViewById(R.id.cart_tot_price);
        
        totQuantityText = (TextView) mainView.findViewById(R.id.cart_tot_quantity_text);
        totPriceText = (TextView) mainView.findViewById(R.id.cart_tot_price_text);
        
        updateStoreInfo();
    }
    
    public void updateStoreInfo(){
    	storeText = (TextView) mainView.findViewById(R.id.cart_store_text);
    	opHours = (TextView) mainView.findViewById(R.id.cart_opening_hours);
    	storeBlock = mainView.findViewById(R.id.cart_store);
    	cartHeader = mainView.findViewById(R.id.cart_header);
		storeLogo = (ImageView) mainView.findViewById(R.id.storelogo);
    	store_loader = mainView.findViewById(R.id.progressloaderbar);

		// Without a selected store, the header keeps its layout defaults and the store loader
		// stays visible.
		User user = root.getCurrentUser();
		StoreItem store = user.getSelectedStore();
		if(store != null){
			Resources resources = root.getResources();

			String storeChain = store.getFormattedChainName();
			// With a single chain the resource names lose the chain prefix. Example: chain "abc"
			// gives "abc_brand_color" and "abc_fore_color", while a single chain gives
			// "_brand_color" and "_fore_color".
			if(AppConfig.getInstance().isFunctionEnabled(AppConfig.SINGLE_CHAIN)){
				storeChain = "";
			}
			// NOTE: app chain color resources are looked up by name.
			String bg_id = storeChain + "_brand_color";
			String fg_id = storeChain + "_fore_color";
			Log.d("debug-brand", "bg-id " + bg_id);


			// These stay 0 when a logo or colour resource is missing, since the exception is
			// swallowed; they are passed on as the chain colour argument of getAppColor.
			int bg_color = 0;
			int fg_color = 0;

			try {
				// The logo resource name is "chain_" plus the lower-cased chain name, looked up by
				// name in this package.
				String logo = "chain_" + store.getFormattedChainName().toLowerCase();
				int logoDrawable = getResources().getIdentifier(logo, "drawable", root.getPackageName());
				storeLogo.setImageResource(logoDrawable);
				bg_color = resources.getColor(resources.getIdentifier(bg_id, "color", root.getPackageName()));
				fg_color = resources.getColor(resources.getIdentifier(fg_id, "color", root.getPackageName()));
			} catch(Exception e) {

			}
			cartHeader.setBackgroundColor(AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, bg_color, root));
			totQuantity.setTextColor(AppConfig.getInstance().getAppColor(AppConfig.SECONDARY_COLOR, fg_color, root));
			totPrice.setTextColor(AppConfig.getInstance().getAppColor(AppConfig.SECONDARY_COLOR, fg_color, root));
			totQuantityText.setTextColor(AppConfig.getInstance().getAppColor(AppConfig.SECONDARY_COLOR, fg_color, root));
			totPriceText.setTextColor(AppConfig.getInstance().getAppColor(AppConfig.SECONDARY_COLOR, fg_color, root));

			storeText.setTextColor(AppConfig.getInstance().getAppColor(AppConfig.SECONDARY_COLOR, fg_color, root));
			opHours.setTextColor(AppConfig.getInstance().getAppColor(AppConfig.SECONDARY_COLOR, fg_color, root));
			updateStoreLogo(store);

	    	try{
	    		// Opening time for index 0; any failure blanks the text instead of ending the
	    		// update.
	    		opHours.setText(store.getDisplayableOpeningTime(0, root));
			}
			catch (Exception e) {
				opHours.setText("");
			}
			storeName = store.getName();
			storeText.setText(storeName);
			storeBlock.setClickable(storeClickable);

	    	if(storeClickable){
	    		storeBlock.setOnClickListener(new View.OnClickListener(){
	    			@Override
	    			public void onClick(View v) {
	    				agent.logEvent("Shopping List - Store Fragment opened");

	    				Fragment f = new StoreListPagerFragment();
	    				root.pushFragment(f, "stores");
	    			}
	    		});
	    	}
			store_loader.setVisibility(View.GONE);
		}
    }

	// overriden by custom CartFragment:s
	protected void updateStoreLogo(StoreItem store) {
	}

	/**
	 * Builds the row adapter for one group through AppConfig.loadDynamicClass, using the
	 * constructor (MasterFragmentActivity, int, Object, boolean). If the class cannot be loaded or
	 * constructed, the exception is swallowed and the plain CartRowAdapter is used, so the result
	 * is never null.
	 */
	protected CartRowAdapter getCartRowAdapter(int index){
		Class c = AppConfig.loadDynamicClass("cart.CartRowAdapter");
		Class cArg [] = new Class[4];
		cArg[0] = MasterFragmentActivity.class;
		cArg[1] = int.class;
		cArg[2] = Object.class;
		cArg[3] = boolean.class;
		CartRowAdapter adapter = null;
		try{
			adapter = (CartRowAdapter) c.getDeclaredConstructor(cArg).newInstance(root, R.layout.cart_row, cartLists.get(index), true);
		}
		catch (Exception e) {
		}
		if(adapter == null){
			adapter = new CartRowAdapter(root, R.layout.cart_row, cartLists.get(index), true);
		}
		return adapter;
	}

    protected void renderCartList(){
    	// Both adapters are rebuilt on every call, so row state lives only in cartLists and the
    	// cart.
    	adapterList = new ArrayList<CartRowAdapter>();
    	oListAdapter = new CartListAdapter(root);
        oListAdapter.setController(CartFragment.this);
        oListAdapter.setImageLoader(imageLoader);
	    for(int i = 0; i < cartLists.size(); i++){
	    	CartRowAdapter adapter = getCartRowAdapter(i);
	    	// Each row adapter gets the cart and user so its rows can act on items directly.
	    	adapter.setCart(cart);
			adapter.setUser(user);
	    	// Empty groups still get an adapter in adapterList but no section, which keeps
	    	// adapterList aligned with cartLists.
	    	adapterList.add(adapter);
	        if(cartLists.get(i).size() > 0){
				// Under DEFAULT, each group is titled by the first product's zone (with indoor
				// maps and a known zone) or by its aisle, falling back to an empty title. RECIPE
				// uses the recipe name, and the single flat group of the other sorts gets a fixed
				// label.
				if(sorttype == SortType.DEFAULT){
					if(AppConfig.getInstance().isFunctionEnabled(AppConfig.INDOOR_MAPS)){
						if(cartLists.get(i).get(0).getProductLocation() != null && cartLists.get(i).get(0).getProductLocation().getZone() != null) {
							oListAdapter.addSection(cartLists.get(i).get(0).getProductLocation().getDisplayableZone(root), adapter);
						}
						else{
							oListAdapter.addSection(cartLists.get(i).get(0).getAisle(), adapter);
						}
					}
					else{
						if(cartLists.get(i).get(0).getAisle() != null)
							oListAdapter.addSection(cartLists.get(i).get(0).getAisle(), adapter);
						else
							oListAdapter.addSection("", adapter);
					}
				}
				else if(sorttype == SortType.ALPHABETICAL){
					oListAdapter.addSection(root.getString(R.string.sort_by_alpha), adapter);
				}
				else if(sorttype == SortType.DATE){
					oListAdapter.addSection(root.getString(R.string.sort_by_date), adapter);
				}
				else if(sorttype == SortType.PRICE){
					oListAdapter.addSection(root.getString(R.string.sort_by_price), adapter);
				}
				else if(sorttype == SortType.RECIPE){
					if(cartLists.get(i).get(0).getRecipeName() != null)
						oListAdapter.addSection(cartLists.get(i).get(0).getRecipeName(), adapter);
					else 
						oListAdapter.addSection("", adapter);
				}
			}
	    }
	    listView.setAdapter(oListAdapter);
	    listView.setClickable(true);
	    listView.setEnabled(true);
	    listView.setFocusable(true);
	    listView.setFocusableInTouchMode(true);
    }
    
    /**
     * Order matters: sortCart reads the groups convertCartToSections just made, and renderCartList
     * draws the sorted groups. displayCartInfo then updates the totals, and the loader is hidden.
     */
    public void refreshCartUi(){
    	convertCartToSections();
		sortCart();
    	renderCartList();
    	displayCartInfo();
    	progress_loader.setVisibility(View.GONE);
    }

    /**
     * Compares zone strings as text, so it needs a location and a zone on both products; "10"
     * sorts before "9".
     */
    public class LocationComparator implements Comparator<ProductItem>{
		public int compare(ProductItem obj1, ProductItem obj2){
			String zone1 = obj1.getProductLocation().getZone();
			String zone2 = obj2.getProductLocation().getZone();
			return zone1.compareTo(zone2);
		}
	}

	/**
	 * Sorts the product list returned by the cart in place with AisleComparator, then walks it and
	 * starts a new group whenever the grouping key differs from the first item of the current
	 * group; because the list is sorted, equal keys are adjacent. The last group is added after
	 * the loop, so an empty cart yields one empty group.
	 */
	public void convertCartToSections(){
        cartLists = new ArrayList<ArrayList<ProductItem>>();
        
		List<ProductItem> product_list = cart.getProductList(); 
		
		List<ProductItem> tempArray = new ArrayList<ProductItem>();
		
		//Sort by aisle number
		Collections.sort(product_list, new AisleComparator());
				
		for(int i = 0; i < product_list.size(); i++){
			if(AppConfig.getInstance().isFunctionEnabled(AppConfig.INDOOR_MAPS)){
				if(tempArray.isEmpty()){
					tempArray.add(product_list.get(i));
				}
				else
				{
					// With indoor maps the key is the zone when it is present and not the text
					// "null", otherwise the aisle number minus 50000 as text; Integer.valueOf
					// needs numeric aisle numbers here. Example: aisle "50012" without a zone
					// gives key "12", which groups with a product whose zone is "12".
					int aisleNum = Integer.valueOf(product_list.get(i).getAisle_number()) - 50000;
					int tempAisleNum = Integer.valueOf(tempArray.get(0).getAisle_number()) - 50000;
					String zone = String.valueOf(aisleNum);
					String zone2 = String.valueOf(tempAisleNum);
					if(product_list.get(i).getProductLocation() != null &&
							product_list.get(i).getProductLocation().getZone() != null &&
							!product_list.get(i).getProductLocation().getZone().contentEquals("null")){
						zone = product_list.get(i).getProductLocation().getZone();
					}
					if(tempArray.get(0).getProductLocation() != null &&
							tempArray.get(0).getProductLocation().getZone() != null &&
							!tempArray.get(0).getProductLocation().getZone().contentEquals("null")){
						zone2 = tempArray.get(0).getProductLocation().getZone();
					}
					if(zone.contentEquals(zone2)){
						tempArray.add(product_list.get(i));
					}
					else{
						cartLists.add(new ArrayList<ProductItem>(tempArray));
						tempArray.clear();
						tempArray.add(product_list.get(i));
					}
				}
			}
			else{
				if(tempArray.isEmpty()){
					tempArray.add(product_list.get(i));
				}
				else if(product_list.get(i).getAisle_number().contentEquals(tempArray.get(0).getAisle_number())){
					tempArray.add(product_list.get(i));	
				}
				else{
					cartLists.add(new ArrayList<ProductItem>(tempArray));
					tempArray.clear();
					tempArray.add(product_list.get(i));
				}
			}
		}
		cartLists.add(new ArrayList<ProductItem>(tempArray));
    }
    
    /**
     * Turns the loader into an error message by hiding its progress bar; used when a manual
     * refresh or a store query fails.
     */
    public void showError(View layout){
    	Resources resources = root.getResources();
    	layout.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);
		TextView tv = (TextView) layout.findViewById(R.id.loadertext);
		tv.setText(resources.getText(R.string.error_perform_action));
		tv.setTextColor(resources.getColor(R.color.errortext));
    }

    public void refreshCart(){
		// The returned task is kept for onDestroy; the overlay shows during the request and is
		// hidden before the result is handled.
		refreshTask = cart.refreshCart(new CartTaskManager.CartTaskManagerListener() {
			
			@Override
			public void onActionStart() {
				loader_text.setText(R.string.load_shopping_list);
				progress_loader.setBackgroundColor(root.getResources().getColor(R.color.white_transparent));
				progress_loader.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onActionFinish(boolean success, JSONObject result, JSONObject errors) {
				progress_loader.setVisibility(View.INVISIBLE);
				if(success){
					isNetworkFailed = false;
					refreshCartUi();
				}
				else {
					showError(mainView);
				}
				
			}
		});
    }

    public void displayCartInfo(){
		View v = mainView.findViewById(R.id.notice_box);
    	Button enable_btn = (Button) v.findViewById(R.id.enable_network);
    	// The singular label is used only for exactly one item; zero uses the plural.
    	int total_res = cart.getTotalItems() == 1 ? R.string.cart_product : R.string.cart_products;
		v.setVisibility(isNetworkFailed ? View.VISIBLE : View.GONE);
    	
    	enable_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent locationOptionsIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(locationOptionsIntent);
			}
		});
		totQuantityText.setText(total_res);
		totPrice.setText(cart.getDisplayableTotalPrice());
		totQuantity.setText(""+cart.getTotalItems());
    	// The empty-cart info shows for a total of 0 or less.
    	cart_info.setVisibility(cart.getTotalItems() <= 0 ? View.VISIBLE : View.GONE);
    }
    
    protected void sortCart(){
    	// DEFAULT keeps the aisle groups. DATE, ALPHABETICAL and PRICE flatten all groups into one
    	// sorted group. RECIPE flattens, sorts by recipe guid, regroups runs of equal guid, then
    	// sorts each group by name; this needs a non-null guid on every product.
    	if(sorttype != SortType.DEFAULT){
    		if(sorttype == SortType.DATE){
    			ArrayList<ProductItem> tempList = new ArrayList<ProductItem>();
    			for(int i = 0; i < cartLists.size(); i++){
    				for(int j = 0; j < cartLists.get(i).size(); j++){
    					tempList.add(cartLists.get(i).get(j));
    				}
    			}
    			// DateComparator puts the most recently updated product first.
    			Collections.sort(tempList, new DateComparator());
			cartLists.clear();
			cartLists.add(tempList);
    		}
    		else if(sorttype == SortType.ALPHABETICAL){
    			ArrayList<ProductItem> tempList = new ArrayList<ProductItem>();
    			for(int i = 0; i < cartLists.size(); i++){
    				for(int j = 0; j < cartLists.get(i).size(); j++){
    					tempList.add(cartLists.get(i).get(j));
    				}
    			}    			
    			Collections.sort(tempList, new AlphabeticalComparator());

			cartLists.clear();
    			cartLists.add(tempList);
    		}
    		else if(sorttype == SortType.PRICE){
    			ArrayList<ProductItem> tempList = new ArrayList<ProductItem>();
    			for(int i = 0; i < cartLists.size(); i++){
    				for(int j = 0; j < cartLists.get(i).size(); j++){
    					tempList.add(cartLists.get(i).get(j));
    				}
    			}   
    			Collections.sort(tempList, new PriceComparator());
			cartLists.clear();
    			cartLists.add(tempList);
    		}
    		else if(sorttype == SortType.RECIPE){
    			ArrayList<ProductItem> listArray = new ArrayList<ProductItem>();
    			for(int i = 0; i < cartLists.size(); i++){
    				for(int j = 0; j < cartLists.get(i).size(); j++){
    					listArray.add(cartLists.get(i).get(j));
    				}
    			}  
    			Collections.sort(listArray, new RecipeComparator());
    			ArrayList<ProductItem> tempArr = new ArrayList<ProductItem>();
    			cartLists.clear();
    			for(int i = 0; i < listArray.size(); i++){
    				if(tempArr.isEmpty()){
    					tempArr.add(listArray.get(i));
    				}
    				else if(listArray.get(i).getRecipeGuid().contentEquals(tempArr.get(0).getRecipeGuid())){
    					tempArr.add(listArray.get(i));
    				}
    				else{
    					cartLists.add(new ArrayList<ProductItem>(tempArr));
    					tempArr.clear();
    					tempArr.add(listArray.get(i));
    				}
    			}
    			cartLists.add(new ArrayList<ProductItem>(tempArr));
    			for(int i = 0; i < cartLists.size(); i++){
    				Collections.sort(cartLists.get(i), new AlphabeticalComparator());
    			}
    		}
    	}
    }
    	
	public class ShareClickListener implements View.OnClickListener {
		/**
		 * Which step of the share dialog this listener performs; one class serves every button,
		 * and the dialog is rewired by swapping in listeners with other ids.
		 */
		protected int listenerId;
		
		public ShareClickListener(int listenerId) {
			this.listenerId = listenerId;
		}
		
		@Override
		public void onClick(View v) {
			// An id of 0 only redraws the clicked view.
			if (listenerId == 0) {
				v.invalidate();
			} 
			else if(listenerId == SHARE_EMAIL_VIEW)
			{
				// In email mode the SMS button is reused to show the last email shared to, and
				// clicking it resends there; it stays hidden when there is none.
				String prevShare = checkForPreviousShare(listenerId);
				
				smsButton.setVisibility(View.GONE);
				if(prevShare != null){
					smsButton.setText(prevShare);
					smsButton.setVisibility(View.VISIBLE);
					smsButton.setOnClickListener(new ShareClickListener(SHARE_PREVIOUS_EMAIL));
				}
				sharingOptions.setTitle(R.string.email_hint);
				emailButton.setText(R.string.sharing_options_select_contact);
				inputContact.setHint(R.string.email_hint);
				inputContact.setVisibility(View.VISIBLE);
				submitButton.setVisibility(View.VISIBLE);
				emailButton.setOnClickListener(new ShareClickListener(SHARE_EMAIL));
				submitButton.setOnClickListener(new ShareClickListener(SHARE_SUBMIT_EMAIL));
			} 
			else if (listenerId == SHARE_SMS_VIEW) {			
				String prevShare = checkForPreviousShare(listenerId);
				
				smsButton.setVisibility(View.GONE);
				if(prevShare != null){
					smsButton.setText(prevShare);
					smsButton.setVisibility(View.VISIBLE);
					smsButton.setOnClickListener(new ShareClickListener(SHARE_PREVIOUS_SMS));
				}
				sharingOptions.setTitle(R.string.sharing_options_sms);
				emailButton.setText(R.string.sharing_options_select_contact);
				inputContact.setHint(R.string.phone_hint);
				inputContact.setVisibility(View.VISIBLE);
				submitButton.setVisibility(View.VISIBLE);
				emailButton.setOnClickListener(new ShareClickListener(SHARE_SMS));
				submitButton.setOnClickListener(new ShareClickListener(SHARE_SUBMIT_SMS));
			} 
			else if (listenerId == SHARE_EMAIL) {
				// Opens the contact picker with SHARE_EMAIL as its request code; the chosen
				// contact is put into the field through populateShareField.
				root.startContactsIntent(SHARE_EMAIL);
			}
			else if(listenerId == SHARE_SUBMIT_EMAIL)
			{
				// The typed address is trimmed and validated; the to_name field carries the user's
				// own email.
				if(Util.isValidEmail(inputContact.getText().toString().trim())) {	
					Bundle params = new Bundle();
					params.putString("email", inputContact.getText().toString().trim());
					params.putString("to_name", user.getEmail());
					String apiFunction = "/api/message/email";
					try{
						task = new CartShareTask(root, cart, params, shareListener, apiFunction, SHARE_EMAIL);
						task.execute();
					} catch (Exception e){
						e.printStackTrace();
					}
					// The dialog closes once the task is started, and the outcome is reported in
					// onComplete.
					sharingOptions.dismiss();
				}
				else{
					createToast(getResources().getString(R.string.invalid_email));
				}
			} 
			else if (listenerId == SHARE_SMS) {
				root.startContactsIntent(SHARE_SMS);
			} 
			else if (listenerId == SHARE_SUBMIT_SMS)
			{
				if(Util.isValidNumber(inputContact.getText().toString().trim())) {
					Bundle params = new Bundle();
					// Spaces are removed from the number before sending, while validation runs on
					// the trimmed text.
					String num = inputContact.getText().toString().replace(" ", "");
					params.putString("num", num);
					String apiFunction = "/api/message/sms";
					try{
						task = new CartShareTask(root, cart, params, shareListener, apiFunction, SHARE_SMS);
						task.execute();
					} catch (Exception e){
						e.printStackTrace();
					}
					sharingOptions.dismiss();
				}
				else{
					createToast(getResources().getString(R.string.sharing_invalid_sms));
				}
			}
			else if (listenerId == SHARE_PREVIOUS_EMAIL)
			{
				// The remembered contact is sent again without validation; onComplete stored it
				// only after a successful share.
				Bundle params = new Bundle();
				params.putString("email", smsButton.getText().toString().trim());
				params.putString("to_name", user.getEmail());
				String apiFunction = "/api/message/email";
				try{
					task = new CartShareTask(root, cart, params, shareListener, apiFunction, SHARE_EMAIL);
					task.execute();
				} catch (Exception e){
					e.printStackTrace();
				}
				sharingOptions.dismiss();
			}
			else if (listenerId == SHARE_PREVIOUS_SMS)
			{
				Bundle params = new Bundle();
				
				String num = smsButton.getText().toString().replace(" ", "");
				
				params.putString("num", num);
				String apiFunction = "/api/message/sms";
				try{
					task = new CartShareTask(root, cart, params, shareListener, apiFunction, SHARE_SMS);
					task.execute();
				} catch (Exception e){
					e.printStackTrace();
				}
				sharingOptions.dismiss();
			}
		}
		
		/**
		 * Reads the last contacts saved by onComplete and returns the one matching the view id, or
		 * null when it is empty or the id is not a view id.
		 */
		protected String checkForPreviousShare(int id){
			SharedPreferences sp = root.getPreferences();
			String prevEmail = sp.getString("previous_share_email", "");
			String prevSms = sp.getString("previous_share_sms", "");
			
			if(id == SHARE_EMAIL_VIEW && prevEmail.length() > 0){
				return prevEmail;
			}
			else if(id == SHARE_SMS_VIEW && prevSms.length() > 0){
				return prevSms;
			}
			return null;
		}
	}


    /**
     * The sort key is an integer. With indoor maps it is the zone number, else the aisle number
     * minus 50000, else 0; without indoor maps it is the aisle number, or 0 when missing. Example:
     * aisle "50003" with no zone gives 3, which sorts before zone "7". Non-numeric values make
     * Integer.valueOf throw.
     */
    public class AisleComparator implements Comparator<ProductItem>{
		public int compare(ProductItem obj1, ProductItem obj2){
			Integer key1;
			Integer key2;
			if(AppConfig.getInstance().isFunctionEnabled(AppConfig.INDOOR_MAPS)){
				if(obj1.getProductLocation() != null && obj1.getProductLocation().getZone() != null && !obj1.getProductLocation().getZone().contentEquals("null")){
					key1 = Integer.valueOf(obj1.getProductLocation().getZone());
				}
				else if(obj1.getAisle_number() != null){
					key1 = Integer.valueOf(obj1.getAisle_number()) - 50000;
				}
				else{
					key1 = 0;
				}

				if(obj2.getProductLocation() != null && obj2.getProductLocation().getZone() != null && !obj2.getProductLocation().getZone().contentEquals("null")){
					key2 = Integer.valueOf(obj2.getProductLocation().getZone());
				}
				else if(obj2.getAisle_number() != null){
					key2 = Integer.valueOf(obj2.getAisle_number()) + (-50000);
				}
				else{
					key2 = Integer.valueOf(0);
				}
				
			}
			else{
				key1 = obj1.getAisle_number() != null ? Integer.valueOf(obj1.getAisle_number()) : 0; 
				key2 = obj2.getAisle_number() != null ? Integer.valueOf(obj2.getAisle_number()) : 0; 
			}
			
			return key1.compareTo(key2);
		}
	}


	/**
	 * Ascending by each product's total price.
	 */
	public class PriceComparator implements Comparator<ProductItem>{
			public int compare(ProductItem obj1, ProductItem obj2){
				Float price1 = obj1.getTotalPrice();
				Float price2 = obj2.getTotalPrice();
				return price1.compareTo(price2);
			}
		}


	/**
	 * Compares names after normalize with String.compareTo, so upper-case letters come before
	 * lower-case ones.
	 */
	public class AlphabeticalComparator implements Comparator<ProductItem>{
		public int compare(ProductItem obj1, ProductItem obj2){
			String name1 = obj1.getName();
			String name2 = obj2.getName();
			name1 = normalize(name1);
			name2 = normalize(name2);
			return name1.compareTo(name2);
		}
	}

	/**
	 * Returns the name unchanged; it is public so a subclass can adjust names before alphabetical
	 * comparison.
	 */
	public String normalize(String s) {
		return s;
	}

	/**
	 * Compares delivery dates as strings, so the earliest date comes first only when the date
	 * format sorts lexically.
	 */
	public class OrderDateComparator implements Comparator<OrderHistoryItem>{
		public int compare(OrderHistoryItem obj1, OrderHistoryItem obj2){
			return obj1.getDelivery_date().compareTo(obj2.getDelivery_date());
		}
	}


	/**
	 * Newest first, by reversing the compared arguments.
	 */
	public class DateComparator implements Comparator<ProductItem>{
		public int compare(ProductItem obj1, ProductItem obj2){
			return obj2.getUpdatedAt().compareTo(obj1.getUpdatedAt());
		}
	}


	/**
	 * Orders by recipe guid so the products of one recipe become adjacent for grouping in
	 * sortCart.
	 */
	public class RecipeComparator implements Comparator<ProductItem>{
			public int compare(ProductItem obj1, ProductItem obj2){
				String recipe1 = obj1.getRecipeGuid();
				String recipe2 = obj2.getRecipeGuid();
				return recipe1.compareTo(recipe2);
			}
		}
	
	public void createToast(String text)
	{
		Toast.makeText(root, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Cancels any pending manual refresh and releases the image loader before the fragment is
	 * destroyed.
	 */
	public void onDestroy() {
	    if (refreshTask != null) {
	    	refreshTask.cancel(false);
	    }
		clean();
	    super.onDestroy();
	}

	@Override
	public void onReady(User user) {
	}
	
	/**
	 * Cart change callback; the full list is rebuilt, not only the changed rows.
	 */
	public void onCartUpdated(){
		refreshCartUi();
	}

	@Override
	public void onNetworkFailed() {
		// Marks the network as down and shows the notice box.
		isNetworkFailed = true;
		displayCartInfo();
	}

	@Override
	public void onTaskEmpty() {

	}
	
	@Override
	public void onHaveUpdate() {
		// Same rebuild as a cart update.
		refreshCartUi();
	}
	
	@Override
	public void clean(){
		if(imageLoader != null){
			imageLoader.clean();
		}
	}

	@Override
	public void onStoreListReady(List<StoreItem> storeList) {
	}

	@Override
	public void onStoreReady(StoreItem store) {
		// Store data arrived, so the header is recoloured and relabelled.
		updateStoreInfo();
	}
	
	@Override
	public void onProfileReady(User user) {
	}

	@Override
	public void onSessionAvailable(String session_key, User user) {
	}
	
	@Override
	public void onQueryStart(boolean start){
	}

	@Override
	public void onQueryComplete(Boolean success, List<OrderHistoryItem> listArray, int num_result) {
		// Reset first so that a null or empty result removes the order header.
		order = null;
		if(listArray != null){
			if(listArray.size() > 0){
				List<OrderHistoryItem> sortedList = listArray;
		    	// Sorts the returned list in place by delivery date and shows its first order.
		    	Collections.sort(sortedList, new OrderDateComparator());
		    	order = sortedList.get(0);
			}
		    if(order == null){
		    	header.setVisibility(View.GONE);
		    	// The adapter is detached while headers change and reattached afterwards, so the
		    	// list rebuilds with the new header set.
		    	listView.setAdapter(null);
				listView.removeHeaderView(header);
				listView.setAdapter(oListAdapter);	    	
		    }
		    else{
		    	listView.setAdapter(null);
		    	if(listView.getHeaderViewsCount() > 0)
		    		listView.removeHeaderView(header);
		    	// A new header view is inflated for each order result and replaces the old one.
		    	initHeader();
		    	listView.addHeaderView(header);
		    	listView.setAdapter(oListAdapter);
				header.setVisibility(View.VISIBLE);
				reservation.setVisibility(View.VISIBLE);
				int vendorid;
				vendorid = order.getVendor_id();

				String title = root.getString(R.string.order_item_title);
				headertitle.setText(title+" #"+vendorid);
				
		        int code = 0;
				int type;

		        // Takes the first history code that is not 12; if every code is 12, the last one
		        // is used. Example: codes [12, 12, 3] give 3. With no history, the icon uses 0 and
		        // the status text uses -1.
		        if(order.getHistory_codes().size() > 0 && order.getHistory_dates().size() > 0){
		        	for(int i = 0; i < order.getHistory_codes().size(); i++){
		        		code = order.getHistory_codes().get(i);
		        		if(code==12)
		        			continue;
		        		else
		        			break;
		        	}
		        	type = order.getDeliveryType();
					headericon.setImageResource(OrderHistoryRowAdapter.getIconDrawable(code, type));        	
					headerdesc.setText(OrderHistoryRowAdapter.getStatusText(code, type));
		        }
		        else{
		        	code = 0;
		        	type = order.getDeliveryType();
					headericon.setImageResource(OrderHistoryRowAdapter.getIconDrawable(code, type));
					headerdesc.setText(OrderHistoryRowAdapter.getStatusText(-1, type));
		        }
		        
				String start = order.getDelivery_slot().start;
				String end = order.getDelivery_slot().end;
				String delDate = order.getDelivery_date();
	        	
	        	// With a slot start and end, the text becomes "formatted date | start - end"; when
	        	// the first history code is 5 and the slot has a time, it becomes "formatted date
	        	// | time" instead; otherwise the raw delivery date is shown.
	        	if(start != null && end != null){
	        		delDate = Util.format_time(delDate, true, false) + " | " + start + " - " + end;        			        		
	        	}
	        	if(order.getHistory_codes().size() > 0 && order.getHistory_codes().get(0) == 5 && order.getDelivery_slot().time != null){
	        		
	        		delDate = Util.format_time(order.getDelivery_date(), true, false) + " | " + order.getDelivery_slot().time;
	        	}
	        	headerdate.setText(delDate);
				
		        headerstore.setText(root.convertStoreGuidToName(order.getStoreGuid()));
		        // Two decimals in the app locale, with the currency before or after the number per
		        // config. Example: 12.5 becomes "12.50".
		        if(AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE))
		        	headerprice.setText(AppConfig.getInstance().getCurrency() + String.format(locale, "%.2f", order.getPrice()));
		        else
		        	headerprice.setText(String.format(locale, "%.2f", order.getPrice()) + AppConfig.getInstance().getCurrency() );
		        
		        // For a pending payment, the payment line replaces the store line.
		        if(order.getPaymentStatus() == OrderHistoryItem.PENDING){
		        	headerpayment.setVisibility(View.VISIBLE);
		        	headerstore.setVisibility(View.GONE);
		        }
		        
		        header.setOnClickListener(new View.OnClickListener(){
				
					@Override
					public void onClick(View v) {
						viewDetails();
					}
		        });
		        
		        header.invalidate();
		    }
		}
	}
	
	/**
	 * Opens the details screen for the shown order, typed as a processing order.
	 */
	protected void viewDetails(){
		OrderDetailsFragment o =  new OrderDetailsFragment();
		o.setOrder(order);
		o.setType("processing");		        	
		root.pushFragment(o, OrderDetailsFragment.TAG);
	}

	
	/**
	 * Edits the note of the shown order. Saving sends it through saveNote and swaps the order
	 * header for a loader until onDeliverySlotChanged redraws.
	 */
	protected void editNoteAlert(){		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { 
			@Override 
			public void onClick(DialogInterface dialog, int which) { 
				switch (which){ 
					case DialogInterface.BUTTON_POSITIVE: 
						saveNote(); 
						if(listView.getHeaderViewsCount() > 0){
							listView.setAdapter(null);
							listView.removeHeaderView(header);
							header = inflater.inflate(R.layout.generic_loader, null);
							header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
							listView.addHeaderView(header);				
							listView.setAdapter(oListAdapter);
						}
						dialog.dismiss();
						break; 
					case DialogInterface.BUTTON_NEGATIVE: 
						dialog.dismiss();
						break; 
					default: 
						break; 
				} 
			} 
		};
		LayoutInflater inflater = root.getLayoutInflater(); 
		View dialoglayout = inflater.inflate(R.layout.edit_note, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(root); 
		
		et = (EditText) dialoglayout.findViewById(R.id.picker_note); 
		et.setText(order.getNote());
		
		builder.setView(dialoglayout); 
		builder.setPositiveButton(R.string.save, dialogClickListener); 
		builder.setNegativeButton(R.string.cancel, dialogClickListener); 
		builder.show(); 
	}
	
	/**
	 * Sends the order id, crc and note text to the update endpoint; the reply comes to
	 * onDeliverySlotChanged.
	 */
	protected void saveNote(){
		String note = et.getText().toString();

		try{
			JSONObject content = new JSONObject();
			content.put("order_id",order.getOrder_id());
			content.put("crc",order.getCrc());
			content.put("note",note);
			EditDeliveryTask changeTask = new EditDeliveryTask(root, "/api/order/update", content, this);
			changeTask.execute();
		}catch (Exception e){
			e.printStackTrace();
		}			    
	}
	
	/**
	 * Asks for confirmation and calls cancelOrder only on yes.
	 */
	protected void cancelOrderConfirmAlert(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						cancelOrder();
						dialog.dismiss();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(root);
		builder.setMessage(R.string.order_history_cancel_confirm_title)
		.setPositiveButton(R.string.yes, dialogClickListener)
		.setNegativeButton(R.string.no, dialogClickListener)
		.show();
	}
	
	/**
	 * Sends crc and order id to the cancel endpoint with position 0 and shows the loader;
	 * onCancelRequestComplete handles the reply.
	 */
	protected void cancelOrder(){
		Bundle params = new Bundle();
		params.putString("crc", order.getCrc());
		params.putString("order_id", Integer.toString(order.getOrder_id()));
		  try{
			  cancelTask =  new CancelOrderTask(root, "/api/order/cancel", params, cancelListener, 0);
			  cancelTask.execute();
			  progress_loader.setVisibility(View.VISIBLE);
		  }catch (Exception e){
			  e.printStackTrace();
		  }
	}

	@Override
	public void onLoadMoreItems(Boolean success, List<OrderHistoryItem> listArray, int num_result) {
		
	}

	@Override
	public void onCancelRequestComplete(boolean success, int position) {
    	// Swaps the order header for a loader view, then rebuilds the list and queries orders and
    	// cart status again, which replaces the header.
    	if(listView.getHeaderViewsCount() > 0){
    		listView.setAdapter(null);
			listView.removeHeaderView(header);
			header = inflater.inflate(R.layout.generic_loader, null);
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			listView.addHeaderView(header);				
			listView.setAdapter(oListAdapter);
    	}
    	refreshCartUi();
		checkForOrder();
		checkForUpdates();
	}

	@Override
	public void onDeliverySlotChanged(boolean success) {
    	refreshCartUi();
		checkForOrder();
		checkForUpdates();
		if(success){
			Toast.makeText(root, R.string.note_updated, Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onComplete(boolean success, int type, String contact) {
		if(success){
			Toast.makeText(root, R.string.sharing_success, Toast.LENGTH_LONG).show();
			//Save the current target email or number to the preferences as the last used.
			SharedPreferences.Editor e = root.getPreferences().edit();
			if(type == SHARE_EMAIL){
				e.putString("previous_share_email", contact);
			}
			else if(type == SHARE_SMS){
				e.putString("previous_share_sms", contact);
			}
			e.commit();
		}
		else{
			// On failure, contact carries the error text; the text "SMS quota exceeded", in any
			// letter case, gets the quota message.
			if(contact.equalsIgnoreCase("SMS quota exceeded"))
				Toast.makeText(root, R.string.sms_quota_reached, Toast.LENGTH_LONG).show();
			else 
				Toast.makeText(root, R.string.sharing_error, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onReservationComplete(Boolean success, SlotReservation reservedSlot){
		if(!success){
			Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show();
		}
		else{
			// On success the new slot replaces the old one, its store is fetched by guid so
			// onQueryComplete can attach it, and the banner is rebuilt with the new time.
			root.setReservation(reservedSlot);
			Toast.makeText(root, R.string.reserve_slot_renewed, Toast.LENGTH_LONG).show();
			listView.removeHeaderView(reservation);

    		Bundle params = new Bundle();
    		String func = "/api/store";
			params.putString("guid", reservedSlot.storeGuId);
			try {
				StoreTask task = new StoreTask(root, func, params, this);
				task.execute();
			} catch (Exception e) {
				showError(mainView);
			}
			showReservation();
		}
	}
	
	@Override
	public void onQueryComplete(boolean success, StoreItem store) {
		// Attaches the fetched store, converted to a CheckoutStore, to the current reservation.
		CheckoutStore reservationStore = new CheckoutStore();
		reservationStore.init_from_store_item(store);
		root.getReservation().store = reservationStore;
	}
	
	@Override
	public void onStoreChange(StoreItem store) {
		updateStoreInfo();
	}


	@Override
	public void onResume() {
    	// The action bar is shown unless the user is editing an order, and the language is loaded
    	// before super.onResume.
    	if(!root.getCurrentUser().isEditingOrder()){
			ActionBar bar = root.getActionBar();
			bar.show();
    	}
        root.loadLanguage();		
		super.onResume();
		// Restarts polling only if it ran before and was stopped, so a resume before renderView
		// starts nothing.
		if(th != null && !runState){
			setupUpdateCheckPolling();
		}

	}
	
}
