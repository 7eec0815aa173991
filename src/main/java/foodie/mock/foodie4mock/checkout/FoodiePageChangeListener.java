/*
 * Declares callbacks that receive a page position when that page is activated or deactivated.
 */
package foodie.mock.foodie4mock.checkout;

public interface FoodiePageChangeListener
{
  public void on_activate(int pos);

  public void on_deactivate(int pos);
}
