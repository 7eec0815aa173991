/*
 * Holds a shopping list in memory and keeps it in step with the server. Each change such as
 * adding, updating or removing an item, or adding or removing a recipe, first edits the local
 * product list and recounts totals with resync, then queues a CartApiTask on the shared
 * CartTaskManager. Caller listeners get onActionStart right after the local edit and
 * onActionFinish when the queued task reports back. Server JSON comes in through parseFromJson,
 * updateMetadata and updateItems, which rebuild the item list sorted by aisle. The "*Local"
 * variants make the same local edits but queue nothing.
 */
package foodie.mock.foodie4mock.models;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.cart.CartApiTask;
import foodie.mock.foodie4mock.cart.CartRefreshTask;
import foodie.mock.foodie4mock.cart.CartSaveTask;
import foodie.mock.foodie4mock.cart.CartStatusTask;
import foodie.mock.foodie4mock.cart.CartTaskManager;
import foodie.mock.foodie4mock.cart.CartTaskManager.CartTaskManagerListener;
import foodie.mock.foodie4mock.cart.CartTaskManager.TaskQueueListener;
import foodie.mock.foodie4mock.models.ProductItem.EntryAttribute;
import foodie.mock.foodie4mock.models.ProductItem.EntryAttributeOption;
import foodie.mock.foodie4mock.models.User.UserChangeListener;
import foodie.mock.foodie4mock.recipes.RecipeIngredient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cart implements UserChangeListener {
	
	/**
	 * Taken from the server JSON "status" field; parseFromJson keeps the current value when that
	 * field is absent.
	 */
	protected int status;
	/**
	 * A crc of "-1" means the server list has not been loaded yet, which is what isLoaded tests.
	 */
	protected String crc, guid = null;
	/**
	 * num_items counts distinct list entries, while total_items counts units, with each measured
	 * item counted as 1 (see resync).
	 */
	protected int num_items, total_items;
	protected float total_price = 0.0f;
	protected List<ProductItem> product_list;
	
	protected List<CartUpdateListener> mListeners = new ArrayList<CartUpdateListener>();
	
	protected Activity activity = null;
	protected CartTaskManager task_manager = null;
	
	/**
	 * The cache file name and namespace are handed to each refresh task that refreshCart creates.
	 */
	protected String cart_cache_file = "shoppinglist", cache_namespace;
	
	protected String name = "";
	protected String creator = "";
	protected Date created_at = null;
	
	/**
	 * Set to true by refreshCart once a refresh succeeds or a 404 has been handled by recreating
	 * the list.
	 */
	protected boolean serverUpdated = false;
	
	
	/**
	 * Listeners added with addListener are called by notifyUserItemAdded, and no method in this
	 * class removes them.
	 */
	public static interface CartUpdateListener {
		public void onCartUpdated();
	}
	
	public void addListener(CartUpdateListener listener) {
		mListeners.add(listener);
	}
	
	public boolean isServerUpdated() {
		return serverUpdated;
	}
	
	public void setServerUpdated(boolean serverUpdated) {
		this.serverUpdated = serverUpdated;
	}
	
	public boolean isLoaded() {
		return !crc.equals("-1");
	}
	
	public void setCacheFile(String cache_file, String namespace) {
		cart_cache_file = cache_file;
		cache_namespace = namespace;
	}
	
	public String getCacheFile() {
		return cart_cache_file;
	}
	
	public String getCacheNamespace() {
		return cache_namespace;
	}
	
	public boolean isEmpty() {
		return total_items == 0;
	}
	
	public CartTaskManager getTaskManager() {
		return task_manager;
	}
	
	/**
	 * The fields are set one by one in the order below, so an exception part way through leaves
	 * the earlier ones set and the later ones unchanged. The error is logged and not rethrown.
	 * "crc", "num_items", "total_amount", "total_price" and "shopping_list_items" are all
	 * required.
	 */
	public void parseFromJson(JSONObject shoppinglist) {
		try {
			String crc = shoppinglist.getString("crc");
			int status = shoppinglist.optInt("status", this.status);
			setCrc(crc);
			setStatus(status);
			setNumItems(Integer.parseInt(shoppinglist.getString("num_items")));
			setTotalItems(Integer.parseInt(shoppinglist.getString("total_amount")));
			setTotalPrice(Float.parseFloat(shoppinglist.getString("total_price")));
			updateItems(shoppinglist.getJSONArray("shopping_list_items"));
		} catch (Exception e) {
			Log.e("cart", "parse cart error");
			Log.e("cart", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Leaves activity and task_manager null, so this instance can hold parsed data but cannot
	 * queue server tasks.
	 */
	public Cart(JSONObject shoppinglist) {
		parseFromJson(shoppinglist);
	}
	
	/**
	 * Starts as an empty list that is not yet loaded ("-1" crc) and creates the task manager that
	 * every network operation below goes through.
	 */
	public Cart(Activity in_activity) {
		crc = "-1";
		num_items = 0;
		total_items = 0;
		total_price = 0.0f;
		product_list = new ArrayList<ProductItem>();
		activity = in_activity;
		task_manager = new CartTaskManager(in_activity, this);
	}
	
	/**
	 * Recomputes all three totals from product_list. Example: a measured item of 0.4 and an
	 * unmeasured item with amount 3 give num_items 2 and total_items 4. Because += on an int
	 * narrows the float sum, fractional amounts are truncated.
	 */
	public void resync() {
		num_items = product_list.size();
		total_items = 0;
		total_price = 0.0f;
		
		for (ProductItem item : product_list) {
			total_items += item.isMeasured() ? 1 : item.getAmount();
			total_price += item.getTotalPrice();
		}
	}
	
	public String getCrc() {
		return crc;
	}

	public void setCrc(String crc) {
		this.crc = crc;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getNumItems() {
		return num_items;
	}

	public void setNumItems(int num_items) {
		this.num_items = num_items;
	}

	public float getTotalPrice() {
		// Returns the stored total unless it is zero while items exist. In that case it sums the
		// item prices and rounds to two places, so items priced 1.50 and 2.25 give 3.75.
		if (total_price != 0.0f || product_list.size() <= 0) return total_price;
		
		float price = 0.0f;
		for (ProductItem product : product_list) {
			price += product.getTotalPrice();
		}
		price = Util.round(price, 2);
		return price;
	}

	/**
	 * Formats the stored total_price field directly, without the fallback in getTotalPrice, to two
	 * decimals in the configured locale. With currency string C and a total of 3.5 this gives
	 * "C3.50" or "3.50C", depending on the CURRENCY_BEFORE_PRICE flag.
	 */
	public String getDisplayableTotalPrice() {
		Locale locale = AppConfig.getInstance().getLocale();
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
			return String.format(locale, "%s%.2f", AppConfig.getInstance().getCurrency(), total_price);
		} else {
			return String.format(locale, "%.2f%s", total_price, AppConfig.getInstance().getCurrency());
		}
	}
	
	public void setTotalPrice(float total_price) {
		this.total_price = total_price;
	}

	public List<ProductItem> getProductList() {
		return product_list;
	}

	public void setProductList(List<ProductItem> product_list) {
		this.product_list = product_list;
	}
	
	/**
	 * Sorts items by aisle number in ascending numeric order, and a null aisle counts as 0. A
	 * non-numeric aisle string makes Integer.valueOf throw NumberFormatException. User items
	 * parsed here get aisle "1000", so they follow items in lower-numbered aisles.
	 */
	public class AisleComparator implements Comparator<ProductItem>
	{
	    public int compare(ProductItem o1, ProductItem o2)
	    {
	        Integer aisle1 = o1.getAisle_number() != null ? Integer.valueOf(o1.getAisle_number()) : 0;
	        Integer aisle2 = o2.getAisle_number() != null ? Integer.valueOf(o2.getAisle_number()) : 0;
	 
	        return aisle1.compareTo(aisle2);
	    }
	}
	
	public int getTotalItems() {
		return total_items;
	}

	public void setTotalItems(int total_items) {
		this.total_items = total_items;
	}
	
	/**
	 * Returns the first item matching both EAN and recipe GUID, so the same product added for two
	 * recipes can be told apart. Returns null if none matches.
	 */
	public ProductItem findCartItemByEan(String ean, String recipe_guid) {
		for (int i = 0; i < product_list.size(); i++) {
			if (product_list.get(i).getEan().equals(ean)
					&& product_list.get(i).getRecipeGuid().equals(recipe_guid)) {
				return product_list.get(i);
			}
		}
		return null;
	}
	
	public ProductItem findCartItemByEan(String ean) {
		for (int i = 0; i < product_list.size(); i++) {
			if (product_list.get(i).getEan().equals(ean)) {
				return product_list.get(i);
			}
		}
		return null;
	}
	
	public ProductItem findCartItemById(String id) {
		for (int i = 0; i < product_list.size(); i++) {
			if (product_list.get(i).getId().equals(id)) {
				return product_list.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Sums units for one EAN across all entries. Each measured entry adds 1 and each other entry
	 * adds its amount truncated to an int, so entries with amounts 2 and 1 plus one measured entry
	 * give 4.
	 */
	public int countItemsByEan(String ean) {
		int count = 0;
		for (ProductItem item : product_list) {
			if (item.getEan().equals(ean)) {
				count += item.isMeasured() ? 1 : (int) item.getAmount();
			}
		}
		return count;
	}
	
	/**
	 * Returns the first list entry that matches, testing items in list order. Equality wins first.
	 * Otherwise the rule depends on the kind of the product being looked up: for attributed
	 * products both ids must be non-null and equal, user items match other user items by name, and
	 * other products match non-user items by id or by EAN.
	 */
	public ProductItem findCartItem(ProductItem product) {
		for (ProductItem item : product_list) {
			if (item.equals(product)) {
				return item;
			} else if (product.hasEntryAttributes()) {
				if (item.getId() != null && product.getId() != null && item.getId().equals(product.getId())) {
					return item;
				}
			} else if (product.isUserItem()) {
				if (item.isUserItem() && item.getName().equals(product.getName())) {
					return item;
				}
			} else {
				if (!item.isUserItem() && ( (item.getId() != null && item.getId().equals(product.getId())) || (item.getEan() != null && item.getEan().equals(product.getEan()) ) ) ) {
					return item;
				}
			}
		}
		return null;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
	
	/**
	 * Updates only the header values and leaves product_list untouched. Missing fields default to
	 * crc "", zero counts and prices, and guid "". An empty crc counts as loaded for isLoaded.
	 */
	public void updateMetadata(JSONObject shoppinglist) {
		setCrc(shoppinglist.optString("crc", ""));
		setNumItems(Integer.parseInt(shoppinglist.optString("num_items", "0")));
		setTotalItems(Integer.parseInt(shoppinglist.optString("total_amount", "0")));
		setTotalPrice(Float.parseFloat(shoppinglist.optString("total_price", "0")));
		setGuid(shoppinglist.optString("guid", ""));
	}
	
	/**
	 * Builds one cart entry, from an "entry" object when present or else from a "user_item"
	 * object. If neither is present it starts from a blank ProductItem. On an exception it logs
	 * and returns the product filled up to that point.
	 */
	public ProductItem parseCartItem(JSONObject sl_item) {
		ProductItem product = new ProductItem();
		try {
			if (sl_item.has("entry")) {
				product = ProductItem.parseFromJson(sl_item.getJSONObject("entry"));
			} else if (sl_item.has("user_item")) {
				JSONObject user_item = sl_item.getJSONObject("user_item");
				product.setName(user_item.optString("name", ""));
				product.setUserItem(true, activity);
				product.setInSelection(user_item.optBoolean("in_selection", true));
				product.setAisle(activity.getString(R.string.user_item_note));
				// Gives user items aisle number "1000" so that AisleComparator places them after
				// lower-numbered aisles.
				product.setAisleNumber("1000");
			}
			
			product.setAmount(Float.parseFloat(sl_item.optString("amount", "1.0")));
			product.setUpdatedAt(Util.parse_time(sl_item.optString("updated_at", "")));
			product.setRecipeName(sl_item.optString("recipe_name", ""));
			product.setRecipeGuid(sl_item.optString("recipe_guid", ""));
			// getBoolean throws when "bought" is missing, so the notes, attributes and price after
			// it are then skipped.
			product.setBought(sl_item.getBoolean("bought"));
			product.setId(sl_item.optString("id"));
			
			// Notes may arrive either as an array of objects with a "notes" key or as an array of
			// plain strings. Only the first element is used in both cases.
			if (sl_item.has("notes") && sl_item.getJSONArray("notes").length() > 0) {
				if (sl_item.getJSONArray("notes").optJSONObject(0) != null && sl_item.getJSONArray("notes").getJSONObject(0).has("notes")) {
					product.setNotes(sl_item.getJSONArray("notes").getJSONObject(0).getString("notes"));
				} else {
					product.setNotes(sl_item.getJSONArray("notes").getString(0));
				}
			}
			
			// Each attribute/option id pair selects a clone of the matching option on the matching
			// entry attribute. Ids that match nothing are skipped without error.
			if (sl_item.has("attributes")) {
				JSONArray attrs_json = sl_item.getJSONArray("attributes");
				List<EntryAttribute> attrs = product.getEntryAttributes();
				
				for (int i = 0; i < attrs_json.length(); i++) {
					JSONObject o = attrs_json.getJSONObject(i);
					int attr_id = o.getInt("attribute_id");
					int option_id = o.getInt("option_id");
					EntryAttribute attr = null;
					
					for (EntryAttribute a : attrs) {
						if (a.attr_id == attr_id) {
							attr = a;
							break;
						}
					}
					
					if (attr != null) {
						List<EntryAttributeOption> options = attr.options;
						for (EntryAttributeOption option : options) {
							if (option.id == option_id) {
								attr.selected_option = option.clone();
							}
						}
					}
				}
			}
			
			// When the server sends a line total it replaces whatever price the parsed entry
			// carried.
			if (sl_item.has("total_price")) {
				product.setTotalPrice(Float.parseFloat(sl_item.getString("total_price")));
			}
		} catch (Exception e) {
			Log.e("cart", "parse cart item error");
			Log.e("cart", Log.getStackTraceString(e));
		}
		
		return product;
	}
	
	/**
	 * Replaces the whole list rather than merging. An entry that cannot be read is logged and
	 * skipped, so the rest still load. The result is sorted by aisle.
	 */
	public void updateItems(JSONArray shopping_list_items) {
		product_list = new ArrayList<ProductItem>();
		for (int i = 0; i < shopping_list_items.length(); i++) {
			try {
				JSONObject sl_item = shopping_list_items.getJSONObject(i);
				ProductItem product = parseCartItem(sl_item);
				
				product_list.add(product);
			} catch (Exception e) {
				Log.e("cart", "parse shopping list error");
				Log.e("cart", Log.getStackTraceString(e));
			}
		}
		Collections.sort(product_list, new AisleComparator());
	}
	
	/**
	 * Calls onActionStart at once, then queues a refresh that asks for the current user's store
	 * country as "language" when a user is present. On success the caller is told directly. On a
	 * 404 the list is recreated through clearCart before the caller is told. For any other failure
	 * the caller's onActionFinish is not called. Returns null if building or queuing the task
	 * threw.
	 */
	public CartApiTask refreshCart(final CartTaskManager.CartTaskManagerListener listener) {
		CartRefreshTask task = null;
		if (listener != null)
			listener.onActionStart();
		
		try {
			Bundle prefs = new Bundle();
			if (((MasterFragmentActivity) activity).getCurrentUser() != null) {
				prefs.putString("language", ((MasterFragmentActivity) activity).getCurrentUser().getSelectedStoreCountry());
			}
			
			task = new CartRefreshTask(activity, this, prefs, null);
			task.setCacheFile(cart_cache_file, cache_namespace);
			task_manager.addTask(task, new CartTaskManagerListener() {
				@Override
				public void onActionStart() {}
				@Override
				public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
					if (success) {
						setServerUpdated(true);
						if (listener != null)
							listener.onActionFinish(success, response, error);
					} else {
						int status = error.optInt("status", 200);
						if (status == 404) {
							try {
								clearCart(new CartTaskManagerListener() {
									@Override
									public void onActionStart() {}
									@Override
									public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
										setServerUpdated(true);
										if (listener != null)
											listener.onActionFinish(success, response, error);
									}
								});
							} catch (Exception e) {
								Log.e("cart", "create task error");
								Log.e("cart", Log.getStackTraceString(e));
							}
						}
					}
				}
			});
		} catch (Exception e) {
			Log.e("cart", "refresh task error");
			Log.e("cart", Log.getStackTraceString(e));
		}
		
		return task;
	}
	
	public CartApiTask refreshCart() {
		return refreshCart(null);
	}
	
	/**
	 * Queues a status task with the caller's listener passed straight through. Returns null if
	 * creating or queuing it threw.
	 */
	public CartApiTask checkStatus(CartTaskManagerListener listener) {
		CartApiTask task = null;
		try {
			task = new CartStatusTask(activity, this, new Bundle(), null);
			task_manager.addTask(task, listener);
		} catch (Exception e) {
			Log.e("cart", "refresh task error");
		}
		return task;
	}
	
	/**
	 * Runs the save task at once with execute() instead of queuing it on the task manager. The
	 * listener must be non-null because onComplete calls it unconditionally.
	 */
	public void saveCart(String name, final CartTaskManagerListener listener) {
		try {
			Bundle params = new Bundle();
			params.putString("name", name);
			CartSaveTask task = new CartSaveTask(activity, this, params, new CartApiTask.CartApiListener() {
				@Override
				public void onQueryStart(boolean is_sync_mode) {}
				
				@Override
				public void onComplete(boolean success, JSONObject response, JSONObject error) {
					listener.onActionFinish(success, response, error);
				}
				
				@Override
				public void onHaveUpdate() {}
			});
			task.execute();
		} catch (Exception e) {
			Log.e("cart", "save cart error");
		}
	}
	
	/**
	 * Empties the list and zeroes the totals locally before the request runs. The server call goes
	 * to the create endpoint, and the caller's onActionStart fires before it is queued.
	 */
	public void clearCart(final CartTaskManagerListener listener) throws Exception {
		CartApiTask task = new CartApiTask(activity, this, "/api/shopping_list/create", new Bundle(), null);
		product_list.clear();
		resync();
		
		listener.onActionStart();
		task_manager.addTask(task, new CartTaskManagerListener() {
			@Override
			public void onActionStart() {}
			
			@Override
			public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
				listener.onActionFinish(success, response, error);
			}
		});
	}
	
	/**
	 * Builds the params that tell the server which line is meant. A line not yet in the cart is
	 * named by ui_name or EAN. An existing line with a non-empty id is sent by id alone. Otherwise
	 * it is sent by name or EAN, plus recipe_guid when that is non-empty.
	 */
	protected Bundle resolveParams(ProductItem product, ProductItem cart_item) {
		Bundle params = new Bundle();
		if (cart_item == null) {
			if (product.isUserItem()) {
				params.putString("ui_name", product.getName());
			} else {
				params.putString("ean", product.getEan());
			}
		} else {
			if (cart_item.getId() != null && !cart_item.getId().isEmpty()) {
				params.putString("id", cart_item.getId());
			} else {
				if (cart_item.isUserItem()) {
					params.putString("ui_name", cart_item.getName());
				} else {
					params.putString("ean", cart_item.getEan());
				}
				
				if (cart_item.getRecipeGuid() != null && !cart_item.getRecipeGuid().isEmpty()) {
					params.putString("recipe_guid", cart_item.getRecipeGuid());
				}
			}
		}
		
		return params;
	}
	
	/**
	 * Bumps an existing line by 0.1 if measured or by 1 otherwise, so 0.5 becomes 0.6 and 2
	 * becomes 3. A new line starts at the product's average quantity if measured, or else at 1.
	 * The local list and the passed product are updated before the request, and on success the
	 * server's "item_id" becomes the line's id.
	 */
	public CartApiTask addItem(ProductItem product, final CartTaskManagerListener listener) throws Exception {
		ProductItem item = findCartItem(product);
		float new_amount;
		
		Bundle params = resolveParams(product, item);
		String func = item == null ? "/api/shopping_list/add_item" : "/api/shopping_list/update_item";
		
		int logAmount = 1;
		if (item != null) {
			float change = item.isMeasured() ? 0.1f : 1.0f;
			new_amount = Util.round(item.getAmount() + change, 2);
			// The logged amount is the new total truncated to an int, so a measured 0.6 logs as 0.
			logAmount = (int) new_amount;
		} else {
			new_amount = product.isMeasured() ? product.getAvgQuantity() : 1.0f;
		}
		
		((MasterFragmentActivity) activity).agent.logTagProductCart(product, true, logAmount);
		params.putFloat("amount", new_amount);
		
		product.setAmount(new_amount);
		
		final ProductItem new_item;
		
		if (item == null) {
			// A new line stores a clone, so later edits to the caller's product object do not
			// change the cart entry.
			new_item = product.clone();
			new_item.setAmount(new_amount);
			new_item.setUpdatedAt(new Date());
			
			product_list.add(new_item);
		} else {
			item.setAmount(new_amount);
			new_item = item;
		}
		
		resync();
		listener.onActionStart();
		
		CartApiTask task = new CartApiTask(activity, this, func, params, null);
		task_manager.addTask(task, new CartTaskManagerListener() {
			@Override
			public void onActionStart() {}
			
			@Override
			public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
				if (success) {
					new_item.setId(response.optString("item_id"));
				}
				
				listener.onActionFinish(success, response, error);
			}
		});
		
		return task;
	}
	
	/**
	 * Makes the same amount change and local list edit as addItem, but queues nothing, and always
	 * returns null.
	 */
	public CartApiTask addItemLocal(ProductItem product, CartTaskManagerListener listener) throws Exception {
		ProductItem item = findCartItem(product);
		float new_amount;
		
		Bundle params = resolveParams(product, item);
		
		if (item != null) {
			float change = item.isMeasured() ? 0.1f : 1.0f;
			new_amount = Util.round(item.getAmount() + change, 2);
		} else {
			new_amount = product.isMeasured() ? product.getAvgQuantity() : 1.0f;
		}
		
		params.putFloat("amount", new_amount);
		product.setAmount(new_amount);
		
		final ProductItem new_item;
		
		if (item == null) {
			new_item = product.clone();
			new_item.setAmount(new_amount);
			new_item.setUpdatedAt(new Date());
			
			product_list.add(new_item);
		} else {
			item.setAmount(new_amount);
			new_item = item;
		}
		
		resync();
		listener.onActionStart();
		
		return null;
	}
	
	/**
	 * Applies every value in attrs to the passed product and to the cart line, or to a fresh clone
	 * added to the list when there is no match, then sends them to the add or update endpoint. For
	 * analytics, a positive "amount" below the current amount is logged as a removal and any other
	 * positive amount as an addition.
	 */
	public CartApiTask updateItem(ProductItem product, Bundle attrs, final CartTaskManagerListener listener) throws Exception {
		ProductItem item = findCartItem(product);
		
		String func = item == null ? "/api/shopping_list/add_item" : "/api/shopping_list/update_item";
		
		Bundle params = resolveParams(product, item);
		
		if (attrs.getFloat("amount", 0) > 0) {
			boolean add = true;
			// Truncated to an int for logging only, so an amount of 0.5 is logged as 0.
			int amount = (int) attrs.getFloat("amount");
			if (item != null && attrs.getFloat("amount") < item.getAmount()) {
				add = false;
			}
			
			((MasterFragmentActivity) activity).agent.logTagProductCart(product, add, amount);
		}
		
		params.putAll(attrs);
		product.updateData(attrs);
		
		final ProductItem new_item;
		
		if (item != null) {
			item.updateData(attrs);
			new_item = item;
		} else {
			new_item = product.clone();
			new_item.updateData(attrs);
			
			product_list.add(new_item);
		}
		
		resync();
		listener.onActionStart();
		
		CartApiTask task = new CartApiTask(activity, this, func, params, null);
		task_manager.addTask(task, new CartTaskManagerListener() {
			@Override
			public void onActionStart() {}
			
			@Override
			public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
				if (success) {
					new_item.setId(response.optString("item_id"));
				}
				
				listener.onActionFinish(success, response, error);
			}
		});
		
		return task;
	}
	
	/**
	 * Makes the same local changes as updateItem, including the analytics log, but queues no
	 * request and returns null.
	 */
	public CartApiTask updateItemLocal(ProductItem product, Bundle attrs, CartTaskManagerListener listener) throws Exception {
		ProductItem item = findCartItem(product);
		Bundle params = resolveParams(product, item);
		
		if (attrs.getFloat("amount", 0) > 0) {
			boolean add = true;
			int amount = (int) attrs.getFloat("amount");
			if (item != null && attrs.getFloat("amount") < item.getAmount()) {
				add = false;
			}
			
			((MasterFragmentActivity) activity).agent.logTagProductCart(product, add, amount);
		}
		
		params.putAll(attrs);
		product.updateData(attrs);
		
		if (item != null) {
			item.updateData(attrs);
		
		} else {
			item = product.clone();
			item.updateData(attrs);
			
			product_list.add(item);
		}
		
		resync();
		listener.onActionStart();
		
		return null;
	}

	/**
	 * Does nothing when no matching line exists, and then the listener is not called at all.
	 * Otherwise the line is marked removed, dropped from the list and the totals recounted before
	 * the request is queued.
	 */
	public void removeItem(ProductItem product, final CartTaskManagerListener listener) throws Exception {
		ProductItem item = findCartItem(product);
		ProductItem act_item = item;
		
		if (act_item != null) {
			((MasterFragmentActivity) activity).agent.logTagProductCart(product, false, (int) act_item.getAmount());
			
			// The params are resolved before the line is marked removed and dropped from the list,
			// so they still describe it.
			Bundle params = resolveParams(product, item);
			CartApiTask task = new CartApiTask(activity, this, "/api/shopping_list/remove_item", params, null);
			
			act_item.setRemoved();
			product.setRemoved();
			
			product_list.remove(act_item);
			resync();
			listener.onActionStart();
			
			task_manager.addTask(task, new CartTaskManagerListener() {
				@Override
				public void onActionStart() {}
				
				@Override
				public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
					listener.onActionFinish(success, response, error);
				}
			});
		}
	}
	
	/**
	 * Makes the same local removal and analytics log as removeItem, but queues no server request.
	 */
	public void removeItemLocal(ProductItem product, CartTaskManagerListener listener) throws Exception {
		ProductItem item = findCartItem(product);
		ProductItem act_item = item;
		
		if (act_item != null) {
			((MasterFragmentActivity) activity).agent.logTagProductCart(product, false, (int) act_item.getAmount());
			
			Bundle params = resolveParams(product, item);
			CartApiTask task = new CartApiTask(activity, this, "/api/shopping_list/remove_item", params, null);
			
			act_item.setRemoved();
			product.setRemoved();
			
			product_list.remove(act_item);
			resync();
			listener.onActionStart();
		}
	}
	
	/**
	 * Adds one placeholder user item per ingredient, each with amount 1 and tagged with the recipe
	 * GUID, so the list shows the recipe at once. It then queues the add request, whose result is
	 * ignored, followed by a refresh. The caller's onActionFinish reports the refresh result,
	 * after recallUpdate.
	 */
	public void addRecipe(final RecipeItem recipe, final CartTaskManagerListener listener) throws Exception {
		Bundle params = new Bundle();
		params.putString("recipe", recipe.getGuid());
		CartApiTask task = new CartApiTask(activity, this, "/api/shopping_list/add_recipe", params, null);
		
		// Temporarily fill the cart
		for (RecipeIngredient ingredient : recipe.getIngredients()) {
			ProductItem item = new ProductItem();
			item.setUserItem(true, activity);
			item.setName(ingredient.name);
			item.setAmount(1.0f);
			item.setRecipeGuid(recipe.getGuid());
			item.setRecipeName(recipe.getName());
			
			product_list.add(item);
		}
		
		recipe.setInCart(true);
		resync();
		listener.onActionStart();

		task_manager.addTask(task, new CartTaskManagerListener() {
			@Override
			public void onActionStart() {}
			
			@Override
			public void onActionFinish(boolean success, JSONObject response, JSONObject error) {}
		});
		
		CartRefreshTask refresh_task = new CartRefreshTask(activity, this, new Bundle(), null);
		task_manager.addTask(refresh_task, new CartTaskManagerListener() {
			@Override
			public void onActionStart() {}
			
			@Override
			public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
				task_manager.recallUpdate();
				listener.onActionFinish(success, response, error);
			}
		});
	}
	
	/**
	 * Marks the recipe as out of the cart and drops every line tagged with its GUID before the
	 * request is queued.
	 */
	public void removeRecipe(RecipeItem recipe, final CartTaskManagerListener listener) throws Exception {
		Bundle params = new Bundle();
		params.putString("recipe", recipe.getGuid());
		CartApiTask task = new CartApiTask(activity, this, "/api/shopping_list/remove_recipe", params, null);
		
		recipe.setInCart(false);
		
		// The index moves forward only when nothing is removed, because removing shifts the next
		// element into slot j. Advancing after a removal would skip that element.
		for (int j = 0; j < product_list.size(); ) {
			ProductItem product = product_list.get(j);
			if (product.getRecipeGuid() != null && product.getRecipeGuid().equals(recipe.getGuid())) {
				product_list.remove(product);
			} else {
				j++;
			}
		}
		
		resync();
		listener.onActionStart();

		task_manager.addTask(task, new CartTaskManagerListener() {
			@Override
			public void onActionStart() {}
			
			@Override
			public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
				listener.onActionFinish(success, response, error);
			}
		});
	}
	
	public void stopNetworkMonitor() {
		if (task_manager != null) {
			task_manager.stopNetworkMonitor();
		}
	}
	
	public int getTaskSize() {
		return task_manager.getTaskSize();
	}
	
	public void setTaskQueueListener(TaskQueueListener listener) {
		task_manager.setTaskQueueListener(listener);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreatedAt() {
		return created_at;
	}

	public void setCreatedAt(Date created_at) {
		this.created_at = created_at;
	}

	/**
	 * Reloads the list whenever the user's store changes, then calls recallUpdate on the task
	 * manager whether or not the refresh succeeded.
	 */
	@Override
	public void onStoreChange(StoreItem store) {
		refreshCart(new CartTaskManagerListener() {
			@Override
			public void onActionStart() {}
			
			@Override
			public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
				task_manager.recallUpdate();
			}
		});
	}
	
	public void notifyUserItemAdded() {
		for (CartUpdateListener listener : mListeners) {
			listener.onCartUpdated();
		}
	}
}
