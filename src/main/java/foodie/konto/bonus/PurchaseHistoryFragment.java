/*
 * Shows the purchase history for one of the last six months, chosen in a spinner: the bonus level,
 * the purchase total, the earned bonus and an expandable receipt list. onCreateView builds the
 * view once and fills the spinner. Each selection starts a PurchaseHistoryTask for that month's
 * first-to-last-day range, with this fragment as listener. onQueryStart swaps the summary values
 * for loaders. onPurchaseFinish restores them and then shows an error, a no-results message or the
 * receipts.
 */
package foodie.konto.bonus;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.BonusReceipt;
import foodie.mock.foodie4mock.models.PurchaseSummary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PurchaseHistoryFragment extends Fragment implements PurchaseListener, AdapterView.OnItemSelectedListener{
    
    MasterFragmentActivity root;
    View view;
    ExpandableListView listView;
    TextView bonuspurch;
    TextView bonuspurchsub;
    TextView bonuslvl;
    TextView bonusamount;
    TextView loaderText;
    String currency;
    View progressLoader;
    View prog1;
    View prog2;
    View prog3;
    PurchaseHistoryTask purchaseTask;
	AppConfig config;
	PurchaseRowAdapter adapter;
	Spinner sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = (MasterFragmentActivity)getActivity();
        config =  AppConfig.getInstance();
        currency = config.getCurrency();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built only once; later calls return the cached view without refilling the
		// spinner.
		if (view==null) {
			view = inflater.inflate(R.layout.bonus_history, container, false);
         
	        bonuslvl = (TextView)view.findViewById(R.id.bonus_level);
	        bonuspurch = (TextView)view.findViewById(R.id.bonus_purchases);
	        bonuspurchsub = (TextView)view.findViewById(R.id.bonus_purchases_subtext);
	        bonusamount = (TextView)view.findViewById(R.id.bonus_amount);
	        progressLoader = view.findViewById(R.id.progressloaderbar);
	        prog1 = view.findViewById(R.id.bonus_level_loader);
	        prog2 = view.findViewById(R.id.bonus_purchases_loader);
	        prog3 = view.findViewById(R.id.bonus_amount_loader);
	        loaderText = (TextView)view.findViewById(R.id.loadertext);
	        sp = (Spinner)view.findViewById(R.id.month_spinner);
            // This is the same widget as sp. Its selection listener starts every history request,
            // including the first one, which comes from the spinner's initial selection.
            Spinner spinner = (Spinner)view.findViewById(R.id.month_spinner);
            spinner.setOnItemSelectedListener(this);
	        listView = (ExpandableListView) view.findViewById(R.id.purchase_list);
	        // The drawer header layout is reused, with its padding removed, as a purchases label
	        // above the receipts; as a list header it needs AbsListView.LayoutParams.
	        View header = inflater.inflate(R.layout.drawer_header, container, false);
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			TextView hTv = (TextView)header.findViewById(R.id.headertv);
			hTv.setPadding(0,0,0,0);
			hTv.setText(R.string.purchases);
			header.setBackgroundColor(getResources().getColor(R.color.light));
			listView.addHeaderView(header);
	        
			// Set months in spinner
	        Calendar c = Calendar.getInstance();
			List<String> months = new ArrayList<String>();
			// Names are indexed by Calendar.MONTH, so the array must list the months from January,
			// with December last.
			String[] monthNames = getResources().getStringArray(R.array.months);
			int counter = 0;
		    for(int i = 0; i < 6; i++){
		    	String month = monthNames[c.get(Calendar.MONTH)];
			    // roll() keeps the year, so count the wraps back past December
			    if (i > 0 && month == monthNames[monthNames.length-1])
			    	counter++;
			    // Starting in February 2020 the entries are Feb 2020, Jan 2020, Dec 2019, Nov
			    // 2019, Oct 2019 and Sep 2019, because the December step raises counter to one.
			    String date = month+" "+(c.get(Calendar.YEAR)-counter);
			    months.add(date);
			    c.roll(Calendar.MONTH, false);
			}
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(root, R.layout.spinner_item, months);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);
		}
		return view;
	}

	@Override
	public void onQueryStart(boolean start) {
		toggleLoaders(true);
	}
	
	/**
	 * On, shows the progress bar, the loading text and three placeholders, and hides the list and
	 * the three summary values; off reverses each of these.
	 */
	private void toggleLoaders(boolean on) {
		if (on) {
			progressLoader.setVisibility(View.VISIBLE);
			loaderText.setText(R.string.loading_purchase_history);
			loaderText.setVisibility(View.VISIBLE);
			prog1.setVisibility(View.VISIBLE);
			prog2.setVisibility(View.VISIBLE);
			prog3.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			bonuslvl.setVisibility(View.GONE);
			bonuspurch.setVisibility(View.GONE);
			bonusamount.setVisibility(View.GONE);
			
		}
		else {
			progressLoader.setVisibility(View.GONE);
			loaderText.setVisibility(View.GONE);
			prog1.setVisibility(View.GONE);
			prog2.setVisibility(View.GONE);
			prog3.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			bonuslvl.setVisibility(View.VISIBLE);
			bonuspurch.setVisibility(View.VISIBLE);
			bonusamount.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPurchaseFinish(boolean success, PurchaseSummary purchaseSummary, List<BonusReceipt> receiptList) {
		// The loaders go off first; showError and showNoItems then re-show the message text that
		// this call hides.
		toggleLoaders(false);
		if (!success) {
			showError();
		} else {
			Locale locale = AppConfig.getInstance().getLocale();
			TextView bonusamountTitle = (TextView)view.findViewById(R.id.bonus_amount_title);
			bonuslvl.setText(String.format(locale, "%.1f", purchaseSummary.getBonus_level())+"%");
			bonuspurch.setText(String.format(locale, "%.2f", purchaseSummary.getAmount())+currency);
			// An ArrayAdapter's item ids equal positions, so id 0 is the current month; its bonus
			// amount and title are hidden and shown only for past months.
			if (sp.getSelectedItemId()!=0) {
				bonusamount.setText(String.format(locale, "%.2f", purchaseSummary.getBonus())+currency);
				bonusamountTitle.setVisibility(View.VISIBLE);
				bonusamount.setVisibility(View.VISIBLE);
			} else {
				bonusamount.setText(String.format(locale, "0,00"+currency));
				bonusamountTitle.setVisibility(View.GONE);
				bonusamount.setVisibility(View.GONE);
			}
			// An empty receipt list shows the no-results text instead of setting an adapter.
			if (receiptList.size() == 0) {
				showNoItems();
			} else {
				adapter = new PurchaseRowAdapter(root, receiptList);
				listView.setAdapter(adapter);
			}
		}
	}
	
	private void showNoItems() {
		loaderText.setText(R.string.no_results);
		loaderText.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	
	
	private void showError() {
		loaderText.setText(R.string.error_perform_action);
		loaderText.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * Counts back position months from today, e.g. 15 March 2020 with position 1 gives from
	 * 2020-02-01 and to 2020-02-29.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		Locale locale = AppConfig.getInstance().getLocale();
		Calendar c = Calendar.getInstance(locale);
		for (int i=0; i<position; i++) {
			c.add(Calendar.MONTH, -1);
		}
		 Date from = c.getTime();
		 from.setDate(1);
		 c.add(Calendar.MONTH, 1);
		 Date to = c.getTime();
		 // Date.setDate(0) moves to the last day of the previous month, which is why c was first
		 // moved one month forward.
		 to.setDate(0);
		 
		 String fDate = new SimpleDateFormat("yyyy-MM-dd", locale).format(from);
		 String tDate = new SimpleDateFormat("yyyy-MM-dd", locale).format(to);
		 
		 Bundle params = new Bundle();
		 params.putString("from", fDate);
		 params.putString("to", tDate);

		 try {
			 // Each selection starts a new request; if the constructor throws, the error is only
			 // printed.
			 purchaseTask = new PurchaseHistoryTask(root, "/api/user/combined_purchase_info", params, this);
			 purchaseTask.execute();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
			 
		// For the current month the subheading reads purchases up to yesterday, unless c's day is
		// the first. That day is today's, unless a shorter month clamped it during the month
		// shifts.
		if (c.get(Calendar.DAY_OF_MONTH)!=1 && sp.getSelectedItemId()==0) {
        	SimpleDateFormat date = formatDate(1);
        	Calendar cal = Calendar.getInstance();
        	cal.add(Calendar.DAY_OF_MONTH, -1);
        	String purchupto = getResources().getString(R.string.purchases_of_up_to);
			bonuspurchsub.setText(purchupto+" "+date.format(cal.getTime()));
        } else {
        	bonuspurchsub.setText(R.string.purchases);
        }
	 }
	
	/**
	 * Index 1 gives day.month.two-digit-year, 2 gives the US-locale day.month.year, and any other
	 * index returns null.
	 */
	protected SimpleDateFormat formatDate(int index) {
		
		if (index==1) return new SimpleDateFormat("dd.MM.yy");
		else if (index==2) return new SimpleDateFormat("dd.M.yyyy", Locale.US);
		else return null;
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}




}
