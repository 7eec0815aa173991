/*
 * Plain data holder for one recipe ingredient: a name, an amount with its amountType, minimum and
 * maximum amounts, and two ordering values.
 */
package foodie.mock.foodie4mock.recipes;

public class RecipeIngredient {

    public String name;
    public float amount;
    public String amountType;
    public float maxAmount;
    public float minAmount;
    public int order;
    public int groupOrder;
}
