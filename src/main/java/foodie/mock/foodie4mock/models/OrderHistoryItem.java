/*
 * Data holder for one placed order: ids, amounts, notes, address and contact data, payment and
 * delivery codes, a status history and the ordered products. Its fields are filled through the
 * setters. toOrder turns it into the Order type that checkout works with when an edited order is
 * paid online.
 */
package foodie.mock.foodie4mock.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A placed order as the order history and order info requests give it. Delivery type 1 is a
 * pickup order, 0 a home delivery. Payment type 0 is pay on delivery, 2 online, anything else
 * invoicing.
 */
public class OrderHistoryItem {

	/**
	 * Payment status when the server gives none.
	 */
	public static final int UNKNOWN = -1;
	/**
	 * An online payment that has not gone through yet.
	 */
	public static final int PENDING = 1;

	/**
	 * These stay 0 until set; toOrder shows vendor_id as the visible id.
	 */
	private int order_id, vendor_id, num_items;
	private double total_amount, price;
	private String crc, name, note, driver_note, pickup_note, store_guid;
	private String street_address, city, country, zip, phone, email;
	/**
	 * Starts as true, so an order counts as editable unless setEditable says otherwise.
	 */
	private boolean editable = true;
	/**
	 * Starts at UNKNOWN (-1), so a status that was never set is not taken for PENDING (1).
	 */
	private int payment_status = UNKNOWN;
	private int payment_type;
	private int delivery_type;
	private int pickup_id = -1;
	/**
	 * Kept as a Date, while delivery_date below is kept as text.
	 */
	private Date created_at;
	private String delivery_date;
	private OrderHistoryDeliverySlot delivery_slot;
	/**
	 * Newest first; codes and dates at the same index belong together.
	 */
	private ArrayList<Integer> history_codes = new ArrayList<Integer>();
	private ArrayList<Date> history_dates = new ArrayList<Date>();
	/**
	 * Starts as an empty list, so toOrder can copy it even before setItemList is called.
	 */
	private List<ProductItem> itemList = new ArrayList<ProductItem>();

	public int getOrder_id() {
		return order_id;
	}

	public void setOrder_id(int order_id) {
		this.order_id = order_id;
	}

	public int getVendor_id() {
		return vendor_id;
	}

	public void setVendor_id(int vendor_id) {
		this.vendor_id = vendor_id;
	}

	public void setNum_items(int num_items) {
		this.num_items = num_items;
	}

	public void setTotal_amount(double total_amount) {
		this.total_amount = total_amount;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getCrc() {
		return crc;
	}

	public void setCrc(String crc) {
		this.crc = crc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getDriverNote() {
		return driver_note;
	}

	public void setDriverNote(String driver_note) {
		this.driver_note = driver_note;
	}

	public String getPickupNote() {
		return pickup_note;
	}

	public void setPickupNote(String pickup_note) {
		this.pickup_note = pickup_note;
	}

	public String getStoreGuid() {
		return store_guid;
	}

	public void setStoreGuid(String store_guid) {
		this.store_guid = store_guid;
	}

	public String getStreet_address() {
		return street_address;
	}

	public void setStreet_address(String street_address) {
		this.street_address = street_address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public int getPaymentStatus() {
		return payment_status;
	}

	public void setPaymentStatus(int payment_status) {
		this.payment_status = payment_status;
	}

	public int getPaymentType() {
		return payment_type;
	}

	public void setPaymentType(int payment_type) {
		this.payment_type = payment_type;
	}

	public int getDeliveryType() {
		return delivery_type;
	}

	public void setDeliveryType(int delivery_type) {
		this.delivery_type = delivery_type;
	}

	/**
	 * -1 when the order has no pickup location.
	 */
	public int getPickupId() {
		return pickup_id;
	}

	public void setPickupId(int pickup_id) {
		this.pickup_id = pickup_id;
	}

	public void setCreated_at(Date created_at) {
		this.created_at = created_at;
	}

	public String getDelivery_date() {
		return delivery_date;
	}

	public void setDelivery_date(String delivery_date) {
		this.delivery_date = delivery_date;
	}

	public OrderHistoryDeliverySlot getDelivery_slot() {
		return delivery_slot;
	}

	public void setDelivery_slot(OrderHistoryDeliverySlot delivery_slot) {
		this.delivery_slot = delivery_slot;
	}

	public ArrayList<Integer> getHistory_codes() {
		return history_codes;
	}

	public void setHistory_codes(ArrayList<Integer> history_codes) {
		this.history_codes = history_codes;
	}

	public ArrayList<Date> getHistory_dates() {
		return history_dates;
	}

	public void setHistory_dates(ArrayList<Date> history_dates) {
		this.history_dates = history_dates;
	}

	public List<ProductItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<ProductItem> itemList) {
		this.itemList = itemList;
	}

	/**
	 * The order as checkout knows it, for paying an edited order online: its ids, products,
	 * delivery type and payment method.
	 */
	public Order toOrder() {
		// Address, notes, prices, pickup and payment status are not copied to the new Order.
		Order order = new Order();
		// The order id becomes dts_id, and the vendor id becomes the visible id as decimal text,
		// so 1042 gives "1042".
		order.dts_id = order_id;
		order.visible_id = Integer.toString(vendor_id);
		order.created_at = created_at;
		order.delivery_type = delivery_type;
		// Creates a new list holding the same product objects. Adding or removing products on the
		// Order leaves itemList as it is, but a change to a product object shows in both.
		order.products = new ArrayList<ProductItem>(itemList);

		PaymentMethod method = new PaymentMethod();
		// For example, a payment type of 1 or 5 reaches the else branch and becomes INVOICED.
		if (payment_type == 0) {
			method.method = PaymentMethod.Method.ON_DELIVERY;
		} else if (payment_type == 2) {
			method.method = PaymentMethod.Method.ONLINE;
		} else {
			method.method = PaymentMethod.Method.INVOICED;
		}
		order.payment_method = method;
		return order;
	}
}
