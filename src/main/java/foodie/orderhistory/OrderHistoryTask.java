/*
 * Turns an order-history API response into OrderHistoryItem objects and hands them to an
 * OrderHistoryListener. The response text arrives in onPostExecute, which first reports that the
 * query has stopped. It then parses the JSON with parseResult into orderList and num_results. It
 * delivers the list through onLoadMoreItems or onQueryComplete, depending on the loadMore flag
 * given to the constructor. Any parse failure, including a missing required field or a non-200
 * status, is reported through onQueryComplete with an empty list.
 */
package foodie.orderhistory;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.OrderHistoryDeliverySlot;
import foodie.mock.foodie4mock.models.OrderHistoryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrderHistoryTask extends ApiTask {
	public OrderHistoryListener listener;
	public JSONObject body = null;
	/**
	 * Parsed orders are appended here in response order; parseResult adds to the list without
	 * clearing it.
	 */
	protected List<OrderHistoryItem> orderList = new ArrayList<OrderHistoryItem>();
	protected Activity activity;
	protected String function;
	protected String filterId;
	protected Bundle params;
	protected int num_results;
	protected String DOMAIN = "Orderhistory_list";
	protected boolean loadMore = false;


	public OrderHistoryTask(Activity context, String function, Bundle params,
							ApiListener listener, boolean loadMore) throws Exception {
		super(context, function, params, listener);
		this.activity = context;
		this.function = function;
		// The listener must implement OrderHistoryListener; any other ApiListener fails this cast
		// and the constructor throws.
		this.listener = (OrderHistoryListener) listener;
		// params must be non-null; filterId is the value under the filters key, or null when that
		// key is absent.
		this.filterId = params.getString("filters");
		this.params = params;
		this.loadMore = loadMore;

	}

	@Override
	protected void onPostExecute(String result) {
		// Signals the end of loading before any result callback.
		listener.onQueryStart(false);
		if (result == null) {
			listener.onQueryComplete(false, null, 0);
		} else {
			try {
				parseResult(result);
				if(this.loadMore)
					listener.onLoadMoreItems(true, this.orderList, this.num_results);
				else
					listener.onQueryComplete(true, this.orderList, this.num_results);
			} catch (Exception e) {
				Log.e("entries", "entries list parsing error");
				Log.e("entries", Log.getStackTraceString(e));
				// Failures always go through onQueryComplete with an empty list, even when
				// loadMore is set.
				listener.onQueryComplete(false, new ArrayList<OrderHistoryItem>(), 0);
			}
		}
	}


	protected void parseResult(String RESULT) throws Exception {

		JSONTokener jtok = new JSONTokener(RESULT);
		Object val = jtok.nextValue();
		if(!(val instanceof JSONObject)) {
			throw new JSONException("Invalid response");
		}
		JSONObject object = (JSONObject)val;
		// Any status other than 200 aborts parsing with an exception, which onPostExecute turns
		// into a failure callback.
		int status = object.getInt("status");
		if(status != 200) {
			throw new Exception();
		}
		JSONObject message = object.getJSONObject("message");
		JSONArray ordersJSON = message.getJSONArray("orders");
		// total_num_results is used as the overall count when present; otherwise only the orders
		// in this response are counted, so 20 orders without the field give 20.
		if(message.has("total_num_results"))
			this.num_results =  message.getInt("total_num_results");
		else
			this.num_results = ordersJSON.length();

		for(int i = 0; i< ordersJSON.length(); i++) {

			JSONObject obj = ordersJSON.getJSONObject(i);
			OrderHistoryItem order = new OrderHistoryItem();
			// Fields read with getInt, getDouble or getString are required: a missing order_id,
			// vendor_id, total_amount, num_items, captured_price, crc, name, created_at or
			// delivery_date throws and fails the whole response.
			order.setOrder_id(obj.getInt("order_id"));
			order.setVendor_id(obj.getInt("vendor_id"));
			order.setTotal_amount(obj.getDouble("total_amount"));
			order.setNum_items(obj.getInt("num_items"));
			double price = obj.getDouble("captured_price"); //Fall back to total_price when no captured price is set
            // Captured prices below 0.01, including zero, are treated as unset.
            if(price < 0.01) {
                price = obj.getDouble("total_price");
            }
			order.setPrice(price);
			order.setCrc(obj.getString("crc"));
			order.setName(obj.getString("name"));
			// Missing contact fields become empty strings, a missing editable flag defaults to
			// true, and a missing payment_status becomes UNKNOWN.
			order.setStreet_address(obj.has("street_address") ? obj.getString("street_address") : "");
			order.setCity(obj.has("city") ? obj.getString("city") : "");
			order.setCountry(obj.has("country") ? obj.getString("country") : "");
			order.setZip(obj.has("zip") ? obj.getString("zip") : "");
			order.setPhone(obj.has("phone") ? obj.getString("phone") : "");
			order.setEmail(obj.has("email") ? obj.getString("email") : "");
			order.setEditable(obj.has("editable") ? obj.getBoolean("editable") : true);
			order.setPaymentStatus(obj.optInt("payment_status", OrderHistoryItem.UNKNOWN));
			if (obj.has("store_guid")) {
				order.setStoreGuid(obj.getString("store_guid"));
			}
			order.setCreated_at(Util.parse_time(obj.getString("created_at")));

			order.setDelivery_date(obj.getString("delivery_date"));
			if (obj.has("note")) {
				order.setNote(obj.getString("note"));
			}

			// Every order gets a slot object, even without delivery_slot, so the adapter's slot
			// check passes while start and end may stay null; delivery type 0 is used unless the
			// slot names a pickup location.
			OrderHistoryDeliverySlot slot = new OrderHistoryDeliverySlot();
			if(obj.has("delivery_slot")) {
				JSONObject slotObj = obj.getJSONObject("delivery_slot");

				slot.start = slotObj.getString("delivery_start_time");
				slot.end = slotObj.getString("delivery_end_time");
				slot.id = slotObj.getString("id");
                if(slotObj.has("pickup_location_id")) {
                    order.setPickupId(slotObj.optInt("pickup_location_id", -1));
                    order.setDeliveryType(1);

                } else {
                    order.setDeliveryType(0);
                }
			} else {
                order.setDeliveryType(0);
            }

			// A route replaces any start and end taken from delivery_slot.
			if(obj.has("route")) {
				JSONObject route = obj.getJSONObject("route");

				//Use only the time part of the route's delivery window
				slot.start = Util.format_time(route.getString("delivery_at_min"), false, true);
				slot.end = Util.format_time(route.getString("delivery_at_max"), false, true);
			}

			order.setDelivery_slot(slot);

			if(obj.has("history")) {

				// Codes and dates are filled in parallel so that the same index refers to one
				// history entry; reversing both keeps them aligned.
				JSONArray history = obj.getJSONArray("history");
				ArrayList<Integer> codes = new ArrayList<Integer>();
				ArrayList<Date> histories = new ArrayList<Date>();

				for (int j = 0; j < history.length(); j++) {

					JSONObject hObj = (JSONObject) history.get(j);
					codes.add(hObj.getInt("code"));
					histories.add(Util.parse_time(hObj.getString("created_at")));
				}

				// Latest history entry first
				Collections.reverse(codes);
				Collections.reverse(histories);

				order.setHistory_codes(codes);
				order.setHistory_dates(histories);
			}

			if(obj.has("payment_method")) {
                order.setPaymentType(obj.getInt("payment_method"));
            }

            // Delivered orders show the time of the delivered history entry
            if(order.getHistory_codes() != null && order.getHistory_codes().size() > 0 &&
                order.getHistory_codes().get(0) == 5) {
                // Index 0 is the latest entry after the reversal, and the dates list was filled
                // alongside the codes, so its first element exists. The adapter prefers this time
                // over the slot window for the date line.
                order.getDelivery_slot().time = Util.format_time(order.getHistory_dates().get(0), false, true);

            }
            orderList.add(order);
		}
	}
}
