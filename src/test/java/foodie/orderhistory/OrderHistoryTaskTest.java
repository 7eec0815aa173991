/*
 * Checks how the order list task and the order details task turn server JSON into OrderHistoryItem
 * objects, by calling each task's onPostExecute directly with a canned answer. Both listeners
 * append into the shared orders list, so the first parsed order sits at index 0. The list test
 * also converts the parsed item into a checkout Order. The detail tests build their orders through
 * orderInfo, which passes order id 7 in the task's parameters.
 */
package foodie.orderhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.Order;
import foodie.mock.foodie4mock.models.OrderHistoryItem;
import foodie.mock.foodie4mock.models.PaymentMethod;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The order list and order details as the order screens and order editing read them. */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTaskTest {
	/**
	 * Filled by the listeners; JUnit makes a new instance for each test method, so it starts empty
	 * every time.
	 */
	private final List<OrderHistoryItem> orders = new ArrayList<>();

	/** The order that the order details task makes of the server's answer for order 7. */
	private OrderHistoryItem orderInfo(String answer) throws Exception {
		// The details task takes a MasterFragmentActivity, while the list task takes a plain
		// Activity.
		MasterFragmentActivity root = Robolectric.buildActivity(MasterFragmentActivity.class).get();
		Bundle params = new Bundle();
		// The detail answers carry no order_id, so the id 7 that the details test expects on the
		// order can only come from this parameter.
		params.putInt("order_id", 7);
		new OrderHistoryInfoTask(root, "/api/order/info", params, new OrderHistoryInfoTask.OrderHistoryInfoListener() {
			public void onQueryStart(boolean start) {}
			public void onQueryComplete(Boolean success, OrderHistoryItem order) { orders.add(order); }
		}).onPostExecute(answer);
		// Each test calls this once, so the order delivered for this answer is the first one.
		return orders.get(0);
	}

	@Test
	public void orderListKeepsStatusPickupAndNewestHistoryFirst() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		new OrderHistoryTask(activity, "/api/order/list", new Bundle(), new OrderHistoryListener() {
			public void onQueryStart(boolean start) {}
			// Only onQueryComplete records items, and the total passed with them is ignored.
			public void onQueryComplete(Boolean success, List<OrderHistoryItem> list, int total) { orders.addAll(list); }
			public void onLoadMoreItems(Boolean success, List<OrderHistoryItem> list, int total) {}
		}, false).onPostExecute("{\"status\":200,\"message\":{\"orders\":[{\"order_id\":7,\"vendor_id\":1007,"
				+ "\"total_amount\":3,\"num_items\":2,\"captured_price\":0,\"total_price\":12.5,\"crc\":\"c7\","
				+ "\"name\":\"Mary\",\"payment_status\":1,\"store_guid\":\"s1\",\"created_at\":\"2024-05-01 10:00:00\","
				+ "\"delivery_date\":\"2024-05-03\",\"payment_method\":2,"
				+ "\"delivery_slot\":{\"id\":\"d1\",\"delivery_start_time\":\"10:00\",\"delivery_end_time\":\"12:00\",\"pickup_location_id\":4},"
				+ "\"history\":[{\"code\":1,\"created_at\":\"2024-05-01 10:00:00\"},{\"code\":3,\"created_at\":\"2024-05-02 10:00:00\"}]}]}}");

		OrderHistoryItem order = orders.get(0);
		assertEquals(7, order.getOrder_id());
		assertEquals(12.5, order.getPrice(), 0.001);
		// payment_status 1 in the answer reads as PENDING.
		assertEquals(OrderHistoryItem.PENDING, order.getPaymentStatus());
		// The list answer has no editable field, yet the item is editable.
		assertTrue(order.isEditable());
		assertEquals("s1", order.getStoreGuid());
		// In these answers, a slot with pickup_location_id 4 gives delivery type 1 and pickup id
		// 4, while the details answer, whose slot has none, gives type 0.
		assertEquals(1, order.getDeliveryType());
		assertEquals(4, order.getPickupId());
		// History has code 1 and then code 3, dated a day later, and the later code 3 comes first.
		assertEquals(3, (int) order.getHistory_codes().get(0));
		// payment_method 2 stays payment type 2 and becomes ONLINE in the checkout Order, while 0
		// in the details answer becomes ON_DELIVERY.
		assertEquals(2, order.getPaymentType());

		Order checkout = order.toOrder();
		assertEquals(PaymentMethod.Method.ONLINE, checkout.payment_method.method);
		// visible_id is vendor_id 1007 as text, not order_id 7.
		assertEquals("1007", checkout.visible_id);
	}

	@Test
	public void orderDetailsCarryNotesAndAnUnknownPaymentStatus() throws Exception {
		OrderHistoryItem order = orderInfo("{\"status\":200,\"message\":{\"delivery_date\":\"2024-05-03\",\"note\":\"n\","
				+ "\"driver_message\":\"gate code 12\",\"collector_message\":\"no plastic\",\"total_price\":5,"
				+ "\"crc\":\"c7\",\"name\":\"Mary\",\"editable\":false,\"payment_method\":0,\"entries\":[],\"product_list\":[],"
				+ "\"delivery_slot\":{\"id\":\"d1\",\"delivery_start_time\":\"10:00\",\"delivery_end_time\":\"12:00\",\"timezone\":\"+0300\"}}}");

		assertEquals(7, order.getOrder_id());
		assertEquals("gate code 12", order.getDriverNote());
		assertEquals("no plastic", order.getPickupNote());
		// The details answer has no payment_status, which reads as UNKNOWN.
		assertEquals(OrderHistoryItem.UNKNOWN, order.getPaymentStatus());
		assertFalse(order.isEditable());
		assertEquals(0, order.getDeliveryType());
		assertEquals(PaymentMethod.Method.ON_DELIVERY, order.toOrder().payment_method.method);
	}

	@Test
	public void orderDetailsGiveEachProductItsOwnAmount() throws Exception {
		// The two entries give their amounts as the strings "2" and "0", next to two product_list
		// elements.
		OrderHistoryItem order = orderInfo("{\"status\":200,\"message\":{\"delivery_date\":\"2024-05-03\",\"note\":\"\",\"driver_message\":\"\",\"collector_message\":\"\","
				+ "\"total_price\":2.38,\"crc\":\"c7\",\"name\":\"Mary\",\"editable\":true,\"payment_method\":0,"
				+ "\"entries\":[{\"amount\":\"2\",\"allow_replace\":true,\"entry\":{\"ean\":\"4740000000018\",\"name\":\"Whole milk\"}},"
				+ "{\"amount\":\"0\",\"allow_replace\":true,\"entry\":{\"ean\":\"4740000000056\",\"name\":\"Eggs\"}}],"
				+ "\"product_list\":[{\"picking_status\":\"\"},{\"picking_status\":\"\"}],"
				+ "\"delivery_slot\":{\"id\":\"d1\",\"delivery_start_time\":\"10:00\",\"delivery_end_time\":\"12:00\",\"timezone\":\"+0300\"}}}");

		List<ProductItem> items = order.getItemList();
		assertEquals(2, items.get(0).getAmount(), 0.001);
		// The second item keeps its own zero amount rather than taking the first entry's 2.
		assertEquals(0, items.get(1).getAmount(), 0.001);
	}
}
