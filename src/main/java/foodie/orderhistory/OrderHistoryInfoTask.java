/*
 * Fetches and parses the details of one order. The constructor takes the order id from the request
 * parameters and requires the listener to implement OrderHistoryInfoListener. After the background
 * request, onPostExecute on the UI thread first signals the end of the query. parseResult then
 * turns the JSON reply into an OrderHistoryItem with its delivery slot, status history and product
 * entries, and passes it to onQueryComplete. A missing reply, a non-200 status, a missing payment
 * method or a parse exception each report false with null.
 */
package foodie.orderhistory;

import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.OrderHistoryDeliverySlot;
import foodie.mock.foodie4mock.models.OrderHistoryItem;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrderHistoryInfoTask extends ApiTask {

	
	public JSONObject body =null;
	public OrderHistoryInfoListener listener;
	protected List<ProductItem> itemList;
	protected Bundle params;
	protected int order_id;
	protected int payment_type;
	protected String DOMAIN = "Orderhistory_info";
	protected MasterFragmentActivity root;
	
	protected String function;
	
	
	/** 
	 * Thread method for retrieving the details of a single order. This 
	 * thread constructs API and parses data. Should be started with execute().
	 * 
	 * @param act Activity where the owner fragment is running. 
	 * @param function API function to call.
	 * @param params Parameters to be passed with API call.
	 * @param listener Callback method implemented by caller fragment.
	 */
	
	public OrderHistoryInfoTask(MasterFragmentActivity act, String function, Bundle params, ApiListener listener) throws Exception {
		super(act, function, params, listener);
				
		this.root = act;
		this.function = function;
		// The cast throws from the constructor if the listener does not implement
		// OrderHistoryInfoListener.
		this.listener = (OrderHistoryInfoListener) listener;
		this.params = params;
		// Read as an int from the parameters and later copied into the parsed order; the reply
		// itself is not read for an id.
		order_id = params.getInt("order_id");
		
	}
	
	
	/** Callback method of the thread which is completed after doInBackground method
	 ends. This should be triggered in the UI thread, so result is passed to
	 onQueryComplete
	 * 
	 */
	@Override
	protected void onPostExecute(String result) {
		// The query-end signal goes out before the result, on both success and failure.
		listener.onQueryStart(false);
		
		if(result == null) {
			listener.onQueryComplete(false, null);
		} else {
			try {
				parseResult(result);
				
		    	
			} catch (Exception e) {

				Log.e("entries", "entries list parsing error");
				Log.e("entries", Log.getStackTraceString(e));
				listener.onQueryComplete(false, null);
			}
		}
    } 
	
	protected void parseResult(String result) throws Exception {
		

	    // A reply whose top level is not a JSON object ends in a JSONException, which
	    // onPostExecute turns into a failure callback.
	    Object val = new JSONTokener(result).nextValue();
	    if (val instanceof JSONObject) {
	    	JSONObject object = (JSONObject) val;	   
	    	int status = object.getInt("status");

	    	// The status field inside the body decides success.
	    	if (status != 200) {

				listener.onQueryComplete(false, null);
			} else {
				JSONObject message = object.getJSONObject("message");
				OrderHistoryItem order = new OrderHistoryItem();
				
				JSONObject delivery_slotJSON = message.getJSONObject("delivery_slot");
				OrderHistoryDeliverySlot delivery_slot = new OrderHistoryDeliverySlot();
				
				delivery_slot.id = delivery_slotJSON.getString("id");
		    	delivery_slot.start = delivery_slotJSON.getString("delivery_start_time");
		    	delivery_slot.end = delivery_slotJSON.getString("delivery_end_time");
		    	delivery_slot.time = delivery_slotJSON.getString("timezone");
		    	
		    	// -1 is stored when the key is absent. The key's presence, not its value, chooses
		    	// delivery type 1 over 0.
		    	order.setPickupId( delivery_slotJSON.optInt("pickup_location_id",-1) );
		    	
		    	if (delivery_slotJSON.has("pickup_location_id")){
		    		order.setDeliveryType(1);
		    	} else {
		    		order.setDeliveryType(0);
		    	}
				
				order.setDelivery_slot(delivery_slot);
				order.setDelivery_date(message.getString("delivery_date"));
				order.setNote(message.getString("note"));	
				order.setStoreGuid(message.optString("store_guid"));
				order.setCrc(message.optString("crc"));
				order.setOrder_id(order_id);
				order.setVendor_id(message.optInt("vendor_id"));
				order.setDriverNote(message.getString("driver_message"));
				order.setPickupNote(message.getString("collector_message"));
				
				// captured_price is used unless it is missing or below 0.01. For example, a
				// missing value defaults to 0.0, so total_price is used, and it must then exist.
				double price = message.optDouble("captured_price", 0.0);
				if (price < 0.01) {
					price = message.getDouble("total_price");
				}
				order.setPrice(price);
				order.setCrc(message.getString("crc"));
				order.setName(message.getString("name"));
				

				// Optional contact fields default to empty strings and editable defaults to true.
				// The fields read with getString above are required and throw if absent.
				order.setStreet_address(message.has("street_address") ? message.getString("street_address") : "");
				order.setCity(message.has("city") ? message.getString("city") : "");
				order.setCountry(message.has("country") ? message.getString("country") : "");
				order.setZip(message.has("zip") ? message.getString("zip") : "");
				order.setPhone(message.has("phone") ? message.getString("phone") : "");
				order.setEmail(message.has("email") ? message.getString("email") : "");
				order.setEditable(message.has("editable") ? message.getBoolean("editable") : true);

				order.setPaymentStatus(message.optInt("payment_status", 
	    				OrderHistoryItem.UNKNOWN));

				JSONArray history = message.optJSONArray("history");
				if (history != null) {
					ArrayList<Integer> codes = new ArrayList<Integer>();
					ArrayList<Date> histories = new ArrayList<Date>();
					for (int j = 0; j < history.length(); j++) {
						JSONObject hObj = (JSONObject) history.get(j);
						codes.add(hObj.getInt("code"));
						histories.add(Util.parse_time(hObj.getString("created_at")));
					}
					// Both lists are reversed together, so each code stays paired with its
					// timestamp at the same index while their order is flipped relative to the
					// reply.
					Collections.reverse(codes);
					Collections.reverse(histories);
					order.setHistory_codes(codes);
					order.setHistory_dates(histories);
				}

				JSONArray entriesJSON = message.getJSONArray("entries");
				// entries and product_list are read as parallel arrays by index. product_list
				// needs at least as many elements as entries, or the loop throws and the whole
				// parse fails.
				JSONArray entriesStatusJSON = message.getJSONArray("product_list");
				itemList = new ArrayList<ProductItem>();

				// Reset for each entry: an entry whose amount is not positive gets 0.
				float amount = 0;
				for(int i = 0; i < entriesJSON.length(); ++i) {
					amount = 0;
					// Amounts of zero or less, such as "-1", are stored as 0, while "2.5" is
					// stored as 2.5. A non-numeric amount throws NumberFormatException and fails
					// the parse.
					if (Float.parseFloat(entriesJSON.getJSONObject(i).getString("amount")) > 0) {
						amount = Float.parseFloat(entriesJSON.getJSONObject(i).getString("amount"));
					}
					boolean replacement = entriesJSON.getJSONObject(i).getBoolean("allow_replace");
					
					JSONObject obj = entriesJSON.getJSONObject(i).getJSONObject("entry");
					
					if ( entriesStatusJSON.getJSONObject(i).optString("picking_status") != null) {
						String picking_status = entriesStatusJSON.getJSONObject(i).optString("picking_status");
						obj.put("picking_status", picking_status);

						// Status "14" carries a collected_product, whose amount is copied into the
						// entry as substituted_amount.
						if(picking_status.equals("14")){
							JSONObject collected_product = entriesStatusJSON.getJSONObject(i).getJSONObject("collected_product");
							String substituted_amount = collected_product.getString("amount");
							obj.put("substituted_amount", substituted_amount);
						}
						 
					}
					// The entry object gets the amount, replace flag and selection flag added
					// before ProductItem parses it.
					obj.put("amount", amount);
					obj.put("allow_replace", replacement);
					obj.put("in_selection", true);
					ProductItem item = ProductItem.parseFromJson(obj);
					// Only the first note of an entry is kept.
					if (entriesJSON.getJSONObject(i).optJSONArray("notes") != null
							&& entriesJSON.getJSONObject(i)
									.optJSONArray("notes").length() > 0) {
						item.setNotes(entriesJSON.getJSONObject(i)
								.optJSONArray("notes").getString(0));
					}
					itemList.add(item);		

				}	
				order.setItemList(itemList);
				
				// Without payment_method, the already parsed order is discarded and failure is
				// reported.
				if (message.has("payment_method")){
					payment_type = message.getInt("payment_method");
					order.setPaymentType(payment_type);
					listener.onQueryComplete(true, order);
				} else {
					listener.onQueryComplete(false, null);
					return;
				}
			}
	    } else {
	    	throw new JSONException("Invalid response");
	    }
	}
	

	public interface OrderHistoryInfoListener extends ApiListener {
	    void onQueryComplete(Boolean success, OrderHistoryItem order);
	}



}
