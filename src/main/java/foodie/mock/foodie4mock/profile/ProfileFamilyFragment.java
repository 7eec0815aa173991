/*
 * Shows a user's family on a profile screen (the children in the family, the linked main or
 * sub-customer accounts and any pending external invitations) and lets the user add, remove,
 * invite, accept or decline. Every server call is an asynchronous task built with a relative API
 * path and this fragment as its FamilyTaskListener, so results come back through the on…Finish
 * callbacks. onCreateView inflates the layout and starts two chains at once: a children query and
 * a main-user query. The main-user result decides whether the user is a sub-customer, who sees
 * only the main account, or a main customer, whose result then starts the sub-customer list query.
 * Each change request ends with a callback that clears the affected rows and re-runs the matching
 * query, so the on-screen rows are always rebuilt from fresh server data.
 */
package foodie.mock.foodie4mock.profile;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.ImageLoader.ImageLoaderListener;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.Child;
import foodie.mock.foodie4mock.models.Invitation;
import foodie.mock.foodie4mock.models.SubCustomer;
import foodie.mock.foodie4mock.models.SubCustomer.CustomerType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFamilyFragment extends Fragment implements FamilyTaskListener, ImageLoaderListener, OnClickListener{
	/**
	 * Holds this fragment itself (set in onCreate), so code inside the anonymous dialog and click
	 * handlers can pass the fragment as a task listener.
	 */
	private FamilyTaskListener listener;
	private SubCustomerTask subCustomerTask;
	private MainCustomerTask mainCustomerTask;
	private InvitationListTask invitationListTask;
	private LinearLayout subCustomerLayout;
	private LinearLayout invLayout;
	protected LinearLayout childrenLayout;
	private MasterFragmentActivity root;
	/**
	 * The rows currently shown in the sub-customer area: either the server's sub-customer list or
	 * a one-element list holding the main customer when the user is a sub-customer.
	 * onSubCustomerImage updates entries in place.
	 */
	private List<SubCustomer> subCustomerList;
	private List<Invitation> invitationList;
	private SubUserListAdapter subAdapter;
	/**
	 * progressloader and mainScrollView are toggled as a pair: one is visible while the other is
	 * gone, which switches between the full-screen loading state and the content.
	 */
	private View progressloader, mainScrollView;
	/**
	 * Shared with the sub-user adapter so that row avatars load through the activity's memory
	 * cache and report back through onSubCustomerImage.
	 */
	private ImageLoader imageLoader;
	private ExternalInvitationTask externalTask;
	private MainUserRemoveTask mainRemoveTask;
	private FamilyChildrenTask childrenTask;
	private LayoutInflater inflater;
	private ViewGroup group;
	AlertDialog alert;
	/**
	 * The family JSON from the last successful children query. Adding and removing a child edit
	 * this object in place and send the whole object back to the server.
	 */
	private JSONObject familyObject;
	private UpdateFamilyTask updateFamilyTask;
	private ProgressBar childUpdateLoader;
	
	protected Button addChildBtn;
	protected Button addSubBtn;
	protected View view;
	protected ImageView remove;
	
	private SubUserRemoveTask subRemoveTask;

	private InvitationSendTask invitationSendTask;
	/**
	 * Intrinsic size of the placeholder drawable shown while an avatar is loading.
	 */
	private int IMAGE_HEIGHT = 100, IMAGE_WIDTH = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All tasks created later, including those inside nested anonymous classes, report to this
		// fragment through this field.
		listener = this;
		root = (MasterFragmentActivity) getActivity();
		// Needs root to be set first, because the placeholder colour and the image cache both come
		// from the activity.
		initImageLoader();
	}
	
	/**
	 * Builds the image loader: a 100 by 100 light-gray shape is shown while an image loads, a
	 * fade-in animation plays when it arrives, and a fixed drawable is used when there is no
	 * image.
	 */
	protected void initImageLoader(){
		ShapeDrawable loader = new ShapeDrawable();
		loader.setIntrinsicHeight(IMAGE_HEIGHT);
		loader.setIntrinsicWidth(IMAGE_WIDTH);
		loader.getPaint().setColor(root.getResources().getColor(R.color.light_gray));
		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
		imageLoader.setLoaderDrawable(loader);
		imageLoader.setAnimationResource(R.anim.fadein);
		imageLoader.setNoImageResource(R.drawable.entry_no_image);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		// Kept in fields because initView reads them instead of taking parameters.
		this.inflater = inflater;
		this.group = group;
		// The view must exist before the server calls start, because their callbacks look up and
		// fill its child layouts.
		initView();
		initialServerCalls();
		return view;
	}
	
	/**
	 * Empties all three row containers and hides the invitation section so that re-running the
	 * queries does not append duplicate rows.
	 */
	private void resetLayouts(){
		subCustomerLayout.removeAllViews();
		invLayout.removeAllViews();
		childrenLayout.removeAllViews();
		TextView tv = (TextView) view.findViewById(R.id.invitation_title);
		tv.setVisibility(View.GONE);
		invLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Inflates the layout without attaching it to the container; onCreateView returns the result.
	 * It also caches the containers that the callbacks fill.
	 */
	public void initView(){
		view = inflater.inflate(R.layout.profile_family, group, false);
		progressloader = view.findViewById(R.id.progressloader);
		mainScrollView = view.findViewById(R.id.family_scrollview);
		subCustomerLayout = (LinearLayout) view.findViewById(R.id.subcustomer_list);
		invLayout = (LinearLayout) view.findViewById(R.id.invitation_list);
		childrenLayout = (LinearLayout) view.findViewById(R.id.children_list);
		
		addChildBtn = (Button) view.findViewById(R.id.add_child);
		addSubBtn = (Button) view.findViewById(R.id.send_sub_invite);
		// The call-to-action colour replaces the button backgrounds only when theme colouring is
		// enabled in the app config; otherwise the layout's own styling stays.
		if(AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR)){
			int color = AppConfig.getInstance().getAppColor(AppConfig.CALL_TO_ACTION, 0, root); 
			addChildBtn.setBackgroundColor(color);
			addSubBtn.setBackgroundColor(color);
		}
		hideButtons();
	}
	
	/**
	 * Despite its name, this only registers this fragment as the click handler for both buttons;
	 * onClick then tells them apart by view id.
	 */
	protected void hideButtons(){
		addSubBtn.setOnClickListener(this);
	    addChildBtn.setOnClickListener(this);
	}
	
	/**
	 * Starts the children query and the main-user query one after the other. If creating the
	 * second task throws, the first one has already been started.
	 */
	public void initialServerCalls(){
		try {
			childrenTask = new FamilyChildrenTask(root, "/api/user/group", listener);
			childrenTask.execute();
			mainCustomerTask = new MainCustomerTask(root, "/api/user/social/main_user", listener);
			mainCustomerTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * The first step of the account chain. A sub-customer gets a single row for the main customer,
	 * and the chain stops there. A main customer gets the add-invite button and a follow-up query
	 * for sub-customers.
	 */
	public void onMainTaskQueryFinish(boolean success, boolean isSubCustomer, SubCustomer customer) {
		// showError only writes a debug log, so a failed query still continues into the branch
		// below.
		if(!success){
			showError();
		}
		if(isSubCustomer){
			closeLoader();
			hideAddSubButton();
			showSubAccountText();
			// With a null customer, the loader closes but no row or description is shown.
			if(customer != null){
				subCustomerList = new ArrayList<SubCustomer>();
				subCustomerList.add(customer);
				TextView desc = (TextView) view.findViewById(R.id.subcustomer_description);
				desc.setText(R.string.maincustomer_description);
				desc.setVisibility(View.VISIBLE);
				showSubList();
			}
		}
		else{
			// The button is shown before the sub-customer count is known; onSubTaskQueryFinish
			// hides it again once two sub-customers exist.
			showAddSubButton();
			try {
				subCustomerTask = new SubCustomerTask(root, "/api/user/social/subcustomers", listener);
				subCustomerTask.execute();
			} catch (Exception e) {
				showError();
			}	
		}
	}
	
	private void showError(){
		Log.d("family", "showerror");
	}

	/**
	 * Second step of the account chain, run only for a main customer. An empty list shows the
	 * explanatory text and then asks for pending external invitations. A failed or null result
	 * just reveals whatever content is already there.
	 */
	public void onSubTaskQueryFinish(boolean success, List<SubCustomer> customerList) {	
		if(success && customerList != null){
			subCustomerList = customerList;
			// Invitations are looked up only when the user has no sub-customers; a user who
			// already has some never sees the invitation section.
			if(customerList.size() == 0){
				TextView tv = (TextView) view.findViewById(R.id.subcustomer_description);
				tv.setText(R.string.subcustomer_description);
				tv.setVisibility(View.VISIBLE);
				try {
					invitationListTask = new InvitationListTask(root, "/api/user/social/list_external_invitations", this);
					invitationListTask.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			// Runs even for an empty list, which clears the sub-customer rows and closes the
			// loader.
			showSubList();
			// With exactly two sub-customers, the invite button is hidden. For example, a size of
			// 1 keeps it visible, and a size of 2 hides it.
			if(customerList.size() == 2){
				hideAddSubButton();
			}
		}
		else{
			closeLoader();
		}
	}

	/**
	 * Closes the loader whatever the outcome. It keeps the list and draws the invitation rows only
	 * for a successful, non-empty result, so the section stays hidden otherwise.
	 */
	public void onInvitationQueryFinish(boolean success, List<Invitation> invitationList) {
		closeLoader();
		if(invitationList != null && success){
			if(invitationList.size() > 0){
				this.invitationList = invitationList;
				showInvitationView();
			}
		}
	}
	
	private void closeLoader(){
		progressloader.setVisibility(View.GONE);
		mainScrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * Rows are built through the adapter's getView with no recycled view and no parent, then added
	 * straight to a LinearLayout, so every call creates fresh row views.
	 */
	private void showInvitationView() {
		InvitationListAdapter invAdapter = new InvitationListAdapter(root, R.layout.invitation_row, invitationList);
		for(int i = 0; i < invitationList.size(); i++){
			// Each row's handlers capture their own index, so a tap reads the token of the
			// invitation drawn in that row from invitationList.
			final int pos = i;
			View v = invAdapter.getView(i, null, null);
			
			Button joinfamily = (Button) v.findViewById(R.id.join_family);
			Button decline = (Button) v.findViewById(R.id.decline);
			
			joinfamily.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {			
					AlertDialog.Builder builder = new AlertDialog.Builder(root);
					builder.setMessage(R.string.join_family_confirm)
					       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					       		Bundle params = new Bundle();
					    		// The accept request carries only the invitation token; the result
					    		// arrives in onInviteFinish, which reloads the whole screen.
					    		params.putString("token", invitationList.get(pos).getToken());
					    		try {
									externalTask = new ExternalInvitationTask(root, "/api/user/social/accept_external_invitation", params, listener);
									externalTask.execute();
									progressloader = view.findViewById(R.id.progressloader);
									progressloader.setVisibility(View.VISIBLE);
									mainScrollView = view.findViewById(R.id.family_scrollview);
									mainScrollView.setVisibility(View.GONE);
									// The menu is switched to sub-customer mode as soon as the
									// request is sent, before the server answers; onInviteFinish
									// switches it back on failure.
									root.redrawMenuToSubcustomer(true);
								} catch (Exception e) {
									e.printStackTrace();
								}	
					    		
					           }
					       })
					       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					           }
					       })
					       .show();
					}
			       
			});
			
			// Declining sends the same token to the reject path with no confirmation dialog, and
			// leaves the menu as it is.
			decline.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {			
			    	Bundle params = new Bundle();
		    		params.putString("token", invitationList.get(pos).getToken());
		    		try {
						externalTask = new ExternalInvitationTask(root, "/api/user/social/reject_external_invitation", params, listener);
						externalTask.execute();
						progressloader = view.findViewById(R.id.progressloader);
						progressloader.setVisibility(View.VISIBLE);
						mainScrollView = view.findViewById(R.id.family_scrollview);
						mainScrollView.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			});
			invLayout.addView(v);
		}
		// The title and container are revealed together, and only after all rows are added.
		TextView tv = (TextView) view.findViewById(R.id.invitation_title);
		tv.setVisibility(View.VISIBLE);
		invLayout.setVisibility(View.VISIBLE);
	}

	private void hideAddSubButton(){
		((Button) view.findViewById(R.id.send_sub_invite)).setVisibility(View.GONE);
	}
	
	private void showSubAccountText(){
	}

	protected void showAddSubButton(){
		((Button) view.findViewById(R.id.send_sub_invite)).setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds the sub-customer rows from scratch from subCustomerList. It is called again after
	 * each avatar arrives, so it must clear the container first to avoid duplicates.
	 */
	private void showSubList(){
		closeLoader();
		subAdapter = null;
		subCustomerLayout.removeAllViews();
		subAdapter = new SubUserListAdapter(root, R.layout.subcustomer_row, subCustomerList);
		subAdapter.setImageLoader(imageLoader);
		for(int i = 0; i < subCustomerList.size(); i++){
			final int pos = i;
			View v = subAdapter.getView(i, null, null);
			subCustomerLayout.addView(v);
			// A MAIN row appears only when the user is a sub-customer. Its remove icon cancels the
			// user's own link, while other rows remove that sub-customer by account number.
			if(subCustomerList.get(i).type == CustomerType.MAIN){
				// The remove field is overwritten for each row and ends up pointing at the last
				// row's icon; each listener is attached to the icon of its own row.
				remove = (ImageView) v.findViewById(R.id.remove_subcustomer);
				remove.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {			
						AlertDialog.Builder builder = new AlertDialog.Builder(root);
						builder.setMessage(R.string.remove_maincustomer)
						       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
									try {
										// Sends no parameters, because the request concerns the
										// current user's own link to the main account.
										mainRemoveTask = new MainUserRemoveTask(root, "/api/user/social/subcustomer_cancel", listener);
										mainRemoveTask.execute();
										view.findViewById(R.id.progressloader).setVisibility(View.VISIBLE);
										view.findViewById(R.id.family_scrollview).setVisibility(View.GONE);
										// The menu leaves sub-customer mode at the tap, before the
										// server answers.
										root.redrawMenuToSubcustomer(false);
									} catch (Exception e) {
										e.printStackTrace();
									}	
						           }
						       })
						       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						           }
						       })
						       .show();
						}		       
				});
			}
			else{
				remove = (ImageView) v.findViewById(R.id.remove_subcustomer);
				remove.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						AlertDialog.Builder builder = new AlertDialog.Builder(root);
						builder.setMessage(R.string.remove_subcustomer)
						       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						    		Bundle params = new Bundle();
						    		// The row's account number identifies which sub-customer the
						    		// server should remove.
						    		params.putString("account_num", subCustomerList.get(pos).getAccount_num());
									try {
										subRemoveTask = new SubUserRemoveTask(root, "/api/user/social/remove_subcustomer", params, listener);
										subRemoveTask.execute();
										// Only the sub-customer area is replaced by a spinner,
										// while the rest of the screen stays visible until a
										// callback redraws it.
										subCustomerLayout.removeAllViews();
										ProgressBar subUpdateLoader = new ProgressBar(root);
										subCustomerLayout.addView(subUpdateLoader);
									} catch (Exception e) {
										e.printStackTrace();
									}	
						           }
						       })
						       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						           }
						       })
						       .show();
						}
				});
			}
			// Called once per row. It does nothing here, but because it is protected, an
			// overriding class can use it to hide the remove icons.
			hideRemoveButton();
		}
	}
	
	protected void hideRemoveButton(){
	}

	/**
	 * Image-loader callback. Every entry whose client user id matches uid gets the new avatar
	 * value, then all rows are redrawn. It is ignored until both the list and the adapter exist.
	 */
	public void onSubCustomerImage(boolean success, String uid, String avatar_image) {
		if(subCustomerList != null && subAdapter != null){
			if(uid != null && avatar_image != null && success){
				for(int i = 0; i < subCustomerList.size(); i++){
					if(subCustomerList.get(i).getClient_user_id().contentEquals(uid))
						subCustomerList.get(i).setImguid(avatar_image);
				}
				showSubList();
			}
		}
	}

	public void onQueryStart(boolean start) {}

	@Override
	public void onChildQueryFinish(boolean success, List<Child> children, JSONObject familyObject) {
		if(success && children != null){
			this.familyObject = familyObject;
			childrenLayout.removeAllViews();
			ChildrenAdapter childAdapter = new ChildrenAdapter(root, R.layout.familychild_row, children);
			for(int i = 0; i < children.size(); i++){
				// pos is the child's index in the list, and removeChild uses it as an index into
				// the family object's children array, so the two orders must match.
				final int pos = i;
				View v = childAdapter.getView(i, null, null);
				ImageView remove = (ImageView) v.findViewById(R.id.remove_child);
				remove.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {			
						AlertDialog.Builder builder = new AlertDialog.Builder(root);
						builder.setMessage(R.string.remove_child)
						       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        		   removeChild(pos);
						           }
						       })
						       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						           }
						       })
						       .show();
					}});
				childrenLayout.addView(v);
			}
		}
	}
	
	/**
	 * Releases the image loader's resources; called from onDestroy.
	 */
	public void clean(){
		if(imageLoader != null){
			imageLoader.clean();
		}	
	}
	
	/**
	 * Asks the tracked query, update and remove tasks to cancel without interrupting them, so a
	 * callback already running can still finish.
	 */
	public void onDestroy() {
		if(subCustomerTask != null)
			subCustomerTask.cancel(false);
		if(mainCustomerTask != null)
			mainCustomerTask.cancel(false);
		if(invitationListTask != null)
			invitationListTask.cancel(false);
		if(childrenTask != null)
			childrenTask.cancel(false);
		if(updateFamilyTask != null)
			updateFamilyTask.cancel(false);
		if(subRemoveTask != null)
			subRemoveTask.cancel(false);
		clean();
		super.onDestroy();
	}

	public void onClick(View v) {
		if(v.getId() == R.id.send_sub_invite){
			createAlert("add_sub");
		}else if(v.getId() == R.id.add_child){
			createAlert("add_child");
		}
	}
	
	/**
	 * Builds one of two input dialogs, chosen by tag. An unknown tag still creates and shows a
	 * dialog with neither a custom view nor buttons.
	 */
	private void createAlert(String tag){
		AlertDialog.Builder builder = new AlertDialog.Builder(root);
		LayoutInflater inflater = root.getLayoutInflater();
		
		if(tag.contentEquals("add_sub")){
			final View view = inflater.inflate(R.layout.dialog_invite_sub, null);
			final EditText fname = (EditText) view.findViewById(R.id.et_firstname);
			final EditText lname = (EditText) view.findViewById(R.id.et_lastname);
			final EditText email = (EditText) view.findViewById(R.id.et_email);
			final EditText ssn = (EditText) view.findViewById(R.id.et_ssn);
			
			// The four typed values are sent as-is, with no checks here. The server's reply
			// reaches onInvitationSendFinish, which shows a toast and does not reload the list.
			builder.setTitle(R.string.send_invite).setPositiveButton(R.string.invite, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			         	  Bundle args = new Bundle();
			        	  args.putString("first_name", fname.getText().toString());
			        	  args.putString("last_name", lname.getText().toString());
			        	  args.putString("email", email.getText().toString());
			        	  // The value of the SSN field is sent under the account_num key, the same
			        	  // key used to remove a sub-customer.
			        	  args.putString("account_num", ssn.getText().toString());
			        	  try {
								invitationSendTask = new InvitationSendTask(root, "/api/user/social/invite_subcustomer", args, listener);
								invitationSendTask.execute();	
						} catch (Exception e) {
							e.printStackTrace();
						}	
						// Runs whether or not the task started, so the keyboard is hidden each
						// time the dialog closes.
						root.hideSoftInput(true);
			           }
			       })
			       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
							root.hideSoftInput(true);
			           }
			       });
			builder.setView(view);
		}
		else if(tag.contentEquals("add_child")){	
			final View view = inflater.inflate(R.layout.dialog_add_child, null);
			final EditText fname = (EditText) view.findViewById(R.id.et_firstname);
			final EditText lname = (EditText) view.findViewById(R.id.et_lastname);
			final DatePicker birthdate = (DatePicker) view.findViewById(R.id.dp_child);

			// Appends the new child to the cached family object and sends the whole object back.
			// It relies on a successful children query having set familyObject; without one, the
			// exception is caught and nothing is sent.
			builder.setTitle(R.string.add_child).setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   try {
			        		   // DatePicker months start at zero, hence the +1. Values are not
			        		   // zero-padded, so day 5 with month index 2 becomes "5.3." followed
			        		   // by the year.
			        		   String df = String.format("%s.%s.%s", birthdate.getDayOfMonth(), birthdate.getMonth()+1, birthdate.getYear());
				        	   JSONObject base = new JSONObject();
				        	   JSONObject newChild = new JSONObject();
				        	   newChild.put("born", df);
				        	   JSONObject external = new JSONObject();
				        	   external.put("first_name", fname.getText().toString());
				        	   external.put("last_name", lname.getText().toString());
				        	   newChild.put("external", external);
				        	   base.put("child", newChild);
				        	   // Creates the children array when the family has none yet, so the
				        	   // first child can be appended.
				        	   if(!familyObject.has("children")){
				        		   familyObject.put("children", new JSONArray());
				        	   }
				        	   familyObject.getJSONArray("children").put(base);
				        	   updateFamilyTask = new UpdateFamilyTask(root, "/api/user/family_members", familyObject, listener);
				        	   updateFamilyTask.execute();
				        	   // The list is replaced by a spinner until onChildUpdateFinish
				        	   // re-queries and redraws it.
				        	   childrenLayout.removeAllViews();
				        	   childUpdateLoader = new ProgressBar(root);
				        	   childrenLayout.addView(childUpdateLoader);
			        	   } catch (Exception e) {
								e.printStackTrace();
							}
			        	   root.hideSoftInput(true);
			           }
			       })
			       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
							root.hideSoftInput(true);
			           }
			       });
			builder.setView(view);
		}
		alert = builder.create();
		alert.show();
	}
	
    /**
     * Overwrites the child at pos with an empty JSON object instead of removing it, so the
     * positions of the other entries stay the same. The whole family object is then sent.
     */
    private void removeChild(int pos){
    	try {
    		familyObject.getJSONArray("children").put(pos, new JSONObject());
    		updateFamilyTask = new UpdateFamilyTask(root, "/api/user/family_members", familyObject, listener);
    		updateFamilyTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// Runs even if the update could not be started, so the spinner replaces the list in either
    	// case.
    	childrenLayout.removeAllViews();
    	childUpdateLoader = new ProgressBar(root);
    	childrenLayout.addView(childUpdateLoader);
    }

	@Override
	public void onChildUpdateFinish(boolean success) {
		if(!success){
			Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_SHORT).show();
		}
		try {
			childrenTask = new FamilyChildrenTask(root, "/api/user/group", listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		childrenTask.execute();
	}
	
	@Override
	public void onSubUpdateFinish(boolean success) {
		if(!success){
			Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_SHORT).show();
		}
		try {
			// Restarting at the main-user query re-runs the whole account chain, which redraws the
			// sub-customer rows and rechecks whether the user is now a sub-customer.
			mainCustomerTask = new MainCustomerTask(root, "/api/user/social/main_user", listener);
			mainCustomerTask.execute();
		} catch (Exception e) {
			showError();
		}	
	}

	@Override
	public void onInviteFinish(boolean success) {
		if(!success){
			Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_SHORT).show();
			// Only a failed accept has switched the menu (at its tap); a failed decline leaves it.
			if(root.isSubCustomer())
				root.redrawMenuToSubcustomer(false);
		}
		resetLayouts();
		initialServerCalls();
	}

	@Override
	public void onInvitationSendFinish(boolean success, String errormsg) {
		if(success){
			Toast.makeText(root, R.string.invitation_sent_successfully, Toast.LENGTH_SHORT).show();	
		}else{
			Toast.makeText(root, errormsg, Toast.LENGTH_SHORT).show();	
		}
	}
	
	/**
	 * A public way to reload the screen: it clears the rows and re-runs both server chains.
	 */
	public void onUpdate(){
		resetLayouts();
		initialServerCalls();
	}
}
