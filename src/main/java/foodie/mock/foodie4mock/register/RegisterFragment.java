/*
 * Email-and-password registration screen. It pre-fills the email from a userName argument and
 * checks the fields in a fixed order before running RegisterTask. On status 200 it records the
 * tenant of the currently selected store, stores the session, reloads the user and closes the
 * screen. On 401 it marks the email as used, and any other status shows a generic error.
 * Subclasses can swap the layout through getLayoutResource and add views in customView, which runs
 * after the button listener is attached.
 */
package foodie.mock.foodie4mock.register;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.DataLoaderCallback;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.User;

public class RegisterFragment extends BaseFoodieFragment {

	private EditText email_edit;
	private EditText	password_again_edit;
	private EditText password_edit;
	private Button create_button;
	protected View	view;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen runs without the action bar and declares its own options menu.
		useActionbar = false;
		setHasOptionsMenu(true);
	}

	protected int getLayoutResource() {
		return R.layout.register_screen;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// root is assigned from the host activity here, before the listeners that use it are
		// wired.
		root = (MasterFragmentActivity) getActivity();

		view = inflater.inflate(getLayoutResource(), container, false);

		email_edit = (EditText)view.findViewById(R.id.email);
		password_edit = (EditText)view.findViewById(R.id.password);
		password_again_edit = (EditText)view.findViewById(R.id.password_again);
		create_button=(Button)view.findViewById(R.id.create_button);
		
		// Each password field gets the default typeface and then a password transformation, so
		// input stays masked in the normal font.
		password_edit.setTypeface(Typeface.DEFAULT);
		password_edit.setTransformationMethod(new PasswordTransformationMethod()); 
		password_again_edit.setTypeface(Typeface.DEFAULT);
		password_again_edit.setTransformationMethod(new PasswordTransformationMethod());
		
		// The email is pre-filled only when arguments exist and contain a non-null userName.
		if(getArguments() != null){
	
			if(getArguments().getString("userName") != null){
				String userName = getArguments().getString("userName");
				email_edit.setText(userName);
				
			}
		}
		
		create_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				root.hideSoftInput(true);
				if (validateFields()) {
					try {

						// The email is trimmed before sending, but the password is sent exactly as
						// typed.
						String email = email_edit.getText().toString().trim();
						String password = password_edit.getText().toString();
						RegisterTask task = new RegisterTask(root, email, password, new RegisterTask.RegisterListener() {
		
							private ProgressDialog progress;
		
							public void onQueryStart(boolean in_progress) {
								//Create progress dialog
								if (in_progress) {
									progress = new ProgressDialog(root);
								
								//Prepare progress bar
								progress.setTitle(R.string.loading);
								progress.setMessage(getResources().getText(
										R.string.account_creating));
								progress.show();
								}
							}
		
							public void onRegisterComplete(int status,
									String session_key) {
								
								if(status == 200){
									// The tenant is read from the selected store before
									// clearUserData runs and is recorded afterwards. This step
									// needs a current user with a selected store.
									int tenant = root.getCurrentUser().getSelectedStore().getTenant_id();
									
									root.clearUserData();
									root.setSessionKey(session_key);
									
									root.setRegisteredTenant(tenant);
									
									root.refreshUserData(new DataLoaderCallback() {
										
										@Override
										public void onReady(User user) {
											root.syncNewUser(user);
											// Pops two fragments, false then true, before
											// dismissing the dialog and showing the action bar and
											// unlocking the drawer.
											root.popFragment(false);
											root.popFragment(true);
											progress.dismiss();
											Toast.makeText(root,
													R.string.account_created,
													Toast.LENGTH_LONG).show();
											
											root.getActionBar().show();
											root.lockDrawer(false);
										}
										
										@Override
										public void onNetworkFailed() {
											
											progress.dismiss();
											
											Toast.makeText(root,
													R.string.no_network_info,
													Toast.LENGTH_LONG).show();
										}
									});
								}
								else if (status ==401 ){
									progress.dismiss();
									
									email_edit
									.setError(root
											.getText(R.string.email_used));
								}
								else
								{
									//error
									progress.dismiss();
									Toast.makeText(root,
											R.string.error_perform_action,
											Toast.LENGTH_LONG).show();
								}
								
							}
						});
						
						task.execute();
					} catch (Exception e) {
						Log.e("register", Log.getStackTraceString(e));
					}

				}
				
			}
		});
		customView();
		return view;
	}

	protected void customView() {
	}

	/**
	 * Checks stop at the first problem and only that field gets an error; true is returned only
	 * when every check passes.
	 */
	protected boolean validateFields() {
		String email = email_edit.getText().toString();
		if (email.isEmpty()) {
			email_edit.setError(root.getText(R.string.fill_this_field));

		} else {
			if (!Util.isValidEmail(email)) {
				email_edit.setError(root.getText(R.string.invalid_email));

			} else {
				String password = password_edit.getText().toString();
				if (password.isEmpty()) {
					password_edit.setError(root.getText(R.string.fill_this_field));

				} else {
					// Six characters is the minimum: a 5-character password is rejected and a
					// 6-character one passes.
					if(password.length() < 6)
					{
						password_edit.setError(root.getText(R.string.password_length_error));
					
					} else {
						
						String  password_again = password_again_edit.getText().toString();
						if(password_again.isEmpty())
						{
							password_again_edit.setError(root.getText(R.string.fill_this_field));
						}
						else
						{
							// The comparison is exact with no trimming, so a trailing space makes
							// the two fields differ.
							if (!password.equals(password_again))
								password_again_edit.setError(root.getText(R.string.password_match_error));
							else
								return true;
							}
						}
								
					}
				}
			}
		
		return false;
	}

	
}
