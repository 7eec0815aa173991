/*
 * Shows one past order in detail and lets the user change its notes, delivery time, products,
 * payment method, or cancel it. onCreateView builds the page from the order it was given, then
 * populateOrderInfo requests fresh order info; onQueryComplete stores the reply and fetches store
 * info (cached after the first success) and optionally payment fees, and everything ends in
 * onPaymentFee. The shared dialoglayout field decides what onPaymentFee does: when null it redraws
 * products, notes and prices on the page, and when it holds the edit-payment dialog it fills that
 * dialog with payment methods. Every background task reports back to this same instance through
 * the listener interfaces it implements.
 */
package foodie.orderhistory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.ActionApiTask;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.InitDataLoader;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.checkout.CheckoutProductItemRow;
import foodie.mock.foodie4mock.checkout.CheckoutStore;
import foodie.mock.foodie4mock.checkout.ContactInfo;
import foodie.mock.foodie4mock.checkout.DeliverySlot;
import foodie.mock.foodie4mock.checkout.DeliverySummaryFragment;
import foodie.mock.foodie4mock.checkout.PaymentMethodFeeTask;
import foodie.mock.foodie4mock.models.OrderHistoryDeliverySlot;
import foodie.mock.foodie4mock.models.OrderHistoryItem;
import foodie.mock.foodie4mock.models.PaymentMethod;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.profile.ProfileUpdateTask;
import foodie.mock.foodie4mock.store.StoreSelectTask;
import foodie.mock.foodie4mock.views.DynamicLinearLayout;
import foodie.orderediting.ChangePaymentTask;
import foodie.orderediting.OrderEditPagerFragment;
import foodie.orderediting.OrderEditTask;
import foodie.slots.SlotPreviewListener;
import foodie.slots.StorePickupLocationsTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each implemented listener interface is the callback for a task started from this class, so a
 * request's result arrives on the matching callback below rather than on the code that started it.
 */
public class OrderDetailsFragment extends BaseFoodieFragment implements OrderHistoryInfoTask.OrderHistoryInfoListener,
		ImageLoader.ImageLoaderListener, CancelTaskListener, EditDeliveryListener, SlotPreviewListener,
		OrderHistoryListener,OrderStoreTask.OrderStoreListener,
		ChangePaymentTask.ChangePaymentListener, PaymentMethodFeeTask.PaymentMethodFeeListener,
		OrderEditTask.OrderEditListener, ProfileUpdateTask.ProfileUpdateListener {
	public static String TAG = "order_details";
	protected Activity act;
	protected TextView loaderText;
	protected View progressLoader;
	/**
	 * Must be set through setOrder before onCreateView runs, because view setup reads it at once;
	 * later it is replaced by the item returned from the order info request.
	 */
	private OrderHistoryItem order;
	private View mainView = null;
	private LinearLayout noSpinnerView = null;
	private TextView name = null;
	private TextView street = null;
	private TextView zip_and_city = null;
	private TextView phone = null;
	private TextView email = null;
	private TextView orderIdTv = null;
	private TextView orderStatusTv = null;
	private TextView orderStoreTv = null;
	private TextView orderPaymentStatusTv = null;
	private TextView deliveryDateTitleTv = null;
	private TextView deliveryDateTv = null;
	private ImageView orderDateEditButton = null;
	private TextView pickupLocationTitleTv = null;
	private TextView pickupLocationTv = null;
	private TextView orderPriceTv = null;
	private TextView orderPaymentType = null;
	private TextView driverNoteTv = null;
	private ImageView driverNoteEditButton = null;
	private TextView pickupNoteTv = null;
	private ImageView pickupNoteEditButton = null;
	private ImageView orderIcon = null;
	private TextView pickupInstructionsTv = null;
	private Button cancelOrderButton = null;
	private LinearLayout productListLayout = null;
	private LinearLayout historyListLayout = null;
	private String orderType;
	protected ImageLoader imageLoader = null;

	/**
	 * These two values serve as the note type chosen in showNoteDialog, as the JSON key of the
	 * order update request, and as the JSON key of the profile update in recordNewMessages.
	 */
	public static final String PICKER = "collector_message";
	public static final String DRIVER = "driver_message";
	private EditDeliveryListener editListener;

	private View editProducts = null;
	private ImageView paymentEditButton = null;

	private RadioGroup paymentMethods = null;
	private EditText loyaltyInput;

	/**
	 * Both fields point at this fragment, and the payment tasks receive them as their callback
	 * target.
	 */
	public OrderStoreTask.OrderStoreListener paymentListener = this;
	public ChangePaymentTask.ChangePaymentListener changePaymentListener = this;

	/**
	 * Store info from the last OrderStoreTask reply. Once a successful reply is held,
	 * onQueryComplete skips the store request and goes straight to the fee check.
	 */
	private JSONObject checkoutStoreObj;
	private boolean checkoutStoreSuccess = false;

	/**
	 * Fee for paying on delivery. It stays 0 until onPaymentFee stores a value, and
	 * populateOrderPaymentType appends it to the label only when it is above 0.
	 */
	public double fee = 0.00;
	/**
	 * Holds the store-level on-delivery methods from the last payment dialog build, taken before
	 * any pickup-location override.
	 */
	public List<PaymentMethod> delMethods = null;
	/**
	 * When this is null, onPaymentFee redraws the page. When it holds an inflated edit_payment
	 * layout, onPaymentFee fills that layout with payment choices. onQueryComplete resets it to
	 * null, and the payment button and onChangePaymentStart set it.
	 */
	View dialoglayout;
	View dialogloader;
	RadioButton onlineRadio;
	RadioButton onDeliveryRadio;
	/**
	 * Loader dialog shown by onChangePaymentStart and dismissed by onChangePayment, so the start
	 * callback has to run before the finish callback.
	 */
	AlertDialog loaderAlertDialog;
	
	/**
	 * Call before the fragment's view is created. onCreateView and the populate methods
	 * dereference the order without a null check.
	 */
	public void setOrder(final OrderHistoryItem order) {
		this.order = order;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The image loader is created here, before any view exists, because product rows and the
		// pickup map dialog both use this one loader and clean releases it.
		initImageLoader();
		setHasOptionsMenu(true);
		// Kept as a field so the anonymous dialog listener in showNoteDialog can pass this
		// fragment to EditDeliveryTask as its callback.
		editListener = this;
	}

	protected void initImageLoader() {
		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
		imageLoader.setNoImageResource(R.drawable.product_no_image);
	}

	/**
	 * Requests the pickup locations of the order's store across all assortment groups. The reply
	 * reaches onPickupLocations, which finds this order's location by pickup id.
	 */
	private void launchStorePickupLocationTask() {
		Bundle params = new Bundle();
		params.putString("assortment_groups", "all");
		params.putString("guid", order.getStoreGuid());
		try {
			StorePickupLocationsTask task = new StorePickupLocationsTask(root, "/api/order/collection_stores", params, this);
			task.execute(new Void[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order of these calls matters. populateStoreInfo may start the pickup-location request,
	 * populateOrderInfo starts the order info request whose callbacks later redraw parts of the
	 * page, and click listeners are attached last, once every view has been found.
	 */
	public void populateViews() {
		populateStoreInfo();
		populateOrderInfo();
		populateOrderStatus();
		populateOrderPaymentType();
		populateOrderDeliveryTime();
		populateOrderPrice();
		populateNote();
		populateContactInfo();
		populateHistory();
		initOnClickListeners();
	}

	/**
	 * Opens a dialog prefilled with the current note. A DRIVER type edits the driver note and any
	 * other value, including an empty string, edits the picker note.
	 */
	public void showNoteDialog(final String noteType) {
		LayoutInflater inflater = root.getLayoutInflater();
		final View dialoglayout = inflater.inflate(R.layout.edit_note, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(root);
		final EditText et = (EditText) dialoglayout.findViewById(R.id.picker_note);
		TextView picker_note_title =(TextView) dialoglayout.findViewById(R.id.picker_note_title);
		if (noteType.equals(DRIVER)) {
			et.setText(driverNoteTv.getText());
			et.setHint(R.string.note_to_driver_hint);
			picker_note_title.setText(R.string.note_to_driver);
		} else {
			et.setText(pickupNoteTv.getText());
			et.setHint(R.string.note_to_picker_hint);
			picker_note_title.setText(R.string.note_to_picker);
		}

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();

					// The server update is started, then the label and the local order are changed
					// right away without waiting for the reply. onDeliverySlotChanged only shows a
					// toast, so a failed save leaves the new text visible.
					try {
						JSONObject content = new JSONObject();
						content.put("order_id", order.getOrder_id());
						content.put("crc", order.getCrc());
						content.put(noteType, et.getText().toString());
						EditDeliveryTask changeTask = new EditDeliveryTask(root, "/api/order/update", content,
								editListener);
						changeTask.execute(new Void[0]);
						if (noteType.equals(DRIVER)) {
							driverNoteTv.setText(et.getText().toString());
							order.setDriverNote(et.getText().toString());
						} else {
							pickupNoteTv.setText(et.getText().toString());
							order.setPickupNote(et.getText().toString());
						}
						// The same note is also saved to the user's profile under the same key.
						recordNewMessages(et.getText().toString(), noteType);
						et.invalidate();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					dialog.dismiss();
					break;
				}
			}
		};
		builder.setView(dialoglayout);
		builder.setPositiveButton(R.string.save, dialogClickListener);
		builder.setNegativeButton(R.string.cancel, dialogClickListener);
		builder.show();
	}

	/**
	 * Sends a profile update whose only key is the note type and copies the message into the
	 * in-memory current user. A JSONException can only come from building the profile object;
	 * failures inside the try are logged and ignored.
	 */
	protected void recordNewMessages(final String message, final String noteType) throws JSONException {

		JSONObject profile = new JSONObject();
		profile.put(noteType, message);
		try {
			ProfileUpdateTask task = new ProfileUpdateTask(root, profile, this);
			task.execute(new Void[0]);
			if (noteType.equalsIgnoreCase("driver_message")) {
				root.getCurrentUser().setDriverMessage(message);
			}
			if (noteType.equalsIgnoreCase("collector_message")) {
				root.getCurrentUser().setPickerMessage(message);
			}
		} catch (Exception e) {
			Log.e("profile", "parsing error");
			Log.e("profile", Log.getStackTraceString(e));
		}

	}

	/**
	 * On the first call, inflates and binds all views and shows the spinner until the order info
	 * reply arrives. On later calls the stored view is reused and a fresh order info request is
	 * started instead of binding again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
		if (mainView == null) {
			findViews(inflater, group);
			noSpinnerView.setVisibility(View.GONE);
			progressLoader.setVisibility(View.VISIBLE);
		} else {
			refresh();
		}

		// Edit controls appear only when the order reports itself editable and its payment is not
		// PENDING.
		if (order.isEditable() && order.getPaymentStatus() != OrderHistoryItem.PENDING) {
			toggleEditViews(true);
		} else {
			toggleEditViews(false);
		}
		populateViews();

		return mainView;
	}

	/**
	 * The cancel button is checked for null because findViewById returns null when the layout has
	 * no remove_order view. The other two views are used without a check.
	 */
	private void initOnClickListeners() {
		if (cancelOrderButton != null) {
			cancelOrderButton.setOnClickListener(new CancelOrderOnClickListener());
		}
		editProducts.setOnClickListener(new EditProductOnClickListener());
		paymentEditButton.setOnClickListener(new EditPaymentOnClickListener());
	}

	/**
	 * The pickup-location lookup runs only for delivery type 1 and only when the order has a store
	 * guid.
	 */
	private void populateStoreInfo() {
		if (orderStoreTv != null && order.getStoreGuid() != null) {
			orderStoreTv.setText(root.convertStoreGuidToName(order.getStoreGuid()));
			if (order.getDeliveryType() == 1) {
				launchStorePickupLocationTask();
			}
		}
		if (order.getPaymentStatus() == OrderHistoryItem.PENDING) {
			orderPaymentStatusTv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Formats with two decimals in the configured locale, then appends the currency. For example,
	 * 12.5 becomes "12.50" or "12,50" depending on the locale.
	 */
	private void populateOrderPrice() {
		if (orderPriceTv != null) {
			orderPriceTv.setText(String.format(AppConfig.getInstance().getLocale(), "%.2f", order.getPrice())
					+ AppConfig.getInstance().getCurrency());
		}
	}

	/**
	 * Delivery type 0 uses the delivery title. Any other type uses the pickup title and shows the
	 * pickup location rows, which onPickupLocations fills in later.
	 */
	private void populateOrderDeliveryTime() {

		if (order.getDeliveryType() == 0) {
			deliveryDateTitleTv.setText(getResources().getText(R.string.delivery_time_title));
		} else {
			deliveryDateTitleTv.setText(getResources().getText(R.string.pickup_time_title));
			pickupLocationTv.setVisibility(View.VISIBLE);
			pickupLocationTitleTv.setVisibility(View.VISIBLE);
		}
		final OrderHistoryDeliverySlot slot = order.getDelivery_slot();
		deliveryDateTv.setText(Util.format_time(order.getDelivery_date(), true, false) + " | " + slot.start + " - "
				+ slot.end);
	}

	/**
	 * Shows the first history code that is not 12. If every code is 12, the loop ends on the last
	 * one. For example, [12, 12, 5] gives 5 and [12, 12] gives 12. With no codes or no dates, a
	 * fixed waiting status is shown.
	 */
	private void populateOrderStatus() {

		int delivery_type = order.getDeliveryType();

		if (order.getHistory_codes().size() > 0 && order.getHistory_dates().size() > 0) {

			int code = 0;
			for (int i = 0; i < order.getHistory_codes().size(); i++) {
				code = order.getHistory_codes().get(i);
				if (code != 12) {
					break;
				}
			}
			orderStatusTv.setText(OrderHistoryRowAdapter.getStatusText(code, delivery_type));
			orderIcon.setImageResource(OrderHistoryRowAdapter.getIconDrawable(code, delivery_type));
		} else {
			orderStatusTv.setText(R.string.order_waiting_active);
			orderIcon.setImageResource(R.drawable.order_waiting_collecting_active);
		}
	}

	/**
	 * Besides setting the title, this starts the order info request, so every call of
	 * populateViews sends one more request.
	 */
	private void populateOrderInfo() {
		if (orderIdTv != null) {
			int vendorid = order.getVendor_id();
			String title = getString(R.string.order_item_title);
			orderIdTv.setText(title + " #" + vendorid);
			callForInfo();
		}
	}

	/**
	 * One listener class serves both buttons and tells them apart by view id.
	 */
	private void populateNote() {
		driverNoteEditButton.setOnClickListener(new EditNoteOnClickListener());
		pickupNoteEditButton.setOnClickListener(new EditNoteOnClickListener());
	}

	/**
	 * Rebuilds the status history from scratch. Codes and dates are paired by index, so the dates
	 * list must be at least as long as the codes list.
	 */
	private void populateHistory() {
		List<Integer> history_codes = order.getHistory_codes();
		List<Date> history_dates = order.getHistory_dates();
		historyListLayout.removeAllViews();
		for (int i = 0; i < history_codes.size(); i++) {
			OrderhistoryHistoryRow child = new OrderhistoryHistoryRow(root);
			child.setTypeOfDelivery(order.getDeliveryType());
			child.populate(history_codes.get(i), history_dates.get(i));
			historyListLayout.addView(child);
		}
		if (history_codes.size() >= 1 && history_codes != null) {
			historyListLayout.setVisibility(View.VISIBLE);
		} else {
			historyListLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Street and zip/city are shown only for delivery type 0. For pickup orders they are hidden
	 * and the order's address is not read.
	 */
	private void populateContactInfo() {
		ContactInfo contact = new ContactInfo();
		contact.name = order.getName();
		contact.phone = order.getPhone();
		contact.email = order.getEmail();
		if (order.getDeliveryType() == 0) {
			contact.street = order.getStreet_address();
			contact.zip = order.getZip();
			contact.city = order.getCity();
			street.setVisibility(View.VISIBLE);
			zip_and_city.setVisibility(View.VISIBLE);
			street.setText(contact.street);
			zip_and_city.setText(contact.zip + " " + contact.city);
		} else {
			street.setVisibility(View.GONE);
			zip_and_city.setVisibility(View.GONE);
		}
		name.setText(contact.name);
		phone.setText(contact.phone);
		email.setText(contact.email);
	}

	/**
	 * Payment type 0 shows pay on delivery plus the fee when it is above 0, type 2 shows online
	 * payment, and every other value shows invoicing.
	 */
	private void populateOrderPaymentType() {
		int payment_type = order.getPaymentType();
		if (payment_type == 0) {
			orderPaymentType.setText(R.string.pay_on_delivery);
			if(fee > 0){
				String feeText = Util.formatCurrency(fee);
				orderPaymentType.setText(orderPaymentType.getText().toString() + " (+" + feeText +")");
			}
		} else if (payment_type == 2) {
			orderPaymentType.setText(R.string.online_payment);
		} else {
			orderPaymentType.setText(R.string.invoicing);
		}
	}

	/**
	 * Sends the same order info request as refresh but leaves the spinner alone. The reply reaches
	 * onQueryComplete(Boolean, OrderHistoryItem).
	 */
	private void callForInfo() {
		Bundle paramsInfo = new Bundle();
		paramsInfo.putInt("order_id", order.getOrder_id());
		try {
			OrderHistoryInfoTask task = new OrderHistoryInfoTask(root, "/api/order/info", paramsInfo, this);
			task.execute(new Void[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the spinner and requests the order again. onQueryComplete and onPaymentFee hide the
	 * spinner when the reply has been drawn.
	 */
	public void refresh() {
		noSpinnerView.setVisibility(View.GONE);
		progressLoader.setVisibility(View.VISIBLE);

		Bundle params = new Bundle();
		params.putInt("order_id", order.getOrder_id());
		try {
			OrderHistoryInfoTask task = new OrderHistoryInfoTask(root, "/api/order/info", params, this);
			task.execute(new Void[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mainView.invalidate();
	}

	@Override
	public void onQueryStart(boolean start) {
	}

	/**
	 * Sends the order id as a string together with the crc. Index 0 is passed as the position, and
	 * the reply reaches onCancelRequestComplete.
	 */
	public void cancelOrder() {
		Bundle params = new Bundle();
		params.putString("crc", order.getCrc());
		params.putString("order_id", Integer.toString(order.getOrder_id()));
		try {
			CancelOrderTask cancelTask = new CancelOrderTask(root, "/api/order/cancel", params, this, 0);
			cancelTask.execute(new Void[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * First step after an order info reply. On success it stores the new order and moves on to the
	 * fee check, fetching store info first if no successful store reply is cached. On failure it
	 * hides the spinner and shows an error.
	 */
	@Override
	public void onQueryComplete(Boolean success, OrderHistoryItem order) {
		if (success) {
			this.order = order;
			// Clearing this makes the next onPaymentFee call redraw the page instead of filling a
			// payment dialog.
			dialoglayout = null;
			StoreItem store = root.convertStoreGuidToStoreItem(order.getStoreGuid());
			if (this.checkoutStoreSuccess && this.checkoutStoreObj != null) {
				checkForDeliveryMethodFee();
			} else {
				CheckoutStore checkoutStore = new CheckoutStore();
				checkoutStore.init_from_store_item(store);

				try {
					Bundle params = new Bundle();
					params.putString("store_guid", order.getStoreGuid());
					OrderStoreTask storeTask = new OrderStoreTask(root, "/api/order/store_info", params,
							this.paymentListener);
					storeTask.execute();

				} catch (Exception ex) {

				}
			}

		} else {
			progressLoader.setVisibility(View.GONE);
			noSpinnerView.setVisibility(View.VISIBLE);
			Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handed to every product row drawn in onPaymentFee. A row reports a changed item here, and
	 * the whole product list is then sent to the server.
	 */
	public class StatusUpdateListener {

		public void onStatusChange(ProductItem item) {

			saveOrderToApi(item);
		}
	}

	@Override
	public void clean() {
		if (imageLoader != null) {
			imageLoader.clean();
		}
	}

	@Override
	public void onCancelRequestComplete(boolean success, int position) {
		if (success) {
			root.popFragment(true);
		} else {
			progressLoader.setVisibility(View.GONE);
			noSpinnerView.setVisibility(View.VISIBLE);
			Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_SHORT).show();
		}
	}

	public void setType(String type) {
		orderType = type;
	}

	/**
	 * Asks for confirmation first. Only the positive button shows the spinner and sends the cancel
	 * request.
	 */
	private class CancelOrderOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						progressLoader.setVisibility(View.VISIBLE);
						noSpinnerView.setVisibility(View.GONE);
						cancelOrder();
						dialog.dismiss();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						dialog.dismiss();
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(root);
			builder.setMessage(R.string.order_history_cancel_confirm_title)
					.setPositiveButton(R.string.yes, dialogClickListener)
					.setNegativeButton(R.string.no, dialogClickListener).show();
		}
	}

	private class EditNoteOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Stays empty if the clicked view is neither note button, which showNoteDialog treats
			// as the picker note.
			String noteType = "";
			int viewId = v.getId();
			if (viewId == R.id.driver_note_edit_button) {
				noteType = DRIVER;
			} else if (viewId == R.id.pickup_note_edit_button) {
				noteType = PICKER;
			}
			showNoteDialog(noteType);
		}

	}

	/**
	 * Opens the delivery-time editor for the current order object.
	 */
	private class EditTimeOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ChangeDeliveryTimeFragment c = new ChangeDeliveryTimeFragment();
			c.setOrder(order);
			root.pushFragment(c, ChangeDeliveryTimeFragment.TAG);
		}

	}

	/**
	 * Editing needs the order's store to be the user's current store. If it already is, the editor
	 * opens at once; otherwise the store is switched first and the editor opens in the task's
	 * success callback.
	 */
	private class EditProductOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (order != null) {
				if (order.getStoreGuid().contentEquals(root.getCurrentUser().getStoreGuid())) {
					root.startOrderEditing(order);
					Fragment f = new OrderEditPagerFragment();
					Bundle bl = new Bundle();
					bl.putLong("order_id", order.getOrder_id());
					f.setArguments(bl);
					root.pushFragment(f, OrderEditPagerFragment.TAG);
					root.setTitle(R.string.order_editing);
					return;
				}
				// Records the user's current store guid in preferences before switching to the
				// order's store.
				root.getPreferences().edit().putString("saved_store_guid", root.getCurrentUser().getStoreGuid()).commit();

				// The order belongs to another store: select that store first, then open the editor
				try {
					ActionApiTask task = new StoreSelectTask(root, order.getStoreGuid(), new ActionApiListener() {
						@Override
						public void onQueryStart(boolean success) {
							progressLoader.setVisibility(View.VISIBLE);
						}

						@Override
						public void onComplete(boolean success) {
							progressLoader.setVisibility(View.INVISIBLE);
							if (success) {
								Toast.makeText(root, root.getText(R.string.store_selected), Toast.LENGTH_LONG).show();
								root.getCurrentUser().setOrderEditStore(root.convertStoreGuidToStoreItem(order.getStoreGuid()));
								root.startOrderEditing(order);

								Fragment f = new OrderEditPagerFragment();
								Bundle bl = new Bundle();
								bl.putLong("order_id", order.getOrder_id());
								f.setArguments(bl);
								root.pushFragment(f, OrderEditPagerFragment.TAG);
								root.setTitle(R.string.order_editing);
							} else {
								Toast.makeText(root, root.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
							}
						}
					});
					// Gives the store-select task the store cache file and namespace from
					// InitDataLoader.
					task.setCacheFile(InitDataLoader.STORE_CACHE_FILE, InitDataLoader.CACHE_NAMESPACE);
					task.execute();
				} catch (Exception e) {
					Toast.makeText(root, root.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
					Log.e("store", Log.getStackTraceString(e));
				}
			}
		}

	}

	private class EditPaymentOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Whole days until delivery, with integer division dropping the fraction. For example,
			// 6.9 days gives 6 and the dialog opens, while 7.2 days gives 7 and only the toast
			// shows. Past dates give 0 or less and are allowed.
			Date rowDate = Util.parse_time(order.getDelivery_date());
			int diffDays = (int) ((rowDate.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24));
			if (diffDays > 6) {
				Toast.makeText(root, R.string.payment_7days, Toast.LENGTH_SHORT).show();
			} else {
				LayoutInflater inflater = root.getLayoutInflater();
				dialoglayout = inflater.inflate(R.layout.edit_payment, null);
				dialogloader = dialoglayout.findViewById(R.id.progressloader);
				paymentMethods = (RadioGroup) dialoglayout.findViewById(R.id.payment_methods);
				AlertDialog.Builder builder = new AlertDialog.Builder(root);
				builder.setView(dialoglayout);
				// No listener is passed here because the positive button gets its own listener
				// after show. That way a loyalty-card validation error can return without closing
				// the dialog.
				builder.setPositiveButton(R.string.save, null);
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				// The dialog opens with its loader visible. The OrderStoreTask started at the end
				// of this method leads to onPaymentFee, which fills in the payment choices.
				final AlertDialog ad = builder.show();

				ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							JSONObject content = new JSONObject();
							content.put("order_id", order.getOrder_id());
							content.put("crc", order.getCrc());
							// The radio fields are set by onPaymentFee. They keep the buttons from
							// an earlier dialog until that callback runs again.
							if (onlineRadio != null && onlineRadio.isChecked()) {
								content.put("payment_type", 2);
								JSONObject params = new JSONObject();
								params.put("redirect_url", AppConfig.getInstance().getSiteBaseUrl() + "checkout/ack_payment");
								if(loyaltyInput.getText().toString().length()>0){
									// Whitespace is removed before the length check. For example,
									// "12345 67890" becomes 10 characters and passes, while a
									// non-empty result of any other length keeps the dialog open
									// with an error.
									String processed = loyaltyInput.getText().toString().replaceAll("\\s+","");
									if((processed.length() != 10 && processed.length() > 0)){
										loyaltyInput.setError(root.getString(R.string.error_invalid_loyalty));
										loyaltyInput.requestFocus();
										return;
									}
									root.getCurrentUser().setLoyaltyCard(loyaltyInput.getText().toString());
									params.put("loyalty_customer_id", root.getCurrentUser().getLoyaltyCard());
								}
								params.put("use_wallet", true);
								content.put("payment_params", params);

								ChangePaymentTask task = new ChangePaymentTask(root, "/api/order/change_payment_method",
										content, changePaymentListener);
								task.execute();
							} else if (onDeliveryRadio != null && onDeliveryRadio.isChecked()) {
								// Switching to pay on delivery sends a request only when the order
								// is currently paid online (type 2). In every other case the
								// dialog just closes.
								if (order.getPaymentType() == 2) {
									content.put("payment_type", 0);
									ChangePaymentTask task = new ChangePaymentTask(root,
											"/api/order/change_payment_method", content, changePaymentListener);
									task.execute();
								}
							}
						} catch (Exception e) {
							Log.e("payment", Log.getStackTraceString(e));
							Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_SHORT).show();
						}

						ad.dismiss();
					}
				});
				// Clearing these window flags allows the soft keyboard to open for the loyalty
				// card field inside the dialog.
				ad.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

				StoreItem store = root.convertStoreGuidToStoreItem(order.getStoreGuid());
				CheckoutStore checkoutStore = new CheckoutStore();
				checkoutStore.init_from_store_item(store);

				try {
					Bundle params = new Bundle();
					params.putString("store_guid", order.getStoreGuid());
					OrderStoreTask storeTask = new OrderStoreTask(root, "/api/order/store_info", params,
							paymentListener);
					storeTask.execute();
				} catch (Exception ex) {
					Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_SHORT).show();
					dismiss();
				}
			}

		}

	}

	/**
	 * Binds every view of the order_summary layout into fields. It runs once per fragment
	 * instance, because onCreateView reuses mainView afterwards.
	 */
	private void findViews(LayoutInflater inflater, ViewGroup group) {
		mainView = inflater.inflate(R.layout.order_summary, group, false);

		noSpinnerView = (LinearLayout) mainView.findViewById(R.id.layout_no_spinner);
		orderIdTv = (TextView) mainView.findViewById(R.id.order_id);
		orderStatusTv = (TextView) mainView.findViewById(R.id.order_status);
		orderStoreTv = (TextView) mainView.findViewById(R.id.order_store);
		orderPaymentStatusTv = (TextView) mainView.findViewById(R.id.order_payment);
		orderPaymentType = (TextView) mainView.findViewById(R.id.order_type);
		deliveryDateTv = (TextView) mainView.findViewById(R.id.order_date);
		orderDateEditButton = (ImageView) mainView.findViewById(R.id.order_date_edit_button);
		deliveryDateTitleTv = (TextView) mainView.findViewById(R.id.order_date_title);
		pickupLocationTv = (TextView) mainView.findViewById(R.id.pickup_location);
		pickupLocationTitleTv = (TextView) mainView.findViewById(R.id.pickup_location_title);
		orderPriceTv = (TextView) mainView.findViewById(R.id.order_price);
		name = (TextView) mainView.findViewById(R.id.name);
		cancelOrderButton = (Button) mainView.findViewById(R.id.remove_order);
		productListLayout = (LinearLayout) mainView.findViewById(R.id.product_list);
		historyListLayout = (LinearLayout) mainView.findViewById(R.id.order_history_list);
		street = (TextView) mainView.findViewById(R.id.street);
		zip_and_city = (TextView) mainView.findViewById(R.id.zip_and_city);
		phone = (TextView) mainView.findViewById(R.id.phone);
		email = (TextView) mainView.findViewById(R.id.email);
		orderIcon = (ImageView) mainView.findViewById(R.id.order_icon);
		pickupInstructionsTv = (TextView) mainView.findViewById(R.id.pickup_location_instructions);
		driverNoteTv = (TextView) mainView.findViewById(R.id.driver_note);
		driverNoteEditButton = (ImageView) mainView.findViewById(R.id.driver_note_edit_button);
		pickupNoteTv = (TextView) mainView.findViewById(R.id.pickup_note);
		pickupNoteEditButton = (ImageView) mainView.findViewById(R.id.pickup_note_edit_button);
		progressLoader = mainView.findViewById(R.id.progressloader);
		editProducts = mainView.findViewById(R.id.order_products_edit_row);
		paymentEditButton = (ImageView) mainView.findViewById(R.id.payment_edit_button);

		// The loader text is looked up inside the progress loader, so the loader view must exist
		// in the layout.
		loaderText = (TextView) progressLoader.findViewById(R.id.loadertext);
	}

	/**
	 * The time-edit listener is attached on every call. The driver note row is shown only for
	 * delivery type 0, and show=false hides the driver note edit button for any delivery type.
	 */
	private void toggleEditViews(boolean show) {
		TextView driver_note_label = (TextView) mainView.findViewById(R.id.driver_note_label);
		orderDateEditButton.setOnClickListener(new EditTimeOnClickListener());
		if (order.getDeliveryType() != 0) {
			driver_note_label.setVisibility(View.GONE);
			driverNoteEditButton.setVisibility(View.GONE);
			driverNoteTv.setVisibility(View.GONE);
		} else {
			driver_note_label.setVisibility(View.VISIBLE);
			driverNoteEditButton.setVisibility(View.VISIBLE);
			driverNoteTv.setVisibility(View.VISIBLE);
		}
		
		if (show) {
			cancelOrderButton.setVisibility(View.VISIBLE);
			orderDateEditButton.setVisibility(View.VISIBLE);
			editProducts.setVisibility(View.VISIBLE);
			paymentEditButton.setVisibility(View.VISIBLE);
			pickupNoteEditButton.setVisibility(View.VISIBLE);
		} else {
			cancelOrderButton.setVisibility(View.GONE);
			orderDateEditButton.setVisibility(View.GONE);
			editProducts.setVisibility(View.GONE);
			paymentEditButton.setVisibility(View.GONE);
			driverNoteEditButton.setVisibility(View.GONE);
			pickupNoteEditButton.setVisibility(View.GONE);
		}
	}


	@Override
	public void onQueryComplete(Boolean success, List<OrderHistoryItem> listArray, int numResult) {
		order = listArray.get(0);
		deliveryDateTv.setText(Util.format_time(order.getDelivery_date(), true, false) + " | "
				+ order.getDelivery_slot().start + " - " + order.getDelivery_slot().end);
		populateViews();

	}

	@Override
	public void onLoadMoreItems(Boolean success, List<OrderHistoryItem> listArray, int num_result) {

	}

	/**
	 * The action bar title gets "#" and the vendor id only when the order is known and the id is
	 * not 0.
	 */
	@Override
	public void onResume() {
		super.onResume();
		String title = getString(R.string.order_item_title);
		if (order != null && order.getVendor_id() != 0) {
			int vendorid = order.getVendor_id();
			title = title + " #" + vendorid;
		}
		root.getActionBar().setTitle(title);
		root.invalidateOptionsMenu();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.master, menu);
	}

	@Override
	public void onDeliverySlotChanged(boolean success) {
		if (success) {
			Toast.makeText(root, R.string.note_updated, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onDeliverySlots(boolean success, ArrayList<DeliverySlot> slots) {

	}

	@Override
	public void onPickupLocations(boolean success, List<StoreItem> locList) {
		StoreItem storeItem = null;
		// A failed request gives no list; it finds no location, as an empty one does.
		if (locList == null)
			locList = new ArrayList<StoreItem>();
		for (StoreItem s : locList) {
			if (order.getPickupId() == Integer.parseInt(s.getPickupId())) {
				storeItem = s;
				break;
			}
		}
		if (storeItem == null) {
			Log.e("error", "pickup location error");
		} else {
			final StoreItem myStoreItem = storeItem;
			final String store_url = myStoreItem.getPickupUrl();
			// The map image URL is the image domain, a slash, then the location's pickup URL.
			final String baseImgUrl = AppConfig.getInstance().getImageDomain() + "/";
			final List<String> instructionsArray = myStoreItem.getPickupInstructions();
			final String address = myStoreItem.getAddress();
			final String name = myStoreItem.getName();
			String locationText = name + "\n" + address;
			pickupLocationTv.setText(locationText);
			pickupInstructionsTv.setVisibility(View.VISIBLE);

			pickupInstructionsTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					LayoutInflater inflater = getActivity().getLayoutInflater();
					final View dialogLayout = inflater.inflate(R.layout.pickup_instructions, null);
					ImageView pickup_map = (ImageView) dialogLayout.findViewById(R.id.pickup_map);
					float scale = getResources().getDisplayMetrics().density;
					// Converts 4 dp to pixels, rounding to nearest. For example, density 2.0 gives
					// 4 * 2 + 0.5 = 8.5, which becomes 8.
					int padding = (int) (4 * scale + 0.5f);
					imageLoader.DisplayImage(baseImgUrl + store_url, root, pickup_map, 0, 0);
					LinearLayout instructions = (LinearLayout) dialogLayout.findViewById(R.id.layout_instructions);
					for (int i = 0; i < instructionsArray.size(); i++) {
						TextView instructions_text = new TextView(root);
						instructions_text.setText(instructionsArray.get(i));
						instructions_text.setPadding(0, 0, 0, padding);
						instructions.addView(instructions_text);
						View separator = new View(root);
						separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
						separator.setBackgroundColor(getResources().getColor(R.color.light_gray));
						instructions.addView(separator);
					}

					final String phoneNumber = myStoreItem.getPickupPhone();
					LinearLayout pickup_phone_button = (LinearLayout) dialogLayout.findViewById(R.id.pickup_contact_phone_button);
					pickup_phone_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							callIntent.setData(Uri.parse("tel:" + phoneNumber));
							startActivity(callIntent);
						}
					});

					LinearLayout gMapButton = (LinearLayout) dialogLayout.findViewById(R.id.pickup_open_on_gmaps_button);
					gMapButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							float latitude = (float) myStoreItem.getPickupLat();
							float longitude = (float) myStoreItem.getPickupLon();
							// Locale.ENGLISH keeps a dot as the decimal separator in the geo URI
							// whatever the device locale. The store name is added in parentheses
							// as the place label.
							String uri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(" + root.convertStoreGuidToName(order.getStoreGuid()) + ")",
									latitude, longitude, latitude, longitude);
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
							root.startActivity(intent);
						}
					});

					builder.setView(dialogLayout);
					// The root's konto flag chooses which dialog title string is used.
					if (root.konto)
						builder.setTitle(R.string.pickup_instruction_ee);
					else
						builder.setTitle(R.string.pickup_instruction);

					builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					builder.create().show();
				}
			});
		}
	}

	/**
	 * When the fee feature is on, the fee request answers through onPaymentFee. Otherwise
	 * onPaymentFee is called directly with a fee of 0, so the flow reaches it either way. If the
	 * task cannot be created, the order is requested again.
	 */
	public void checkForDeliveryMethodFee() {
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.PAYMENT_METHOD_FEE)) {
			Bundle params = new Bundle();
			params.putString("store_guid", order.getStoreGuid());
			try {
				PaymentMethodFeeTask feeTask = new PaymentMethodFeeTask(root, "/api/store/payment_method_fees",
						params, this);
				feeTask.execute();
			} catch (Exception ex) {
				ex.printStackTrace();
				this.refresh();
			}
		} else {
			this.onPaymentFee(false, false, 0.00);
		}
	}

	@Override
	public void onOrderStore(boolean success, JSONObject obj) {
		this.checkoutStoreSuccess = success;
		this.checkoutStoreObj = obj;
		this.checkForDeliveryMethodFee();
	}

	/**
	 * Adds one card row per method to the given view, which must be a DynamicLinearLayout.
	 */
	public void inflateCards(View view, List<PaymentMethod> methods) {
		DynamicLinearLayout payment_cards = (DynamicLinearLayout) view;

		LayoutInflater inflater = root.getLayoutInflater();
		for (int i = 0; i < methods.size(); i++) {

			final PaymentMethod paymentMethod = methods.get(i);
			final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.supported_card_row, null);

			ImageView cardImage = (ImageView) row.findViewById(R.id.card_image);
			TextView cardDesc = (TextView) row.findViewById(R.id.card_desc);

			// Image and text are looked up by name at runtime. getIdentifier returns 0 when no
			// resource matches, and then the row keeps its layout defaults.
			int imageRes = root.getResources().getIdentifier(paymentMethod.getImageString(), "drawable", root.getPackageName());
			int textRes = root.getResources().getIdentifier(paymentMethod.getTextDescKey(), "string", root.getPackageName());
			if (imageRes > 0) {
				cardImage.setImageResource(imageRes);
			}
			if (textRes > 0) {
				cardDesc.setText(root.getText(textRes));
			}
			payment_cards.addView(row);
		}
	}

	@Override
	public void onChangePayment(boolean success, String checkoutUrl) {
		loaderAlertDialog.dismiss();
		progressLoader.setVisibility(View.INVISIBLE);
		if (success && (checkoutUrl == null || "null".equals(checkoutUrl))) {
			Toast.makeText(root, R.string.payment_updated, Toast.LENGTH_SHORT).show();
			refresh();
		} else if (success && checkoutUrl != null && !"null".equals(checkoutUrl)) {
			DeliverySummaryFragment f = new DeliverySummaryFragment();
			root.pushFragment(f, "checkout");
			f.orderEditing = true;
			root.blockBackButton = true;
			root.getActionBar().hide();
			f.showOnlinePaymentIframe(checkoutUrl, order.toOrder());
		} else if (!success) {
			Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onChangePaymentStart() {
		dialoglayout = root.getLayoutInflater().inflate(R.layout.edit_payment, null);
		dialogloader = dialoglayout.findViewById(R.id.progressloader);
		AlertDialog.Builder builder = new AlertDialog.Builder(root);
		builder.setView(dialoglayout);
		loaderAlertDialog = builder.show();

	}

	public double getFee() {
		return this.fee;
	}

	@Override
	public void onPaymentFee(boolean success, boolean enabled, double fee) {
		this.fee = fee;
		if (this.checkoutStoreSuccess && dialoglayout != null) {
			final CheckoutStore checkoutStore = new CheckoutStore();
			checkoutStore.init_from_info_json(this.checkoutStoreObj);

			// A pickup location id in the store info's delivery_slot overrides the order's pickup
			// id before location-specific methods are looked up.
			JSONObject delslot = this.checkoutStoreObj.optJSONObject("delivery_slot");
			if (delslot != null) {
				try {
					if (delslot.has("pickup_location_id")) {
						order.setPickupId(delslot.getInt("pickup_location_id"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			dialogloader.setVisibility(View.GONE);
			paymentMethods.setVisibility(View.VISIBLE);

			// Starts from the store-wide method lists. A matching pickup location may replace
			// either list below.
			List<PaymentMethod> deliveryMethods = checkoutStore.onDeliveryPaymentMethods;
			List<PaymentMethod> onlinePaymentMethods = checkoutStore.onlinePaymentMethods;
			this.delMethods = deliveryMethods;

			// Pickup id -1 means no location is known, and then the store-wide lists are kept.
			if (order.getDeliveryType() == 1 && order.getPickupId() != -1) {
				// A pickup location may define its own payment methods, which replace the store's
				try {
					JSONArray pickupLocations = this.checkoutStoreObj.getJSONArray("pickup_locations");
					if (pickupLocations == null)
						pickupLocations = new JSONArray();

					for (int i = 0; i < pickupLocations.length(); i++) {
						JSONObject loc = (JSONObject) pickupLocations.get(i);
						int locationId = loc.getInt("id");
						if (locationId == order.getPickupId()) {
							JSONObject payment_methods = loc.optJSONObject("payment_methods");
							if (payment_methods != null) {
								JSONArray payments = payment_methods.optJSONArray("on_delivery");
								if (payments != null) {
									// A list is replaced only when the location has that array.
									// Entries that init_from_json rejects are dropped, so an array
									// with only invalid entries gives an empty list and hides that
									// option.
									deliveryMethods = new ArrayList<PaymentMethod>();
									for(int k = 0; k < payments.length(); k++){
										JSONObject me = payments.getJSONObject(k);
										PaymentMethod method = new PaymentMethod();
										method.method = PaymentMethod.Method.ON_DELIVERY;
										if(method.init_from_json(me)){
											deliveryMethods.add(method);
										}

									}
								}
								JSONArray onlinePayments = payment_methods.optJSONArray("online");
								if (onlinePayments != null) {
									onlinePaymentMethods = new ArrayList<PaymentMethod>();
									for(int k = 0; k < onlinePayments.length(); k++){
										JSONObject me = onlinePayments.getJSONObject(k);
										PaymentMethod method = new PaymentMethod();
										method.method = PaymentMethod.Method.ONLINE;
										if(method.init_from_json(me)){
											onlinePaymentMethods.add(method);
										}

									}
								}
							}
							break;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The dialog's choices are rebuilt from scratch. Online payment comes first when
			// present, then pay on delivery.
			paymentMethods.removeAllViews();
			LayoutInflater inflater = root.getLayoutInflater();
			if (onlinePaymentMethods != null && onlinePaymentMethods.size() > 0) {
				final View payrow = inflater.inflate(R.layout.payment_row_online, paymentMethods, true);
				View loyaltyCard =  payrow.findViewById(R.id.loyalty_card);


				loyaltyInput = (EditText) loyaltyCard.findViewById(R.id.loyalty_card_id);
				View popup =  payrow.findViewById(R.id.loyalty_card_examples_popup);

				final User user = root.getCurrentUser();

				// When the loyalty feature is off, the whole loyalty card block is hidden.
				if(AppConfig.getInstance().isFunctionEnabled(AppConfig.LOYALTY_CHECKBOX)) {
					if(user.getLoyaltyCard() != null){
						loyaltyInput.setText(user.getLoyaltyCard());
					}
					loyaltyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// The typed value is copied to the user each time the field gains or
							// loses focus.
							user.setLoyaltyCard(loyaltyInput.getText().toString());
						}
					});

					popup.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							LayoutInflater inflater = getActivity().getLayoutInflater();
							final View popupLayout = inflater.inflate(R.layout.payment_loyalty_card_examples_popup, null);


							builder.setView(popupLayout);
							builder.setTitle(R.string.bonus_card_customer_number);

							builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
							builder.create().show();
						}
					});
				} else {
					loyaltyCard.setVisibility(View.GONE);
					loyaltyInput.setVisibility(View.GONE);
					popup.setVisibility(View.GONE);
				}


				// Card rows are looked up by id inside the radio group, which works because each
				// payment row was attached to it when inflated.
				inflateCards(paymentMethods.findViewById(R.id.online_payment_cards), onlinePaymentMethods);
			}

			if (deliveryMethods != null && deliveryMethods.size() > 0) {
				View v = inflater.inflate(R.layout.payment_row_payondelivery, paymentMethods, true);
				inflateCards(paymentMethods.findViewById(R.id.payondelivery_payment_cards), deliveryMethods);
				
				// The fee is added to the pay-on-delivery label only when both options exist, the
				// fee feature is on, the server reports the fee enabled, and the fee is above 0.
				if (onlinePaymentMethods != null && onlinePaymentMethods.size() > 0 &&
						deliveryMethods.size() > 0 && 
						AppConfig.getInstance().isFunctionEnabled(AppConfig.PAYMENT_METHOD_FEE) && enabled && fee > 0) {
					TextView title = (TextView)v.findViewById(R.id.payondelivery_radio);
					String titleText = title.getText().toString();
					String t = " (+" + Util.formatCurrency(fee) + ")";
					titleText += t; 
					title.setText(titleText);
				}
			}

			// Either lookup gives null when its row was not inflated, which is why the code below
			// checks for null before every use.
			onlineRadio = (RadioButton) paymentMethods.findViewById(R.id.online_payment_radio);
			onDeliveryRadio = (RadioButton) paymentMethods.findViewById(R.id.payondelivery_radio);

			// Preselects the button matching the order's current payment type, with 0 for on
			// delivery and 2 for online.
			if (order.getPaymentType() == 0 && onDeliveryRadio != null) {
				onDeliveryRadio.setChecked(true);
			} else if (order.getPaymentType() == 2 && onlineRadio != null) {
				onlineRadio.setChecked(true);
			}
			// The two buttons come from separately inflated rows, so each listener unchecks the
			// other button itself when it becomes checked.
			if (onlineRadio != null)
			onlineRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (onDeliveryRadio != null && onDeliveryRadio.getVisibility() == View.VISIBLE
							&& isChecked == true)
						onDeliveryRadio.setChecked(false);
				}
			});
			if (onDeliveryRadio != null)
				onDeliveryRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (onDeliveryRadio != null && onDeliveryRadio.getVisibility() == View.VISIBLE
								&& isChecked == true)
							if (onlineRadio != null)
								onlineRadio.setChecked(false);

					}
				});
		} else if (dialoglayout == null) {
			// Page-redraw branch. It rebuilds the product list and shows the content in place of
			// the spinner.
			productListLayout.removeAllViews();
			progressLoader.setVisibility(View.GONE);
			noSpinnerView.setVisibility(View.VISIBLE);
			if (order != null) {

				driverNoteTv.setText(order.getDriverNote());
				// The literal text "null" is treated like a missing note and shown as empty.
				if (order.getDriverNote() == null || order.getDriverNote().equals("null")) {
					driverNoteTv.setText("");
				}
				pickupNoteTv.setText(order.getPickupNote());
				if (order.getPickupNote() == null || order.getPickupNote().equals("null")) {
					pickupNoteTv.setText("");
				}
				// The order's general note fills the picker note only when the picker note is
				// empty.
				if (order.getNote() != null && !order.getNote().equals("null") && pickupNoteTv.getText().equals("")) {
					pickupNoteTv.setText(order.getNote());
				}
				// Each product row reports changes through a new StatusUpdateListener and shares
				// this fragment's image loader.
				for (ProductItem item : order.getItemList()) {
					CheckoutProductItemRow row = new CheckoutProductItemRow(root);
					row.setStatusUpdateListener(new StatusUpdateListener());
					row.setImageLoader(imageLoader);
					row.populate(item, true, true);
					productListLayout.addView(row);
				}
			} else {
				Log.d("error", "Error loading order");
			}
			// Set text details
			deliveryDateTv.setText(Util.format_time(order.getDelivery_date(), true, false) + " | "
					+ order.getDelivery_slot().start + " - " + order.getDelivery_slot().end);

			populateOrderPrice();
			populateOrderPaymentType();

			// The pending-payment label is hidden only when the edit controls are shown.
			if (order.isEditable() && order.getPaymentStatus() != OrderHistoryItem.PENDING) {
				orderPaymentStatusTv.setVisibility(View.GONE);
				toggleEditViews(true);
			} else {
				toggleEditViews(false);
			}
		}
	}

	/**
	 * Updates the allow-replace flag of the first product with the same EAN, then sends the whole
	 * product list with amounts, flags and notes as an order update.
	 */
	public void saveOrderToApi(final ProductItem item) {
		try {

			List<ProductItem> productList = order.getItemList();
			for (int i = 0; i < productList.size(); i++) {
				if (productList.get(i).getEan().contentEquals(item.getEan())) {
					productList.get(i).setAllowReplace(item.isAllowReplace());
					break;
				}
			}

			JSONObject obj = new JSONObject();
			obj.put("order_id", order.getOrder_id());
			obj.put("crc", order.getCrc());
			JSONArray productArray = new JSONArray();
			for (int i = 0; i < productList.size(); i++) {
				ProductItem prod = productList.get(i);
				JSONObject productObject = new JSONObject();
				productObject.put("ean", prod.getEan());
				productObject.put("amount", prod.getAmount());
				productObject.put("allow_replace", prod.isAllowReplace());
				// Each product's notes value is wrapped as the single element of a JSON array.
				JSONArray notes = new JSONArray();
				notes.put(prod.getNotes());
				productObject.put("notes", notes);
				productArray.put(productObject);

			}
			obj.put("product_list", productArray);
			// The payment redirect URL is sent only for delivery type 0.
			if (order.getDeliveryType() == 0)
				obj.put("redirect_url", AppConfig.getInstance().getSiteBaseUrl() + "checkout/ack_payment");

			OrderEditTask task = new OrderEditTask(root, "/api/order/update", obj, this);
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onOrderEditFinish(boolean success, int status, Object order) {

	}

	@Override
	public void onComplete(int status, JSONObject message) {
		try {
			String err = message.getString("error");
			Log.d("lc", err);
		} catch (JSONException e) {
		}
	}
}
