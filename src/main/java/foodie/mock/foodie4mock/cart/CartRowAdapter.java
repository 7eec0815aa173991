/*
 * Binds cart product items to list rows, filling in name, amount, price, deposit, note, preference
 * icons and bought marks, and sets up touch handling for each row. A SwipeDetector listener sorts
 * each gesture into a tap, a right-to-left swipe or a left-to-right swipe. A tap toggles an inline
 * controller strip, right-to-left asks to confirm removal, and left-to-right toggles the bought
 * flag through the Cart. setCart must run before any amount dialog opens. The optional
 * CartListAdapter controller is notified after list changes. Empty protected hooks let subclasses
 * add their own row setup, and the indoor map helpers open a store map for a product and step to
 * the next unbought product that has a location.
 */
package foodie.mock.foodie4mock.cart;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.indoormaps.IndoorMapFragment;
import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.ActionApiTask;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.SwipeDetector;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.models.UserPreference;
import foodie.mock.foodie4mock.product.NewProductDetailFragment;
import foodie.mock.foodie4mock.views.AmountSelectorDialog;
import foodie.util.AnalyticsAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CartRowAdapter extends ArrayAdapter<ProductItem> {

	protected MasterFragmentActivity root;
	/**
	 * Pixel size passed to the image loader for row thumbnails; it matches the "130x130" image
	 * variant requested in getView and openIndoorMap.
	 */
	public static int IMAGE_WIDTH = 130;
	public static int IMAGE_HEIGHT = 130;
	
	protected ImageLoader imageLoader = null;  // class for loading images
	public ArrayList<Integer> selectedIds = new ArrayList<Integer>(); // ids to selected items
	public ArrayList<Integer> boughtIds = new ArrayList<Integer>(); // ids to bought item	
	/**
	 * Layout resource inflated for every new row view.
	 */
	protected int row;
	/**
	 * The same list given to the ArrayAdapter superclass, so removals made here from callbacks
	 * change what the adapter shows.
	 */
	protected List<ProductItem> items; // data backend
	/**
	 * Created in setCart and null until then, so renderAmountSelectorDialog needs setCart to have
	 * been called first.
	 */
	protected AmountSelectorDialog selector = null;
	protected Cart cart = null;
	/**
	 * Parent adapter that is refreshed after changes; it may be null, and clickAction then ignores
	 * taps.
	 */
	public CartListAdapter controller = null;
	/**
	 * Gates swipe feedback and swipe actions; taps still reach clickAction when this is false.
	 */
	protected boolean touchEnabled = false;
	protected User user = null;
	/**
	 * Holder of the row most recently bound by getView; each call overwrites it, which is why
	 * listeners capture final copies such as current_holder and cHolder.
	 */
	protected ViewHolder holder;
	protected Locale locale;

	protected int screenWidth;
	protected int screenHeight; 
	/**
	 * Set by the row touch listener to the touched row's bought animation view;
	 * clearBoughtAnimation depends on a touch having set it first.
	 */
	protected ImageView current_anim;
	
	AnalyticsAgent agent;
	/**
	 * The list argument is cast to List<ProductItem> for both the superclass and items. Screen
	 * size is read once here, and the swipe thresholds and fade distances used later are derived
	 * from it.
	 */
	public CartRowAdapter(MasterFragmentActivity act, int resource, Object arrayList, boolean touchEnabled) {
		super(act, resource, (List<ProductItem>)arrayList);
		root = act;
		row = resource;
		items = (List<ProductItem>)arrayList;
		this.touchEnabled = touchEnabled;
		locale = AppConfig.getInstance().getLocale();
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		root.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		// Analytics agent shared with the activity and used to log swipe, quantity and detail
		// events.
		agent = root.agent;
	}
	
	/**
	 * Sets a class to handle image loading.
	 * @param imageLoader
	 */
	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
	
	public void setCart(Cart cart) {
		// The amount selector is bound to this cart, so replacing the cart also replaces the
		// selector.
		this.cart = cart;
		selector = new AmountSelectorDialog(root, cart, true);
	}

	public void setController(CartListAdapter controller) {
		this.controller = controller;
	}
	
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Holder shared by setPriceText and setCrossedOutDiscount, together with the product and price
	 * fields.
	 */
	protected ViewHolder viewHolder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Create a new view
			LayoutInflater inflater = (LayoutInflater) root.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates without a parent; the list attaches the returned view itself.
			view = inflater.inflate(row, null);
			
			view.setClickable(true);
			view.setEnabled(true);
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			
			holder = new ViewHolder();
			
			holder.bought_line = (ImageView) view.findViewById(R.id.cart_bought_line);
			holder.bought_anim = (ImageView) view.findViewById(R.id.swipeAnimationLR);
			holder.name = (TextView) view.findViewById(R.id.product_list_name);
			holder.sub_name = (TextView) view.findViewById(R.id.product_list_subname);
			// Saves the subname's original colors so a recycled row that was grayed as missing can
			// get them back when it shows an available item.
			holder.sub_name_colors = holder.sub_name.getTextColors();
			holder.amountSpinner = (Spinner)view.findViewById(R.id.cart_row_amount);	
			holder.amountFrame = view.findViewById(R.id.amount_frame);
			holder.amountNumber = (TextView)view.findViewById(R.id.amount_number);
			holder.amountUnit = (TextView)view.findViewById(R.id.amount_unit);
			holder.quantity = (TextView) view.findViewById(R.id.product_list_quantity);
			holder.unit_quantity = (TextView) view.findViewById(R.id.product_unit_quantity);
			holder.attribute = (TextView) view.findViewById(R.id.product_unit_quantity);
			holder.price = (TextView) view.findViewById(R.id.product_list_price);
			holder.productDeposit = (TextView) view.findViewById(R.id.product_deposit);
			holder.image = (ImageView) view.findViewById(R.id.product_list_image);
			holder.image_selectable = view.findViewById(R.id.product_image_selectable);	
			holder.progress_loader =  view.findViewById(R.id.progress_loader);
			holder.missing = view.findViewById(R.id.cart_missing);
			holder.preferences = (LinearLayout)view.findViewById(R.id.product_preferences);
			holder.pref_warning = view.findViewById(R.id.pref_warning);				
			holder.product_note_button = (ImageView)view.findViewById(R.id.product_note_edit_button);
			holder.product_note = (TextView)view.findViewById(R.id.product_note);
			holder.controller = view.findViewById(R.id.controller);
			holder.controllertriangle = view.findViewById(R.id.controller_triangle);
			holder.controlSub = view.findViewById(R.id.substract);
			holder.controlAdd = view.findViewById(R.id.add);
			holder.controlNote = view.findViewById(R.id.editnote);
			holder.controlMap = view.findViewById(R.id.map);
			holder.controlFav = view.findViewById(R.id.favoriteprod);
			holder.priceFrame = view.findViewById(R.id.price_frame);
			holder.detailFrame = view.findViewById(R.id.detail_frame);
			// Subclass hook for extra view lookups; it runs before the holder is stored as the
			// tag.
			projectSpecificInits(holder, view);
			// The touch listener and later rebinds of this recycled view both fetch the holder
			// from this tag.
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		
		// Same as position < size; an out-of-range position returns the view without binding any
		// data.
		if (items != null && (position + 1) <= items.size()) { // skip positions outside the current item list
			final ProductItem objBean = items.get(position);
			// Final copies so the listeners created below keep this row's item and position.
			final int objPosition = position;

			if (holder.name != null && objBean.getName() != null && objBean.getName().trim().length() > 0) {
				holder.name.setText(Html.fromHtml(objBean.getName()));
			} else {
				holder.name.setText("");
			}
			
			// Favorite icon state only matters when the inline controller, which holds the
			// favorite button, is enabled.
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CART_UI_CONTROLLER)) {
				if (holder.controlFav != null && objBean.isFavourite()) {
					((ImageView) holder.controlFav).setImageResource(R.drawable.ic_favorite_on);
				} else if (holder.controlFav != null && !objBean.isFavourite()) {
					((ImageView) holder.controlFav).setImageResource(R.drawable.ic_favorite);
				}
			}

			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.PRODUCT_NOTES)) {
				holder.product_note.setVisibility(View.VISIBLE);
				// User-entered items get no note edit button.
				if( ! objBean.isUserItem() ){
					holder.product_note_button.setVisibility(View.VISIBLE);
				} else {
					holder.product_note_button.setVisibility(View.GONE);
				}
				// A null or whitespace-only note hides the note text and switches the button to
				// the plain edit icon.
				if (objBean.getNotes() != null && !objBean.getNotes().trim().equals("")) {
					holder.product_note.setText(root.getResources().getString(R.string.note) + " " + objBean.getNotes());
					holder.product_note_button.setImageResource(R.drawable.ic_edit_green);
				} else {
					holder.product_note.setVisibility(View.GONE);
					holder.product_note_button.setImageResource(R.drawable.ic_edit);
				}
				// The listener is reset on every bind because a recycled view may now show a
				// different item.
				holder.product_note_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						noteClick(objBean, objPosition);
					}

				});
				view.invalidate();
			} else {
				holder.product_note_button.setVisibility(View.GONE);
				holder.product_note.setVisibility(View.GONE);
			}
			
			// The spinner holds a single entry with the formatted amount. Its touch listener
			// returns true for every event, so the dropdown never opens; only a finger lift opens
			// the amount dialog.
			if (holder.amountSpinner != null) {
				String recovered_amount = null;
				// With language change enabled, the amount text uses the localized sale unit
				// string.
				if (AppConfig.getInstance().isFunctionEnabled(AppConfig.LANGUAGE_CHANGE) == true) {
					recovered_amount = objBean.getDisplayableAmountWithString((String) root.getText(R.string.sale_unit));
				} else {
					recovered_amount = objBean.getDisplayableAmount();
				}
				String[] amount = new String[1];
				amount[0] = recovered_amount;
				ArrayAdapter<String> adp = new ArrayAdapter<String>(root, R.layout.product_amount_spinner, amount);

				holder.amountSpinner.setAdapter(adp);
				holder.amountSpinner.setClickable(false);
				// a touch on the quantity spinner opens the amount dialog
				holder.amountSpinner.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP)
							renderAmountSelectorDialog(objBean);
						return true;
					}
				});
			}
			
			if (objBean.isInSelection()) { 	// Item ok
				holder.missing.setVisibility(View.GONE);

				holder.sub_name.setTextColor(holder.sub_name_colors);
				if (holder.sub_name != null && objBean.getSubname() != null && objBean.getSubname().trim().length() > 0) {
					holder.sub_name.setText(Html.fromHtml(objBean.getSubname()));
					holder.sub_name.setVisibility(View.VISIBLE);
				} else {
					holder.sub_name.setVisibility(View.GONE);
				}
				
				// Overridable hook that sets the quantity text.
				getDisplayableQuantityAmount(holder, objBean);
				
				holder.price.setText(objBean.getDisplayableTotalPrice());
				holder.unit_quantity.setText(objBean.getDisplayableUnitQuantity());
			
				// Sets the price and its highlight; the deposit branch below may overwrite the
				// price text again.
				setPriceText(holder, objBean, view);

				// The price excludes deposit and the deposit is shown separately, both multiplied
				// by amount and formatted for the locale. Example: amount 3, price without deposit
				// 1.50 and deposit 0.15 give "4.50" and "+ 0.45", each followed by the currency;
				// some locales use a comma separator.
				if (objBean.getDeposit() > 0 && AppConfig.getInstance().isFunctionEnabled(AppConfig.BOTTLE_DEPOSIT)) 
				{
					holder.price.setText( String.format(this.locale, "%.2f", (objBean.getAmount()*objBean.getPrice_without_deposit())) + objBean.getCurrency());
					holder.productDeposit.setText(root.getResources().getString(R.string.plus_deposit) + " " + 
							String.format(this.locale, "%.2f", (objBean.getAmount()*objBean.getDeposit())) + objBean.getCurrency());
					holder.productDeposit.setVisibility(View.VISIBLE);
				} else {
					holder.productDeposit.setVisibility(View.INVISIBLE); //otherwise space will be saved
				}

				projectSpecificSets(objBean);

			} else {// Item missing
				holder.missing.setVisibility(View.VISIBLE);
				holder.sub_name.setText(R.string.product_missing_desc);
				holder.sub_name.setVisibility(View.VISIBLE);
				holder.sub_name.setTextColor(root.getResources().getColor(R.color.gray));		
				holder.unit_quantity.setText("");				
				holder.price.setText( "" );
				holder.quantity.setText( objBean.getDisplayableQuantity() );
			}

			if(objBean.getEntryAttributes().size()>0){
				// Notes, when present, are appended on a new line after the entry attributes.
				String attrs = objBean.getDisplayableEntryAttributes() + (objBean.getNotes() != null ? "\n" + objBean.getNotes() : "");
				holder.attribute.setText(attrs);
			}
			
			// Runs after the branches above, so these texts for user items override whatever they
			// set.
			if(objBean.isUserItem()){
				holder.sub_name.setText(R.string.user_item_note);
				holder.unit_quantity.setText("");
				holder.product_note.setText("");
			}

			setLoyaltyCardView(holder, view);

			if (holder.image != null && imageLoader != null) {
				String imageUrl = objBean.getImageUrl("130x130");
				imageLoader.DisplayImage(imageUrl, root, holder.image, IMAGE_WIDTH,  IMAGE_HEIGHT);
			}
			
			// Visibility is set in both branches so a recycled row does not keep the previous
			// item's bought line.
			if (objBean.isBought()) {
				holder.bought_line.setVisibility(View.VISIBLE);
			} else {
				holder.bought_line.setVisibility(View.GONE);
			}
	
			if (holder.preferences != null) {
				// The not-deliverable icon appears only when the activity's fiBuild flag is set.
				if( !objBean.isDeliverable() && root.fiBuild ){
					ImageView ico = (ImageView)holder.preferences.findViewById(R.id.info_not_deliverable);
					ico.setVisibility(View.VISIBLE);
				} else {
					ImageView ico = (ImageView)holder.preferences.findViewById(R.id.info_not_deliverable);
					ico.setVisibility(View.GONE);
				}
				if( !objBean.isOrderable() ){
					ImageView ico = (ImageView)holder.preferences.findViewById(R.id.info_not_orderable);
					ico.setVisibility(View.VISIBLE);
				} else {
					ImageView ico = (ImageView)holder.preferences.findViewById(R.id.info_not_orderable);
					ico.setVisibility(View.GONE);
				}
				if (user != null) {
					if (holder.pref_warning != null) {
						holder.pref_warning.setVisibility(objBean.hasAvoidPreference(user) ? View.VISIBLE : View.GONE);
					}
					
					String pref_tag = "preference";
					LayoutInflater inflater = root.getLayoutInflater();
					
					View v;
					// A recycled row still holds the previous item's preference cells, so every
					// view tagged as a preference is removed before new ones are added.
					while ((v = holder.preferences.findViewWithTag(pref_tag)) != null) {
						holder.preferences.removeView(v);
					}
				
					// Only preferences marked prefer and having an image URL get an 18x18 icon
					// cell.
					for (UserPreference user_pref : objBean.getUserPreferences(user)) {
						if (user_pref.isPrefer() && user_pref.getImage_url() != null) {
							View cell = inflater.inflate(R.layout.preference_cell_lite, null, false);
							ImageView icon = (ImageView)cell.findViewById(R.id.preference_icon);
							imageLoader.DisplayImage(user_pref.getImage_url(), root, icon, 18, 18);
							cell.setTag(pref_tag);
							holder.preferences.addView(cell);
						}
					}
				}
			}
	
			final ViewHolder current_holder = holder;
			final View current_view = view;

			/*
			 * The SwipeDetector class will handle most of the actions:
			 * It will call this SwipeListener to inform of swipe events with
			 * actual value. ALso it will call onSwipeFinish to inform of the 
			 * main action detected (ex: Action LR).
			 */
			CartSwipeListener swipeListener = new CartSwipeListener() {
				@Override
				public void onSwipe(float deltax, float deltay) {
					// Swipe feedback. For positive deltax the row content fades with alpha = 1 -
					// deltax / (screenWidth / 2); for a 1080 px screen, deltax 270 gives alpha
					// 0.5, and the remove warning appears once deltax passes 216. For negative
					// deltax the bought animation grows to 1.5 times the drag, so -100 gives a
					// width of 150 px.
					if (current_holder.bought_anim != null) {
						if (deltax > 0) {	
							current_holder.bought_anim.setVisibility(View.GONE);
		
							/* Right side */
							float width = screenWidth / 2;
							@SuppressWarnings("unused")
							float dimValue = deltax / width;
							float alpha = 1 - (deltax/width);
		
							if (touchEnabled) {
								View v = current_view.findViewById(R.id.alphacontainer);
								v.setAlpha(alpha);
								
								TextView remove_txt_warning = (TextView)current_view.findViewById(R.id.remove_txt_warning);
								
								if (deltax > screenWidth / 5) { // Mark
									remove_txt_warning.setVisibility(View.VISIBLE);
								} else { // Unmark
									
									remove_txt_warning.setVisibility(View.GONE);
								}
							}
						} else {
							// The bought animation appears only when touch is enabled and the item
							// has no bought line yet.
							if (current_holder.bought_anim.getVisibility() == View.GONE && current_holder.bought_line.getVisibility() == View.GONE && touchEnabled) {
								current_holder.bought_anim.setVisibility(View.VISIBLE);
							}
							current_holder.bought_anim.getLayoutParams().width = (int)-(deltax * 1.5);
							current_view.requestLayout();
						}
					}
				}

				@Override
				public void onSwipeFinish(SwipeDetector.Action currentAction, SwipeDetector.Action actionDetected) {
					
					// Always hides the bought animation first, whatever the gesture turned out to
					// be.
					clearBoughtAnimation(); // clear initial bought animation (draw over by alphacontainer)
					
					// No detected action means the gesture was a tap.
					if (actionDetected == SwipeDetector.Action.None) { // Click

						clickAction(current_holder, objBean);
	
					} else if (touchEnabled == true) { // Swipe
						
						// A motion was seen but did not count as a swipe, so the faded content
						// snaps back to full opacity.
						if (currentAction == SwipeDetector.Action.None && actionDetected != SwipeDetector.Action.None) {
							// Rubber back (swipe smaller than detection)
							View v = current_view.findViewById(R.id.alphacontainer);
							v.setAlpha(1);
							
						} else { // Detected a valid swipe (LR or RL)
							
							if (currentAction == SwipeDetector.Action.LR || currentAction == SwipeDetector.Action.RL) {
								
								// Rubber back
								View v = current_view.findViewById(R.id.alphacontainer);
								v.setAlpha(1);
								
								TextView remove_txt_warning = (TextView)current_view.findViewById(R.id.remove_txt_warning);
								remove_txt_warning.setVisibility(View.GONE);

								// Right-to-left means removal; left-to-right toggles the bought
								// state.
								boolean is_removed = (currentAction == SwipeDetector.Action.RL) ? true : false;

								Bundle params = new Bundle();
								
								try {
									if (is_removed) { // Remove
										agent.logEvent("Shopping List - Product Swiped from Right to Left (Remove)");
										
										// Removal waits for a yes; cancel just closes the dialog.
										AlertDialog.Builder builder = new AlertDialog.Builder(root);
										builder.setMessage(R.string.remove_product_confirm)
										.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														try {
															removeItemFromCart(objBean);
														} catch (Exception e) {
															Log.e("cart", Log.getStackTraceString(e)); 
														}
													}
										})
										.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														return;
													}
										});

										AlertDialog dialog = builder.create();
										dialog.show();
									} 
									else { // Toggle bought
										agent.logEvent("Shopping List - Product Swiped from Left to Right (Bought)");
										if (objBean.isBought() == true) agent.logEvent("Shopping List - Product Swiped from Left to Right (Bought cancelled)");
										// Sends the opposite of the current bought flag, so the
										// swipe toggles it.
										params.putBoolean("bought", objBean.isBought() ? false : true);

										updateItemBoughtStatus(objBean, params);	
									}

								} catch (Exception ex) {
									Log.e("cart", Log.getStackTraceString(ex)); 
								}
							}
						}
					}
				}	
			};

			// Detector limits come from the screen size; a 1080x1920 screen gives 90 and 384.
			view.setOnTouchListener(new SwipeDetector(swipeListener, (screenWidth / 12), (screenHeight / 5)) {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	// The holder is read from the touched view's tag, so current_anim always
	            	// points at the row under the finger.
	            	ViewHolder vh = (ViewHolder)v.getTag();

            		current_anim = vh.bought_anim;
	            
	                switch (event.getAction()) {

	                    // Records the start point in the detector's fields and returns true so the
	                    // move and up events of this gesture keep arriving; every other action
	                    // goes to SwipeDetector.
	                    case MotionEvent.ACTION_DOWN: {
	                        this.downX = event.getX();
	                        this.downY = event.getY();
	                        this.upX = this.downX;
	                        this.upY = this.downY;
	                        return true;
	                    }

	                    default: {
	                    	return super.onTouch(v, event);
	                    }
	                }
	            }
	        });
	
			
			// Controller mode replaces the spinner, unit text and note button with a number and
			// unit frame; user items show no amount.
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CART_UI_CONTROLLER)) {
				holder.unit_quantity.setVisibility(View.GONE);
				holder.product_note_button.setVisibility(View.GONE);
				holder.amountSpinner.setVisibility(View.GONE);
				if( ! objBean.isUserItem() ){
					holder.amountFrame.setVisibility(View.VISIBLE);
					Locale l = AppConfig.getInstance().getLocale();
					String unitNumber;
					// Measured items show two decimals and others a truncated integer, so 1.5
					// shows as "1.50" and 2.0 as "2".
					if (objBean.isMeasured() == true) {
						unitNumber = String.format(l, "%.2f", objBean.getAmount());
					} else {
						unitNumber = String.format(l, "%d", (int)objBean.getAmount());
					}
					holder.amountNumber.setText(unitNumber);
					holder.amountUnit.setText(objBean.getSales_unit_name());
				}else{
					holder.amountFrame.setVisibility(View.GONE);
				}

				// Open or closed state lives on the item rather than the view, so it survives
				// recycling and the rebind after notifyDataSetChanged.
				if (objBean.controllerOpen == false) {

					holder.controller.setVisibility(View.GONE);
					holder.controllertriangle.setVisibility(View.GONE);
					
					holder.priceFrame.setVisibility(View.VISIBLE);
					holder.detailFrame.setVisibility(View.GONE);
					
				} else {
					
					holder.priceFrame.setVisibility(View.GONE);
					holder.detailFrame.setVisibility(View.VISIBLE);
					// Tapping the detail frame pushes the product detail fragment with the item's
					// ean, id and recipe guid; user items do nothing.
					holder.detailFrame.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							if( ! objBean.isUserItem() ){
								Bundle bundl = new Bundle();
								if( objBean.isUserItem() ){
									bundl.putString("product_name", objBean.getName());
								} else {
									bundl.putString("ean", objBean.getEan());
									bundl.putString("id", objBean.getId());
									bundl.putString("recipe_guid", objBean.getRecipeGuid());
								}
								agent.logEvent("Shopping List - Product Detail");
							
								Fragment f = new NewProductDetailFragment();
								f.setArguments(bundl);
								root.pushFragment(f, "productdetail");
							}
						}

					});
					
					// Uses the configured primary color, falling back to the stored
					// "primary_color" preference string; 0 means no color was found and the
					// default background is kept.
					int color = AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, 0, root);
					if (color == 0 && root.getAppPreferences().contains("primary_color")){
						color = Color.parseColor(root.getAppPreferences().getString("primary_color", "0"));
					}
					if (color != 0){
						holder.controller.setBackgroundDrawable(new ColorDrawable(color));
						((TextView)holder.controllertriangle).setTextColor(color);
					}					

					holder.controller.setVisibility(View.VISIBLE);
					holder.controllertriangle.setVisibility(View.VISIBLE);	

					final ViewHolder cHolder = holder;
					
					// One handler serves all controller buttons, dispatching on view id; add and
					// subtract both open the same amount dialog.
					View.OnClickListener controllerOnClickHandler = new View.OnClickListener(){

						@Override
						public void onClick(View v) {

							if( v.getId() == cHolder.controlAdd.getId() ) {							
								renderAmountSelectorDialog(objBean);
							} else if ( v.getId() == cHolder.controlSub.getId() ) {
								renderAmountSelectorDialog(objBean);
							} else if ( v.getId() == cHolder.controlFav.getId() ) {
								try {
									updateItemFavorite(cHolder, objBean, !objBean.isFavourite());
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if ( v.getId() == cHolder.controlMap.getId() ) {
								if (objBean.getProductLocation() != null) {
									openIndoorMap(objBean); 
								}
							} else if ( v.getId() == cHolder.controlNote.getId() || v.getId() == cHolder.product_note_button.getId() ) {
								noteClick(objBean, objPosition);
							}

						}
					};
								
					holder.controlAdd.setOnClickListener(controllerOnClickHandler);
					holder.controlSub.setOnClickListener(controllerOnClickHandler);
					holder.controlFav.setOnClickListener(controllerOnClickHandler);
					// Without a product location the map button is dimmed to half opacity and its
					// click listener is removed.
					if (objBean.getProductLocation() != null) {
						holder.controlMap.setAlpha(1f);
						holder.controlMap.setOnClickListener(controllerOnClickHandler);
					} else {
						holder.controlMap.setAlpha(0.5f);
						holder.controlMap.setOnClickListener(null);
					}
					holder.controlNote.setOnClickListener(controllerOnClickHandler);
				}
			}
			
			// Applied to every row, in controller mode or not.
			if (!AppConfig.getInstance().isFunctionEnabled(AppConfig.INDOOR_MAPS)) {
				holder.controlMap.setVisibility(View.GONE);	
			}	
		}	
		return view;	
	}

	/**
	 * Subclass hook run after an available item is bound; empty here.
	 */
	protected void projectSpecificSets(ProductItem objBean) {		
	}

	/**
	 * Subclass hook for loyalty card display; empty here.
	 */
	protected void setLoyaltyCardView(ViewHolder holder, View view) {
	}

	/**
	 * Subclass hook for extra holder lookups on a new view; empty here.
	 */
	protected void projectSpecificInits(ViewHolder holder, View view) {
	}
	
	protected void getDisplayableQuantityAmount(ViewHolder holder, ProductItem objBean){
		holder.quantity.setText(objBean.getDisplayableQuantity());	
	}

	/**
	 * Shared with setCrossedOutDiscount: setPriceText sets product and viewHolder first, so
	 * setCrossedOutDiscount must only run after it.
	 */
	protected String price;
	protected ProductItem product;
	/**
	 * An offered item gets a highlighted price and may get a struck-out original price. For other
	 * items the quantity highlight and strike-through are cleared, except for alcohol items when
	 * neither Prisma flag is set. The displayable total price is written last in both cases.
	 */
	protected void setPriceText(ViewHolder holder, ProductItem objBean, View view) {

		product = objBean;
		viewHolder = holder;
		price = "";

		if (product.isOffered()) {
			viewHolder.price.setBackgroundResource(R.color.highlight);
			viewHolder.price.setTextColor(Color.BLACK);
			setCrossedOutDiscount();
		} 
		else {
			viewHolder.price.setBackgroundResource(R.color.transparent);

			if (product.getContainsAlcohol() == false || root.prismalv || root.prismalt) { // Prisma specific
				viewHolder.quantity.setBackgroundResource(R.color.transparent);
				// Clears only the strike-through bit and keeps the other paint flags.
				viewHolder.quantity.setPaintFlags(viewHolder.quantity.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}	
		}
		viewHolder.price.setText(product.getDisplayableTotalPrice());
	}

	protected void setCrossedOutDiscount() {
		
		// Strikes out the original price when a non-alcohol item's price differs from its
		// comparison price, or when either Prisma flag is set. Pre-discount price 2.49 times
		// amount 2 shows "4.98" plus currency, and user items show blank. This replaces the
		// quantity text set earlier.
		if ((product.getContainsAlcohol() == false && product.getPrice() != product.getComp_price_without_discount()) || root.prismalv || root.prismalt) { // Prisma specific
			viewHolder.quantity.setBackgroundResource(R.color.highlight);
			viewHolder.quantity.setPaintFlags(viewHolder.quantity.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 

			price = String.format(locale, "%.2f", (product.getPriceWithoutDiscountWithoutDeposit() * product.getAmount()));
			price += product.getCurrency();
			viewHolder.quantity.setText(product.isUserItem() ? "" : price);
		} else {
			viewHolder.quantity.setBackgroundResource(R.color.transparent);
			viewHolder.quantity.setPaintFlags(viewHolder.quantity.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}

	/**
	 * Same color rule as in getView, applied directly to the given holder so the change shows at
	 * once.
	 */
	protected void showController(final ViewHolder currentHolder, boolean show) {
		if (show){
			int color = AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, 0, root);
			if (color == 0 && root.getAppPreferences().contains("primary_color")){
				color = Color.parseColor(root.getAppPreferences().getString("primary_color", "0"));
			}
			if (color != 0){
				currentHolder.controller.setBackgroundDrawable(new ColorDrawable(color));
				((TextView)currentHolder.controllertriangle).setTextColor(color);
			}
			currentHolder.controllertriangle.setVisibility(View.VISIBLE);
			currentHolder.controller.setVisibility(View.VISIBLE);
		} else {
			currentHolder.controllertriangle.setVisibility(View.GONE);
			currentHolder.controller.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes every item's controller and then flips this one: an open item ends up closed, and a
	 * closed item ends up as the only open one.
	 */
	protected void closeOtherControllers(ProductItem item) {
		boolean b = item.controllerOpen;
		for (ProductItem pi : items) {
			pi.controllerOpen = false;
		}
		item.controllerOpen = !b;
	}

	public void closeUiControllers() {
		for (ProductItem pi : items) {
			pi.controllerOpen = false;
		}
	}

	protected void clickAction(final ViewHolder currentHolder, final ProductItem item){

		// A list shown without a CartListAdapter, such as a saved list's preview, has no row
		// controls to open.
		if (controller == null)
			return;
		// The previous state is read before hideUiControllers resets all items, so the flip below
		// is based on it.
		boolean itemOpen = item.controllerOpen;			
		controller.hideUiControllers();				
		item.controllerOpen = !itemOpen; // Reopen after closing all others.

		controller.notifyDataSetChanged();

		// Updates the tapped row right away from its current triangle visibility, before the list
		// rebinds it.
		showController(currentHolder, (currentHolder.controllertriangle.getVisibility() == View.GONE));
	}

	/**
	 * Helper class to clean code by holding together all UI components
	 * contained in each cell
	 *
	 */
	public static class ViewHolder {
	    public TextView name;
	    public TextView sub_name;
	    public ColorStateList sub_name_colors;
	    public TextView quantity;
	    public TextView unit_quantity;
	    public TextView price;
	    public TextView productDeposit;
	    public ImageView image;
	    public TextView attribute;
	    public View image_selectable;
	    public View progress_loader;
	    public View missing;
	    public View offered_container;
	    public View not_offered_container;
	    public ImageView bought_anim;
	    public ImageView bought_line;
	    public LinearLayout preferences;	    
	    public ImageView product_note_button;
	    public TextView product_note;
	    public Spinner amountSpinner;
	    public View pref_warning;
	    public View controller;
	    public View controllertriangle;
	    public View controlSub;
	    public View controlAdd;
	    public View controlNote;
	    public View controlMap;
	    public View controlFav;
	    public TextView amountNumber;
	    public TextView amountUnit;
	    public View amountFrame;
	    public View priceFrame;
	    public View detailFrame;
	}

	/**
	 * current_anim is null until a row has been touched, since only the touch listener assigns it.
	 */
	protected void clearBoughtAnimation() {
		current_anim.setVisibility(View.GONE);
	}

	/**
	 * The item leaves the local list when the action starts, before the server answers. On failure
	 * only a toast is shown, and the controller is refreshed in both cases.
	 */
	protected void removeItemFromCart(final ProductItem product) throws Exception {
		final ProductItem objBean = product;
		cart.removeItem(objBean, new CartTaskManager.CartTaskManagerListener() {

			@Override
			public void onActionStart() {
				items.remove(objBean);
				if (controller != null) {
					controller.notifyDataSetChanged();
					controller.onCartChanged();
				}
			}

			@Override
			public void onActionFinish(boolean done, JSONObject response, JSONObject error) {
				if (done == false) {
					Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show();
				}
				if (controller != null) {
					controller.notifyDataSetChanged();
					controller.onCartChanged();
				}
			}
		});
	}
	protected void updateItemAmount() {
		
	}
	
	/**
	 * Sends the item id, the cart's crc and the note text to the update endpoint without waiting
	 * for the result; noteClick stores the note locally after this call returns.
	 */
	protected void updateItemNote(String id, String note, final int position) throws Exception {
		Bundle params = new Bundle();
		
		params.putString("id", id);
		params.putString("crc", cart.getCrc());
		params.putString("notes", note);
		ApiTask task = new ApiTask();
		task.init(root, "/api/shopping_list/update_item", params, null);
		task.execute();
	}
	
	/**
	 * Updates the user's favorites and the icon right away, then sends the change. The item's own
	 * flag toggles when the query starts. On failure the user change is reversed, the flag toggled
	 * back and the list refreshed.
	 */
	protected void updateItemFavorite(ViewHolder currentHolder, final ProductItem objBean, boolean fav) throws Exception {
		Bundle params = new Bundle();
		params.putString("ean", objBean.getEan());
		final boolean added = fav;
		String function;
		if (fav == true) {
			root.getCurrentUser().addFavoriteProduct(objBean);
			function = "/api/entry/add_favourite";
			((ImageView) currentHolder.controlFav).setImageResource(R.drawable.ic_favorite_on);
			Toast.makeText(root, root.getText(R.string.product_added_favorites), Toast.LENGTH_SHORT).show();
			currentHolder.controlFav.invalidate();
		} else {
			root.getCurrentUser().removeFavoriteProduct(objBean);
			function = "/api/entry/remove_favourite";
			((ImageView) currentHolder.controlFav).setImageResource(R.drawable.ic_favorite);
			Toast.makeText(root, root.getText(R.string.product_removed_favorites), Toast.LENGTH_SHORT).show();
			currentHolder.controlFav.invalidate();
		}		
		ActionApiTask task = new ActionApiTask(root, function, params, new ActionApiListener() {
			@Override
			public void onQueryStart(boolean done) {
				objBean.toggleFavourite();
			}
			@Override
			public void onComplete(boolean done) {
				if (done == false) {
					Toast.makeText(root, root.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
					if (added) {
						root.getCurrentUser().removeFavoriteProduct(objBean);
					} else {
						root.getCurrentUser().addFavoriteProduct(objBean);
					}
					objBean.toggleFavourite();
					if (controller != null) {
						controller.notifyDataSetChanged();
					}
				}
			}
		});
		task.execute();
	}
			
	/**
	 * Refreshes the list as soon as the update starts; the finish result is ignored.
	 */
	public void updateItemBoughtStatus(final ProductItem objBean, Bundle params) throws Exception {
		cart.updateItem(objBean, params, new CartTaskManager.CartTaskManagerListener() {
			@Override
			public void onActionStart() {
				if (controller != null) {
					controller.notifyDataSetChanged();
				}
			}
			@Override
			public void onActionFinish(boolean done, JSONObject response, JSONObject error) {}
		});
	}
	
	/**
	 * Opens the dialog made in setCart. When the action starts, an amount of zero removes the item
	 * from the list before the controller refreshes.
	 */
	protected void renderAmountSelectorDialog(final ProductItem objBean) {

		selector.display(objBean, new AmountSelectorDialog.Listener() {

			@Override
			public void onUpdated(ProductItem cart_item) {
			}

			@Override
			public void onActionStart() {
				boolean remove = (objBean.getAmount() == 0) ? true : false;
				
				agent.logEvent("Shopping List - Quantity Control");
				if (remove) {
					items.remove(objBean);
					agent.logEvent("Shopping List - Product removed with quantity spinner");
				}
				if (controller != null) {
					controller.notifyDataSetChanged();
					controller.onCartChanged();
				}
			}

			@Override
			public void onError(JSONObject error) {
				Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Marks the product with this ean as bought, then scans the cart lists in order. After passing
	 * that product it opens the map for the first later item that is unbought and has a location.
	 * Matching items seen before it are kept as candidates, and the first of those is opened if
	 * nothing later matches. Example: with [D, A, B(bought)] and ean A, D is opened.
	 */
	public void showNextIndoorMap(String ean) {
		
		//p defines the chosen item
		ProductItem p = controller.controller.cart.findCartItemByEan(ean);
		//set the item as bought
		try {
			Bundle params = new Bundle();
			params.putBoolean("bought", true);
			updateItemBoughtStatus(p, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		List<ArrayList<ProductItem>> cartList = controller.controller.cartLists;
		boolean foundProduct = false;
		boolean foundNextProduct = false;
		List<ProductItem> candidateProducts = new ArrayList<ProductItem>();
		// The outer loop stops once a next product is found; the inner break ends the scan of the
		// current list.
		for (int i = 0; i < cartList.size() && foundNextProduct == false; i++) { //iterate the cartlists
			for (int j = 0; j < cartList.get(i).size(); j++) { //iterate the products in each list
				if (foundProduct == true) { //searching for next product

						//if next product has location and is not bought
						if (cartList.get(i).get(j).isBought() == false && cartList.get(i).get(j).getProductLocation() != null ) {
							foundNextProduct = true;
							ProductItem objBean;
							objBean = cartList.get(i).get(j);
							//open up the indoor map for this product
							openIndoorMap(objBean); 
							
							break;
						}
					
				} else { //looking for existing product ean in cart so we can set the next product path

					if (cartList.get(i).get(j).getEan().contentEquals(ean)) {
						foundProduct = true;
					} else if(cartList.get(i).get(j).isBought() == false && cartList.get(i).get(j).getProductLocation() != null) {
						candidateProducts.add(cartList.get(i).get(j));
					}
				}
				
			}
		}
		//if wraparound
		if (foundProduct == true && foundNextProduct == false && candidateProducts.size() > 0) {
			for (int i = 0; i < candidateProducts.size(); i++) {
				if (candidateProducts.get(i).isBought() == false && candidateProducts.get(i).getProductLocation() != null
						&& ! candidateProducts.get(i).getEan().contentEquals(ean) ) {
					openIndoorMap(candidateProducts.get(i));
					break;
				} 
			
			}
		}
		
	}
	
	/**
	 * Hides the action bar and opens the map with the product's sections, floor and store id
	 * appended as query values. The product's display fields are passed as fragment arguments, and
	 * the fragment gets this adapter after it is pushed.
	 */
	public void openIndoorMap(ProductItem objBean) {
		
		root.getActionBar().hide();
		//open up the indoor map for this product
		IndoorMapFragment f = new IndoorMapFragment();
		String url = "https://storemap.example/indoor/v1/?apiKey=YOUR_API_KEY&hs=";
		url += objBean.getProductLocation().getSections();
		url += "&f=" + objBean.getProductLocation().getFloor();
		url += "&s=" + objBean.getProductLocation().getStoreId();

		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("name", objBean.getName());
		args.putString("ean", objBean.getEan());
		args.putString("subname", objBean.getSubname());
		args.putFloat("amount", objBean.getAmount());
		args.putBoolean("ismeasured", objBean.isMeasured());
		args.putString("sales_unit_name", objBean.getSales_unit_name());
		args.putString("imageurl", objBean.getImageUrl("130x130"));
		args.putString("price", objBean.getDisplayableTotalPrice());
		args.putString("quantity", objBean.getDisplayableQuantity());
		args.putBoolean("bought", objBean.isBought());
		args.putBoolean("touch", true);
		
		f.setArguments(args);
		root.pushFragment(f, "indoormap");
		f.setContext(this);
	}
	
	/**
	 * Shows an edit dialog prefilled with the current note. Save sends the note, then stores it on
	 * the item; the toast appears even when the update throws.
	 */
	public void noteClick(final ProductItem objBean, final int objPosition) {
		LayoutInflater inflater = root.getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.edit_note, null);
		TextView title = (TextView) dialoglayout.findViewById(R.id.picker_note_title);
		title.setText(root.getResources().getString(R.string.note_for_product) + " " + Html.fromHtml(objBean.getName()));
		AlertDialog.Builder builder = new AlertDialog.Builder(root);
		final EditText message = (EditText)dialoglayout.findViewById(R.id.picker_note);
		message.setHint(root.getResources().getString(R.string.note_for_product_hint));
		if (objBean.getNotes() != null) {
			message.setText(objBean.getNotes());
		}
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		            	dialog.dismiss();
		            	try {
							updateItemNote(objBean.getId(), message.getText().toString(), objPosition);
							objBean.setNotes(message.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
				    	Toast.makeText(root, R.string.note_updated, Toast.LENGTH_LONG).show();
		            break;
		            case DialogInterface.BUTTON_NEGATIVE:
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
}
