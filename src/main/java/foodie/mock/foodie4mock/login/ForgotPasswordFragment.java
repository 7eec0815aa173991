/*
 * Lets the user request a password-recovery email. The send button trims the typed address and
 * hides the keyboard, then either flags an empty field or posts the address to
 * /api/user/password_recovery through ActionApiTask, with this fragment as the listener.
 * onQueryStart shows a progress dialog, and onComplete dismisses it, then goes back on success or
 * toasts that the address was not found. changeEmailHint and setProgressMessage are protected
 * hooks that subclasses can override.
 */
package foodie.mock.foodie4mock.login;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.ActionApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.views.RoundedButton;

public class ForgotPasswordFragment extends Fragment implements ActionApiListener  {
	
	protected EditText email_input;
	protected String email;
	protected MasterFragmentActivity root;
	protected ProgressDialog progress;
	
	
	private RoundedButton send_button;
	
	
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {

		// root is set here, before the click listener or any callback can use it.
		root = (MasterFragmentActivity) getActivity();
		view = inflater.inflate(R.layout.forgot_password, group, false);
		
		email_input = (EditText) view.findViewById(R.id.email);
		this.changeEmailHint();
		
		send_button = (RoundedButton) view.findViewById(R.id.send_button);
		send_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				email = email_input.getText().toString().trim();
				root.hideSoftInput(true);
				if(email.isEmpty())
				{
					// The check runs after trim, so input of only spaces counts as empty and no
					// request is sent.
					email_input.setError(root.getText(R.string.fill_this_field));
				}
				else
				{
					passwordRecoveryTask();
				}
			}	
		} );
		
		
		return view;
	}
	
	protected void changeEmailHint() {
	    
		
	}
	
	protected void passwordRecoveryTask() {
		
		// If creating or starting the task throws, the exception is ignored and no dialog appears.
		try {
			Bundle data = new Bundle();
			data.putString("email", email);
			ActionApiTask task = new ActionApiTask(root, "/api/user/password_recovery", data, this);
			task.execute();
		} catch(Exception e)
		{} 
		
		
	}

	@Override
	public void onQueryStart(boolean start) {
		if(start)
		{
			// A new dialog is made on each start; onComplete dismisses the one most recently
			// created.
			progress = new ProgressDialog(root);
	        this.setProgressMessage();
	        progress.show();
		}
		
	}
	
	protected void setProgressMessage() {
		progress.setMessage(root.getText(R.string.checking_email));
	}
	
	@Override
	public void onComplete(boolean success)
	{
		progress.dismiss();
		if(success)
		{
			Toast.makeText(root, R.string.password_recovery_text, Toast.LENGTH_LONG).show();
			FragmentManager fm = getFragmentManager();
			// After a successful request, the user returns to the previous screen.
			fm.popBackStack();
		}
		else
		{
			// Every unsuccessful result is reported as an unknown address.
			Toast.makeText(root, R.string.email_not_found, Toast.LENGTH_LONG).show();
		}
		
	}
	
	protected void showPasswordRecoveryError() {
		Toast.makeText(root, R.string.password_recovery_error, Toast.LENGTH_LONG).show();
	}


}
