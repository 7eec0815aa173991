/*
 * Connects the surname, display-name and loyalty-card fields of the account form to the user model
 * and to the outgoing profile JSON by overriding hooks of the parent fragment. setDisplayName must
 * run before setNames and putNames, because they use the surname and displayName views it looks
 * up.
 */
package konto.profile;

import android.widget.EditText;

import fi.foodie.Foodie.R;

import org.json.JSONException;

public class ProfileAccountFragment extends foodie.mock.foodie4mock.profile.ProfileAccountFragment {
	
	@Override
	protected void setDisplayName() {
		surname = (EditText)view.findViewById(R.id.surname);		
		displayName = (EditText)view.findViewById(R.id.display_name);
	}
	
	@Override
	protected void setNames() {
		name.setText(user.getFirstName());
		surname.setText(user.getLastName());
		displayName.setText(user.getDisplay_name());
	}
	
	@Override
	protected void putNames() throws JSONException  {
		// Trimmed so that leading or trailing spaces are not stored in the profile.
		new_surname = surname.getText().toString().trim();
		new_display_name = displayName.getText().toString().trim();
		profile.put("display_name", new_display_name);
		profile.put("last_name", new_surname);
		// new_name is not set here; whatever value it holds is written next to the trimmed last
		// and display names.
		profile.put("first_name", new_name);
	}
	
	@Override
	protected void putWeeklyNewsletter() throws JSONException {
		profile.put("accepts_weekly_newsletter", receivebonusletter);
	}

	@Override
	protected void setLoyaltyNumber() {
		// This view id comes from a different R class than the other fields of this form.
		EditText loyaltyField = (EditText)view.findViewById(ee.lordalio.eprisma.R.id.loyalty_number);
		loyaltyField.setText(user.getLoyaltyCard());
	}
	
}
