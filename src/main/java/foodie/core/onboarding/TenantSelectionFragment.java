/*
 * Lets the user pick a tenant from root.tenantList, or "All stores", then stores the chosen id
 * under tenant_id in the app preferences and pops itself. Without arguments it runs full screen
 * with the action bar hidden. With arguments it keeps the action bar and uses a white background.
 */
package foodie.core.onboarding;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.models.Tenant;

import java.util.ArrayList;
import java.util.List;

public class TenantSelectionFragment extends BaseFoodieFragment {
	public static String TAG = "tenant_selection";
	View view;
	List<Tenant> cloneList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() == null){
			useActionbar = false;
			root.getActionBar().hide();
		}
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
		// The view is kept in a field, so returning to this fragment reuses the same grid. The
		// list therefore reflects tenantList as it was at first creation.
		if(view == null){
			view = inflater.inflate(R.layout.tenant_selection, group, false);
			if(getArguments() != null){
				view.setBackgroundColor(root.getResources().getColor(R.color.white));
			}
			// A separate list, so prepending the id -1 "All stores" entry leaves root.tenantList
			// unchanged. Grid positions are one ahead of tenantList indices.
			cloneList = new ArrayList<Tenant>();
			Tenant all = new Tenant();
			all.setId(-1);
			cloneList.add(all);
			for (Tenant t:root.tenantList){
				cloneList.add(t);
			}
			
			TenantGridViewAdapter adapter = new TenantGridViewAdapter(root, R.layout.tenant_grid_item, cloneList);
			GridView gv = (GridView) view.findViewById(R.id.tenant_grid);
			gv.setAdapter(adapter);
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {

					cloneList.get(pos);
					SharedPreferences.Editor edit = root.getAppPreferences().edit();
					edit.putInt("tenant_id", cloneList.get(pos).getId());
					// commit writes synchronously, so the value is saved before popFragment
					// returns to the previous screen.
					edit.commit();
					root.popFragment(false);
				}
			});
		}
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		root.noActionBar = true;
	}

}
