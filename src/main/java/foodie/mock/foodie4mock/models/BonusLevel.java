package foodie.mock.foodie4mock.models;

/* BonusLevel... Objects representing information about offered bonus level(s) */
public class BonusLevel {
    public String purchases; // Accumulated purchases
    public double percentage; // Bonus percentage
    public boolean selected; // Is currently selected?
}
