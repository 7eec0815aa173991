/*
 * Runs a barcode scanning screen in which notifyBarcodeFound takes each decoded barcode, drops
 * quick repeats of the same code, and then acts according to which of two option buttons is
 * selected. In one mode it looks the product up and adds it to the user's cart; in the other it
 * opens the product detail screen. Lookups run through ProductDetailTask with this fragment as the
 * listener, so results arrive in onQueryComplete, which fills the product strip and calls
 * cart.addItem. Lifecycle callbacks hide the action bar and lock the drawer while scanning, toggle
 * immersive mode, start and stop the camera preview, and own the beep player and image loader.
 */
package foodie.barcode;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.visionsmarts.VSBarcodeReader;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.cart.CartTaskManager;
import foodie.mock.foodie4mock.categories.ProductsAdapter;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.product.NewProductDetailFragment;
import foodie.mock.foodie4mock.product.ProductDetailFragment;
import foodie.mock.foodie4mock.product.ProductDetailListener;
import foodie.mock.foodie4mock.product.ProductDetailTask;
import foodie.mock.foodie4mock.views.SortButton;

import org.json.JSONObject;

/**
 * Implements ProductDetailListener so lookup results come back into this fragment, and
 * ImageLoaderListener so it can serve as the listener for its own image loader.
 */
public class ScannerFragment extends Fragment implements ProductDetailListener, ImageLoader.ImageLoaderListener{

	// crate log tag string
	private static final String TAG = ScannerFragment.class.getSimpleName();

	// crate the beep volume
	private static final float BEEP_VOLUME = 0.5f;
	
	// our own live view
	private ScannerLiveView mScannerLiveView;
	
	// our own overlay view
	private ScannerOverlay mScannerOverlay;
	
	// set the beep file for the scanner
	private MediaPlayer mBeepMediaPlayer;
	
	// set auto rotation off with boolean value
	public static final boolean AUTO_ROTATE = false;

	// simulated portrait mode is off by default
	public static boolean DEFAULT_IN_SIMULATED_PORTRAIT_MODE = false;
	
	// our own listener for orientation
	private OrientationListener mOrientationListener;

	// layout for displaying scanner items
	private LinearLayout mScannerLayout;

	private LinearLayout mProductLayout;

    /**
     * Debounce gate: true lets any barcode through, and false blocks a repeat of lastBarcode. It
     * is volatile because a background thread sets it back to true.
     */
    private volatile boolean flag=true;
    /**
     * Last accepted barcode; a different code passes the gate even while flag is false.
     */
    private String lastBarcode="";
    Runnable runnable;
    Thread thread;
    private ProductDetailTask task;
    /**
     * Holds this fragment and is handed to ProductDetailTask, so results arrive in
     * onQueryComplete.
     */
    private ProductDetailListener listener;

    /**
     * Mutually exclusive mode buttons; notifyBarcodeFound reads singleProductButton.isSelected()
     * to choose between adding to the cart and opening details.
     */
    protected SortButton singleProductButton;
    protected SortButton multipleProductsButton;
    MasterFragmentActivity root;
    
    private User user;
    
    private Cart cart;
    
    private ImageView icon;

	/**
	 * Called when the fragment is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host activity must be a MasterFragmentActivity or this cast throws. The hidden
		// action bar and locked drawer are restored only in showProduct.
		root = (MasterFragmentActivity) getActivity(); 
		root.getActionBar().hide();
		root.lockDrawer(true);
	}
	
	private View mainView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		// Kept as a field because onQueryComplete looks up the product strip's views through it.
		mainView = inflater.inflate(R.layout.scanner_view, container, false);
		listener = this;
		
		// initiate VSL Library for barcode scanning
		VSBarcodeReader.VSinit();

		// acquire a reference to the live view and overlay
		mScannerLiveView = (ScannerLiveView)mainView.findViewById(R.id.scanner_live_view);
		mScannerOverlay = (ScannerOverlay)mainView.findViewById(R.id.scanner_overlay);
		
		// acquire a reference to the scanner layout
		mProductLayout = (LinearLayout)mainView.findViewById(R.id.scanner_layout_text);
		
		singleProductButton = (SortButton) mainView.findViewById(R.id.add_to_cart_option_button);
		multipleProductsButton = (SortButton) mainView.findViewById(R.id.details_option_button);
		// Add-to-cart mode is the default when the view is created.
		singleProductButton.setSelected(true);
		 
		// Each handler selects its own button and clears the other, so exactly one mode is active.
		singleProductButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				singleProductButton.setSelected(true);
		    	multipleProductsButton.setSelected(false);
			}
		});
		
		multipleProductsButton.setOnClickListener(new View.OnClickListener() {
		    
		    @Override
		    public void onClick(View v) {
		        singleProductButton.setSelected(false);
		        multipleProductsButton.setSelected(true);
		        
		    }
		});
		
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
		
		mProductLayout.getHeight();
		
		// Takes the whole display size, but only x is used, so the product strip spans the full
		// display width.
		Point screenWidth = getScreenWidth();
		
		ViewGroup.LayoutParams prms = mProductLayout.getLayoutParams();
		prms.width = screenWidth.x;
		mProductLayout.setLayoutParams(prms);
		mProductLayout.setAlpha(201);
		
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(mProductLayout.getLayoutParams());
		param.gravity = Gravity.START;
		
		// The user and cart are read once per view creation. The cart receives scanned products in
		// onQueryComplete, and the user supplies the lookup language.
		user = root.getCurrentUser();
		cart = user.getCart();
		
		// Must run after root is set in onCreate, because the loader uses root's context and its
		// shared image memory cache.
		initImageLoader();

		return mainView;
	}

	/**
	 * Flips the hide-navigation, fullscreen and immersive flags with XOR. For example, a call with
	 * none of them set turns all three on, and the next call turns them off again. onResume and
	 * onPause each call it once, so they pair up.
	 */
	public void toggleHideyBar() {
		int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();
		int newUiOptions = uiOptions;
		// True when the immersive flag is already present, because OR-ing in a set bit leaves the
		// value unchanged. It only chooses the log message.
		boolean isImmersiveModeEnabled =
		((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE) == uiOptions);
		if (isImmersiveModeEnabled) {
			Log.d(TAG, "Turning immersive mode mode off. ");
		} else {
			Log.d(TAG, "Turning immersive mode mode on.");
		}

		newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE;
		getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		}

	/**
	 * Returns the display size in pixels as a Point (x is the width, y is the height) from the
	 * activity's default display.
	 */
	private Point getScreenWidth()
	{
	    Display display = root.getWindowManager().getDefaultDisplay();
	    @SuppressWarnings("deprecation")
	    Point size = new Point();
	    display.getSize(size);
	    return size;
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");

		// stop scanning & reset
		mScannerLiveView.onPause();
		
		// AUTO_ROTATE is a false constant, so the orientation listener is never created. Both the
		// enable and disable paths are guarded by it.
		if (AUTO_ROTATE) {
		// unregister our orientation listener
		mOrientationListener.disable();
		}

		// Second toggle of the pair, undoing the immersive flags set in onResume.
		toggleHideyBar();

		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");

		toggleHideyBar();
		
		root.getActionBar().hide();

		// create the beep media player
		if (mBeepMediaPlayer == null) {
			// Created lazily and reused across pause/resume cycles. It is released and nulled only
			// in onDestroy, which lets a later onResume recreate it.
			mBeepMediaPlayer = MediaPlayer.create(root, R.raw.beep);
			mBeepMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
		}

		
		// tell the live view to start the camera preview
		mScannerLiveView.onResume();
		
		if (AUTO_ROTATE) {
		// register our orientation listener
		mOrientationListener = new OrientationListener();
		mOrientationListener.enable();
		}

		// reset the detected barcode text
		mScannerOverlay.setBarcode("");

		super.onResume();
	}

	/**
	 * Releases the beep player and clears the image loader's cache through clean().
	 */
	@Override
	public void onDestroy() {
		// call the superclass
		super.onDestroy();
		
		// release the beep media player
		if (mBeepMediaPlayer != null) {
			mBeepMediaPlayer.release();
			mBeepMediaPlayer = null;
		}
		
		clean();
	}

	/**
	 * Whether the overlay is drawn in simulated portrait mode.
	 */
	public boolean isInSimulatedPortraitMode() {
		return mInSimulatedPortraitMode;
	}

	/**
	 * Handles a decoded barcode. It beeps, and depending on the selected mode it either starts a
	 * product lookup that adds the item to the cart or opens the detail screen directly.
	 */
	public void notifyBarcodeFound(final String barcode) {
		
		// Example: a scan of code A sets flag to false. Scanning A again within about 4 s is
		// ignored, but scanning B is handled at once, and A is accepted again after the sleeping
		// thread resets flag.
		if(flag || !barcode.contentEquals(lastBarcode) )
        {
			root.agent.logEvent("Barcode reader has found product");
			
			View productView = root.getLayoutInflater().inflate(R.layout.product_list_item, mProductLayout, false);
			// A product item view is inflated on every accepted scan, but it is added only while
			// the strip is empty, so at most one item view is ever attached here.
			if (mProductLayout.getChildCount() == 0)
				mProductLayout.addView(productView);
			
			if(singleProductButton.isSelected() ) 
			{
    			mBeepMediaPlayer.start();
    			
    			/****************************   adding product to the cart   ****************************/
    			root.agent.logEvent("Scanned product added to the cart");
    			String function = "/api/entry";

    			Bundle params = new Bundle();
    			params.putString("ean", barcode);
    			params.putString("language", user.getSelectedStoreCountry());
    			try {
    				// Asynchronous lookup of the entry by EAN in the user's store language. The
    				// result comes back through listener to onQueryComplete. Failures thrown while
    				// creating or starting the task are only printed.
    				task = new ProductDetailTask(root, function, params, listener);
    				task.execute();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			
    			// After an add-to-cart scan, tapping the strip opens the details of the most
    			// recently scanned barcode.
    			mProductLayout.setOnClickListener( new View.OnClickListener()
    			{
    				@Override
    				public void onClick(View v)
    				{
    					showProduct(barcode);
    				}
    			});
			} else {
				Log.d(TAG, "beep");
    			mBeepMediaPlayer.start();
    			
    			// Details mode adds nothing to the cart and navigates straight to the product
    			// screen.
    			showProduct(barcode);
			}
			
			lastBarcode=barcode;
			// Closes the gate for repeats of this barcode until the thread below reopens it.
			flag=false;
			// allow the same barcode to be handled again after a short delay
		 	runnable = new Runnable() {
		        
		        @Override
		        public void run() {
		         try {
		          Thread.sleep(4000);
		         } catch (InterruptedException e) {
		          e.printStackTrace();
		         }
		         
		         flag=true;
		        }
		       };
		       
		       // A new short-lived thread is started for every accepted scan. It only sleeps and
		       // then resets flag, and it touches no views.
		       thread  = new Thread(runnable);
		       thread.start();
        }
	}
	
	/**
	 * Size of the loader placeholder. onQueryComplete requests the same 130x130 size for the
	 * product image.
	 */
	protected final int IMAGE_WIDTH = 130;
	protected final int IMAGE_HEIGHT = 130;
	private ProductItem loadedProduct = null;
	private ProductItem lastProductCheck = null;

    /**
     * Starts from the static default when the fragment is created, and only the orientation
     * listener changes it afterwards.
     */
    private boolean mInSimulatedPortraitMode = DEFAULT_IN_SIMULATED_PORTRAIT_MODE;
	private ImageLoader imageLoader = null;
	private ProductsAdapter adapter = null;
	private ProductItem cart_item = null;
	private boolean productNotFoundInCart = true;

	/**
	 * Configures the shared image loader with a light gray 130x130 placeholder, a fade-in
	 * animation and an image for products without a picture.
	 */
	protected void initImageLoader() {
		// set up the loader background to be matching
		ShapeDrawable loader = new ShapeDrawable();
		loader.setIntrinsicHeight(IMAGE_HEIGHT);
		loader.setIntrinsicWidth(IMAGE_WIDTH);
		loader.getPaint().setColor(root.getResources().getColor(R.color.light_gray));

		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
		imageLoader.setLoaderDrawable(loader);
		imageLoader.setAnimationResource(R.anim.fadein);
		imageLoader.setNoImageResource(R.drawable.entry_no_image);
	}
	
	/**
	 * Restores the action bar and unlocks the drawer that onCreate hid and locked, then pushes the
	 * detail fragment with the barcode passed as the "ean" argument.
	 */
	protected void showProduct(String barcode) {
		
		root.getActionBar().show();
		root.lockDrawer(false);
		
		// The detail fragment class can be swapped through AppConfig by this name.
		Fragment fragment = AppConfig.getClassFragment("product.ProductDetailFragment");
		
		// fallback
		if(fragment==null)
			fragment = new ProductDetailFragment();
		
		// When root.fiBuild is true, this replaces whichever fragment was chosen above.
		if(root.fiBuild)
		{
			fragment = new NewProductDetailFragment();
		}

		Bundle args= new Bundle();			
		args.putString("ean", barcode);
		fragment.setArguments(args);
		// Pushed under the tag "productdetail", so the scanner stays underneath and can be
		// returned to.
		root.pushFragment(fragment, "productdetail");
	}
	
	@Override
	public void onQueryStart(boolean isStart) {
		
	}


	@Override
	public void onQueryComplete(boolean success, final ProductItem _product, int type) {
		if(success)
		{
			loadedProduct = _product;
			
			// This adapter is built only to reuse its updatePrice formatting on the holder below.
			ProductsAdapter adapter = new ProductsAdapter (root, 0, null, null);
			ProductsAdapter.ViewHolder holder = new ProductsAdapter.ViewHolder();
			
			holder.productName = (TextView) mainView.findViewById(R.id.product_name);
			holder.productSubName = (TextView) mainView.findViewById(R.id.product_subname);
			holder.productPrice = (TextView) mainView.findViewById(R.id.product_price);
			holder.productImage = (ImageView) mainView.findViewById(R.id.product_image);
			holder.cartButton = (TextView) mainView.findViewById(R.id.cart_button);
			holder.cartButtonHitbox = mainView.findViewById(R.id.cart_button_hitbox);
			
			holder.progressLoader = mainView.findViewById(R.id.progress_loader);
			holder.productAmount = (TextView) mainView.findViewById(R.id.product_amount);
			holder.productQuantity = (TextView) mainView.findViewById(R.id.product_quantity);
			holder.productUnitQuantity = (TextView) mainView.findViewById(R.id.product_unit_quantity);
			holder.foodieMeter = (TextView) mainView.findViewById(R.id.foodie_meter);
			holder.foodieMeterInfo = mainView.findViewById(R.id.foodie_meter_info);
			
			holder.infoDeliverable = (ImageView) mainView.findViewById(R.id.info_not_deliverable);
			holder.infoOrderable = (ImageView) mainView.findViewById(R.id.info_not_orderable);
			holder.prefWarning = (ImageView) mainView.findViewById(R.id.pref_warning);
			
			holder.prefs = (LinearLayout) mainView.findViewById(R.id.product_preferences);
			
			holder.campaignDateBar = mainView.findViewById(R.id.valid_date_bar);
			holder.campaignDateText = (TextView) mainView.findViewById(R.id.product_date);
			holder.offerPerc = (TextView) mainView.findViewById(R.id.offer_perc);
			
			String url = loadedProduct.getImageUrl("130x130");
			imageLoader.DisplayImage(url, root, holder.productImage, 130, 130);
			 
			holder.productQuantity.setText(loadedProduct.getDisplayableQuantity());
			
			holder.productName.setText(loadedProduct.getName());
			holder.productSubName.setText(loadedProduct.getSubname());
			
			// The foodie meter is shown only for PT_PRODUCT items and removed from layout for any
			// other type.
			if(loadedProduct.getType().equals(ProductItem.ProductType.PT_PRODUCT))
			{
				holder.foodieMeter.setVisibility(View.VISIBLE);
				holder.foodieMeter.setText(String.valueOf(loadedProduct.getFoodieMeter()));
			}
			else 
				holder.foodieMeter.setVisibility(View.GONE);
			
			adapter.updatePrice(holder, _product);
			
			mProductLayout.setVisibility(View.VISIBLE);
			
			/****************************   adding product to the cart   ****************************/

			try {
				// The cart update runs asynchronously, and its callback reports only failures,
				// with a long error toast.
				cart.addItem(_product, new CartTaskManager.CartTaskManagerListener() {
							
					@Override
					public void onActionStart() {
							
					}
						
					@Override
					public void onActionFinish(boolean success, JSONObject response, JSONObject product) {
						if(!success)
						{
							Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_LONG).show();
						}
					}
				});
				
				// Shown right after the add request is issued, so it appears before the outcome is
				// known. A later failure adds the separate error toast.
				Toast.makeText(root, R.string.product_added_tocart, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mainView.invalidate();
		}
		else
		{
			Toast.makeText(root, R.string.error_product_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Tells the user the camera could not be used. Both OK and cancelling the dialog pop this
	 * fragment off the stack.
	 */
	public void onCameraIssue() {
		AlertDialog.Builder builder = new AlertDialog.Builder(root);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.barcode_camera_error));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				root.popFragment(true);
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				root.popFragment(true);
			}
		});

		builder.show();
	}

	/**
	 * Switches the overlay's simulated portrait flag with a gap between the two thresholds. For
	 * example, 320 degrees turns it on, and it then stays on at 10 or 200 degrees until a reading
	 * between 270 and 315 exclusive (such as 300) turns it off. Each switch redraws the overlay.
	 */
	private class OrientationListener extends OrientationEventListener {
		public OrientationListener() {
			super(root.getBaseContext());
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (mInSimulatedPortraitMode) {
				if (orientation > 270 && orientation < 315) {
					mInSimulatedPortraitMode = false;
					mScannerOverlay.postInvalidate();
				}
			} else {
				if (orientation > 315 || orientation < 45) {
					mInSimulatedPortraitMode = true;
					mScannerOverlay.postInvalidate();
				}
			}
		}
	}
	
	/**
	 * Frees the image loader's resources if it was ever created. The null check covers a fragment
	 * destroyed before onCreateView ran.
	 */
	public void clean() {
		if(imageLoader!=null)
			imageLoader.clean();
	}
}
