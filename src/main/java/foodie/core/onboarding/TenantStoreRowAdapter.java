/*
 * Store row variant for onboarding. It hides the open-status view, shows the distance from the
 * current location to the store, and shows the store's tenant logo. It fills the holder inherited
 * from StoreRowAdapter for the current objBean, using the inherited location and root.
 */
package foodie.core.onboarding;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.stores.StoreRowAdapter;

import java.util.List;

public class TenantStoreRowAdapter extends StoreRowAdapter{

	public TenantStoreRowAdapter(MasterFragmentActivity act, int resource,
			List<StoreItem> listArray) {
		super(act, resource, listArray);
	}
	
	@Override
	protected void customView() {
		holder.open.setVisibility(View.GONE);
        if (location != null) {
            // The location is copied so that only the store's coordinates differ; distanceTo then
            // returns metres.
            Location storeLocation = new Location(location);
            storeLocation.setLatitude(objBean.getLat());
            storeLocation.setLongitude(objBean.getLon());
            float distance = location.distanceTo(storeLocation);
            if(AppConfig.getInstance().isFunctionEnabled(AppConfig.DISTANCE_UNIT_MILES)){
            	// Converts metres to miles. For example, 2500 m × 0.0006213712 ≈ 1.55, which
            	// rounds to "2 mi.".
            	distance *= 0.0006213712F;
            	String format = root.getText(R.string.distance)+": %d mi.";
                holder.distance.setText(String.format(format, Math.round(distance)));
            } else{
	            // Under 1000 m the row shows whole metres, e.g. 850.4 gives "850 m". Otherwise it
	            // shows kilometres with one decimal, e.g. 2345 gives "2.3 km"; %.1f uses the
	            // default locale, so the separator may be a comma.
	            if(distance < 1000){
	            	String format = root.getText(R.string.distance)+": %d m";
	                holder.distance.setText(String.format(format, Math.round(distance)));
	            }
	            else{
	            	String format = root.getText(R.string.distance)+": %.1f km";
	                holder.distance.setText(String.format(format, distance/1000));
	            }
            }
            holder.distance.setVisibility(View.VISIBLE);
        }
        
        // Tenant id -1 has no logo. The lookup matches TenantGridViewAdapter, and a missing
        // resource is ignored, so the image keeps whatever background it already had.
        if(holder.image != null && objBean.getTenant_id() != -1){
        	int tid = objBean.getTenant_id();
        	String logoid = "tenant_logo_" + tid;
        	try {
        		Resources res = root.getResources();
        		Drawable logodrawable = res.getDrawable(res.getIdentifier(logoid, "raw",
        			root.getPackageName()));
        		holder.image.setBackgroundDrawable(logodrawable);
		 	} catch (Exception err) { 
  			}
        }
	}
}
