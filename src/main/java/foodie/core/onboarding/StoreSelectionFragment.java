/*
 * Lets the user pick a store during onboarding from Nearby, Pickup and Delivery tabs, then opens
 * registration. onCreateView calls refreshView, whose callback sorts the store list and requests
 * pickup locations. onPickupLocations sorts again and only then builds the tabs, so generateTabs
 * needs storeList, deliveryStores and pickupLocations already set. Distances are measured from
 * loc, which a GPS listener updates between onCreate or onResume and onPause. An address check
 * replaces this fragment with a new instance carrying the address, and that instance filters the
 * Delivery tab to the deliverable stores.
 */
package foodie.core.onboarding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.FileCache;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.InitDataLoader;
import foodie.mock.foodie4mock.checkout.CheckDeliveryAvailabilityTask;
import foodie.mock.foodie4mock.checkout.CheckoutStore;
import foodie.mock.foodie4mock.checkout.ContactInfo;
import foodie.mock.foodie4mock.checkout.DeliverySlot;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.store.StoreSelectTask;
import foodie.mock.foodie4mock.stores.StoreListListener;
import foodie.mock.foodie4mock.stores.StoreListTask;
import foodie.mock.foodie4mock.views.InnerScrollView;
import foodie.slots.SlotPreviewListener;
import foodie.slots.StorePickupLocationsTask;
import foodie.util.FoodieAnim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements SlotPreviewListener so StorePickupLocationsTask can report back through
 * onPickupLocations, which is the step that finally builds the tabs.
 */
public class StoreSelectionFragment extends BaseFoodieFragment implements ImageLoader.ImageLoaderListener, SlotPreviewListener {
	View view;
	EditText buildingInput;
	List<StoreItem> storeList;
	List<StoreItem> deliveryStoreList; // list of deliverable store list (only set if address is added)
	/**
	 * Deliverable stores taken from storeList in distance order, rebuilt by each sortStores call
	 * and then narrowed in place by generateDeliveryContent.
	 */
	List<StoreItem> deliveryStores;
	/**
	 * Pickup stores reported by StorePickupLocationsTask; onPickupLocations replaces null with an
	 * empty list before any tab is built.
	 */
	List<StoreItem> pickupLocations;
	AlertDialog alertDialog;
	public static String TAG = "on_boarding_storeselection";
	TextView locationBar;
	// For the alerts window
	EditText streetInput, cityInput, zipInput, stateInput;
	View dialogLayout, loader;
	TextView tenantCircle;
	/**
	 * Address shown in the location bar and sent to the delivery check; filled from the fragment
	 * arguments in onCreate or from the dialog inputs.
	 */
	ContactInfo contact;
	ImageLoader imageLoader;
	TabHost tabHost;
	/**
	 * Index of the last shown tab, compared with the new index on each tab change to choose the
	 * slide direction; it starts at 0, matching the first tab added.
	 */
	int currentTab;
	View previousView;
	TenantStoreRowAdapter adapter1;
	TenantStoreRowAdapter adapter2;
	TenantStoreRowAdapter adapter3;
	LocationManager locationManager;
	/**
	 * Store chosen by the last row click, read by selectStore and by its asynchronous completion
	 * callback.
	 */
	StoreItem store;
	/**
	 * Device position used as the origin for DistanceComparator; it starts as the last known
	 * network fix and is replaced by each GPS update.
	 */
	Location loc = null;

	public StoreSelectionFragment() {
		super();
		contact = new ContactInfo();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature must be requested before the dialog content is set, which is why it
		// happens right after the base class creates the dialog.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A previous instance may have stored the result of an address check on root; a non-null
		// list here makes generateDeliveryContent filter the Delivery tab.
		deliveryStoreList = root.getDeliveryStoresList();
		useActionbar = false;
		setHasOptionsMenu(true);
		initImageLoader();
		locationManager = (LocationManager) root.getSystemService(Context.LOCATION_SERVICE);
		// Gives DistanceComparator an origin before any GPS fix arrives; it can still be null if
		// no network fix is known.
		loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// Updates come at most every 5000 ms and only after at least 100 m of movement; onPause
		// removes this registration and onResume adds it again.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, mLocationListener);

		// Arguments are present only when CheckDeliveryListener recreated the fragment after an
		// address check.
		if (getArguments() != null) {
			contact.street = getArguments().getString("street");
			contact.zip = getArguments().getString("zip");
			contact.city = getArguments().getString("city");
			contact.state = getArguments().getString("state");
		}
	}

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			loc = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Builds a 128 by 128 tinted shape as the placeholder shown while row images load, and fades
	 * images in once they arrive.
	 */
	protected void initImageLoader() {
		ShapeDrawable loader = new ShapeDrawable();
		loader.setIntrinsicHeight(128);
		loader.setIntrinsicWidth(128);
		loader.getPaint().setColor(root.getResources().getColor(R.color.black_transparent));
		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
		imageLoader.setLoaderDrawable(loader);
		imageLoader.setAnimationResource(R.anim.fadein);
	}
	
	/**
	 * Swiping moves one tab at a time and scrolls the shared scroller back to the top so the new
	 * tab starts at its first row.
	 */
	private void setupScroller(final InnerScrollView scroller) {
		final InnerScrollView innerScroller = scroller;
		scroller.setOnSwipeListener(new InnerScrollView.onSwipeListener() {
			
			// The tab count is read once when the listener is created, so setupScroller must run
			// after all tabs are added, as generateTabs does.
			int tabsCount = tabHost.getTabWidget().getTabCount();
			
			@Override
			public void onSwipeRight() {
				int current = tabHost.getCurrentTab();
				if (current > 0)  {
					tabHost.setCurrentTab(current - 1);
					scroller.scrollTo(0, 0);
				}
			}

			@Override
			public void onSwipeLeft() {
				int current = tabHost.getCurrentTab();
				// Stops at the last tab; with three tabs a left swipe from index 2 does nothing.
				if(current < tabsCount - 1) {
					tabHost.setCurrentTab(current + 1);
					innerScroller.scrollTo(0, 0);
				}				
			}
			
		});
	}

	public void refreshTenantCircle() {
		// Tapping the circle opens tenant selection; onResume calls this method again so a changed
		// tenant shows on return.
		tenantCircle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment f = new TenantSelectionFragment();
				root.pushFragment(f, TenantSelectionFragment.TAG);
			}
		});
		// A tenant id of -1 means no tenant filter, the same convention refreshView,
		// getPickupStores and the delivery check use.
		int tid = root.getAppPreferences().getInt("tenant_id", -1);
        if (tid == -1) {
            tenantCircle.setBackgroundDrawable(root.getResources().getDrawable(R.drawable.black_trans_circle));
            tenantCircle.setText("All stores");
        } else {
            tenantCircle.setText("");
            // For example, tenant 7 looks up a raw resource named tenant_logo_7.
            String logoid = "tenant_logo_" + tid;
            Resources res = root.getResources();
            try {
                // If no such resource exists, getIdentifier yields 0 and getDrawable throws, which
                // sends control to the fallback below.
                Drawable logodrawable = res.getDrawable(res.getIdentifier(logoid, "raw", root.getPackageName()));
                tenantCircle.setBackgroundDrawable(logodrawable);
            } catch (Exception e) {
                tenantCircle.setBackgroundDrawable(root.getResources().getDrawable(R.drawable.black_trans_circle));
                // The fallback shows the tenant name from root.tenantList in place of a logo; if
                // no id matches, the circle stays blank.
                for (int i = 0; i < root.tenantList.size(); i++) {
                    if (tid == root.tenantList.get(i).getId()) {
                        tenantCircle.setText(root.tenantList.get(i).getName());
                        break;
                    }
                }
            }
        }
	}

	public void refreshView() {
		try {
			Bundle bundle = new Bundle();
			int tid = root.getAppPreferences().getInt("tenant_id", -1);
            // Either all stores are requested or only those of the chosen tenant.
            if (tid == -1) {
            	bundle.putBoolean("list_all", true);
            } else {
            	bundle.putInt("tenant_ids", tid);
        	}
			StoreListTask storeListTask = new StoreListTask(root, "/api/store/list", bundle, new StoreListListener() {
				@Override
				public void onQueryStart(boolean start) {
				}
	
				@Override
				public void onQueryFinish(boolean success, List<StoreItem> storeItems) {
					storeList = storeItems;
					sortStores();
					getPickupStores();
				}
			});
			storeListTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root.getActionBar().hide();
		root.lockDrawer(true);
		final LayoutInflater inf = inflater;
		view = inflater.inflate(R.layout.onboarding_store, container, false);
		locationBar = (TextView) view.findViewById(R.id.locationbar);
		// The address is shown only when street, zip and city are all non-empty; the state is not
		// required.
		if (contact != null && contact.street != null && contact.zip != null && contact.city != null && contact.street.length() > 0
				&& contact.zip.length() > 0 && contact.city.length() > 0) {
			locationBar.setText(contact.street + ", " + contact.zip + ", " + contact.city);
			View clear = view.findViewById(R.id.clear_location);
			clear.setVisibility(View.VISIBLE);
			clear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing drops the address and the root delivery list, then swaps in a fresh
					// instance without arguments, so the Delivery tab is no longer filtered.
					contact = new ContactInfo();
					root.setDeliveryStoresList(null);
					root.getFragmentManager().popBackStack();
					root.pushFragment(new StoreSelectionFragment(), TAG);
				}
			});
		}
		tenantCircle = (TextView) view.findViewById(R.id.tenant_circle);
		refreshTenantCircle();
		locationBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The shared address layout is reused with the name, phone, email, building and
				// progress views hidden, so only street, zip, city and state are asked for.
				dialogLayout = inf.inflate(R.layout.profile_address, null);
				dialogLayout.findViewById(R.id.progressloader).setVisibility(View.GONE);
				dialogLayout.findViewById(R.id.name).setVisibility(View.GONE);
				dialogLayout.findViewById(R.id.phone).setVisibility(View.GONE);
				dialogLayout.findViewById(R.id.email).setVisibility(View.GONE);
				cityInput = (EditText) dialogLayout.findViewById(R.id.city);
				cityInput.setHint(root.getResources().getString(R.string.city_hint));
				zipInput = (EditText) dialogLayout.findViewById(R.id.zipcode);
				zipInput.setHint(root.getResources().getString(R.string.zip_hint));
				stateInput = (EditText) dialogLayout.findViewById(R.id.state);
				stateInput.setHint(root.getResources().getString(R.string.state_hint));
				stateInput.setVisibility(View.VISIBLE);
				streetInput = (EditText) dialogLayout.findViewById(R.id.part_street);
				buildingInput = (EditText) dialogLayout.findViewById(R.id.part_building);
				buildingInput.setVisibility(View.GONE);

				// Inputs are prefilled only from non-empty contact fields, so the hints remain
				// visible otherwise.
				if (contact.city.length() > 0)
					cityInput.setText(contact.city);
				if (contact.zip.length() > 0)
					zipInput.setText(contact.zip);
				if (contact.street.length() > 0)
					streetInput.setText(contact.street);
				if (contact.state.length() > 0)
					stateInput.setText(contact.state);

				Button checkDelivery = (Button) dialogLayout.findViewById(R.id.check_delivery);
				checkDelivery.setBackgroundColor(AppConfig.getInstance().getAppColor("primary_color", 0, root));

				checkDelivery.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg1) {

						InputMethodManager imm = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);

						// Clearing focus and hiding the keyboard before the dialog closes keeps
						// the soft keyboard from staying open over the store list.
						View focused = root.getCurrentFocus();
						if(focused!=null) focused.clearFocus();
						imm.hideSoftInputFromWindow(arg1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						root.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

						String city = cityInput.getText().toString();
						String street = streetInput.getText().toString();
						String zip = zipInput.getText().toString();
						String state = stateInput.getText().toString();
						contact.street = street;
						// The apartment is reset because this dialog has no field for it and a
						// stale value would otherwise reach the check.
						contact.apt = "";
						contact.zip = zip;
						contact.city = city;
						contact.state = state;

	            		Bundle params = new Bundle();
	                    int tid = root.getAppPreferences().getInt("tenant_id", -1);
	                    if (tid == -1) {
	                    	params.putBoolean("list_all", true);
	                    } else {
	                    	params.putInt("tenant_ids", tid);
	                	}
						try {
							// The dialog is dismissed only when the task starts without throwing;
							// on failure a toast appears and the dialog stays open for another
							// try.
							CheckDeliveryAvailabilityTask task = new CheckDeliveryAvailabilityTask(root, contact, params, new CheckDeliveryListener());
							task.execute();
							alertDialog.dismiss();
						} catch (Exception e) {
							Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_SHORT).show();
						}
					}
				});

				AlertDialog.Builder builder = new AlertDialog.Builder(root);
				builder.setView(dialogLayout);
				alertDialog = builder.show();
			}
		});
		// Starts the load chain that ends in generateTabs; the tabs do not exist until both
		// network callbacks have returned.
		refreshView();
		return view;
	}

	public void filterStores() {
	}

	public void generateTabs() {
		tabHost = (TabHost) view.findViewById(R.id.tabhost);
		tabHost.setup();
		
		// Tabs are added as Nearby, Pickup, Delivery, so indices 0, 1 and 2 follow that order for
		// swiping and slide direction.
		generateTab3(tabHost);
		generateTab2(tabHost);
		generateTabDelivery(tabHost);
		// previousView must hold the first tab's view before any change so the first switch has a
		// view to animate out.
		previousView = tabHost.getCurrentView();
		
		InnerScrollView innerScroller = (InnerScrollView) view.findViewById(R.id.inner_scroller);
		setupScroller(innerScroller);
		// change tabs background image
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.foodie_tab_indicator_white);
		}
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// slide views on tab change
				View currentView = tabHost.getCurrentView();
				// A higher index than the last one slides content to the left; moving from tab 0
				// to 2 slides left, and moving from 2 to 1 slides right.
				if (tabHost.getCurrentTab() > currentTab) {
					previousView.setAnimation(FoodieAnim.outToLeftAnimation());
					currentView.setAnimation(FoodieAnim.inFromRightAnimation());
				} else {
					previousView.setAnimation(FoodieAnim.outToRightAnimation());
					currentView.setAnimation(FoodieAnim.inFromLeftAnimation());
				}
				// The old view is hidden after its animation is set, and both trackers are updated
				// for the next change.
				previousView.setVisibility(View.INVISIBLE);
				previousView = currentView;
				currentTab = tabHost.getCurrentTab();
			}
		});
	}

	public void generateTabDelivery(TabHost tabHost) {
		TabHost.TabSpec tab1 = tabHost.newTabSpec("Delivery");
		View tabInd = root.getLayoutInflater().inflate(R.layout.tab_title_layout, tabHost, false);
		
		// set tab width
		LinearLayout tabll = (LinearLayout) tabInd.findViewById(R.id.tab);
		Display display = root.getWindowManager().getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		display.getSize(size);
		int screenWidth = size.x;
		// Each of the three tabs gets a third of the screen width, for example 360 px on a 1080 px
		// wide display.
		tabll.getLayoutParams().width = screenWidth / 3;
		
		TextView title = (TextView) tabInd.findViewById(R.id.tab_text);
		ImageView img = (ImageView) tabInd.findViewById(R.id.tab_image);
		
		title.setText("Delivery");
		img.setImageDrawable(root.getResources().getDrawable(R.drawable.onboarding_tab_delivery));
		
		tab1.setIndicator(tabInd);
		generateDeliveryContent();
		// The content must be generated before setContent so that the container already holds its
		// rows when the tab is added.
		tab1.setContent(R.id.tab1);
		tabHost.addTab(tab1);
	}

	public void generateDeliveryContent() {
		// check for already added address
		if (deliveryStoreList != null) {
			for (int i = 0; i < deliveryStores.size(); i++) {
				StoreItem s = deliveryStores.get(i);
				boolean found = false;
				for (StoreItem s2 : deliveryStoreList) {
					// Stores are matched by guid, because the checked list is built from
					// CheckoutStore objects and not from the same StoreItem instances.
					if (s2.getGuid().contentEquals(s.getGuid())) {
						found = true;
						break;
					}
				}
				if (!found) {
					// Stepping i back re-checks the element that shifted into slot i. For [A, B,
					// C] with only C deliverable, A and B are removed at index 0 in turn and C
					// remains.
					deliveryStores.remove(i);
					i--;
				}
			}
		}
		adapter1 = new TenantStoreRowAdapter(root, R.layout.store_row_transparent, deliveryStores);
		adapter1.setImageLoader(imageLoader);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.tab1);

		loader = ll.findViewById(R.id.progressloaderbar);
		loader.setVisibility(View.GONE);
		// The progress bar is hidden at once and also faded out; it is kept in loader so
		// CheckDeliveryListener can show it again during a check.
		ll.findViewById(R.id.progressloaderbar).startAnimation(root.getFadeOut());

		View line = new View(root);
		line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		line.setBackgroundColor(root.getResources().getColor(R.color.light));
		ll.addView(line);
		int len = deliveryStores.size();

		for (int pos = 0; pos < len; pos++) {
			// Rows are built once from the adapter and added directly to the layout, with a 2 px
			// divider above the first row and after each row.
			View storeView = adapter1.getView(pos, null, null);
			storeView.setClickable(true);
			// The index is captured per row so the click picks the matching element of
			// deliveryStores at the time of the click.
			final int position = pos;
			storeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					store = deliveryStores.get(position);
					selectStore();
				}
			});
			ll.addView(storeView);

			View line1 = new View(root);
			line1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
			line1.setBackgroundColor(root.getResources().getColor(R.color.light));
			ll.addView(line1);
		}
		ll.setVisibility(View.VISIBLE);
	}

	public void generateTab2(TabHost tabHost) {
		TabHost.TabSpec tab2 = tabHost.newTabSpec("Pickup");
		View tabInd = root.getLayoutInflater().inflate(R.layout.tab_title_layout, tabHost, false);

		// set tab width
		LinearLayout tabll = (LinearLayout) tabInd.findViewById(R.id.tab);
		Display display = root.getWindowManager().getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		display.getSize(size);
		int screenWidth = size.x;
		tabll.getLayoutParams().width = screenWidth / 3;
		
		TextView title = (TextView) tabInd.findViewById(R.id.tab_text);
		ImageView img = (ImageView) tabInd.findViewById(R.id.tab_image);
		
		title.setText("Pickup");
		img.setImageDrawable(root.getResources().getDrawable(R.drawable.onboarding_tab_pickup));

		tab2.setIndicator(tabInd);
		generatePickupContent();// second tab
		tab2.setContent(R.id.tab2);
		tabHost.addTab(tab2);
	}

	private void getPickupStores() {
		Bundle params = new Bundle();
		// Requests collection stores for all assortment groups, with the same tenant filter as the
		// store list.
		params.putString("assortment_groups", "all");
        int tid = root.getAppPreferences().getInt("tenant_id", -1);
        if (tid == -1) {
        	params.putBoolean("list_all", true);
        } else {
        	params.putInt("tenant_ids", tid);
    	}
		try {
			// The result comes back through onPickupLocations, since this fragment is passed as
			// the listener.
			StorePickupLocationsTask task = new StorePickupLocationsTask(root, "/api/order/collection_stores", params, this);
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void generatePickupContent() {
		adapter2 = new TenantStoreRowAdapter(root, R.layout.store_row_transparent, pickupLocations);
		adapter2.setImageLoader(imageLoader);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.tab2);

		View line = new View(root);
		line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		line.setBackgroundColor(root.getResources().getColor(R.color.light));
		ll.addView(line);
		int len = pickupLocations.size();

		for (int pos = 0; pos < len; pos++) {
			View storeView = adapter2.getView(pos, null, null);
			storeView.setClickable(true);
			final int position = pos;
			storeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pickup entry is assigned inside the loop, so with at least one store the
					// selection defaults to it and is replaced by the storeList entry with the
					// same guid, which is then passed to selectStore.
					for (int storepos=0; storepos < storeList.size(); storepos++) {
						store = pickupLocations.get(position);
						if (storeList.get(storepos).getGuid().contentEquals(store.getGuid())) {
							store = storeList.get(storepos);
							break;
						}
					}
					selectStore();
				}
			});
			ll.addView(storeView);

			View line1 = new View(root);
			line1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
			line1.setBackgroundColor(root.getResources().getColor(R.color.light));
			ll.addView(line1);
		}
		ll.setVisibility(View.VISIBLE);
	}

	private void generateNearbyContent() {
		// The Nearby tab lists every loaded store in the distance order left by sortStores.
		adapter3 = new TenantStoreRowAdapter(root, R.layout.store_row_transparent, storeList);
		adapter3.setImageLoader(imageLoader);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.tab3);

		View line = new View(root);
		line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		line.setBackgroundColor(root.getResources().getColor(R.color.light));
		ll.addView(line);
		int len = storeList.size();

		for (int pos = 0; pos < len; pos++) {
			View storeView = adapter3.getView(pos, null, null);
			storeView.setClickable(true);
			final int position = pos;
			storeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					store = storeList.get(position);
					selectStore();
				}
			});
			ll.addView(storeView);

			View line1 = new View(root);
			line1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
			line1.setBackgroundColor(root.getResources().getColor(R.color.light));
			ll.addView(line1);
		}
		ll.setVisibility(View.VISIBLE);
	}

	public void generateTab3(TabHost tabHost) {
		TabHost.TabSpec tab3 = tabHost.newTabSpec("Nearby");
		View tabInd = root.getLayoutInflater().inflate(R.layout.tab_title_layout, tabHost, false);

		// set tab width
		LinearLayout tabll = (LinearLayout) tabInd.findViewById(R.id.tab);
		Display display = root.getWindowManager().getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		display.getSize(size);
		int screenWidth = size.x;
		tabll.getLayoutParams().width = screenWidth / 3;
		
		TextView title = (TextView) tabInd.findViewById(R.id.tab_text);
		ImageView img = (ImageView) tabInd.findViewById(R.id.tab_image);
		
		title.setText("Nearby");
		img.setImageDrawable(root.getResources().getDrawable(R.drawable.onboarding_tab_store));

		tab3.setIndicator(tabInd);
		generateNearbyContent();
		tab3.setContent(R.id.tab3);
		tabHost.addTab(tab3);
	}

	public void sortStores() {
		// sort stores by distance and collect the deliverable ones
		deliveryStores = new ArrayList<StoreItem>();
		if (storeList != null) {
			try {
				// The comparator throws when loc is null; the empty catch then abandons the sort
				// and the list stays in server order.
				Collections.sort(storeList, new DistanceComparator());
			} catch (Exception e) {
			}
			for (int i = 0; i < storeList.size(); i++) {
				// Deliverable stores are collected after sorting, so they keep the distance order.
				if (storeList.get(i).isDeliverable()) {
					deliveryStores.add(storeList.get(i));
				}
			}
			try {
				// pickupLocations may still be null when called from the store list callback; the
				// catch absorbs that, and the later call from onPickupLocations sorts the real
				// list.
				Collections.sort(pickupLocations, new DistanceComparator());
			} catch (Exception e) {
			}
		}
	}

	public void selectStore() {
		User thisUser = root.getCurrentUser();
		// The server call runs only when the store differs from the user's current one;
		// registration opens in either case.
		if (!thisUser.checkStoreSelected(store)) {
			// setting selected store in user
			root.getCurrentUser().setSelectedStore(store, root);
	        try {
	            StoreSelectTask task = new StoreSelectTask(root, store.getGuid(), new ActionApiListener() {
	                @Override
	                public void onQueryStart(boolean start) {
	                }

					@Override
					public void onComplete(boolean success) {
	                    if (success) {
	    					root.getCurrentUser().setSelectedStore(store, root);
	    					try {
	    						// store changed, feeds can be outdated
	    						FileCache fc = new FileCache(root, "autocomplete");
	    						fc.clear();
	    						FileCache fc1 = new FileCache(root, "recipes");
	    						fc1.clear();
	    					} catch (Exception e) {
	    					}
	                    } else {
	                        Toast.makeText(root, root.getResources().getString(R.string.error_perform_action), Toast.LENGTH_SHORT).show();
	                    }
					}
	            });
	            // The task is told which cache file and namespace to use for its store data.
	            task.setCacheFile(InitDataLoader.STORE_CACHE_FILE, InitDataLoader.CACHE_NAMESPACE);
	            task.execute();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
		Fragment f = new OnboardingRegisterFragment();
		// Registration is pushed without waiting for the server result of the store change.
		root.pushFragment(f, "register");
	}

	/**
	 * Orders stores by their straight-line distance from loc, nearest first; both distances are
	 * compared as Float values.
	 */
	public class DistanceComparator implements Comparator<StoreItem> {

		@Override
		public int compare(StoreItem storeA, StoreItem storeB) {
			Location locA = new Location("a");
			locA.setLatitude(storeA.getLat());
			locA.setLongitude(storeA.getLon());
			Float distanceToA = loc.distanceTo(locA);

			Location locB = new Location("b");
			locB.setLatitude(storeB.getLat());
			locB.setLongitude(storeB.getLon());
			Float distanceToB = loc.distanceTo(locB);
			return distanceToA.compareTo(distanceToB);
		}
	}

	protected class CheckDeliveryListener extends CheckDeliveryAvailabilityTask.DeliveryAvailabilityListener {
		@Override
		public void onQueryStart(boolean start) {
			// Shows the Delivery tab's progress bar while the check runs; loader is null until
			// that tab has been built.
			if (loader != null)
				loader.setVisibility(View.VISIBLE);
		}

		@Override
		public void onDeliveryAvailable(int status, List<CheckoutStore> stores) {
			if (loader != null)
				loader.setVisibility(View.GONE);
			// Only status 0 with a non-null list replaces deliveryStoreList; otherwise the
			// previous value, possibly null, is passed on unchanged.
			if (status == 0) {
				// success
				if (stores != null) {
					deliveryStoreList = new ArrayList<StoreItem>();
					for (CheckoutStore s: stores) {
						StoreItem storeItem = new StoreItem(s);
						deliveryStoreList.add(storeItem);
					}
				}
			}
			// The list is kept on root because this instance is removed next; the new instance
			// reads it back in onCreate.
			root.setDeliveryStoresList(deliveryStoreList);
			// The current fragment is popped and a fresh one is pushed with the address as
			// arguments, so the whole load chain runs again with the new filter.
			root.getFragmentManager().popBackStack();
			Fragment f = new StoreSelectionFragment();
			Bundle b = new Bundle();
			b.putString("street", contact.street);
			b.putString("zip", contact.zip);
			b.putString("city", contact.city);
			b.putString("state", contact.state);
			f.setArguments(b);
			root.pushFragment(f, StoreSelectionFragment.TAG);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Resets the root flags this screen changes; onResume sets noTicksForStores again.
		root.noTicksForStores = false;
		root.noActionBar = false;
		
		// Stops GPS updates while the fragment is not visible, and also stops each adapter's own
		// location listener if that adapter was created.
		locationManager.removeUpdates(mLocationListener);
		
		if (adapter1 != null) 
			adapter1.stopLocationListener();
		if (adapter2 != null) 
			adapter2.stopLocationListener();
		if (adapter3 != null) 
			adapter3.stopLocationListener();
	}

	public void onResume() {
		super.onResume();
		root.noTicksForStores = true;
		// Registering the same listener again replaces its earlier request instead of adding a
		// second one.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, mLocationListener);
		// tenantCircle is set only in onCreateView; the check skips the refresh when no view
		// exists yet.
		if (tenantCircle != null) {
			refreshTenantCircle();
		}
	}

	@Override
	public void clean() {
		// Passes cleanup to the image loader, if one was created in onCreate.
		if (imageLoader != null)
			imageLoader.clean();
	}

	@Override
	public void onDeliverySlots(boolean success, ArrayList<DeliverySlot> slots) {
	}

	@Override
	public void onPickupLocations(boolean success, List<StoreItem> myStoreItemList) {
		// The success flag is not checked; the list is used as given, or as empty when null.
		pickupLocations = myStoreItemList;
		// A null result becomes an empty list, so building the pickup tab can still iterate over it.
		if(pickupLocations == null){
			pickupLocations = new ArrayList<StoreItem>();
		}
		// Sorting runs again now that pickupLocations is set, and the tabs are built only after
		// both lists are ready.
		sortStores();
		generateTabs();
		tabHost.invalidate();	
	}
	
	@Override
	public void onQueryStart(boolean start) {
	}
}
