/*
 * Feeds an expandable list in which each group row is one receipt and its child rows are that
 * receipt's items. A group row shows the store, amount, double bonus marker and date; a child row
 * shows the item name and price. The currency suffix and the locale for numbers and dates are read
 * once from the app configuration at construction. Rows are inflated only when the list supplies
 * no reusable view, then filled in place. Ids are plain positions, and hasStableIds returns false.
 */
package foodie.konto.bonus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.BonusReceipt;
import foodie.mock.foodie4mock.models.ReceiptItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PurchaseRowAdapter extends BaseExpandableListAdapter {

	private List<BonusReceipt> receiptList;
	private MasterFragmentActivity root;
	String currency;
	
	Locale locale;
	
	public PurchaseRowAdapter(MasterFragmentActivity root, List<BonusReceipt> receiptList) {
		this.root = root;
		this.receiptList = receiptList;
		currency = AppConfig.getInstance().getCurrency();
		locale =AppConfig.getInstance().getLocale();
	}

	/**
	 * Swaps the backing list without notifying observers, so the list view redraws only after
	 * notifyDataSetChanged is called on this adapter.
	 */
	public void updateList(@SuppressWarnings("hiding") ArrayList<BonusReceipt> receiptList) {
		this.receiptList = receiptList;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return receiptList.get(groupPosition).getItemList()
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {

		// Reached only for groups with children, because getChildrenCount returns 0 when a
		// receipt's item list is null.
		final ReceiptItem item = receiptList.get(groupPosition)
				.getItemList().get(childPosition);
		if (view == null) {
			LayoutInflater infalInflater = (LayoutInflater) root
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = infalInflater.inflate(R.layout.bonus_history_child,
					null);
		}

		TextView name = (TextView) view.findViewById(R.id.name);
		// Trims surrounding whitespace before capitalizing, so a name with leading spaces still
		// gets its first letter raised.
		name.setText(Util.capitalize(item.getName().trim()));

		// price
		TextView price = (TextView) view.findViewById(R.id.price);
		// Example: an amount of 12.5 with a locale that uses comma decimals gives "12,50" followed
		// directly by the currency string, with no space between.
		price.setText(String.format(locale,
				"%.2f",item.getAmount())
				+ currency);
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A receipt whose item list is null counts as having no children instead of throwing.
		return (receiptList.get(groupPosition).getItemList() == null) ? 0
				: receiptList.get(groupPosition).getItemList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return receiptList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return receiptList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isLastChild,
			View view, ViewGroup parent) {

		final BonusReceipt item = receiptList.get(groupPosition);
		if (view == null) {
			LayoutInflater infalInflater = (LayoutInflater) root
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = infalInflater.inflate(R.layout.bonus_history_parent,
					null);
		}

		TextView name = (TextView) view.findViewById(R.id.store_name);
		TextView price = (TextView) view.findViewById(R.id.price);
		TextView date = (TextView) view.findViewById(R.id.date);
		TextView bonusStatus = (TextView) view.findViewById(R.id.bonus_status);
		name.setText(item.getStore());
		// Sets empty text instead of hiding the view, so a recycled row does not keep the label
		// from an earlier receipt.
		if(item.getDoubleBonusStatus()){
			bonusStatus.setText(root.getText(R.string.double_bonus));
		}else{
			bonusStatus.setText("");
		}
		price.setText(String.format(locale,
				"%.2f", item.getAmount())
				+ currency);
		date.setText(Util.format_time(item.getDate(), true, false));
		/*
		 * custom date formatting
		 */
		String formdate = DateFormat.getDateInstance(DateFormat.LONG,locale)
				.format(Util.parse_time(item.getDate()));
		// The long date style of the configured locale replaces the text set above, so this is the
		// value the row finally shows.
		date.setText(formdate);
		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they shift whenever the list is replaced or reordered.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
