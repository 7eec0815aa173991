/*
 * First onboarding screen. It hides the action bar, locks the drawer and offers two ways on: a
 * "Log in" link and a get-started button. The link opens the build's customized login fragment
 * when one resolves, and otherwise the default LoginScreen; the button pushes
 * StoreSelectionFragment. onResume and onPause switch root's noActionBar and onBoarding flags so
 * that they hold only while this screen is visible.
 */
package foodie.core.onboarding;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.login.LoginScreen;

public class OnBoardingWelcomeFragment extends BaseFoodieFragment {
	View view;
	public static String TAG = "onboarding_welcome";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useActionbar = false;
		this.setHasOptionsMenu(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature only works before the dialog's content is set, which is why it runs right
		// after the dialog is created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
		root.getActionBar().hide();
		root.lockDrawer(true);
		view = inflater.inflate(R.layout.onboarding_welcome, group, false);
		TextView login = (TextView) view.findViewById(R.id.already_registered);
		String log = " Log in";
		// The suffix is appended to the layout's text, and only the suffix is colored. If the text
		// were "Already registered?", indexOf gives 19 and the span runs from 19 to 26. indexOf
		// finds the first match, so layout text that already contained " Log in" would move the
		// span start.
		String loginText = login.getText().toString() + log;
		Spannable spannable = new SpannableString(loginText);
		spannable.setSpan(new ForegroundColorSpan(root.getResources().getColor(R.color.call_to_action)), loginText.indexOf(log),
				loginText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		login.setText(spannable, TextView.BufferType.SPANNABLE);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getClassFragment already falls back to the default namespace. A new LoginScreen
				// is built here only when both reflective lookups fail.
				Fragment fragment = AppConfig.getClassFragment("login.LoginScreen");
				if (fragment == null)
					fragment = new LoginScreen();
				root.pushFragment(fragment, LoginScreen.TAG);
			}
		});
		Button btn = (Button) (view.findViewById(R.id.getstarted));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreSelectionFragment fragment = new StoreSelectionFragment();
				root.pushFragment(fragment, StoreSelectionFragment.TAG);
			}
		});

		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		root.noActionBar = false;
		root.onBoarding = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		root.noActionBar = true;
		root.onBoarding = true;
	}
}
