/*
 * A dialog fragment that hides its title bar and, once dismissed, opens the host activity's help
 * dialog.
 */
package foodie.tos;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Spinner;

import foodie.mock.foodie4mock.MasterFragmentActivity;

public class StartupDialogFragment extends DialogFragment{
	Spinner countrySpinner;
	Spinner homeStoreSpinner;
	Spinner languageSpinner;
	View mainView;
	
	public void refreshList(){};

	MasterFragmentActivity root;

	@Override
	public View onCreateView (LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
		return mainView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Assumes the host activity is a MasterFragmentActivity; any other host throws
		// ClassCastException here. onDismiss later depends on this field.
		root = (MasterFragmentActivity) getActivity();
		
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Relies on onCreate having set root; dismissing chains straight into the help
		// dialog unless the activity is being recreated for a configuration change.
		if (!root.isChangingConfigurations()) {
			root.showHelpDialog();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The window feature has to be requested before any content is set. DialogFragment
		// installs its content only after onCreateDialog returns, so the request still takes
		// effect at this point.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

}
