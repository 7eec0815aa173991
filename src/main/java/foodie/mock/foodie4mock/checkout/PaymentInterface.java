/*
 * Reports which payment options a provider offers, pay on delivery or online, and lists the
 * payment methods available for each.
 */
package foodie.mock.foodie4mock.checkout;

import foodie.mock.foodie4mock.models.PaymentMethod;

import java.util.List;

public interface PaymentInterface {
    public boolean has_pay_on_delivery();
    public boolean has_online_payment();
    List<PaymentMethod> get_ondelivery_payment_methods();
    List<PaymentMethod> get_online_payment_methods();
}
