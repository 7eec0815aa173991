/*
 * Full-screen onboarding fragment that inflates the choose_activity layout and keeps its progress
 * loader hidden. onCreate turns off the shared action bar through useActionbar and hides root's
 * action bar before any view exists.
 */
package foodie.core.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.BaseFoodieFragment;

public class ChooseActivityFragment extends BaseFoodieFragment {
	public String TAG = "choose_activity";
	private View loader, view = null;
	TextView ccTv,planTv,deliveryTv;
	EditText gpsEt;
	Button gpsBtn;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		useActionbar = false;
		this.setHasOptionsMenu(true);
		root.getActionBar().hide();

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
		view = inflater.inflate(R.layout.choose_activity, group, false);
	
		loader = view.findViewById(R.id.progressloader);
        // setBackgroundColor on the next line replaces the drawable set here, so the loader ends
        // up with only a transparent background.
        loader.setBackgroundDrawable(root.getResources().getDrawable(R.drawable.onboarding_bg_noscale));
        loader.setBackgroundColor(root.getResources().getColor(R.color.transparent));
		loader.setVisibility(View.GONE);
		return view;
	}

}
