/*
 * Shows the forgot_username layout with one send button. Pressing it logs an event, takes this
 * screen off the stack and pushes the registration fragment built by RegisterFactory in its place.
 */
package konto.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.register.RegisterFactory;
import foodie.mock.foodie4mock.views.RoundedButton;

public class ForgotUsernameFragment extends Fragment {
    // Members
    private MasterFragmentActivity root;
    private View view;
    private RoundedButton send_button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity is cast, so this fragment must be hosted by a MasterFragmentActivity
        // or the cast fails.
        root = (MasterFragmentActivity) getActivity();

        view = inflater.inflate(R.layout.forgot_username, container, false);

        // The button id comes from a second generated R class, and the inflated layout must
        // contain a view with that id.
        send_button = (RoundedButton) view
                .findViewById(ee.lordalio.eprisma.R.id.send_button);
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.agent.logEvent("Login - Create new account");

                // Create register fragment
                RegisterFactory factory = new RegisterFactory();
                // This screen is popped before the register fragment is pushed under the tag
                // "register", so the register screen takes its place on the stack.
                root.popFragment(false);
                root.pushFragment(factory.createRegisterFragment(null), "register");

            }
        });

        return view;
    }
}
