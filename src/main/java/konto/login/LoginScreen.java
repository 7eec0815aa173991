/*
 * Adapts the inherited login screen: the username field gets the ssn hint, the forgot-username
 * link is hidden, and a password recovery link opens ForgotPasswordFragment. onAcceptTerms runs
 * onUserAgreeingTos, which shows a terms checkbox and a dimmer over the login button and keeps
 * login unclickable until the box is checked. Checking it also clears loginFlag and records
 * acceptance on the activity. updateGdprChanges sends a profile with eula_accepted set to true
 * through ProfileUpdateTask and, on status 200, copies that flag onto the current user.
 */
package konto.login;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.profile.ProfileUpdateTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreen extends foodie.mock.foodie4mock.login.LoginScreen {

    TextView password_recovery;
    /**
     * These views are looked up only in onUserAgreeingTos, so they stay null until it runs.
     */
    ViewGroup tos_layout;
    CheckBox tosCheckbox;
    TextView tosLink;
    View loginButtonDimmer;

    @Override
    protected void replaceUsernameHint() {
        forgotUsername.setVisibility(View.GONE);
        usernameEditText.setHint(R.string.ssn);
    }

    @Override
    protected void addPasswordRecoveryLink() {
        password_recovery = (TextView) view.findViewById(ee.lordalio.eprisma.R.id.restore_password);
        // OR-ing in the underline flag keeps the existing paint flags and underlines the text like
        // a link.
        password_recovery.setPaintFlags(password_recovery.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        password_recovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.pushFragment(new ForgotPasswordFragment(), "forgot_password");
            }
        });
    }

    @Override
    protected void onUserAgreeingTos() {
        tos_layout = (ViewGroup) view.findViewById(ee.lordalio.eprisma.R.id.tos_layout);
        tosCheckbox = (CheckBox) view.findViewById(ee.lordalio.eprisma.R.id.tos_checkbox);
        tosLink = (TextView) view.findViewById(ee.lordalio.eprisma.R.id.tos_link);
        loginButtonDimmer = view.findViewById(ee.lordalio.eprisma.R.id.btn_login_dimmer);
        // Login stays unclickable, with the dimmer shown over it, until the checkbox is checked.
        login.setClickable(false);
        tos_layout.setVisibility(View.VISIBLE);
        loginButtonDimmer.setVisibility(View.VISIBLE);
        // Unchecking dims and disables login again, but loginFlag and iskontoTermsAccepted keep
        // the values an earlier check gave them.
        tosCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    loginButtonDimmer.setVisibility(View.GONE);
                    login.setClickable(true);
                    loginFlag = false;
                    root.iskontoTermsAccepted = true;

                } else {
                    loginButtonDimmer.setVisibility(View.VISIBLE);
                    login.setClickable(false);

                }
            }
        });
        tosLink.setPaintFlags(tosLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tosLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms URL from AppConfig in any app that handles ACTION_VIEW;
                // startActivity throws ActivityNotFoundException if no such app exists.
                Intent inst = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(AppConfig.getInstance().getTermsForProcessingPersonalData()));
                startActivity(inst);
            }
        });
    }

    @Override
    protected void updateGdprChanges() {
        // This is final so the success callback can read back the same object that was sent.
        final JSONObject profile = new JSONObject();
        try {
            profile.put("eula_accepted", true);
        } catch (JSONException e) {
            Log.e("profile", Log.getStackTraceString(e));
        }
        try {
            ProfileUpdateTask task = new ProfileUpdateTask(root, profile,
                    new ProfileUpdateTask.ProfileUpdateListener() {

                        @Override
                        public void onQueryStart(boolean start) {

                        }

                        @Override
                        public void onComplete(int status, JSONObject message) {
                            if (status == 200) {
                                try {
                                    // The value is read from the sent profile, not from the
                                    // server's message, so the user is always set to true here.
                                    root.getCurrentUser().setEulaAccepted(profile.getBoolean("eula_accepted"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Any status other than 200 shows the update error toast and
                                // leaves the user's flag unchanged.
                                Toast.makeText(root, root.getText(ee.lordalio.eprisma.R.string.error_update_profile), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            task.execute();
        } catch (Exception e1) {
            // Failing to create or start the task shows the same toast as a rejected update.
            Toast.makeText(root,
                    root.getText(ee.lordalio.eprisma.R.string.error_update_profile), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAcceptTerms(Boolean acceptTerms) {
        // The acceptTerms value is ignored; every call reruns the checkbox setup.
        onUserAgreeingTos();
    }
}
