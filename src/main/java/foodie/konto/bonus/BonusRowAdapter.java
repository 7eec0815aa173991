/*
 * Renders each bonus level as a table row with its percentage and purchase threshold, and
 * highlights the selected level. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package foodie.konto.bonus;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.BonusLevel;

import java.util.List;
import java.util.Locale;

public class BonusRowAdapter extends ArrayAdapter<BonusLevel>{

	private Activity activity;
	private List<BonusLevel> levels;
	private int resource;
	private String currency;
	private MasterFragmentActivity root;
	
	public BonusRowAdapter(Activity activity, int resource, List<BonusLevel> statuses) {
		super(activity,resource,statuses);
		this.activity = activity;
		// The activity must be a MasterFragmentActivity; its resources supply the row colors.
		this.root = (MasterFragmentActivity) activity;
		this.resource = resource;
		this.levels = statuses;
		this.currency = AppConfig.getInstance().getCurrency();
	}

	public class ViewHolder {
		public TextView level;
		public TextView purchases;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater inflater = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			// The row is inflated without a parent, so the layout params of the row's XML root are
			// not applied.
			v = inflater.inflate(resource, null);
			holder = new ViewHolder();
			
			holder.level = (TextView) v.findViewById(R.id.level);
			holder.purchases = (TextView) v.findViewById(R.id.purchases);
			
			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		Locale locale = AppConfig.getInstance().getLocale();
	
		BonusLevel bonus = levels.get(position);
		// Both branches set the background and both text colors, so a recycled row never keeps the
		// highlight of the level it showed before.
		if (bonus.selected) {
			v.setBackgroundColor(root.getResources().getColor(R.color.light_green));
			holder.level.setTextColor(root.getResources().getColor(R.color.white));
			holder.purchases.setTextColor(root.getResources().getColor(R.color.white));
		} else {
			v.setBackgroundColor(root.getResources().getColor(R.color.white));
			holder.level.setTextColor(root.getResources().getColor(R.color.black));
			holder.purchases.setTextColor(root.getResources().getColor(R.color.black));
		}
		
		// The percentage is shown with one decimal in the configured locale, e.g. 2.5 becomes 2.5%
		// or 2,5%; the purchases text is used as built.
		holder.level.setText(String.format(locale, "%.1f", bonus.percentage)+"%");
		holder.purchases.setText(bonus.purchases);

		return v;
	}

}
