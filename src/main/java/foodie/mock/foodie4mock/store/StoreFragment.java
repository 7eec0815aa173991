/*
 * Shows one store's detail card: the guid from the fragment arguments drives an asynchronous store
 * request, and its result, passed to onQueryComplete, fills the header, the call and navigate
 * buttons, and three tabs (info, ratings, offers). The loaded StoreItem is kept in a field that
 * nearly every later method reads, so those methods only work after a successful load. The options
 * menu lets the user favorite, select or share the store; these actions call API tasks whose
 * listeners update menu icons, show toasts and update the current user. Several protected methods
 * are empty hooks that this class calls at fixed points.
 */
package foodie.mock.foodie4mock.store;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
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
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.ActionApiTask;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.FileCache;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.InitDataLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.categories.ProductListListener;
import foodie.mock.foodie4mock.categories.ProductListTask;
import foodie.mock.foodie4mock.categories.ProductsAdapter;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.product.NewProductDetailFragment;
import foodie.mock.foodie4mock.product.ProductDetailFragment;
import foodie.mock.foodie4mock.views.AppMenu;
import foodie.mock.foodie4mock.views.DynamicLinearLayout;
import foodie.mock.foodie4mock.views.FoodieCardView;
import foodie.util.CacheUtil;
import foodie.util.FoodieAnim;

import java.util.List;

public class StoreFragment extends BaseFoodieFragment implements
		StoreListener, ImageLoader.ImageLoaderListener {
	
	/**
	 * Null until onQueryComplete succeeds; the tab builders, button handlers and menu actions all
	 * read it.
	 */
	protected StoreItem store;

	/**
	 * Taken from the card view when the tabs are built; null before then.
	 */
	protected TabHost tabHost;

	/**
	 * Index of the tab shown at the last tab change; it starts at 0 and decides which way the
	 * slide animation runs.
	 */
	protected int currentTab;

	/**
	 * View of the tab being left; it receives the outgoing animation and is hidden on the next
	 * change.
	 */
	protected View previousView;
	
	/**
	 * Menu items found in onCreateOptionsMenu; null until the menu exists, which is why the
	 * icon-setting code checks them.
	 */
	protected MenuItem storeFavoriteIcon;
	protected MenuItem storeSelectIcon;
	/**
	 * Store info pane inflated into the card's info area; the name, address, call and navigate
	 * views are looked up here.
	 */
	protected View infoPane;
	protected MasterFragmentActivity root;
	protected Bundle BundleSavedInstanceState;
	/**
	 * Kept so onDestroy can cancel the store request.
	 */
	protected StoreTask task;
	/**
	 * Created anew on each call to generateInfoContent for service icons, and released in clean.
	 */
	protected ImageLoader servicesImgLoader;
	protected List<String> infoGroupList;
	/**
	 * Progress view on the card, shown while a store-select request runs; it may be null if the
	 * layout lacks it.
	 */
	protected View action_progress;
	
	/**
	 * Inflated once on the first onCreateView and returned on later calls, so re-creating the view
	 * neither re-inflates nor re-fetches the store.
	 */
	protected FoodieCardView mainView = null;
	protected User thisUser = null;
	protected ProductsAdapter adapter = null;
	
	/**
	 * Shared by the card and the offers adapter, so clean releases both through this one loader.
	 */
	protected ImageLoader imageLoader = null;
	/**
	 * Set when a select request starts and read in its completion callback to measure how long it
	 * took.
	 */
	long startTime;
	
	/**
	 * Size used for the placeholder drawable and the store image URL, which becomes "256x192".
	 */
	public static final int IMAGE_WIDTH = 256;
	public static final int IMAGE_HEIGHT = 192;
	/**
	 * Tab ids passed to newTabSpec.
	 */
	public static final String RATING_TAG = "rating";
	public static final String INFO_TAG = "info";
	public static final String ADS_TAG = "ads";
	public static final String FEEDBACK_TAG = "feedback";
	public static final int SERVICE_ICON_WIDTH = 128;
	public static final int SERVICE_ICON_HEIGHT = 64;
	/**
	 * Sent as the "limit" parameter of the offers request.
	 */
	public static final int STORE_OFFERS_LIMIT = 6;

	/**
	 * Sets root before super.onCreate because initImageLoader reads the activity's resources and
	 * memory cache.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		root = (MasterFragmentActivity) getActivity();
		thisUser = root.getCurrentUser();
		BundleSavedInstanceState = savedInstanceState;
		initImageLoader();
		useActionBar(false);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/**
	 * Placeholder is a light gray shape of the image size, shown while an image loads; missing
	 * images fall back to a fixed drawable.
	 */
	protected void initImageLoader() {
		ShapeDrawable loader = new ShapeDrawable();
		loader.setIntrinsicHeight(IMAGE_HEIGHT);
		loader.setIntrinsicWidth(IMAGE_WIDTH);
		loader.getPaint().setColor(
				root.getResources().getColor(R.color.light_gray));

		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
		imageLoader.setLoaderDrawable(loader);
		imageLoader.setAnimationResource(R.anim.fadein);
		imageLoader.setNoImageResource(R.drawable.entry_no_image);
	}
	
	protected int getLayoutResource() {
		return R.layout.card_view;
	}
	
	/**
	 * Only the first call builds the view and starts the request; setting the title to blank
	 * spaces keeps the action bar title empty.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle saved) {

		if (mainView == null) {
			
			String guid = getArguments().getString("guid");		    
		    initializeMainView(inflater, group);
		    setAddToCartButton();
		    executeStoreTask(guid);
			
		} 

		root.getActionBar().setTitle("     ");
		root.hideSoftInput(true);		

		return mainView;
	}	
	
	public void initializeMainView(LayoutInflater inflater, ViewGroup group) {
		mainView = (FoodieCardView) inflater.inflate(getLayoutResource(), group, false);
		
		mainView.setupImageLoader(IMAGE_WIDTH, IMAGE_HEIGHT, IMAGE_HEIGHT);
		infoPane = inflater.inflate(R.layout.store_info_pane, mainView.getInfoPane(), true);
	    action_progress = mainView.findViewById(R.id.action_progress_loader);
	}
	
	/**
	 * The response is cached for one hour in the "stores" namespace under a key built from the
	 * endpoint, the guid and the tenant id (0 when the preference is absent). If the task cannot
	 * be created or started, the card shows the error text, so mainView must already exist.
	 */
	protected void executeStoreTask(String guid) {
		
		CacheInfo cache_info = new CacheInfo();
		Bundle params = new Bundle();
		String func = "/api/store";
		
		params.putString("guid", guid);		    
		
		cache_info.namespace = "stores";
		cache_info.cachedHours = 1;
		cache_info.cacheKey = CacheUtil.generateCacheKey(func, params, null, root.getAppPreferences().getInt("tenant_id", 0));
		
		try {
			task = new StoreTask(root, func, params, this);		
			task.setCacheInfo(cache_info);
		    task.execute();
		} catch (Exception e) {
			showError(mainView);
		}
	}
	
	/**
	 * Empty here; onCreateView calls it after the main view is inflated, so a subclass can add a
	 * cart button there.
	 */
	protected void setAddToCartButton() {		
		
	}
	
	@Override
	public void onQueryStart(boolean upload) {
		
	}
	
	/**
	 * Inflates the info layout into the tab content container, so the view with id store_info
	 * exists when generateTab1 later calls setContent on it.
	 */
	@SuppressLint("DefaultLocale")
	public void generateInfoContent() {
		
		LayoutInflater inflater = root.getLayoutInflater();
		View layout = inflater.inflate(R.layout.store_info, tabHost.getTabContentView(), true);
		
		LinearLayout vOpeningTime = (LinearLayout) layout.findViewById(R.id.opening_times);

		// Opening times
		for (int i = 0; i < 3; i++) {
			try {
				CharSequence title = null;
				switch (i) {
				case 0:
					title = root.getText(R.string.time_today);
					break;
				case 1:
					title = root.getText(R.string.time_tomorrow);
					break;
				case 2:
					title = root.getText(R.string.time_day_after_tomorrow);
					break;
				}
				
				if (title != null) {
					View v = inflater.inflate(R.layout.opening_time_row, null,
							false);
					((TextView) v.findViewById(R.id.title)).setText(title);
					((TextView) v.findViewById(R.id.opening_time)).setText(store
							.getDisplayableOpeningTime(i, root));
					vOpeningTime.addView(v);
				}
			} catch (Exception e) {

			}
		}
		
		// Each service row gets a 128x64 icon, its URL built with the size string "128x64".
		DynamicLinearLayout servicesView = (DynamicLinearLayout) layout.findViewById(R.id.store_services);
		
		ShapeDrawable loader = new ShapeDrawable();
		loader.setIntrinsicWidth(128);
		loader.setIntrinsicHeight(64);
		loader.getPaint().setColor(
				root.getResources().getColor(R.color.light_gray));
							
		servicesImgLoader = new ImageLoader(root, this, root.getImageMemoryCache());
		servicesImgLoader.setLoaderDrawable(loader);
		servicesImgLoader.setAnimationResource(R.anim.fadein);
		
		String size = String.format("%dx%d", SERVICE_ICON_WIDTH, SERVICE_ICON_HEIGHT);
		
		for (StoreItem.Service service : store.getServices()) {
			
			View serviceView = inflater.inflate(R.layout.store_service, null,
					false);
			ImageView icon = (ImageView)serviceView.findViewById(R.id.service_icon);
			TextView text = (TextView)serviceView.findViewById(R.id.service_text);
			
			servicesImgLoader.DisplayImage(service.getIconURL(size), root, icon, SERVICE_ICON_WIDTH, SERVICE_ICON_HEIGHT);
			
			// A result of 0 or below means no localized label exists, so the text view keeps its
			// layout text.
			if (service.getLocalizedResource(root) > 0) {
				text.setText(service.getLocalizedResource(root));
			}
			
			servicesView.addView(serviceView);
		}
		
		// With no services the whole services block is hidden, not just its empty list.
		if (store.getServices().size() < 1) {
			LinearLayout parentView = (LinearLayout)layout.findViewById(R.id.store_services_container);
			parentView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Inflates the ratings layout into the tab content container so the store_ratings view can be
	 * found by generateTab2.
	 */
	public void setRatingBarContent() {
		
		LayoutInflater inflater = root.getLayoutInflater();
		View layout = inflater.inflate(R.layout.store_ratings, tabHost.getTabContentView(), true);
		layout.findViewById(R.id.blockDivider).setVisibility(View.GONE);

		LinearLayout ratingList = (LinearLayout) layout.findViewById(R.id.store_ratings_block);
		int ratingBarResourceId = R.layout.store_rating_bar;
		generateRatingContent(ratingList, ratingBarResourceId);
		
	}

	/**
	 * Ratings come as 0 to 100 and stars as 0 to 5, so each value is divided by 20: a rating of 70
	 * shows 3.5 stars. Tapping a row opens the rating dialog for that rating with a freshly
	 * inflated popup view.
	 */
	public void generateRatingContent(ViewGroup list, int ratingBarResourceId) {
		LinearLayout ratingList = (LinearLayout) list;
		
		for (final StoreItem.Rating rating : store.getRatings()) {
			View v = root.getLayoutInflater().inflate(ratingBarResourceId, null,
					false);
			RatingBar bar = (RatingBar) v.findViewById(R.id.rating_bar);
			bar.setRating(rating.rating / 20.0f);
			if (rating.getLocalizedResource(root) > 0) {
				((TextView) v.findViewById(R.id.rating_title))
						.setText(rating.getLocalizedResource(root));
			}
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					displayRatingPopup(rating, setStorePopupView());
				}

			});
			ratingList.addView(v);
		}
	}
	
	/**
	 * Only acts if the user has the store as a favorite. The icon, toast and user's favorites
	 * change as soon as the request starts, before the server answers; onComplete only adds an
	 * error toast when the request fails.
	 */
	public void removeFavorite() {

		Bundle params = new Bundle();
		params.putString("guid", store.getGuid());
		params.putString("event_context", "details");

		User thisUser = root.getCurrentUser();

		if (thisUser.checkStoreFavorited(store)) {
			try {
				ActionApiTask task = new ActionApiTask(root,
						"/api/store/remove_favourite", params,
						new ActionApiListener() {
							@Override
							public void onQueryStart(boolean status) {
								Toast.makeText(root, root.getText(R.string.removed_from_favorites), Toast.LENGTH_LONG).show();
								updateFavoriteView(false);
								thisUser.removeFavoriteStore(store);
							}

							@Override
							public void onComplete(boolean status) {
								if (!status) {
									Toast.makeText(
											root,
											root.getText(R.string.error_perform_action),
											Toast.LENGTH_LONG).show();
								}
							}
						});

				task.execute();
			} catch (Exception e) {
				Toast.makeText(
						root,
						root.getText(R.string.error_perform_action),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Switches the menu icon only, so it needs onCreateOptionsMenu to have run first.
	 */
	public void updateFavoriteView(Boolean favOn) {
		if (favOn) {
			storeFavoriteIcon.setIcon(R.drawable.ic_favorite_on);
		} else {
			storeFavoriteIcon.setIcon(R.drawable.ic_favorite);
		}

	}
	
	/**
	 * Mirror of removeFavorite: acts only when the store is not yet a favorite and updates the
	 * icon, toast and user state at request start.
	 */
	public void addFavorite() {

		Bundle params = new Bundle();
		params.putString("guid", store.getGuid());
		params.putString("event_context", "details");

		User thisUser = root.getCurrentUser();

		if (!thisUser.checkStoreFavorited(store)) {
			try {
				ActionApiTask task = new ActionApiTask(root,
						"/api/store/add_favourite", params,
						new ActionApiListener() {
							@Override
							public void onQueryStart(boolean status) {
								updateFavoriteView(true);
								Toast.makeText(root, root.getText(R.string.added_to_favorites), Toast.LENGTH_LONG).show();
								thisUser.addFavoriteStore(store);
							}			
							@Override
							public void onComplete(boolean status) {
								if (!status) {
									Toast.makeText(root,
											root.getText(R.string.error_perform_action),
											Toast.LENGTH_LONG).show();
								}
							}
						});

				task.execute();
			} catch (Exception e) {
				Toast.makeText(root,
						root.getText(R.string.error_perform_action),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void UpdateStoreSelectIcon(boolean isSelected) {
			
		if (isSelected) {			
			storeSelectIcon.setIcon(R.drawable.ic_store_select_on);
			
		} else {
			storeSelectIcon.setIcon(R.drawable.ic_store_select);
		}
	}
	
	/**
	 * Runs only when the store is not already selected. The progress view is shown on start and
	 * hidden on completion; on success the elapsed time since startTime is logged, the hook runs,
	 * the icon turns on, the user's selected store is set and the "autocomplete" and "recipes"
	 * file caches are cleared. On failure the icon is turned off again.
	 */
	public void selectStore() {

		User thisUser = root.getCurrentUser();
		startTime = System.currentTimeMillis(); 

		if (!thisUser.checkStoreSelected(store)) {
			try {
				ActionApiTask task = new StoreSelectTask(root, store.getGuid(),
						new ActionApiListener() {
							@Override
							public void onQueryStart(boolean status) {
								if (action_progress != null) {
									action_progress.setVisibility(View.VISIBLE);
								}
							}

							@Override
							public void onComplete(boolean status) {

								if (action_progress != null) {
									action_progress.setVisibility(View.INVISIBLE);
								}

								if (status) {
									long resultTime = System.currentTimeMillis() - startTime;
									root.agent.logTime("LoadTime", resultTime);
									root.agent.logEvent("Timing - Store loading time in milliseconds: ", String.valueOf(resultTime));
									
									selectStoreCustomAction();
									UpdateStoreSelectIcon(true);
									Toast.makeText(root, root.getText(R.string.store_selected), Toast.LENGTH_LONG).show();
									root.getCurrentUser().setSelectedStore(store, root);
									try {
										// A failure to clear these caches is only printed, so the
										// selection still counts as done.
										FileCache autocompleteCache = new FileCache(root, "autocomplete");
										autocompleteCache.clear();
										FileCache recipesCache = new FileCache(root, "recipes");
										recipesCache.clear();	
									} catch(Exception e) {
										e.printStackTrace();
									}
																		
									// Re-applies the tab styling after the selection.
									setTabCustomStyle();

								} else {
									Toast.makeText(
											root,
											root.getText(R.string.error_perform_action),
											Toast.LENGTH_LONG).show();
									UpdateStoreSelectIcon(false);
								}

							}
						});

				// The select task is told to write its result to the loader's store cache file and
				// namespace before it runs.
				task.setCacheFile(InitDataLoader.STORE_CACHE_FILE, InitDataLoader.CACHE_NAMESPACE);
				task.execute();

			} catch (Exception e) {
				Toast.makeText(root,
						root.getText(R.string.error_perform_action),
						Toast.LENGTH_LONG).show();
				Log.e("store",Log.getStackTraceString(e));

			}
		}
	}

	/**
	 * Empty here; called on a successful store selection before the icon and user are updated.
	 */
	protected void selectStoreCustomAction() {
		
	}
	
	/**
	 * The given layout must contain progressloaderbar and loadertext; it is used for both the
	 * whole card and the offers tab.
	 */
	public void showError(View layout) {
		Resources resources = root.getResources();
		layout.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);
		TextView tv = (TextView) layout.findViewById(R.id.loadertext);
		tv.setText(resources
				.getText(R.string.error_perform_action));
		tv.setTextColor(resources.getColor(R.color.errortext));
	}
	
	/**
	 * Inflates the offers layout into the tab content container, then requests up to
	 * STORE_OFFERS_LIMIT product and recipe entries for this store in its language. On success
	 * each product row is built by the adapter and added to a plain LinearLayout, not a list view;
	 * with zero products a "no product" text is added instead.
	 */
	public void generateOffersContent() {

		LayoutInflater inflater = root.getLayoutInflater();
		final View layout = inflater.inflate(R.layout.store_offers, tabHost.getTabContentView(), true);

		TextView vLoaderText = (TextView) layout.findViewById(R.id.loadertext);
		vLoaderText.setText(R.string.loading_products);

		ProductListListener listener = new ProductListListener() {

			@Override
			public void onQueryStart(boolean upload) {

			}

			@Override
			public void onQueryComplete(boolean status,
					List<ProductItem> products, int page, int more_products) {

				if (status == true) {

					layout.findViewById(R.id.progressloader).setVisibility(
							View.GONE);
					layout.findViewById(R.id.progressloader).startAnimation(
							root.getFadeOut());
					LinearLayout offers = (LinearLayout) layout
							.findViewById(R.id.store_offers_list);
					adapter = new ProductsAdapter<ProductItem>(root,
							R.layout.product_list_item, products, "(store)");
					adapter.setImageLoader(imageLoader);

					int len = products.size();
					for (int pos = 0; pos < len; pos++) {
						// Rows come from getView with no recycled view and no parent, so every
						// product gets its own new view.
						View itemView = adapter.getView(pos, null, null);

						// Read per row so each click handler opens the product of its own row.
						String ean = products.get(pos).getEan();

						itemView.setClickable(true);
						itemView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// A fragment configured in AppConfig replaces
								// ProductDetailFragment, and when the expandable-menu function is
								// on, NewProductDetailFragment replaces either one. The
								// popFragment hook runs before the new fragment is pushed.
								Bundle args = new Bundle();
								Fragment f = AppConfig
										.getClassFragment("product.ProductDetailFragment");
								if (f == null) {
									f = new ProductDetailFragment();
								}
								
								if (AppConfig.getInstance().isFunctionEnabled(AppConfig.EXPANDABLE_MENU)) {
									f = new NewProductDetailFragment();
								}
								
								args.putString("ean", ean);
								f.setArguments(args);
								popFragment();								
								root.agent.logEvent("Store detail - Product Detail");
								root.pushFragment(f, "productdetail");
							}

						});

						offers.addView(itemView);
					}
					
					if (products.size() == 0) {
						TextView tv = new TextView(root);
						tv.setText(R.string.no_product);
						offers.addView(tv);
					}

				} else {
					showError(layout);
				}
			}
		};

		Bundle params = new Bundle();
		String function = "/api/entry/ads";
		CacheInfo cacheInfo = new CacheInfo();

		params.putString("language", store.getLanguage());
		params.putString("limit", String.valueOf(STORE_OFFERS_LIMIT));
		params.putString("store_guid", store.getGuid());

		params.putString("entry_type", "PT,KT");
		
		cacheInfo.namespace = "entries";
		cacheInfo.cachedHours = 24;
		cacheInfo.cacheKey = CacheUtil.generateCacheKey(function, params,
				store.getGuid(), root.getAppPreferences().getInt("tenant_id", 0 ));

		try {
			ProductListTask task = new ProductListTask(root, function, params,
					listener);
			task.execute();
		} catch (Exception e) {
			showError(layout);
		}
	}
	
	/**
	 * Empty here; called just before a product detail fragment is pushed.
	 */
	protected void popFragment() {
	}
	
	/**
	 * rating is on the 0 to 100 scale the store uses, as built by the rating dialog.
	 */
	public void postStoreRating(String category, int rating) {
		Bundle params = new Bundle();
		params.putString("guid", store.getGuid());
		params.putString("category", category);
		params.putInt("rating", rating);

		try {
			ActionApiTask task = new ActionApiTask(root,
					"/api/store/add_rating", params,
					new ActionApiListener() {
						@Override
						public void onQueryStart(boolean status) {

						}

						@Override
						public void onComplete(boolean status) {
							if (status) {
								Toast.makeText(root,
										R.string.rating_saved,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(root,
										R.string.error_perform_action,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			task.execute();
		} catch (Exception e) {
			Toast.makeText(root, R.string.error_perform_action,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Inflated without a parent so it can become the dialog's content view.
	 */
	public View setStorePopupView() {

		LayoutInflater inflater = root.getLayoutInflater();
		View ratingPopupView = inflater.inflate(R.layout.store_rating_popup,
				null);
		return ratingPopupView;
	}
	
	/**
	 * The description shown tracks the bar as it changes; values under one star count as one star,
	 * so the lowest description and posted value match 1 star. Sending converts stars back to 0 to
	 * 100: 3.5 stars posts round(70.0) = 70, and 0 stars posts 20. Cancel only closes the dialog.
	 */
	public void displayRatingPopup(final StoreItem.Rating rating,
			View ratingPopupView) {

		AlertDialog.Builder builder = new AlertDialog.Builder(root);
		root.getLayoutInflater();
		View popupView = ratingPopupView;

		final TextView ratingDesc = (TextView) popupView
				.findViewById(R.id.rating_desc);
		if (rating.getLocalizedResource(root) > 0) {
			((TextView) popupView.findViewById(R.id.rating_title))
					.setText(rating.getLocalizedResource(root));
		}
		final RatingBar bar = ((RatingBar) popupView.findViewById(R.id.rating_bar));
		
		bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float value,
					boolean fromUser) {
				if (value < 1.0f)
					value = 1.0f;

				ratingDesc.setText(rating.getRatingDesc(Math.round(value), root));
			}
		});
		// Starts the bar at the store's current rating, e.g. 60 shows 3 stars, with the matching
		// description.
		bar.setRating(rating.rating / 20.0f);
		ratingDesc.setText(rating.getRatingDesc(Math.round(rating.rating / 20.0f), root));

		builder.setView(popupView);

		builder.setPositiveButton(R.string.send_rating,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						root.agent.logEvent("Rated store");
						float value = bar.getRating();
						if (value < 1.0f) {
							value = 1.0f;
						}

						postStoreRating(rating.category,
								Math.round(20.0f * value));

					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.create().show();
	}
	
	/**
	 * Content must be inflated before setContent, because setContent with a view id looks that
	 * view up in the tab content container.
	 */
	public void generateTab1(TabHost tabHost) {

		TabHost.TabSpec tab1 = tabHost.newTabSpec(INFO_TAG);
		tab1.setIndicator(root.getString(R.string.info));
		generateInfoContent();
		tab1.setContent(R.id.store_info);
		tabHost.addTab(tab1);
	}

	public void generateTab2(TabHost tabHost) {

		TabHost.TabSpec tab2 = tabHost.newTabSpec(RATING_TAG);
		tab2.setIndicator(root.getString(R.string.rating));
		setRatingBarContent();
		tab2.setContent(R.id.store_ratings);
		tabHost.addTab(tab2);
	}

	public void generateTab3(TabHost tabHost) {

		TabHost.TabSpec tab3 = tabHost.newTabSpec(ADS_TAG);
		tab3.setIndicator(root.getString(R.string.store_offers));
		generateOffersContent();
		tab3.setContent(R.id.store_offers);
		tabHost.addTab(tab3);
	}
	
	/**
	 * Every tab title is set to white 11sp text. When the theme-color function is on, each tab
	 * uses the white indicator and the tab strip takes the primary color from AppConfig, or else
	 * the "primary_color" preference; a color of 0 leaves the strip background unchanged.
	 */
	public void setTabCustomStyle() {
		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			View v = tabWidget.getChildAt(i);			
			TextView tv = (TextView) v.findViewById(android.R.id.title);
			tv.setTextColor(root.getResources().getColor(R.color.white));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			
			if(AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR)) {
				v.setBackgroundResource(R.drawable.foodie_tab_indicator_white);
				View tabTitle = mainView.findViewById(android.R.id.tabs);
				int color = AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, 0, root);
				
			    if(color == 0 && root.getAppPreferences().contains("primary_color")) {
			    	 color = Color.parseColor(root.getAppPreferences().getString("primary_color", "0"));
			    }
			    
				if(color != 0)
					tabTitle.setBackgroundDrawable(new ColorDrawable(color));
			} else {
				v.setBackgroundResource(R.drawable.foodie_tab_indicator);
			}
			v.invalidate();
		}

	}

	/**
	 * Tabs are added in order info, ratings, offers, so their indexes are 0, 1 and 2, and the
	 * slide direction depends on that order.
	 */
	public void generateTabsContent() {

		tabHost = mainView.getTabHost();

		// Info
		generateTab1(tabHost);

		// Rating
		generateTab2(tabHost);

		// Offers
		generateTab3(tabHost);
		
		setTabCustomStyle();
		
		previousView = tabHost.getCurrentView();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {

				View currentView = tabHost.getCurrentView();
				// Moving to a higher index slides views left, else right: going from tab 0 to tab
				// 2, the old view leaves to the left and the new one comes in from the right.
				if (tabHost.getCurrentTab() > currentTab) {
					previousView
							.setAnimation(FoodieAnim.outToLeftAnimation());
					currentView.setAnimation(FoodieAnim
							.inFromRightAnimation());
				} else {
					previousView.setAnimation(FoodieAnim
							.outToRightAnimation());
					currentView.setAnimation(FoodieAnim
							.inFromLeftAnimation());
				}

				previousView.setVisibility(View.INVISIBLE);

				previousView = currentView;
				currentTab = tabHost.getCurrentTab();
			}
		});

	}
	
	/**
	 * Only turns icons on; it runs after the store loads, and either item stays null if the menu
	 * was not created yet.
	 */
	protected void SetFavoriteAndStoreSelecIcons() {
		
		if(storeFavoriteIcon != null && thisUser != null && thisUser.checkStoreFavorited(store)) {
			storeFavoriteIcon.setIcon(R.drawable.ic_favorite_on);
		}
		if(storeSelectIcon != null && thisUser != null && thisUser.checkStoreSelected(store)) {			
			storeSelectIcon.setIcon(R.drawable.ic_store_select_on);
		}
		
	}
	
	/**
	 * Opens the dialer with the store's phone number pre-filled; the number is read when this
	 * runs, so setupBasicInfo must run first to trim it.
	 */
	public void setupCallButton() {
		
		ImageView callBtn = (ImageView) infoPane.findViewById(R.id.call_btn);
		callBtn.setClickable(true);
		
		 final String uri = "tel:" + store.getPhone();
		 callBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {	            	
	            	root.agent.logEvent("Shop call button pressed");
	                Intent intent = new Intent(Intent.ACTION_DIAL);
	                intent.setData(Uri.parse(uri));
	                startActivity(intent);
	            }
	        });
	}
	
	/**
	 * Asks the maps app to search for the store's address, URL-encoded into a geo query at 0,0.
	 */
	public void setupNavigateButton(View view) {
		
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				root.agent.logEvent("Shop navigate button pressed");
				store.getName();
				String location = store.getAddress();
				Uri gmmIntentUri = Uri.parse("geo:0,0?q="+Uri.encode(location));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				mapIntent.setPackage("com.google.android.apps.maps");
				startActivity(mapIntent);
			}
		});
	}
	
	public void setupBasicInfo() {
		
		TextView vStoreName = (TextView) infoPane.findViewById(R.id.store_name);
		TextView vStoreAddress = (TextView) infoPane.findViewById(R.id.store_address);
		TextView vPhone = (TextView) infoPane.findViewById(R.id.phone_number);
		
		vStoreName.setText(store.getName());
		vStoreAddress.setText(store.getAddress());
		// With several comma-separated numbers only the first is kept and written back into the
		// store: "111,222" becomes "111", which the call button then dials.
		if (store.getPhone().length() != 0 && store.getPhone().contains(",")) {
			String[] numbers = store.getPhone().split(",");
			store.setPhone(numbers[0]);
		}
		vPhone.setText(root.getText(R.string.phone) + ": " + store.getPhone());

	}
	
	/**
	 * The store is stored first, because every setup step below reads the field. The progress
	 * loader fades out, then the icons, basic info, buttons, logo (only when an original-size URL
	 * exists), background image at 256x192 and tabs are set up before the scroller.
	 */
	@Override
	public void onQueryComplete(boolean status, StoreItem store) {
			
		if (status) {
			this.store = store;
			root.agent.logEvent("Store detail - Store loaded with name - " , store.getName());
			mainView.findViewById(R.id.progressloader).setVisibility(View.INVISIBLE);
			mainView.findViewById(R.id.progressloader).startAnimation(root.getFadeOut());
			SetFavoriteAndStoreSelecIcons();
			setupBasicInfo();
			setupCallButton();
			ImageView navigateBtn = (ImageView) infoPane.findViewById(R.id.navigate_btn);
			setupNavigateButton(navigateBtn);
			
			if (store.getLogoImageURL("orig") != null) {
				mainView.setSideImage(store.getLogoImageURL("orig"), 0, 0, 0);
			}
			
			String size = String.format("%dx%d", IMAGE_WIDTH, IMAGE_HEIGHT);
			mainView.setBackgroundImage(store.getStoreImageUrl(size), IMAGE_WIDTH, IMAGE_HEIGHT, R.drawable.shop_no_image);
			
			generateTabsContent();
			mainView.setupScroller();

		} else {
			showError(mainView);
		}

	}
	/**
	 * Clears items added by others before inflating the store menu and then the app menu, and
	 * keeps the favorite and select items for later icon changes.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		menu.clear();

		inflater.inflate(R.menu.store_action_menu, menu);	
		
		AppMenu app_menu = new AppMenu(root, inflater);		
		app_menu.inflate(menu);
		
		storeFavoriteIcon = menu.findItem(R.id.store_favorite);	
		storeSelectIcon = menu.findItem(R.id.store_select);	
		removeStoreSelectIcon(menu);

	}
	
	/**
	 * Empty here; called with the finished menu so a subclass can remove the select item.
	 */
	protected void removeStoreSelectIcon(Menu menu) {
	}
	
	/**
	 * Before the store loads, or without a user, no action runs and the item goes straight to the
	 * superclass. Favorite toggles on the user's current state; select runs only if the store is
	 * not selected yet; share sends the site base URL plus "store/" and the guid as plain text.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (store == null || thisUser == null) {
			return super.onOptionsItemSelected(item);
		}			
		
		int itemId = item.getItemId();
		
		if ( itemId == R.id.store_favorite) {
			if(thisUser.checkStoreFavorited(store)) {
				root.agent.logEvent("Store detail - Store removed from favorites");		
				removeFavorite();
			} else {
				root.agent.logEvent("Store detail - Store added to favorites");		
				addFavorite();
			}			
		} else if (itemId == R.id.store_select) {
			if (!thisUser.checkStoreSelected(store)) {		    
				selectStore();
				root.agent.logEvent("Store detail - Store selected");
			}				
		} else if(itemId == R.id.share) {		
			AppConfig ac = AppConfig.getInstance();
			String guid = getArguments().getString("guid");		    
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);			
			sendIntent.putExtra(Intent.EXTRA_TEXT, ac.getSiteBaseUrl() + "store/"+ guid);
			
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * cancel(false) stops the store request without interrupting a running thread, then clean
	 * releases the loaders and the card view.
	 */
	@Override
	public void onDestroy() {
		
		if (task != null) {
			task.cancel(false);
		}
		
		clean();
		super.onDestroy();
	}
	
	@Override
	public void clean() {
		if (servicesImgLoader != null) {
			servicesImgLoader.clean();
		}
		
		if (imageLoader != null) {
			imageLoader.clean();
		}
		
		if (mainView != null) {
			mainView.clean();
		}
	}
	
	/**
	 * Empty here, and the three show methods below return null; none of them is called in this
	 * class.
	 */
	public void generateStoreDescription() {

	}
	
	public View showTiming(){
		return null;
		
	}
	public View showPhoneNumbers(){
		return null;
		
	}
	public View showLocation(){
		return null;
		
	}

}
