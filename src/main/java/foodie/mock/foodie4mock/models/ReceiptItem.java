/*
 * Data holder that pairs a receipt line's name with its amount, both filled through setters.
 */
package foodie.mock.foodie4mock.models;

/**
 * One line of a bonus receipt.
 */
public class ReceiptItem {
	private String name;
	private double amount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
}
