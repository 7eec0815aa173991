/*
 * Hosts the profile pages in a swipeable pager with a tab strip, built once from the adapter that
 * ProfilePagerAdapterFactory returns. The inflated layout is cached in a field, so later
 * onCreateView calls return the same view without rebuilding the pager. The tab strip takes the
 * configured primary color and falls back to a color saved in preferences; updateTabColor repeats
 * this so the strip can be recolored after onCreateView has run.
 */
package foodie.mock.foodie4mock.profile;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;

public class ProfileFragment extends BaseFoodieFragment {

	private ProfilePagerAdapter adapter;
	private ViewPager pager;
	private PagerTabStrip pagerTab;
	private View layout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MasterFragmentActivity root = (MasterFragmentActivity) getActivity();

		// Logs the screen view to the activity's agent each time the fragment is created.
		root.agent.logScreen("Profile");
		root.agent.logTagScreen("Profile");
		useActionbar = false;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle savedInstanceState) {
		useActionbar = false;

		if (layout == null) {
			layout = inflater.inflate(R.layout.profile_page, group, false);

			ProfilePagerAdapterFactory factory = new ProfilePagerAdapterFactory();
			adapter = factory.createAdapter(getActivity());
			// The delivery page receives this reference, so it must be set before the pager asks
			// for pages.
			adapter.setProfileRef(this);

			pager = (ViewPager) layout.findViewById(R.id.profile_pager);

			pagerTab = (PagerTabStrip) layout
					.findViewById(R.id.pager_tab_strip);
			pagerTab.setDrawFullUnderline(true);

			int color = AppConfig.getInstance().getAppColor(
					AppConfig.PRIMARY_COLOR, 0, root);

			// A transparent configured color means no color is set; the saved preference string,
			// such as "#FF0000", is then parsed with Color.parseColor.
			if (color == Color.TRANSPARENT
					&& root.getAppPreferences().contains("primary_color")) {

				color = Color.parseColor(root.getAppPreferences().getString(
						"primary_color", "0"));

			}
			if (color != Color.TRANSPARENT)
				pagerTab.setBackgroundDrawable(new ColorDrawable(color));

			// With four pages the limit is three, so every page stays alive while swiping.
			pager.setOffscreenPageLimit(adapter.getCount() - 1);
			pager.setAdapter(adapter);
			pager.setCurrentItem(ProfilePagerAdapter.ACCOUNT);
		}
		MasterFragmentActivity activity = (MasterFragmentActivity) getActivity();
		activity.setTitle(R.string.profile);
		return layout;
	}

	public void updateTabColor() {
		int color = AppConfig.getInstance().getAppColor(
				AppConfig.PRIMARY_COLOR, 0, root);

		if (color == Color.TRANSPARENT
				&& root.getAppPreferences().contains("primary_color")) {

			color = Color.parseColor(root.getAppPreferences().getString(
					"primary_color", "0"));

		}
		if (color != Color.TRANSPARENT)
			pagerTab.setBackgroundDrawable(new ColorDrawable(color));
	}

}
