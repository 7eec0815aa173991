/*
 * Shows a store-selection screen with three swipeable tabs: nearby stores, pickup locations and
 * delivery stores. The lists can be narrowed to a postal code held in contact.zip. Creating the
 * view starts a chain of asynchronous requests: refreshView loads the store list, its callback
 * calls getPickupStores, and the result arrives in onPickupLocations, which either builds the tabs
 * at once or first fetches delivery stores when a postal code is set. Distance sorting relies on
 * loc, which a GPS listener registered in onCreate and removed in onPause keeps current. Changing
 * or clearing the postal code pops this fragment and pushes a fresh one, passing the code as the
 * "zip" argument.
 */
package foodie.mock.foodie4mock.stores;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.checkout.CheckDeliveryAvailabilityTask;
import foodie.mock.foodie4mock.checkout.CheckoutStore;
import foodie.mock.foodie4mock.checkout.ContactInfo;
import foodie.mock.foodie4mock.checkout.DeliverySlot;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.store.NewStoreFragment;
import foodie.mock.foodie4mock.store.StoreFragment;
import foodie.mock.foodie4mock.views.InnerScrollView;
import foodie.mock.foodie4mock.views.InnerScrollView.onSwipeListener;
import foodie.slots.SlotPreviewListener;
import foodie.slots.StorePickupLocationsTask;
import foodie.util.FoodieAnim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the ImageLoader listener and as the SlotPreviewListener that receives pickup locations
 * from StorePickupLocationsTask; the delivery-slot callback does nothing.
 */
public class PostCodeStoreFragment extends BaseFoodieFragment implements  ImageLoader.ImageLoaderListener, SlotPreviewListener {
	public static String TAG = "postcode_storeselection";

	View view;
	ImageLoader imageLoader;
	/**
	 * Pickup locations from onPickupLocations, never null after that callback; shown in the second
	 * tab.
	 */
	List<StoreItem> pickupLocations;
	/**
	 * Stores for the delivery tab, filled by sortStores when no postal code is set, or by
	 * getDeliveryStores when one is.
	 */
	List<StoreItem> deliveryStores;
	/**
	 * Known delivery stores read from the activity in onCreate; when non-null,
	 * generateDeliveryContent keeps only the deliveryStores whose guid appears here.
	 */
	List<StoreItem> deliveryStoreList;
	/**
	 * Result of the store query in refreshView; it feeds the nearby tab and is used to swap a
	 * tapped pickup location for its full store entry.
	 */
	List<StoreItem> storeList;
	StoreItem store;
	ContactInfo contact;
	TextView locationBar;
	View dialogLayout;
	AlertDialog alertDialog;
	/**
	 * adapter1 renders delivery rows, adapter2 pickup rows and adapter3 nearby rows; onPause stops
	 * each created adapter's location listener.
	 */
	StoreRowAdapter adapter1,adapter2,adapter3;
	EditText streetInput,zipInput,cityInput, buildingInput, stateInput;
	View loader,previousView;
	TabHost tabHost;
	/**
	 * Index of the tab shown before the latest change, compared with the new index to pick the
	 * slide direction; it starts at 0, the nearby tab.
	 */
	int currentTab;
	LocationManager locationManager;
	/**
	 * Device position used by DistanceComparator, seeded from the last network fix and replaced by
	 * each GPS update; it can stay null, and then distance sorts throw and their callers discard
	 * the exception.
	 */
	Location loc = null;
	/**
	 * Only position changes matter here; provider status events are ignored.
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			loc = location;
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {	}
	};

	/**
	 * Starts with an empty ContactInfo so the postal code checks can read contact.zip before any
	 * argument is applied.
	 */
	public PostCodeStoreFragment(){
		contact = new ContactInfo();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("debug","onCreate");
		super.onCreate(savedInstanceState);
		// Read before any view is built so the delivery tab filter sees the activity's list.
		deliveryStoreList = root.getDeliveryStoresList();
		useActionbar = true; 
		setHasOptionsMenu(true);
		initImageLoader();
		locationManager = (LocationManager) root.getSystemService(root.LOCATION_SERVICE);
		// The last network fix gives a position straight away; GPS updates then arrive at most
		// every 5000 ms and only after 100 m of movement.
		loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, mLocationListener);
		// A fragment pushed after a postal code is entered carries it as the "zip" argument;
		// without one the screen lists stores with no location filter.
		if (getArguments() != null) {
			contact.zip = getArguments().getString("zip");
		}
	}
	/**
	 * Initialize the ImageLoader.
	 */
	protected void initImageLoader() {
		Log.e("debug","initImageLoader");
		ShapeDrawable loader = new ShapeDrawable();
		loader.setIntrinsicHeight(128);
		loader.setIntrinsicWidth(128);
		loader.getPaint().setColor(root.getResources().getColor(R.color.black_transparent));
		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
		imageLoader.setLoaderDrawable(loader);
		imageLoader.setAnimationResource(R.anim.fadein);

	}

	/**
	 * Maps horizontal swipes to tab changes, clamped to the first and last tab, and scrolls back
	 * to the top so the new tab starts at its first row. The tab count is read once when the
	 * listener is created, so this must run after all tabs are added, as generateTabs does.
	 */
	private void setupScroller(final InnerScrollView innerScroller) 
	{
		Log.e("debug","setupScroller");
		innerScroller.setOnSwipeListener(new onSwipeListener() 
		{

			int tabsCount = tabHost.getTabWidget().getTabCount();

			@Override
			public void onSwipeRight() 
			{
				int current = tabHost.getCurrentTab();

				if (current > 0) 
				{
					tabHost.setCurrentTab(current-1);
					innerScroller.scrollTo(0, 0);
				}
			}

			@Override
			public void onSwipeLeft() 
			{
				int current = tabHost.getCurrentTab();

				if (current < (tabsCount - 1)) 
				{
					tabHost.setCurrentTab(current+1);
					innerScroller.scrollTo(0, 0);
				}
			}

		});
	}
	/**
	 * With a postal code, this asks /api/store/in_range for stores within radius 10000 of that
	 * code in Finland; otherwise it asks /api/store/list for every store. Either way the callback
	 * continues the chain with getPickupStores.
	 */
	public void refreshView() {
		Log.e("debug","refreshView");
		try {
			final Bundle bundle = new Bundle();
			String func="/api/store/list";
			if (contact != null && contact.zip != null && contact.zip.length() > 0) {
				bundle.putString("zip_code", contact.zip);
				bundle.putString("country", "Finland");
				bundle.putInt("radius", 10000);
				func = "/api/store/in_range";
			}
			StoreListTask storeListTask = new StoreListTask(root, func, bundle, new StoreListListener() {

				@Override
				public void onQueryStart(boolean start) {
				}

				@Override
				public void onQueryFinish(boolean success, List<StoreItem> storeItems) {
					Log.e("debug","success: " + success);
					storeList = storeItems;
					// sortStores also creates deliveryStores, so skipping it when a postal code is
					// set leaves that list to getDeliveryStores.
					if(contact == null || contact.zip == null || contact.zip.length() <= 0){
						sortStores();
					}
					getPickupStores();
				}
			});
			storeListTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("debug","onCreateView");
			final LayoutInflater inf = inflater;
			view = inflater.inflate(R.layout.postcode_store, container, false);
			view.setBackgroundColor(AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, root.getResources().getColor(R.color.prisma_brand_color), root));
			locationBar = (TextView) view.findViewById(R.id.locationbar);
			// A set postal code shows a clear icon and a clear button; the button drops the code
			// and the activity's delivery list, then replaces this fragment with a fresh one that
			// has no arguments.
			if (contact != null && contact.zip != null && contact.zip.length() > 0) {
				locationBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_close_clear_cancel, 0);
				locationBar.setText(contact.zip);
				View clear = view.findViewById(R.id.clear_location);
				clear.setVisibility(View.VISIBLE);
				clear.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						contact = new ContactInfo();
						root.setDeliveryStoresList(null);
						root.getFragmentManager().popBackStack();
						root.pushFragment(new PostCodeStoreFragment(), TAG);
						
					}
				});
			} else {
				locationBar
				.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			// Tapping the bar opens a dialog to enter a postal code, prefilled with the current
			// one.
			locationBar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogLayout = inf.inflate(R.layout.post_code_dialog, null);
					dialogLayout.findViewById(R.id.progressloader).setVisibility(View.GONE);
					
					zipInput = (EditText) dialogLayout.findViewById(R.id.zipcode);
					zipInput.setHint(root.getResources().getString(R.string.zip_hint));
					
					if(contact.zip.length()>0){
						zipInput.setText(contact.zip);
					}

					Button checkDelivery = (Button) dialogLayout.findViewById(R.id.check_delivery);
					checkDelivery.setBackgroundColor(AppConfig.getInstance().getAppColor("primary_color",0, root));
					checkDelivery.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							
							// The keyboard is hidden and the window is told to keep it hidden, so
							// it does not reappear over the replacement fragment.
							final InputMethodManager imm = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);
							View focused = root.getCurrentFocus();
							if(focused!=null) focused.clearFocus();
							imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							root.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							
							String zip = zipInput.getText().toString();
							contact.zip = zip;
							// The screen is rebuilt rather than refreshed in place: this fragment
							// is popped and a new one is pushed with the code as its "zip"
							// argument, which onCreate reads.
							root.getFragmentManager().popBackStack();
							Fragment f = new PostCodeStoreFragment();
							Bundle b = new Bundle();
							b.putString("zip", contact.zip);
							f.setArguments(b);
							root.pushFragment(f, TAG);
							alertDialog.dismiss();
						}

					});
					AlertDialog.Builder builder = new AlertDialog.Builder(root);
	                builder.setView(dialogLayout);
	                alertDialog = builder.show();
				}
			});
			
			// Starts the asynchronous chain that ends in generateTabs; the tabs do not exist until
			// it completes.
			refreshView();
			return view;
	}
	public void filterStores()
	{
		Log.e("debug","filterStores");
			

	}
	/**
	 * Adds the tabs in the order nearby, pickup, delivery, so they get indices 0, 1 and 2, and
	 * swiping left moves along that order.
	 */
	public void generateTabs(){
		Log.e("debug","generateTabs");
		tabHost = (TabHost) view.findViewById(R.id.tabhost);
		tabHost.setup();
		generateTab3(tabHost);
		generateTab2(tabHost);
		generateTabDelivery(tabHost);
		previousView = tabHost.getCurrentView();
		InnerScrollView innerScroller = (InnerScrollView) view.findViewById(R.id.inner_scroller);
		setupScroller(innerScroller);
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
		{
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.foodie_tab_indicator_white);
		}
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {          

			@Override
			public void onTabChanged(String tabId) {
				View currentView = tabHost.getCurrentView();              


				// A higher index than the last one slides the old content out to the left and the
				// new content in from the right; a lower or equal index slides the other way. The
				// outgoing view is then hidden, and the new view is kept as previousView for the
				// next change.
				if (tabHost.getCurrentTab() > currentTab)
				{
					previousView.setAnimation(FoodieAnim.outToLeftAnimation());
					currentView.setAnimation(FoodieAnim.inFromRightAnimation());
				}
				else
				{
					previousView.setAnimation(FoodieAnim.outToRightAnimation());
					currentView.setAnimation(FoodieAnim.inFromLeftAnimation());
				}

				previousView.setVisibility(View.INVISIBLE);
				previousView = currentView;

				currentTab = tabHost.getCurrentTab();
			}
		});
	}
	/**
	 * Each tab indicator is a third of the screen width, so three tabs fill it; on a 1080 px wide
	 * screen each is 360 px. The content is built before the tab is added and fills the layout
	 * with id tab1.
	 */
	public void generateTabDelivery(TabHost tabHost){
		Log.e("debug","generateTabDelivery");
		TabHost.TabSpec tab1 = tabHost.newTabSpec("Kotiinkuljetus");

		View tabInd = root.getLayoutInflater().inflate(R.layout.tab_title_layout, tabHost, false);
		LinearLayout tabll = (LinearLayout) tabInd.findViewById(R.id.tab);

		Display display = root.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;

		tabll.getLayoutParams().width = screenWidth/3;

		TextView title = (TextView)tabInd.findViewById(R.id.tab_text);
		ImageView img= (ImageView)tabInd.findViewById(R.id.tab_image);
		title.setText("Kotiinkuljetus");

		img.setImageDrawable(root.getResources().getDrawable(R.drawable.onboarding_tab_delivery));

		tab1.setIndicator(tabInd);
		generateDeliveryContent();
		tab1.setContent(R.id.tab1);    
		tabHost.addTab(tab1); 
	}
	public void generateDeliveryContent(){
		Log.e("debug","generateDeliveryContent");
		// Keep only the delivery stores that are in the known delivery list
		if(deliveryStoreList != null){
			// After a removal, i steps back so the element shifted into that slot is checked too:
			// with [A, B, C] and known [A, C], B is removed at i = 1, i drops to 0, the loop
			// raises it to 1 and C is checked.
			for (int i=0;i<deliveryStores.size();i++){
				StoreItem s = deliveryStores.get(i);
				boolean found = false;
				for(StoreItem s2 : deliveryStoreList){
					if(s2.getGuid().contentEquals(s.getGuid())){
						found = true;
						break;
					}
				}
				if(!found){
					deliveryStores.remove(i);
					i--;
				}
			}
		}
		adapter1 = new StoreRowAdapter(root,R.layout.store_row,deliveryStores);
		adapter1.setImageLoader(imageLoader);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.tab1);
		// The delivery tab's progress bar is hidden here because its data has arrived.
		loader = ll.findViewById(R.id.progressloaderbar);

		loader.setVisibility(View.GONE);
		ll.findViewById(R.id.progressloaderbar).startAnimation(root.getFadeOut());

		// A 2 px line goes above the first row and after every row, so each row is bordered top
		// and bottom.
		View line = new View(root);
		line.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				2));  
		line.setBackgroundColor(root.getResources().getColor(R.color.light));
		ll.addView(line);
		for(int pos=0,len=deliveryStores.size();pos<len;pos++){
			
			// Each row is built once from the adapter with no view to reuse and is added straight
			// to the layout rather than through a list view.
			View storeView = adapter1.getView(pos, null, null);
			storeView.setClickable(true);
			
			// The index is copied into a final variable so each click handler opens its own row's
			// store.
			final int position = pos;
			storeView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					store = deliveryStores.get(position);
					selectStore(store);
				}
			});
			ll.addView(storeView);
			View line1 = new View(root);
			line1.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					2));  
			line1.setBackgroundColor(root.getResources().getColor(R.color.light));
			ll.addView(line1);
		}
		ll.setVisibility(View.VISIBLE);
	}
	/**
	 * Builds the pickup tab the same way as the delivery tab, filling the layout with id tab2.
	 */
	public void generateTab2(TabHost tabHost){
		Log.e("debug","generateTab2");
		TabHost.TabSpec tab2 = tabHost.newTabSpec("Nouto");

		View tabInd = root.getLayoutInflater().inflate(R.layout.tab_title_layout, tabHost, false);
		LinearLayout tabll = (LinearLayout) tabInd.findViewById(R.id.tab);

		Display display = root.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;

		tabll.getLayoutParams().width = screenWidth/3;

		TextView title = (TextView)tabInd.findViewById(R.id.tab_text);
		ImageView img= (ImageView)tabInd.findViewById(R.id.tab_image);
		title.setText("Nouto");
		img.setImageDrawable(root.getResources().getDrawable(R.drawable.onboarding_tab_pickup));

		tab2.setIndicator(tabInd);
		generatePickupContent();
		tab2.setContent(R.id.tab2);    
		tabHost.addTab(tab2);     
	}
	/**
	 * With a postal code, this requests pickup locations within radius 40000 of it from
	 * /api/pickup_location/in_range; without one, it requests /api/order/collection_stores. A
	 * stored tenant_id narrows the request to that tenant, and the default of -1 asks for all.
	 * Results come back to onPickupLocations because this fragment is the listener.
	 */
	private void getPickupStores(){
		Log.e("debug","getpickupstores");
		Bundle params = new Bundle();
        params.putString("assortment_groups", "all");
        if (contact != null && contact.zip != null && contact.zip.length() > 0) {
        	params.putString("zip_code", contact.zip);
            params.putString("country", "Finland");
            params.putInt("radius", 40000);
        }
        int tid = root.getAppPreferences().getInt("tenant_id", -1);
        if (tid == -1) {
            params.putBoolean("list_all", true);
        } else {
            params.putInt("tenant_ids", tid);
        }
	    try {
			StorePickupLocationsTask task = null;
			if (contact != null && contact.zip != null && contact.zip.length() > 0) {
				task = new StorePickupLocationsTask(root, "/api/pickup_location/in_range", params, this);
			} else {
				task = new StorePickupLocationsTask(root, "/api/order/collection_stores", params, this);
			}
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void generatePickupContent(){
		Log.e("debug","generatepickupcontent");
		adapter2 = new StoreRowAdapter(root,R.layout.store_row,pickupLocations);
		adapter2.setImageLoader(imageLoader);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.tab2);
		View line = new View(root);
		line.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				2));  
		line.setBackgroundColor(root.getResources().getColor(R.color.light));
		ll.addView(line);
		Log.e("debug","debug1");
		for(int pos=0,len=pickupLocations.size();pos<len;pos++){
			
			View storeView = adapter2.getView(pos, null, null);
			storeView.setClickable(true);
			
			final int position = pos;
			storeView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					store = pickupLocations.get(position);
					// A pickup location whose guid matches an entry in storeList is swapped for
					// that entry before opening; if none matches, the pickup item itself is
					// opened.
					for(int storepos=0;storepos<storeList.size();storepos++){
						if(storeList.get(storepos).getGuid().contentEquals(store.getGuid())){
							store = storeList.get(storepos);
							break;
						}
					}
					
					selectStore(store);
				}
			});
			ll.addView(storeView);
			View line1 = new View(root);
			line1.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					2));  
			line1.setBackgroundColor(root.getResources().getColor(R.color.light));
			ll.addView(line1);
		}
		ll.setVisibility(View.VISIBLE);
	}
	private void generateNearbyContent(){
		Log.e("debug","generatenearbycontent");
		adapter3 = new StoreRowAdapter(root,R.layout.store_row,storeList);
		adapter3.setImageLoader(imageLoader);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.tab3);
		View line = new View(root);
		line.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				2));  
		line.setBackgroundColor(root.getResources().getColor(R.color.light));
		ll.addView(line);
		Log.e("debug","debug2 "+storeList.size());
		// Show at most the ten nearest stores
		int len;
		// With 25 stores len is 10; with 4 stores it is 4.
		if(storeList.size()>10){
			len = 10;
		} else {
			len = storeList.size();
		}
		for(int pos=0;pos<len;pos++){
			
			View storeView = adapter3.getView(pos, null, null);
			storeView.setClickable(true);
			
			final int position = pos;
			storeView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					store = storeList.get(position);
					selectStore(store);
				}
			});
			ll.addView(storeView);
			View line1 = new View(root);
			line1.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					2));  
			line1.setBackgroundColor(root.getResources().getColor(R.color.light));
			ll.addView(line1);
		}
		ll.setVisibility(View.VISIBLE);
	}
	/**
	 * Builds the nearby tab, filling the layout with id tab3; its Finnish label is written with
	 * Unicode escapes.
	 */
	public void generateTab3(TabHost tabHost){
		Log.e("debug","generatetab3");
		TabHost.TabSpec tab3 = tabHost.newTabSpec("L\u00e4hell\u00e4");

		View tabInd = root.getLayoutInflater().inflate(R.layout.tab_title_layout, tabHost, false);
		LinearLayout tabll = (LinearLayout) tabInd.findViewById(R.id.tab);

		Display display = root.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;

		tabll.getLayoutParams().width = screenWidth/3;

		TextView title = (TextView)tabInd.findViewById(R.id.tab_text);
		ImageView img= (ImageView)tabInd.findViewById(R.id.tab_image);
		title.setText("L\u00e4hell\u00e4");
		img.setImageDrawable(root.getResources().getDrawable(R.drawable.onboarding_tab_store));

		tab3.setIndicator(tabInd);
		generateNearbyContent();
		tab3.setContent(R.id.tab3);    
		tabHost.addTab(tab3);     
	}	
	/**
	 * Always replaces deliveryStores with a new list, which stays empty when storeList is null.
	 * storeList is sorted nearest first and its deliverable entries are copied in that order. Any
	 * exception from either sort, such as one from a missing position, is discarded, and the
	 * following steps still run.
	 */
	public void sortStores(){
		Log.e("debug","sortstores");
		deliveryStores = new ArrayList<StoreItem>();
		if(storeList!=null){
			try{
				Collections.sort(storeList, new DistanceComparator());
			} catch (Exception e){}
			Log.e("debug","debug3");
			for(int i=0;i<storeList.size();i++){
				if(storeList.get(i).isDeliverable()){
					deliveryStores.add(storeList.get(i));
				}
			}
			try{
				// In the no-postal-code case, onPickupLocations sorts the pickup list again once
				// it arrives.
				Collections.sort(pickupLocations, new DistanceComparator());
			} catch(Exception e){}
		}
	}
	/**
	 * Opens the store details screen. The config flag chooses the new or old layout; a fragment
	 * registered under that name in AppConfig is preferred, and the matching built-in class is
	 * used when none is returned. Only the store's guid is passed, and the opening is logged with
	 * the store's name.
	 */
	public void selectStore(StoreItem store){
		Fragment f;
		if(AppConfig.getInstance().isFunctionEnabled(AppConfig.STORE_DETAILS_NEW_LAYOUT)) {
			f = AppConfig.getClassFragment("store.NewStoreFragment");
			if(f == null){
				f = new NewStoreFragment();
			}
		} else {
			f = AppConfig.getClassFragment("store.StoreFragment");
			if(f == null){
				f = new StoreFragment();
			}
		}
		Bundle args = new Bundle();
		args.putString("guid", store.getGuid());
		f.setArguments(args);
		root.agent.logEvent("Store list - Store card opened name - ", store.getName());
		root.pushFragment(f, "storedetails");
	}
	/**
	 * Orders stores by straight-line distance in meters from loc, nearest first, building a
	 * Location for each side on every comparison. It reads loc directly, so it throws when no
	 * position is known.
	 */
	public class DistanceComparator implements Comparator<StoreItem> {
		@Override
		public int compare(StoreItem a, StoreItem b) {
			Location loca = new Location("a");
			loca.setLatitude(a.getLat());
			loca.setLongitude(a.getLon());
			Float am = loc.distanceTo(loca);
			Location locb = new Location("b");
			locb.setLatitude(b.getLat());
			locb.setLongitude(b.getLon());
			Float bm = loc.distanceTo(locb);
			return am.compareTo(bm);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.e("debug","onpause");
		root.noActionBar = false;
		locationManager.removeUpdates(mLocationListener);
		if(adapter1 != null){
			adapter1.stopLocationListener();
		}
		if(adapter2 != null){
			adapter2.stopLocationListener();
		}
		if(adapter3 != null){
			adapter3.stopLocationListener();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.e("debug","onresume");
		root.setTitle(R.string.stores);
	}
	/**
	 * Releases the image loader's resources if it was created.
	 */
	@Override
	public void clean(){
		if(imageLoader !=null){
			imageLoader.clean();
		}

	}
	@Override
	public void onQueryStart(boolean start) {
	}
	@Override
	public void onDeliverySlots(boolean success,ArrayList<DeliverySlot> slots) {

	}
	@Override
	public void onPickupLocations(boolean success,List<StoreItem> myStoreItemList) {
		Log.e("debug","pickuplocations: "+success);
		Log.e("debug","onpickuplocations");
		pickupLocations = myStoreItemList;
		// A null result becomes an empty list, so building the pickup tab can still iterate over it.
		if(pickupLocations == null){
			pickupLocations = new ArrayList<StoreItem>();
		}
		// With a postal code, delivery stores still have to be fetched, and the tabs are built in
		// that callback instead.
		if(contact != null && contact.zip != null && contact.zip.length() > 0){
			getDeliveryStores();
		} else {
			try{
				// Sorted here because sortStores ran before the pickup locations arrived.
				Collections.sort(pickupLocations, new DistanceComparator());
			} catch(Exception e){}
			generateTabs();
			tabHost.invalidate();
		}
	}
	/**
	 * Asks /api/store/delivery_stores for stores that deliver to the postal code in Finland, then
	 * builds the tabs, turning a null result into an empty list. It is called only when
	 * contact.zip is non-empty.
	 */
	private void getDeliveryStores(){
		Log.e("debug","generatedeliverystores");
		Bundle params = new Bundle();
		params.putString("zip_code", contact.zip);
	    params.putString("country", "Finland");
	    try {
			StoreListTask task = new StoreListTask(root, "/api/store/delivery_stores", params, new StoreListListener() {
				
				@Override
				public void onQueryStart(boolean start) {
					
				}
				
				@Override
				public void onQueryFinish(boolean success, List<StoreItem> storeItems) {
					deliveryStores = storeItems;
					if(deliveryStores == null){
						deliveryStores = new ArrayList<StoreItem>();
					}
					generateTabs();
					tabHost.invalidate();
				}
			});
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows the delivery tab's loader while an availability check runs, then turns the returned
	 * checkout stores into StoreItem entries. Status 0 with a non-null list replaces
	 * deliveryStoreList; otherwise the existing list is kept. The list is stored in the activity,
	 * and this fragment is replaced by a fresh one with the same postal code, whose onCreate reads
	 * the list back to filter its delivery tab.
	 */
	protected class CheckDeliveryListener extends CheckDeliveryAvailabilityTask.DeliveryAvailabilityListener {
		@Override
		public void onQueryStart(boolean start) {
			Log.e("debug","checkdeliverylistener onquerystart");
			// loader is the progress bar that generateDeliveryContent found in the delivery tab.
			loader.setVisibility(View.VISIBLE);
		}

		@Override
		public void onDeliveryAvailable(int status, List<CheckoutStore> stores) {
			Log.e("debug","checkdeliverylistener onDeliveryAvailable");
			loader.setVisibility(View.GONE);
			if (status == 0 && stores != null) {
				deliveryStoreList = new ArrayList<StoreItem>();
				for(CheckoutStore s : stores){
					StoreItem storeItem = new StoreItem(s);
					deliveryStoreList.add(storeItem);
				}
			}
			root.setDeliveryStoresList(deliveryStoreList);
			root.getFragmentManager().popBackStack();
			Fragment f = new PostCodeStoreFragment();
			Bundle b = new Bundle();
			b.putString("zip", contact.zip);
			f.setArguments(b);
			root.pushFragment(f, TAG);
		}
	}
}
