/*
 * Collects email, name, id number and password during registration and, before the pager moves on,
 * asks the server whether the email or id is already taken. validate runs local checks first; once
 * they pass it starts the server check and returns false. When the answer arrives, onCheckComplete
 * either shows a toast for the conflict or, on success, marks the check as passed and advances the
 * pager itself, then clears both flags so the next validate checks again.
 */
package foodie.mock.foodie4mock.register;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.Util;

import java.util.List;

public class InputBasicInfoFragment extends RegisterBaseFragment implements CheckUsernameEmailTask.CheckUsernameEmailListener{


	/**
	 * True from the moment a server check starts until onCheckComplete clears it; while true,
	 * validate starts no new request.
	 */
	private boolean usernameChecked = false;
	/**
	 * True only for the short span in which a successful answer calls validate and advances the
	 * pager.
	 */
	private boolean usernameCheckedOK = false;
	private ProgressDialog progress;
	
	/** The text edit fields */
	private EditText email_edit;
	private EditText first_edit;
	private EditText last_edit;
	private EditText ssn_edit;
	private EditText password_edit;
	private EditText password_again_edit;
	

    
	/** The view */
	private View view;
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup c, final Bundle bundle) {
		view = inflater.inflate(R.layout.register_basic, c, false);

		
		email_edit = (EditText) view.findViewById(R.id.email);
		first_edit = (EditText) view.findViewById(R.id.firstname);
		last_edit = (EditText) view.findViewById(R.id.lastname);
		ssn_edit = (EditText) view.findViewById(R.id.ssn);
		password_edit = (EditText) view.findViewById(R.id.password);
		password_again_edit = (EditText) view.findViewById(R.id.password_again);
		
		
		
		// Both password fields get the default typeface and mask their characters.
		password_edit.setTypeface(Typeface.DEFAULT);
		password_edit.setTransformationMethod(new PasswordTransformationMethod());
		password_again_edit.setTypeface(Typeface.DEFAULT);
		password_again_edit.setTransformationMethod(new PasswordTransformationMethod());
		
		
		
		return view;
	}
	
	@Override
	public boolean validate() {
		
		boolean filled = true;
		String email = email_edit.getText().toString();
		String first = first_edit.getText().toString();
		String last = last_edit.getText().toString();
		String ssn = ssn_edit.getText().toString();
		
		// Only the first problem found gets an error mark, so the email format is checked after
		// the id number even though the email field comes first.
		if (email.isEmpty()) {
			email_edit.setError(root.getText(R.string.fill_this_field));
			filled = false;
		} else if (first.isEmpty()){
			first_edit.setError(root.getText(R.string.fill_this_field));
			filled = false;
		} else if (last.isEmpty()){
			last_edit.setError(root.getText(R.string.fill_this_field));
			filled = false;
		} else if (ssn.isEmpty()){
			ssn_edit.setError(root.getText(R.string.fill_this_field));
			filled = false;
		} else if (!Util.isValidSsn(ssn)){
			ssn_edit.setError(root.getText(R.string.invalid_ssn));
			filled = false; 
			
		}else if (!Util.isValidEmail(email)) {
			email_edit.setError(root.getText(R.string.invalid_email));
			filled = false; 
			
		} else {
			String password = password_edit.getText().toString();
			String password_again;
			
			if (password.isEmpty()) {
				password_edit.setError(root.getText(R.string.fill_this_field));
				filled = false;
			} else if (password.length() < 6){
				password_edit.setError(root.getText(R.string.password_length_error));
				filled = false;
			} else {
				password_again = password_again_edit.getText().toString();
				if (password_again.isEmpty()) {
					password_again_edit.setError(root.getText(R.string.fill_this_field));
					filled = false;
				} else if (!password.equals(password_again)){
					password_again_edit.setError(root.getText(R.string.password_match_error));
					filled = false;
				} else {
					// Email and id are already known to be non-empty and valid here, so a request
					// starts whenever none is pending; while one is pending the result is
					// usernameCheckedOK, false until a success answer arrives.
					if (!email.isEmpty() && !ssn.isEmpty() && !usernameChecked) {
						if (Util.isValidEmail(email) && Util.isValidSsn(ssn)) {
							checkUsernameEmailNotTaken(email, ssn);
							filled = false;
						} else {
							filled = false;
						}
					} else {
						filled = usernameCheckedOK;
					}
				}
			}
		} 
		return filled;
	}

	@Override
	public void sendDataToController() {
		
		String email = email_edit.getText().toString();
		String first = first_edit.getText().toString();
		String last = last_edit.getText().toString();
		String ssn = ssn_edit.getText().toString();
		String pw = password_edit.getText().toString();
		
		controller.email = email;
		controller.name = first;
		controller.lastname = last;
		controller.ssn = ssn; 
		controller.pw = pw;
	}
	
	protected void checkUsernameEmailNotTaken(String email, String ssn) {
		progress = new ProgressDialog(root);
		progress.setMessage(root.getText(R.string.checking_email));
		progress.show();
		// The flag is set before the task starts so a repeated validate during the request does
		// not send another.
		usernameChecked = true;
		try {
			Bundle params = new Bundle();
			params.putString("external_id", ssn);
			params.putString("email", email);
			CheckUsernameEmailTask task = new CheckUsernameEmailTask(root, params, this);
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onQueryStart(boolean useAnimator) {
	}

	@Override
	public void onCheckComplete(boolean completed, List<String> errors) {
		if (completed) {
			progress.dismiss();
			if (errors == null) {
				usernameCheckedOK = true;
				// With usernameChecked still true this call starts no request and returns
				// usernameCheckedOK; its result is not used.
				validate();
				// The page is advanced here because the earlier validate call returned false while
				// the check was pending.
				controller.pager.setCurrentItem(controller.currentPage+1, true);
				usernameCheckedOK = false;
				usernameChecked = false;
			} else {
				
				usernameChecked = false;
				// Only the first error decides the message: "email taken" shows the email toast,
				// anything else the id toast.
				if (errors.get(0).equals("email taken")) {
					Toast.makeText(root, R.string.register_user_exists_email, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(root, R.string.register_user_exists_id, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// A failed request closes the dialog and allows a new check.
			progress.dismiss();
			usernameChecked = false;
		}
	}
	
	
	

	
	
	
}
