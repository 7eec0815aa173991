/*
 * Hosts the slots ViewPager with its SlotsPagerAdapter and loads the collection stores that decide
 * which pages it shows. Once the user's selected store is known, either right away or through a
 * DataLoaderCallback, updateView starts a StorePickupLocationsTask. onPickupLocations then records
 * the stores and finds the pickup id for the selected store, and buildView passes the deliverable
 * and pickandgo flags, the list and that id to the adapter. GPS updates are requested in onCreate
 * and onResume and removed in onPause; they keep loc current and re-sort the adapter's locations.
 */
package foodie.slots;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.DataLoaderCallback;
import foodie.mock.foodie4mock.checkout.DeliverySlot;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.User;

import java.util.ArrayList;
import java.util.List;

public class SlotsPageFragment extends BaseFoodieFragment implements SlotPreviewListener {

	/*
	 * PROPERTIES
	 */
	protected SlotsPagerAdapter adapter;
	protected ViewPager pager;
	protected PagerTabStrip pagerTab;
	
	ViewGroup group;
	LayoutInflater inflater;
	
	protected View layout = null;
	View loader; 
	TextView loaderText;
	
	/**
	 * deliverable comes from the selected store; pickandgo is true when the store query succeeded
	 * with at least one store.
	 */
	boolean deliverable=false, pickandgo=false;
	
	/**
	 * Stays empty until a store matches the selected one; buildView then falls back to the first
	 * store.
	 */
	private String pickup_location_id ="";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	super.onCreate(savedInstanceState);
		//==========================================*
		// we don't want the menu at the top of screen
		//===========================================*
		useActionbar = false;
		setHasOptionsMenu(true);
		locationManager = (LocationManager) root.getSystemService(Context.LOCATION_SERVICE);
		// The last network fix is a starting point and can be null until a GPS update arrives.
		loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// Updates arrive at most every 5000 ms and only after a move of 100 m.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100,mLocationListener);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved)
    {   if(layout==null)
		{	
			this.inflater = inflater;
			this.group = group;
			layout = inflater.inflate(R.layout.delivery_slot_pager, group, false);
			
			adapter = new SlotsPagerAdapter(root, this, pager);
			// The adapter shows a loader page until buildView supplies real data.
			adapter.addLoader();
			pager = (ViewPager) layout.findViewById(R.id.orderhistory_pager);
			pagerTab = (PagerTabStrip) layout.findViewById(R.id.pager_tab_strip);
			pagerTab.setDrawFullUnderline(true);
			
			// 0 means no configured color; the saved "primary_color" string is parsed as a
			// fallback, and the tab keeps its default when both are missing.
			int color = AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, 0, root);
			
			if (color == 0 && root.getAppPreferences().contains("primary_color"))
			{
				color = Color.parseColor(root.getAppPreferences().getString("primary_color", "0"));
			}
			
			if (color != 0)
				pagerTab.setBackgroundDrawable(new ColorDrawable(color));
			adapter.notifyDataSetChanged();
			// A limit of count minus one keeps every page alive, so each page keeps its loaded
			// slots while swiping.
			pager.setOffscreenPageLimit(adapter.getCount()-1);
			pager.setAdapter(adapter);
			pager.setCurrentItem(0);


			User user = root.getCurrentUser();
			if (user.getSelectedStore() != null)
				updateView();
			else
				root.getDataLoader().addListener(new DataLoaderCallback()
				{
					@Override
					public void onStoreReady(StoreItem store)
					{
						updateView();
					}
				});
		}
		return layout;
	}
    
    private void updateView()
    {   StoreItem store = root.getCurrentUser().getSelectedStore();
    	Bundle params = new Bundle();

		// Sent as a boolean here, while the slot queries send string values.
		if(AppConfig.getInstance().isFunctionEnabled(AppConfig.LOYALTY_CHECKBOX))
			params.putBoolean("bonus_card", true);
		params.putString("assortment_groups", "all");
		params.putString("guid", root.getCurrentUser().getStoreGuid());
		deliverable = store.isDeliverable();			
    	
		try
		{
			StorePickupLocationsTask task = new StorePickupLocationsTask
			(root, "/api/order/collection_stores", params, this);
			task.execute();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
	@Override
    public void onQueryStart(boolean start)
    {
       
    }
    
	@Override
	public void onDeliverySlots(boolean success, ArrayList<DeliverySlot> slots)
	{
		
	}
	
	/*
	 * For getting the current location!!
	 */
	private final LocationListener mLocationListener = new LocationListener()
	{
	    @Override
	    public void onLocationChanged(final Location location)
	    {
    		loc = location;
            try
    		{
    			adapter.sortLocations(loc);
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
	    }

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	Location loc=null;
	LocationManager locationManager;
	List<StoreItem> locList=null;
	
	@Override
	public void onPickupLocations(boolean success, List<StoreItem> loclist)
	{	locList=loclist;	
	
		
		//================================*
		// Set the app data for stores
		//================================*
		root.setCollectionStores(loclist);
		
		
		// pickandgo keeps its old value when the list is null.
		if(loclist!=null)
			pickandgo = success && loclist.size() > 0;

		if(loclist!=null){
			for (int i = 0; i < loclist.size(); i++)
			{		
					StoreItem store = loclist.get(i);
					String guid = store.getGuid();
					// The first store whose guid equals the selected store's guid supplies the
					// pickup id.
					if (guid.contentEquals(root.getCurrentUser().getSelectedStore().getGuid()))
					{
						pickup_location_id = loclist.get(i).getPickupId();
						break;
					}
				}
		
		}//end of if
		try
		{	adapter.sortLocations(loc);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		buildView();
	}
	
	/**
	 * With no matching id and stores [X, Y], X's pickup id is used. When there is neither delivery
	 * nor pickup, the adapter shows its no-delivery page; otherwise it builds its pages, and the
	 * pager restarts at the first page.
	 */
	public void buildView()
	{
		if (pickup_location_id.length() == 0 && locList != null && !locList.isEmpty())
			pickup_location_id = locList.get(0).getPickupId();
		
		adapter.setData(deliverable, pickandgo, locList,pickup_location_id);
		try
		{	adapter.sortLocations(loc);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if(!deliverable && !pickandgo)
		{
			adapter.showNoDeliveryAvailable();
		}
		else{	adapter.init();}
		adapter.notifyDataSetChanged();
		pager.setOffscreenPageLimit(adapter.getCount()-1);
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);
	}
		
	/**
	 * Location updates stop while the fragment is paused and are requested again in onResume.
	 */
	public void onPause() {
	    super.onPause();
	    locationManager.removeUpdates(mLocationListener);
	}

	public void onResume() {
	    super.onResume();
	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100,mLocationListener);
	}
}
