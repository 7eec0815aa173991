/*
 * Shows and edits the signed-in user's account profile: name, description, email, gender,
 * birthdate, mailing consents and avatar. onCreateView builds the form through overridable hooks,
 * then fills it from the activity's current user either at once or when the data loader reports
 * the profile ready. Saving runs through SaveHandler: it validates the email, asks for the
 * password when the email changed, builds a JSON body with collectParams, sends it with
 * ProfileUpdateTask and, on status 200, copies the values into the user with updateProfile. Avatar
 * images come from the camera or gallery into onActivityResult, where they are resized, rotated by
 * EXIF, Base64-encoded and uploaded, with progress and results arriving through the listener
 * callbacks. Empty protected hooks let subclasses add their own fields and checkboxes.
 */
package foodie.mock.foodie4mock.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ShapeDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.DataLoaderCallback;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.Gender;
import foodie.mock.foodie4mock.models.User;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileAccountFragment extends Fragment implements ImageLoader.ImageLoaderListener, AvatarUploadListener, AvatarRemoveListener {

	/**
	 * Hosting activity, cast in onCreate; supplies resources, the current user, the data loader
	 * and the context for dialogs and tasks, so the fragment must live in a
	 * MasterFragmentActivity.
	 */
	protected MasterFragmentActivity root;
	protected View view;
	protected Button saveBtn;
	protected ImageView avatar;
	protected EditText description;
	protected EditText email;
	protected EditText name;
	protected DatePicker birthdate;
	protected RadioGroup genderRadio;
	protected View loader;
	protected View password_container;
	protected CheckBox newsletter;
	protected CheckBox bonusletter;
	protected CheckBox mail_advertising;
	protected CheckBox email_advertising;
	protected CheckBox sms_advertising;
	protected CheckBox entry_favourite_permission;
	protected CheckBox rating_permission;
	protected CheckBox feedback_group;
	/**
	 * Taken from root in onCreateView; updateView reads from it and updateProfile writes back into
	 * it after a successful save.
	 */
	protected User user;
	/**
	 * Stays null until a password dialog is inflated; it then holds the field of whichever dialog
	 * was opened last, and collectParams reads it only when non-null.
	 */
	protected EditText old_password = null;
	/**
	 * Filled by collectParams so putWeeklyNewsletter and subclass hooks can reuse the checkbox
	 * states.
	 */
	protected boolean receivebonusletter;
	protected boolean receivenewsletter;
	protected SaveHandler saveHandler;
	/**
	 * Rebuilt by collectParams and by the password-change request; the put hooks write into
	 * whatever object it currently holds.
	 */
	protected JSONObject profile;
	protected EditText displayName;
	protected EditText surname;
	protected EditText password;
	protected String new_surname = "";
	protected String new_display_name = "";
	protected String new_name = "";

	protected ImageLoader imageLoader;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * the camera and gallery results apart.
	 */
	protected final int REQUEST_CAMERA = 100, REQUEST_GALLERY = 200;
	/**
	 * Size used both for the loading placeholder and as the target size in DisplayImage.
	 */
	int IMAGE_HEIGHT = 100, IMAGE_WIDTH = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before initImageLoader, which reads resources and the memory cache from
		// root.
		root = (MasterFragmentActivity) getActivity();

		initImageLoader();
	}

	/**
	 * Initiates the image loader
	 */
	protected void initImageLoader() {
		// Light-gray 100x100 shape shown in the avatar view while the image is loading.
		ShapeDrawable loader = new ShapeDrawable();
		loader.setIntrinsicHeight(IMAGE_HEIGHT);
		loader.setIntrinsicWidth(IMAGE_WIDTH);
		loader.getPaint().setColor(root.getResources().getColor(R.color.light_gray));

		// Shares the activity's image memory cache, so images already loaded elsewhere are reused.
		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());

		imageLoader.setLoaderDrawable(loader);
		imageLoader.setAnimationResource(R.anim.fadein);
		imageLoader.setNoImageResource(noImageResource());
	}

	// Returns the resource shown when the user has no avatar
	protected int noImageResource() {
		return R.drawable.ic_profile;
	}

	/**
	 * Gets the layout resource of the view.
	 * 
	 * @return layout resource id
	 */
	protected int getLayoutResource() {
		return R.layout.profile_account;
	}

	/**
	 * Inflates the layout and binds the widgets. name is bound before setDisplayName so an
	 * override can rely on it; the password widgets are bound only when PASSWORD_CHANGE is
	 * enabled, and updateView checks the same flag before touching them.
	 */
	protected View resolveView(LayoutInflater inflater, ViewGroup group) {
		view = inflater.inflate(getLayoutResource(), group, false);

		name = (EditText) view.findViewById(R.id.name);

		setDisplayName();

		description = (EditText) view.findViewById(R.id.description);
		email = (EditText) view.findViewById(R.id.email);
		genderRadio = (RadioGroup) view.findViewById(R.id.gender);
		birthdate = (DatePicker) view.findViewById(R.id.birthdate);
		saveBtn = (Button) view.findViewById(R.id.save_button);
		loader = view.findViewById(R.id.progressloader);
		newsletter = (CheckBox) view.findViewById(R.id.accept_newsletter);
		bonusletter = (CheckBox) view.findViewById(R.id.accept_bonusletter);
		avatar = (ImageView) view.findViewById(R.id.avatar);

		// With this function enabled, the newsletter checkbox is hidden but still read by
		// collectParams.
		if(AppConfig.getInstance().isFunctionEnabled(AppConfig.DISABLE_NEWS_LETTER))
			this.newsletter.setVisibility(View.GONE);

		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR)) {
			int color = AppConfig.getInstance().getAppColor(AppConfig.CALL_TO_ACTION, 0, this.root);
			this.saveBtn.setBackgroundColor(color);
		}
		
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.PASSWORD_CHANGE)) {
			this.passwordChangeInits();
		}
		
		this.lvSpecificInits();

		return view;
	}
	
	private void passwordChangeInits() {
		this.password = (EditText) this.view.findViewById(R.id.password);
		this.password_container = this.view.findViewById(R.id.password_container);
	}

	/**
	 * Hook for subclasses with a display-name field; empty by default.
	 */
	protected void setDisplayName() {

	}

	/**
	 * Use to initialize lv specific UI-components
	 */
	protected void lvSpecificInits() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
		view = resolveView(inflater, group);

		// Tapping the avatar opens a chooser for camera, gallery, removal or cancel.
		avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(root);
				builder.setIcon(android.R.drawable.ic_menu_gallery);
				builder.setTitle(root.getResources().getString(R.string.choose_avatar));

				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(root, android.R.layout.select_dialog_item);
				arrayAdapter.add(root.getResources().getString(R.string.camera));
				arrayAdapter.add(root.getResources().getString(R.string.gallery));
				arrayAdapter.add(root.getResources().getString(R.string.remove_avatar));
				arrayAdapter.add(root.getResources().getString(R.string.cancel));

				// Positions 0 to 3 follow the order in which the four items were added above, so
				// reordering those adds means changing these branches as well.
				builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int pos) {
						if (pos == 0) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The photo comes back to this fragment's onActivityResult under
							// REQUEST_CAMERA.
							startActivityForResult(intent, REQUEST_CAMERA);
							dialog.dismiss();
						} else if (pos == 1) {
							Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intent, REQUEST_GALLERY);
							dialog.dismiss();
						} else if (pos == 2) {
							removeAvatar();
							dialog.dismiss();
						} else if (pos == 3) {
							dialog.dismiss();
						}
					}
				});

				builder.show();
			}

		});

		// user has to be assigned before updateView runs, whether it runs right away or later from
		// the callback.
		user = root.getCurrentUser();
		saveHandler = new SaveHandler(this);
		saveBtn.setOnClickListener(saveHandler);

		// If the profile is already synced from the server, the form is filled now; otherwise a
		// callback fills it when the data loader delivers the profile. The spinner is hidden in
		// both paths.
		if (user.isServerUpdated()) {
			updateView();
			loader.setVisibility(View.GONE);
		} else {

			root.getDataLoader().addListener(new DataLoaderCallback() {

				@Override
				public void onProfileReady(foodie.mock.foodie4mock.models.User mUser) {
					updateView();
					loader.setVisibility(View.GONE);
				}
			});

		}

		return view;
	}

	/**
	 * Removes user avatar
	 */
	private void removeAvatar() {
		try {
			Bundle params = new Bundle();
			// Sent with an empty parameter bundle; the server result comes back through
			// onQueryStart and onRemoveFinish.
			AvatarRemoveTask task = new AvatarRemoveTask(root, "/api/user/remove_image", params, this);
			task.execute();
			// The local avatar is cleared and the confirmation shown right after execute, without
			// waiting for the server; onRemoveFinish clears it again on success.
			user.setAvatar_image(null);
			updateView();
			
			Toast.makeText(root, R.string.remove_avatar_confirm, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates views with data from current user
	 */
	public void updateView() {
		// Refills every widget from user; setNames, setLoyaltyNumber and setLvCheckBoxes let
		// subclasses fill their own fields as part of the same pass.
		setNames();
		setLoyaltyNumber();
		description.setText(user.getDescription());
		email.setText(user.getEmail());
		// The newsletter box mirrors acceptsEmail and the bonusletter box mirrors
		// accepts_newsletter; updateProfile writes them back with the same mapping.
		newsletter.setChecked(user.isAcceptsEmail());
		bonusletter.setChecked(user.isAccepts_newsletter());
		imageLoader.DisplayImage(user.getAvatarUrl(), root, avatar, IMAGE_WIDTH, IMAGE_HEIGHT);

		setLvCheckBoxes();
		
		// Guarded by the same flag as passwordChangeInits, because password and password_container
		// are bound only then.
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.PASSWORD_CHANGE)) {
			this.setPasswordFields();
		}
		
		Date bd = user.getBirthdate();
		Gender gender = user.getGender();

		if (bd != null && birthdate != null) {
			// Date counts years from 1900, and both Date and DatePicker use 0-based months, so
			// getYear() 90 with getMonth() 2 sets the picker to March 1990.
			birthdate.updateDate(bd.getYear() + 1900, bd.getMonth(), bd.getDate());
		}
		if (gender != null && genderRadio != null) {
			// Any gender other than FEMALE checks the male button.
			genderRadio.check(gender.equals(Gender.FEMALE) ? R.id.gender_female : R.id.gender_male);
		}

	}

	protected void setLoyaltyNumber() {
		
	}
	
	protected void setPasswordFields() {
		
		// Reveals the password section that the layout holds hidden until this feature is enabled.
		this.password_container.setVisibility(View.VISIBLE);
		
		// Every tap inflates a fresh dialog layout, while the builder is created once per listener
		// and reused.
		this.password.setOnClickListener(new View.OnClickListener() {
			private AlertDialog dialog = null;
			private AlertDialog.Builder builder;
			
			{
				 builder = new AlertDialog.Builder(root);
			}
			
			@Override
			public void onClick(View v) {
				
				LayoutInflater inflater = root.getLayoutInflater();
				View view = inflater.inflate(R.layout.dialog_change_password, null);
				old_password = (EditText) view.findViewById(R.id.old_password);
				final EditText new_password = (EditText) view.findViewById(R.id.new_password);
				final EditText new_password2 = (EditText) view.findViewById(R.id.new_password2);
				
				// The positive listener set here is empty; the real handler is attached after
				// show() below, which replaces the default click that would dismiss the dialog, so
				// the dialog stays open when validation or the request fails.
				builder.setView(view)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (dialog != null)
									dialog.cancel();
							}
						});
				
				dialog = builder.create();
				dialog.show();
				
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
	                public void onClick(View v) {
	                    if (this.checkForFields()) {
	                    	this.changePassword();
	                    }
	                }

					private void changePassword() {
						profile = new JSONObject();
						try {
							// Both the new and the old password are hashed with Util.md5 before
							// being put in the request.
							profile.put("password", Util.md5(new_password.getText().toString()));
							profile.put("old_password", Util.md5(old_password.getText().toString()));
							
							PasswordChangeTask task = new PasswordChangeTask(root, profile, new PasswordChangeTask.PasswordChangeListener() {
								@Override
								public void onQueryStart(boolean start) {
									
								}
								
								@Override
								public void onComplete(int status, JSONObject message) {
									// On 200 the response carries a new session key under
									// auth.session_key, which is stored in root before the dialog
									// closes; 403 means the old password was rejected, and any
									// other status keeps the dialog open with a generic error.
									if (status == 200) {
										Toast.makeText(root, root.getText(R.string.password_changed), Toast.LENGTH_LONG).show();
										try {
											root.setSessionKey(message.getJSONObject("auth").getString("session_key"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
										dialog.dismiss();
									} else if (status == 403) {
										Toast.makeText(root, root.getText(R.string.password_wrong), Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(root, root.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
									}
								}
							});
							
							task.execute();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Checks run in order and only the first failure shows its toast: any empty
					// field, then differing new passwords, then a length under 6. For example,
					// "abc12" typed twice passes the first two checks and fails on length.
					private boolean checkForFields() {
						boolean valid = false;
						
						if (old_password.getText().toString().equals("") || 
							new_password.getText().toString().equals("") || 
							new_password2.getText().toString().equals("")) {
							Toast.makeText(root, root.getText(R.string.login_password_empty), Toast.LENGTH_LONG).show();
						} else if (!new_password.getText().toString().equals(new_password2.getText().toString())) {
							Toast.makeText(root, root.getText(R.string.password_match_error), Toast.LENGTH_LONG).show();
						} else if (new_password.getText().toString().length() < 6 || new_password2.getText().toString().length() < 6) {
	                    	Toast.makeText(root, root.getText(R.string.password_length_error), Toast.LENGTH_LONG).show();
	                    } else {
	                    	valid = true;
	                    }
	                    return valid;
					}
	            });
			}
		});
	}

	/**
	 * LVspecific setter for checkboxes which doesn't exist in default layout.
	 */
	protected void setLvCheckBoxes() {
	}

	protected void setNames() {
		name.setText(user.getName());
	}

	/**
	 * A null message falls back to the generic error text.
	 */
	public void showErrorMessage(CharSequence message) {
		TextView tv = (TextView) view.findViewById(R.id.error_text);
		tv.setText(message == null ? root.getText(R.string.error_perform_action) : message);
		tv.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides error message.
	 */
	public void cleanError() {
		((TextView) view.findViewById(R.id.error_text)).setVisibility(View.GONE);
	}

	/**
	 * Shows the dialog, that requires password
	 */
	@SuppressLint("InflateParams")
	public void displayPasswordRequire() {
		// Shown when the email changed; its OK button calls sendTask, which in turn reaches
		// collectParams, where the entered password is hashed into the request.
		AlertDialog.Builder builder = new AlertDialog.Builder(root);
		LayoutInflater inflater = root.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_password, null);

		old_password = (EditText) view.findViewById(R.id.old_password);

		builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				saveHandler.sendTask();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (dialog != null)
					dialog.cancel();
			}
		});

		builder.create().show();
	}

	/**
	 * Returns json object with all profile input data
	 * 
	 * @return json object with all inputs
	 */
	public JSONObject collectParams() {
		// Starts a new object on each call, so keys from an earlier save never leak into this one.
		profile = new JSONObject();

		// get fields from form
		String new_email;
		String new_description;
		// Stays MALE when the layout has no gender group.
		Gender new_gender = Gender.MALE;

		new_email = email.getText().toString().trim();
		// Kept in a field so the overridable putNames can send it.
		new_name = name.getText().toString().trim();
		new_description = description.getText().toString();

		if (genderRadio != null) {
			if (genderRadio.getCheckedRadioButtonId() == R.id.gender_female) {
				new_gender = Gender.FEMALE;
			} else {
				new_gender = Gender.MALE;
			}
		}

		Date new_birthdate = new Date(birthdate.getYear() - 1900, birthdate.getMonth(), birthdate.getDayOfMonth());

		String apptag = "ee_release".toLowerCase();
		receivenewsletter = newsletter.isChecked();
		receivebonusletter = bonusletter.isChecked();

		// put fields to post parameters
		try {
			putNames();
			profile.put("description", new_description);
			profile.put("email", new_email);
			profile.put("gender", new_gender.equals(Gender.FEMALE) ? "female" : "male");
			// Both accepts_email and accepts_sms are taken from the single newsletter checkbox.
			profile.put("accepts_email", receivenewsletter);
			profile.put("accepts_sms", receivenewsletter);
			
			// The hooks run after the base fields, so a subclass can overwrite any of those keys.
			this.putWeeklyNewsletter();
			this.lvSpecificCheckboxes();

			// Month is shifted to 1-based and nothing is zero-padded, so a picker set to 5 March
			// 1990 (month index 2) gives "5.3.1990".
			final String df = String.format("%s.%s.%s", birthdate.getDayOfMonth(), birthdate.getMonth() + 1, birthdate.getYear());
			profile.put("birthdate", df);

			// The hashed password is sent only when the typed email differs from the stored one,
			// which is the path that goes through displayPasswordRequire.
			if (old_password != null && !user.getEmail().equals(email.getText().toString().trim())) {
				profile.put("password", Util.md5(old_password.getText().toString()));
			}

		} catch (JSONException e) {
			// On a JSONException the error is logged and the object is returned with whatever keys
			// were put before it.
			Log.e("profile", Log.getStackTraceString(e));
		}

		return profile;
	}

	/**
	 * Used by livestyles to put their own checkboxes to profile.
	 * 
	 * @throws JSONException
	 */
	protected void lvSpecificCheckboxes() throws JSONException {
		// should be overriden
	}

	/**
	 * Defaultly same as profile newsletter, override if differs
	 * 
	 * @throws JSONException
	 */
	protected void putWeeklyNewsletter() throws JSONException {
		profile.put("accepts_weekly_newsletter", receivenewsletter);
	}

	/**
	 * The default sends the name field as display_name only; subclasses can put other name keys
	 * instead.
	 */
	protected void putNames() throws JSONException {
		profile.put("display_name", new_name);
	}

	/**
	 * Updates user profile with profiledata.
	 * 
	 * @param profile
	 */
	public void updateProfile(JSONObject profile) {

		// Copies the sent profile into user after a 200 response. Gender, birthdate and the
		// checkboxes are read again from the widgets, not from the JSON.
		Gender new_gender = null;

		if (genderRadio.getCheckedRadioButtonId() == R.id.gender_female) {
			new_gender = Gender.FEMALE;
		} else {
			new_gender = Gender.MALE;
		}

		Date new_birthdate = new Date(birthdate.getYear() - 1900, birthdate.getMonth(), birthdate.getDayOfMonth());
		boolean receivenewsletter = newsletter.isChecked();
		boolean receivebonusletter = bonusletter.isChecked();

		try {
			// getString throws when "email" is missing; the catch below then skips every remaining
			// setter.
			user.setEmail(profile.getString("email"));
			// Last and first names are copied only when the JSON has them, so layouts without
			// those fields keep the stored values.
			if (profile.has("last_name")) {
				user.setLastName(profile.optString("last_name"));
			}
			if (profile.has("first_name")) {
				user.setFirstName(profile.optString("first_name"));
			}
			// optString gives an empty string when the key is absent.
			user.setDisplay_name(profile.optString("display_name"));
			user.setDescription(profile.optString("description"));
			user.setGender(new_gender);
			user.setBirthdate(new_birthdate);
			user.setAccepts_newsletter(receivebonusletter);
			user.setAcceptsEmail(receivenewsletter);
			user.setAccepts_sms(receivenewsletter);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("profile", "update profile fails");
		}
	}

	/**
	 * Cleans resources. Called when views or app is destroyed.
	 */
	@Override
	public void clean() {
		// imageLoader may still be null when the fragment is destroyed before onCreate finished.
		if (imageLoader != null) {
			imageLoader.clean();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		clean();
	}

	/**
	 * Called when camera or gallery activity returns image data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK processes the image, RESULT_CANCELED is ignored silently, and any other code
		// shows an error toast.
		if (resultCode == Activity.RESULT_OK) {

			Bitmap bm = null;
			byte[] b = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String picturePath = "";
			Cursor cursor;

			switch (requestCode) {
			case REQUEST_CAMERA:
				// Without EXTRA_OUTPUT the camera returns only a small thumbnail in the "data"
				// extra; it is inserted into the media store to obtain a file path for the EXIF
				// reading below.
				Bundle extras = data.getExtras();
				bm = (Bitmap) extras.get("data");
				Uri selectedImageUri = getImageUri(root.getApplicationContext(), bm);
				picturePath = getRealPathFromURI(selectedImageUri);
				break;
			case REQUEST_GALLERY:
				Uri selectedImage = data.getData();

				// The file path is read from the DATA column of the picked image, then the full
				// file is decoded.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				cursor = root.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();

				try {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					cursor.close();

					bm = BitmapFactory.decodeFile(picturePath);

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}

			if (bm != null) {

				// Scaled first so the longer side is 500 pixels, which keeps the rotation and the
				// upload small.
				bm = getResizedBitmap(bm, 500);

				try {
					ExifInterface exif;
					exif = new ExifInterface(picturePath);

					// EXIF orientation codes 2 to 8 map to a mirror, a rotation or both; code 1 or
					// a missing tag leaves the identity matrix. For example, code 6 means the
					// stored pixels must turn 90 degrees clockwise to appear upright.
					int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					Matrix matrix = new Matrix();

					switch (rotation) {
					case 2:
						matrix.setScale(-1, 1);
						break;
					case 3:
						matrix.setRotate(180);
						break;
					case 4:
						matrix.setRotate(180);
						matrix.postScale(-1, 1);
						break;
					case 5:
						matrix.setRotate(90);
						matrix.postScale(-1, 1);
						break;
					case 6:
						matrix.setRotate(90);
						break;
					case 7:
						matrix.setRotate(-90);
						matrix.postScale(-1, 1);
						break;
					case 8:
						matrix.setRotate(-90);
						break;
					}

					// If the path has no readable EXIF, the exception is caught and the unrotated
					// bitmap is uploaded.
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Encoded as JPEG at quality 100.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				b = baos.toByteArray();
			}

			if (b != null) {
				JSONObject content = new JSONObject();
				try {
					final String image_data = Base64.encodeToString(b, Base64.DEFAULT);
					// Base64.DEFAULT inserts line breaks into long output; they are stripped so
					// image_data is a single line.
					content.put("image_data", image_data.replace("\n", ""));

					// Progress and the result come back through onQueryStart and onUploadFinish.
					AvatarUploadTask task = new AvatarUploadTask(root, "/api/user/image", content, this);
					task.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (resultCode != Activity.RESULT_CANCELED) {
			Toast.makeText(root, R.string.error_update_avatar, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Reads the DATA column of the first row; the cursor is closed in finally even when the lookup
	 * throws.
	 */
	public String getRealPathFromURI(Uri uri) {
		Cursor cursor = root.getContentResolver().query(uri, null, null, null, null);
		try {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			return cursor.getString(idx);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Converts Bitmap to URI
	 * 
	 * @param inContext
	 * @param inImage
	 * @return result URI
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// Stores the bitmap in the device media store under the title "Title" and returns the new
		// entry's content URI.
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	/**
	 * Resizes the bitmap image for avatar setting
	 * 
	 * @param image
	 * @param maxSize
	 * @return resized bitmap
	 */
	public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		// Keeps the aspect ratio and sets the longer side to maxSize. With maxSize 500, a
		// 2000x1000 image has ratio 2 and becomes 500x250; 1000x2000 has ratio 0.5 and becomes
		// 250x500. Images smaller than maxSize are scaled up.
		int width = image.getWidth();
		int height = image.getHeight();

		float bitmapRatio = (float) width / (float) height;
		// A square image (ratio 1) takes the else branch and becomes maxSize by maxSize.
		if (bitmapRatio > 1) {
			width = maxSize;
			height = (int) (width / bitmapRatio);
		} else {
			height = maxSize;
			width = (int) (height * bitmapRatio);
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	@Override
	public void onQueryStart(boolean start) {
		// Swaps the avatar and its caption for a progress indicator while a task runs, and back
		// when it ends.
		TextView avatarLoaderText = (TextView) view.findViewById(R.id.avatar_progress_text);
		TextView avatarText = (TextView) view.findViewById(R.id.avatar_text);
		View avatarloader = view.findViewById(R.id.avatar_progress);

		if (start) {
			avatarloader.setVisibility(View.VISIBLE);
			avatarLoaderText.setVisibility(View.VISIBLE);
			avatar.setVisibility(View.GONE);
			avatarText.setVisibility(View.GONE);
		} else {
			avatarloader.setVisibility(View.GONE);
			avatarLoaderText.setVisibility(View.GONE);
			avatar.setVisibility(View.VISIBLE);
			avatarText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onUploadFinish(boolean success, String avatar) {
		// Hides the progress views before handling either outcome.
		this.onQueryStart(false);

		if (success) {
			// The new avatar is stored on root's current user, then updateView redraws from user.
			root.getCurrentUser().setAvatar_image(avatar);
			updateView();
		} else {
			Toast.makeText(root, R.string.error_update_profile, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRemoveFinish(boolean success) {
		this.onQueryStart(false);
		
		if (success) {
			// On failure only the progress views are restored; the avatar already cleared by
			// removeAvatar stays cleared.
			root.getCurrentUser().setAvatar_image(null);
			user.setAvatar_image(null);

			updateView();
		}
	}

	/**
	 * Returns true by default, so an unchanged email always leads to a save; an override returning
	 * false skips it.
	 */
	protected boolean checkForChangesRimi() {
		return true;
	}

	// ///////////////////////////////////////////////////////////////////////
	// SAVE HANDLER
	/**
	 * Listener for saving changes in account info
	 */
	public class SaveHandler implements View.OnClickListener {

		private ProfileAccountFragment caller = null;

		/**
		 * Cast at construction, so passing a fragment of another type throws ClassCastException.
		 */
		public SaveHandler(Fragment caller) {
			this.caller = (ProfileAccountFragment) caller;
		}

		/**
		 * Checks form input validity
		 * 
		 * @return true if the input is valid
		 */
		public boolean validate() {

			// Empty input and malformed addresses each set an inline error on the email field and
			// stop the save.
			String email_value = email.getText().toString();

			if (email_value.isEmpty()) {
				email.setError(root.getText(R.string.fill_this_field));
				return false;
			} else if (!Util.isValidEmail(email_value)) {
				email.setError(root.getText(R.string.invalid_email));
				return false;
			}

			// The analytics event is logged only when validation passes.
			root.agent.logEvent("Profile - Save account information");
			return true;
		}

		/**
		 * Starts an asynctask that updates the user info
		 */
		public void sendTask() {
			// get params
			final JSONObject profile = caller.collectParams();

			try {
				ProfileUpdateTask task = new ProfileUpdateTask(root, profile, new ProfileUpdateTask.ProfileUpdateListener() {

					// Created together with the listener; shown in onQueryStart and dismissed in
					// onComplete.
					ProgressDialog progress = new ProgressDialog(root);

					@Override
					public void onQueryStart(boolean start) {
						progress.setMessage(root.getText(R.string.updating_profile));
						progress.show();
					}

					@Override
					public void onComplete(int status, JSONObject message) {
						progress.dismiss();
						cleanError();
						if (status == 200) {
							Toast.makeText(root, root.getText(R.string.profile_updated), Toast.LENGTH_LONG).show();
							// The user is updated before root.setUser hands it back to the
							// activity.
							caller.updateProfile(profile);
							root.setUser(user);
						} else if (status == 400) {
							// A 400 error string selects the message: an email-change password
							// mismatch, an email already in use, or the general update error.
							String error = message.optString("error", "");
							if (error.equalsIgnoreCase("password mismatch in email change")) {
								Toast.makeText(root, root.getText(R.string.password_match_error), Toast.LENGTH_LONG).show();
							} else if (error.equalsIgnoreCase("invalid profile")) {
								Toast.makeText(root, root.getText(R.string.email_used), Toast.LENGTH_LONG).show();
							} else {
								showErrorMessage(root.getText(R.string.error_update_profile));
							}
						} else {
							showErrorMessage(root.getText(R.string.error_update_profile));
						}
					}
				});

				task.execute();
			} catch (Exception e) {
				// A failure while building or starting the task shows the generic error text.
				showErrorMessage(null);
			}
		}

		@Override
		public void onClick(View view) {
			// Hides the keyboard before validation so inline errors and toasts are visible.
			root.hideSoftInput(true);

			if (!validate()) {
				return;
			}

			String new_email = ProfileAccountFragment.this.email.getText().toString().trim();

			view.requestFocus();

			// A changed email needs the current password first, so the save continues from that
			// dialog's OK button; otherwise checkForChangesRimi decides whether to send.
			if (!user.getEmail().equals(new_email)) {
				caller.displayPasswordRequire();
			} else if(ProfileAccountFragment.this.checkForChangesRimi()) {
				this.sendTask();
			}
		}
	}

}
