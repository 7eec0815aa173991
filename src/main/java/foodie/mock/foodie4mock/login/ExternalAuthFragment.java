/*
 * Runs a two-step external sign-in behind a progress dialog that cannot be cancelled. onCreate
 * reads the authorization code from the arguments and starts ExternalAuthTask. Its onAuthCallback
 * stores the refresh token and starts ExternalAuthApiLoginTask with the access token.
 * onLoginCallback then installs the session key, reloads the user and restarts the activity. The
 * fragment is the listener for both tasks, and the shared progress field created in onCreateView
 * is dismissed in the failure branches.
 */
package foodie.mock.foodie4mock.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.DataLoaderCallback;
import foodie.mock.foodie4mock.models.User;

public class ExternalAuthFragment extends BaseFoodieFragment implements
        ExternalAuthTask.ExternalAuthListener,
        ExternalAuthApiLoginTask.ExternalAuthApiLoginListener {
    private View view = null;
    String code = null;
    ProgressDialog progress;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments must carry "code"; if the fragment has no arguments, this line throws.
        code = getArguments().getString("code");
        executeOauth2Call();
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.external_auth, container, false);
        // The dialog cannot be cancelled. Only the failure branches of the callbacks dismiss it;
        // on success it stays up until the restart.
        progress = new ProgressDialog(root);
        progress.setTitle(R.string.loading);
        progress.setMessage(getResources().getText(R.string.logging_in));
        progress.setCancelable(false);
        progress.show();
		return view;
	}
    
    private void executeOauth2Call()
    {
        ExternalAuthTask task = new ExternalAuthTask(code, this);
        task.execute();
    }

    @Override
    public void onQueryStart(boolean start) {
        
    }

    @Override
    public void onAuthCallback(boolean status, String accessToken,
            String refreshToken) {
        // false covers both a missing token-endpoint response and a response lacking access_token
        // or id_token.
        if (status) {
            storeRefreshToken(refreshToken);
            executeApiCall(accessToken);
        } else {
            progress.dismiss();
            Toast.makeText(root, R.string.login_fail, Toast.LENGTH_LONG).show();
        }
    }
    
    private void storeRefreshToken(String refreshToken) {
        // commit writes synchronously, so the token is saved before the API login request starts.
        root.getAppPreferences().edit().putString("refreshToken", refreshToken).commit();
    }
    
    private void executeApiCall(String accessToken) {
        try {
            Bundle params = new Bundle();
            params.putString("access_token", accessToken);
            // If the constructor throws while building the JSON body, no request is sent and
            // onLoginCallback is never called.
            ExternalAuthApiLoginTask task = new ExternalAuthApiLoginTask(root, "/api/auth/login", params, this);
            task.execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoginCallback(int status, String session_key) {
        if (status == 200) {
            // Old user data is cleared before the new key is set, so refreshUserData loads the
            // account tied to the new session.
            root.clearUserData();
            root.setSessionKey(session_key);
            root.refreshUserData(new DataLoaderCallback() {
                @Override
                public void onReady(User user) {
                    root.syncNewUser(user);
                    // The server-side language overwrites the stored language preference only when
                    // the language-change feature is enabled.
                    if(AppConfig.getInstance().isFunctionEnabled(AppConfig.LANGUAGE_CHANGE)) {
                        root.getPreferences().edit().putString("language", user.getLanguage()).commit();
                    }
                    // The restart happens only after the user sync, and the progress dialog stays
                    // up through it.
                    root.restart();
                }
        
                @Override
                public void onNetworkFailed() {
                    progress.dismiss();
                    Toast.makeText(root, R.string.no_network_info, Toast.LENGTH_LONG).show();
                }
            });
            
        } else if (status == 401) {
            //error
            progress.dismiss();
            // 401 means the server rejected the access token, so the user sees the same failure
            // toast as a failed token exchange.
            Toast.makeText(root, R.string.login_fail, Toast.LENGTH_LONG).show();
        } else if (status == 0) {
            //something broke...
            progress.dismiss();
        } else if (status == -1){
            // Like status 0 above, -1 closes the dialog without showing a toast.
            progress.dismiss();
        }
        else
        {
            // Any other status, for example 500, gets the generic error toast.
            progress.dismiss();
            Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show();
        }
    }

}
