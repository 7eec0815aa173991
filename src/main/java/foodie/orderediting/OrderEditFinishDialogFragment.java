/*
 * Finishes an order-editing session. finishOrderEditing either sends the edited cart to the server
 * or just closes, and in both cases it clears the editing flag and restores the saved store.
 * saveOrderToApi turns the cart into an update request, or cancels the order when the cart is
 * empty; the results come back through onOrderEditFinish and onCancelRequestComplete. A failure
 * with status 10 lists the unavailable items, where each can be swapped for an alternative or
 * removed, and the save is retried once missing_prods is empty. The cart, missing_prods, the
 * productClicked guard and missingProductsDialog are shared by all of these nested callbacks.
 */
package foodie.orderediting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.cart.CartTaskManager;
import foodie.mock.foodie4mock.categories.ProductListAdapter;
import foodie.mock.foodie4mock.categories.ProductListListener;
import foodie.mock.foodie4mock.categories.ProductListTask;
import foodie.mock.foodie4mock.checkout.DeliverySummaryFragment;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.OrderHistoryItem;
import foodie.mock.foodie4mock.models.PaymentMethod;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.views.AmountSelectorDialog;
import foodie.orderhistory.CancelOrderTask;
import foodie.orderhistory.CancelTaskListener;
import foodie.orderhistory.OrderDetailsFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the update task, the cancel task and image loading, so every server
 * result comes back to this one instance.
 */
public class OrderEditFinishDialogFragment extends BaseFoodieFragment implements
		OrderEditTask.OrderEditListener, CancelTaskListener, ImageLoader.ImageLoaderListener {

	/**
	 * Set from the hosting activity in onCreate and set again in finishOrderEditing. Every
	 * callback uses it for resources, the current user and navigation.
	 */
	MasterFragmentActivity root;
	View mainView, contentView, loader;
	Button btn1, btn2;
	/**
	 * Read from the fragment arguments under "saveChanges". Bundle.getBoolean yields false when
	 * the key is absent, which makes the dialog close at once.
	 */
	boolean saveChanges;
	TextView text;
	
	/**
	 * Loaded from the user's order-edit cart on the first finishOrderEditing call. It must be
	 * non-null before saveOrderToApi or showAlternatives runs.
	 */
	private Cart cart;
	/**
	 * Guard so that only one alternatives lookup and its dialog are active at a time; taps on the
	 * missing list are ignored while it is true.
	 */
	private boolean productClicked;
	private ProductListAdapter oAdapter;
	/**
	 * Dialog listing the unavailable items, built by showAlternatives. Nested callbacks cancel it
	 * once missing_prods becomes empty.
	 */
	private AlertDialog missingProductsDialog;
	/**
	 * Set to true when the unavailable-items dialog opens and to false after remove-all has run.
	 */
	protected boolean showWarning;
	
	/**
	 * Cart items whose EAN the server reported as unavailable. It is refilled by each
	 * showAlternatives call, then shrinks as items are replaced or removed.
	 */
	private ArrayList<ProductItem> missing_prods = new ArrayList<ProductItem>();
	/**
	 * Cleared and then set again on every showAlternatives call, so it only holds within a single
	 * call.
	 */
	private boolean missingProductsSet = false;

	/**
	 * Store GUID read from preferences; a non-null value makes finishOrderEditing switch the store
	 * back.
	 */
	String savedStoreGuid = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = (MasterFragmentActivity) getActivity();
	}

	/**
	 * Steps run in order: resolve the cart, read the arguments, start the save (asynchronous),
	 * clear the editing flag, restore the store, stop the cart's network monitor, and close only
	 * when not saving. The editing flag is cleared right after the request starts, before any
	 * result arrives.
	 */
	public void finishOrderEditing(MasterFragmentActivity root){
		this.root = root;
		
		if (cart == null) cart = root.getCurrentUser().getOrderEditCart();
		saveChanges = getArguments().getBoolean("saveChanges");

		savedStoreGuid = root.getPreferences().getString("saved_store_guid", null);
		
		if (saveChanges) {
			saveOrderToApi();
		}
		root.getCurrentUser().setEditingOrder(false);

		// The store is restored whether or not changes are being saved.
		if (savedStoreGuid != null){
			root.changeStoreBack();
		}
		
		// Any exception from stopping the monitor is swallowed so that the dismiss step below
		// still runs.
		try {
			if( root.getCurrentUser() != null && cart != null )
				cart.stopNetworkMonitor();
		} catch (Exception e2) {}

		// hide dialog if clicked cancel
		if(!saveChanges){
			dismiss();
			root.lockDrawer(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle saved) {
		// The view is inflated once and reused afterwards. The dialog is made non-cancelable, so
		// the buttons are its only exits.
		if (mainView == null) {
			getDialog().setTitle(
					root.getResources().getString(R.string.order_editing));
			mainView = inflater.inflate(R.layout.order_edit_finish, group,
					false);
			loader = mainView.findViewById(R.id.progressloader);
			contentView = mainView.findViewById(R.id.contentview);
			text = (TextView) mainView.findViewById(R.id.content);
			btn1 = (Button) mainView.findViewById(R.id.button1);
			btn2 = (Button) mainView.findViewById(R.id.button2);
			setCancelable(false);
		}

		return mainView;
	}

	/**
	 * Example body: {"order_id":…, "crc":…, "product_list":[{"ean":…, "amount":…, "notes":[note],
	 * "allow_replace":…}]}. An empty cart goes to cancelOrder instead. Exceptions are printed and
	 * swallowed, and in that case no callback follows.
	 */
	public void saveOrderToApi() {		
		try {
			List<ProductItem> productList = cart.getProductList();
			if (productList.size() == 0){
				cancelOrder();
			} else {
				JSONObject obj = new JSONObject();
				OrderHistoryItem info = root.getCurrentUser().getOrderInfo();
				obj.put("order_id", info.getOrder_id());
				obj.put("crc", info.getCrc());
				JSONArray productArray = new JSONArray();
				for (int i = 0; i < productList.size(); i++) {
					ProductItem prod = productList.get(i);
					JSONObject productObject = new JSONObject();
					productObject.put("ean", prod.getEan());
					productObject.put("amount", prod.getAmount());
					// Each product's single note is wrapped in a one-element JSON array.
					JSONArray notes = new JSONArray();
					notes.put(prod.getNotes());
					productObject.put("notes", notes);
					productObject.put("allow_replace", prod.isAllowReplace());
					productArray.put(productObject);
				}

				obj.put("product_list", productArray);
				// online payment needs a redirect url
				if (info.getPaymentType() == 2) {
					obj.put("redirect_url",
							(AppConfig.getInstance().getSiteBaseUrl() + "checkout/ack_payment"));
				}
				// The task reports back through onQueryStart and onOrderEditFinish on this
				// fragment.
				OrderEditTask task = new OrderEditTask(root, "/api/order/update",
						obj, this);
				task.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order id is sent as a decimal string together with the crc. The result arrives in
	 * onCancelRequestComplete with position 0.
	 */
	public void cancelOrder() {
		OrderHistoryItem info = root.getCurrentUser().getOrderInfo();
		Bundle params = new Bundle();
		params.putString("crc", info.getCrc());
		params.putString("order_id", Integer.toString(info.getOrder_id()));
		try{
			CancelOrderTask cancelTask = new CancelOrderTask(root, "/api/order/cancel", 
					params, this, 0);
			cancelTask.execute();
		} catch (Exception e1){
			e1.printStackTrace();
		}
	}

	/**
	 * Only shows a toast; the loader and content visibility are handled in the finish callbacks.
	 */
	@Override
	public void onQueryStart(boolean start) {
		Toast.makeText(root, R.string.updating_order, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * A successful result with a non-null obj is taken as a checkout URL. The dialog closes and a
	 * DeliverySummaryFragment is pushed to show the online payment page. A null obj means the
	 * update was applied as it stood.
	 */
	@Override
	public void onOrderEditFinish(boolean success, int status, Object obj) {
		if (success) {
			loader.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			if (obj!=null){
				final String checkoutUrl = (String)obj;
				dismiss();
				
				DeliverySummaryFragment f;
				// OrderDetailsFragment must be found under its TAG, because its fee and delivery
				// methods are read right away.
				OrderDetailsFragment odf = (OrderDetailsFragment) root.getFragmentManager().
						findFragmentByTag(OrderDetailsFragment.TAG);
				
				double fee = odf.getFee();
				List<PaymentMethod> codMethods = odf.delMethods;
				
				// With a positive fee and a non-empty method list, a notice appears first, built
				// as pay_again_info followed by " (+", the formatted fee and ")." Its close button
				// then runs the same navigation as the else branch.
				if (fee > 0 && codMethods != null && codMethods.size() > 0){
					String cost = " (+";
					cost += Util.formatCurrency(fee);
					cost += ").";
					String payInfo = root.getResources().getString(R.string.pay_again_info);
					payInfo += cost;
					AlertDialog.Builder builder = new AlertDialog.Builder(root);
					builder.setMessage(payInfo);
					builder.setNeutralButton(R.string.close,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									DeliverySummaryFragment f = new DeliverySummaryFragment();
									root.pushFragment(f, "checkout");
									// These flags are set after the push but before the payment
									// page loads, which keeps the back button blocked and the
									// action bar hidden throughout payment.
									f.orderEditing = true;
									root.blockBackButton = true;
									root.getActionBar().hide();
									f.showOnlinePaymentIframe(
											checkoutUrl, root.getCurrentUser().getOrderInfo().toOrder());
								}
							});
					AlertDialog d = builder.create();
					d.show();
				} else {
					f = new DeliverySummaryFragment();
					root.pushFragment(f, "checkout");
					f.orderEditing = true;
					root.blockBackButton = true;
					root.getActionBar().hide();
					f.showOnlinePaymentIframe(
							checkoutUrl, root.getCurrentUser().getOrderInfo().toOrder());
				}
				
			}
			else{
					// update success
				text.setText(R.string.order_modified_successfully);
				root.refreshOrderSummaryUi();
			}
		} else {
			if (status == 10){
				// For status 10, obj is a JSONArray of objects, each expected to carry an "ean"
				// field.
				if( obj != null){
					JSONArray product_eans = (JSONArray) obj;
					showAlternatives(product_eans);
				}
					text.setText(root.getString(R.string.error_perform_action));
			}
			else if (status == 11){
				text.setText(root.getString(R.string.error_perform_action));
			}
			else if (status == 12){
				text.setText(root.getString(R.string.error_perform_action));
			}
			else if (status == 13){
				text.setText(root.getString(R.string.error_perform_action));
			}
			else if (status == 17){
				text.setText(root.getString(R.string.error_perform_action));
			}
			else if (status == 19){
				text.setText(root.getString(R.string.error_perform_action));
			}
			else if (status == 412){
				text.setText(root.getString(R.string.error_perform_action));
			}
			else{
				text.setText(root.getString(R.string.error_perform_action));
			}
			text.setText("errorcode: " + status);
		}

		// Reached on every outcome, including the checkout path that has already dismissed the
		// dialog. The button closes the dialog and unlocks the drawer.
		btn2.setText(root.getResources().getString(R.string.close));
		btn2.setVisibility(View.VISIBLE);
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				root.lockDrawer(false);
			}
		});
	}
	
	/**
	 * Builds a dialog of the cart items the server reported as unavailable. Tapping an item
	 * fetches alternatives for it, and a remove-all button handles every item in one step.
	 */
	private void showAlternatives(JSONArray product_eans) {	
		showWarning = true;
		
		productClicked = false;
		
		// collect the eans of the missing products
		ArrayList<String> missing_eans = new ArrayList<String>();
		if (product_eans != null) {
			for(int i = 0; i < product_eans.length(); i++) {
				try {
					missing_eans.add(product_eans.getJSONObject(i).getString("ean"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The set is rebuilt on every call. A cart item matching several reported EANs is
		// added once per match, and EANs are compared case-insensitively.
		missing_prods.clear();
		missingProductsSet = false;
		if (!missingProductsSet) {
			for ( String ean_iter : missing_eans ) {

				for ( ProductItem product : cart.getProductList() ) {

					if ( product.getEan().equalsIgnoreCase(ean_iter) ) {
						missing_prods.add(product);
					}					    	
				}
			}
			missingProductsSet = true;
		}
		
		// Reuses the address suggestions layout for its list, title and spinner.
		AlertDialog.Builder builder = new AlertDialog.Builder(root);
		LayoutInflater inflater = (LayoutInflater) root
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout dialogView = (LinearLayout) inflater.inflate(
				R.layout.address_suggestions_dialog, null);
		builder.setView(dialogView);

		// set up image loader
		final ImageLoader imageLoader = new ImageLoader(root,this,root.getImageMemoryCache());

		// The adapter is backed directly by missing_prods, so a removal followed by
		// notifyDataSetChanged updates the visible list.
		oAdapter = new ProductListAdapter(root, R.layout.product_list_item,
				missing_prods, imageLoader);

		final ListView list = (ListView) dialogView.findViewById(R.id.list);
		TextView title = (TextView) dialogView.findViewById(R.id.list_title);
		final ProgressBar spinner = (ProgressBar) dialogView
				.findViewById(R.id.spinner);
		spinner.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);
		list.setAdapter(oAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			private ProductItem clickedProduct;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Taps are ignored while an alternatives lookup or its dialog is active. The flag
				// is reset by the cancel button, a failed lookup, or after the old product is removed.
				if (productClicked == false){
				
				productClicked = true;
				
				// Stored in a field of the click listener so that the nested dialogs and cart
				// callbacks act on the tapped item. It is overwritten by each accepted tap.
				clickedProduct = missing_prods.get(position);

				ProductListListener listener = new ProductListListener() {
					private List<ProductItem> alternative_products;
					private AlertDialog alternativeProductsDialog;
					private ProductListAdapter altAdapter;

					// While the lookup runs, the list is swapped for the spinner; onQueryComplete
					// swaps them back.
					@Override
					public void onQueryStart(boolean start) {
						// hide suggestions list,
						// show spinner instead
						list.setVisibility(View.GONE);
						spinner.setVisibility(View.VISIBLE);
					}

					@SuppressWarnings("deprecation")
					@Override
					public void onQueryComplete(boolean success,
							List<ProductItem> products, int num_results,
							int tot_results) {
						// hide loader, show results
						list.setVisibility(View.VISIBLE);
						spinner.setVisibility(View.GONE);
						// On failure the guard is reset so that another item can be tapped; no
						// dialog is shown.
						if (success) {
							alternative_products = products;

							AlertDialog.Builder builder = new AlertDialog.Builder(
									root);
							alternativeProductsDialog = null;
							LayoutInflater inflater = (LayoutInflater) root
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

							// No alternatives exist, so the user is offered removal from the
							// server cart. The dialog is dismissed without waiting for the result.
							// When the result arrives, the item leaves missing_prods, and if none
							// are left the outer dialog closes and the save is retried.
							if (alternative_products.isEmpty()) {
								// suggestions is empty,
								// show info text and offer to remove product from cart
								builder.setMessage(root
										.getString(R.string.no_alternatives));
								builder.setPositiveButton(
										root.getString(R.string.remove_from_cart),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												try {
													cart.removeItem(clickedProduct,
															new CartTaskManager.CartTaskManagerListener() {
																@Override
																public void onActionStart() {
																}
																@Override
																public void onActionFinish(boolean success, JSONObject response,
																		JSONObject error) {
																	
																	Toast.makeText(
																			getActivity(),
																			" \"" + clickedProduct.getName() + "\" "
																					+ root.getText(R.string.product_removed),
																			Toast.LENGTH_SHORT)
																			.show();

																			missing_prods.remove(clickedProduct);
																			productClicked = false;

																			oAdapter.notifyDataSetChanged();
																			if (missing_prods.isEmpty()) {
																				missingProductsDialog.cancel();
																				saveOrderToApi();
																				
																			}
																}
															});
												} catch (Exception e) {
												}
												dialog.dismiss();
											}
										});
								// Cancel keeps the item in the missing list and only releases the
								// tap guard.
								builder.setNegativeButton(
										R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												productClicked = false;
												dialog.dismiss();
											}
										});
							} else {
								// list the alternatives
								
								LinearLayout alternativeView = (LinearLayout) inflater
										.inflate(R.layout.address_suggestions_dialog,
												null);
								builder.setView(alternativeView);

								altAdapter = new ProductListAdapter(
										root,
										R.layout.product_list_item,
										alternative_products,
										imageLoader);
								ListView altList = (ListView) alternativeView
										.findViewById(R.id.list);
								altList.setAdapter(altAdapter);
								// Choosing an alternative first checks whether it is already in
								// the cart, which the amount selector needs. It then opens the
								// selector, closes the alternatives dialog and removes the
								// original item locally only.
								altList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
										int altPosition = position;
										final ProductItem replacement = alternative_products.get(altPosition);
										
										boolean in_cart = false;
										if(cart.findCartItem(replacement) != null) {
											in_cart = true;
										}
										
								    	OrderEditAmountSelectorDialog amount_selector = new OrderEditAmountSelectorDialog(
												root, cart, in_cart);
										
									    // Both onActionStart and onUpdated retry the save once no
									    // missing items remain; onUpdated also navigates back.
									    amount_selector.display(replacement, new AmountSelectorDialog.Listener() {
									    	
									    	@Override
											public void onActionStart() {
												Toast.makeText(getActivity(), " \"" + replacement.getName() + "\"" + " " + root.getText(R.string.product_added_toorder), Toast.LENGTH_SHORT).show();
												if (missing_prods.isEmpty()) {
													missingProductsDialog.cancel();
													saveOrderToApi();
													
												}
											}

									    	@Override
									    	public void onUpdated(ProductItem cart_item) {
									    		
									    		if(missing_prods.isEmpty()) {
							    					saveOrderToApi();
									    			missingProductsDialog.cancel();
							    				}
									    		
									    		altAdapter.notifyDataSetChanged();
									    		root.onBackPressed();
									    	}

									    	@Override
									    	public void onError(JSONObject error) {
									    	}
									    });
									    
									    alternativeProductsDialog.cancel();
									    
									    // remove old product from cart
									    try {
											// Removal is local only. The missing list and the
											// guard are updated in onActionStart, so the outer
											// list shrinks before the new amount is saved.
											cart.removeItemLocal(clickedProduct, new CartTaskManager.CartTaskManagerListener() {
												@Override
												public void onActionStart() {
													Toast.makeText(
															getActivity(),
															" \"" + clickedProduct.getName() + "\" "
																	+ root.getText(R.string.product_removed),
															Toast.LENGTH_SHORT)
															.show();

													missing_prods.remove(clickedProduct);

													oAdapter.notifyDataSetChanged();
													
													productClicked = false;
													
												}
												@Override
												public void onActionFinish(boolean success,
														JSONObject response, JSONObject error) {
												
												}
											});
										} catch (Exception e1) {}
									    
									    oAdapter.notifyDataSetChanged();
										
									}
									
								});
								builder.setTitle(R.string.product_alternatives);
								// OK with no alternative chosen drops the original item locally.
								// Once missing_prods empties, the order is saved and the outer
								// dialog closes.
								builder.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												
												// remove old product from cart, but don't save to cloud
												try {
													cart.removeItemLocal(clickedProduct, new CartTaskManager.CartTaskManagerListener() {
														@Override
														public void onActionStart() {
															Toast.makeText(
																	getActivity(),
																	" \"" + clickedProduct.getName() + "\" "
																			+ root.getText(R.string.product_removed),
																	Toast.LENGTH_SHORT)
																	.show();

															missing_prods.remove(clickedProduct);

															oAdapter.notifyDataSetChanged();
															
															productClicked = false;
															
															if (missing_prods.isEmpty()) {
																saveOrderToApi();
																missingProductsDialog.cancel();
															}
														}
														@Override
														public void onActionFinish(boolean success,
																JSONObject response, JSONObject error) {
														
														}
													});
												} catch (Exception e1) {}
												
												oAdapter.notifyDataSetChanged();
												dialog.dismiss();
											}
										});
								// If the missing list is already empty when the alternatives
								// arrive, the outer dialog is closed.
								if (missing_prods.isEmpty()) {
									missingProductsDialog.cancel();
								}
							}

							// Made non-cancelable so that only its buttons close it and reset the
							// tap guard.
							builder.setCancelable(false);
							alternativeProductsDialog = builder.create();
							alternativeProductsDialog.show();
						} else {
							productClicked = false;
						}
						
						
					}
				};

				String function = "/api/entry/alternatives";
				Bundle params = new Bundle();
				// The lookup sends the tapped item's EAN, with the selected store country as the
				// language.
				params.putString("ean", missing_prods.get(position).getEan());
				params.putString("language", root.getCurrentUser().getSelectedStoreCountry());
				try {
					ProductListTask task = new ProductListTask(root, function,
							params, listener);
					task.execute();
				} catch (Exception e2) {
				}
				
				}
			}
		});

		// Removes every cart item that is a user item, is not in the selection, or matches a
		// missing EAN by case-insensitive comparison. The index steps back only when removeItem
		// has already shrunk prods.
		builder.setPositiveButton(
				R.string.remove_all,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						List<ProductItem> prods = cart.getProductList();
						
						// Example: prods [A,B,C] with A matching. If removeItem shrinks the list
						// at once, its size goes from 3 to 2, j steps back from 0 to -1, and the
						// loop's increment brings it to 0, so B is checked next. When
						// missing_prods is empty the inner loop never runs and nothing is removed.
						for(int j = 0; j < prods.size(); j ++) {
							ProductItem product = prods.get(j);
				        	
				        	for ( ProductItem missing_prod : missing_prods ) {
				        	
				        		if ( product.isUserItem()
				        				|| !product.isInSelection()
				        				|| product.getEan().equalsIgnoreCase(missing_prod.getEan())) {
				        			
				        			String product_name = product.getName(); 

				        			int sizeBefore = prods.size();
				        			try {
										cart.removeItem(product, new CartTaskManager.CartTaskManagerListener() {
											@Override
											public void onActionStart() {
											}
											@Override
											public void onActionFinish(boolean success,
													JSONObject response, JSONObject error) {
												Toast.makeText(
														getActivity(),
														
														root.getText(R.string.product_removed),
														Toast.LENGTH_SHORT)
														.show();
											}
										});
									} catch (Exception e) {}
				        			
				        			// decrease list index so that no product is skipped
				        			if (prods.size() < sizeBefore) j --;
				        			// Stops comparing this product against the other missing
				        			// items, so it is removed at most once.
				        			break;
				        			
				        		}
							}
						}
						// Saves whatever remains. If every item was removed, saveOrderToApi sends
						// a cancel instead.
						saveOrderToApi();
						showWarning = false;
					}
				}).setCancelable(false);
		missingProductsDialog = builder.create();
		missingProductsDialog.show();
	}
	
	@Override
	public void onCancelRequestComplete(boolean success, int position){
		// check if cancel was success
		loader.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);
		
		if (success) {
			Toast.makeText(root, R.string.order_cancelled, Toast.LENGTH_SHORT).show();
			dismiss();
			root.lockDrawer(false);
			root.popFragment(true);
		} else {
			dismiss();
			Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Overrides the base fragment hook and does no work.
	 */
	@Override
	public void clean() {
	}
}
