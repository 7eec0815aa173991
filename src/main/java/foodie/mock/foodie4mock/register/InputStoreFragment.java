/*
 * Store-picker page of sign-up. A location result requests up to eight nearest stores and then
 * their opening times, which are merged into those same store objects before the list is drawn.
 * Stores returned by a delivery-availability check are placed ahead of them. updateView rebuilds
 * storeItemList, the adapter's backing list, from both sources. Tapping a row selects that store
 * on the current user and sends a store-select request; the valid flag blocks validation while
 * that request runs, and sendDataToController then copies the selection to the controller.
 */
package foodie.mock.foodie4mock.register;

import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.ActionApiTask;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.checkout.CheckDeliveryAvailabilityTask;
import foodie.mock.foodie4mock.checkout.CheckoutStore;
import foodie.mock.foodie4mock.checkout.ContactInfo;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.store.StoreSelectTask;
import foodie.mock.foodie4mock.stores.StoreListListener;
import foodie.mock.foodie4mock.stores.StoreListTask;
import foodie.mock.foodie4mock.stores.StoreOpeningTimesListener;
import foodie.mock.foodie4mock.stores.StoreOpeningTimesTask;
import foodie.mock.foodie4mock.stores.StoreRowAdapter;
import foodie.util.AddressToLocationListener;

import java.util.ArrayList;
import java.util.List;

public class InputStoreFragment extends RegisterBaseFragment implements
		AddressToLocationListener, StoreListListener, AdapterView.OnItemClickListener,
		ImageLoader.ImageLoaderListener {

	ListView listView;

	/**
	 * Set to this fragment in onCreate, so address lookups report back through
	 * onLocationQueryFinish.
	 */
	public AddressToLocationListener locationListener;
	View progressLoader;

	/**
	 * After a successful load this is the same list object as nearestStoreList, so opening times
	 * added here appear in the rendered list.
	 */
	private List<StoreItem> storeArray;
	public CheckDeliveryListener listener = new CheckDeliveryListener();

	StoreListTask	storeListTask;
	
	/**
	 * Receives delivery-availability results. It hides the list while a check runs and fills
	 * deliveryStoreList from the stores returned.
	 */
	class CheckDeliveryListener extends
			CheckDeliveryAvailabilityTask.DeliveryAvailabilityListener {

		private CheckDeliveryListener() {
		}

		@Override
		public void onQueryStart(boolean inProgress) {
			// The loader is hidden again by updateView and the list is shown again by renderView.
			progressLoader.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);

		}

		@Override
		public void onDeliveryAvailable(int data,
				List<CheckoutStore> arrayListStore) {

			// A value above 10000000 moves the pager back one page and shows an invalid-address
			// toast, leaving the list hidden.
			if(data > 10000000){
				controller.pager.setCurrentItem(controller.currentPage - 1, true); // scroll back to previous page
				Toast.makeText(root,
						R.string.invalid_address,
						Toast.LENGTH_LONG).show();
				
			}else{
		
				if (arrayListStore != null) {
					// Delivery stores are used only when the activity's konto flag is false and at
					// least one store came back; otherwise nothing is redrawn here.
					if (!root.konto) {
						if (arrayListStore.size() > 0) {
		
							// Each CheckoutStore is wrapped in a StoreItem so both sources share
							// the adapter's row type.
							deliveryStoreList = new ArrayList<StoreItem>();
							for (int i = 0; i < arrayListStore.size(); i++) {
								StoreItem convertedStoreItem = new StoreItem(
										arrayListStore.get(i));
								deliveryStoreList.add(convertedStoreItem);
							}
							updateView();
						}
					}
				}
		
			}
		}

		@Override
		public void onSuggestions(List<ContactInfo> arrayListAddress) {
			if (arrayListAddress.size() > 0) {
			}

			// Passes 1 and a null list, which is below the threshold and skips the list branch, so
			// suggestions leave the store list unchanged.
			onDeliveryAvailable(1, null);
		}

	}

	private StoreRowAdapter oAdapter = null;
	protected ImageLoader imageLoader = null;
	List<StoreItem> deliveryStoreList = null;
	List<StoreItem> nearestStoreList = null;
	List<StoreItem> storeItemList = null;

	/**
	 * These set the size of the gray placeholder drawn while store images load: 96 wide by 128
	 * high.
	 */
	protected int IMAGE_HEIGHT = 128;
	protected int IMAGE_WIDTH = 96;

	int status = -1;
	private View	view;
	
	/**
	 * Cleared while a store-select request runs; validate refuses to continue until that request's
	 * completion sets it back.
	 */
	public boolean valid = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationListener = this;

		// Created once and then cleared and refilled by updateView, so every adapter built in
		// renderView shares this same list.
		storeItemList = new ArrayList<StoreItem>();
		initImageLoader();
	}

	protected void initImageLoader() {
		ShapeDrawable loader = new ShapeDrawable();
		loader.setIntrinsicHeight(IMAGE_HEIGHT);
		loader.setIntrinsicWidth(IMAGE_WIDTH);
		loader.getPaint().setColor(
				root.getResources().getColor(R.color.light_gray));

		imageLoader = new ImageLoader(root, this,
				root.getImageMemoryCache());
		imageLoader.setLoaderDrawable(loader);
		imageLoader.setAnimationResource(R.anim.fadein);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.register_pick_store,
				container, false);
		listView = (ListView) view.findViewById(R.id.store_list);
		progressLoader = view.findViewById(R.id.progressloader);
		return view;
	}

	@Override
	public void onLocationQueryFinish(boolean success, double lat, double lon) {
		if (success) {

			// Ajax components
			String func = "/api/store/nearest";

			// Get query parameters
			Bundle params = new Bundle();
			// Coordinates are sent as strings, and limit caps the reply at 8 stores.
			params.putString("lat", String.valueOf(lat));
			params.putString("lon", String.valueOf(lon));
			params.putString("limit", "8"); // Amount of stores to fetch
			params.putString("assortment_groups", "all"); // What stores to show

			
			// With multi-tenant enabled and no stored tenant id, the request also carries
			// list_all=true; in every other case the parameter is omitted.
			if(AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)){
				
				// Get tenant id from preferences
				String tenant = root.getAppPreferences().getString("tenant_id", "");
				
				if(tenant.contentEquals("")){
					params.putBoolean("list_all", true);
				}
				
			}

			// The task is kept in a field so that onDestroy can cancel it.
			try {
				// Load stores
				storeListTask = new StoreListTask(root, func, params, this);
				storeListTask.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// A failed lookup still redraws from whatever lists are already loaded, which may be
			// only delivery stores or nothing.
			updateView();
		}

	}

	@Override
	public void onQueryStart(boolean in_progress) {
		// Do nothing

	}

	@Override
	public void onQueryFinish(boolean success, List<StoreItem> stores) {
		if (success) {
			storeArray = stores;
			List<String> storeGuids = new ArrayList<String>(storeArray.size());
			Bundle params = new Bundle();
			String func = "/api/store/opening_times";

			// Get store guids for store openings rest call
			for (StoreItem store: storeArray) {
				// Guids of all returned stores are collected so one opening-times request covers
				// the whole list.
				storeGuids.add(store.getGuid());
			}

			// Set up the guids for query
			params.putString("guid", Util.arrayJoin(",", storeGuids));

			try {
				// Formulate a query and execute it
				StoreOpeningTimesTask task = new StoreOpeningTimesTask(root,
						func, params,
						new StoreOpeningTimesListener() {

							@Override
							public void onQueryStart(boolean in_progress) {
								// Do nothing
							}

							@Override
							public void onOpeningTimesFinish(boolean success,
									List<StoreItem> stores) {

								// For each store in the reply, every store with an equal guid gets
								// its open times appended. Times are added and never replaced, so
								// a repeated reply would duplicate them.
								if (success && stores != null) {
									for (StoreItem openingTimeStore : stores) {
										for (StoreItem store : storeArray) {
											if (store.getGuid().equals(
													openingTimeStore.getGuid())) {
												// Add OpenTime objects to the
												// store
												List<StoreItem.OpenTime> times = openingTimeStore
														.getOpenTimes();
												for (StoreItem.OpenTime time : times) {
													store.addOpenTime(time);
												}
											}
										}
									}

									// The list is drawn only here, so a failed reply or a null
									// store list leaves it unrendered.
									updateView();
								}
							}
						});
				task.execute();
			} catch (Exception ex) {
				Log.e("stores", Log.getStackTraceString(ex));
			}
			// This is set after the opening-times task is started; updateView reads it from that
			// task's callback.
			nearestStoreList = stores;

		}
	}

	public void updateView() {
		progressLoader.setVisibility(View.GONE);

		// Delivery stores go first, then nearest stores. Row positions in onItemClick index into
		// this order, and a store found by both sources appears twice.
		storeItemList.clear();

		// Add items and make store listable.
		if (deliveryStoreList != null) {
			for (StoreItem item : deliveryStoreList) {
				storeItemList.add(item);
			}
		}
		if (nearestStoreList != null) {
			for (StoreItem item : nearestStoreList) {
				storeItemList.add(item);
			}
		}

		// With no stores at all, only an error is logged and the list keeps its previous state.
		if (storeItemList.size() == 0) {
			showError();
		} else
			renderView();
	}

	public void showError() {
		Log.e("registerstore", "error happened");
	}

	public void renderView() {
		
		// A new adapter is built on each render, over the shared list.
		oAdapter = new StoreRowAdapter(root, R.layout.store_row,
				storeItemList);
		oAdapter.setImageLoader(imageLoader);
		listView.setAdapter(oAdapter);
		listView.setOnItemClickListener(this);
		listView.setVisibility(View.VISIBLE);
	}

	@Override
	public void clean() {
		if (imageLoader != null) {
			imageLoader.clean();
		}
	}

	@Override
	public void onDestroy() {
		 if(storeListTask != null){
			 // Cancels a pending store load without interrupting it, then releases image-loader
			 // resources.
			 storeListTask.cancel(false);
		 }
		clean();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes storeItemList, which is the same list the adapter shows.
		StoreItem store = storeItemList.get(position);
		
		// The selection is applied locally and the rows are redrawn before the server request is
		// sent.
		root.getCurrentUser().setSelectedStore(store, root);
		oAdapter.notifyDataSetChanged();
		
		try {

			ActionApiTask task = new StoreSelectTask(root,
					store.getGuid(), new ActionApiListener() {

						@Override
						public void onQueryStart(boolean in_progress) {
							// valid is cleared when the request starts and restored on completion
							// whether or not it succeeded; the store-changed toast also shows on
							// failure.
							valid = false;
							Toast.makeText(root,
									R.string.changing_store, Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onComplete(boolean success) {
							valid = true;
							Toast.makeText(root,
									R.string.store_changed, Toast.LENGTH_SHORT)
									.show();
						}
					});
			task.execute();
		}

		catch (Exception e) {
			Log.e("store", Log.getStackTraceString(e));
		}

	}

	@Override
	public boolean validate() {
		if(!valid){
			Toast.makeText(root, R.string.changing_store, Toast.LENGTH_SHORT).show();
		}
		return valid;
	}

	@Override
	public void sendDataToController() {
		// Reads the store chosen in onItemClick from the current user rather than from a field on
		// this page.
		controller.store = root.getCurrentUser().getSelectedStore();
	}
}
