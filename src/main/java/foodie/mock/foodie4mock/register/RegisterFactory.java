/*
 * Picks the registration fragment for a theme name, putting the given email into an arguments
 * bundle under userName.
 */
package foodie.mock.foodie4mock.register;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

public class RegisterFactory {

	public RegisterFactory() {
	}

	// Theme-specific register screen
	public Fragment createRegisterFragment(String email) {

		Fragment fragment = null;

		// The theme is a fixed string, so the second branch runs and returns a RegisterFragmentEe
		// without the email arguments.
		String theme = "ee_release".toLowerCase(); 
		
		// Apply default data if exists
		Bundle args = new Bundle();
		args.putString("userName", email);
		
		if(theme.contentEquals("fi_development") ||
				theme.contentEquals("fi_release")){
			
			RegisterFragment tempFragment = new RegisterFragment();
			tempFragment.setArguments(args);
			
			fragment = tempFragment;
			
		}else if(theme.contentEquals("ee_development") ||
					theme.contentEquals("ee_release")){
			
			RegisterFragmentEe tempFragment = new RegisterFragmentEe();
			fragment = tempFragment;
		
		}else{
			
			// Any other theme would load a fragment class by name; a failure is logged and null is
			// returned, so callers must handle null.
			try {
				Class<?> clazz = Class.forName("rimi.register.RegisterFragment");
				fragment = (Fragment) clazz.newInstance();

			} catch (Exception e) {
				fragment = null;
				Log.e("class", Log.getStackTraceString(e));
			}
		
		}
		
		
		return fragment;
	}

	
}
