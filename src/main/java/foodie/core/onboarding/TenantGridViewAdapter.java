/*
 * Grid adapter that shows one cell per tenant. A cell shows the tenant's logo from raw resources,
 * or the tenant's name on a circle background when no logo resolves. The entry with id -1 renders
 * as "All stores". Rows are recycled through a ViewHolder kept in each row's tag.
 */
package foodie.core.onboarding;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.Tenant;

import java.util.ArrayList;
import java.util.List;

public class TenantGridViewAdapter  extends ArrayAdapter<Tenant>{

	private int layoutResourceId;    
	private List<Tenant> data = new ArrayList<Tenant>();
	MasterFragmentActivity root;

	public TenantGridViewAdapter(MasterFragmentActivity context, int layoutResourceId, List<Tenant> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.root = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;        
		ViewHolder holder = null;
		// Inflates only when no recycled row is offered; otherwise it reuses the holder stored in
		// the tag.
		if(row == null){
			LayoutInflater inflater = root.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);            
			holder = new ViewHolder();
			holder.image = (TextView)row.findViewById(R.id.image);           
			row.setTag(holder);
		}
		else{
			holder = (ViewHolder)row.getTag();
		}
		Tenant item = data.get(position);
		// -1 is the placeholder that TenantSelectionFragment puts first in the list.
		if(item.getId() == -1){
			holder.image.setBackgroundDrawable(root.getResources().getDrawable(R.drawable.black_trans_circle));
			holder.image.setText("All stores");
		}
		else{
		
		// Clears the text so that a recycled cell which showed a name or "All stores" does not
		// keep it under a logo.
		holder.image.setText("");
		// Logos are found by name, e.g. id 7 looks up "tenant_logo_7". getIdentifier returns 0
		// when there is no such resource, and getDrawable(0) throws, so the catch shows the name
		// instead.
		String logoid = "tenant_logo_" + item.getId();
		Resources res = root.getResources();
		try {
            Drawable logodrawable = res.getDrawable(res.getIdentifier(logoid, "raw",
			
			root.getPackageName()));
            holder.image.setBackgroundDrawable(logodrawable);
        } catch (Exception err) { 
        	holder.image.setBackgroundDrawable(root.getResources().getDrawable(R.drawable.black_trans_circle));
        	holder.image.setText(item.getName());
        }		
		}
		return row;

	}

	static class ViewHolder
	{
		TextView image;
	}
}
