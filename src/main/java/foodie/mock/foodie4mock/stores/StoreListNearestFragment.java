/*
 * Loads the store list nearest to the device's location, using the shared LocationService instance
 * and the base list fragment's views. onCreateView starts the location listener and builds the
 * base view. It then either shows the no-location panel or turns on tracking and waits for a first
 * fix. getTask turns the latest fix and the stored tenant id into a request to the nearest-stores
 * endpoint. onResume reloads when there was no fix before or the device moved at least 500 m, and
 * onPause stops the listener. The location field records the fix the list was last loaded for, and
 * the tracking listeners use it as their "already loaded" guard.
 */
package foodie.mock.foodie4mock.stores;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.util.LocationService;

public class StoreListNearestFragment extends StoreListFragment {

	protected LocationService locationService = null;
	protected Location location = null;

	/**
	 * Shows the no-location panel and wires its button to open the system location settings. It
	 * then drops the service reference, so getTask returns null until onResume gets the service
	 * again through its first branch.
	 */
	protected void showNoLocation()
	{
		View no_location_view = mainView
				.findViewById(R.id.no_location_info_view);
		Button enableBtn = (Button) mainView.findViewById(R.id.enable_location);
		no_location_view.setVisibility(View.VISIBLE);
		enableBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent locationOptionsIntent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(locationOptionsIntent);
			}
		});
		locationService = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = (MasterFragmentActivity) getActivity();

		// Null on first creation, or after showNoLocation dropped it; the listener is
		// started before the base view is built.
		if (locationService == null) {
			locationService = LocationService.getInstance(root);
			locationService.startListener();
		}
		super.onCreateView(inflater, container, savedInstanceState);

		// Read before the enabled check, so onResume's 500 m comparison measures against this fix
		// even when the list was not loaded here.
		location = locationService.getLocation();
		if (!locationService.checkServicesEnabled()) {
			showNoLocation();
		} else {

			locationService.setTracking(true);

			if (location == null) {
				loader_text.setText(R.string.find_location);

				// Load the stores once the first location fix arrives
				locationService
						.addTrackingListener(new LocationService.OnLocationUpdatedListener() {

							@Override
							public void onLocationUpdated(Location new_location) {
								// Only the first update loads stores, because retrieveStores sets
								// location and later updates then fail this check.
								if (location == null) {
									retrieveStores(new_location);
								}
							}
						});
			}
		}
		return mainView;
	}

	@Override
	public StoreListTask getTask() throws Exception {
		// A null task tells retrieveStores to skip execution, which happens when showNoLocation
		// dropped the service or no fix exists yet.
		if (locationService == null || locationService.getLocation() == null)
			return null;
		Bundle params = new Bundle();
		// Re-reads the newest fix, so the request and the stored location use the latest position
		// rather than the one handed to retrieveStores.
		location = locationService.getLocation();
		params.putString("lat", String.valueOf(location.getLatitude()));
		params.putString("lon", String.valueOf(location.getLongitude()));
		params.putString("limit", "24");
		params.putString("assortment_groups", "all");
		// -1 means no tenant is stored, and the request then asks for every tenant through
		// list_all.
		int tenant_id = root.getSharedPreferences("FoodieApp", Context.MODE_PRIVATE).getInt(
				"tenant_id", -1);
		if (tenant_id != -1)
			params.putInt("tenant_ids", tenant_id);
		else
			params.putBoolean("list_all", true);
		return new StoreListTask(root, "/api/store/nearest", params, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// If there is still no location, the stores load from the tracking listener once a fix arrives.
		if (locationService == null) {
			locationService = LocationService.getInstance(root);
			locationService.startListener();
			if (locationService.getLocation() == null) {
				locationService.setTracking(true);
				locationService
						.addTrackingListener(new LocationService.OnLocationUpdatedListener() {

							@Override
							public void onLocationUpdated(Location new_location) {
								if (location == null) {
									mainView.findViewById(R.id.no_location_info_view).setVisibility(View.GONE);
									retrieveStores(new_location);
								}
							}
						});
				// Returning skips the distance check below, because location may still hold an old
				// value and the listener performs the load instead.
				return;
			} else {
				locationService.setTracking(true);
			}
		} else {
			// Location may have been turned on in the settings meanwhile.
			locationService.checkServicesEnabled();
			locationService.startListener();
		}

		View no_location_view = mainView
				.findViewById(R.id.no_location_info_view);
		final Location new_location = locationService.getLocation();
		no_location_view.setVisibility(View.GONE);
		// Reload only when there was no location yet or it moved at least 500 m
		if (location == null || (new_location != null && new_location.distanceTo(location) >= 500)) {
			progress_loader.setVisibility(View.VISIBLE);
			retrieveStores(new_location);
		}
	}
	
	public void retrieveStores(Location new_location)
	{
		progress_loader.setVisibility(View.VISIBLE);
		// Setting location here stops both tracking listeners from loading again, even if getTask
		// then returns null. Exceptions from building or starting the task are swallowed.
		location = new_location;
		try {
			StoreListTask task = getTask();
			if (task != null)
				task.execute();
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The service is stopped but kept, so onResume takes its else branch and only restarts the
		// listener.
		if (locationService != null)
			locationService.stopListener();
	}

}
