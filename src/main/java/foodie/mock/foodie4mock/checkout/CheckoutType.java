/*
 * Integer codes for the checkout type stored in CheckoutState.
 */
package foodie.mock.foodie4mock.checkout;

public class CheckoutType
{
    public static final int DELIVERY = 0;
    public static final int COLLECT = 1;
}
