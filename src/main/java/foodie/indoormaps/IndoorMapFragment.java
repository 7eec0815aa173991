/*
 * Shows one product row, filled from fragment arguments, above a WebView that loads a URL also
 * taken from the arguments. When the touch argument is set, a swipe detector on the row stretches
 * a strike animation while dragging and, on a left-to-right finish, toggles the product's bought
 * state through the CartRowAdapter supplied by setContext. Marking as bought pops this fragment
 * off the back stack and asks the adapter to show the next map; unmarking updates the cart item
 * with bought set to false. The activity's loadLanguage runs when a page finishes loading, on
 * resume and on destroy.
 */
package foodie.indoormaps;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.SwipeDetector;
import foodie.mock.foodie4mock.cart.CartRowAdapter;
import foodie.mock.foodie4mock.cart.CartSwipeListener;
import foodie.mock.foodie4mock.categories.ProductsAdapter;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.Locale;

public class IndoorMapFragment extends BaseFoodieFragment implements
		ImageLoader.ImageLoaderListener {
	/**
	 * Set on every touch of the row so that onSwipeFinish can hide the same animation view.
	 */
	protected ImageView current_anim;

	CartRowAdapter adapterContext;
	private WebView webView;
	/**
	 * Decides both whether the swipe listener is attached and whether onSwipe may show the
	 * animation.
	 */
	boolean touchEnabled = false;
	
	boolean bought = false;
	protected int screenWidth;
	protected int screenHeight;
	private View view;
	Fragment context;
	ProductsAdapter.ViewHolder holder;
	String ean;
	private View productRow;
	ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before onCreateView, which needs imageLoader to display the product image.
		initImageLoader();

		this.setHasOptionsMenu(false);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		root.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		context = this;
	}

	@Override
	protected void setOrientation() {
		// Overrides the base fragment's orientation choice, letting this screen rotate freely.
		root.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Initiates the image loader used in this fragment
	 */
	private void initImageLoader() {
		/* Instantiate image loader with parent window and context for caching */
		ShapeDrawable loader = new ShapeDrawable();
		// 130 px matches the size requested from DisplayImage, so the placeholder and the loaded
		// image occupy the same space.
		loader.setIntrinsicHeight(130);
		loader.setIntrinsicWidth(130);
		loader.getPaint().setColor(
				root.getResources().getColor(R.color.light_gray));

		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());

		/* Set loader drawable for asynchronous loading */
		imageLoader.setLoaderDrawable(loader);
		imageLoader.setAnimationResource(R.anim.fadein);

		/* Set missing image resource for faulty urls */
		imageLoader.setNoImageResource(R.drawable.entry_no_image);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.indoormap, container, false);

		productRow = view.findViewById(R.id.product_row);
		
		// Check if product or url are given in arguments
		Bundle arguments = this.getArguments();
		// Without arguments the layout is returned empty and no URL is loaded.
		if (arguments == null)
			return view;

		String url = arguments.getString("url", null);

		ean = arguments.getString("ean", "");
		String name = arguments.getString("name", "");
		arguments.getString("subname", "");
		float amount = arguments.getFloat("amount", 0);
		String price = arguments.getString("price", "");
		String imageurl = arguments.getString("imageurl", "");
		boolean isMeasured = arguments.getBoolean("ismeasured", false);
		String salesUnitName = arguments.getString("sales_unit_name", "");
		String quantity = arguments.getString("quantity", "");
		touchEnabled = arguments.getBoolean("touch", false);
		bought = arguments.getBoolean("bought", false);

		holder = new ProductsAdapter.ViewHolder();
		holder.productName = (TextView) view.findViewById(R.id.product_list_name);
		holder.productImage = (ImageView) view.findViewById(R.id.product_list_image);
		holder.productAmount = (TextView) view.findViewById(R.id.amount_number);
		holder.productUnitQuantity = (TextView) view.findViewById(R.id.amount_unit);
		holder.productPrice = (TextView) view.findViewById(R.id.product_list_price);
		holder.productQuantity = (TextView) view.findViewById(R.id.product_list_quantity);

		holder.productName.setText(name);

		holder.bought_anim = (ImageView) view.findViewById(R.id.swipeAnimationLR);
		holder.bought_line = (ImageView) view.findViewById(R.id.cart_bought_line);

		view.setTag(holder);

		if (bought)
			holder.bought_line.setVisibility(View.VISIBLE);
		
		// Measured items keep two decimals, e.g. 1.5 becomes "1.50" with the locale's separator;
		// others are truncated, so 2.7 becomes "2".
		if (amount > 0) {
			view.findViewById(R.id.amount_frame).setVisibility(View.VISIBLE);

			Locale locale = AppConfig.getInstance().getLocale();
			String unitNumber;
			if (isMeasured) {
				unitNumber = String.format(locale, "%.2f", amount);
			} else {
				unitNumber = String.format(locale, "%d", (int) amount);
			}
			holder.productAmount.setText(unitNumber);
			holder.productUnitQuantity.setText(salesUnitName);
		} else {
			view.findViewById(R.id.amount_frame).setVisibility(View.GONE);
		}

		// With an empty price the price view keeps its layout visibility and no quantity is shown.
		if (price.length() > 0) {
			holder.productPrice.setVisibility(View.VISIBLE);
			holder.productPrice.setText(price);
			holder.productQuantity.setText(quantity);
		}
		
		imageLoader.DisplayImage(imageurl, root, holder.productImage, 130, 130);
		
		// Final copies let the anonymous listener reach the row and its holder.
		final ProductsAdapter.ViewHolder current_holder = holder;
		final View current_view = view;

		if (touchEnabled) {

			productRow.setOnTouchListener(new SwipeDetector(
					new CartSwipeListener() {
						@Override
						public void onSwipe(float deltaX, float deltaY) {

							// Negative deltaX widens the animation to 1.5 times the drag, e.g.
							// -100 gives width 150; positive deltaX hides it.
							if (current_holder.bought_anim != null)
								if (deltaX > 0) {
									current_holder.bought_anim
											.setVisibility(View.GONE);
								} else {

									// The animation is only revealed when neither it nor the
									// bought line is already gone-state visible.
									if (current_holder.bought_anim
											.getVisibility() == View.GONE
											&& current_holder.bought_line
													.getVisibility() == View.GONE && touchEnabled) {
										current_holder.bought_anim
												.setVisibility(View.VISIBLE);
									}

									current_holder.bought_anim
											.getLayoutParams().width = (int) -(deltaX * 1.5);
									current_view.requestLayout();
								}
						}

						@Override
						public void onSwipeFinish(SwipeDetector.Action currentAction,
								SwipeDetector.Action actionDetected) {
							current_anim.setVisibility(View.GONE);

							// A finish with no detected action changes nothing beyond hiding the
							// animation.
							if (actionDetected != SwipeDetector.Action.None)

								if (touchEnabled) {
									if (currentAction == SwipeDetector.Action.None
											&& actionDetected != SwipeDetector.Action.None) {
										View v = current_view
												.findViewById(R.id.alphacontainer);
										v.setAlpha(1f);
									} else if (currentAction == SwipeDetector.Action.LR) {
										View v = current_view
												.findViewById(R.id.alphacontainer);
										v.setAlpha(1f);
										try {
											// A visible bought line means the item was bought, so
											// this swipe reverses it.
											if (holder.bought_line
													.getVisibility() == View.VISIBLE) {
												bought = false;
												holder.bought_line
														.setVisibility(View.INVISIBLE);

												// The cart item is looked up by the EAN passed in
												// the arguments.
												ProductItem p = adapterContext.controller.controller.cart
														.findCartItemByEan(ean);
												try {
													Bundle map = new Bundle();

													map.putBoolean("bought",
															false);
													adapterContext
															.updateItemBoughtStatus(
																	p, map);
												} catch (Exception e1) {
													e1.printStackTrace();
												}
											} else {
												// The back stack is popped before the adapter opens
												// the next map, so this fragment is removed first.
												holder.bought_line
														.setVisibility(View.VISIBLE);
												root.getFragmentManager()
														.popBackStackImmediate();
												adapterContext
														.showNextIndoorMap(ean);

											}
										} catch (Exception e) {

											Log.e("cart",
													Log.getStackTraceString(e));
										}

									}
								}
						}

					}, screenWidth / 12, screenHeight / 5) {
						@Override
						public boolean onTouch(View v, MotionEvent event) {

							
							current_anim = IndoorMapFragment.this.holder.bought_anim;

							
							
							boolean result = true;
							int action = event.getAction();

							// ACTION_DOWN only records the start point in the detector's own
							// fields and consumes the event; later events go to the detector.
							if (action == MotionEvent.ACTION_DOWN) {
								downX = event.getX();
								downY = event.getY();

								result = true;
							} else {
								result = super.onTouch(v, event);

							}
							return result;

						}
					});
		}
		view.invalidate();

		/* Set up webview */
		webView = (WebView) view.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Each load fetches the page from the network instead of the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Hardware layers are used from KitKat onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		webView.setWebViewClient(new WebViewClient() {
			// Links open inside this WebView, since it loads them itself and returns true.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, java.lang.String url) {
				root.loadLanguage();
			}
		});
		return view;

	}

	@Override
	public void clean() {
		// Guards calls made before onCreate created the loader.
		if (imageLoader != null) {
			imageLoader.clean();
		}
	}

	@Override
	public void onDestroy() {
		// Language is reloaded before the image loader is cleaned and the fragment destroyed.
		root.loadLanguage();
		clean();
		super.onDestroy();
	}

	/**
	 * Needed before a left-to-right swipe, whose handler calls the adapter.
	 */
	public void setContext(CartRowAdapter adapterLocal) {
		this.adapterContext = adapterLocal;
	}
	
	@Override
	public void onResume() {
		root.loadLanguage();
		super.onResume();
	}
}
