/*
 * Builds the home screen as a vertical stack of sections whose order and kind come from
 * AppConfig's home screen item list. refreshView inflates the root layout, turns each configured
 * name into a HomeComponent carrying request parameters, and for each one appends a section to
 * parentLinearLayout and starts an asynchronous task. The tasks report back through this
 * fragment's listener methods, which fill in or hide the matching section using the view fields
 * set when that section was built. The psfi flag switches banners and collections between two
 * layouts. When the banner is a pager, a Timer advances it through bannerHandler, and the
 * lifecycle methods stop and restart that Timer.
 */
package foodie.mock.foodie4mock.home;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.blog.BlogDetailFragment;
import foodie.blog.BlogListAdapter;
import foodie.blog.BlogListFragment;
import foodie.blog.BlogListener;
import foodie.blog.BlogTask;
import foodie.config.AppConfig;
import foodie.mock.foodie4mock.EmptyImageGetter;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.ImageMemoryCache;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.categories.CategoryTask;
import foodie.mock.foodie4mock.categories.HomePersonalOfferViewAdapter;
import foodie.mock.foodie4mock.categories.OfferCategoriesFragment;
import foodie.mock.foodie4mock.categories.PersonalOffersCategory;
import foodie.mock.foodie4mock.categories.ProductListListener;
import foodie.mock.foodie4mock.categories.ProductListTask;
import foodie.mock.foodie4mock.categories.ProductSearchBaseFragment;
import foodie.mock.foodie4mock.login.LoginScreen;
import foodie.mock.foodie4mock.models.Blog;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.models.CustomEntrySetItem;
import foodie.mock.foodie4mock.models.ProductGroup;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.store.StoreListener;
import foodie.mock.foodie4mock.stores.PostCodeStoreFragment;
import foodie.util.CacheUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles and renders home screen
 * 
 */
public class HomeFragment extends ProductSearchBaseFragment implements
		ImageLoader.ImageLoaderListener, ImageLoader.ImageSizeListener, StoreListener,
		ProductListListener, BannerTask.BannerListener, CustomEntrySetTask.CustomEntrySetListener,
		CustomEntrySetProductsTask.CustomSetProductsListener,BlogListener, CampaignsAndOffersListener {

	/**
	 * Owning activity, cast in onCreate; used for resources, inflating sections, navigation
	 * through pushFragment, preferences and the analytics agent.
	 */
	protected MasterFragmentActivity root;
	/**
	 * imageLoader shares the activity's image memory cache; imageLoaderWithListener has its own
	 * cache and reports downloaded image sizes to imageDownloaded, which the banner uses to size
	 * its pager.
	 */
	protected ImageLoader imageLoader = null,imageLoaderWithListener = null;
	protected LayoutInflater inflater;
	protected TextView welcomeBodyText, welcomeHeaderText,loginPhrase,loginText;
	/**
	 * Section views are assigned only by the initialize and generate method for their component,
	 * so each callback that reads them needs that section to have been built first in the current
	 * refreshView pass.
	 */
	protected View loginview, heroCardView, CategoriesFramelayout, CategoriesLinearlayout, CategoriesGrid,
			collectionsBlock, collectionsLoader,bannerLoggedInFramelayout, bannerLoggedInLinearlayout, BannerFramelayout, BannerLinearlayout,
			offersFramelayout1, offersFramelayout2, loginFramelayout, offersLinearlayout1,offersProgressBar1,
			offersProgressBar2, offersLinearlayout2, collectionsFramelayout, CollectionsItemFrameLayout, heroTeaserFramelayout,
			loader, mainview,loginarea,blogView,blogsLoader,blogFramelayout;
	protected ImageView loginCard,heroCardImage,bannerLoggedInImageView,blogImage;
	protected CampaignsAndOffersTask task;
	protected ViewPager offersViewPager1, bannerLoggedInViewPager, offersViewPager2,customEntrySetPager;
	ViewPager collectionEntriesPager;
	/**
	 * logged is recomputed in each refreshView from whether the current user is anonymous; it
	 * hides the login card and decides whether personal deals are requested.
	 */
	protected boolean welcomeDialog = false, logged = false;
	/**
	 * True for the pager banner and false for the stacked banner; onResume restarts the rotation
	 * timer only when it is true.
	 */
	protected boolean hasBannerTimerTask;
	/**
	 * timer and ut drive banner rotation; both are cancelled and replaced rather than reused,
	 * because a cancelled Timer or an already scheduled TimerTask cannot be scheduled again.
	 */
	protected Timer timer; 
	protected UpdateBannerTimerTask ut;
	protected AlertDialog.Builder builder;
	protected ProductListTask offerProdListTask;
	protected ViewGroup parentLinearLayout, CollectionsItemLayout,
			HelpRoot,CollectionsRoot,CollectionsLinearLayout;
	ViewGroup bannerLayout, offersLayout1,
			offersLayout2, loginCardLayout, collectionsLayout,heroCardLayout,CategoriesLayout,BannerLayout,
			blogLayout;
	protected TextView offersTextViewSet1,seeAll1, offersTextViewSet2,seeAll2,blogSeeAll, blogDate,blogDesc,blogTitle;
	/**
	 * Components built from the configured names, in the order their sections are appended.
	 */
	protected List<HomeComponent> compList;
	/**
	 * Sent as the language parameter of the collection entries request.
	 */
	protected String country;
	protected CustomSetsAdapter customSetsAdapter;
	protected BlogTask blogListTask;
	protected BlogListAdapter blogAdapter;
	/**
	 * Sets from the first collections response; the second response's products are merged into
	 * these items by id.
	 */
	protected List<CustomEntrySetItem> customEntrySetsList;
	protected CustomEntrySetTask customEntrySetTask;
	protected CustomEntrySetProductsTask customSetProductsTask;

	List<Blog> blogList;


	protected int HORIZONTAL_MIN_DISTANCE = 20;

	protected HomeOfferViewAdapter adapter = null;
	protected BannerAdapter bannerAdapter = null;
	/**
	 * Guards renderProductCategories so the four category tiles are added at most once;
	 * refreshView resets it for each new view tree.
	 */
	boolean check= false;

	protected ViewGroup group;
	/**
	 * Selects the alternate layouts: when true, banners render as stacked images next to category
	 * tiles, and collections render as one row per set.
	 */
	protected boolean psfi=false;
	/**
	 * Last successfully loaded banner; the timer task, bannerHandler and onResume all read it.
	 */
	protected Banner banner;
	/**
	 * Current user's store, captured in refreshView and copied into each component's request
	 * parameters.
	 */
	protected String storeGuid = "";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// root has to be set before initImageLoader, which reads the activity's resources and
		// image memory cache.
		root = (MasterFragmentActivity) getActivity();
		setHasOptionsMenu(useActionbar);
		// instantiate the image loader
		initImageLoader();

	}

	/**
	 * The view tree is built only on the first call; later calls, such as returning from the back
	 * stack, hand back the same mainview with its sections and loaded data, and only reset the
	 * title.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle saved) {
		if (mainview == null) {
			this.inflater = inflater;
			this.group = group;
			refreshView();
		}
		updateActionBarTitle(R.string.home);
		return mainview;
	}
	
	/**
	 * Requests the children of entry types PT,KT and passes the returned category to
	 * root.populateCategory. Errors raised while creating or starting the task are printed and
	 * dropped, so the home screen still builds without categories.
	 */
	private void loadTopLevelCategories(){
		Log.d("debug-sok", "loadTopLevelCategories");
		Bundle params = new Bundle();
		params.putString("entry_type", "PT,KT");
		CategoryTask.CategoryListener listener = new CategoryTask.CategoryListener() {
			@Override
			public void onQueryStart(boolean start) {
			}
			@Override
			public void onQueryComplete(boolean isSuccess, ProductGroup category, boolean isTopLevel) {
				root.populateCategory(category, 1);
				Log.d("debug-sok", "Categories are here");
			}
		};
		try {
			CategoryTask catTask = new CategoryTask(root, "/api/entry/category_children", params, listener, true);
			catTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Rebuilds the whole screen: inflates a fresh tree, then for each component appends its
	 * section and starts its data request. The callbacks fill sections after this returns, so
	 * nothing here waits for data.
	 */
	protected void refreshView() {
		
		if(AppConfig.getInstance().isFunctionEnabled(AppConfig.TOP_LEVEL_CATEGORIES)){
			loadTopLevelCategories();
		}

		updateActionBarTitle(R.string.home);

		//check if user is logged in		
		logged = !root.getCurrentUser().isAnonymous();				
		// Both logged, on the line above, and storeGuid must be set before getComponentsList runs,
		// because that method drops the login card for logged-in users and copies storeGuid into
		// every request.
		storeGuid = getStoreGuid();
		mainview = inflater.inflate(R.layout.home, group, false);		
		initViews();
		// Reset so the category tiles are added again into the new tree when banner data arrives.
		check = false;

		List<String> lst = AppConfig.getInstance().getHomeScreenItems();
		// Names must match HomeComponent.componentType constants; Enum.valueOf throws
		// IllegalArgumentException for any other name, which would stop the build.
		compList = getComponentsList(lst);
		//generate the views according to the order defined in the app config
		if (compList !=null && compList.size() >0){
			for(final HomeComponent comp: compList){
				switch(comp.getType()){
				case LOGINCARD:
					generateLoginCard(comp);
					break;
				case HEROTEASER:
					generateHeroTeaser();
					break;
				case BANNER:

					// A second list is built to find a BLOG component, matched through
					// HomeComponent.equals against a fresh BLOG instance, so that blog posts start
					// loading together with the banner; BannerAdapter later receives blogList.
					List<HomeComponent> list = getComponentsList(lst);
					HomeComponent blg = new HomeComponent(HomeComponent.componentType.BLOG);
					if (list.contains(blg)){
						HomeComponent blgItem = list.get(list.indexOf(blg));
						//fetch the blog items if any
						getBlogs(blgItem);
					}
					
					if(psfi)
						initializeDynamicLinearBannerView();
					else
						initializeBannerView();
					
					getBannerData(comp);
					break;
				case OFFERS:
					initializeOffersView(comp);
					getOffersData(comp);
					break;
				case BLOG:
					initializeBlogs();
					// A second blog request is skipped only when blog results have already
					// arrived, for example from the fetch started in the BANNER case.
					if (blogList == null)
						getBlogs(comp);				
					break;
				case COLLECTIONS:
					if(psfi)
						initializeNewCollections();
					else
						initializeCollections();
					getCollections(comp);
					break;
				case FEATUREDDEALS:
					initializeOffersView(comp);
					getCampaignDealsData(comp);
					break;
				case PERSONALDEALS:
					initializePersonalDealsView();
					// Anonymous users keep the section frame, but its content and progress bar are
					// hidden and no request is made.
					if (logged){
						generatePersonalOffers();
					} else {
						offersLinearlayout2.setVisibility(View.GONE);
						offersProgressBar2.setVisibility(View.GONE);
					}
					break;
				case HELP:
					initializeHelp();				
					break;
				default:
					break;

				}
			}
		}
	}

	/**
	 * Fetches personal offers for the current store, without caching. The result returns to the
	 * offersType callback, which sends "personal" results to the second offers section.
	 */
	protected void generatePersonalOffers(){
		Bundle params = new Bundle();
		params.putString("store_guid", storeGuid);
		params.putString("ad_type", "personal");
		try {
			new CampaignsAndOffersTask(root, "/api/entry/campaigns_and_offers", params, this).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//instantiates the ImageLoader which caches and loads the small thumbnails
	protected void initImageLoader(){
		// A 230x230 light gray square used as the loading placeholder by both loaders.
		ShapeDrawable loader = new ShapeDrawable();
		loader.setIntrinsicHeight(230);
		loader.setIntrinsicWidth(230);
		loader.getPaint().setColor(
				root.getResources().getColor(R.color.light_gray));
		imageLoader = new ImageLoader(root, this,
				root.getImageMemoryCache());
		imageLoader.setLoaderDrawable(loader);
		imageLoader.setAnimationResource(R.anim.fadein);
		imageLoader.setNoImageResource(R.drawable.entry_no_image);
		//separate cache to download large images and detect dimension of image
		int max_memory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// max_memory is the heap limit in kilobytes and cache_size is one eighth of it; for
		// example, a 256 MB heap gives 262144 and then 32768.
		int cache_size = max_memory / 8;
		ImageMemoryCache imgMemCache = new ImageMemoryCache(cache_size);
		// Its own cache keeps the large banner images apart from the thumbnails, and the size
		// listener routes each finished download to imageDownloaded.
		imageLoaderWithListener = new ImageLoader(root, this,imgMemCache);
		imageLoaderWithListener.setLoaderDrawable(loader);
		imageLoaderWithListener.setAnimationResource(R.anim.fadein);
		imageLoaderWithListener.setNoImageResource(R.drawable.entry_no_image);
		imageLoaderWithListener.setImageSizeListener(this);
	}
	
	protected void initViews() {
		loader = mainview.findViewById(R.id.progressloader);
		parentLinearLayout = (LinearLayout) mainview.findViewById(R.id.parent_linearlayout);
		ScrollView scrollview = (ScrollView) mainview.findViewById(R.id.home_scrollview);
		// Asks the scroll view's ancestors not to intercept touches; each pager section makes the
		// same request for its own parent in its touch listener.
		scrollview.requestDisallowInterceptTouchEvent(true);
		builder = new AlertDialog.Builder(root);
	}

	protected void updateActionBarTitle(int id) {
		root.setTitle(id);
	}

	//get list of components to be rendered in home screen
	protected List<HomeComponent> getComponentsList(List<String> lst){
		// Maps each configured name to a component with request parameters (store_guid, language
		// and any type-specific keys) and layout parameters (title or image names). For example,
		// ["BANNER", "OFFERS"] yields a banner component with the banners endpoint and slug
		// "home", then an offers component pointing at /api/entry/ads with the title
		// "store_offers".
		List<HomeComponent> comps = new ArrayList<HomeComponent>();
		for (String name : lst) {
			HomeComponent comp = new HomeComponent(HomeComponent.componentType.valueOf(name));
			Bundle params = new Bundle(), layout = new Bundle();
			params.putString("store_guid", storeGuid);
			params.putString("language", root.getDeviceLanguageWithFallback());
			switch (comp.getType()) {
			case LOGINCARD:
				// continue skips the rest of the loop body, so no login component is added at all
				// for logged-in users.
				if (logged) continue;
				layout.putString("imagePath", "loyalty_card");
				break;
			case BANNER:
				// The banner endpoint comes from the foodie.banner_url system property, with a
				// fixed base as fallback, plus "banners".
				comp.setFunction(System.getProperty("foodie.banner_url", "https://banner-api.example/") + "banners");
				params.putString("slug", "home");
				params.putString("client", "android");
				// Replaces the device language set above with the fixed banner language.
				params.putString("language", getBannerLanguageInRequest());
				break;
			case COLLECTIONS:
				comp.setFunction("/api/custom_entry_set/list");
				break;
			case OFFERS:
				comp.setFunction("/api/entry/ads");
				// A string resource name, which initializeOffersView resolves with getIdentifier.
				layout.putString("title", "store_offers");
				break;
			case FEATUREDDEALS:
				comp.setFunction("/api/entry/campaigns_and_offers");
				params.putString("ad_type", "general");
				layout.putString("title", "featured_deals");
				break;
			case BLOG:
				// Base blog URL; getBlogs appends the device language to it.
				comp.setFunction(AppConfig.getInstance().getBlogUrl());
				break;
			default:
				break;
			}
			comp.setCompParams(params);
			comp.setLayoutParams(layout);
			comps.add(comp);
		}
		return comps;
	}
	

	protected void generateHeroTeaser() {
		Resources resources = root.getResources();
		heroCardLayout = (ViewGroup) root.getLayoutInflater().inflate(R.layout.home_hero_teaser_unit, null);
		parentLinearLayout.addView(heroCardLayout);
		heroTeaserFramelayout = heroCardLayout.findViewById(R.id.hero_teaser_framelayout);
		heroTeaserFramelayout.setVisibility(View.VISIBLE);
		heroTeaserFramelayout.setBackgroundColor(Color.parseColor("#B3ADAE"));
		heroCardView = heroCardLayout.findViewById(R.id.hero_teaser_view);
		heroCardView.setVisibility(View.VISIBLE);
		heroCardImage = (ImageView) heroCardLayout.findViewById(R.id.hero_teaser_card);
		ClipDrawable img = (ClipDrawable) heroCardImage.getDrawable();
		// A ClipDrawable level runs from 0 to 10000, so 7000 shows 70% of the hero image along its
		// clip direction.
		img.setLevel(7000);
		welcomeHeaderText = (TextView) heroCardLayout.findViewById(R.id.welcome_header_text);
		welcomeBodyText = (TextView) heroCardLayout.findViewById(R.id.welcome_body_text);
		welcomeHeaderText.setText(root.getString(R.string.welcome_header_text));
		welcomeBodyText.setText(root.getString(R.string.welcome_body_text));
		Button checkAvailability = (Button) heroCardLayout.findViewById(R.id.check_availability);
		checkAvailability.setOnClickListener(new CheckAvailabilityClickHandler());
	}

	protected void renderProductCategories() {
		// check makes the four tiles get added at most once per layout tree built by refreshView,
		// however often banner data arrives.
		if(!check) {			
			// Four fixed categories, each with a name resource, a category id and an image guid
			// used to build its image URL.
			List<ProductGroup> list = new ArrayList<ProductGroup>();
			ProductGroup pg = new ProductGroup(root.getString(R.string.homepage_category_1), "1", false);
			pg.setImageGuid("2000614100002");
			list.add(pg);
			pg = new ProductGroup(root.getString(R.string.homepage_category_2), "80", false);
			pg.setImageGuid("6407840042537");
			list.add(pg);
			pg = new ProductGroup(root.getString(R.string.homepage_category_3), "262", false);
			pg.setImageGuid("2004657700007");
			list.add(pg);
			pg = new ProductGroup(root.getString(R.string.homepage_category_4), "351", false);
			pg.setImageGuid("6415712506056");
			list.add(pg);
			CategoriesLayout = (ViewGroup)root.getLayoutInflater().inflate(R.layout.home_product_categories_component_ps, null);
			parentLinearLayout.addView(CategoriesLayout);
			CategoriesFramelayout = CategoriesLayout.findViewById(R.id.prod_categories_framelayout);
			CategoriesFramelayout.setVisibility(View.VISIBLE);
			CategoriesLinearlayout = CategoriesLayout.findViewById(R.id.prod_categories_linearlayout);
			CategoriesGrid = CategoriesLinearlayout.findViewById(R.id.categories_gridlayout);
			
			// Each tile is filled through fixed view ids, asking the loader for the 130x130 image
			// variant and displaying it at 50x50.
			pg = list.get(0);
			View itemLayout = CategoriesGrid.findViewById(R.id.category_item1);
			ImageView img = (ImageView)itemLayout.findViewById(R.id.cat_image1);
			TextView txt = (TextView)itemLayout.findViewById(R.id.cat_title1);
			imageLoader.DisplayImage(pg.getImageUrl("130x130"), root, img, 50, 50);
			txt.setText(pg.getName());
			pg = list.get(1);
			itemLayout = CategoriesLayout.findViewById(R.id.category_item2);
			img = (ImageView)itemLayout.findViewById(R.id.cat_image2);
			txt = (TextView)itemLayout.findViewById(R.id.cat_title2);
			img.setBackgroundResource(0);
			if(imageLoader!=null)
				imageLoader.DisplayImage(pg.getImageUrl("130x130"), root, img, 50, 50);
			txt.setText(pg.getName());
			pg = list.get(2);
			img = (ImageView)CategoriesLayout.findViewById(R.id.cat_image3);
			txt = (TextView)CategoriesLayout.findViewById(R.id.cat_title3);
			img.setBackgroundResource(0);
			if(imageLoader!=null)
				imageLoader.DisplayImage(pg.getImageUrl("130x130"), root, img, 50, 50);
			txt.setText(pg.getName());
			pg = list.get(3);
			img = (ImageView)CategoriesLayout.findViewById(R.id.cat_image4);
			txt = (TextView)CategoriesLayout.findViewById(R.id.cat_title4);
			img.setBackgroundResource(0);
			if(imageLoader!=null)
				imageLoader.DisplayImage(pg.getImageUrl("130x130"), root, img, 50, 50);
			txt.setText(pg.getName());
			// Set only after all four tiles are filled, so later banner callbacks for the same
			// tree add nothing.
			check=true;
		}
	}
	

	/**
	 * A static section: it is inflated and appended, and no data is requested for it.
	 */
	public void initializeHelp(){
		HelpRoot = (ViewGroup)root.getLayoutInflater().inflate(R.layout.home_help_component_ps, null);
		parentLinearLayout.addView(HelpRoot);
	}

	
	protected void initializeBannerView() {
		bannerLayout = (ViewGroup) root.getLayoutInflater().inflate(
				R.layout.home_banner_component, null);
		parentLinearLayout.addView(bannerLayout);
		bannerLoggedInFramelayout = bannerLayout.findViewById(R.id.banner_loggedin_framelayout);
		bannerLoggedInFramelayout.setVisibility(View.VISIBLE);
		bannerLoggedInLinearlayout = bannerLayout.findViewById(R.id.banner_loggedin_linearlayout);
		bannerLoggedInImageView = (ImageView) bannerLayout.findViewById(R.id.banner_loggedin_imageview);
		bannerLoggedInViewPager = (ViewPager) bannerLayout.findViewById(R.id.banner_loggedin_viewpager);
		// Marks this banner as rotating, so onResume restarts the timer for it.
		hasBannerTimerTask = true;
		// Each touch replaces the scheduled rotation, so auto-advance waits a full period after
		// the user interacts. Returning false lets the pager still handle the swipe. This relies
		// on timer, ut and banner having been set by showLoggedInBanner.
		bannerLoggedInViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				bannerLoggedInFramelayout.getParent().requestDisallowInterceptTouchEvent(true);
				ut.cancel();
				ut = new UpdateBannerTimerTask();
				// getSpeed is taken as seconds: a speed of 5 gives a first run after 5000 ms, then
				// one every 5000 ms.
				timer.scheduleAtFixedRate(ut, banner.getSpeed() * 1000,
						banner.getSpeed() * 1000);
				return false;
			}
		});		
	}

	/**
	 * Posts the component's banner request; the result arrives in onQueryFinish(boolean, Banner).
	 */
	protected void getBannerData(HomeComponent comp) {
		try {
			BannerPostTask btask;
			Bundle params = comp.getCompParams();
			btask = new BannerPostTask(root, comp.getFunction(), params,HomeFragment.this);
			btask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The timer task runs on the Timer's own thread, so page changes are posted here and applied
	 * on the handler's thread. It moves the pager forward one page and wraps: with 3 images and
	 * page 2 current, 3 >= 3 gives page 0.
	 */
	public Handler bannerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (bannerLoggedInFramelayout.getVisibility() == View.VISIBLE) {
				int page = bannerLoggedInViewPager.getCurrentItem() + 1;
				if (page >= banner.getImages().size()) {
					page = 0;
				}
				bannerLoggedInViewPager.setCurrentItem(page);
			}
		}
	};

	// onQueryFinish for banners
		@Override
		public void onQueryFinish(boolean success, Banner bannerData) {
			// With psfi, the category tiles are rendered whether or not the banner loaded. Each
			// banner image is then appended as its own ImageView, and there is no rotation.
			if (psfi){
				renderProductCategories();
				//if data is null dont show banner
				if (success && bannerData.getImages().size() >0){
					banner = bannerData;
					List<BannerImage> list = bannerData.getImages();
					
					float density = root.getResources().getDisplayMetrics().density;
					// Margins are dp converted to pixels; at density 2.0 this gives 30 px on each
					// side and 50 px on top, and only the last image also gets the 50 px bottom
					// margin.
					int horizontalMarginsDp = (int)(15f * density);
					int verticlaMarginsDp = (int)(25f * density);
					
					for(int i = 0; i<list.size();i++){
						BannerImage item = list.get(i);
						ImageView imageView = new ImageView(BannerLinearlayout.getContext());
						imageLoader.DisplayImage(item.getUrl(), root, imageView, 780, 780);
						((ViewGroup)BannerLinearlayout).addView(imageView);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						if (i == list.size()-1)
							lp.setMargins(horizontalMarginsDp, verticlaMarginsDp, horizontalMarginsDp, verticlaMarginsDp);
						else
							lp.setMargins(horizontalMarginsDp, verticlaMarginsDp, horizontalMarginsDp,0);
						lp.gravity = Gravity.CENTER;
						imageView.setLayoutParams(lp);
					}
				}
				else
					BannerFramelayout.setVisibility(View.GONE);
			} else {
				// The pager banner is shown only when at least one image came back; otherwise its
				// frame is hidden.
				if (success && bannerData.getImages().size() > 0) {
					banner = bannerData;
					showLoggedInBanner();
					startTimeTrackerIfEnabled();
				} else {
					bannerLoggedInFramelayout.setVisibility(View.GONE);
				}
			}
		}

	/**
	 * Banner requests always ask for this language; subclasses can override it.
	 */
	protected String getBannerLanguageInRequest() {
		return "fi";
	}

	protected void setBannerVisibility() {
		bannerLoggedInFramelayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the first image through the size-reporting loader so that imageDownloaded can size and
	 * install the pager, then starts rotation. Any previous timer is cancelled first so two timers
	 * never drive the same pager.
	 */
	protected void showLoggedInBanner() {
		bannerLoggedInLinearlayout.setVisibility(View.VISIBLE);
		mainview.findViewById(R.id.banner_loggedin_progressbar)
		.setVisibility(View.GONE);
		mainview.findViewById(R.id.banner_loggedin_imageview)
		.setVisibility(View.GONE);
		imageLoaderWithListener.DisplayImage(banner
				.getImages().get(0).getUrl(), root,bannerLoggedInImageView, 780, 780);
		ut = new UpdateBannerTimerTask();
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(ut, banner.getSpeed() * 1000,
				banner.getSpeed() * 1000);
		root.agent.logImpression("", "Banner logged in");
		root.agent.logEvent("Banner Logged in - Showed to customer");
	}



	/**
	 * Scales the pager height to the screen width while keeping the image's aspect ratio: a
	 * 780x390 image on a 1080-pixel-wide screen gives 390*1080/780 = 540. A width of 0 makes the
	 * integer division throw ArithmeticException. blogList is passed as it stands, and may still
	 * be null if the posts have not arrived yet.
	 */
	@Override
	public void imageDownloaded(int width, int height) {
		int requiredWidth = root.getWindowManager().getDefaultDisplay()
				.getWidth();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.height = (height * requiredWidth) / width;
		bannerAdapter = new BannerAdapter(root, banner, blogList);
		bannerAdapter.setImageLoader(imageLoader);
		bannerLoggedInViewPager.setLayoutParams(params);
		bannerLoggedInViewPager.setVisibility(View.VISIBLE);
		bannerLoggedInImageView.setVisibility(View.GONE);
		bannerLoggedInViewPager.setAdapter(bannerAdapter);
	}


	//time taken to render the home screen
	protected void startTimeTrackerIfEnabled() {
		// Logs the time since root.startTime only while tracking is on, and only when it is under
		// 10000 ms; slower loads are not recorded.
		if (root.startTimeTracker) {
			long resultTime = System.currentTimeMillis() - root.startTime;
			if (resultTime < 10000) { // drop too slow max timing
				root.agent.logTime("LoadTime", resultTime);

				root.agent.logEvent("Timing - Initial loading time in milliseconds: ",
						String.valueOf(resultTime));
			}
		}
	}
	
	//get the store guid
	protected String getStoreGuid() {
		return root.getCurrentUser().getStoreGuid();
	}

	/**
	 * Result callback that this screen ignores.
	 */
	@Override
	public void onQueryFinish(boolean success) {		
	}

	@Override
	public void fragmentCallback(Object data) {
		// Rebuilds every section and requests all component data again.
		refreshView();		
	}
	
	
	@Override	
	public void onQueryComplete(boolean success, StoreItem store) {
		// A store change rebuilds the screen, so getStoreGuid is read again and the new store_guid
		// goes into every request.
		refreshView();
	}

	protected void initializeDynamicLinearBannerView(){
		BannerLayout = (ViewGroup)root.getLayoutInflater().inflate(R.layout.home_banner_component_ps, null);
		parentLinearLayout.addView(BannerLayout);
		BannerFramelayout= BannerLayout.findViewById(R.id.banner_framelayout);
		BannerFramelayout.setVisibility(View.VISIBLE);
		BannerLinearlayout= BannerLayout.findViewById(R.id.banner_linearlayout);
		// Stacked images do not rotate, so onResume will not start a timer for this layout.
		hasBannerTimerTask = false;
	}

	private void renderLoginView() {
		// Fades in only when the view is not already visible, so repeated calls do not replay the
		// animation.
		if(loginview.getVisibility() !=View.VISIBLE){
			loginview.setVisibility(View.VISIBLE);
			loginview.startAnimation(root.getFadeIn());
		}
	} 

	/**
	 * OFFERS and FEATUREDDEALS both use this method and the same *1 fields; if both are
	 * configured, the section built last is the one their callbacks update.
	 */
	protected void initializeOffersView(HomeComponent comp){
		Resources resources = root.getResources();
		offersLayout1 = (ViewGroup) root.getLayoutInflater().inflate(R.layout.home_offers1_component, null);
		parentLinearLayout.addView(offersLayout1);
		offersFramelayout1 = offersLayout1.findViewById(R.id.offers_framelayout_1);
		offersFramelayout1.setVisibility(View.VISIBLE);
		offersLinearlayout1 = offersLayout1.findViewById(R.id.offers_linearlayout_1);
		offersProgressBar1 = offersLayout1.findViewById(R.id.offers_progressbar_1);
		offersViewPager1 = (ViewPager) offersLayout1.findViewById(R.id.offers_viewpager);
		offersTextViewSet1 = (TextView) offersLayout1.findViewById(R.id.offers_textview_set_1);
		seeAll1 = (TextView) offersLayout1.findViewById(R.id.offers_textview_see_all_1);
		Bundle params = comp.getLayoutParams();
		// Resolves string resources by name from the layout parameters, falling back to
		// "products_recommended" and "see_all". getIdentifier returns 0 for an unknown name, and
		// setText(0) then throws Resources.NotFoundException.
		int titleText = resources.getIdentifier(
				params.getString("title", "products_recommended"),
				"string",
				root.getPackageName());
		
		int seeAllText = resources.getIdentifier(
				params.getString("see_all", "see_all"),
				"string",
				root.getPackageName());
		

		offersTextViewSet1.setText(titleText);
		seeAll1.setText(seeAllText);
		// Keeps up to 20 offer pages on each side of the current one alive, so swiping back and
		// forth does not rebuild them.
		offersViewPager1.setOffscreenPageLimit(20);
		offersViewPager1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				offersFramelayout1.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		setOnClickListnerForSeeAllInOffers(seeAll1);
	}	

	/**
	 * Builds the personal deals section. Unlike initializeOffersView, it takes no title from
	 * layout parameters, and its "see all" opens the personal offers list.
	 */
	protected void initializePersonalDealsView(){
		offersLayout2 = (ViewGroup) root.getLayoutInflater().inflate(R.layout.home_offers2_component, null);
		parentLinearLayout.addView(offersLayout2);
		offersFramelayout2 = offersLayout2.findViewById(R.id.offers_framelayout_2);
		offersFramelayout2.setVisibility(View.VISIBLE);
		offersLinearlayout2 = offersLayout2.findViewById(R.id.offers_linearlayout_2);
		offersProgressBar2 = offersLayout2.findViewById(R.id.offers_progressbar_2);
		offersViewPager2 =(ViewPager) offersLayout2
				.findViewById(R.id.offers_viewpager_2);
		offersTextViewSet2 = (TextView) offersLayout2 .findViewById(R.id.offers_textview_set_2);
		seeAll2 = (TextView) offersLayout2
				.findViewById(R.id.offers_textview_see_all_2);
		offersViewPager2.setOffscreenPageLimit(20);
		offersViewPager2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				offersFramelayout2.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		seeAll2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fragment configured under this name takes precedence; PersonalOffersCategory
				// is used only when none is configured.
				Fragment f = AppConfig
						.getClassFragment("categories.PersonalOffersCategory");
				if (f == null)
					f = new PersonalOffersCategory();
				Bundle args = new Bundle();
				args.putString("type", "PT,KT");
				f.setArguments(args);
				root.pushFragment(f, "personal_offers");
			}
		});
	}

	/**
	 * Requests the store's product ads; the result returns to onQueryComplete with the product
	 * list.
	 */
	protected void getOffersData(HomeComponent comp) {		
		String func = comp.getFunction();
		Bundle params = comp.getCompParams();
		try {
			offerProdListTask = new ProductListTask(root, func, params, this);

			CacheInfo cacheInfo = new CacheInfo();
			cacheInfo.namespace = "HomeOffers";
			cacheInfo.cachedHours = 1;
			// The cache key combines the endpoint, the parameters, the store guid and the tenant
			// id from app preferences (0 if unset), so each store and tenant gets its own entry
			// for one hour.
			cacheInfo.cacheKey = CacheUtil.generateCacheKey(comp.getFunction(), params, params.getString("store_guid", ""),Integer.valueOf(root.getAppPreferences().getInt("tenant_id", 0)));
			offerProdListTask.setCacheInfo(cacheInfo);

			offerProdListTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onQueryComplete(boolean success, List<ProductItem> products,int num_results, int tot_results) {
		// The progress bar is hidden on every outcome; the section is hidden on failure, on a null
		// list or on an empty list, and the adapter is still installed for an empty list.
		offersProgressBar1.setVisibility(View.GONE);
		if (products == null || !success) {
			offersFramelayout1.setVisibility(View.GONE);
		} else {
			List<Object> objectList = new ArrayList<Object>(products);
			if (objectList.size() > 0) {
				offersLinearlayout1.setVisibility(View.VISIBLE);
			} else {
				offersFramelayout1.setVisibility(View.GONE);
			}
			adapter = new HomeOfferViewAdapter(root, objectList);
			adapter.setImageLoader(imageLoader);

			offersViewPager1.setAdapter(adapter);
		}
	}

	protected void setOffersVisibility() {
		offersFramelayout1.setVisibility(View.VISIBLE);
	}

	/**
	 * "See all" opens the configured product ads fragment, or OfferCategoriesFragment when none is
	 * configured, for entry types PT,KT.
	 */
	protected void setOnClickListnerForSeeAllInOffers(TextView seeAllTextView) {

		seeAllTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// show all deals/ product ads

				Fragment f = AppConfig.getClassFragment("categories.ProductAdsFragment");
				if (f == null)
					f = new OfferCategoriesFragment();
				Bundle args = new Bundle();
				args.putString("entry_type", "PT,KT");
				f.setArguments(args);			
				root.pushFragment(f, "offers");
			}
		});
	}

	/**
	 * The psfi collections container; setNewCollectionsAdapter later adds one row per set to it.
	 */
	public void initializeNewCollections(){
		CollectionsRoot = (ViewGroup)root.getLayoutInflater().inflate(R.layout.home_collections_component_ps, null);
		parentLinearLayout.addView(CollectionsRoot);
		CollectionsLinearLayout = (LinearLayout)CollectionsRoot.findViewById(R.id.collections_linearlayout);
	}

	public void initializeCollections() {
		collectionsLayout = (ViewGroup) root.getLayoutInflater().inflate(
				R.layout.home_collections_component, null);
		parentLinearLayout.addView(collectionsLayout);
		collectionsFramelayout = collectionsLayout
				.findViewById(R.id.collections_framelayout);
		collectionsBlock = collectionsLayout
				.findViewById(R.id.collections_block);
		customEntrySetPager = (ViewPager) collectionsLayout
				.findViewById(R.id.customEntrySet_pager);
		collectionsLoader = collectionsLayout
				.findViewById(R.id.collections_progressloader);
		collectionsFramelayout.setVisibility(View.VISIBLE);
		// Keeps one page on each side of the current collection page alive.
		customEntrySetPager.setOffscreenPageLimit(1);
		customEntrySetPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				collectionsFramelayout.getParent().requestDisallowInterceptTouchEvent(
						true);
				return false;
			}
		});
	}

	/**
	 * The first of two collection requests: it lists the sets. OnCollectionsQueryComplete then
	 * requests the entries of all sets in one call.
	 */
	public void getCollections(HomeComponent comp) {		
		String func = comp.getFunction();
		Bundle params = comp.getCompParams();
		try {
			customEntrySetTask = new CustomEntrySetTask(root, func, params,this);
			CacheInfo cacheInfo = new CacheInfo();
			cacheInfo.namespace = "HomeCollections";
			cacheInfo.cachedHours = 1;
			cacheInfo.cacheKey = CacheUtil.generateCacheKey(
					comp.getFunction()
					,params
					,params.getString("store_guid",""),
					Integer.valueOf(root.getAppPreferences().getInt(
							"tenant_id", 0)));
			customEntrySetTask.setCacheInfo(cacheInfo);
			customEntrySetTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void OnCollectionsQueryComplete(boolean success, List<CustomEntrySetItem> customEntrySets) {
		// With at least one set, the static ids are joined into one parameter. For ids a, b, c the
		// loop builds ",a,b,c", and substring(1) leaves "a,b,c". Otherwise collections are hidden
		// and blogs are revealed if already loaded.
		if (success && customEntrySets != null && customEntrySets.size() > 0) {
			if (success && customEntrySets != null && customEntrySets.size() > 0) {
				List<String> idList = new ArrayList<String>();
				// Kept so the products from the second response can be merged into these items.
				customEntrySetsList = customEntrySets;
				for(CustomEntrySetItem item : customEntrySetsList){
					idList.add(item.getStaticId());
				}
				String func;
				Bundle params;	
				StringBuilder sb = new StringBuilder();
				String separator = ",";
				for(String each: idList){
					sb.append(separator).append(each);
				}
				String staticIds = sb.substring(separator.length());
				func = "/api/custom_entry_set/entries";
				params = new Bundle();
				params.putString("custom_entry_set_static_id", staticIds);
				params.putString("language", country);
				try {
					customSetProductsTask = new CustomEntrySetProductsTask(root,
							func, params, this);
					CacheInfo cacheInfo = new CacheInfo();
					cacheInfo.namespace = "HomeCollectionsProductsList";
					cacheInfo.cachedHours = 1;
					// params has no store_guid here, so the key takes the empty default together
					// with the joined ids and the tenant id.
					cacheInfo.cacheKey = CacheUtil.generateCacheKey(func,
							params,
							params.getString("store_guid",""),
							Integer.valueOf(root.getAppPreferences().getInt(
									"tenant_id", 0)));
					customSetProductsTask.setCacheInfo(cacheInfo);
					customSetProductsTask.execute();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			hideCollections();
			setBlogsVisibility();
		}
	}

	// OnQueryFinish for custom entry set products
	@Override
	public void OnCollectionsProductsQueryComplete(boolean success, List<CustomEntrySetItem> customEntrySets) {

		// On a non-empty response, products are copied into the stored sets and the pager is
		// shown. The adapters run for any non-null response. Failure or a null list hides
		// collections instead.
		try {

			if (success && customEntrySets != null) {

				if (success && customEntrySets !=null && customEntrySets.size() > 0 ){
					showCollections();
					try {
						for(CustomEntrySetItem cat : customEntrySets){
							for (CustomEntrySetItem item : customEntrySetsList){
								// Copies products into the matching set from the first response
								// and takes up to the first three medium image URLs as previews.
								if (cat.getId() == item.getId()){

									item.setProductsList(cat.getProductsList());
									List<String> urls = new ArrayList<String>();
									List<ProductItem> list = cat.getProductsList();
									for (int i =0; i<Math.min(3, list.size());i++){
										urls.add(list.get(i).getUrl_medium());
									}									
									item.setProdImagesList(urls);
								}
							}
						}

						// With exactly one set on both sides, its products and preview URLs are
						// copied without comparing ids.
						if (customEntrySets.size() == 1 && customEntrySetsList.size() == 1){
							CustomEntrySetItem item = customEntrySetsList.get(0);
							item.setProductsList(customEntrySets.get(0).getProductsList());
							List<String> urls = new ArrayList<String>();
							List<ProductItem> list = customEntrySets.get(0).getProductsList();
							for (int i =0; i<Math.min(3, list.size());i++){
								urls.add(list.get(i).getUrl_medium());
							}									
							item.setProdImagesList(urls);
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}
				// Blog content is revealed only after the collections requests settle, whichever
				// branch runs.
				setCollectionsAdapter();
				setBlogsVisibility();
				// The psfi rows are built from the response's count, pairing each position with
				// the item at that position in customEntrySetsList.
				if(psfi)
					setNewCollectionsAdapter(customEntrySets);

			} else {
				hideCollections();
				setBlogsVisibility();
			}
		} catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Hides the pager-style collections section created by initializeCollections.
	 */
	protected void hideCollections() {
		collectionsFramelayout.setVisibility(View.GONE);
	}

	protected void showCollections() {
		// Only the pager layout has a block and a loader to toggle.
		if (!psfi){
			collectionsBlock.setVisibility(View.VISIBLE);
			collectionsLoader.setVisibility(View.GONE);
		}
	}

	protected void setBlogsVisibility() {
		// The blog callback fills the blog views without changing blogView's visibility; this
		// method is where that content becomes visible.
		if(blogList !=null && blogList.size() >0){
			blogView.setVisibility(View.VISIBLE);
			blogsLoader.setVisibility(View.GONE);
		}
	}

	protected void setCollectionsAdapter() {
		try {
			// The adapter is installed only when the first response held sets; the pager stays
			// empty otherwise.
			if (customEntrySetsList != null && customEntrySetsList.size() > 0) {
				customSetsAdapter = new CustomSetsAdapter(root,customEntrySetsList);
				customSetsAdapter.setImageLoader(imageLoader);
				customEntrySetPager.setAdapter(customSetsAdapter);			
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Inflates one row per set, each with its own entries pager, title and button, and appends it
	 * to the psfi collections container.
	 */
	protected void setNewCollectionsAdapter(List<CustomEntrySetItem> customEntrySets){
		for (int i=0; i< customEntrySets.size();i++) {
			// Declared final so the click listener below can capture this row's set.
			final CustomEntrySetItem item = customEntrySetsList.get(i);
			CollectionsItemLayout = (ViewGroup) root.getLayoutInflater().inflate(R.layout.home_collection_item_ps, null);
			CollectionsItemFrameLayout =  CollectionsItemLayout.findViewById(R.id.collection_item_framelayout);
			CollectionsItemFrameLayout.setBackgroundColor(Color.parseColor("#B3ADAE"));
			ImageView view = (ImageView) CollectionsItemLayout.findViewById(R.id.collection_bckgnd_card);	
			LinearLayout layout = (LinearLayout) CollectionsItemLayout.findViewById(R.id.collection_item_linearlayout);
			TextView title = (TextView) CollectionsItemLayout.findViewById(R.id.collection_title);
			Button button = (Button) CollectionsItemLayout.findViewById(R.id.button);
			collectionEntriesPager =  (ViewPager) CollectionsItemLayout.findViewById(R.id.collection_entries_pager);
			collectionEntriesPager.setBackgroundColor(Color.TRANSPARENT);
			collectionEntriesPager.setOffscreenPageLimit(3);
			// Padding with clipToPadding off lets the neighbouring pages show 50 px on each side,
			// and they sit 30 px apart.
			int pagerPadding = 50;   
			collectionEntriesPager.setClipToPadding(false);
			collectionEntriesPager.setPadding(pagerPadding, 0, pagerPadding, 0);
			collectionEntriesPager.setPageMargin(30);
			collectionEntriesPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					CollectionsRoot.getParent().requestDisallowInterceptTouchEvent(
							true);
					return false;
				}
			});
			title.setText(item.getTitle());
			// Only the first row's title is drawn in white.
			if(i==0)
				title.setTextColor(Color.parseColor("#ffffff"));
			// Opens the set's full product list 20 entries per page, titled with the set title.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ProductCustomtSetFragment f;
						f = new ProductCustomtSetFragment();
						Bundle args = new Bundle();
						args.putString("custom_entry_set_static_id", item.getStaticId());
						args.putInt("page_size", 20);
						args.putString("pageTitle", item.getTitle());
						f.setArguments(args);
						root.pushFragment(f, "customSet");
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			});			
			CollectionEntriesAdapter collectionEntriesAdapter = new CollectionEntriesAdapter(root,item.getProductsList()); 
			collectionEntriesAdapter.setImageLoader(imageLoader);
			collectionEntriesPager.setAdapter(collectionEntriesAdapter);
			CollectionsLinearLayout.addView(CollectionsItemLayout);		
		}
	}

	/**
	 * Builds the blog section; it shows the first post, and its links open either the full list or
	 * that post.
	 */
	public void initializeBlogs(){
		blogLayout = (ViewGroup) root.getLayoutInflater().inflate(
				R.layout.home_blog_component, null);
		parentLinearLayout.addView(blogLayout);
		blogFramelayout = blogLayout.findViewById(R.id.blog_framelayout);
		blogFramelayout.setVisibility(View.VISIBLE);
		blogsLoader = blogLayout.findViewById(R.id.blogs_progressloader);
		blogSeeAll =  (TextView)(blogLayout.findViewById(R.id.blog_see_all));
		blogView =  blogLayout.findViewById(R.id.blog_view);
		blogImage = (ImageView) blogLayout.findViewById(R.id.blog_image);
		blogDate= (TextView) blogLayout.findViewById(R.id.blog_date);
		blogTitle= (TextView) blogLayout.findViewById(R.id.blog_title);
		blogDesc= (TextView) blogLayout.findViewById(R.id.blog_desc);

		blogSeeAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BlogListFragment f =  new BlogListFragment();
				Bundle args = new Bundle();
				// Passes a copy of blogList as a parcelable list; ArrayList's copy constructor
				// throws NullPointerException if blogList is still null.
				args.putParcelableArrayList("posts", new ArrayList<Blog>(blogList));
				f.setArguments(args);
				root.pushFragment(f, "blogs");
			}
		});

		blogView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Bundle bundl = new Bundle();
				// Opens the first post, the same one summarised on the card.
				bundl.putString("title", blogList.get(0).getTitle());
				bundl.putString("content", blogList.get(0).getHtmlContent());
				BlogDetailFragment f =new BlogDetailFragment() ;
				f.setArguments(bundl);
				root.pushFragment(f, "blogDetail");
			}
		});
	}

	public void getBlogs(HomeComponent comp) {		
		String func = comp.getFunction();
		Bundle params = comp.getCompParams();
		try {
			// The language code is appended directly to the configured URL: a base X and the
			// language "en" give "Xen". Posts return to onQueryFinish(boolean, List<Blog>).
			String url = comp.getFunction();
			String language = root.getDeviceLanguageWithFallback();
			url = url+language;
			BlogTask blogListTask = new BlogTask(root, url, this);
			blogListTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onQueryFinish(boolean success, List<Blog> posts) {
		// Failure hides the section. On success blogList is replaced, even by null or an empty
		// list, which then also hides the section. Otherwise the first post fills the card.
		if (!success){
			Log.e("debug", "failed to fetch blogposts");
			blogFramelayout.setVisibility(View.GONE);
		}
		else{
			blogList = posts;
			if (posts == null || posts.size()<=0){
				blogFramelayout.setVisibility(View.GONE);
			} else {
				Blog bg = posts.get(0);
				blogDate.setText(Util.format_time(bg.getDate(), true, false));				
				blogDate.setBackgroundResource(R.color.transparent);
				blogTitle.setText(bg.getTitle());
				blogTitle.setBackgroundResource(R.color.transparent);
				// Image tags are removed up to the first '>'. The double fromHtml first decodes
				// escaped markup to text, then renders it: "&lt;b&gt;x&lt;/b&gt;" becomes
				// "<b>x</b>" and then a bold x.
				String htmlBody = bg.getHtmlContent().replaceAll("<img.+?>","");
				blogDesc.setText(Html.fromHtml(Html.fromHtml(htmlBody).toString()));				
				blogDesc.setBackgroundResource(R.color.transparent);
				if(imageLoader != null){
					imageLoader.DisplayImage(bg.getImageUrl(), root, blogImage, bg.getImageWidth(), bg.getImageHeight());
				}
			}
		}
	}


	/**
	 * Builds the login card for anonymous users; tapping the login area opens LoginScreen.
	 */
	protected void generateLoginCard(HomeComponent comp) {
		Resources resources = root.getResources();
		loginCardLayout = (ViewGroup) root.getLayoutInflater().inflate(R.layout.home_login_card_component, null);
		parentLinearLayout.addView(loginCardLayout);
		loginFramelayout = loginCardLayout.findViewById(R.id.login_framelayout);
		loginFramelayout.setVisibility(View.VISIBLE);
		loginview = loginCardLayout.findViewById(R.id.login_view);
		loginview.setVisibility(View.VISIBLE);				
		loginCard = (ImageView) loginCardLayout.findViewById(R.id.rimi_card_big);
		loginarea = loginCardLayout.findViewById(R.id.login_area);
		loginText = (TextView) loginCardLayout.findViewById(R.id.login_text);
		loginPhrase = (TextView) loginCardLayout.findViewById(R.id.login_phrase);
		Bundle params = comp.getLayoutParams();
		// No component sets "loginPhrase", so the "login" string resource is used unless one is
		// supplied.
		int loginPhraseId = resources.getIdentifier(
				params.getString("loginPhrase", "login"),
				"string",
				root.getPackageName());
		
		loginPhrase.setText(loginPhraseId);
		loginarea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginScreen log = new LoginScreen();
				root.pushFragment(log, LoginScreen.TAG);
			}
		});  
		
		try{
			// Resolves the drawable named by "imagePath" ("loyalty_card" from getComponentsList);
			// failures are printed and leave the card image unchanged.
			String imgpath = params.getString("imagePath", "");
			int cardDrawable = resources.getIdentifier(
					imgpath,
					"drawable",
					root.getPackageName());
			loginCard.setImageResource(cardDrawable);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	//querying for special offers and main offers
	protected void getCampaignDealsData(HomeComponent comp) {		
		root.getPreferences();
		// Requests featured deals, cached for one hour under "combolist" with the same store and
		// tenant based key as the other sections. The callback below sends "general" results to
		// the first offers section.
		try {

			Bundle params = comp.getCompParams();
			task = new CampaignsAndOffersTask(root, comp.getFunction(), params,
					HomeFragment.this);

			CacheInfo cacheInfo = new CacheInfo();
			cacheInfo.namespace = "combolist";
			cacheInfo.cachedHours = 1;
			cacheInfo.cacheKey = CacheUtil.generateCacheKey(comp.getFunction(),
					params, params.getString("store_guid", ""),
					Integer.valueOf(root.getAppPreferences().getInt("tenant_id", 0)));
			task.setCacheInfo(cacheInfo);
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onQueryComplete(boolean success, List<Object> objects,String offersType) {
		// Results are routed by offersType: "general" updates the first offers section and
		// "personal" the second; any other type changes nothing. In both branches the section is
		// hidden on failure, on null or on an empty list.
		if(offersType.contentEquals("general")){
			offersProgressBar1.setVisibility(View.GONE);
			if (objects == null || !success)
				offersFramelayout1.setVisibility(View.GONE);
			else {
				if (objects.size()>0){
					offersLinearlayout1.setVisibility(View.VISIBLE);
				} else {
					offersFramelayout1.setVisibility(View.GONE);
				}
				adapter = new HomeOfferViewAdapter(root, objects);
				adapter.setImageLoader(imageLoader);
				offersViewPager1.setAdapter(adapter);
			}
		}
		if(offersType.contentEquals("personal")){
			
			offersProgressBar2.setVisibility(View.GONE);
			if (objects == null || !success)
				offersFramelayout2.setVisibility(View.GONE);
			else {
				if (objects.size()>0){
					offersLinearlayout2.setVisibility(View.VISIBLE);
				} else {
					offersFramelayout2.setVisibility(View.GONE);
				}
				// The raw List cast hands the same objects to the personal offers adapter.
				HomePersonalOfferViewAdapter personalAdapter = new HomePersonalOfferViewAdapter(root, (List) objects, false);
				personalAdapter.setImageLoader(imageLoader);
				offersViewPager2.setAdapter(personalAdapter);
			}
		}		

	}


	@Override
	public void onDestroy() {
		// Only the most recent campaigns task is held, and it is cancelled without interrupting
		// its thread. The timer is stopped and both image loaders are cleaned before the fragment
		// is destroyed.
		if (task != null) {
			task.cancel(false);
		}
		if (timer != null) {
			timer.cancel();
		}
		clean();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Stops banner rotation while the fragment is not visible.
		if (timer != null) {
			timer.cancel();
		}
		if (ut != null) {
			ut.cancel();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// Rotation restarts only when a banner has loaded and it is the pager kind. A new Timer
		// and a new task are created because cancelled ones cannot be scheduled again.
		if (banner != null){
			if (hasBannerTimerTask){
				if (timer != null) {
					timer.cancel();
				}
				if (ut != null) {
					ut.cancel();
				}
				timer = new Timer();
				ut = new UpdateBannerTimerTask();
				timer.scheduleAtFixedRate(ut, banner.getSpeed() * 1000, banner.getSpeed() * 1000);
			}
		}
		super.onResume();
	}

	/**
	 * Runs on the Timer thread: it advances banner's current image with wrap-around (with 3
	 * images, 2 becomes 3, which is past index 2, so it resets to 0), then posts a message so
	 * bannerHandler moves the pager.
	 */
	public class UpdateBannerTimerTask extends TimerTask {

		@Override
		public void run() {
			banner.setCurrentImage(banner.getCurrentImage() + 1);
			if (banner.getCurrentImage() > banner.getImages().size() - 1) {
				banner.setCurrentImage(0);
			}
			bannerHandler.obtainMessage().sendToTarget();
		}
	}

	/**
	 * Releases the resources held by both image loaders; onDestroy calls it.
	 */
	@Override
	public void clean() {
		if (imageLoader != null)
			imageLoader.clean();
		if (imageLoaderWithListener != null)
			imageLoaderWithListener.clean();		
	}

	/**
	 * Opens PostCodeStoreFragment under the tag "storeselection" when the hero teaser button is
	 * tapped.
	 */
	public class CheckAvailabilityClickHandler implements Button.OnClickListener {

		@Override
		public void onClick(View v) {
			PostCodeStoreFragment f = new PostCodeStoreFragment();
			root.pushFragment(f, "storeselection");

		}

	}
	
	public static final EmptyImageGetter EMPTY_IMAGE_GETTER = new EmptyImageGetter();

}
