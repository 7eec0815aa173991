/*
 * Plain holder for a delivery slot's id, start, end and time strings, null by default.
 */
package foodie.mock.foodie4mock.models;

public class OrderHistoryDeliverySlot {
    public String id = null;
    public String start = null;
    public String end = null;
    public String time = null;
}
