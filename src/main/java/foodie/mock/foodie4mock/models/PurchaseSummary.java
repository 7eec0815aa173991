package foodie.mock.foodie4mock.models;

/**
 * Totals of the bonus purchase history: amount bought, bonus earned and bonus level in percent.
 */
public class PurchaseSummary {
	private double amount;
	private double bonus;
	private double bonus_level;

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getBonus() {
		return bonus;
	}

	public void setBonus(double bonus) {
		this.bonus = bonus;
	}

	public double getBonus_level() {
		return bonus_level;
	}

	public void setBonus_level(double bonus_level) {
		this.bonus_level = bonus_level;
	}
}
