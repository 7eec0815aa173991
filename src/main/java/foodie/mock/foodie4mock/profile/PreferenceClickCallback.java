/*
 * Toggles one user preference on the server when its list row is tapped. onClick sends a
 * ProfileUpdateTask with this object as its listener, onQueryStart shows the row's spinner, and
 * onComplete flips the local selection only after a 200 reply. The indicator and loader are taken
 * from the clicked row in onClick, so both callbacks depend on onClick having run first.
 */
package foodie.mock.foodie4mock.profile;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.UserPreference;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceClickCallback implements View.OnClickListener, ProfileUpdateTask.ProfileUpdateListener {
	UserPreference preference;
	private ImageView indicator = null;
	private ProgressBar loader = null;
	private MasterFragmentActivity activity = null;

	public PreferenceClickCallback(MasterFragmentActivity activity, UserPreference preference) {
		this.preference = preference;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		JSONObject profile = new JSONObject();
		JSONObject preferences = new JSONObject();
		JSONObject value = new JSONObject();

		try {
			// The value sent is the opposite of the current state; for example, a selected
			// preference sends "0" to clear it.
			value.put("value", this.preference.isSelected() ? "0" : "1");

			if(this.preference.isSelected()) {
				this.activity.agent.logEvent("Profile - Pref added name - ", this.preference.getName());
			} else {
				this.activity.agent.logEvent("Profile - Pref removed name - ", this.preference.getName());
			}

			// The resulting body is {"preferences": {<name>: {"value": "0" or "1"}}}.
			preferences.put(this.preference.getName(), value);
			profile.put("preferences", preferences);
		} catch (JSONException e) { 
			Log.e("profile", "parsing error"); 
			Log.e("profile", Log.getStackTraceString(e)); 
		}

		indicator = (ImageView) v.findViewById(R.id.indicator_icon);		
		loader = (ProgressBar) v.findViewById(R.id.progressloader);

		// A visible spinner means a request is already running, so further taps are ignored until
		// it completes.
		if(loader.getVisibility()!=ProgressBar.VISIBLE) {
			try {
				ProfileUpdateTask task = new ProfileUpdateTask(activity, profile, this);
				task.execute();
			} catch(Exception e) {
				Log.e("profile", "parsing error");
				Log.e("profile", Log.getStackTraceString(e));
			}
		}	
	}
	public void onQueryStart(boolean start) {
		loader.setVisibility(ProgressBar.VISIBLE);
		indicator.setVisibility(ImageView.INVISIBLE);
	}
	public void onComplete(int status, JSONObject message) {
		loader.setVisibility(ProgressBar.GONE);

		if(status==200) 
		{
			// Local state changes only here, so a failed request leaves the preference as it was.
			this.preference.toggleSelected();
			indicator.setVisibility( this.preference.isSelected() ? ImageView.VISIBLE : ImageView.INVISIBLE );
		} else {
			Toast.makeText(this.activity, R.string.error_update_profile, Toast.LENGTH_LONG).show();
		}
	}
}
