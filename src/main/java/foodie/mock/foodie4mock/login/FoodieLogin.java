package foodie.mock.foodie4mock.login;

import android.content.DialogInterface;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;

final public class FoodieLogin implements DialogInterface.OnDismissListener{
	
	//This class provides two different ways to login to a Foodie-server:
	//with a facebook-login or with a username-password.
	//It delegates the login process to facebook_login or foodie_login methods.
	
	private FacebookLoginDialog fb_dialog = null;
	private LoginTask.LoginListener login_listener = null;
	private MasterFragmentActivity context = null;
	private LoginTask login_task = null;
	private String https_url = null;
	
	public FoodieLogin(MasterFragmentActivity context, String https_url, String session_key)
	{
		this.context = context;
		this.https_url = https_url;
	}
		
	public boolean facebook_login(LoginTask.LoginListener listener)
	{		
		//Set up the dialog box attributes and display it
		login_listener = listener;
		// The listener hears that the query has started before the dialog appears; the result
		// arrives later through onDismiss.
		login_listener.onQueryStart(true);
		AppConfig conf = AppConfig.getInstance();
        fb_dialog = new FacebookLoginDialog(context, conf.getAppID(), https_url); 
        fb_dialog.setOnDismissListener(this);
        fb_dialog.show(); 
		return true;

	}

	public boolean facebook_login(LoginTask.LoginListener listener, String skey)
	{		
		//Set up the dialog box attributes and display it
		login_listener = listener;
		login_listener.onQueryStart(true);
		AppConfig conf = AppConfig.getInstance();
        fb_dialog = new FacebookLoginDialog(context, conf.getAppID(), https_url, skey);
        fb_dialog.setOnDismissListener(this);
        fb_dialog.show();  
		return true;

	}
	
	/**
	 * Returns false only if creating or starting LoginTask throws; the login result itself comes
	 * through the listener.
	 */
	public boolean foodie_login(String name, String pswd, LoginTask.LoginListener listener)
	{
		//The user has both username and password. Params are delivered
		//to foodie login task http request. Result from the request is then
		//processed with the callback provided by the parent activity
		
		try {
		    login_task = new LoginTask(context, name, pswd, listener);
		    login_task.execute();
		} catch (Exception e) {
		    return false;
		}
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
        // Only the current Facebook dialog's dismissal counts. No key is reported as -1, a key as
        // 200, and fb_dialog is cleared so a later dismissal is ignored.
        if ( dialog == fb_dialog ) {
            String skey = fb_dialog.session_key;
            if ( skey == null ) {
            	login_listener.onLoginComplete(-1, null);
            }
            else{
	            login_listener.onLoginComplete(200, skey);
            }
            fb_dialog = null;
        }
        
    }


}
