/*
 * Shows one product's detail card. onCreateView either requests the product by its "ean" argument
 * through a cached ProductDetailTask, or builds a local user item from "product_name"; a
 * successful query reaches renderView through onQueryComplete, sometimes after a variant fetch.
 * renderView fills the header through displayProductInfo, loads the image and builds three tabs
 * whose contents depend on the product type, and the alternatives are fetched separately. Menu
 * actions for vote, favourite, share and cart share the product, cart, cart_item and action_state
 * fields, and renderTopBar keeps the menu icons in step whether the menu or the data arrives
 * first.
 */
package foodie.mock.foodie4mock.product;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.ActionApiTask;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.DataLoaderCallback;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.categories.ProductListListener;
import foodie.mock.foodie4mock.categories.ProductListTask;
import foodie.mock.foodie4mock.categories.ProductsAdapter;
import foodie.mock.foodie4mock.models.ActionState;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.Preference;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.ProductItem.Nutrition;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.models.UserPreference;
import foodie.mock.foodie4mock.views.AmountSelectorDialog;
import foodie.mock.foodie4mock.views.AppMenu;
import foodie.mock.foodie4mock.views.DynamicLinearLayout;
import foodie.mock.foodie4mock.views.ProductCardView;
import foodie.util.CacheUtil;
import foodie.util.FoodieAnim;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the detail-query callbacks (onQueryStart and onQueryComplete) and the image loader
 * listener. Many view and menu fields below stay null until onCreateView, displayProductInfo, the
 * tab generators or onCreateOptionsMenu assign them.
 */
public class ProductDetailFragment extends BaseFoodieFragment implements
		ProductDetailListener, ImageLoader.ImageLoaderListener {

	/**
	 * Used as the back-stack tag when an alternative product's detail fragment is pushed from the
	 * alternatives tab.
	 */
	public static final String TAG = "productdetail";

	/**
	 * Tab spec ids for the TabHost. Each tab's content is chosen by view id in
	 * generateTabsContent, not by these tags.
	 */
	public final String
			INFO_TAG = "info",
			NUTRITIONS_TAG = "nutritions",
			ALTERNATIVES_TAG = "alternatives";

	protected View
			infoPane,
			warningView,
			manufacturerView,
			view, // Temp view
			descView,
			offerFrame;

	protected LinearLayout
			nutrientList,
			infoView;

	protected TextView
			offerPrice, offerPrice2,
			offerDeposit,
			offerPrevPrice,
			offerPerc,
			amountView,
			nutrition_name,
			nutrition_amount,
			subname,
			productPrice,
			productDeposit,
			productQuantity,
			productCompUnit,
			productPriceOriginal,
			campaignDate;

	protected View campaignBar;

	/**
	 * Stays null until the detail query succeeds or a user item is built in onCreateView.
	 * Rendering, menu and action code checks it before use.
	 */
	protected ProductItem product = null;

	/**
	 * Used for the image loader placeholder size, the card's image loader setup and the "%dx%d"
	 * size string in renderView, which gives "320x320" with these values.
	 */
	public int IMAGE_WIDTH = 320, IMAGE_HEIGHT = 320, IMAGE_MASK_WIDTH = 320, IMAGE_MASK_HEIGHT = 320;

	/**
	 * Assigned only in onCreateOptionsMenu. renderTopBar checks the favourite and cart items for
	 * null, because data can arrive before the menu exists.
	 */
	protected MenuItem
			productFavoriteIcon = null,
			productLikeIcon = null,
			productDislikeIcon = null,
			productToggleIcon,
			productShareIcon,
			languageTrigger = null;

	protected String
			ean,
			originalPrice,
			energyValue;

	/**
	 * Taken from the user in onCreate and replaced by the DataLoader callback when a cart that was
	 * missing or unloaded becomes ready.
	 */
	protected Cart cart = null;

	/**
	 * showAmountSelector does nothing while this is null. Each open replaces it with a new dialog
	 * carrying the current in-cart state.
	 */
	protected AmountSelectorDialog amount_selector = null;

	protected Activity activity;

	protected MasterFragmentActivity root;

    protected ProductCardView mainView;
    protected ProductDetailTask task;
    protected TabHost tabHost;

    protected Locale locale;

    /**
     * The cart's entry for the shown product, or null when the product is not in the cart. It
     * selects the cart icon, the "change quantity" label and the cart-based prices in
     * displayProductInfo.
     */
    protected ProductItem cart_item = null;
    /**
     * previousView and currentTab remember the last shown tab, so the tab change listener can pick
     * the slide direction and hide the old view.
     */
    private View previousView;
    private int currentTab;

    protected User user;
    protected UserPreference userPreference = null;
    protected ProductsAdapter adapter = null;
    protected LayoutInflater inflater = null;
    protected ImageLoader imageLoader = null;
    /**
     * The last vote sent from this fragment. NONE allows either vote at first. After that, a
     * repeated vote of the same kind is not sent again.
     */
    protected ActionState action_state = ActionState.NONE;
    
	public ProductDetailFragment() {
        super();

	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host must be a MasterFragmentActivity, otherwise this cast throws
        // ClassCastException. Later code reaches the user, data loader, caches and agent through
        // root.
        activity = getActivity();
        root = (MasterFragmentActivity) activity;

        useActionBar(false);

        user = root.getCurrentUser();
    	cart = user.getCart();

        locale = AppConfig.getInstance().getLocale();

        // When the cart is missing or not loaded, the callback fills cart_item, rebuilds the
        // amount selector with the right in-cart flag and refreshes the top-bar icons once the
        // cart is ready. If the product has not loaded yet, renderView's own lookup in
        // onQueryComplete covers the case.
        if (cart == null || !cart.isLoaded()) {
        	root.getDataLoader().addListener(new DataLoaderCallback() {
        		@Override
        		public void onCartReady(Cart loaded_cart) {
        			cart = loaded_cart;
        			
        			cart_item = cart.findCartItem(product);
        			
                    boolean in_cart = cart_item != null;
                    amount_selector = new AmountSelectorDialog(activity, cart, in_cart);
                    
                    renderTopBar();
        		}
        	});
        }

        // Runs after root is set, because the loader needs root's resources and image memory
        // cache.
        initImageLoader();

        super.onCreate(savedInstanceState);
        
        // Without this, onCreateOptionsMenu is not called and the vote, favourite, cart and share
        // items never appear.
        setHasOptionsMenu(true);
    }

    /**
     * Builds a light gray placeholder of IMAGE_WIDTH by IMAGE_HEIGHT, a fade-in animation and a
     * no-image fallback. The loader shares root's image memory cache and is used for alternative
     * thumbnails and preference icons.
     */
    protected void initImageLoader() {
    	ShapeDrawable loader = new ShapeDrawable();
        loader.setIntrinsicHeight(IMAGE_HEIGHT);
        loader.setIntrinsicWidth(IMAGE_WIDTH);
        loader.getPaint().setColor(root.getResources().getColor(R.color.light_gray));
    	
        imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
        imageLoader.setLoaderDrawable(loader);
        imageLoader.setAnimationResource(R.anim.fadein);
        imageLoader.setNoImageResource(R.drawable.entry_no_image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {
        // The card view is built once and reused when the fragment's view is recreated, for
        // example on return from the back stack, so the request is not sent again.
        if (mainView == null) {
            Bundle args = getArguments();
            // A null ean selects the user item branch below, which needs no network request.
            ean = args.getString("ean", null);

            // showAmountSelector proceeds only when amount_selector is non-null and the cart is
            // loaded, so this first instance enables the cart action. Its in_cart value is
            // replaced on every open.
            amount_selector = new AmountSelectorDialog(activity, cart, true);

            // Inflated without attaching because the fragment returns it. The info pane layout is
            // attached straight into the card's info pane container.
            mainView = (ProductCardView) inflater.inflate(R.layout.product_card_view, containerView, false);
            mainView.setupImageLoader(IMAGE_WIDTH, IMAGE_HEIGHT, IMAGE_HEIGHT);
            infoPane = inflater.inflate(R.layout.product_view_info_pane, mainView.getInfoPane(), true);

            if (ean != null) {
                Bundle params = new Bundle();
                String func = "/api/entry";
                CacheInfo cache_info = new CacheInfo();

                params.putString("ean", ean);
                params.putString("language", user.getSelectedStoreCountry());

                // Entries are cached for 1 hour in the "entries" namespace. The key covers the
                // function, the ean and language params, the store guid and tenant_id (0 when
                // unset), so a change of store or tenant misses the cache.
                cache_info.namespace = "entries";
                cache_info.cachedHours = 1;
                cache_info.cacheKey = CacheUtil.generateCacheKey(func, params,
                        root.getCurrentUser().getStoreGuid(),
                        root.getAppPreferences().getInt("tenant_id", 0));

                // If the task cannot be created or started, the card's loader area shows the
                // generic error text instead of waiting forever.
                try {
                	task = new ProductDetailTask(activity, func, params, this);
                    task.setCacheInfo(cache_info);
                    task.execute();
                } catch (Exception e) {
                    showError(mainView);
                }
            } else {
                // A user item exists only locally. It gets just its name and is rendered at once,
                // and onCreateOptionsMenu later hides the server-backed actions for it.
                String product_name = args.getString("product_name");

                product = new ProductItem();
                product.setName(product_name);
                product.setUserItem(true, root);

                renderView();
            }
        }

        // A whitespace-only title keeps the action bar title area empty for the card.
        root.getActionBar().setTitle("     ");

        root.hideSoftInput(true);
        
        return mainView;
    }

    /**
     * Generate tab content for product alternatives
     */
    public View generateAlternativesContent() {
        // Because inflate attaches to the tab content container and then returns that container,
        // the lookups on layout below search all the tab content added so far.
        final LayoutInflater inflater = root.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.product_alternatives, tabHost.getTabContentView(), true);

        ((TextView) layout.findViewById(R.id.loadertext)).setText(R.string.loading_alternative_products);

        // User items have no server-side entry, so no alternatives are requested and the loader is
        // hidden.
        if (product.isUserItem()) {
            layout.findViewById(R.id.progressloader).setVisibility(View.GONE);
            layout.findViewById(R.id.progressloader).startAnimation(root.getFadeOut());
        } else {
            // On success the loader is faded out and one row per alternative is added, with every
            // row opening that product's detail fragment. An empty result adds a "no product"
            // line, and a failed query shows the error text.
            ProductListListener listener = new ProductListListener() {
                @Override
                public void onQueryStart(boolean start) {
                }

                @Override
                public void onQueryComplete(boolean success, final List<ProductItem> products, int num_results, int tot_results) {
                    if (success) {
                        layout.findViewById(R.id.progressloader).setVisibility(View.GONE);
                        layout.findViewById(R.id.progressloader).startAnimation(root.getFadeOut());

                        View view;
                        LinearLayout alternatives = (LinearLayout) layout.findViewById(R.id.product_alternatives_list);

                        // The adapter is kept in a field and uses this fragment's image loader, so
                        // the thumbnails share the memory cache and placeholder.
                        adapter = getProductsAdapter(products);
                        adapter.setImageLoader(imageLoader);
                        int pos, len = products.size();

                        for (pos = 0; pos < len; pos++) {
                            // getView is called with no convertView or parent, so each row is a
                            // fresh view added directly to the linear list rather than to a list
                            // view.
                            view = adapter.getView(pos, null, null);

                            final ProductItem item = products.get(pos);

                            view.setClickable(true);

                            view.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Bundle args = new Bundle();
                                    // Returns the configured subclass when AppConfig has one, so
                                    // alternatives open with the same project-specific behaviour.
                                    ProductDetailFragment f = getProductDetailFragment();

                                    root.agent.logEvent("Product Detail - Product Detail (Alternative)");

                                    args.putString("ean", item.getEan());

                                    f.setArguments(args);
                                    root.pushFragment(f, TAG);
                                }
                            });

                            alternatives.addView(view);
                        }

                        if (products.size() == 0) {
                            TextView tv = new TextView(activity);
                            tv.setText(R.string.no_product);
                            alternatives.addView(tv);
                        }
                    } else {
                        showError(layout);
                    }
                }
            };

            // Alternatives are cached for 24 hours, against 1 hour for the product entry, under a
            // key built the same way from function, params, store guid and tenant_id.
            CacheInfo cacheInfo = new CacheInfo();
            String function = "/api/entry/alternatives";
            Bundle params = new Bundle();

            params.putString("ean", product.getEan());
            params.putString("language", user.getSelectedStoreCountry());

            cacheInfo.namespace = "entries";
            cacheInfo.cachedHours = 24;
            cacheInfo.cacheKey = CacheUtil.generateCacheKey(function, params,
                    root.getCurrentUser().getStoreGuid(),
                    root.getAppPreferences().getInt("tenant_id", 0));

            try {
                ProductListTask task = new ProductListTask(activity, function, params, listener);
                task.execute();
            } catch (Exception e) {
                showError(layout);
            }
        }

        return layout;
    }

    /**
     * The layout must contain progressloaderbar and loadertext. The bar is hidden and the loader
     * text is replaced with the generic error in error color. The progressloader view itself is
     * left as it is.
     */
    public void showError(View layout) {
        Resources resources = activity.getResources();

        // layout must contain both progressloaderbar and loadertext.
        layout.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);
        TextView tv = (TextView) layout.findViewById(R.id.loadertext);
        tv.setText(resources.getText(R.string.error_perform_action));
        tv.setTextColor(resources.getColor(R.color.errortext));
    }
	
	/**
	 * null becomes "". Only "&amp;" is unescaped, e.g. "Salt &amp; Pepper" becomes "Salt &
	 * Pepper". Other entities stay as they are.
	 */
	public String checkForCharacters (String input){
		String output = "";
		
		if (input!=null){
			// Every occurrence is replaced, for example "A &amp; B &amp; C" becomes "A & B & C".
			output = input.replace("&amp;", "&");
		}

        return output;
	}
	
	/**
	 * Same as showError but with the not-found message. onQueryComplete uses it for status 404.
	 */
	public void showProductNotFoundError(View layout) {
        Resources resources = activity.getResources();

        layout.findViewById(R.id.progressloaderbar).setVisibility(
				View.GONE);
        TextView tv = (TextView) layout.findViewById(R.id.loadertext);
        tv.setText(resources.getText(R.string.error_product_not_found));
        tv.setTextColor(resources.getColor(R.color.errortext));

	}

    /**
     * Product info tab content
     */
    public View generateInfoContent() {
        // Assigns the inflater field that setProductAllergen relies on, so that method works only
        // after this line has run.
        inflater = root.getLayoutInflater();

        final View layout = inflater.inflate(R.layout.product_info, tabHost.getTabContentView(), true);
        View v;
        boolean hasPreference = false;

        infoView = (LinearLayout) layout.findViewById(R.id.product_info);

        DynamicLinearLayout preferencesView = (DynamicLinearLayout) infoView.findViewById(R.id.product_preferences);

        user = root.getCurrentUser();
        
        if (product != null) {
            String desc = product.getDescription();
            final float alcValue = product.getAlcoholPercentage();
            final String ingredients = product.getIngredients();

            // Deliverable & Orderable information
            if (!product.isDeliverable() || !product.isOrderable()) {
                View order_layout = inflater.inflate(R.layout.product_order_info, infoView, true);

                View not_deliverable = order_layout.findViewById(R.id.info_not_deliverable);
                View not_orderable = order_layout.findViewById(R.id.info_not_orderable);

                // The not-deliverable notice is shown here only when root.fiBuild is set.
                // Not-orderable is always shown.
                if (!product.isDeliverable() && root.fiBuild) {
                    not_deliverable.setVisibility(View.VISIBLE);
                }

                if (!product.isOrderable()) {
                    not_orderable.setVisibility(View.VISIBLE);
                }
            }

            // Preferences display
            if (product.getPreferences().size() > 0) {
                List<Preference> preferences = product.getPreferences();
                
                for (Preference preference : preferences) { 
                	setProductAllergen(preference, preferencesView, hasPreference);
                }

                hasPreference = true;
            }

            if (!hasPreference) {
                preferencesView.setVisibility(View.GONE);
                layout.findViewById(R.id.product_preferences_wrapper).setVisibility(View.GONE);
            }

            // Product description
            descView = inflater.inflate(R.layout.product_description, infoView, true);
            CharSequence descText = desc;
            // A null or empty description falls back to the "no info" string.
            if (desc == null || desc.isEmpty()) {
                descText = activity.getText(R.string.no_info);
            }

            ((TextView) descView.findViewById(R.id.product_description)).setText(descText);

            // Alcohol percentage
            if (alcValue > 0) {
                v = inflater.inflate(R.layout.alcohol_percentage, infoView, true);
                ((TextView) v.findViewById(R.id.amount_alcohol)).setText(alcValue + "%");
            }

            // Product's origin country
            if (product.getOriginCountry() != null) {
                TextView tv = (TextView) descView.findViewById(R.id.product_origin);
                CharSequence text;

                // If resolving the country to a localized resource throws, the raw country value
                // is shown instead. The origin title is made visible in both cases.
                try {
                    text = activity.getText(product.getOriginCountryResource(activity));
                } catch (Exception e) {
                    text = (CharSequence) product.getOriginCountry();
                }

                tv.setText(text);
                tv.setVisibility(View.VISIBLE);

                TextView originTitle = (TextView) descView.findViewById(R.id.product_origin_title);
                originTitle.setVisibility(View.VISIBLE);
            }

            showEan();

            if (ingredients != null && !ingredients.isEmpty()) {
                v = inflater.inflate(R.layout.product_ingredients, infoView, true);
                ((TextView) v.findViewById(R.id.product_ingredients)).setText(ingredients);
            }

            // The manufacturer and warning layouts are inflated before their hooks run, so
            // overriding hooks can find their views in manufacturerView and warningView.
            manufacturerView = inflater.inflate(R.layout.product_manufacturers, infoView, true);

            warningView = inflater.inflate(R.layout.product_warnings, infoView, true);
            showWarnings(preferencesView);
            showManufacturerInfo(infoView);

            // Product's additives
            Map<String, String> enumbers = product.getEnumbers();

            // Each key is shown as the additive code with its value as the text, in the map's own
            // iteration order. A non-null empty map still adds the section heading with no rows.
            if (enumbers != null) {
                v = inflater.inflate(R.layout.product_enumbers, infoView, true);

                LinearLayout enumberList = (LinearLayout) v.findViewById(R.id.product_enumbers);

                for (String key : enumbers.keySet()) {
                    // With a null parent the row root's layout attributes from XML are not
                    // applied. The row is added to the list by hand below.
                    View view = inflater.inflate(R.layout.product_enumber_row, null, false);

                    String value = enumbers.get(key);

                    ((TextView) view.findViewById(R.id.enumber)).setText(key);
                    ((TextView) view.findViewById(R.id.enumber_value)).setText(value);

                    enumberList.addView(view);
                }
            }
        }
        
        return layout;
    }

    /**
     * To be overriden
     */
    protected void showManufacturerInfo(LinearLayout infoView) {
    }

    /**
     * To be overriden
     */
    protected void showWarnings(DynamicLinearLayout preferences) {
    }
    
    /**
     * Looks up the user's preference with the same name and stores it in the userPreference field.
     * A cell is added only when the user prefers it, or avoids it and has it selected. A remote
     * image at 120x120 with the description is used when an image URL exists; otherwise the local
     * icon and localized name are used, when their resource ids are positive.
     */
    protected void setProductAllergen(Preference preference, DynamicLinearLayout preferencesView, boolean hasPreference) {
        final View view = inflater.inflate(R.layout.preference_cell, null, false);
        ImageView icon = (ImageView) view.findViewById(R.id.preference_icon);
        ImageView avoidIcon = (ImageView) view.findViewById(R.id.avoid_icon);
        TextView name = (TextView) view.findViewById(R.id.preference_name);
        
        if (user != null) {
        	userPreference = user.findPreference(preference.getName(), false);
        }
        
    	if (userPreference != null && (userPreference.isPrefer() || (userPreference.isAvoid() && userPreference.isSelected()))) {
	        if (userPreference.getImage_url().length() > 0) {
	            imageLoader.DisplayImage(userPreference.getImage_url(), activity, icon, 120, 120);
	            name.setText(userPreference.getDescription());
	        } else {
				if (userPreference.getIconResource(activity) > 0) {
					icon.setImageResource(userPreference.getIconResource(activity));
				}
				if (userPreference.getLocalizedNameResource(activity) > 0) {
					name.setText(activity.getString(userPreference.getLocalizedNameResource(activity)));
				}
			}
	        // Avoided preferences get the avoid marker on top of their icon.
	        if (userPreference.isAvoid()) {
	        	avoidIcon.setVisibility(View.VISIBLE);
	        }	
	    	
	    	preferencesView.addView(view);
		}
    }

    /**
     * Override this method if you need to show EAN
     */
    public void showEan() {}

    /**
     * Clean product information view
     */
    public View generateKTInfoContent() {
        LayoutInflater inflater = root.getLayoutInflater();
        View view = inflater.inflate(R.layout.product_info, tabHost.getTabContentView(), true);
        LinearLayout info_layout = (LinearLayout)view.findViewById(R.id.product_info);
        DynamicLinearLayout preferences = (DynamicLinearLayout)view.findViewById(R.id.product_preferences);

        // Used for product types other than PT_PRODUCT. Here the not-deliverable notice goes
        // through the setNotDeliverable hook without the fiBuild check.
        if (!product.isDeliverable() || !product.isOrderable()) {
            View order_layout = inflater.inflate(R.layout.product_order_info, info_layout, true);
            View not_deliverable = order_layout.findViewById(R.id.info_not_deliverable);
            View not_orderable = order_layout.findViewById(R.id.info_not_orderable);

            if (!product.isDeliverable()) {
            	setNotDeliverable(not_deliverable);
            }

            if (!product.isOrderable()) {
                not_orderable.setVisibility(View.VISIBLE);
            }
        }

        // Preferences are never shown for these product types, so both the list and its wrapper
        // are hidden.
        preferences.setVisibility(View.GONE);
        view.findViewById(R.id.product_preferences_wrapper).setVisibility(View.GONE);

        View desc_layout = inflater.inflate(R.layout.product_description, info_layout, true);
        TextView desc = (TextView)desc_layout.findViewById(R.id.product_description);

        // Marketing text takes precedence over the description, and "no info" is used only when
        // both are null.
        if (product != null && product.getMarketingText() != null) {
            desc.setText(product.getMarketingText());
        } else if (product.getDescription() != null) {
            desc.setText(product.getDescription());
        } else {
            desc.setText(R.string.no_info);
        }

        // The origin is shown as the label, ": " and the localized country. If resolving it
        // throws, the origin line stays hidden, unlike the raw fallback in generateInfoContent.
        if (product.getOriginCountry() != null) {
            TextView tv = (TextView)desc_layout.findViewById(R.id.product_origin);
            try {
                CharSequence origin = activity.getText(product.getOriginCountryResource(activity));
                tv.setText(activity.getText(R.string.origin) + ": " + origin);
                tv.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                /* Do nothing, product don't have valid origin country */
            }
        }

        // Warnings are inflated before manufacturers here, the reverse of the order in
        // generateInfoContent, so the two sections appear in the opposite order.
        warningView = inflater.inflate(R.layout.product_warnings, info_layout, true);
        manufacturerView = inflater.inflate(R.layout.product_manufacturers, info_layout, true);

        showWarnings(preferences);
        showManufacturerInfo(info_layout);

        return view;
    }

    /**
     * Overridable hook that is used only by generateKTInfoContent. By default it just shows the
     * notice.
     */
    protected void setNotDeliverable(View not_deliverable) {
    	not_deliverable.setVisibility(View.VISIBLE);
    }

    /**
     * Relies on reorderNutrients having put the kJ entry at index 0 and the kcal entry at index 1.
     * With fewer than two entries the energy block is left unfilled. Example: 1500 kJ and 359 kcal show
     * "1500 kJ/359 kcal" and "17.95%" (359 / 2000 * 100). "#.##" drops trailing zeros, so 359.0
     * prints "359".
     */
    private void showEnergy(View layout, List<Nutrition> nutrients) {
        if (nutrients == null || nutrients.size() < 2) {
            return;
        }
        final LinearLayout energyBlock = (LinearLayout) layout.findViewById(R.id.energy_block);

        // The energy block is made visible whenever there are at least two nutrients, even when
        // RI_IN_PRODUCT is off and generateNutrientContent left it hidden.
        energyBlock.setVisibility(View.VISIBLE);
        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        ((TextView) layout.findViewById(R.id.energy_amount)).setText(
                decimalFormat.format(nutrients.get(0).amount) + " " + nutrients.get(0).unit + "/" +
                        decimalFormat.format(nutrients.get(1).amount) + " " + nutrients.get(1).unit
        );
        ((TextView) layout.findViewById(R.id.energy_ri)).setText(
                decimalFormat.format(nutrients.get(1).RI) + "%"
        );
    }

    /**
     * set order of the entry nutrients list and fill up RI
     */
    private List<ProductItem.Attribute> reorderEntryNutrientsAndGetRi(List<ProductItem.Attribute> entry_nutrients) {
        // Matches identifiers without regard to case. It sets a sort order and, for six
        // identifiers, a percentage string from the parsed value, for example FAT "17.5" gives
        // 17.5 / 70 * 100 = "25%" and SALTEQ "1.2" gives 1.2 / 6 * 100 = "20%". The attribute
        // objects passed in are changed in place. A non-numeric value makes Float.parseFloat
        // throw. Unlisted identifiers keep whatever order they already hold.
        List<ProductItem.Attribute> new_list = new ArrayList<ProductItem.Attribute>();
        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        // sort order
        for (ProductItem.Attribute nutr : entry_nutrients) {
            if (nutr.identifier.equalsIgnoreCase("FAT")) {
                nutr.percentage = decimalFormat.format(Float.parseFloat(nutr.value) / 70 * 100) + "%";
                nutr.order = 0;
            }
            if (nutr.identifier.equalsIgnoreCase("FASAT")) {
                nutr.percentage = decimalFormat.format(Float.parseFloat(nutr.value) / 20 * 100) + "%";
                nutr.order = 1;
            }
            if (nutr.identifier.equalsIgnoreCase("FAMSCIS")) {
                nutr.order = 2;
            }
            if (nutr.identifier.equalsIgnoreCase("FAPUCIS")) {
                nutr.order = 3;
            }
            if (nutr.identifier.equalsIgnoreCase("CHOLC")) {
                nutr.order = 4;
            }
            if (nutr.identifier.equalsIgnoreCase("CHOAVL")) {
                nutr.order = 5;
                nutr.percentage = decimalFormat.format(Float.parseFloat(nutr.value) / 260 * 100) + "%";
            }
            if (nutr.identifier.equalsIgnoreCase("SUGAR-")) {
                nutr.order = 6;
                nutr.percentage = decimalFormat.format(Float.parseFloat(nutr.value) / 90 * 100) + "%";
            }
            if (nutr.identifier.equalsIgnoreCase("POLYL")) {
                nutr.order = 7;
            }
            if (nutr.identifier.equalsIgnoreCase("STARCH")) {
                nutr.order = 8;
            }
            if (nutr.identifier.equalsIgnoreCase("LACS")) {
                nutr.order = 9;
            }
            if (nutr.identifier.equalsIgnoreCase("FIBTG")) {
                nutr.order = 10;
            }
            if (nutr.identifier.equalsIgnoreCase("PRO-")) {
                nutr.order = 11;
                nutr.percentage = decimalFormat.format(Float.parseFloat(nutr.value) / 50 * 100) + "%";
            }
            if (nutr.identifier.equalsIgnoreCase("SALTEQ")) {
                nutr.order = 12;
                nutr.percentage = decimalFormat.format(Float.parseFloat(nutr.value) / 6 * 100) + "%";
            }

            new_list.add(nutr);
        }

        // Collections.sort is stable, so attributes with equal order values keep their input
        // order. Subtraction is safe here because the order values are small.
        Collections.sort(new_list, new Comparator<ProductItem.Attribute>() {
            @Override
            public int compare(ProductItem.Attribute lhs, ProductItem.Attribute rhs) {
                return lhs.order - rhs.order;
            }
        });

        return new_list;
    }

    /**
     * Set nutrients order and fill up RI where need
     */
    private List<Nutrition> reorderNutrients(List<Nutrition> nutrients) {
        // kJ is matched by name but kcal by unit. Others are matched by name, with anything
        // unknown given order 10. Example: fat 12 gets RI 12 / 70 * 100, shown as "17.14". Entries
        // not given an RI here keep their existing RI, and rows print none only when it equals -1.
        for (Nutrition nutrition : nutrients) {
            if (nutrition.name.equalsIgnoreCase("kj")) {
                nutrition.order = 0;
            } else if (nutrition.unit.equalsIgnoreCase("kcal")) {
                nutrition.order = 1;
                nutrition.RI = nutrition.amount / 2000 * 100;
            } else if (nutrition.name.equalsIgnoreCase("fat")) {
                nutrition.order = 2;
                nutrition.RI = nutrition.amount / 70 * 100;
            } else if (nutrition.name.equalsIgnoreCase("fat_saturated")) {
                nutrition.order = 3;
                nutrition.RI = nutrition.amount / 20 * 100;
            } else if (nutrition.name.equalsIgnoreCase("carbohydrate")) {
                nutrition.order = 4;
                nutrition.RI = nutrition.amount / 260 * 100;
            } else if (nutrition.name.equalsIgnoreCase("sugar")) {
                nutrition.order = 5;
                nutrition.RI = nutrition.amount / 90 * 100;
            } else if (nutrition.name.equalsIgnoreCase("fiber")) {
                nutrition.order = 6;
            } else if (nutrition.name.equalsIgnoreCase("protein")) {
                nutrition.order = 7;
                nutrition.RI = nutrition.amount / 50 * 100;
            } else if (nutrition.name.equalsIgnoreCase("salt_percentage")) {
                nutrition.order = 8;
                nutrition.RI = nutrition.amount / 6 * 100;
            } else if (nutrition.name.equalsIgnoreCase("Sodium")) {
                nutrition.order = 9;
            } else {
                nutrition.order = 10;
            }
        }

        // Sorts the caller's list in place and returns the same list. showEnergy relies on the
        // result having kJ at index 0 and kcal at index 1.
        Collections.sort(nutrients, new Comparator<Nutrition>() {
            public int compare(Nutrition one, Nutrition two) {
                return one.order - two.order;
            }
        });

        return nutrients;
    }

    /**
     * Product nutrient content (with separate name and RI)
     */
    @SuppressLint("DefaultLocale")
    public View generateNutrientContent() {
        // Builds rows from the entry attributes when there are any, with values in grams,
        // precomputed percentages and sub-nutrients indented. Otherwise rows come from the
        // Nutrition list without the two energy entries, which the energy block shows.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        LayoutInflater inflater = root.getLayoutInflater();
        View layout = inflater.inflate(R.layout.product_nutrients, tabHost.getTabContentView(), true);

        // View that holds the nutrients
        nutrientList = (LinearLayout) layout.findViewById(R.id.nutrient_list);
        // Nutrition category title
        ((TextView) layout.findViewById(R.id.nutrition_category_title)).setText(root.getResources().getString(R.string.nutrition_category_title));

        // Show title & ri for the list
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.RI_IN_PRODUCT)) {
            TextView desc = (TextView) layout.findViewById(R.id.ri_desc);
            desc.setText(root.getResources().getString(R.string.nutrition_ri));
            desc.setVisibility(View.VISIBLE);

            TextView title = (TextView) layout.findViewById(R.id.ri_title);
            title.setVisibility(View.VISIBLE);

            LinearLayout energy_block = (LinearLayout) layout.findViewById(R.id.energy_block);
            energy_block.setVisibility(View.VISIBLE);
        }

        if (product != null) {
            // Get nutrients of the product
            List<Nutrition> nutrients = product.getNutrients();
            // Reorder nutrients and fill up RI
            nutrients = reorderNutrients(nutrients);

            List<ProductItem.Attribute> entry_nutrients = product.getNutrientsAttributes();

            // Create energy block
            showEnergy(layout, nutrients);

            // If entry nutrients are available
            if (entry_nutrients != null && !entry_nutrients.isEmpty()) {
                // reorder
                for (ProductItem.Attribute nutrition : reorderEntryNutrientsAndGetRi(entry_nutrients)) {
                    View view = inflater.inflate(R.layout.product_nutrition_row, null, false);
                    TextView nameView = (TextView) view.findViewById(R.id.nutrition_name);
                    TextView amountView = (TextView) view.findViewById(R.id.nutrition_amount);
                    TextView amountRi = (TextView) view.findViewById(R.id.nutrition_ri);

                    nameView.setText(nutrition.name);
                    // The value is parsed again and formatted with "#.##", and " g" is appended
                    // whatever the unit is. For example "3.50" shows "3.5 g".
                    amountView.setText(decimalFormat.format(Float.parseFloat(nutrition.value)) + " g");
                    amountRi.setText(nutrition.percentage);

                    if (nutrition.identifier.equalsIgnoreCase("FASAT")
                            || nutrition.identifier.equalsIgnoreCase("FAMSCIS")
                            || nutrition.identifier.equalsIgnoreCase("FAPUCIS")
                            || nutrition.identifier.equalsIgnoreCase("CHOLC")
                            || nutrition.identifier.equalsIgnoreCase("SUGAR-")
                            || nutrition.identifier.equalsIgnoreCase("POLYL")
                            || nutrition.identifier.equalsIgnoreCase("STARCH")
                            || nutrition.identifier.equalsIgnoreCase("LACS")) {
                        // Converts 10 dp to pixels with rounding. At density 2.0 that is 10 * 2 +
                        // 0.5 = 20.5, which truncates to 20 px.
                        final float scale = getResources().getDisplayMetrics().density;
                        int dpAsPixels = (int) (10 * scale + 0.5f);
                        nameView.setPadding(dpAsPixels, 0, 0, 0);
                    }

                    nutrientList.addView(view);
                }
            } else {
                for (Nutrition nutrition : nutrients) {
                    // Orders 0 and 1 are the kJ and kcal entries set by reorderNutrients; they
                    // appear only in the energy block.
                    if (nutrition.order != 0 && nutrition.order != 1) {
                        View view = inflater.inflate(R.layout.product_nutrition_row, null, false);
                        TextView nameView = (TextView) view.findViewById(R.id.nutrition_name);
                        TextView amountView = (TextView) view.findViewById(R.id.nutrition_amount);
                        TextView amountRi = (TextView) view.findViewById(R.id.nutrition_ri);

                        // Looks for a string resource named "nutrition_" plus the name, for
                        // example "nutrition_fat". getIdentifier returns 0 when none exists, so
                        // the raw name is shown instead.
                        int localizedRes = root.getResources().getIdentifier(
                                String.format("nutrition_%s", nutrition.name),
                                "string",
                                activity.getPackageName());

                        if (localizedRes > 0) {
                            nameView.setText(localizedRes);
                        } else {
                            nameView.setText(nutrition.name);
                        }

                        amountView.setText(decimalFormat.format(nutrition.amount) + " " + nutrition.unit);

                        // RI value
                        if (nutrition.RI != -1) {
                            amountRi.setText(decimalFormat.format(nutrition.RI) + "%");
                        } else {
                            amountRi.setText("");
                        }

                        nutrientList.addView(view);
                    }
                }
            }

            // The GDA and vitamins blocks are hidden whenever a product is present. When the
            // product is null they keep their layout visibility.
            boolean hasGDA = false;
            if (!hasGDA) {
                layout.findViewById(R.id.nutrient_gda_block).setVisibility(View.GONE);
            }

            View v = layout.findViewById(R.id.product_vitamins_block);
            v.setVisibility(View.GONE);
        }
        
    	return layout;
    }
	
    protected List<Nutrition> generateEnergyString(List<Nutrition> nutrients) {
        return nutrients;
    }
    
    /**
     * kcal is printed with no decimals through "%.0f", so 359.6 gives "360". Other amounts use
     * "#.##" with the unit joined directly, for example "2.5g".
     */
    protected void setAdditionalNutritions(Nutrition nutrition) {
    	if (nutrition.name.equalsIgnoreCase("kcal")) {
            nutrition_amount.setText(String.format("%.0f", nutrition.amount));
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            nutrition_amount.setText(decimalFormat.format(nutrition.amount) + nutrition.unit);
        }
    }
    
	protected void sortNutrition(Nutrition nutrition) {
		DecimalFormat decimalFormat = new DecimalFormat("#.##");
		
		amountView.setText(decimalFormat.format(nutrition.amount) + " " + nutrition.unit);
        nutrientList.addView(view);
		
	}

    protected void generateNutritions(View layout, List<Nutrition> nutrients) {
    }
    
    /**
     * When using attributes in productsearch this could be used for returning product features
     */
    public View generateFeaturesContent() throws Exception {
		LayoutInflater inflater = root.getLayoutInflater();
		final View view = inflater.inflate(R.layout.product_features, tabHost.getTabContentView(), true);
		LinearLayout features = (LinearLayout) view.findViewById(R.id.feature_list);
		
		if (product != null) {
			List<ProductItem.Attribute> attributes = product.getVariantAttributes();
			
			for (ProductItem.Attribute attribute: attributes) {
				// Inflated with the list as parent but not attached, so the row keeps its XML
				// layout params and is added explicitly below.
				View row = inflater.inflate(R.layout.product_feature_row, features, false);
				TextView name = (TextView) row.findViewById(R.id.name);
				TextView value = (TextView) row.findViewById(R.id.value);
				
				name.setText(attribute.name);
				value.setText(attribute.value);
				
				features.addView(row);
			}
			
    		if (attributes.size() == 0) {
    			TextView tv = new TextView(root);
    			tv.setText(R.string.no_info);
    			tv.setTextColor(getResources().getColor(R.color.gray));
    			features.addView(tv);
    		}
		}
		
		return view;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        // Menu items are created manually so they can be hidden when needed
        menu.clear();
        inflater.inflate(R.menu.product_action_menu, menu);
        final AppMenu app_menu = new AppMenu(root, inflater);

        app_menu.inflate(menu);

        productFavoriteIcon = menu.findItem(R.id.product_favorite);
        productLikeIcon = menu.findItem(R.id.product_like);
        productDislikeIcon = menu.findItem(R.id.product_dislike);
        productToggleIcon = menu.findItem(R.id.product_cart);
        productShareIcon = menu.findItem(R.id.share);
        languageTrigger = menu.findItem(R.id.language_trigger);

        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.PRODUCT_DETAILS_LANGUAGE_TRIGGER)) {
        	languageTrigger.setVisible(true);
            languageTrigger.setEnabled(true);
        } else {
        	languageTrigger.setVisible(false);
            languageTrigger.setEnabled(false);	
        }

        // User items have no server entry, so favourite, vote, share and language actions are
        // hidden and disabled. The cart item stays.
        if (product != null && product.isUserItem()) {
            productFavoriteIcon.setVisible(false);
            productFavoriteIcon.setEnabled(false);
            productLikeIcon.setVisible(false);
            productLikeIcon.setEnabled(false);
            productDislikeIcon.setVisible(false);
            productDislikeIcon.setEnabled(false);
            productShareIcon.setVisible(false);
            productShareIcon.setEnabled(false);
            languageTrigger.setVisible(false);
            languageTrigger.setEnabled(false);
        }
        
        // Hook that by default shows and enables the cart item. The renderTopBar call then sets
        // the icons when the product loaded before the menu existed.
        productToggleIcon();
        
        renderTopBar();
    }
	
	protected void productToggleIcon() {
		productToggleIcon.setVisible(true);
        productToggleIcon.setEnabled(true);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (product != null) {
			int itemId = item.getItemId();
	
	        if (itemId == R.id.product_like) {
	            if (!action_state.equals(ActionState.LIKED)) {
	                addLike();
	            }
	        } else if (itemId == R.id.product_dislike) {
	            if (!action_state.equals(ActionState.DISLIKED)) {
	                removeLike();
	            }
	        } else if (itemId == R.id.product_favorite) {
	            if (product.isFavourite()) {
	                removeFavorite();
	            } else {
	                addFavorite();
	            }
	        } else if (itemId == R.id.product_cart) {
	        	if (cart != null && cart.isLoaded()) {
	        		showAmountSelector();
	        	}
	        } else if (itemId == R.id.share) {
	        	root.agent.logEvent("Product Detail - Product shared");
	        	
	        	AppConfig ac = AppConfig.getInstance();
	        	Intent sendIntent = new Intent();
	        	
	        	sendIntent.setAction(Intent.ACTION_SEND);
	        	// The shared text is the entry link from generateLink, sent as plain text through
	        	// the system chooser flow of ACTION_SEND.
	        	sendIntent.putExtra(Intent.EXTRA_TEXT, this.generateLink(ac));
	        	sendIntent.setType("text/plain");
	        	startActivity(sendIntent);
	        }
		}

        return super.onOptionsItemSelected(item);
	}

    /**
     * The argument is cast to AppConfig, so any other type throws ClassCastException. The link is
     * the site base URL followed by "entry/" and the ean argument, for example "entry/123"
     * appended to the base.
     */
    protected String generateLink(Object ac) {
        return ((AppConfig) ac).getSiteBaseUrl() + "entry/" + ean;
	}

	/**
	 * Works only after amount_selector exists and the cart is loaded. The in-cart state is checked
	 * again on each open and captured in the listener, so the toast tells an update apart from an
	 * addition.
	 */
	public void showAmountSelector() {
        if (amount_selector != null && cart != null && cart.isLoaded()) {
        	final boolean in_cart = cart.findCartItem(product) != null;
            amount_selector = new AmountSelectorDialog(activity, cart, in_cart);
            
        	amount_selector.display(product, new AmountSelectorDialog.Listener() {
        		@Override
        		public void onActionStart() {
                    // Reads the product's amount when the action starts. An amount of 0 is treated
                    // as a removal, which switches the toast, the icon and the button label.
                    boolean is_removed = (product.getAmount() == 0);

					if (is_removed) {
                        root.agent.logEvent("Product Detail - Product removed from cart");
                        Toast.makeText(activity, activity.getText(R.string.product_removed_fromcart), Toast.LENGTH_LONG).show();
					} else {
                        root.agent.logEvent("Product Detail - Product quantity changed or added");
	 
                        if (in_cart) {
                            Toast.makeText(activity, activity.getText(R.string.product_amount_updated), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, activity.getText(R.string.product_added_tocart), Toast.LENGTH_LONG).show();
                        }
					}
					
					// Switch product cart icon
					productToggleIcon.setIcon(is_removed ? R.drawable.ic_cart : R.drawable.ic_cart_on);
					
					// Update add-to-cart and change quantity text
					View add_to_cart = mainView.findViewById(R.id.add_to_cart);
					TextView t = (TextView)add_to_cart;
					t.setText(is_removed ? R.string.add_to_cart : R.string.change_quantity);
					
					//Update cart item
					ProductDetailFragment.this.cart_item = cart.findCartItem(product);
					
                    displayProductInfo();
                }
                
        		@Override
        		public void onUpdated(ProductItem cart_item) {
        		}
        		
        		@Override
        		public void onError(JSONObject error) {
                    Toast.makeText(activity, R.string.error_perform_action, Toast.LENGTH_LONG).show();
        		}
        	});
        }
    }
    
    /**
     * Sends value "-1" to the vote endpoint. The icons and action_state change when the query
     * starts, before the outcome is known. On failure only a toast is shown and action_state stays
     * DISLIKED, so a repeat dislike is still skipped.
     */
    public void removeLike() {
        root.agent.logEvent("Product Detail - Product disliked");

        Bundle params = new Bundle();

        params.putString("ean", product.getEan());
        params.putString("value", "-1");
        params.putString("event_context", "details");

        if (!action_state.equals(ActionState.DISLIKED)) {
            try {
                ActionApiTask task = new ActionApiTask(root, "/api/entry/vote", params, new ActionApiListener() {
                    @Override
                    public void onQueryStart(boolean start) {
                        productDislikeIcon.setIcon(R.drawable.ic_dislike_on);
                        productLikeIcon.setIcon(R.drawable.ic_like);
                        action_state = ActionState.DISLIKED;
                        Toast.makeText(activity, activity.getText(R.string.product_unliked), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete(boolean success) {
                        if (!success) {
                            Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                task.execute();
            } catch (Exception e) {
                Log.e("product", "unlike product error " + e.toString());
                Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Mirror of removeLike with value "1". The state switches to LIKED at query start, and only a
     * toast reports a failure.
     */
    public void addLike() {
        root.agent.logEvent("Product Detail - Product liked");

        Bundle params = new Bundle();

        params.putString("ean", product.getEan());
        params.putString("value", "1");
        params.putString("event_context", "details");

        if (!action_state.equals(ActionState.LIKED)) {
            try {
                ActionApiTask task = new ActionApiTask(root, "/api/entry/vote", params, new ActionApiListener() {
                    @Override
                    public void onQueryStart(boolean start) {
                        productLikeIcon.setIcon(R.drawable.ic_like_on);
                        productDislikeIcon.setIcon(R.drawable.ic_dislike);
                        action_state = ActionState.LIKED;
                        Toast.makeText(activity, activity.getText(R.string.product_liked), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete(boolean success) {
                        if (!success) {
                            Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                task.execute();
            } catch (Exception e) {
                Log.e("product", "like product error " + e.toString());
                Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void removeFavorite() {
        root.agent.logEvent("Product Detail - Product removed from favorites");

        Bundle params = new Bundle();

        params.putString("ean", product.getEan());
        params.putString("event_context", "details");

        // Checked again here so a tap with an outdated flag sends nothing. Creation or start
        // errors show the error toast and log the stack trace.
        if (product.isFavourite()) {
            try {
                ActionApiTask task = new ActionApiTask(root, "/api/entry/remove_favourite", params, new ActionApiListener() {
                    // Toggles the icon, the product flag and the user's list as soon as the query
                    // starts. On failure the icon, the product flag and the user's list are restored.
                    @Override
                    public void onQueryStart(boolean start) {
                        productFavoriteIcon.setIcon(R.drawable.ic_favorite);
                        product.toggleFavourite();
                        root.getCurrentUser().removeFavoriteProduct(product);
                        Toast.makeText(activity, activity.getText(R.string.product_removed_favorites), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete(boolean success) {
                        if (!success) {
                            Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
                            root.getCurrentUser().addFavoriteProduct(product);
                            product.toggleFavourite();
                            productFavoriteIcon.setIcon(R.drawable.ic_favorite_on);
                        }
                    }
                });

                task.execute();
            } catch (Exception e) {
                Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
                Log.e("product", Log.getStackTraceString(e));
            }
        }
    }

    public void addFavorite() {
        root.agent.logEvent("Product Detail - Product added to favorites");

        Bundle params = new Bundle();

        params.putString("ean", product.getEan());
        params.putString("event_context", "details");

        // Runs only when the product is not yet a favourite, so repeated taps cannot add it twice
        // from this fragment.
        if (!product.isFavourite()) {
            try {
                ActionApiTask task = new ActionApiTask(root, "/api/entry/add_favourite", params, new ActionApiListener() {
                    // Toggles as soon as the query starts. On failure the icon, the product flag
                    // and the user's list are reverted.
                    @Override
                    public void onQueryStart(boolean start) {
                        productFavoriteIcon.setIcon(R.drawable.ic_favorite_on);
                        product.toggleFavourite();
                        root.getCurrentUser().addFavoriteProduct(product);
                        Toast.makeText(activity, activity.getText(R.string.product_added_favorites), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete(boolean success) {
                        if (!success) {
                            Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
                            root.getCurrentUser().removeFavoriteProduct(product);
                            product.toggleFavourite();
                            productFavoriteIcon.setIcon(R.drawable.ic_favorite);
                        }
                    }
                });

                task.execute();
            } catch (Exception e) {
                Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Tab 1 and 2 hold ingredients and nutrition for PT_PRODUCT, or info and features for other
     * types; tab 3 holds alternatives. The content generators run before setContent, because
     * setContent finds each tab's view by id inside the tab content container.
     */
    public void generateTabsContent() {
        tabHost = mainView.getTabHost();

        final TabHost.TabSpec tab1 = tabHost.newTabSpec(INFO_TAG);
        final TabHost.TabSpec tab2 = tabHost.newTabSpec(NUTRITIONS_TAG);
        final TabHost.TabSpec tab3 = tabHost.newTabSpec(ALTERNATIVES_TAG);

        if (product.getType().equals(ProductItem.ProductType.PT_PRODUCT)) {
            tab1.setIndicator(root.getString(R.string.ingredients));
            tab2.setIndicator(root.getString(R.string.nutrition_title));
        } else {
            tab1.setIndicator(root.getString(R.string.info));
            tab2.setIndicator(root.getString(R.string.features));
        }

        tab3.setIndicator(root.getString(R.string.product_alternatives));

        if (product.getType().equals(ProductItem.ProductType.PT_PRODUCT)) {
            generateInfoContent();
            generateNutrientContent();
            tab1.setContent(R.id.product_info);
            tab2.setContent(R.id.product_nutrients);
        } else {
            generateKTInfoContent();

            try {
            	generateFeaturesContent();
            } catch (Exception e) {}
            
            tab1.setContent(R.id.product_info);
            tab2.setContent(R.id.product_features);
        }

        generateAlternativesContent();

        tab3.setContent(R.id.product_alternatives);

        tabHost.addTab(tab1);
        tabHost.addTab(tab2);
        tabHost.addTab(tab3);

        TabWidget tabWidget = tabHost.getTabWidget();

        // Each tab title gets the setTextColor hook's color at 11sp. The indicator background
        // follows the THEME_COLOR flag.
        for(int i = 0; i < tabWidget.getChildCount(); ++i){
            View v = tabWidget.getChildAt(i);
            TextView tv = (TextView)v.findViewById(android.R.id.title);

            setTextColor(tv);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

            if (AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR)) {
                v.setBackgroundResource(R.drawable.foodie_tab_indicator_white);
            } else {
                v.setBackgroundResource(R.drawable.foodie_tab_indicator);
            }
        }

        // Captured after the tabs are added, so the first tab change has a view to animate out.
        previousView = tabHost.getCurrentView();

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Slide animation between tabs
                View currentView = tabHost.getCurrentView();

                // Moving to a higher index, for example from 0 to 2, slides the old view out to
                // the left and the new one in from the right; moving back does the opposite.
                if (tabHost.getCurrentTab() > currentTab) {
                    previousView.setAnimation(FoodieAnim.outToLeftAnimation());
                    currentView.setAnimation(FoodieAnim.inFromRightAnimation());
                } else {
                    previousView.setAnimation(FoodieAnim.outToRightAnimation());
                    currentView.setAnimation(FoodieAnim.inFromLeftAnimation());
                }

                // The outgoing view is hidden after its animation is set, and both trackers move
                // to the new tab.
                previousView.setVisibility(View.INVISIBLE);

                previousView = currentView;
                currentTab = tabHost.getCurrentTab();
            }
        });
    }
    
    /**
     * Overridable hook. By default tab titles are white.
     */
    protected void setTextColor(TextView tv) {
    	tv.setTextColor(activity.getResources().getColor(R.color.white));
    }
	
	/**
	 * Display all the product info in the view
	 */
	public void displayProductInfo() {
        // Needs infoPane and mainView from onCreateView. It runs from renderView and again after
        // each cart action, and each run looks up all the text views afresh.
        TextView name = (TextView) infoPane.findViewById(R.id.product_name),
                foodieMeter = (TextView) infoPane.findViewById(R.id.foodie_meter),
                numLikes = (TextView) infoPane.findViewById(R.id.num_likes);

		subname = (TextView) infoPane.findViewById(R.id.product_subname);
		
        productPrice = (TextView) infoPane.findViewById(R.id.product_price);
		productPriceOriginal = (TextView) infoPane.findViewById(R.id.product_price_original);
        productDeposit = (TextView) infoPane.findViewById(R.id.product_deposit);
        productQuantity = (TextView) infoPane.findViewById(R.id.product_quantity);
        productCompUnit = (TextView) infoPane.findViewById(R.id.product_component_price);
        

        offerFrame = mainView.findViewById(R.id.offer_frame);
        offerPrice = (TextView) mainView.findViewById(R.id.offer_price);
        offerPrice2 = (TextView) mainView.findViewById(R.id.offer_price2);
        offerDeposit = (TextView) mainView.findViewById(R.id.offer_deposit);
        offerPrevPrice = (TextView) mainView.findViewById(R.id.old_price);
        offerPerc = (TextView) mainView.findViewById(R.id.offer_perc);

        campaignBar = infoPane.findViewById(R.id.campaign_date);
        campaignDate = (TextView) infoPane.findViewById(R.id.product_date);
		
		// Log event
		root.agent.logEvent("Product Detail - Product loaded with ean - ", product.getEan());
		
        // Set name
		name.setText(checkForCharacters(product.getName()));

        // Set subname
		subname.setText(checkForCharacters(product.getSubname()));
        
        // Set Foodie-meter
        foodieMeter.setText(String.valueOf(product.getFoodieMeter()));
        // Set number of likes
        numLikes.setText(String.valueOf(product.getNumLikes()));

        if (!product.isUserItem()) {
		
        	// With a cart entry, prices come from the cart only while the entry is in the
        	// selection. A positive deposit then replaces the price with the depositless one and
        	// adds a line such as "+ deposit 0.15" and the currency, formatted with the app
        	// locale.
        	if (cart_item != null) {
                mainView.displayProductAmount(cart_item, root);
            	// Display cart price (if not packaged) or else the depositless price
        		if (cart_item.isInSelection()) {
        			if (!cart_item.isPackaged()) {
        				productPrice.setText(cart_item.getDisplayableTotalPrice());
        			} else {
        				productPrice.setText(product.getDisplayableDepositlessPrice());
        			}

        			if (cart_item.getDeposit() > 0) {
                        productPrice.setText(cart_item.getDisplayableDepositlessPrice());
                        productDeposit.setVisibility(View.VISIBLE);

                        String deposit = getString(R.string.deposit);
                        float depositPrice = cart_item.getDeposit();
                        String depPriceStr = String.format(locale, "%.2f", depositPrice) + " " + AppConfig.getInstance().getCurrency();

                        productDeposit.setText("+ " + deposit + " " + depPriceStr);
                    }
                    
                    productQuantity.setText(cart_item.getDisplayableQuantity());
                    productCompUnit.setText(cart_item.getDisplayableComponentPrice());
        		}
        	} else {
        		// Without a cart entry, a non-packaged product shows its component price and a
        		// packaged one its depositless price, and a positive deposit overrides this as in
        		// the cart branch.
        		if (!product.isPackaged()) {
        			productPrice.setText(product.getDisplayableComponentPrice());
        		} else {
        			productPrice.setText(product.getDisplayableDepositlessPrice());
        		}

        		if (product.getDeposit() > 0) {
                    productPrice.setText(product.getDisplayableDepositlessPrice());
                    productDeposit.setVisibility(View.VISIBLE);
                    
                    String deposit = getString(R.string.deposit);
                    String depPriceStr = String.format(locale, "%.2f", product.getDeposit()) + " " + AppConfig.getInstance().getCurrency();
                    
                    productDeposit.setText("+ " + deposit + " " + depPriceStr);
                }
                
                productQuantity.setText(product.getDisplayableQuantity());
                productCompUnit.setText(product.getDisplayableComponentPrice());
                mainView.displayProductAmount(product, root);
        	}
            
            // Alcohol warning
	        if (product.getContainsAlcohol()) {
		    	// Show age warning
                showAlcoholWarning();
	        }
	        
            // Product's discounted price (if product is OFFERED)
            if (product.isOffered() && (!product.getContainsAlcohol() || root.fiBuild == true ||
                    !root.getCurrentUser().getSelectedStore().getCountry().toLowerCase().contentEquals("et") &&
                            !root.getCurrentUser().getSelectedStore().getCountry().toLowerCase().contentEquals("estonian"))
                    ) {

                View bg = infoPane.findViewById(R.id.product_price_bg);

            	bg.setBackgroundResource(R.color.highlight); // highlight background for offer
            	productPrice.setTextColor(0xFF000000);
        		productPriceOriginal.setVisibility(View.VISIBLE);
                productPriceOriginal.setPaintFlags(productPriceOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                
        		// Price breakdown
                originalPrice = "";
                if (cart_item != null) {
                    originalPrice = !cart_item.isPackaged() ? cart_item.getDisplayableTotalPriceWithoutDiscount() : cart_item.getDisplayablePriceWithoutDiscount();
                } else {
                	originalPrice = product.isPackaged() ? product.getDisplayablePriceWithoutDiscount() : product.getDisplayableComponentPriceOriginal();
                }
                
                // A positive product deposit replaces the strike-through price with the
                // undiscounted price without deposit, whichever branch chose it above.
                if (product.getDeposit() > 0) {
                	originalPrice = product.getDisplayablePriceWithoutDiscountWithoutDeposit();
                }
                
                productPriceOriginal.setText(originalPrice);

                showCampaignView();
	        }

            // Runs after the offer block, so with root.fiBuild the item price and hidden original
            // price and deposit win over everything set above.
            if (root.fiBuild) {
                // Hides original price and deposit, shows item price
                productPriceOriginal.setVisibility(View.GONE);
                productPrice.setText(product.getDisplayableItemPrice());
                productDeposit.setVisibility(View.GONE);
            }

            // Products outside the selection have their price, quantity and unit price cleared,
            // which overrides every price set above.
            if (!product.isInSelection()) {
            	productPrice.setText("");
                productQuantity.setText("");
                productCompUnit.setText("");
            }
            
            // A null comp unit, the literal text "null" or an empty string clears the unit price
            // line.
            if (product.getComp_unit() == null || product.getComp_unit().contentEquals("null") || product.getComp_unit().length() == 0) {
            	productCompUnit.setText("");
            }
            
            // Segm campaign views
            if (product.isOnSegmCampaign()) {
            	showSegmCampaign();
            }
        }

        // Runs for user items too, after the branch above.
        loadProjectSpecificInfo();
	}

    /**
     * Inherit this method to add custom product item variables
     */
    protected void loadProjectSpecificInfo() {}
	
	/**
	 * To be overriden, view with the product date and (segmented) campaign information
	 */
	protected void showSegmCampaign() {}
	
	/**
	 * To be overriden, warning for alcohol product
	 */
	protected void showAlcoholWarning() {}

	/**
	 * To be overriden, view with campaign information
	 */
	protected void showCampaignView() {}

    /**
     * Called from onCreateOptionsMenu, renderView and the cart callback. It does its work only
     * when both the product and the menu items exist, so whichever of them arrives last sets the
     * icons.
     */
    protected void renderTopBar() {
    	if (product != null && productFavoriteIcon != null && productToggleIcon != null) {
	        // Favourite highlight
	        if (product.isFavourite()) {
	            productFavoriteIcon.setIcon(R.drawable.ic_favorite_on);
	        }

            productToggleIcon.setIcon(cart_item != null ? R.drawable.ic_cart_on : R.drawable.ic_cart);
    	}
    }

    /**
     * Initial render for the view, hiding loading progress icon
     */
    @SuppressLint("DefaultLocale")
    public void renderView() {
		if (product != null) {
			
			// INVISIBLE, so the loader keeps its layout space.
			mainView.findViewById(R.id.progressloader).setVisibility(View.INVISIBLE);

            View add_to_cart = mainView.findViewById(R.id.add_to_cart);

            if (cart_item != null) {
                TextView t = (TextView)add_to_cart;
                t.setText(R.string.change_quantity);
            }

            add_to_cart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAmountSelector();
                }
            });

            renderTopBar();
            
            // User items are created locally, so the options menu is rebuilt for them here
            if (product.isUserItem()) {
            	root.invalidateOptionsMenu();
            }

            // The header is filled before the tabs are built. The image URL asks for the
            // IMAGE_WIDTH by IMAGE_HEIGHT size, for example "320x320".
            displayProductInfo();

            // Load product image
            String size = String.format("%dx%d", IMAGE_WIDTH, IMAGE_HEIGHT);
            mainView.setBackgroundImage(product.getImageUrl(size), IMAGE_WIDTH, IMAGE_HEIGHT, R.drawable.entry_no_image);

            generateTabsContent();

            // Runs after the tabs exist so the scroller takes in the full card content.
            mainView.setupScroller();
		}
    }

    @Override
    public void onQueryStart(boolean start) {
    }

    @Override
    public void onQueryComplete(boolean success, ProductItem product_list, int status) {
    	if (success) {
            product = product_list;

            // Log product tag
            root.agent.logTagProduct(product_list);

            if (cart != null && cart.isLoaded()) {
                cart_item = cart.findCartItem(product);
            }

            if (user.getFavoriteProducts() != null) {
                product.setFavourite(user.hasFavoriteProduct(product_list));
            }

            if (product.hasVariant()) {
                try {
                	
                    Bundle params = new Bundle();

                    params.putString("ean", product.getEan());

                    ProductVariantTask t = new ProductVariantTask(root, params, product, new ProductVariantTask.VariantListener() {
						@Override
						public void onQueryStart(boolean start) {}

						@Override
						public void onQueryComplete(boolean success, ProductItem product_variant) {
							// Renders whether or not the variant query succeeded.
							renderView();
						}});

                    t.execute();
                } catch (Exception e) {
                    Log.e("product", Log.getStackTraceString(e));

                    showError(mainView);
                }
            } else {
            	renderView();
            }
        } else {
            if (status == 404) {
                showProductNotFoundError(mainView);
            } else {
                showError(mainView);
            }
        }
    }

    /**
     * Overridable so subclasses can supply their own adapter. The context string from
     * getFlurryContext is passed to the adapter.
     */
    protected ProductsAdapter getProductsAdapter(List<ProductItem> products) {
        return new ProductsAdapter<>(root, R.layout.product_list_item, products, getFlurryContext());
    }

    protected String getFlurryContext() {
        return "(ProductDetailFragment)";
    }

    @Override
    public void onDestroy() {
        // Stops the pending detail request, then releases the card view and the image loader
        // before the base class tears down.
        if (task != null) {
            task.cancel(false);
        }

        mainView.clean();

        clean();

        super.onDestroy();
    }
    
    @Override
    public void clean() {
    	if (imageLoader != null) imageLoader.clean();
    }

    protected ProductDetailFragment getProductDetailFragment() {
        // AppConfig may supply a configured subclass under this key. Otherwise the base class is
        // used, and the cast needs any configured fragment to extend ProductDetailFragment.
        Fragment f = AppConfig.getClassFragment("product.ProductDetailFragment");

        if (f == null) {
            f = new ProductDetailFragment();
        }

        return (ProductDetailFragment) f;
    }
}
