/*
 * Holds the delivery created by CreateDeliveryTask from the server reply.
 */
package foodie.mock.foodie4mock.checkout;

class Delivery
{
    long id = -1;
    String guid_or_locid = "";
    long delivery_type = 0; // 0 = delivery_type_delivery, 1 = delivery_type_pickup
}
