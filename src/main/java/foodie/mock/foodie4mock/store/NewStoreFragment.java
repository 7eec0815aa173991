package foodie.mock.foodie4mock.store;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import java.util.ArrayList;

/**
 * The store card in its new layout: the same card, loaded the same way from the "guid" argument,
 * whose info tab is a list of groups (opening times, address, contact info) that open one by one.
 */
public class NewStoreFragment extends StoreFragment {

	@Override
	public void generateInfoContent() {
		LayoutInflater inflater = root.getLayoutInflater();
		// Inflated into the tab content, like the info layout of the plain card, so that
		// generateTab1 finds R.id.store_info there.
		View layout = inflater.inflate(R.layout.store_info_basic_details, tabHost.getTabContentView(), true);
		ExpandableListView listView = (ExpandableListView) layout.findViewById(R.id.info_listview);

		infoGroupList = new ArrayList<String>();
		infoGroupList.add("openingTime");
		infoGroupList.add("address");
		infoGroupList.add("contactInfo");

		listView.setAdapter(new StoreInfoExpandableAdapter(root, inflater, this, listView));
	}

	/**
	 * Opening times of today, tomorrow and the day after, one row each.
	 */
	@Override
	public View showTiming() {
		LayoutInflater inflater = root.getLayoutInflater();
		LinearLayout timing = new LinearLayout(root);
		timing.setOrientation(LinearLayout.VERTICAL);
		int[] titles = { R.string.time_today, R.string.time_tomorrow, R.string.time_day_after_tomorrow };

		for (int i = 0; i < titles.length; i++) {
			View v = inflater.inflate(R.layout.opening_time_row, timing, false);
			((TextView) v.findViewById(R.id.title)).setText(titles[i]);
			try {
				((TextView) v.findViewById(R.id.opening_time)).setText(store.getDisplayableOpeningTime(i, root));
			} catch (Exception e) {
				// A day without opening times keeps an empty time.
			}
			timing.addView(v);
		}
		return timing;
	}

	@Override
	public View showLocation() {
		View v = root.getLayoutInflater().inflate(R.layout.store_info_location_map, null, false);
		((TextView) v.findViewById(R.id.store_address)).setText(store.getAddress());
		setupNavigateButton(v.findViewById(R.id.navigate_btn));
		return v;
	}

	/**
	 * The store's phone number; tapping the row opens the dialer with it.
	 */
	@Override
	public View showPhoneNumbers() {
		View v = root.getLayoutInflater().inflate(R.layout.store_info_phone_row, null, false);
		((TextView) v.findViewById(R.id.phone_number)).setText(store.getPhone());

		final String uri = "tel:" + store.getPhone();
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				root.agent.logEvent("Shop call button pressed");
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		});
		return v;
	}
}
