/*
 * Shows the signed-in user's household members and incoming household invitations, and lets them
 * invite, remove, accept or decline members. onCreateView inflates the layout and starts two
 * background tasks, and their results arrive in the listener callbacks here, which fill
 * householdLayout and incommingInvitesLayout with inflated rows. Each action started from a button
 * or dialog launches another task and then calls refresh, which clears both lists, shows the
 * progress loader and requests both lists again. The loader is hidden and the scroll view shown by
 * the invitation, removal and accept or decline callbacks, not by the group callback.
 */
package foodie.mock.foodie4mock.profile;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.User;

import java.util.List;

public class ProfileFamilySharingFragment extends Fragment implements 
	ImageLoader.ImageLoaderListener, UserGroupTask.UserGroupTaskListener, RemoveHouseholdMemeberTask.RemoveHouseholdMemeberTaskListener, HouseholdInvitationTask.HouseholdInvitationTaskListener
	, UserInvitationsTask.UserInvitationsTaskListener, View.OnClickListener, UserInvitationAccDeclTask.UserInvitationAccDeclTaskListener {
	/**
	 * Hosting activity, cast in onCreate; used as the context for tasks, dialogs and views and as
	 * the source of the current user.
	 */
	private MasterFragmentActivity root;
	/**
	 * Holds this fragment and is passed as the callback to every background task started here.
	 */
	private UserGroupTask.UserGroupTaskListener listener;
	private LayoutInflater inflater;
	private ViewGroup group;
	private ImageLoader imageLoader;
	/**
	 * progressloader and mainScrollView are toggled together: refresh shows the loader, and the
	 * completion callbacks hide it and show the scroll view.
	 */
	private View view, progressloader, mainScrollView;
	private LinearLayout householdLayout;
	private LinearLayout incommingInvitesLayout;
	private List<User> userList;
	private Button householdInviteButton;
	private TextView invitesHeader;
	/**
	 * Intrinsic size in pixels of the grey placeholder drawable shown while images load.
	 */
	private int IMAGE_HEIGHT = 100, IMAGE_WIDTH = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MasterFragmentActivity, or this cast throws ClassCastException.
		root = (MasterFragmentActivity) getActivity();
		listener = this;
		// Needs root set first, since the placeholder color and the image cache come from it.
		initImageLoader();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

		// initView reads these fields, so they must be stored before it runs.
		this.inflater = inflater;
		this.group = group;
		initView();
		// Both requests start before the view is returned, and their results fill the lists later
		// through the listener callbacks.
		UserGroupApiCall();
		UserInvitationsApiCall();
		return view;
	}

	/**
	 * Builds a 100 by 100 light grey placeholder and gives the image loader, which is backed by
	 * the activity's image memory cache, a fade-in animation and a fallback image.
	 */
	protected void initImageLoader() {
		ShapeDrawable loader = new ShapeDrawable();

		loader.setIntrinsicHeight(IMAGE_HEIGHT);
		loader.setIntrinsicWidth(IMAGE_WIDTH);

		loader.getPaint().setColor(
				root.getResources().getColor(R.color.light_gray));
		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
		imageLoader.setLoaderDrawable(loader);

		imageLoader.setAnimationResource(R.anim.fadein);
		imageLoader.setNoImageResource(R.drawable.entry_no_image);
	}

	public void initView() {
		view = inflater.inflate(R.layout.profile_family_sharing, group, false);
		progressloader = view.findViewById(R.id.progressloader);
		invitesHeader = (TextView) view.findViewById(R.id.household_invitations_header);
		mainScrollView =  view.findViewById(R.id.family_scrollview);
		householdLayout = (LinearLayout) view.findViewById(R.id.household_list);
		incommingInvitesLayout = (LinearLayout) view
				.findViewById(R.id.household_invitations_list);
		householdInviteButton = (Button) view.findViewById(R.id.household_invite);
		// The invite button takes the configured call-to-action color only when theming is
		// enabled; otherwise the layout's own background stays.
		if(AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR)) {
			int color = AppConfig.getInstance().getAppColor(AppConfig.CALL_TO_ACTION, 0, root);
			householdInviteButton.setBackgroundColor(color);
		}
		householdInviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAlert();
			}
		});
	}
	
	/**
	 * Old rows are cleared first so fresh results are not appended under stale ones, and the
	 * loader stays visible until a completion callback hides it.
	 */
	private void refresh() {
		progressloader.setVisibility(View.VISIBLE);
		householdLayout.removeAllViews();
		incommingInvitesLayout.removeAllViews();
		UserGroupApiCall();
		UserInvitationsApiCall();
	}

	/**
	 * Requests the household group, and the result arrives in onGroupTaskComplete. Any exception
	 * while creating or starting the task is only printed.
	 */
	private void UserGroupApiCall() {
		try {
			UserGroupTask childrenTask = new UserGroupTask(root,
					"/api/user/group", listener);
			childrenTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests incoming invitations, and the result arrives in onUserInvitationsTaskComplete,
	 * which also hides the loader.
	 */
	private void UserInvitationsApiCall() {
		try {
			UserInvitationsTask childrenTask = new UserInvitationsTask(root,
					"/api/user/invitations", listener);
			childrenTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a dialog with first name, last name and email fields. Send posts them as an
	 * invitation, and both buttons hide the soft keyboard.
	 */
	private void createAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(root);
		LayoutInflater inflater = root.getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog
		// layout
		View view = inflater.inflate(R.layout.dialog_household_invite, null);
		final EditText fname = (EditText) view.findViewById(R.id.firstname);
		final EditText lname = (EditText) view.findViewById(R.id.lastname);
		final EditText email = (EditText) view.findViewById(R.id.email);
		builder
				.setTitle(R.string.household_account_send_invite_title)
				// Add action buttons
				.setPositiveButton(R.string.send,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Bundle args = new Bundle();
								// The two names are joined with one space, so first name Ann and
								// an empty last name give the name "Ann ".
								args.putString("name", fname.getText()
										.toString()
										+ " "
										+ lname.getText().toString());
								args.putString("email", email.getText()
										.toString());
								try {
									// The result arrives in onInviteSent, which reloads the lists
									// only on success.
									HouseholdInvitationTask childrenTask = new HouseholdInvitationTask(
											root, "/api/user/group_invite",
											args, listener);
									childrenTask.execute();
								} catch (Exception e) {
									e.printStackTrace();
								}
								root.hideSoftInput(true);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								root.hideSoftInput(true);
							}
						});
		builder.setView(view);
        AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sends the member's uid as the id parameter, and the result arrives in
	 * onRemoveGroupTaskComplete.
	 */
	private void removeHouseholdMemeberApiCall(String uId) {
		Bundle params = new Bundle();
		params.putString("id", uId);
		try {
			RemoveHouseholdMemeberTask childrenTask = new RemoveHouseholdMemeberTask(
					root, "/api/user/group_remove", params, listener);
			childrenTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases the image loader's resources if it has been created.
	 */
	@Override
	public void clean() {
		if (imageLoader != null)
			imageLoader.clean();
	}

	/**
	 * Left empty: the progress loader is driven by refresh and the completion callbacks instead.
	 */
	@Override
	public void onQueryStart(boolean inProgress) {
	}

	@Override
	public void onGroupTaskComplete(Boolean success, List<User> users) {
		// A row can appear only when the list holds more than one user, because
		// inflateHouseholdRows skips the entry whose name matches the current user. A list with
		// one user, or a failed request, shows the empty message instead.
		if (success && users.size() > 1)
			inflateHouseholdRows(householdLayout,users);
		else
			noRowsToShow(householdLayout);
	}
	
	/**
	 * Adds a centred text view saying the given list is empty, and pads the list by 8 dp on every
	 * side.
	 */
	private void noRowsToShow(View view) {
		LinearLayout  rowsView = (LinearLayout ) view;
		TextView no_rows = new TextView(root);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts 8 dp to pixels for the current screen; at density 2.0 this gives 16.
		int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 8, root.getResources().getDisplayMetrics());
		params.setMargins(px,px,px,px);
		rowsView.setPadding(px, px, px, px);
		no_rows.setGravity(Gravity.CENTER);
		
		// View.findViewById checks the view's own id first, so householdLayout matches itself here
		// and gets the no-members text, while any other layout gets the no-invites text.
		if (rowsView == (LinearLayout) view.findViewById(R.id.household_list))
			no_rows.setText(getString(R.string.household_no_members));
		else
			no_rows.setText(getString(R.string.household_no_invites));
		
		rowsView.addView(no_rows);
	}

	/**
	 * Adds one row for each user except the signed-in user, with the name, a colored status and a
	 * remove button, each followed by a one-pixel separator.
	 */
	public void inflateHouseholdRows(View view, List<User> listOfUsers) {
		List<User> userList = listOfUsers;
		LinearLayout householdInfo = (LinearLayout) view;
		LayoutInflater inflater = root.getLayoutInflater();
		for (int i = 0; i < userList.size(); i++) {

			// Users are matched by display name, so any member with the same name as the current
			// user is also left out.
			if (!userList.get(i).getName().equals(root.getCurrentUser().getName())) {
				LinearLayout row = (LinearLayout) inflater.inflate(
						R.layout.household_row, null);
				TextView householdName = (TextView) row.findViewById(R.id.name);
				TextView householdStatus = (TextView) row
						.findViewById(R.id.status);
				ImageView householdRemoveButton = (ImageView) row
						.findViewById(R.id.remove);
				// Captured for the click handler so each remove button targets its own user.
				final String uId = userList.get(i).getUid();

				householdRemoveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removal happens only after the user confirms in a yes or no dialog.
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:

									removeHouseholdMemeberApiCall(uId);
									dialog.dismiss();
									// refresh runs right after the removal task is started,
									// clearing the lists and requesting both of them again.
									refresh();
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									dialog.dismiss();
									break;
								}
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(root);
						builder.setMessage(R.string.household_account_remove_confirm_title)
								.setPositiveButton(R.string.yes,
										dialogClickListener)
								.setNegativeButton(R.string.no,
										dialogClickListener).show();
					}
				});
				householdName.setText(userList.get(i).getName());
				// Only the exact status "active" shows the green active text; any other status is
				// shown as pending in blue.
				if (userList.get(i).getHouseholdStatus().equals("active")) {
					householdStatus.setTextColor(getResources().getColor(
							R.color.foodie_green));
					householdStatus.setText(getString(R.string.household_account_status_active));
				} else {
					householdStatus.setTextColor(getResources().getColor(
							R.color.foodie_blue));
					householdStatus.setText(getString(R.string.household_account_status_pending));
				}
				householdInfo.addView(row);
				View separator = new View(root);
				separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				separator.setBackgroundColor(getResources().getColor(
						R.color.light_gray));
				householdInfo.addView(separator);
			}
		}
	}

	/**
	 * Fills the invitations list, or hides it and its header when there are no invitations.
	 */
	public void inflateIncommingInvitesRows(View view, List<User> listOfUsers) {
		List<User> userList = listOfUsers;
		LinearLayout layout = (LinearLayout) view;
		LayoutInflater inflater = root.getLayoutInflater();
		if(userList.size() != 0) {
			invitesHeader.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			for (int i = 0; i < userList.size(); i++) {
				String uid = userList.get(i).getUid(); 
				LinearLayout row = (LinearLayout) inflater.inflate(R.layout.household_invites_row, null);
				TextView name = (TextView) row.findViewById(R.id.name);
				Button removeButton = (Button) row.findViewById(R.id.remove);
				// Both buttons carry the inviter's uid as their tag and share this fragment's
				// onClick, which tells them apart by view id.
				removeButton.setTag(uid);
				Button confirmButton = (Button) row.findViewById(R.id.confirm);
				confirmButton.setTag(uid);
				confirmButton.setOnClickListener(this);
				removeButton.setOnClickListener(this);
				name.setText(userList.get(i).getName());
				confirmButton.setVisibility(View.VISIBLE);
				layout.addView(row);
				View separator = new View(root);
				separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				separator.setBackgroundColor(getResources().getColor(
						R.color.light_gray));
				layout.addView(separator);
			}
		}
		else {
			// An empty list hides the whole section instead of showing a placeholder text.
			layout.setVisibility(View.GONE);
			invitesHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a short confirmation only on success, but hides the loader and shows the content
	 * either way.
	 */
	@Override
	public void onRemoveGroupTaskComplete(Boolean success) {
		if(success)
			Toast.makeText(root.getApplicationContext(),getResources().getString(R.string.household_account_customer_removed), Toast.LENGTH_SHORT).show();
		progressloader.setVisibility(View.GONE);
		mainScrollView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onInviteSent(Boolean success) {
		if(success) {
			Toast.makeText(root.getApplicationContext(),getResources().getString(R.string.household_account_invitation_sent), Toast.LENGTH_LONG).show();
			// Reloads both lists after a successful invite; a failed invite leaves the lists as
			// they are.
			refresh();
		} else	
			Toast.makeText(root.getApplicationContext(),getResources().getString(R.string.household_account_invitation_not_sent), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onUserInvitationsTaskComplete(Boolean success,
			List<User> inviter_names) {
		// On failure the invitations section is hidden. In both cases this callback hides the
		// loader, so it ends the initial load.
		if(success)
			inflateIncommingInvitesRows(incommingInvitesLayout,inviter_names);
		else  {
			incommingInvitesLayout.setVisibility(View.GONE);
			invitesHeader.setVisibility(View.GONE);
		}
		progressloader.setVisibility(View.GONE);
		mainScrollView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
	// The tag holds the uid set in inflateIncommingInvitesRows; this handler serves only the
	// remove and confirm buttons of the invitation rows.
	final String inviteId = (String)v.getTag();
		switch(v.getId()) {
			case R.id.remove:
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// Declining runs only after confirmation, and then both lists are
							// reloaded.
							UserInvitationAccDeclApiCall(false,inviteId);
							dialog.dismiss();
							refresh();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(root);
				builder.setMessage(R.string.household_account_invitation_remove_confirm_title).setPositiveButton(R.string.yes, dialogClickListener)
				    .setNegativeButton(R.string.no, dialogClickListener).show();
	        	break;
	        case R.id.confirm:
	        	// Accepting needs no confirmation: the request starts and the lists are reloaded
	        	// at once.
	        	UserInvitationAccDeclApiCall(true,inviteId);
	        	refresh();
	        	break;	
		}
	}
	
	/**
	 * Sends the invitation id and an action value, accept for confirming and a different value for
	 * declining. The result arrives in onUserInvitationProceedComplete.
	 */
	private void UserInvitationAccDeclApiCall(boolean accept,String inviteId) {
		Bundle params = new Bundle();
		// parseInt runs outside the try block, so a uid that is not a decimal integer throws
		// NumberFormatException from this method.
		params.putInt("id",Integer.parseInt(inviteId));
		if(accept)
			params.putString("action","accept");
		else
			params.putString("action","*");
		try {
			UserInvitationAccDeclTask childrenTask = new UserInvitationAccDeclTask(root, "/api/user/invitation", params, listener);
			childrenTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only hides the loader and shows the content; the lists are reloaded by the refresh started
	 * with the request.
	 */
	@Override
	public void onUserInvitationProceedComplete(Boolean success) {
		progressloader.setVisibility(View.GONE);
		mainScrollView.setVisibility(View.VISIBLE);
	}
}
