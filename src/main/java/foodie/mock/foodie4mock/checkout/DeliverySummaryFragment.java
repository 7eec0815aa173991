/*
 * Drives the last checkout page: it shows the customer's contact details, the delivery slot, the
 * cart rows and a price breakdown, lets the user pick online, pay-on-delivery or invoice payment,
 * and submits the order. updateView rebuilds the payment radio group and the totals from the
 * controller's CheckoutState each time the page is shown or a discount check returns. The checkout
 * button checks the chosen method in checkCard, stores the notes and payment on the state and runs
 * CheckoutTask. CheckoutListener then either opens the online payment page in a WebView or goes
 * straight to the confirmation screen. A ViewFlipper inside the single cached layout switches
 * between the form, the payment page, the confirmation and the error screen, and updateView does
 * nothing until set_controller has been called.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.Order;
import foodie.mock.foodie4mock.models.PaymentMethod;
import foodie.mock.foodie4mock.models.PaymentMethod.Method;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.profile.ProfileUpdateTask;
import foodie.mock.foodie4mock.views.DynamicLinearLayout;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pager page callbacks on_activate and on_deactivate, and the callbacks of the
 * loyalty card and profile update tasks, which it starts with itself as listener. The protected
 * members and the empty protected hooks let a subclass change how the deposit, loyalty and
 * location parts are shown without touching the main flow.
 */
public class DeliverySummaryFragment extends BaseFoodieFragment implements FoodiePageChangeListener, LoyaltyCardTask.LoyaltyCardListener, ProfileUpdateTask.ProfileUpdateListener {
	
	/**
	 * Refreshed from controller.get_state() on every updateView call. The checkout click, the
	 * summary screen and the task callbacks all read it, so it stays null until updateView has run
	 * with both a layout and a controller.
	 */
	protected CheckoutState state;
	/**
	 * Payment source for home delivery; location below serves click-and-collect, and updateView
	 * picks one of the two as the PaymentInterface that decides which payment rows appear.
	 */
	private CheckoutStore store;
	protected CheckoutPickupLocation location;
	
	/**
	 * Inflated once in onCreateView and reused on later calls, so the views and listeners set up
	 * by initiateViews, setReplacementChkBox and setCheckoutButton survive the fragment's view
	 * being recreated. While it is null, showOnlinePaymentIframe only queues its request.
	 */
	protected View layout = null;
	protected CheckoutController controller = null;
	private CheckoutTask checkoutTask = null;
	private TextView nameTv = null;
	private TextView streetTv = null;
	private TextView zipCityTv = null;
	private TextView phoneTv = null;
	private TextView emailTv = null;
	private TextView slotDateTv = null;
	private TextView slotTimeTv = null;
	protected TextView paymentTypeError = null;
	private EditText pickerNoteEt = null;
	private EditText driverNoteEt = null;
	
	private CheckBox allowReplaceCb = null;
	
	private TextView productPriceTv = null;
	private TextView deliveryPriceTitleTv = null;
	private TextView deliveryPriceTv = null;
	private TextView collectionPriceTv = null;
	private TextView bagPriceTitleTv = null;
	private TextView bagPriceTv = null;
	private TextView discountPrice = null;
	private TextView discountPriceTitle = null;
	protected TextView depositPrice = null;
	protected TextView depositPriceTitle = null;
	private TextView codFee = null;
	private TextView codFeeTitle = null;
	private TextView totalExtraPriceTv = null;
	private TextView totalPriceTv = null;
	private Button checkout;
	private TextView checkoutTerms;
	/**
	 * Copied from totalPrice at the end of updateView and on each toggle of the online radio; the
	 * confirmation screen and the purchase log report this value rather than computing the total
	 * again.
	 */
	private double savedTotalPrice = 0; 
	protected MasterFragmentActivity root;
	private LinearLayout productListLayout = null;
	private WebView webView = null;
	/**
	 * Holds one row per cart product and is rebuilt in updateView; the global replacement checkbox
	 * walks this list to mirror its value onto every row.
	 */
	private List<CheckoutProductItemRow> productRowList = new ArrayList<CheckoutProductItemRow>();
	/**
	 * When true, a successful payment shows a toast and returns to the previous screen instead of
	 * the confirmation page, and the close button of the error screen pops back.
	 */
	public boolean orderEditing = false;
	
	private Cart cart;
	private double extraPrice;
	private double totalPrice;
	
	private ProgressDialog progress;


	/**
	 * Emptied and refilled on each updateView; the checkout click looks up the online and invoice
	 * radios inside it, so those lookups see the latest rebuild.
	 */
	protected RadioGroup methodsView;
	protected PaymentMethod paymentMethod;
	protected RadioButton onlineRadio;
	protected RadioButton invoiceRadio;
	protected EditText loyaltyInput;
	protected TextView loyaltyText;
	/**
	 * Set on each checkout click to the slot start and the current time; checkCard compares their
	 * difference with the allowed online payment window.
	 */
	protected Date delivery,today;
	/**
	 * Result of checkCard; only when it is true does the checkout click save the state and start
	 * CheckoutTask.
	 */
	protected boolean cardIsOk;
	
	protected View driverNoteFrame = null;

	/**
	 * Records a payment page request that arrived while layout was null; onCreateView replays it
	 * once the views exist and clears the flag first so the request is not repeated.
	 */
	boolean pendingPaymentFrame = false;
	String pendingIframeUrl = null;
	Order pendingOrder = null;
	
	/**
	 * Points at this fragment; set in onCreateView and handed to LoyaltyCardTask by recordNewCard.
	 */
	private LoyaltyCardTask.LoyaltyCardListener lcListener;
	private View loyaltyCard;
	private TextView loyaltyCardExamplesPopup;
	
	/**
	 * Must be called before the page is used: updateView does nothing while controller is null,
	 * and several methods cast it to CheckoutPagerAdapter for paging control.
	 */
	public void set_controller(CheckoutController controller) {
		this.controller = controller;
	}
	
	/**
	 * Applies a full-screen theme without a title bar and keeps the hosting activity as root.
	 * Later methods reach the user, the analytics agent and the navigation through this cast, so
	 * the fragment has to live in a MasterFragmentActivity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	    root = (MasterFragmentActivity) getActivity();
	    
	}
	
	/**
	 * Looks up every summary view in the cached layout. It runs once per inflation, so later
	 * methods assume these fields are set. The terms link is underlined by OR-ing the flag into
	 * its existing paint flags, and the flipper starts on child 0, the order form.
	 */
	private void initiateViews() {
		nameTv = (TextView)layout.findViewById(R.id.name);
		streetTv = (TextView)layout.findViewById(R.id.street);
		zipCityTv = (TextView)layout.findViewById(R.id.zip_and_city);
		phoneTv = (TextView)layout.findViewById(R.id.phone);
		emailTv = (TextView)layout.findViewById(R.id.email);
		slotDateTv = (TextView)layout.findViewById(R.id.date);
		slotTimeTv = (TextView)layout.findViewById(R.id.time);
		pickerNoteEt = (EditText)layout.findViewById(R.id.picker_note);
        driverNoteFrame = layout.findViewById(R.id.driver_note_frame);
		driverNoteEt = (EditText)layout.findViewById(R.id.driver_note);
		allowReplaceCb = (CheckBox)layout.findViewById(R.id.allow_replace);
		productListLayout = (LinearLayout) layout.findViewById(R.id.product_list);	
		paymentTypeError = (TextView)layout.findViewById(R.id.payment_type_error);
		
		productPriceTv = (TextView) layout.findViewById(R.id.products_price);
		discountPrice = (TextView) layout.findViewById(R.id.discount_price);
		discountPriceTitle = (TextView) layout.findViewById(R.id.discount_price_title);
		
		deliveryPriceTitleTv = (TextView) layout.findViewById(R.id.delivery_price_title);
		deliveryPriceTv = (TextView) layout.findViewById(R.id.delivery_price);
		collectionPriceTv = (TextView) layout.findViewById(R.id.collection_price);
		bagPriceTitleTv = (TextView) layout.findViewById(R.id.bag_price_title);
		bagPriceTv = (TextView) layout.findViewById(R.id.bag_price);
		depositPrice = (TextView) layout.findViewById(R.id.deposit_price);
		depositPriceTitle = (TextView) layout.findViewById(R.id.deposit_price_title);
		codFee = (TextView) layout.findViewById(R.id.cod_fee_price);
		codFeeTitle = (TextView) layout.findViewById(R.id.cod_fee_title);
		totalExtraPriceTv = (TextView) layout.findViewById(R.id.total_extra_price);
		totalPriceTv = (TextView) layout.findViewById(R.id.total_price);
		
		checkoutTerms = (TextView) layout.findViewById(R.id.checkout_terms);
		checkoutTerms.setPaintFlags(checkoutTerms.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG); 

		
		ViewFlipper flipper = (ViewFlipper)layout.findViewById(R.id.flipper);
		flipper.setDisplayedChild(0);
	}

	/**
	 * Reads the user's cart on every call but inflates and wires the views only the first time;
	 * later calls reuse layout and just refresh it through updateView. A payment page request
	 * queued while the view was missing is opened afterwards, so the refreshed form sits
	 * underneath it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
		cart = root.getCurrentUser().getCart();
		lcListener = this;
		
		if (layout == null) {
			layout = inflater.inflate(R.layout.delivery_summary_fragment, group, false);
			initiateViews();
			this.paymentTypeError.setVisibility(View.GONE);
			setReplacementChkBox();
			setCheckoutButton();
		}
		updateView();
		
		if (this.pendingPaymentFrame) {
			this.pendingPaymentFrame = false;
			showOnlinePaymentIframe(pendingIframeUrl, pendingOrder);
		}
		return layout;
	}

	/**
	 * Toggling the global checkbox posts the new replacement flag for every cart item in one
	 * request, then mirrors the value onto each product row.
	 */
	private void setReplacementChkBox() {
		
		allowReplaceCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					
					// A non-numeric product id or a JSON error is only printed, and the row loop
					// below still runs.
					update_item_multi(isChecked);
					
				} catch (NumberFormatException e) { 
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				for (int i = 0; i < productRowList.size(); i++) {
					
					// Each row listener is detached while its box is set and put back afterwards,
					// so the rows do not send their own per-item updates on top of the bulk
					// request.
					CheckBox chkbox = productRowList.get(i).allow_replace;
					chkbox.setOnCheckedChangeListener(null);
					
					chkbox.setChecked(isChecked);
					chkbox.setOnCheckedChangeListener(productRowList.get(i).checkListener);
				}
				
			}
		});
		
	}

	/**
	 * On click a fresh PaymentMethod defaulting to ON_DELIVERY is built, checkCard picks and
	 * checks the method, an active reservation token is attached, and only if cardIsOk are the
	 * notes and payment saved on the state and CheckoutTask started. A new ProgressDialog is made
	 * per click; CheckoutListener dismisses and clears it when the task reports back.
	 */
	private void setCheckoutButton() {
		
		checkout = (Button)layout.findViewById(R.id.checkout);
		checkout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				progress = new ProgressDialog(root);
				root.hideSoftInput(true);
				try {
					
					paymentMethod = new PaymentMethod();
					cardIsOk = false;
					
					paymentMethod.method = Method.ON_DELIVERY;
					onlineRadio = (RadioButton)methodsView.findViewById(R.id.online_payment_radio);
					invoiceRadio = (RadioButton)methodsView.findViewById(R.id.invoice_radio);
					// Needs a delivery slot on the state; if it is missing, the exception is
					// caught below, the dialog is dismissed and a failure event is logged.
					delivery = state.get_delivery_slot().get_start_time();
					today = new Date();
					

					checkCard();

		        	if (root.isReservation()) {
		        		// The reservation token is set on the state before the card check, so it
		        		// is stored even when the check fails.
		        		state.setReservation(root.getReservation().token);
		        	}
					
					if (cardIsOk) {
						
						    state.set_payment_method(paymentMethod);
							root.agent.logCheckoutState(5, paymentMethod);
							
							state.set_driver_note(driverNoteEt.getEditableText().toString());
							state.set_picker_note(pickerNoteEt.getEditableText().toString());
							
							// A profile update is sent only when either note differs from the
							// user's saved message; a saved message that is null counts as
							// different, so in that case the notes are always sent.
							if (!state.get_driver_note().equals(root.getCurrentUser().getDriverMessage())|| 
									!state.get_picker_note().equals(root.getCurrentUser().getPickerMessage())) {
								recordNewMessages(state.get_driver_note(),state.get_picker_note());
							}
							
							progress.setTitle(R.string.checking_out);
							progress.setMessage(getResources().getString(R.string.please_wait));
							progress.setCancelable(false);
							progress.show();
							
							root.agent.logEvent("Order - Checkout");
							checkoutTask = new CheckoutTask(root, state, new CheckoutListener());
							checkoutTask.execute();
					}
				} catch (Exception pe) {
					progress.dismiss();
					Log.d("Foodie", "Executing checkout failed: " + pe.toString());
					Log.d("Foodie", Log.getStackTraceString(pe));
					root.agent.logEvent("FAILS Order - Checkout");
				}
			}
		});
	}
	
	
	
    /**
     * Sends both notes as a profile update under the keys driver_message and collector_message,
     * with this fragment as listener, so onComplete copies them into the in-memory user
     * afterwards. A JSONException while building the object reaches the caller, while a failure to
     * start the task is only logged.
     */
    protected void recordNewMessages(String driver_note, String picker_note) throws JSONException {
		JSONObject profile = new JSONObject();
		
		profile.put("driver_message", driver_note);
		profile.put("collector_message", picker_note);
		
		try {
			ProfileUpdateTask task = new ProfileUpdateTask(root, profile, this);
			task.execute();
		}
		catch (Exception pe) {
        	Log.e("profile", "parsing error");
        	Log.e("profile", Log.getStackTraceString(pe));
        }
	}
	
	/**
	 * Decides cardIsOk in a fixed order. If online is checked but the delivery lies further ahead
	 * than the configured number of days, the payment type error is shown and cardIsOk stays
	 * false. If online is checked within that window, the card check runs. If invoice is checked,
	 * the contact's invoice number is copied and the method becomes INVOICED. Otherwise the
	 * ON_DELIVERY default is accepted. Example: with 7 days configured and a slot starting 10 days
	 * from now, online payment is refused and checkout does not start.
	 */
	protected void checkCard() {
		// The window is turned into milliseconds so it can be compared with the difference of the
		// two Date timestamps.
		long onlinePaymentTime = TimeUnit.DAYS.toMillis(AppConfig.getInstance().getOnlinePaymentDays());
		
		if (delivery.getTime() - today.getTime() > onlinePaymentTime && onlineRadio != null && onlineRadio.isChecked()) {
        	paymentTypeError.setVisibility(View.VISIBLE);
        }
        else if (onlineRadio != null && onlineRadio.isChecked()) {		    
			cardIsOk = validatePaymentCard(paymentMethod);
			if (cardIsOk) {
				state.set_online_payment(true);
				String processed = loyaltyInput.getText().toString().replaceAll("\\s+","");
				state.set_loyalty_customer_id(processed);
			}
		} else if (invoiceRadio != null && invoiceRadio.isChecked()) {
			ContactInfo info = state.get_contact_info();
			state.set_invoice_number(info.invoice_number);
			paymentMethod.method = Method.INVOICED;
			cardIsOk = true;
		} else if (paymentMethod.method == Method.ON_DELIVERY) {
			cardIsOk = true;
		}
	}
	
	/**
	 * Accepts an empty card number, or one of exactly 10 characters once all whitespace is
	 * removed. So "12 345 678 90" passes as "1234567890", while "12345" fails with an inline error
	 * and focus on the field. On success the method becomes ONLINE, the state is marked for online
	 * payment with the cleaned number, and a changed number is saved to the profile.
	 */
	protected boolean validatePaymentCard(PaymentMethod payment_method) {
		boolean result = true;
		String processed = loyaltyInput.getText().toString().replaceAll("\\s+","");
		
		if (processed.length() != 10 && processed.length() > 0) {
			loyaltyInput.setError(root.getString(R.string.error_invalid_loyalty));
			loyaltyInput.requestFocus();
			result = false;
		} else {
			// This comparison decides whether a profile update is sent; recordNewCard ignores
			// anything that is not 10 characters long, so clearing the field sends nothing.
			if (!processed.equals(root.getCurrentUser().getLoyaltyCard()))
				recordNewCard(processed);
			state.set_online_payment(true);
			state.set_loyalty_customer_id(processed);
			payment_method.method = Method.ONLINE;
		}
		
		return result;
	}

	/**
	 * Builds {"loyalties":[{"loyalty":{"card_id":..., "retail_chain":...}}]} and sends it with
	 * LoyaltyCardTask. The user object gets the new number before the request starts, so the
	 * in-memory value changes whatever the request's outcome. A JSONException skips the remaining
	 * puts, but the task still runs with whatever was built.
	 */
	private void recordNewCard(String card_num) {
		if (card_num.length() == 10) {
			JSONObject profile = new JSONObject();
			JSONArray loyalty_array = new JSONArray();
			JSONObject loyalties = new JSONObject();
			JSONObject loyalty = new JSONObject();
			
			
			try {
	        	loyalty.put("card_id", card_num);
	        	loyalty.put("retail_chain", "S-Etukortti");
	        	loyalties.put("loyalty", loyalty);
	        	loyalty_array.put(loyalties);
	        	profile.put("loyalties", loyalty_array);
	        	root.getCurrentUser().setLoyaltyCard(card_num);
	        }
	        catch (JSONException pe) {
	        	Log.e("profile", "parsing error");
	        	Log.e("profile", Log.getStackTraceString(pe));
	        }
			
			try {
		        LoyaltyCardTask task = new LoyaltyCardTask(root, profile, lcListener);
		        task.execute();
		    } 
			catch (Exception pe) {
		        Log.e("profile", "parsing error");
		        Log.e("profile", Log.getStackTraceString(pe));
		    }
		}
	}	

	/**
	 * Reads the listener currently stored on a CheckBox through reflection and chooses the field
	 * layout by API level: API 14 and later keep view listeners in a nested ListenerInfo object,
	 * while older levels are read through a direct field. Both paths return null when a class or
	 * field lookup fails.
	 */
	public OnCheckedChangeListener getOnCheckedChangeListener(View view) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                getOnCheckedChangeListenerV14(view) :
                getOnCheckedChangeListenerV(view);
    }

    /**
     * Pre-14 path: reads the field directly without calling setAccessible, so an access failure is
     * logged and null is returned.
     */
    private OnCheckedChangeListener getOnCheckedChangeListenerV(View view) {
        String viewStr = "android.widget.CheckBox";
        OnCheckedChangeListener retrievedListener = null;

        try {
            Class<?> viewClass = Class.forName(viewStr);
            Field field = viewClass.getDeclaredField("mOnClickListener");
            retrievedListener = (OnCheckedChangeListener) field.get(view);
        } catch (NoSuchFieldException ex) {
            Log.e("Reflection", "No Such Field.");
        } catch (IllegalAccessException ex) {
            Log.e("Reflection", "Illegal Access.");
        } catch (ClassNotFoundException ex) {
            Log.e("Reflection", "Class Not Found.");
        }
        return retrievedListener;
    }

    /**
     * API 14+ path: first fetches the view's ListenerInfo instance, then reads the click listener
     * field from it; if the info object is null the result stays null.
     */
    private OnCheckedChangeListener getOnCheckedChangeListenerV14(View view) {
        String viewStr = "android.widget.CheckBox";
        String lInfoStr = "android.widget.CheckBox$ListenerInfo";
        OnCheckedChangeListener retrievedListener = null;

        try {
            Class<?> viewClass = Class.forName(viewStr);
            Field listenerField = viewClass.getDeclaredField("mListenerInfo");
            Object listenerInfo = null;

            if (listenerField != null) {
                listenerField.setAccessible(true);
                listenerInfo = listenerField.get(view);
            }

            Class<?> listenerInfoClass = Class.forName(lInfoStr);
            Field clickListenerField = listenerInfoClass.getDeclaredField("mOnClickListener");

            if (clickListenerField != null && listenerInfo != null) {
                retrievedListener = (OnCheckedChangeListener) clickListenerField.get(listenerInfo);
            }
        } catch (NoSuchFieldException ex) {
            Log.e("Reflection", "No Such Field v 14.");
        } catch (IllegalAccessException ex) {
            Log.e("Reflection", "Illegal Access v 14.");
        } catch (ClassNotFoundException ex) {
            Log.e("Reflection", "Class Not Found v 14.");
        }
        return retrievedListener;
    }
	
	/**
	 * Runs when the pager moves to this page. Without a delivery slot the pager is sent to
	 * position 3 instead. With a discount code, CheckOrderTask checks it against the delivery,
	 * store and slot, plus the loyalty flag when loyalty delivery is enabled; its callback stores
	 * the returned discount, or zero, and redraws. The page is also redrawn at once, so the totals
	 * show first with the old discount and again when the check returns.
	 */
	@Override
	public void on_activate(int prevPosition) {
            if (this.controller.get_delivery_slot() == null) {
                ((CheckoutPagerAdapter) this.controller).set_position(3);
            } else {

                if (this.controller.get_discount_code() != null) {

                    try {
                        Bundle params = new Bundle();
                        params.putInt("delivery", (int) controller.get_delivery().id);
                        params.putString("store_guid", controller.getSelectedStore().guid);
                        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.LOYALTY_DELIVERY)) {
                            params.putBoolean("bonus_card", this.controller.get_state().is_loyalty_customer());
                        }
                        params.putString("discount_code", this.controller.get_discount_code());
                        params.putString("delivery_slot", this.controller.get_delivery_slot().id);
                        CheckOrderTask task = new CheckOrderTask(root, params, new CheckOrderTask.CheckOrderTaskListener() {

                            @Override
                            public void onCodeChecked(boolean success, Bundle values) {
                                if (success) {
                                    // A response without a discount value counts as 0.00, the same
                                    // as a failed check.
                                    controller.set_discount(values.getDouble("discount", 0.00));
                                    updateView();
                                } else {
                                    controller.set_discount(0.00);
                                    updateView();
                                }
                            }
                        });
                        task.execute();
                    } catch (Exception pe) {
                        pe.printStackTrace();
                    }
                } else {
                    discountPrice.setVisibility(View.GONE);
                    discountPriceTitle.setVisibility(View.GONE);
                }
                // Pan mode moves the window so that the focused note field stays visible above the
                // keyboard, and the flipper goes back to the form in case an earlier visit left
                // the payment or result screen showing.
                root.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                ViewFlipper flipper = (ViewFlipper) layout.findViewById(R.id.flipper);
                flipper.setDisplayedChild(0);

                updateView();
            }
	}
	
	/**
	 * Clears only the payment type error, so it is no longer showing when the user returns to this
	 * page.
	 */
	@Override
	public void on_deactivate(int nextPosition) {
		paymentTypeError.setVisibility(View.GONE);
		
	}
	
	/**
	 * Posts the replacement flag for every cart product in a single request, identified by the
	 * cart's crc. For two items and true the body is {"crc":...,
	 * "items":[{"id":12,"allow_replace":true},{"id":15,"allow_replace":true}]}. A product id that
	 * is not an integer throws NumberFormatException before anything is sent, and a failure to
	 * start the request is only printed.
	 */
	public void update_item_multi(boolean state) throws NumberFormatException, JSONException {
		

		Bundle paramsInfo = new Bundle();
        paramsInfo.putString("crc", cart.getCrc());
        

        JSONObject body = new JSONObject();
        body.put("crc", cart.getCrc());
        
        JSONArray items = new JSONArray();
        for (ProductItem item : cart.getProductList()) {

            JSONObject id_state = new JSONObject();
            id_state.put("id", Integer.parseInt(item.getId()));
            id_state.put("allow_replace", state);
            items.put(id_state);

        }
        paramsInfo.putString("items", items.toString());
        body.put("items", items);
        
        
        try {
            ApiTask task = new ApiTask();
            task.init_post(root, "/api/shopping_list/update_item_multi", body.toString(), null);
            task.execute();
        } catch (Exception pe) {
            pe.printStackTrace();
    }

}
	
	/**
	 * Adds one row per payment method to the given container, which must be a DynamicLinearLayout.
	 * The image and text are looked up by resource name; getIdentifier returns 0 for unknown
	 * names, so a method without a matching drawable or string keeps the row's default image or
	 * text instead of failing.
	 */
	public void inflateCards(View view, List<PaymentMethod> methods) {
        DynamicLinearLayout payment_cards = (DynamicLinearLayout) view;
        LayoutInflater inflater = root.getLayoutInflater();
        for (int i = 0; i < methods.size(); ++i) {
            PaymentMethod m = methods.get(i);
            LinearLayout row = (LinearLayout)inflater.inflate(R.layout.supported_card_row, null);
            ImageView card_image = (ImageView)row.findViewById(R.id.card_image);
            TextView card_desc = (TextView)row.findViewById(R.id.card_desc);
            
            int idImage = root.getResources().getIdentifier(m.getImageString(), "drawable", root.getPackageName());
            int idText = root.getResources().getIdentifier(m.getTextDescKey(), "string", root.getPackageName());
            if (idImage > 0) card_image.setImageResource(idImage);
            if (idText > 0) card_desc.setText(root.getText(idText));
            
            payment_cards.addView(row);
        }
    }
	
	/**
	 * Builds a dialog listing the supported payment methods, using the same row layout as
	 * inflateCards, and opens it whenever the given view is clicked. The dialog is created once
	 * here, so it shows the methods list as it was at setup time; its close button only dismisses
	 * it.
	 */
	public void setupPopup(View view, List<PaymentMethod> methods) {
		
		AlertDialog.Builder popup = new AlertDialog.Builder(root); 

		LayoutInflater inflater = root.getLayoutInflater();
        LinearLayout container = (LinearLayout)inflater.inflate(R.layout.supported_cards_layout, null);
        
        for (int i = 0; i < methods.size(); ++i) {
            PaymentMethod m = methods.get(i);
            LinearLayout row = (LinearLayout)inflater.inflate(R.layout.supported_card_row, null);
            ImageView card_image = (ImageView)row.findViewById(R.id.card_image);
            TextView card_desc = (TextView)row.findViewById(R.id.card_desc);
            
            int idImage = root.getResources().getIdentifier(m.getImageString(), "drawable", root.getPackageName());
            int idText = root.getResources().getIdentifier(m.getTextDescKey(), "string", root.getPackageName());
            if (idImage > 0) card_image.setImageResource(idImage);
            if (idText > 0) card_desc.setText(root.getText(idText));
            
            container.addView(row);
        }
		
        popup.setView(container); 
        
        popup.setTitle(R.string.payment_methods);
        
        popup.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int id) {}
        });
        
        final AlertDialog pop = popup.create();
        					
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.show();
			}
			
		});		
	}

		
	/**
	 * Rebuilds the whole summary from the controller's state: payment rows, selected method,
	 * contact block, slot, price breakdown, replacement checkbox and product rows. It stops early
	 * when the state has no delivery slot. Because the payment group is emptied and refilled each
	 * time, radio references and listeners from an earlier call are replaced, and the default
	 * selection is applied again.
	 */
	public void updateView() {

        if (layout != null && controller != null) {
			state = controller.get_state();
			if (state.get_delivery_slot() == null) {
				return;
			}
			
			boolean isClickCollect = controller.get_checkout_type() == CheckoutType.COLLECT;
			
			store = state.get_selected_store();
			ContactInfo info = state.get_contact_info();
			location = state.get_selected_location();
			
			// Click-and-collect orders take their payment options from the pickup location and
			// home delivery orders from the selected store; both answer the same has_* and
			// get_*_payment_methods calls.
			PaymentInterface paymentControl;
			if (isClickCollect) 
				paymentControl = location;
			else 
				paymentControl = store;
			
			LayoutInflater inflater = root.getLayoutInflater();
			methodsView = (RadioGroup)layout.findViewById(R.id.payment_methods);
			methodsView.removeAllViews();
			
			showPaymentMethodsInfo();
			showPaymentMethodsInfo();
			
			// Online row: it is inflated into the group, its card icons are filled, and the
			// loyalty card field is set up. The field is prefilled from the user and writes its
			// text back to the user on every focus change, whether focus is gained or lost.
			if (paymentControl.has_online_payment()) {
				inflater.inflate(R.layout.payment_row_online, methodsView, true);
				inflatePaymentCards(paymentControl);
				final User user = root.getCurrentUser();
				loyaltyCard = methodsView.findViewById(R.id.loyalty_card);
				loyaltyInput = (EditText)this.loyaltyCard.findViewById(R.id.loyalty_card_id);
				loyaltyText = (TextView) methodsView.findViewById(R.id.loyalty_card_text);
				if (user.getLoyaltyCard() != null) loyaltyInput.setText(user.getLoyaltyCard());
				loyaltyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						user.setLoyaltyCard(loyaltyInput.getText().toString());
					}
				});
				loyaltyCardExamplesPopup = (TextView) methodsView.findViewById(R.id.loyalty_card_examples_popup);
				loyaltyCardPopup();
				// With loyalty delivery disabled the whole loyalty block is hidden; otherwise the
				// examples link is wired up and the card block follows the state's loyalty flag.
				if (!AppConfig.getInstance().isFunctionEnabled(AppConfig.LOYALTY_DELIVERY)) {
					loyaltyCardExamplesPopup.setVisibility(View.GONE);
					loyaltyCard.setVisibility(View.GONE);
					loyaltyInput.setVisibility(View.GONE);
					
				} else {
					loyaltyCardExamplesPopup.setPaintFlags(loyaltyCardExamplesPopup.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG); 
					loyaltyCardExamplesPopup.setVisibility(View.VISIBLE);
					loyaltyCardExamplesPopup.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
				            LayoutInflater inflater = getActivity().getLayoutInflater();
				            View layout = inflater.inflate(R.layout.payment_loyalty_card_examples_popup, (ViewGroup) root.findViewById(R.id.layout_root));
				            dialogBuilder.setView(layout);
				            dialogBuilder.setTitle(R.string.bonus_card_customer_number);
				            dialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {}
					        });
				            final AlertDialog dialog = dialogBuilder.create();
				            dialog.show();
						}
					});
					loyaltyCard.setVisibility(state.is_loyalty_customer()?View.VISIBLE:View.GONE);
					if (root.getCurrentUser().getLoyaltyCard() != null) loyaltyInput.setText(root.getCurrentUser().getLoyaltyCard());
				}
				
				
				// setCardField may replace the prefilled text, and the card block's visibility is
				// then set again from the loyalty flag, overriding whatever the branch above
				// chose.
				setCardField();
				loyaltyCard.setVisibility(state.is_loyalty_customer()?View.VISIBLE:View.GONE);
			}
			
			// Pay-on-delivery row. When payment method fees are enabled and the controller reports
			// a positive delivery fee, the radio label becomes the label text followed by " (+"
			// plus the formatted fee and ")".
			if (paymentControl.has_pay_on_delivery()) {
				View payRow = inflater.inflate (R.layout.payment_row_payondelivery, methodsView, true);
				inflatePaymentCardsDelivery(paymentControl);
			    if (AppConfig.getInstance().isFunctionEnabled(AppConfig.PAYMENT_METHOD_FEE) && controller.isDeliveryFee() && controller.getDeliveryFee() > 0) {
			    	TextView title = (TextView) payRow.findViewById(R.id.payondelivery_radio);
					String titleText = title.getText().toString();
					String t = " (+" + Util.formatCurrency(controller.getDeliveryFee()) + ")";
					titleText=titleText+t;
					title.setText(titleText);				
			    }
			}
			
			
			// The radios are looked up again after the rebuild; either one is null when its
			// payment type is not offered.
			final RadioButton onlineRadio = (RadioButton)methodsView.findViewById(R.id.online_payment_radio);
			final RadioButton onDeliveryRadio = (RadioButton) methodsView.findViewById(R.id.payondelivery_radio);
			
			RadioButton invoiceRadio = null;
			
			// Default selection is online when it is offered, with the deposit shown and no
			// cash-on-delivery fee. Otherwise it is pay on delivery, with the deposit and loyalty
			// parts hidden and the fee row shown only under the same conditions as the fee in the
			// label.
			if (paymentControl.has_online_payment()) {
				onlineRadio.setChecked(true);
				depositVisibility(true);
				showDeliveryLocation(true);
				codFee.setVisibility(View.GONE);
				codFeeTitle.setVisibility(View.GONE);
				if(AppConfig.getInstance().isFunctionEnabled(AppConfig.LOYALTY_DELIVERY)) {
					loyaltyCard.setVisibility(View.VISIBLE);
					loyaltyCardExamplesPopup.setVisibility(View.VISIBLE);
				}
				checkout.setText(R.string.online_checkout);
				checkoutTerms.setText(setTermsText(getString(R.string.online_checkout)));
			} else if (paymentControl.has_pay_on_delivery()) {
				onDeliveryRadio.setChecked(true);
				showLoayaltyCardField( false);
				depositVisibility(false);
				showDeliveryLocation(true);
				if (AppConfig.getInstance().isFunctionEnabled(AppConfig.PAYMENT_METHOD_FEE) && controller.isDeliveryFee() && controller.getDeliveryFee() > 0){
					codFee.setVisibility(View.VISIBLE);
					codFeeTitle.setVisibility(View.VISIBLE);
					codFeeTitle.setText(root.getResources().getString(R.string.cod_fee));
					codFee.setText(Util.formatCurrency(controller.getDeliveryFee()));
				} else {
					codFee.setVisibility(View.GONE);
					codFeeTitle.setVisibility(View.GONE);
				}
				if (loyaltyCard != null) {
					loyaltyCard.setVisibility(View.GONE);
					loyaltyVisibilityTrigger(false);}
				checkout.setText(R.string.checkout);
				checkoutTerms.setText(setTermsText(getString(R.string.checkout)));
			}

			// Company customers with a non-empty invoice number get an invoice row that is
			// selected by default, overriding the choice above, and the pay-on-delivery row and
			// its cards are hidden.
			if (info.company_customer && info.invoice_number != null && !info.invoice_number.isEmpty()) {
				inflater.inflate(R.layout.payment_row_invoice, methodsView, true);
	
				invoiceRadio = (RadioButton)methodsView.findViewById(R.id.invoice_radio);
				invoiceRadio.setChecked(true);
				if (onlineRadio != null) onlineRadio.setChecked(false);
				if (onDeliveryRadio != null) onDeliveryRadio.setChecked(false); 

                if (paymentControl.has_pay_on_delivery()) {
                	onDeliveryRadio.setVisibility(View.GONE);
                	methodsView.findViewById(R.id.payondelivery_payment_cards).setVisibility(View.GONE);
                }
				
				TextView invoiceText = (TextView)methodsView.findViewById(R.id.invoice_number);
				
				invoiceText.setText(info.invoice_number);
			}
			
			final RadioButton finalInvoiceRadio = invoiceRadio;
			// Clears the error and all three radios, then checks the one that was clicked. That
			// button has just been cleared, so the ternary always turns it back on, leaving
			// exactly the clicked radio selected.
			final View.OnClickListener checkHandler = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					paymentTypeError.setVisibility(View.GONE);
					if (onlineRadio != null) onlineRadio.setChecked(false);
					if (onDeliveryRadio != null) onDeliveryRadio.setChecked(false);
					if (finalInvoiceRadio != null) finalInvoiceRadio.setChecked(false);
					RadioButton radio_button = (RadioButton)v;
					radio_button.setChecked(!radio_button.isChecked() ? true : false);
				}
			};
			
			if (onDeliveryRadio != null) {
				onDeliveryRadio.setOnClickListener(checkHandler);
			}

			// When online payment is not offered, the pay-on-delivery radio is made non-clickable
			// and non-focusable, so it cannot be toggled off.
			if (paymentControl.has_online_payment()) {
                onlineRadio.setOnClickListener(checkHandler);
            } else if (onDeliveryRadio != null) {
				onDeliveryRadio.setClickable(false);
				onDeliveryRadio.setFocusable(false);
			}

			if (finalInvoiceRadio != null) {
                finalInvoiceRadio.setOnClickListener(checkHandler);
            }

			nameTv.setText(info.name);
	        streetTv.setText(info.street + " " + info.apt);
	        zipCityTv.setText(info.zip + " " + info.city);
	        phoneTv.setText(info.phone);
	        emailTv.setText(info.email);
			
	        // The date line is capitalized after formatting, and the time line uses getSlotFormat
	        // without the date, giving just "start-end".
	        DeliverySlot slot = state.get_delivery_slot();
	        String date = Util.format_time_with_intervals(this.layout.getContext(), slot.get_start_time(), true, false);
			date = Util.capitalize(date);
			slotTimeTv.setText(getSlotFormat(slot,false));
			 
	        slotDateTv.setText(date);
	        
	        // Notes are prefilled from the user's saved messages on every refresh, which replaces
	        // any unsaved text in the fields.
	        if (root.getCurrentUser().getPickerMessage() != null) pickerNoteEt.setText(root.getCurrentUser().getPickerMessage());
	        if (root.getCurrentUser().getDriverMessage() != null) driverNoteEt.setText(root.getCurrentUser().getDriverMessage());

			Cart cart = controller.get_cart();
			double dprice = state.get_delivery_slot().delivery_price;
			double cprice = state.get_delivery_slot().collection_price;
			double plastic_bag_price = state.get_extra_fees().getDouble("plastic_bag");
			double discount_amount = state.get_discount_amount();
			// The deposit base is the sum of the cart, delivery, collection and bag prices minus
			// the discount, divided by 100, and getDepositPriceVal multiplies it by 15. Example: a
			// sum of 100.00 gives a base of 1.00 and a deposit of 15.00, which is 15 percent of
			// the order.
			double value = (cart.getTotalPrice() + dprice + cprice + plastic_bag_price - discount_amount) / 100;
			double percentage=15;
			double depositPriceVal = getDepositPriceVal(value, percentage);
			
			productPriceTv.setText(Util.formatCurrency(cart.getTotalPrice()));
			Log.d("debug-konto", "Checkout type is " + controller.get_checkout_type());
			
			// Collect orders hide the delivery price, the driver note and the street and city
			// lines; home delivery shows them and then calls the hideExtraFields hook for
			// subclasses.
			if(controller.get_checkout_type() == CheckoutType.COLLECT){
                deliveryPriceTitleTv.setVisibility(View.GONE);
                deliveryPriceTv.setVisibility(View.GONE);
                driverNoteFrame.setVisibility(View.GONE);
                streetTv.setVisibility(View.GONE);
                zipCityTv.setVisibility(View.GONE);
	        } else{
	        	deliveryPriceTitleTv.setVisibility(View.VISIBLE);
                deliveryPriceTv.setVisibility(View.VISIBLE);
                driverNoteFrame.setVisibility(View.VISIBLE);

                deliveryPriceTv.setText(Util.formatCurrency(dprice));
                streetTv.setVisibility(View.VISIBLE);
                zipCityTv.setVisibility(View.VISIBLE);
        		hideExtraFields();
	        }

			// The discount rows appear only when both the controller and the state report a
			// positive amount, and the value is shown negated.
			if (controller.get_discount_amount() > 0 && discount_amount > 0) {
				discountPrice.setText(Util.formatCurrency(-1 * discount_amount));
				discountPrice.setVisibility(View.VISIBLE);
				discountPriceTitle.setVisibility(View.VISIBLE);
			} else {
				discountPrice.setVisibility(View.GONE);
				discountPriceTitle.setVisibility(View.GONE);
			}
			collectionPriceTv.setText(Util.formatCurrency(cprice));
			// Bag prices below one cent count as none and hide the row.
			if (plastic_bag_price < 0.01) {
                bagPriceTitleTv.setVisibility(View.GONE);
                bagPriceTv.setVisibility(View.GONE);
            } else {
                bagPriceTitleTv.setVisibility(View.VISIBLE);
                bagPriceTv.setVisibility(View.VISIBLE);
                bagPriceTv.setText(Util.formatCurrency(plastic_bag_price));
            }
			depositPrice.setText(Util.formatCurrency(depositPriceVal));
			
			
			// When an online row exists, the totals follow its checked state and a listener
			// recalculates them on every toggle; otherwise the pay-on-delivery branch below adds
			// the fee instead of the deposit.
			if (onlineRadio != null) {
                // With the online radio checked the deposit is included. Using the numbers above,
                // extra = 5.00 + 0 + 0.50 + 6.525 = 12.025 and total = 40.00 + 12.025 - 2.00 =
                // 50.025.
                extraPrice = dprice + cprice + plastic_bag_price + (onlineRadio.isChecked() ? depositPriceVal : 0);
                totalPrice = cart.getTotalPrice() + extraPrice - discount_amount;
				totalExtraPriceTv.setText(Util.formatCurrency(extraPrice));
				totalPriceTv.setText(Util.formatCurrency(totalPrice));
				showDeliveryLocation( true);
				depositVisibility(onlineRadio.isChecked());
				checkoutTerms.setText(setTermsText(getString(onlineRadio.isChecked() ? R.string.online_checkout : R.string.checkout)));
				
				if (onlineRadio.isChecked()){
                    checkout.setText(R.string.online_checkout);
                } else {
                    checkout.setText(R.string.checkout);
                }
				
				// Fires on both check and uncheck. Deposit visibility serves
				// as the current mode flag: visible means online totals are shown, so the listener
				// switches to pay-on-delivery totals, and otherwise switches back. Anything else
				// that changes the deposit rows' visibility reverses the next recalculation.
				onlineRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						// With the activity's konto flag set, the loyalty field is switched the
						// other way from how the loyalty text currently shows.
						if(root.konto){
							if (loyaltyText.getVisibility()==View.VISIBLE){
								showLoayaltyCardField(false);
							} else {showLoayaltyCardField(true);}
						}
                        
                        if (!isChecked){
                            checkout.setText(R.string.checkout);
                        } else {
                            checkout.setText(R.string.online_checkout);
                        }
						
						
						if (depositPrice.getVisibility()==View.VISIBLE) {
							extraPrice = dprice + cprice + plastic_bag_price;
							// Add delivery fee to total if the payment method fee is set to on.
							if (AppConfig.getInstance().isFunctionEnabled(AppConfig.PAYMENT_METHOD_FEE) && controller.isDeliveryFee() && controller.getDeliveryFee() > 0) extraPrice += controller.getDeliveryFee();
							totalPrice = cart.getTotalPrice() + extraPrice - discount_amount;
							totalExtraPriceTv.setText(Util.formatCurrency(extraPrice));
							totalPriceTv.setText(Util.formatCurrency(totalPrice));
							
							
							// The fee row is shown only under the same fee conditions that added
							// the fee to the total above.
							depositPrice.setVisibility(View.GONE);
							depositPriceTitle.setVisibility(View.GONE);
							if (AppConfig.getInstance().isFunctionEnabled(AppConfig.PAYMENT_METHOD_FEE) && controller.isDeliveryFee() && controller.getDeliveryFee() > 0) {
								codFee.setVisibility(View.VISIBLE);
								codFeeTitle.setVisibility(View.VISIBLE);
								codFeeTitle.setText(root.getResources().getString(R.string.cod_fee));
								codFee.setText(Util.formatCurrency(controller.getDeliveryFee()));
							}
							loyaltyCard.setVisibility(View.GONE);
							loyaltyVisibilityTrigger(false);
							checkoutTerms.setText(setTermsText(getString(R.string.checkout)));
							
						} else {
							// Back to the online totals: the deposit is added again. Example: with
							// extras of 5.00 and a deposit of 15.00, the extra line shows 20.00.
							extraPrice = dprice + cprice + plastic_bag_price + depositPriceVal;
							totalPrice = cart.getTotalPrice() + extraPrice - discount_amount;
							totalExtraPriceTv.setText(Util.formatCurrency(extraPrice));
							totalPriceTv.setText(Util.formatCurrency(totalPrice));
							depositVisibility(true);
							showDeliveryLocation(true);
							codFee.setVisibility(View.GONE);
							codFeeTitle.setVisibility(View.GONE);
							loyaltyCard.setVisibility(View.VISIBLE);
							loyaltyVisibilityTrigger(true);
							checkoutTerms.setText(setTermsText(getString(R.string.online_checkout)));
						}
						// Keeps the confirmation screen's total in step with the latest toggle.
						savedTotalPrice = totalPrice;
					}
					
				});
				
			} else if (onDeliveryRadio != null) {
				extraPrice = dprice + cprice + plastic_bag_price;
				if (AppConfig.getInstance().isFunctionEnabled(AppConfig.PAYMENT_METHOD_FEE) && controller.isDeliveryFee() && controller.getDeliveryFee() > 0) extraPrice += controller.getDeliveryFee();
				totalPrice = cart.getTotalPrice() + extraPrice - discount_amount;
				totalExtraPriceTv.setText(Util.formatCurrency(extraPrice));
				totalPriceTv.setText(Util.formatCurrency(totalPrice));
				depositVisibility(false);
				showDeliveryLocation(true);
			}
			
			savedTotalPrice = totalPrice;
			
			/* Check the global checkbox if at least one item in the cart allows replacement. */
			boolean allow = check_global_allow_replace();
			// The controller keeps the same "any item allows replacement" flag that the checkbox
			// shows.
			controller.set_allow_replace(allow);
            // The listener from setReplacementChkBox is detached while the value is set, so this
            // does not post update_item_multi for all items.
            allowReplaceCb.setOnCheckedChangeListener(null);
            allowReplaceCb.setChecked(allow);
            setReplacementChkBox();
			
			// Product rows are recreated from the controller's cart on every refresh, each row
			// getting the global checkbox's value as its starting replacement flag.
			ImageLoader image_loader = controller.get_image_loader();
	        productListLayout.removeAllViews();
	        productRowList = new ArrayList<CheckoutProductItemRow>();
	        for (ProductItem item : controller.get_cart().getProductList()) {
	        	
	            CheckoutProductItemRow row = new CheckoutProductItemRow(root);
	            row.setImageLoader(image_loader);
				row.populate(item, allowReplaceCb.isChecked(), false);
				
	            productListLayout.addView(row);
	            productRowList.add(row);
	        }
	        
	        // The terms URL is captured at refresh time and passed as an argument to
	        // CheckoutTermsFragment when the link is tapped.
	        final String deliveryTermsUrl = this.controller.getSelectedStore().deliveryTermsUrl;
	        Log.d("terms", ""+deliveryTermsUrl);
	        checkoutTerms.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					root.agent.logEvent("Order - Terms");
					Fragment f = new CheckoutTermsFragment();
					Bundle args = new Bundle();
					args.putString("delivery_terms_url", deliveryTermsUrl);
					f.setArguments(args);
					
					root.pushFragment(f,"checkoutterms");
				}
			});
        }
	}

	/**
	 * Empty hook called for home delivery after the address rows are shown; a subclass can
	 * override it to hide more fields.
	 */
	protected void hideExtraFields() {
		
	}

	/**
	 * Empty hook called whenever a payment method becomes active; a subclass can override it to
	 * show location details.
	 */
	protected void showDeliveryLocation(boolean state) {
    	
	}

    /**
     * Empty hook used to switch the loyalty field's display; a subclass decides what it shows.
     */
    protected void showLoayaltyCardField(boolean status) {
		
	}

	/**
	 * Returns value times percentage without any scaling, so the caller passes a base that is
	 * already divided: updateView passes the order sum divided by 100 and the number 15, which
	 * gives 15 percent.
	 */
	protected double getDepositPriceVal(double value, double percentage) {
		double depositPriceVal = value * percentage;
		return depositPriceVal;
	}
	
	/**
	 * Shows or hides both deposit rows together; the online radio listener reads this visibility
	 * to tell which set of totals is currently displayed.
	 */
	protected void depositVisibility(boolean state) {
		if(state) {
			depositPrice.setVisibility(View.VISIBLE);
			depositPriceTitle.setVisibility(View.VISIBLE);
		} else{
			depositPrice.setVisibility(View.GONE);
			depositPriceTitle.setVisibility(View.GONE);
		}
	}
	/**
	 * Three writes in order, and the last one that applies wins: the user's card, then the state's
	 * loyalty id when the state marks a loyalty customer, then the user's card again when it is
	 * non-null. So a stored user card always takes precedence over the state's id.
	 */
	protected void setCardField() {
		this.loyaltyInput.setText(root.getCurrentUser().getLoyaltyCard());
		if (state.is_loyalty_customer()) {
			loyaltyInput.setText(state.get_loyalty_customer_id());
		}
		if (root.getCurrentUser().getLoyaltyCard() != null) {
			loyaltyInput.setText(root.getCurrentUser().getLoyaltyCard());
		}
		
	}

	/**
	 * Shows or hides only the examples link; the card block itself is handled separately by the
	 * callers.
	 */
	protected void loyaltyVisibilityTrigger(boolean state) {
		if (state) {
			loyaltyCardExamplesPopup.setVisibility(View.VISIBLE);
		} else {
			loyaltyCardExamplesPopup.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Underlines the examples link, shows it, and sets a click handler that opens a dialog with
	 * the examples layout; updateView may hide the link again or replace the handler right after
	 * this call.
	 */
	protected void loyaltyCardPopup () {
		loyaltyCardExamplesPopup.setPaintFlags(loyaltyCardExamplesPopup.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG); 
		loyaltyVisibilityTrigger(true);
		loyaltyCardExamplesPopup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
	            LayoutInflater inflater = getActivity().getLayoutInflater();
	            View layout = inflater.inflate(R.layout.payment_loyalty_card_examples_popup, (ViewGroup) root.findViewById(R.id.layout_root));
	            dialogBuilder.setView(layout);
	            dialogBuilder.setTitle(R.string.bonus_card_customer_number);
	            dialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {}
		        });
	            final AlertDialog dialog = dialogBuilder.create();
	            dialog.show();
			}
		});
	}

	 /**
	  * Empty hook called while the payment rows are rebuilt; a subclass can override it to add
	  * information about the payment methods.
	  */
	 protected void showPaymentMethodsInfo() {}

	/**
	 * Fills the card icons of the pay-on-delivery row; the target container exists only once that
	 * row has been inflated into methodsView.
	 */
	protected void inflatePaymentCardsDelivery(PaymentInterface paymentControl) {
    	 inflateCards(methodsView.findViewById(R.id.payondelivery_payment_cards), paymentControl.get_ondelivery_payment_methods());
    }

    /**
     * Fills the card icons of the online row; it must run after the online row has been inflated
     * into methodsView.
     */
    protected void inflatePaymentCards(PaymentInterface paymentControl) {
        inflateCards(methodsView.findViewById(R.id.online_payment_cards), paymentControl.get_online_payment_methods());
    }

    /**
     * Inserts the button label into the checkout terms string resource, so the terms text names
     * the same action as the checkout button.
     */
    private CharSequence setTermsText(String checkout_type) {
    	String termsText= getString(R.string.checkout_terms, checkout_type);
		return termsText;
	}

	/**
     * This function check the state of every product in the cart and returns true if at least one of the products have 
     * Allow Replace flag set to true.
     */
	private boolean check_global_allow_replace() {
		// Stops at the first item that allows replacement; an empty cart gives false.
		boolean allow = false;
		Cart cart = controller.get_cart();
		for(ProductItem item : cart.getProductList()) { 
			item.isAllowReplace();
			if(item.isAllowReplace()) {
				allow = true;
				break;
			}
		}
		return allow;
	}
	
	/**
	 * Reads the whole raw script resource, Base64-encodes it and loads a javascript: URL that
	 * decodes it with atob and appends it to the page head as a script element. The encoding keeps
	 * quotes and newlines from breaking the string literal inside the URL. The buffer size comes
	 * from available() and a single read fills it; any failure is only logged.
	 */
	protected void injectJS(WebView view) {
		try {
			InputStream fStream = getResources().openRawResource(R.raw.js_payment_iframe);
			byte[] buffer = new byte[fStream.available()];
			fStream.read(buffer);
			fStream.close();
			String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
			
			webView.loadUrl(
				    "javascript:(function() {" +
				        "var parent = document.getElementsByTagName('head').item(0);" +
				        "var script = document.createElement('script');" +
				        "script.type = 'text/javascript';" +
				        "script.innerHTML = window.atob('" + encoded + "');" +
				        "parent.appendChild(script)" +
				    "})()"
				);
		} catch (Exception pe) {
			Log.e("checkout", "loading local JS failed");
			Log.e("checkout", Log.getStackTraceString(pe));
		}
	}
	
	/**
	 * Works like injectJS, but the decoded text becomes a style element, which applies the raw
	 * stylesheet to whatever page the WebView is showing.
	 */
	protected void injectCSS(WebView view) {
		try {
			InputStream fStream = getResources().openRawResource(R.raw.payment_iframe);
			byte[] buffer = new byte[fStream.available()];
			fStream.read(buffer);
			fStream.close();
			String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
			
			String JS =
				    "javascript:(function() {" +
				        "var parent = document.getElementsByTagName('head').item(0);" +
				        "var style = document.createElement('style');" +
				        "style.type = 'text/css';" +
				        "style.innerHTML = window.atob('" + encoded + "');" +
				        "parent.appendChild(style)" +
				    "})()";
			
			webView.loadUrl(JS);		
			
		} catch (Exception pe) {
			Log.e("checkout", "loading local css failed");
			Log.e("checkout", Log.getStackTraceString(pe));
		}
	}
	
	// WebView related code
	
	public void showOnlinePaymentIframe(String iframeUrl, final Order order) {
		
		// Shows the online payment page. If called before the view exists, it only records the
		// request for onCreateView. Otherwise paging is disabled, the flipper shows child 1 until
		// the first page finishes loading, and the session id is taken from the sessionId query
		// parameter. Reaching any URL that contains the checkout/ack_payment/ path ends the
		// payment and leads to finalization or the result screen.
		if (this.layout == null) {
			this.pendingPaymentFrame = true;
			this.pendingIframeUrl = iframeUrl;
			this.pendingOrder = order;
			return;
		}
		
		final CheckoutPagerAdapter pager = (CheckoutPagerAdapter) controller;
		final ViewFlipper flipper = (ViewFlipper)layout.findViewById(R.id.flipper);
		
		if (pager != null) {
            pager.enable_paging(false);
        }
		
		flipper.setDisplayedChild(1);
		
		try {
			// Parses the query string of the payment URL, where the last sessionId parameter wins;
			// a malformed URL is logged and leaves session_id unchanged.
			List<NameValuePair> params = URLEncodedUtils.parse(new URI(iframeUrl), "UTF-8");
	        
	        for (NameValuePair param : params) {
	        	if (param.getName().equals("sessionId")) {
	        		order.session_id = param.getValue();
	        	}
	        }
		} catch (URISyntaxException ex) {
			Log.e("checkout", "Checkout URL syntax error");
		}
		// Under the konto flag, an online order with no session id in the query falls back to the
		// text after "gateway/" in the URL.
		if(root.konto) {
			if (order.payment_method.method==Method.ONLINE && order.session_id == null) {
				order.session_id=getSessionIdM(iframeUrl);
			}
		}
		webView = (WebView) flipper.findViewById(R.id.webView);
		
		// Acknowledgement address on the configured site; it is matched as a substring against
		// every loaded URL and resource.
		final String token = AppConfig.getInstance().getSiteBaseUrl() + "checkout/ack_payment/";
		
		webView.loadUrl(iframeUrl);

		webView.getSettings().setJavaScriptEnabled(true);
		
		WebChromeClient client = new WebChromeClient();
		webView.setWebChromeClient(client);
		webView.canGoBack();
		// The back key first walks the WebView's history; once there is nothing to go back to, the
		// event falls through to normal handling.
		webView.setOnKeyListener(new View.OnKeyListener() {
			
		    @Override
		    public boolean onKey(View v, int keyCode , KeyEvent event){
		    	if(event.getAction() == KeyEvent.ACTION_DOWN){
		            WebView webView = (WebView) v;
		            switch(keyCode){
		                case KeyEvent.KEYCODE_BACK:
		                    if(webView.canGoBack()){
		                        webView.goBack();
		                        return true;
		                    }
		                    break;
		            }
		        }
		    	return false;
		    }
		});

		webView.setWebViewClient(new WebViewClient() {
			// Switches from the loading child to child 3 only when the first page finishes; later
			// pages leave the displayed child as it is.
			boolean first = true;

			@Override
			public void onPageFinished(final WebView view, final String url) {
                root.loadLanguage();
				if (first) {
					flipper.setDisplayedChild(3);
					first = false;
				}
				// The stylesheet and script are injected after every finished page, because each
				// navigation replaces the document.
				injectCSS(view);
				injectJS(view);
				super.onPageFinished(view, url);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// A resource load that hits the acknowledgement address ends the payment. With a
				// session id, OrderFinalizeTask confirms it behind a progress dialog: status 200
				// leads to the summary, or in editing mode to a toast and a return, and any other
				// status shows the error screen. Without a session id the payment is treated as
				// successful straight away.
				if(url.contains(token)) {
					
					if (order.session_id != null && order.session_id.length() != 0) {
						try {
							OrderFinalizeTask task = new OrderFinalizeTask(root, order.session_id, new OrderFinalizeTask.Listener() {
								ProgressDialog progress = new ProgressDialog(root);
								
								@Override
								public void onQueryStart(boolean start) {
									if (start) {
										progress.setTitle(R.string.checking_out);
										progress.setMessage(getResources().getString(R.string.please_wait));
										progress.setCancelable(false);
										progress.show();
									}
								}
								
								@Override
								public void onComplete(int status) {
									progress.dismiss();
									
									if (orderEditing && status == 200) {
										Toast.makeText(root, R.string.payment_success, Toast.LENGTH_SHORT).show();
										root.popFragment(false);
										root.refreshOrderSummaryUi();
										root.lockDrawer(false);
									} else if (status == 200) {
										showCheckoutSummary(order);
									}
									else {
										show_checkout_error(status);
									}
								}
							});
							task.execute();
						}
						catch (Exception pe) {
							pe.printStackTrace();
							show_checkout_error(0);
							root.agent.logEvent("FAILS Order - Checkout");
						}
					} else {
						if (orderEditing){
							Toast.makeText(root, R.string.payment_success, Toast.LENGTH_SHORT).show();
							root.popFragment(false);
							root.refreshOrderSummaryUi();
							root.lockDrawer(false);
						} else {
							showCheckoutSummary(order);
						}	
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				
				boolean result;

				// Links other than the acknowledgement address are loaded inside this WebView
				// rather than handed to another app; for the acknowledgement address it returns
				// false, so the WebView loads that page itself and onLoadResource sees it.
				if (!url.contains(token)) {
					view.loadUrl(url);
					result = true;
				} else {
					result = false;
				}
				return result;
			}
		});
		
	}
	
	/**
	 * Takes everything after the first "gateway/", which is 8 characters long; a URL ending in
	 * "gateway/abc123" gives "abc123", and any trailing query string is kept.
	 */
	private String getSessionIdM(String iframeUrl) {
		String sessionId = iframeUrl.substring(iframeUrl.indexOf("gateway/")+8);
		return sessionId;
	}

	/**
	 * Switches to the error child, number 4, with paging disabled, and picks the message by
	 * status: 17 shows the payment failure text, 18 the cancelled text with a Close label, and any
	 * other value, including 0 from a failed start, the generic error. Close pops back in editing
	 * mode, goes to the cart after status 18, and otherwise turns paging back on and jumps to page
	 * 0.
	 */
	private void show_checkout_error(int status) {
		
		final CheckoutPagerAdapter pager = (CheckoutPagerAdapter) controller;
		final ViewFlipper flipper = (ViewFlipper)layout.findViewById(R.id.flipper);
		TextView message = (TextView)flipper.findViewById(R.id.checkout_message);
		Button closeBtn = (Button)flipper.findViewById(R.id.start_over);
		
		if (pager != null) {
            pager.enable_paging(false);
        }
		flipper.setDisplayedChild(4);
		
		switch(status) {
		case 17:
			message.setText(R.string.payment_failure);
			break;
		case 18: 
			message.setText(R.string.payment_cancelled);
			closeBtn.setText(R.string.close);
			break;
		default:
			message.setText(R.string.error_perform_action);
		}
		
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (orderEditing) {
					root.blockBackButton = false;
				 	root.popFragment(false);
				} else {
					if (status == 18) {
						root.setSelectedDrawerItem(1, true);
						root.switchFragment("cart");
					} else {
						pager.enable_paging(true);
						pager.set_position(0);
					}
				}
			}
		});
	}
		
	/**
	 * Confirmation screen on flipper child 2: clears an active reservation, locks paging, logs the
	 * purchase and fills in the order fields when an order is given.
	 */
	private void showCheckoutSummary(Order order) {
		
		final CheckoutPagerAdapter pager = (CheckoutPagerAdapter) controller;
		if (root.isReservation()) {
            root.setReservation(null);
        }
		if (pager != null) {
            pager.enable_paging(false);
        }
		
		
		ViewFlipper flipper = (ViewFlipper)layout.findViewById(R.id.flipper);
		flipper.setDisplayedChild(2);
	    
		if (order != null) {
			
			Log.d("debug-konto", "Order is not null");
			
			// Builds the revenue and shipping strings for the analytics purchase event. Shipping
			// lists the delivery price followed by a comma only when that price is positive, then
			// the collection price: delivery 4.9 and collection 0 give "4.90,0.00", and delivery 0
			// gives "0.00". String.format follows the default locale, so the decimal separator may
			// differ.
			String revenue = String.format("%.2f", savedTotalPrice);
			String deliveryprice = String.format("%.2f", state.get_delivery_slot().delivery_price);
			String collectionprice = String.format("%.2f", state.get_delivery_slot().collection_price);
			String tax = "";
			String shipping = "";
			if (state.get_delivery_slot().delivery_price > 0) {shipping += deliveryprice + ",";}
			shipping += collectionprice;
			
			root.agent.logPurchase(order, revenue, tax, shipping);
			
			TextView orderId = (TextView)layout.findViewById(R.id.order_id);
			TextView price = (TextView)layout.findViewById(R.id.pricestr);
			TextView paymentMethod = (TextView)layout.findViewById(R.id.payment_method);
	        TextView createdAt = (TextView)layout.findViewById(R.id.created_at);
	        TextView orderType = (TextView)layout.findViewById(R.id.order_type);
	        TextView addressTitle = (TextView)layout.findViewById(R.id.address_title);
	        TextView address = (TextView)layout.findViewById(R.id.address);
	        TextView deliveryTimeTitle = (TextView)layout.findViewById(R.id.delivery_time_title);
	        TextView deliveryTime = (TextView)layout.findViewById(R.id.delivery_time);
	        TextView bonusCard = (TextView)layout.findViewById(R.id.bonus_card);
			Button close = (Button)layout.findViewById(R.id.close);
			
			close.setOnClickListener(new OnClickListener() {
				 
                @Override
                public void onClick(View view) {
					root.setSelectedDrawerItem(1, true);
					root.switchFragment("cart");
                }
            });
			
			orderId.setText(order.visible_id);
			price.setText(Util.formatCurrency(savedTotalPrice));
			
			// The label follows the payment method; pay on delivery also shows the fee under the
			// same conditions used on the form.
			switch (order.payment_method.method) {
			case INVOICED:
				 paymentMethod.setText(R.string.invoicing);
				 break;
			case ONLINE:
				 paymentMethod.setText(R.string.online_payment);
				 break;
			default:
				 paymentMethod.setText(R.string.pay_on_delivery);
				 if (AppConfig.getInstance().isFunctionEnabled(AppConfig.PAYMENT_METHOD_FEE) && controller.isDeliveryFee() && controller.getDeliveryFee() > 0) {
					 String feeText = Util.formatCurrency(controller.getDeliveryFee());
					 paymentMethod.setText(paymentMethod.getText().toString() + " (+" + feeText + ")");
				 }
			}
			
			createdAt.setText(Util.format_time(order.created_at, true, false));  
			
			Log.d("debug-konto", "Delivery type is " + order.delivery_type);
			
			// delivery_type 0 is shown as home delivery with the street address; any other value
			// uses the pickup texts and calls the setCustomThankYou hook.
			if (order.delivery_type==0) {
				orderType.setText(R.string.home_delivery);
		        addressTitle.setText(R.string.delivery_address_title);
		        deliveryTimeTitle.setText(R.string.delivery_time_title);
		        
		        String addr = order.address.contact_info.street + " " + order.address.contact_info.apt + "\n";
		        addr += order.address.contact_info.zip + " " + order.address.contact_info.city;
		        address.setText(addr);
			}
			else {
		        orderType.setText(R.string.collect_and_go);
		        addressTitle.setText(R.string.pickup_location_title);
		        deliveryTimeTitle.setText(R.string.pickup_time_title);
		        setCustomThankYou();
		        CheckoutPickupLocation loc;

		        // With the konto flag the location comes from the checkout state, otherwise from
		        // the order, which CheckoutListener has already replaced with the full object from
		        // the state's list when one matched.
		        if(root.konto){
                    loc = state.get_selected_location();
                } else loc = order.pickup_location;
                if (loc.name != null) {
                    String addr = loc.description  + "\n" + loc.street + "\n" + loc.zip + " " + loc.city;
                    address.setText(addr);
                }
			}
			
			DeliverySlot slot = order.slot;			
	        deliveryTime.setText(getSlotFormat(slot,true));
	        
	        if (order.loyalty_customer) {
                bonusCard.setText(R.string.confirm_yes);
            } else {
                bonusCard.setText(R.string.confirm_no);
            }
		
		}
		else {
			
			Log.d("debug-konto", "Order is null");
		}
	}

	/**
	 * Formats a slot as "start-end" from its two times, prefixed by the formatted start date and a
	 * space when dateStatus is true; the date formatting takes its context from layout.
	 */
	protected String getSlotFormat(DeliverySlot slot, boolean dateStatus) {
		
		String start = Util.format_time(slot.get_start_time(), false, true);
		String end = Util.format_time(slot.get_end_time(), false, true);
		String s;
		
		if (dateStatus) {
			String date = Util.format_time_with_intervals(this.layout.getContext(), slot.get_start_time(), true, false);
			s = date + " " + start + "-" + end;
		} else {
            s = start + "-" + end;
        }

		return s;
	}

	/**
	 * Empty hook called for collect orders on the confirmation screen; a subclass can override it
	 * to change the thank-you content.
	 */
	protected void setCustomThankYou() {
		
	}

	/**
	 * Undoes what the checkout flow changed on the activity (language, action bar, drawer lock and
	 * back button block) and destroys the payment WebView if one was created.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		root.loadLanguage();
		root.getActionBar().show();
		root.lockDrawer(false);
		root.blockBackButton = false;
		
		if (webView != null) {
            webView.destroy();
        }
	}
	
	@Override
	public void onQueryStart(boolean start) { }

	/**
	 * Callback from the profile and loyalty tasks that this fragment starts. The notes are copied
	 * to the user whatever the status, and an "error" field in the response is only logged; a
	 * response without that field is ignored.
	 */
	@Override
	public void onComplete(int status, JSONObject message) {
		root.getCurrentUser().setDriverMessage(state.get_driver_note());
		root.getCurrentUser().setPickerMessage(state.get_picker_note());
		try {
			String err = message.getString("error");
			Log.d("lc", err);
		} catch (JSONException e) {
			
		}	
	}

	/**
	 * When the dismiss callback fires, resets the activity's language, back button block and
	 * drawer lock.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		root.loadLanguage();
		root.blockBackButton = false;
		root.lockDrawer(false);
	}

	/**
	 * Reloads the activity's language before the normal resume work runs.
	 */
	@Override
	public void onResume() {
		root.loadLanguage();
		super.onResume();
	}

	/**
	 * Receives the CheckoutTask result and decides between the payment page, the summary and the
	 * error screen.
	 */
	private class CheckoutListener extends CheckoutTask.CheckoutListener {

		@Override
		public void onCheckout(Order order, int status) {
			// The progress dialog and task reference are cleared first, so a later click starts
			// fresh.
			progress.dismiss();
			progress = null;
			checkoutTask = null;
			
			if (order != null) {
				// The order returned by the server is completed with the client-side choices the
				// summary needs: the payment method, the slot and the loyalty flag.
				order.payment_method = state.get_payment_method();
				order.slot = state.get_delivery_slot();
				order.loyalty_customer = state.is_loyalty_customer();
				
				// Online payments with a checkout URL continue in the WebView; every other order
				// is final at this point and goes straight to the summary.
				if (order.payment_method.isOnline() && order.checkout_url != null) {
					showOnlinePaymentIframe(order.checkout_url, order);
				}
				else {
					// The order's store or pickup location is replaced with the matching object
					// from the state's lists, matched by guid or id, so the summary can show full
					// details; when nothing matches, the order keeps its own object.
					if ( order.delivery_type==0) {
						List<CheckoutStore> stores = state.get_available_stores();
						String guid = order.store.guid;
						
						for (CheckoutStore store : stores) {
							if (store.guid.equals(guid)) {
								order.store = store;
								break;
							}
						}
					}
					else {
						List<CheckoutPickupLocation> locations = state.get_pickup_locations();
						long id = order.pickup_location.id;
						
						for (CheckoutPickupLocation loc : locations) {
							if (loc.id == id) {
								order.pickup_location = loc;
								break;
							}
						}
					}
					showCheckoutSummary(order);
				}
				
			}
			else {
				
				// A null order means checkout failed, and the status picks the error message.
				show_checkout_error(status);
			}
		}
	}
}
