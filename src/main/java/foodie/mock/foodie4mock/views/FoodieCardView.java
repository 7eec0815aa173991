/*
 * Builds the card for a detail page: a large background image, an optional side image, and a
 * TabHost whose tab strip is tinted with the app's primary color. In portrait it also links an
 * outer DetailScrollView to an InnerScrollView. The constructors only inflate the layout.
 * setupImageLoader must run before setBackgroundImage or clean, since it creates the main image
 * loader. setupScroller reads view positions and heights, so it needs views that are already laid
 * out. Swipes on the inner scroller switch tabs.
 */
package foodie.mock.foodie4mock.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;

public class FoodieCardView extends FrameLayout implements ImageLoader.ImageLoaderListener {


	protected Context context;
    protected MasterFragmentActivity root;
    protected ImageLoader imageLoader;
    protected ImageLoader sideImageLoader;
	protected ShapeDrawable loader;
	protected ShapeDrawable transparent;
	protected InnerScrollView innerScroller;
	protected DetailScrollView scrollView;
	protected TabHost tabHost;
    protected ImageView backgroundImage;
	protected ImageView sideImage;

	public FoodieCardView(Context context) {
		super(context);
        try {
            // The cast fails for other contexts; root then stays null and the tab color step is
            // skipped.
            root = (MasterFragmentActivity) context;
        }
        catch(Exception e) {
            // Context is not a MasterFragmentActivity
        }
		inflateMe();
	}

	public FoodieCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        try {
            root = (MasterFragmentActivity) context;
        }
        catch(Exception e) {
            // Context is not a MasterFragmentActivity
        }
		inflateMe();
	}

	public FoodieCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
        try {
            root = (MasterFragmentActivity) context;
        }
        catch(Exception e) {
            // Context is not a MasterFragmentActivity
        }
		inflateMe();
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Sets the background image. This is the large, parallax-y image.
	 * @param url
	 */
	public void setBackgroundImage(String url, int width, int height, int noImageResource) {
    	// Uses imageLoader, which exists only after setupImageLoader has run.
    	imageLoader.setNoImageResource(noImageResource);
        imageLoader.DisplayImage(url, context, backgroundImage, width, height);
    }

	public void setSideImage(String url, int width, int height, int noImageResource) {
		// A non-positive resource id keeps the loader's current no-image setting.
		if (noImageResource > 0) {
			sideImageLoader.setNoImageResource(noImageResource);
		}
		sideImage.setVisibility(View.VISIBLE);
		sideImageLoader.DisplayImage(url, context, sideImage, width, height);
	}

    protected void inflateMe() {
    	// Prepare inflater
    	context = getContext();
        LayoutInflater.from(context).inflate(R.layout.foodie_card_view,this, true);
    	
        backgroundImage = (ImageView) findViewById(R.id.background_image);
		sideImage = (ImageView) findViewById(R.id.side_image);
		sideImageLoader = new ImageLoader(context, this, null);

		tabHost = (TabHost) findViewById(R.id.tabhost);
		// TabHost.setup must run before tabs are added when the host is not inside a TabActivity.
		tabHost.setup();

		// Explicitely set background for custom tab indicator layouts
        View tabTitle = findViewById(android.R.id.tabs);
        if (root != null) {
            // Manually set the background color
            int color = AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, 0, root);
            // Falls back to the "primary_color" preference when AppConfig returns 0; if both give
            // 0, the tab strip keeps its layout background.
            if (color == 0) {
                if (root.getAppPreferences().contains("primary_color")) {
                    color = Color.parseColor(root.getAppPreferences().getString("primary_color", "0"));
                }
            }
            if (color != 0) {
                tabTitle.setBackgroundDrawable(new ColorDrawable(color));
            }
        }
	}

	public void setupImageLoader(int width, int height, int transparentHeight) {
		// A light gray placeholder of the given size, shown while images load.
		loader = new ShapeDrawable();
		loader.setIntrinsicWidth(width);
		loader.setIntrinsicHeight(height);
		loader.getPaint().setColor(context.getResources().getColor(R.color.light_gray));

		imageLoader = new ImageLoader(context, this, null);
		imageLoader.setLoaderDrawable(loader);
		imageLoader.setAnimationResource(R.anim.fadein);

		// In landscape the transparent mask is left untouched.
		if (!isLandscape()) {
			transparent = new ShapeDrawable();
			transparent.setIntrinsicWidth(width);
			transparent.setIntrinsicHeight(transparentHeight);
			transparent.setAlpha(0);

			ImageView transMask = (ImageView) findViewById(R.id.transparent_mask);
			transMask.setImageDrawable(transparent);
		}
	}

	public TabHost getTabHost() {
		return tabHost;
	}

	public ViewGroup getInfoPane() {
		return ((ViewGroup) findViewById(R.id.info_pane));
	}

	public void toggleInfoPane(final boolean visible) {
        // Not needed here
	}

	public void setInnerScrollerHeight() {

		ViewGroup infoPane = (ViewGroup)findViewById(R.id.info_pane);
		View container = findViewById(R.id.frame_container);
		View cartContainer = findViewById(R.id.add_to_cart_container);
		innerScroller = (InnerScrollView)findViewById(R.id.inner_scroller);
		// Height left for the inner scroller is the container height minus the first tab's height
		// and any visible info and cart panes. For example, 1200 − 100 − 300 − 150 = 650 px.
		int maxScrollViewHeight = container.getHeight() - tabHost.getTabWidget().getChildAt(0).getLayoutParams().height;

		if(infoPane.getVisibility() == View.VISIBLE) {
			maxScrollViewHeight -= infoPane.getHeight();
		}

		if(cartContainer.getVisibility() == View.VISIBLE) {
			maxScrollViewHeight -= cartContainer.getHeight();
		}

		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxScrollViewHeight);
		innerScroller.setLayoutParams(layout);
	}

	public void setupScroller() {

		ViewGroup infoPane = (ViewGroup)findViewById(R.id.info_pane);
		innerScroller = (InnerScrollView)findViewById(R.id.inner_scroller);
		if (!isLandscape()) {
			scrollView = (DetailScrollView) findViewById(R.id.main_scroller);
			// The outer scroller moves until the info pane reaches the top, then hands scrolling
			// to the inner scroller.
			scrollView.setOffset(infoPane.getTop());
			scrollView.setImageScroller(backgroundImage);
			scrollView.setInnerScroller(innerScroller);

			setInnerScrollerHeight();
		}
		innerScroller.setOnSwipeListener(new InnerScrollView.onSwipeListener() {
			// The tab count is read once, when the listener is created, so tabs added later are
			// not counted.
			int tabsCount = tabHost.getTabWidget().getTabCount();

			// A right swipe moves to the previous tab and a left swipe to the next, each resetting
			// the inner scroller to the top; at either end nothing happens.
			@Override
			public void onSwipeRight() {
				int current = tabHost.getCurrentTab();
				if (current > 0) {
					tabHost.setCurrentTab(--current);
					innerScroller.scrollTo(0, 0);
				}
			}

			@Override
			public void onSwipeLeft() {
				int current = tabHost.getCurrentTab();
				if (current < tabsCount - 1) {
					tabHost.setCurrentTab(++current);
					innerScroller.scrollTo(0, 0);
				}
			}
		});
	}

    /**
     * Cleans this view's image loaders.
     */
	@Override
	public void clean() {
        // Needs both loaders, so setupImageLoader must have run first.
        sideImageLoader.clean();
		imageLoader.clean();
	}
}
