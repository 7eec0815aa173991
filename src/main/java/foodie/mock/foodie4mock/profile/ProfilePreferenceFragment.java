/*
 * Shows the current user's preferred and avoided items as two vertical lists of rows built with
 * PreferenceListAdapter. The lists are filled at once if the user's profile is already updated
 * from the server. Otherwise they are filled when the activity's data loader reports the profile
 * ready, and the loader view is hidden at that point. Each row opens a PreferenceClickCallback for
 * its preference when tapped.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Fragment;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.DataLoaderCallback;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.PreferenceType;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.models.UserPreference;

import java.util.List;

public class ProfilePreferenceFragment extends Fragment implements ImageLoader.ImageLoaderListener {
	protected User user;
	protected MasterFragmentActivity root;
	protected View view;
	protected View loader;
	protected LinearLayout prefer_list;
	protected LinearLayout avoid_list;
	protected ImageLoader imageLoader;
	protected PreferenceListAdapter prefer_adapter;
	protected PreferenceListAdapter avoid_adapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = (MasterFragmentActivity)getActivity();
		
		initImageLoader();
	}

	/**
	 * Sets up the row image loader with a 120 by 120 light grey placeholder, a fade-in animation
	 * and a fallback image, backed by the activity's image memory cache.
	 */
	protected void initImageLoader() {
		ShapeDrawable loader = new ShapeDrawable();

		loader.setIntrinsicHeight(120);
		loader.setIntrinsicWidth(120);

		loader.getPaint().setColor(root.getResources().getColor(R.color.light_gray));
		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
		imageLoader.setLoaderDrawable(loader);

		imageLoader.setAnimationResource(R.anim.fadein);
		imageLoader.setNoImageResource(R.drawable.entry_no_image);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.profile_preferences, group, false);

		prefer_list = (LinearLayout) view.findViewById(R.id.prefer_list);
		avoid_list = (LinearLayout) view.findViewById(R.id.avoid_list);
		loader = view.findViewById(R.id.progressloader);

		root = (MasterFragmentActivity)getActivity();
		user = root.getCurrentUser();
		
		// user is read from the activity on every onCreateView call; a profile not yet updated
		// from the server leaves the loader visible until onProfileReady fires.
		if(user.isServerUpdated()) {
			updateView();
			loader.setVisibility(View.GONE);

		} else {
			// fill the lists once the profile has been loaded
			root.getDataLoader().addListener(new DataLoaderCallback() {
				@Override
				public void onProfileReady(User mUser) {
					updateView();
					loader.setVisibility(View.GONE);
				}
			});
		}
		return view;
	}

	public void updateView() {
		updatePrefers();
		updateAvoids();
	}

	protected void updatePrefers() {
		List<UserPreference> prefers = user.getPreferences(PreferenceType.PREFER);
		
    	// The adapter only builds the rows. They are added straight into a LinearLayout, so every
    	// preference gets its own view and none are recycled.
    	prefer_adapter = new PreferenceListAdapter(root, R.layout.preference_row, prefers);
    	prefer_adapter.setImageLoader(imageLoader);
    	
    	int len = prefers.size();
    	for (int i=0; i<len; i++) {
    		// Rows are appended to whatever prefer_list already holds.
    		View view = prefer_adapter.getView(i, null, null);
    		prefer_list.addView(view);
    		view.setOnClickListener(new PreferenceClickCallback(root, prefers.get(i)));
    	}
	}



	/**
	 * Works like updatePrefers, for the AVOID preferences and avoid_list.
	 */
	protected void updateAvoids() {
		List<UserPreference> avoids = user.getPreferences(PreferenceType.AVOID);

    	avoid_adapter = new PreferenceListAdapter(root, R.layout.preference_row, avoids);
    	avoid_adapter.setImageLoader(imageLoader);
    	
    	int len = avoids.size();
    	for (int i=0; i<len; i++) {
    		View view = avoid_adapter.getView(i, null, null);
    		avoid_list.addView(view);
    		view.setOnClickListener(new PreferenceClickCallback(root, avoids.get(i)));
    	}
	}

	@Override
	public void clean() {
		// Releases the image loader's resources if it was created.
		if (imageLoader != null)
			imageLoader.clean();
	}
}
