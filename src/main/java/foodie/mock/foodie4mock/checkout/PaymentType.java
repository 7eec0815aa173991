/*
 * Integer codes for payment kinds: on delivery, invoice and online.
 */
package foodie.mock.foodie4mock.checkout;

public class PaymentType {
    public final static int ON_DELIVERY =0;
    public final static int INVOICE = 1;
    public final static int ONLINE = 2;
}
