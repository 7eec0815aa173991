/*
 * Shows an address form prefilled from the current user and saves it through ProfileUpdateTask.
 * onCreateView binds the inherited input fields, applies the theme color to the save button, calls
 * the customView hook and then fills the fields via populateContactInfo. The save listener reads
 * the fields, posts them as a profile object and, on a 200 reply, copies the same values into the
 * user held by the activity. Subclasses can swap the layout through getLayoutRes and adjust views
 * in customView, which runs after every field is bound and before prefilling.
 */
package foodie.mock.foodie4mock.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.checkout.ContactInfo;
import foodie.mock.foodie4mock.models.User;

import org.json.JSONObject;

public class ProfileAddressFragment extends ProfileDeliveryFragment 
{
	protected MasterFragmentActivity root;
	protected EditText address_input;
	

	/**
	 * Called once from onCreateView; the layout must contain every id looked up there: name,
	 * address, zipcode, city, phone, save_address and progressloader.
	 */
	protected int getLayoutRes() {
		return R.layout.profile_address_konto;
	}
	
	protected void customView()
	{	
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		root = (MasterFragmentActivity) getActivity();

		// Inflate layout for this fragment
		view = inflater.inflate(getLayoutRes(), container, false);

		// Set-up properties and behavior for user field
		this.nameInput = (EditText) view.findViewById(R.id.name);
		// The field is hidden but still prefilled with the display name, so its text is sent as
		// display_name on save.
		nameInput.setVisibility(View.GONE);
		this.address_input = (EditText) view.findViewById(R.id.address);		
		this.zipcodeInput = (EditText) view.findViewById(R.id.zipcode);		
		this.cityInput = (EditText) view.findViewById(R.id.city);
		this.phoneInput = (EditText) view.findViewById(R.id.phone);

		// Locate save button from layout
		this.checkButton = (Button) view.findViewById(R.id.save_address);	
		
		// Use theme button color
		if(AppConfig.getInstance().isFunctionEnabled( AppConfig.THEME_COLOR ))
		{
			// The color is applied only when the theme color function is enabled; otherwise the
			// layout's own button background stays.
			int color = AppConfig.getInstance().getAppColor( AppConfig.CALL_TO_ACTION, 0, this.root);
			this.checkButton.setBackgroundColor( color );
		}
		customView();

		// The activity must already hold a current user, since its fields are read directly here.
		User user=root.getCurrentUser();

		// Set-up and route contact information
		ContactInfo contact = new ContactInfo();
		contact.name = user.getDisplay_name();
		contact.street = user.getAddress();
		contact.city = user.getCity();
		contact.zip = user.getZip();
		contact.phone = user.getPhone();
		this.populateContactInfo(contact);

		// Progress indicator
		View progressloader = view.findViewById(R.id.progressloader);
		// The spinner starts hidden.
		progressloader.setVisibility(View.GONE);

	
		checkButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				InputMethodManager imm = (InputMethodManager)root.getSystemService(Context.INPUT_METHOD_SERVICE);
				View focused = root.getCurrentFocus();
				if(focused!=null) focused.clearFocus();    
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Sets the window so the keyboard stays hidden, not just closed for this tap.
				root.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				root.agent.logEvent("Profile - Save/modify address");

				
				// Values are captured once here, and the update listener reuses these same strings
				// for the local user, so edits made while the request runs never reach it.
				final String name=nameInput.getText().toString();
				final String city=cityInput.getText().toString();
				final String street=address_input.getText().toString();
				final String zip=zipcodeInput.getText().toString();
				final String phone=phoneInput.getText().toString();
				

				// Construct JSON object to be sent to the server
				try {
					final JSONObject profile = new JSONObject();								
					profile.put("display_name", name);
					profile.put("city", city);
					profile.put("address", street);
					profile.put("zip", zip);
					profile.put("phone", phone);								
					
					progress = new ProgressDialog(root);
					
					// Send request to the server using the new property values
					ProfileUpdateTask task = new ProfileUpdateTask(root, profile, new ProfileUpdateTask.ProfileUpdateListener() 
					{
						// This listener owns its own dialog, created when the task is built and
						// shown from onQueryStart.
						ProgressDialog progress=new ProgressDialog(root);
						
						@Override
						public void onQueryStart(boolean start) 
						{
							// Display progress dialog
							this.progress.setMessage(root.getText(R.string.updating_profile));							
							this.progress.show();
						}

						
						@Override
						public void onComplete(int status, JSONObject message) 
						{
							// Close progress dialog
							this.progress.dismiss();
							// Any earlier error shown through showError is cleared on every reply,
							// whether it succeeded or not.
							cleanError();
							
							if(status==200)
							{
								// Notify the user
								Toast.makeText(root, root.getText(R.string.profile_updated), Toast.LENGTH_LONG).show();
								
								User nuser=root.getCurrentUser();
								nuser.setName(name);
								nuser.setCity(city);
								nuser.setAddress(street);
								nuser.setZip(zip);
								nuser.setPhone(phone);
								
								// The activity's user is replaced only after success; for example,
								// a new city typed and saved reaches root's user only when the
								// reply status is 200.
								root.setUser(nuser);
								
							} else {
								// Only a 400 reply with one of two known error texts shows a
								// message; any other failure just closes the dialog.
								if(status==400)
								{
									String error=message.optString("error", "");
									if(error.equalsIgnoreCase("password mismatch in email change")) {
										Toast.makeText(root, root.getText(R.string.password_match_error), Toast.LENGTH_LONG).show();
									} else {
										if(error.equalsIgnoreCase("invalid profile")) {
											Toast.makeText(root, root.getText(R.string.email_used), Toast.LENGTH_LONG).show();
										} 
									}
								} 
							}
						}
					});
					
					// Start the task
					task.execute();
				} catch(Exception e) {
					// Notify the user regarding on-going server error
					showError( root.getText(R.string.error_perform_action) );
				}				
			}
		});
		

		return view;
	}

	
	/**
	 * A null contact field leaves the matching input as inflated or previously set, so partial
	 * contact data never blanks a field.
	 */
	protected void populateContactInfo(ContactInfo contact) {
		if(contact.name!=null) nameInput.setText(contact.name);
		if(contact.street!=null) address_input.setText(contact.street);
		if(contact.city!=null) this.cityInput.setText(contact.city);
		if(contact.zip!=null) this.zipcodeInput.setText(contact.zip);
		if(contact.phone!=null) this.phoneInput.setText(contact.phone);
	}
}
