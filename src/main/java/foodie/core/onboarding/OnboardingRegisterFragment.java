/*
 * Onboarding variant of the registration form. It swaps in its own layout, wires a skip button
 * whose behavior depends on whether arguments were passed, and adds a terms checkbox that must be
 * ticked to pass validation. onResume and onPause hide and restore the action bar and drawer that
 * onboarding suppresses.
 */
package foodie.core.onboarding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.register.RegisterFragment;

public class OnboardingRegisterFragment extends RegisterFragment {
	CheckBox check;
	
	@Override
	protected int getLayoutResource(){
		return R.layout.onboarding_register_screen;
	}
	
	@Override
	protected void customView() {
		// Skip button
		Button skip = (Button) view.findViewById(R.id.skip_button);
		
		// With arguments, the button becomes "cancel": it pops two back-stack entries and stores
		// tenant_id -1. Without arguments, it pops four entries. Both paths then unlock the
		// drawer, show the action bar and switch to products.
		if(getArguments()!=null){
			skip.setText("cancel");
			skip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					root.getFragmentManager().popBackStackImmediate();
					root.getFragmentManager().popBackStackImmediate();
					root.lockDrawer(false);
					root.noActionBar = false;
					root.getActionBar().show();
					root.switchFragment("products");
					// -1 is the same id that TenantSelectionFragment stores for its "All stores"
					// entry.
					root.getAppPreferences().edit().putInt("tenant_id",-1).commit();
				}
			});			
		}
		else{
			skip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					root.getFragmentManager().popBackStackImmediate();
					root.getFragmentManager().popBackStackImmediate();
					root.getFragmentManager().popBackStackImmediate();
					root.getFragmentManager().popBackStackImmediate();
					root.lockDrawer(false);
					root.noActionBar = false;
					root.getActionBar().show();
					root.switchFragment("products");
				}
			});
		}		
		
		// validateFields reads check, so customView must have run before validation.
		check = (CheckBox) view.findViewById(R.id.check1);
	}

	@Override
	protected boolean validateFields() {
		// The parent's checks run first so their messages still appear. An unchecked box adds a
		// toast and forces false even when the parent passed.
		boolean retval = super.validateFields();
		// validate checkbox
		if (!check.isChecked()) {
			Toast.makeText(root, R.string.agree_tos_warning, Toast.LENGTH_SHORT).show();
			retval = false;
		}
		return retval;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		root.lockDrawer(false);
		root.noActionBar = false;
		root.getActionBar().show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		root.noActionBar = true;
	}
	
}
