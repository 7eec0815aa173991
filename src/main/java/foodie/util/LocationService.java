package foodie.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple singleton-class implementation of the GPS/Network location tracking services
 *
 */
public class LocationService {
	public interface OnLocationUpdatedListener {
		void onLocationUpdated(Location location);
	}	
	
	protected boolean gpsEnabled = false;
	protected boolean networkEnabled = false;
	protected Location netLoc = null;
	protected Location gpsLoc = null;
	protected Location mLocation = null;
	protected List<OnLocationUpdatedListener> mListeners = new ArrayList<OnLocationUpdatedListener>();
	protected Context context = null;
	protected LocationManager lm;
 
	private LocationListener locationListener = null;
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static LocationService instance = null;
	private boolean trackingEnabled = false;
	
	protected LocationService(Context context) {
		this.context = context;
		lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		checkServicesEnabled();
	}

	/**
	 * After this, the next getInstance call builds a new instance with its own context.
	 */
	public static void reset() {
		instance = null;
	}
	
    public boolean checkServicesEnabled() {
		// A failing check leaves the previous flag, which is false on the first call.
		try{ gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch(Exception ex){};
		try{ networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch(Exception ex){};
 		return gpsEnabled || networkEnabled;
    }
    
    public boolean isGPSEnabled() { return(gpsEnabled); }
    public boolean isNetworkEnabled() { return(networkEnabled); }
    
	public Location getLocation() { return(mLocation); }
	public void addTrackingListener(OnLocationUpdatedListener listener) {
		mListeners.add(listener);
	}
 
	/**
	 * This returns the listener already registered, if any, without refreshing mLocation. It
	 * returns null when neither provider was enabled at the last checkServicesEnabled call.
	 */
	public LocationListener startListener() {
		if (locationListener != null) {
			return(locationListener);
		}
		
		Log.v("foodie", "start location tracking service");
		if (gpsEnabled) {
			mLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else if (networkEnabled) {
			mLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} else {
			mLocation = null;
		}
		
		if (gpsEnabled || networkEnabled) {
            // Define a listener that responds to location updates
	        locationListener = new LocationListener() {
	            public void onLocationChanged(final Location location) {
	                if (isBetterLocation(location, mLocation)) {
	                	mLocation = location;
	                	// Listeners hear only about fixes that beat the current one.
	                	for (OnLocationUpdatedListener l : mListeners) {
	                		l.onLocationUpdated(mLocation);
	                	}
	                }
	            }
	            
	            public void onStatusChanged(String provider, int status, Bundle extras) {}
	            public void onProviderEnabled(String provider) {}
	            public void onProviderDisabled(String provider) {}
	          };
	          
	         // Register the listener with the Location Manager to receive location updates
	         if (gpsEnabled) {
	        	 // Only one provider is registered, with GPS first. Zero minimum time and distance
	        	 // deliver every update, which isBetterLocation then filters.
	        	 lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	         } else {
	        	 lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	         }
	        
		}
		
		return(locationListener);
	}
	 
	public void stopListener() {
		if (locationListener != null) {
			Log.v("foodie", "stop location tracking service");
			lm.removeUpdates(locationListener);
			locationListener = null;
		}
	}

	/**
	 * This flag alone starts and stops nothing; it is separate from startListener and
	 * stopListener.
	 */
	public boolean isTracking() {
		return(trackingEnabled);
	}
	
	public void setTracking(boolean trackingEnabled) {
		this.trackingEnabled = trackingEnabled;
	}
	
	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean better = false;
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        better = true;
	    } else {
		    // Check whether the new location fix is newer or older
		    long timeDelta = location.getTime() - currentBestLocation.getTime();
		    // Fix times are in milliseconds, so TWO_MINUTES is 120000. A new fix more than that
		    // older is rejected whatever its accuracy.
		    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		    boolean isNewer = timeDelta > 0;
	
		    // If it's been more than two minutes since the current location, use the new location
		    // because the user has likely moved
		    if (isSignificantlyNewer) {
		        better = true;
		    // If the new location is more than two minutes older, it must be worse
		    } else if (isSignificantlyOlder) {
		    	better = false;
		    } else {
			    // Check whether the new location fix is more or less accurate
			    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			    // Accuracy is a radius in metres, so a larger value is worse. The int cast
			    // truncates, so 10.9 against 10.0 counts as equal.
			    boolean isLessAccurate = accuracyDelta > 0;
			    boolean isMoreAccurate = accuracyDelta < 0;
			    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			
			    // Check if the old and new location are from the same provider
			    boolean isFromSameProvider = isSameProvider(location.getProvider(),
			            currentBestLocation.getProvider());
			
			    // Determine location quality using a combination of timeliness and accuracy
			    if (isMoreAccurate) {
			    	better = true;
			    } else if (isNewer && !isLessAccurate) {
			    	better = true;
			    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			    	// Example: the current fix is 50 m and a new fix comes 30 s later at 120 m.
			    	// Delta 70 is worse but not over 200, so the new fix is taken only from the
			    	// same provider.
			    	better = true;
			    }
		    }
	    }
	    return(better);
	}
	 
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	/**
	 * The first caller's context is kept until reset(), and later contexts are ignored.
	 */
	public static LocationService getInstance(Context context) {
		if (instance == null) {
			instance = new LocationService(context);
		}
		return(instance);
	}
}
