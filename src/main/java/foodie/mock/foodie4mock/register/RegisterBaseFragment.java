/*
 * Shared base for sign-up pages. It holds the host activity, taken in onCreate, and the pager
 * controller that pages use to exchange form data across steps; subclasses override validate and
 * sendDataToController.
 */
package foodie.mock.foodie4mock.register;

import android.app.Fragment;
import android.os.Bundle;

import foodie.mock.foodie4mock.MasterFragmentActivity;

public class RegisterBaseFragment extends Fragment {
	protected RegisterPagerAdapter controller;
	protected MasterFragmentActivity root;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = (MasterFragmentActivity)getActivity();
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean validate(){
    	return false;
    }
    
    public void sendDataToController(){
    	
    }

	public void setController(RegisterPagerAdapter controller) {
		this.controller = controller;
	}
	
}
