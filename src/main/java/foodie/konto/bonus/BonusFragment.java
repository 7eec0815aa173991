/*
 * Shows the user's loyalty bonus summary: purchases so far, the amount still needed for the next
 * level, the current percentage, the point balance, any expiring points, and a ten-row level table
 * with the current level highlighted. onCreateView builds the view once and starts a
 * LoyaltyInfoTask with this fragment as listener. onQueryStart swaps the header cells for loading
 * placeholders. onLoyaltyFinish restores them and then shows either an error or the filled fields
 * and level table.
 */
package foodie.konto.bonus;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.BonusLevel;
import foodie.mock.foodie4mock.models.LoyaltyInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BonusFragment extends Fragment implements LoyaltyListener{

	private ListView listView;
	private MasterFragmentActivity root;
	private BonusRowAdapter adapter;
	protected List<BonusLevel> levels;
	/**
	 * Root view, inflated once; while it is non-null, later onCreateView calls return it and start
	 * no new request.
	 */
	private View view;
	private LoyaltyInfoTask task;
	private TextView loaderText;
	private View progressLoader;
	private String currency;
	private View bonusheader;
	private View headerTopLeft;
	private View headerTopRight;
	private View headerBottomLeft;
	private View headerBottomRight;
	private View loader1;
	private View loader2;
	private View loader3;
	private View loader4;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MasterFragmentActivity, or this cast fails; it is also passed to the
		// task and the row adapter.
		root = (MasterFragmentActivity)getActivity();
		currency = AppConfig.getInstance().getCurrency();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view==null) {
			view = inflater.inflate(R.layout.bonus_overview, container, false);
			listView = (ListView)view.findViewById(R.id.bonuslist);
						
			View header = inflater.inflate(R.layout.bonus_overview_labels, container, false);
			// ListView headers need AbsListView.LayoutParams; inflating against the container
			// would give them the container's params type.
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			listView.addHeaderView(header);
			bonusheader = view.findViewById(R.id.bonusheader);
			listView.setClickable(false);
			loaderText = (TextView)view.findViewById(R.id.loadertext);
			progressLoader = view.findViewById(R.id.progressloaderbar);
			headerTopLeft = view.findViewById(R.id.ll1);
			headerTopRight = view.findViewById(R.id.ll2);
			headerBottomLeft = view.findViewById(R.id.ll3);
			headerBottomRight = view.findViewById(R.id.ll4);
			loader1 = view.findViewById(R.id.loader1);
			loader2 = view.findViewById(R.id.loader2);
			loader3 = view.findViewById(R.id.loader3);
			loader4 = view.findViewById(R.id.loader4);

			try {
				// The request carries no parameters. The constructor may throw, in which case the
				// error is only printed and nothing is loaded.
				task = new LoyaltyInfoTask(root, "/api/user/loyalty_info", new Bundle(), this);
				task.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
	}


	@Override
	public void onQueryStart(boolean start) {
		toggleLoaders(true);
	}


	@Override
	public void onLoyaltyFinish(boolean success, LoyaltyInfo loyaltyInfo) {
		// The loaders go off before the success check, so showError must run afterwards to re-show
		// the message text that this call hides.
		toggleLoaders(false);
		if (!success) {
			showError();
		} else {
			Locale locale = AppConfig.getInstance().getLocale();
			TextView bonusBuyings = (TextView)view.findViewById(R.id.field1);
			TextView needsToBuy = (TextView)view.findViewById(R.id.field2);
			TextView curBonusLevel = (TextView)view.findViewById(R.id.field3);
			TextView pointBalance = (TextView)view.findViewById(R.id.field4);
	        
			TextView bonuspurchhead = (TextView)view.findViewById(R.id.bonus_purchases_heading);
	        Calendar c = Calendar.getInstance();
	        // On the first of the month the heading is the plain purchases label; otherwise it
	        // reads purchases up to yesterday, e.g. 14.03.20 on 15 March 2020.
	        if (c.get(Calendar.DAY_OF_MONTH)==1) {
	        	bonuspurchhead.setText(R.string.purchases);
	        } else {
	        
	        	SimpleDateFormat date = formatDate(1);
	        	Calendar cal = Calendar.getInstance();
	        	cal.add(Calendar.DAY_OF_MONTH, -1);
	        	String purchupto = getResources().getString(R.string.purchases_of_up_to);
				bonuspurchhead.setText(purchupto+" "+date.format(cal.getTime()));
	        }
			// Amounts use two decimals with the configured locale's separator plus the currency
			// suffix, e.g. 12.5 becomes 12.50 or 12,50.
			bonusBuyings.setText(String.format(locale, "%.2f", loyaltyInfo.getBonusBuyings()) + currency);
			needsToBuy.setText(String.format(locale, "%.2f", loyaltyInfo.getNext_level_to_go()) + currency);
			if (loyaltyInfo.getNext_level_to_go()<0) {
				needsToBuy.setText("-");
			}
			curBonusLevel.setText(String.format(locale, "%.1f", loyaltyInfo.getCurBonusLevel())+ "%");
			pointBalance.setText(String.format(locale, "%.2f", loyaltyInfo.getPointBalance()) + currency);

			
			// The expiring-points block is only made visible when the amount is positive;
			// otherwise it keeps its layout visibility.
			if (loyaltyInfo.getExpiration_amount()>0) {
				view.findViewById(R.id.exp_layout).setVisibility(View.VISIBLE);
				TextView tv5 = (TextView)view.findViewById(R.id.expiring_amount); 
				TextView tv6 = (TextView)view.findViewById(R.id.expiring_date);
				tv5.setText(String.format(locale, "%.2f", loyaltyInfo.getExpiration_amount())+currency+" ");
				
				// The expiry date is shown with a padded day and an unpadded month, e.g.
				// 05.3.2021.
				Date d = Util.parse_time(loyaltyInfo.getExpiration_date());
				SimpleDateFormat dateFormat = formatDate(2);
				tv6.setText(" "+ dateFormat.format(d));
			}
			generateLevels(loyaltyInfo.getCurBonusLevel());
			adapter = new BonusRowAdapter(root, R.layout.bonus_overview_row, levels);
			listView.setAdapter(adapter);
		}	
	}
	
	/**
	 * Index 1 gives day.month.two-digit-year in the default locale, 2 gives the US-locale expiry
	 * format, and any other index returns null.
	 */
	protected SimpleDateFormat formatDate(int index) {
		
		if (index==1) return new SimpleDateFormat("dd.MM.yy");
		else if (index==2) return new SimpleDateFormat("dd.M.yyyy", Locale.US);
		else return null;
	}


	/**
	 * Builds ten levels from 0.5% to 5.0%, each with a threshold of 50 per step, e.g. i=4 gives
	 * 2.0% at 200 plus currency. A row is selected only on exact equality, so 2.0 highlights the
	 * fourth row and 2.3 highlights none.
	 */
	protected void generateLevels(double currentLevel) {
		levels = new ArrayList<BonusLevel>();
		BonusLevel level;
		for (int i=1; i<11; i++) {
			level = new BonusLevel();
			level.percentage = i*0.5;
			level.purchases = (i*50)+AppConfig.getInstance().getCurrency();
			if (i*0.5==currentLevel) 
				level.selected=true;
			else
				level.selected=false;
			levels.add(level);
		}
	}
	
	/**
	 * On, shows the progress bar, the loading text and four placeholders, and hides the list and
	 * the four header cells; off reverses each of these.
	 */
	private void toggleLoaders(Boolean on) {
		if (on) {
			progressLoader.setVisibility(View.VISIBLE);
			loaderText.setText(R.string.loading_bonus_info);
			loaderText.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			loader1.setVisibility(View.VISIBLE);
			loader2.setVisibility(View.VISIBLE);
			loader3.setVisibility(View.VISIBLE);
			loader4.setVisibility(View.VISIBLE);
			headerTopLeft.setVisibility(View.GONE);
			headerTopRight.setVisibility(View.GONE);
			headerBottomLeft.setVisibility(View.GONE);
			headerBottomRight.setVisibility(View.GONE);
			
		}
		else {
			progressLoader.setVisibility(View.GONE);
			loaderText.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			loader1.setVisibility(View.GONE);
			loader2.setVisibility(View.GONE);
			loader3.setVisibility(View.GONE);
			loader4.setVisibility(View.GONE);
			headerTopLeft.setVisibility(View.VISIBLE);
			headerTopRight.setVisibility(View.VISIBLE);
			headerBottomLeft.setVisibility(View.VISIBLE);
			headerBottomRight.setVisibility(View.VISIBLE);
			
		}
		
		
	}
	
	private void showError() {
		loaderText.setText(R.string.error_perform_action);
		loaderText.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
}
