/*
 * Final step of sign-up. Once the terms box is ticked, it sends the form values held by the shared
 * controller, plus the two opt-in flags, through RegisterTaskKonto. On status 200 it stores the
 * session key and reloads the user. It then launches three follow-up tasks: store selection, a
 * profile update with address and phone, and delivery-address creation. The progress dialog opened
 * at query start stays up until one of three things happens: the profile update completes, the
 * reload reports a network failure, or registration fails. Known server error strings map to
 * specific toasts.
 */
package foodie.mock.foodie4mock.register;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.DataLoaderCallback;
import foodie.mock.foodie4mock.checkout.AddDeliveryAddressTask;
import foodie.mock.foodie4mock.checkout.ContactInfo;
import foodie.mock.foodie4mock.checkout.DeliveryAddress;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.profile.ProfileUpdateTask;
import foodie.mock.foodie4mock.store.StoreSelectTask;

import org.json.JSONObject;

public class InputFinishFragment extends RegisterBaseFragment {

	/**
	 * The newsletter and bonus boxes supply the two boolean flags in the request, while the terms
	 * box only gates the create button.
	 */
	CheckBox acceptNewsLetter, acceptBonus, terms;
	Button complete;
	TextView termsTv;
	private View	view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

			view = inflater.inflate(R.layout.register_finish,
					container, false);
			acceptNewsLetter = (CheckBox)view.findViewById(R.id.check_newsletter);
			acceptBonus=(CheckBox)view.findViewById(R.id.check_bonus);
			terms = (CheckBox)view.findViewById(R.id.check_terms);
			termsTv=(TextView)view.findViewById(R.id.terms_tv);
			complete = (Button)view.findViewById(R.id.create_button);
			termsTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			
			// Registration starts only when the terms box is checked; otherwise a toast asks for
			// acceptance and nothing is sent.
			complete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if(terms.isChecked())
					{
						registerNewUser();
					}
					else
					{
						Toast.makeText(root, R.string.accept_terms, Toast.LENGTH_SHORT).show();
					}

				}
			});

		return view;
	}

	/**
	 * Builds the request from values that earlier pages stored on the controller, so those pages
	 * must have pushed their data before this runs. Any exception while building or starting the
	 * task is logged, and no request goes out.
	 */
	protected void registerNewUser() {
		
		try {
			// Get query parameters
			Bundle qparams = new Bundle();
			
			// The controller's ssn value is sent twice, as username and as ssn.
			qparams.putString("username", controller.ssn);
			qparams.putString("password", controller.pw);
			qparams.putString("firstname", controller.name);
			qparams.putString("lastname", controller.lastname);
			qparams.putString("phone", controller.phone);
			qparams.putString("email", controller.email);
			qparams.putBoolean("newsletter", acceptNewsLetter.isChecked());
			qparams.putBoolean("bonus", acceptBonus.isChecked());
			qparams.putString("ssn", controller.ssn);
			// The language comes from the activity's device-language helper, including its
			// fallback.
			qparams.putString("language", root.getDeviceLanguageWithFallback());
			
			RegisterTaskKonto.RegisterListener listener = new RegisterTaskKonto.RegisterListener() {

				// Shared by every callback below: it is created in onQueryStart and dismissed on
				// whichever completion path ends the flow.
				private ProgressDialog progress;

				@Override
				public void onQueryStart(boolean in_progress) {
					// Create progress dialog
					if (in_progress) {
						progress = new ProgressDialog(root);

						// Prepare progress bar
						progress.setTitle(R.string.loading);
						progress.setMessage(getResources().getText(
								R.string.account_creating));
						progress.show();
					}
				}

				@Override
				public void onRegisterComplete(int status, String session_key,String error) {
					// Only status 200 counts as success; any other status goes to the
					// error-message branch.
					if (status == 200) {
						// Old user data is cleared before the new session key is set, so the
						// refresh below loads the newly created account.
						root.clearUserData();
						root.setSessionKey(session_key);

						root.refreshUserData(new DataLoaderCallback() {

							@Override
							public void onReady(User user) {
								root.syncNewUser(user);
								// The store chosen on the store page is applied to the freshly
								// loaded user before the follow-up tasks run.
								root.getCurrentUser().setSelectedStore(controller.store, root);
								
								// Delivery address from the register form
								ContactInfo contact = new ContactInfo();
								contact.name = controller.name;
								contact.street = controller.street;
								contact.apt = controller.building;
								contact.zip = controller.zip;
								contact.city = controller.city;
								contact.country = "";
								contact.email = controller.email;
								contact.phone = controller.phone;
								DeliveryAddress address = new DeliveryAddress();
								address.contact_info = contact;
								
								// The three tasks start back to back without waiting for each
								// other. Only the profile update's callback closes the screen; an
								// exception while starting them is printed and leaves the dialog
								// open.
								try{
									// Select store again
									StoreSelectTask task2 = new StoreSelectTask(
											root, controller.store.getGuid(), new ActionApiListener() {
												
												@Override
												public void onQueryStart(boolean in_progress) {
												}
												
												@Override
												public void onComplete(boolean success) {
												}
											});
									task2.execute();
									
									// Update profile with the address and phone from the register form
									JSONObject pars = new JSONObject();
									
									// Street and building are joined with a single space, so
									// street A and building 5 give "A 5". The same string is
									// stored on the local user when the update succeeds.
									pars.put("address", controller.street + " " + controller.building);
									pars.put("city", controller.city);
									pars.put("zip", controller.zip);
									pars.put("phone", controller.phone);
									
									ProfileUpdateTask task3 = new ProfileUpdateTask(root, pars, new ProfileUpdateTask.ProfileUpdateListener() {
										
										@Override
										public void onQueryStart(boolean in_progress) {
										}

										@Override
										public void onComplete(int code, JSONObject error_data) {
											
											// The local user is updated only when the server
											// returns 200, but the screen is closed and the dialog
											// dismissed on any code.
											if(code == 200){
												User user = root.getCurrentUser();
												user.setAddress(controller.street + " " + controller.building);
												user.setCity(controller.city);
												user.setZip(controller.zip);
												user.setPhone(controller.phone);
											}

											// Pops two fragments, passing false and then true,
											// before dismissing the dialog and showing the action
											// bar and unlocking the drawer.
											root.popFragment(false);
											root.popFragment(true);
											progress.dismiss();
											Toast.makeText(root,
													R.string.account_created,
													Toast.LENGTH_LONG).show();
											root.getActionBar().show();
											root.lockDrawer(false);
										}
									});
									
									task3.execute();
									
									// Add delivery address
									AddDeliveryAddressTask task4 = new AddDeliveryAddressTask(root, address, true, false, null);
									task4.execute();
								} catch(Exception ex){
									ex.printStackTrace();
								}
								
							}

							@Override
							public void onNetworkFailed() {

								// When reloading the user fails, only the dialog is closed and a
								// no-network toast shown; the follow-up tasks never start.
								progress.dismiss();

								Toast.makeText(root,
										R.string.no_network_info,
										Toast.LENGTH_LONG).show();

							}
						});
					} else {

						progress.dismiss();

						// The generic message is the default. Exact, case-sensitive matches
						// against known server error strings replace it, so any other text shows
						// the generic one.
						String errortoast = getResources()
								.getString(R.string.error_perform_action);

						if(error.contentEquals("user already exists")){
							errortoast= getResources()
									.getString(R.string.register_user_exists);
						} else if(error.contentEquals("underaged customer")){
							errortoast= getResources()
									.getString(R.string.register_underaged);
						} else if(error.contentEquals("Invalid params: Validation failed")){
							// Treated as an existing user
							errortoast= getResources()
									.getString(R.string.register_user_exists);
						}

						Toast.makeText(root,
								errortoast, Toast.LENGTH_LONG)
								.show();

					}
				}
			};

			RegisterTaskKonto task = new RegisterTaskKonto(root, qparams,
					listener);
			task.execute();
		} catch (Exception e) {
			Log.e("register", Log.getStackTraceString(e));
		}
	
	}

}
