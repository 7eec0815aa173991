/*
 * Data holder for one receipt in the bonus history: the amount, the store and the purchase lines,
 * plus whether the purchase earned double bonus.
 */
package foodie.mock.foodie4mock.models;

import java.util.List;

/**
 * A purchase receipt in the bonus history; date is the server's time text.
 */
public class BonusReceipt {
	private double amount;
	private String date;
	private String store;
	/**
	 * False until setDoubleBonusStatus says otherwise.
	 */
	private boolean double_bonus = false;
	/**
	 * Has no default, so it is null until setItemList is called.
	 */
	private List<ReceiptItem> itemList;

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public boolean getDoubleBonusStatus() {
		return double_bonus;
	}

	public void setDoubleBonusStatus(boolean double_bonus) {
		this.double_bonus = double_bonus;
	}

	public List<ReceiptItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<ReceiptItem> itemList) {
		this.itemList = itemList;
	}
}
