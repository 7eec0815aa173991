/*
 * Login screen fragment: it inflates the login layout, colours the login button from app config,
 * and sends either a username and password or a Facebook login through FoodieLogin, passing itself
 * as the listener. The result comes back in onLoginComplete. On status 200 it stores the session
 * key, reloads the user and restarts the activity; otherwise it closes the progress dialog and
 * shows a toast chosen by status. loginFlag blocks a second normal submit until a result arrives,
 * and onQueryStart shows or closes the progress dialog. Subclasses can change setup through
 * projectSpecificInits, getUsername and the empty protected hooks.
 */
package foodie.mock.foodie4mock.login;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.core.onboarding.StoreSelectionFragment;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.DataLoaderCallback;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.register.RegisterFactory;
import foodie.mock.foodie4mock.register.RegisterFragment;

public class LoginScreen extends BaseFoodieFragment implements LoginTask.LoginListener {
    public static String TAG = "login";
    protected MasterFragmentActivity root;
    protected TextView forgotPassword;
    protected TextView forgotUsername;

    protected EditText usernameEditText;
    private EditText passwordEditText;

    protected Button login;
    private Button facebook;
    private ProgressDialog progress;
    private TextView createAccount;
    protected View view;
    /**
     * Built in onCreateView from the root activity, the HTTP base and the session key held at that
     * moment; both login buttons send through it.
     */
    private FoodieLogin loginHandler = null;

    protected String username;
    /**
     * Set when a normal login is sent and cleared at the start of onLoginComplete, so repeated
     * taps on the login button send one request at a time.
     */
    protected boolean loginFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the base fragment's useActionbar flag; onCreateView also hides the activity's
        // action bar unless root.rimi is set.
        useActionbar = false;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a MasterFragmentActivity, or this cast throws
        // ClassCastException.
        root = (MasterFragmentActivity) getActivity();
        
        if (!root.rimi)
        	root.getActionBar().hide();
        root.lockDrawer(true);
        view = inflater.inflate(R.layout.login_screen, container, false);
        login = (Button) view.findViewById(R.id.btn_login);
        int bg_color = root.getResources().getColor(R.color.foodie_green);
        // foodie_green is passed as the default colour for the CALL_TO_ACTION setting.
        login.setBackgroundColor(AppConfig.getInstance().getAppColor(AppConfig.CALL_TO_ACTION, bg_color, root));
        
        facebook = (Button) view.findViewById(R.id.btn_facebook);
        
        usernameEditText = (EditText) view.findViewById(R.id.login_email);
        forgotPassword = (TextView) view.findViewById(R.id.forgot_password);
        forgotUsername = (TextView) view.findViewById(R.id.forgot_username);


        // createAccount is assigned in projectSpecificInits, so this call has to come before the
        // root.rimi branch below hides that view; an override must still assign it.
        projectSpecificInits();

        passwordEditText = (EditText) view.findViewById(R.id.login_password);
        


        if(root.rimi) {
            forgotUsername.setVisibility(View.GONE);
            createAccount.setVisibility(View.INVISIBLE);
        }
                
        replaceUsernameHint();
        
		// Change password font
		passwordEditText.setTypeface(Typeface.DEFAULT);
		passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        loginHandler = new FoodieLogin(root, foodie.mock.foodie4mock.Util.getHttpBase(), root.getSessionKey());

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.hideSoftInput(true);
                // Both fields must be non-empty and no login may be in flight; with a request
                // already pending, a tap does nothing and shows no toast, because neither else
                // branch matches.
                if (!loginFlag && usernameEditText.getText().toString().length() > 0 && passwordEditText.getText().toString().length() > 0) {
                    loginFlag = true;
                    String password = passwordEditText.getText().toString();
                    // Stores the trimmed username in the username field, which the login call on
                    // the next lines reads.
                    getUsername();
                    root.agent.logEvent("Login - Normal login");
                    loginHandler.foodie_login(username, password, LoginScreen.this);
                } else if (usernameEditText.getText().toString().length() == 0) {
                    Toast.makeText(root, R.string.login_username_empty, Toast.LENGTH_SHORT).show();
                } else if (passwordEditText.getText().toString().length() == 0) {
                    Toast.makeText(root, R.string.login_password_empty, Toast.LENGTH_SHORT).show();
                }
            }


        });

        facebook.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v){
              root.agent.logEvent("Login - Facebook login");
              loginHandler.facebook_login(LoginScreen.this);
          }
        });
        
        // One handler opens ForgotPasswordFragment from both the forgot password and the forgot
        // username links.
        View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	root.pushFragment(new ForgotPasswordFragment(), "forgot_password");
			}
		};
        
        forgotPassword.setOnClickListener(handler);
        forgotUsername.setOnClickListener(handler);
        addPasswordRecoveryLink();
        
        // Under root.rimi the forgot username link opens registration instead, replacing the
        // handler set just above.
        if (root.rimi) {
            View.OnClickListener forgotLoginHandler = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses a register fragment class named in AppConfig when one is found, else
                    // the default RegisterFragment.
                    Fragment f = AppConfig.getClassFragment("register.RegisterFragment");
                    if (f == null) { f = new RegisterFragment(); }
                    if (f != null) {
                        root.pushFragment(f, "register");
                    }
                }
            };
            
            forgotUsername.setOnClickListener(forgotLoginHandler);
        }
        return view;
    }

    /**
     * Overridable; the base version trims surrounding whitespace from the typed username.
     */
    protected void getUsername() {
        username = usernameEditText.getText().toString().trim();
    }
    
    protected void projectSpecificInits() {
    	createAccount = (TextView) view.findViewById(R.id.create_account);
        createAccount.setPaintFlags(createAccount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // With root.rimi set, no click listener is attached, and onCreateView makes the link
        // invisible.
        if (!root.rimi) { 
        	createAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
    			    // Multi-tenant apps start onboarding with store selection and an empty
    			    // arguments bundle; otherwise the RegisterFactory fragment gets the username
    			    // text as typed.
    			    if (AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)) {
    			    	Fragment f = new StoreSelectionFragment();
                        Bundle b = new Bundle();
                        f.setArguments(b);
                        root.pushFragment(f, "onboarding");
                    } else {
                        root.agent.logEvent("Login - Create new account");
                        RegisterFactory factory = new RegisterFactory();
                        root.pushFragment(factory.createRegisterFragment(usernameEditText.getText().toString()), "register");                            
                    }
				}
			});
        }
    }
    
    protected void addPasswordRecoveryLink() { }
    
    protected void replaceUsernameHint() { }

    /**
     * Called with true to create and show a non-cancelable progress dialog and with false to
     * dismiss it; the branches of onLoginComplete dismiss this same dialog.
     */
    @Override
    public void onQueryStart(boolean start) {
        if (start) {
            progress = new ProgressDialog(root);
            progress.setTitle((R.string.loading));
            progress.setMessage(getResources().getText(R.string.logging_in));
            progress.setCancelable(false);
            progress.show();

        } else {
            progress.dismiss();
        }
    }

    /**
     * Receives the result of a normal or Facebook login: 200 logs the user in, 401 shows the login
     * failure toast, 0 closes the dialog quietly, -1 shows the Facebook failure toast only under
     * root.rimi, and any other status shows a generic error.
     */
    @Override
    public void onLoginComplete(int status, final String session_key) {
        // Cleared first so the user can try again after any status.
        loginFlag = false;
        root.iskontoTermsAccepted = false;
        if (status == 200) {
            // Old user data is cleared before the new session key is stored and the user is
            // reloaded with it.
            root.clearUserData();
            root.setSessionKey(session_key);
            root.refreshUserData(new DataLoaderCallback() {
                @Override
                public void onReady(User user) {
                    root.syncNewUser(user);
                    // updateGdprChanges is an empty hook here, for subclasses.
                    if (root.konto && !user.isEulaAccepted()) {
                    	updateGdprChanges();
                    }
                    
                    if (AppConfig.getInstance().isFunctionEnabled(AppConfig.LANGUAGE_CHANGE)) {
                    	root.getPreferences().edit().putString("language", user.getLanguage()).commit();
                    }
                    
                    if (root.konto) {
                        root.getPreferences().edit().putBoolean("login_process", true).commit();
                    }

                    // The preferences above use commit, which writes before returning, so the
                    // restarted activity sees them.
                    root.restart();
                }

                @Override
                public void onNetworkFailed() {
                    // A failed user reload keeps the new session key stored, but closes the dialog
                    // and reports that there is no network.
                    progress.dismiss();
                    Toast.makeText(root, R.string.no_network_info, Toast.LENGTH_LONG).show();
                }
            });
            
        }
        else if (status == 401) {
            progress.dismiss();
            Toast.makeText(root, R.string.login_fail, Toast.LENGTH_LONG).show();
        }
        else if (status == 0) {
            progress.dismiss();
        }
        else if (status == -1){
            if (root.rimi) {
                Toast.makeText(root, R.string.login_fb_fail, Toast.LENGTH_LONG).show();
            }
            progress.dismiss();
        }

        else {
            progress.dismiss();
            Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show();
        }
    }
    
    protected void onUserAgreeingTos() { }

    /**
     * Left empty here; LoginTask calls this after closing the dialog when the EULA still needs
     * accepting.
     */
    @Override
    public void onAcceptTerms(Boolean acceptTerms) {
    }
    
    protected void updateGdprChanges() { }
   }
