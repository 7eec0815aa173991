/*
 * Runs the checkout page where the user picks a delivery or pickup slot. on_activate can first
 * request payment method fees. loadSlots then finds the checkout store, switches the user to that
 * store if needed, checks cart availability, and only then fetches slots. Each step is an async
 * task whose listener starts the next one. Fetched slots go into slots, and updateView groups them
 * into date headers and rows of four. A tapped slot is written back to the shared
 * CheckoutController. A ViewFlipper and a pager lock show progress while tasks run.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.cart.CartTaskManager;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.store.StoreListener;
import foodie.mock.foodie4mock.store.StoreTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SelectDeliverySlotFragment extends Fragment implements
		FoodiePageChangeListener, DeliverySlotsAdapter.DeliverySlotClickedListener,
		PaymentMethodFeeTask.PaymentMethodFeeListener {
	private View layout = null;
	private CheckoutController controller = null;
	private ListView slotList = null;
	protected CheckBox bonusCardBox = null;
	private TextView invalidCodeTv;
	private EditText discountCodeEt = null;
	private Button checkCodeBtn = null;
	/**
	 * Last store and pickup location that slots were loaded for; refreshSlots compares against
	 * them by reference to decide whether to reload.
	 */
	private CheckoutStore prevStore = null;
	private CheckoutPickupLocation prevLocation = null;
	/**
	 * The slot request in progress; it is cleared when its listener reports back or when starting
	 * it throws.
	 */
	private GetDeliverySlotsTask deliverySlotsTask = null;
	private DeliverySlotsAdapter adapter;
	private ArrayList<DeliverySlot> slots = null;
	private CheckAvailabilityTask checkAvailabilityTask = null;
	private MasterFragmentActivity root = null;
	/**
	 * Store found by loadSlots: the selected store for delivery, the location's store otherwise.
	 * SelectStoreListener reads it and clears it once its guid is copied into the store request.
	 */
	private CheckoutStore checkoutStore = null;

	private CheckoutState state;
	private CheckoutStore store;
	private CheckoutPickupLocation location;
	private boolean checkState;
	private User user;
	/**
	 * True when the payment target offers online payment but no pay on delivery; updateView then
	 * uses the configured online slot day count instead of 28.
	 */
	private boolean onlyOnlinePayment;
	private TextView onlinePriceInfo;

	public SelectDeliverySlotFragment() {
	}

	public void set_controller(CheckoutController controller) {
		this.controller = controller;
	}

	/**
	 * Get the payment method fees for the selected store.
	 */
	public void checkForDeliveryMethodFee() {
		// Results arrive in onPaymentFee; if building the task throws, slots are reloaded directly
		// instead.
		Bundle params = new Bundle();
		params.putString("store_guid", controller.getSelectedStore().guid);
		try {
			PaymentMethodFeeTask feeTask = new PaymentMethodFeeTask(root,
					"/api/store/payment_method_fees", params, this);
			feeTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
			refresh();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle saved) {
		root = (MasterFragmentActivity) getActivity();
		user = root.getCurrentUser();
		onlyOnlinePayment = false;

		// The layout is inflated once and reused on later calls, so the listeners below are only
		// attached the first time.
		if (layout == null) {
			layout = inflater.inflate(R.layout.select_delivery_slot_fragment,
					group, false);
			slotList = (ListView) layout.findViewById(R.id.slot_list);
			bonusCardBox = (CheckBox) layout.findViewById(R.id.bonus_card);
			onlinePriceInfo = (TextView) layout
					.findViewById(R.id.online_price_info);
			// When the loyalty feature is off, the checkbox is hidden, but refresh still reads its
			// checked state.
			if (!AppConfig.getInstance().isFunctionEnabled(
					AppConfig.LOYALTY_CHECKBOX)) {
				hideBonusCard();
			}
			bonusCardBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton v,
								boolean checked) {
							// Each toggle stores the loyalty choice and reloads slots with the new
							// checked value.
							controller.set_loyalty_customer(checked);
							refresh();
						}
					});
			invalidCodeTv = (TextView) layout
					.findViewById(R.id.invalid_code);
			discountCodeEt = (EditText) layout
					.findViewById(R.id.discount_code);
			discountCodeEt.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Restore the text color when user is editing
					// the discount code.
					discountCodeEt.setTextColor(root.getResources().getColor(
							R.color.black));
					invalidCodeTv.setVisibility(View.GONE);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
			checkCodeBtn = (Button) layout.findViewById(R.id.check_code);
			checkCodeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					try {
						// The code is uppercased and trimmed both when sent and when stored, so "
						// abc " is checked and saved as "ABC".
						CheckDiscountCodeTask task = new CheckDiscountCodeTask(
								root, discountCodeEt.getText().toString().toUpperCase().trim(),
								new CheckDiscountCodeTask.CheckDiscountCodeListener() {
									View discount_loader = layout.findViewById(R.id.discount_code_loader);

									@Override
									public void onQueryStart(boolean success) {
										discount_loader.setVisibility(View.VISIBLE);
										root.hideSoftInput(true);
									}

									@Override
									public void onCodeChecked(boolean success, String discount_type) {
										discount_loader.setVisibility(View.GONE);
										// The stored code is read before this result changes it,
										// so the check below can tell whether slots need
										// reloading.
										String current_code = controller.get_discount_code();

										if (success) {
											controller.set_discount_code(discountCodeEt.getText().toString().toUpperCase().trim());

											// Set text colors.
											discountCodeEt.setTextColor(root.getResources().getColor(R.color.success));

											invalidCodeTv.setTextColor(root.getResources().getColor(R.color.success));
											invalidCodeTv.setText(root.getString(R.string.valid_discount_code));
										} else {
											// A rejected code clears any code that was accepted
											// before.
											controller.set_discount_code(null);

											// Set text colors.
											discountCodeEt
													.setTextColor(root.getResources().getColor(R.color.error));

											invalidCodeTv.setTextColor(root.getResources().getColor(R.color.error));
											invalidCodeTv.setText(root
													.getString(R.string.invalid_discount_code));
										}

										invalidCodeTv.setVisibility(View.VISIBLE);

										// Null-safe comparison: slots reload only when the stored
										// code changed, e.g. null to "ABC" or "ABC" to null.
										// Re-checking an already accepted "ABC" leaves the list
										// alone.
										if (current_code == null
												? controller.get_discount_code() != null
												: !current_code.equals(controller.get_discount_code())) {
											controller.get_discount_code();
											refresh();
										}
									}
								});
						task.execute();
					} catch(Exception e) {
						Log.d("Foodie-slot","Discount code check : "+e.toString());
					}
				}
			});
		}

		// Runs on every call, rebuilding the adapter from the current slots even when the layout
		// was reused.
		updateView();
		return layout;
	}

	protected void hideBonusCard() {
		bonusCardBox.setVisibility(View.GONE);
	}

	/**
	 * Fetches slots for the store (delivery) or the pickup location (other types), passing the
	 * loyalty checkbox state and the current discount code. Results arrive in
	 * SlotsListener.onDeliverySlots, which hides the progress view again.
	 */
	private void refresh() {
		try {
			String code = controller.get_discount_code();
			if (controller.get_checkout_type() == CheckoutType.DELIVERY) {
				deliverySlotsTask = new GetDeliverySlotsTask(root,
						controller.getSelectedStore(), bonusCardBox.isChecked(),
						code, null, new SlotsListener(this));
			} else {
				deliverySlotsTask = new GetDeliverySlotsTask(root,
						controller.get_selected_location(), bonusCardBox.isChecked(),
						code, new SlotsListener(this));
			}
			deliverySlotsTask.execute();
			showProgress(true);
		} catch (Exception e) {
			// Any failure while building or starting the task puts the checkout pager into its
			// error state.
			Log.d("Foodie-slot", e.toString());
			deliverySlotsTask = null;
			((CheckoutPagerAdapter)controller).set_error_state();
		}
	}
	
	@Override
	public void on_activate(int prevPosition) {
		if (AppConfig.getInstance().isFunctionEnabled(
				AppConfig.PAYMENT_METHOD_FEE)) {
			// The fee request runs alongside the slot loading started next; neither waits for the
			// other.
			checkForDeliveryMethodFee();
		}
		loadSlots(prevPosition);
	}
	
	private boolean showWarning;
	/**
	 * Shows at most one warning dialog per pass: showWarning() sets the flag before it returns, so
	 * later unavailable products in the loop are skipped.
	 */
	private void checkUnavailableItems(){
		Cart userCart = root.getCurrentUser().getCart();
		List<ProductItem>prods = userCart.getProductList();
		for (ProductItem prod : prods) {
			if (!prod.isInSelection() && !showWarning) {
				showWarning();
			}
		}
	}
	
	private void showWarning(){
		// The flag is set before the dialog shows. The dialog cannot be cancelled, so only a press
		// on one of its two buttons resets the flag.
		showWarning = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(root);
		builder.setMessage(R.string.clear_unavailable_confirm)
		       .setPositiveButton(R.string.remove_cart, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   Cart userCart = root.getCurrentUser().getCart();
						
						List<ProductItem>prods = userCart.getProductList();
						for (int j = 0; j < prods.size(); j++) {
							ProductItem product = prods.get(j);
							// Products that are in the selection and are not user items stay;
							// every other product is removed, with a toast naming it when the
							// removal finishes.
							if (!product.isUserItem() && product.isInSelection())
								continue;
							final String name = product.getName();
							try {
								userCart.removeItem(product, 
										new CartTaskManager.CartTaskManagerListener() {

											@Override
											public void onActionStart() {
											}

											@Override
											public void onActionFinish(boolean success, JSONObject response,
													JSONObject error) {
												Toast.makeText(getActivity(), " \"" + name + "\" " + root.getText(R.string.product_removed), Toast.LENGTH_SHORT).show();
											}


										});
							} catch (Exception e) {
							}
							j--;
						}
						showWarning = false;
		           }
		       })
		       .setNegativeButton(R.string.shopping_list, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   root.showShoppingList();
		        	   showWarning = false;
		           }
		       }).setCancelable(false);
		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void loadSlots(int prevPosition){
		boolean isClickCollect = controller.get_checkout_type() == CheckoutType.COLLECT;
		state = controller.get_state();
		store = state.get_selected_store();
		location = state.get_selected_location();
		// Payment options come from the pickup location for click and collect and from the store
		// otherwise.
		PaymentInterface paymentControl=isClickCollect?location:store;
		if(root.isReservation()){
			state = controller.get_state();
			store = state.get_selected_store();
			location = state.get_selected_location();
		}
		
		// Slots reload only when arriving from page 0, 2 or 4; coming from any other page keeps
		// the current slots.
		if (prevPosition == 2
				|| prevPosition == 4
				|| prevPosition == 0) {
			user = root.getCurrentUser();
			if (state.get_checkout_type() == CheckoutType.DELIVERY) {
				checkoutStore = state.get_selected_store();
			} else if (state.get_selected_location() != null) {
				// For checkouts other than delivery, when a location is set, the slots belong to
				// that location's store.
				checkoutStore = location.store;
			}

			// Without a store the pager is sent back to page 2.
			if (checkoutStore == null) {
				((CheckoutPagerAdapter) controller)
						.set_position(2);
				return;
			} else {
				if (paymentControl.has_online_payment()
						&& !paymentControl.has_pay_on_delivery()) {
					onlyOnlinePayment = true;
				} else {
					onlyOnlinePayment = false;
				}
				showProgress(true);

				ContactInfo info = state.get_contact_info();
				// Company customers cannot use the loyalty card: the box is hidden and unchecked
				// and loyalty is cleared. If the box was checked, setChecked(false) also fires its
				// listener, which starts a slot reload.
				if (info.company_customer) {
					bonusCardBox.setVisibility(View.GONE);
					bonusCardBox.setChecked(false);
					controller.set_loyalty_customer(false);
				}

				// Both branches end in CheckAvailabilityListener.onAvailability, which calls
				// refreshSlots; switching the store only adds one step before it.
				if (!user.getSelectedStore().getGuid()
						.equals(checkoutStore.guid)) {
					// Select the checkout store first; availability is checked afterwards.
					try {
						SelectStoreTask select_store_task = new SelectStoreTask(
								root, checkoutStore.guid, new SelectStoreListener());
						select_store_task.execute();
					} catch (Exception e) {
						((CheckoutPagerAdapter)controller).set_error_state();
					}
				} else {
					try {
						checkAvailabilityTask = new CheckAvailabilityTask(root,
								controller, new CheckAvailabilityListener());
						checkAvailabilityTask.execute();
					} catch (Exception e) {
						((CheckoutPagerAdapter)controller).set_error_state();
					}
				}
			}
		}
	}

	@Override
	public void on_deactivate(int nextPosition) {
		slotList.smoothScrollToPosition(35); 
		// In the controller the address page is fragment 1 and the store page is fragment 2.
		AddressFragment adrFrag = (AddressFragment)controller.get_fragment(1);

		// The address is only rechecked when moving to a page before 3; an invalid address sends
		// the pager to page 1.
		if(nextPosition < 3) {
			if(!adrFrag.valid_address()) {
				((CheckoutPagerAdapter)controller).set_position(1);
			} else {
				// When check_address passes, delivery checkouts run a delivery availability check
				// and others update the address; when it fails, the store page refreshes its info.
				if(adrFrag.check_address()) {    
					if(controller.get_checkout_type() == CheckoutType.DELIVERY) {
						adrFrag.check_delivery_availability();
					}
					else {
						adrFrag.update_address();
					}
				} else {
					SelectStoreFragment frag = (SelectStoreFragment)controller.get_fragment(2);
					frag.refresh_store_info();
				}
			}
		}
	}

	private class CheckAvailabilityListener extends CheckAvailabilityTask.CheckAvailabilityListener {
		public void onQueryStart(boolean start) {
		}

		@Override
		public void onAvailability(Cart newCart, Bundle extraFees) {
			// A null cart means the availability check failed, so the pager goes to its error
			// state and slots are not loaded.
			if (newCart == null) {
				((CheckoutPagerAdapter)controller).set_error_state();
				return;
			} else {
				newCart.getProductList();
			}
			// set_extra_fees is only called when the reply carries fees.
			if (extraFees != null) {
				controller.set_extra_fees(extraFees);
			}

			refreshSlots();
		}
	}

	private class SelectStoreListener extends SelectStoreTask.SelectStoreListener {
		public void onQueryStart(boolean start) {
		}

		@Override
		public void onStoreSelected(boolean success) {
			if (!success) {
				((CheckoutPagerAdapter) controller).set_error_state();
			} else {
				// The checkout store is recorded on the controller before the user's own store is
				// updated.
				controller.set_selected_store(checkoutStore);
				final User user = root.getCurrentUser();
				// When the user's store guid still differs, the cart is refreshed and the full
				// store record is fetched to update the user's selected store and the checkout tab
				// colour. This runs alongside the availability check started below and does not
				// hold it up.
				if (!user.getStoreGuid().equals(checkoutStore.guid)) {
					user.getCart().refreshCart();
					try {
						Bundle params = new Bundle();
						params.putString("guid", checkoutStore.guid);
						// The guid is already in params, so clearing the field here does not
						// change the request.
						checkoutStore = null;
						StoreTask task1 = new StoreTask(root, "/api/store", params,
								new StoreListener() {
									@Override
									public void onQueryStart(boolean start) {
									}

									@Override
									public void onQueryComplete(boolean success, StoreItem store) {
										if (success) {
											user.setSelectedStore(store, root);
											CheckoutMainFragment f = (CheckoutMainFragment) root.getFragmentManager()
													.findFragmentByTag(CheckoutMainFragment.TAG);
											if (f != null) {
												f.updateTabColor();
											}
										}
									}
								});
						task1.execute();
					} catch (Exception e) {
						Log.e("cart", Log.getStackTraceString(e));
					}
				}
				try {
					checkAvailabilityTask = new CheckAvailabilityTask(root,
							controller, new CheckAvailabilityListener());
					checkAvailabilityTask.execute();
				} catch (Exception e) {
					((CheckoutPagerAdapter) controller).set_error_state();
				}
			}
		}
	}

	private void refreshSlots() {
		CheckoutStore selected_store = controller.getSelectedStore();
		CheckoutPickupLocation selected_location = controller
				.get_selected_location();
		// With no store for delivery, or no location for other types, the list is emptied and the
		// pager goes back to page 2.
		if ((selected_store == null && controller.get_checkout_type() == CheckoutType.DELIVERY)
				|| (selected_location == null && controller
						.get_checkout_type() != CheckoutType.DELIVERY)) {
			setSlots(new ArrayList<DeliverySlot>());
			((CheckoutPagerAdapter) controller)
					.set_position(2);
		} else {
			boolean slots_changed = false;

			if (controller.get_checkout_type() == CheckoutType.DELIVERY) {
				// This is a reference comparison, so a different object for the same store still
				// counts as a change and triggers a reload.
				if (prevStore == null || prevStore != selected_store) {
					prevStore = selected_store;
					slots_changed = true;
				}
			} else {
				if (prevLocation == null || prevLocation != selected_location) {
					prevLocation = selected_location;
					slots_changed = true;
				}
			}

			// Reload only when the store or location changed or no delivery
			// slot is selected yet.
			if (!slots_changed && controller.get_delivery_slot() != null) {
				// Nothing needs fetching, so only the progress view that loadSlots showed is
				// hidden.
				showProgress(false);
			} else {
				refresh();
			}
		}
	}

	private class SlotsListener extends GetDeliverySlotsTask.DeliverySlotListener {
		private SelectDeliverySlotFragment parent = null;

		public SlotsListener(SelectDeliverySlotFragment parent) {
			this.parent = parent;
		}

		public void onQueryStart(boolean start) {
		}

		public void onDeliverySlots(boolean success, List<DeliverySlot> slots) {
			// Clears the task reference, then checks the cart for unavailable products, which may
			// open the warning dialog.
			deliverySlotsTask = null;
			checkUnavailableItems();
			showProgress(false);
			
			if (success) {
				parent.setSlots(slots);
				// For a reservation, the list is scrolled near its slot by estimating the slot's
				// list row from the slot ids.
				if (root.isReservation() && !slots.isEmpty()) {
					int rowCounter = 0;
					// The day key is the part of a slot id before the first '|'. Slot 0 supplies
					// the first key, so the loop starts at index 1.
					String oldPosition = ((slots.get(0).id)
							.split("\\|"))[0], newPosition;
					int stringCounterPerDate = 0;
					int bump;
					// bump is the number of rows added at each day change: 1 when the
					// reservation's delivery_type is 1, 2 otherwise.
					if (root.getReservation().delivery_type == 1) {
						bump = 1;
					} else {
						bump = 2;
					}

					for (int position = 1; position < slots.size(); position++) {

						if (slots.get(position).isSelected()
								|| slots.get(position).id.equals(root
										.getReservation().deliverySlot.id)) {
							// Row estimate example with bump 2: day A has 6 slots, and the
							// selected slot is the 3rd slot of day B. At the date change, the
							// counter is 6, so rowCounter = 0 + 2 + 5/4 = 3. In day B, the counter
							// reaches 1, and 1/4 adds 0, so rowCounter is 3.
							rowCounter += stringCounterPerDate / 4;
							break;
						}
						newPosition = ((slots.get(position).id)
								.split("\\|"))[0];
						if (oldPosition.equals(newPosition)) {
							stringCounterPerDate++;
						} else {
							stringCounterPerDate++;
							rowCounter = rowCounter + bump
									+ (stringCounterPerDate - 1) / 4;
							stringCounterPerDate = 0;
						}
						oldPosition = newPosition;

					}

					// If no slot matches, the loop runs to the end and rowCounter holds only the
					// rows counted at day changes.
					slotList.setSelection(rowCounter);

				}
			} else {
				// A failed fetch empties the list and puts the pager in its error state.
				parent.setSlots(null);
				((CheckoutPagerAdapter) controller).set_error_state();
			}
		}
	}

	public void updateView() {
		// Does nothing until the layout exists and a controller is set.
		if (layout != null && controller != null) {
			if (slots == null) {
				slots = new ArrayList<DeliverySlot>();
			}
			int slotsAmount = 0;
			if (onlyOnlinePayment) {
				slotsAmount = AppConfig.getInstance().getOnlineSlotDays();
			} else {
				slotsAmount = 28;
			}
			ArrayList<ArrayList<DeliverySlot>> grouped = DeliverySlot
					.group_slots_by_day(slots, slotsAmount);
			ArrayList<ListItemWrapper> list = new ArrayList<ListItemWrapper>(
					slots.size() / 4 + 1 + grouped.size());
			for (List<DeliverySlot> day : grouped) {
				Date rowDate=day.get(0).get_start_time();
				int i=(int) ((rowDate.getTime()- System.currentTimeMillis())/86400000L);
				// checkState reads pay on delivery from the pickup location when one is set, else
				// from the store.
				if(controller.get_selected_location()!=null){
					checkState=	controller.get_selected_location().has_pay_on_delivery();
				}
				else{
					checkState=	controller.getSelectedStore().has_pay_on_delivery();
				}

				String date = Util.format_time_with_intervals(layout.getContext(),
						day.get(0).get_start_time(), true, false);
				date = Util.capitalize(date);
				// Header rows use type 0 and carry the capitalised date of the day's first slot.
				ListItemWrapper wrapper = new ListItemWrapper(true, date,
						0);
				list.add(wrapper);

				// Splits each day into rows of up to four slots, with k advancing in the inner
				// loop; 6 slots give rows of 4 and 2.
				for (int k = 0; k < day.size();) {
					ArrayList<DeliverySlot> row = new ArrayList<DeliverySlot>(4);
					for (int j = 0; j < 4 && k < day.size(); ++j, ++k) {
						row.add(day.get(k));
					}

					ListItemWrapper slot_wrapper = new ListItemWrapper(false,
							row, 1);
					list.add(slot_wrapper);
				}
			}
			adapter = new DeliverySlotsAdapter(layout.getContext(), list, controller);
			adapter.set_onclick_listener(this);
			slotList.setAdapter(adapter);
		}
	}

	public void setSlots(List<DeliverySlot> slots) {
		if (slots == null)
			slots = new ArrayList<DeliverySlot>();
		// Null becomes an empty list, and the copy keeps later changes to the caller's list out of
		// this fragment.
		this.slots = new ArrayList<DeliverySlot>(slots);
		updateView();
	}

	@Override
	public DeliverySlotCell on_slot_clicked(DeliverySlotCell cell) {
		// Returns null for a rejected click (no controller or cell, slot not available, or slot
		// full); otherwise it stores the slot and returns the clicked cell.
		if ((controller != null) && (cell != null)) {
			DeliverySlot slot = cell.get_slot();
			if (!slot.isAvailable()) {
				// An unavailable slot shows a toast naming the online slot day limit; a full slot
				// is rejected without a message.
				String notavail = root.getString(R.string.slot_online_not_available, 
						AppConfig.getInstance().getOnlineSlotDays());
				Toast.makeText(root, notavail, Toast.LENGTH_SHORT).show();
				cell = null;
			} else if(slot.is_full)
				cell = null;
			else {
				controller.set_delivery_slot(cell.get_slot());
				// Redraws the visible rows so the new selection shows.
				slotList.invalidateViews();
				slotList.requestLayout();
			}
		} else
			cell = null;
		return cell;
	}

	public void showProgress(boolean show) {
		// Child 1 is shown while loading, with pager swiping turned off; child 0 brings back the
		// list and swiping.
		ViewFlipper flipper = (ViewFlipper) layout.findViewById(R.id.flipper);
		if (show) {
			flipper.setDisplayedChild(1);
			((CheckoutPagerAdapter) controller).enable_paging(false);
		} else {
			flipper.setDisplayedChild(0);
			((CheckoutPagerAdapter) controller).enable_paging(true);
		}
	}
	@Override
	public void onQueryStart(boolean start) {
		
	}
	@Override
	public void onPaymentFee(boolean success, boolean display, double feeAmount) {
		((CheckoutPagerAdapter)controller).setDeliveryFeeBoolean(display);
		if(display)
		{	
			((CheckoutPagerAdapter)controller).setDeliveryFee(feeAmount);
			onlinePriceInfo.setVisibility(View.VISIBLE);
		}
		
	}
}
