/*
 * Plain holder for one order: ids, products, dates, delivery slot, store, address or pickup
 * location, payment method, discount code and checkout details, all filled in by callers.
 */
package foodie.mock.foodie4mock.models;

import foodie.mock.foodie4mock.checkout.CheckoutPickupLocation;
import foodie.mock.foodie4mock.checkout.CheckoutStore;
import foodie.mock.foodie4mock.checkout.DeliveryAddress;
import foodie.mock.foodie4mock.checkout.DeliverySlot;

import java.util.ArrayList;
import java.util.Date;

public class Order {
    /**
     * Stays -1, like the object fields that stay null, until set.
     */
    public long dts_id = -1; // dts_id of the order
    public String visible_id = null;
    ArrayList<ProductItem> products = null;
    public Date created_at = null;
    public Date delivery_date = null;
    public DeliverySlot slot = null;
    public CheckoutStore store = null;
    public DeliveryAddress address = null;
    public CheckoutPickupLocation pickup_location = null;
    public PaymentMethod payment_method = null;
    public String discount_code = null;
    public boolean loyalty_customer = false;
    public int delivery_type = 0;
    public String checkout_url = null;
    public String session_id = null;
}
