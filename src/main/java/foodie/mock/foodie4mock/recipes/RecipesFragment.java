/*
 * Shows a paged list of recipe suggestions from the recipe API and loads more pages as the user
 * scrolls. onCreateView builds the layout once and starts a RecipeListTask for the first page.
 * onQueryComplete either installs the list and adapter on the first page or appends later pages,
 * then sets noRecipesLeft when a page is short or the total is reached. onScroll requests the next
 * page at the bottom of the list while no load is in flight; inLoadingMore and currentPage guard
 * this, and a failed page rolls currentPage back. Subclasses change the endpoint, title, analytics
 * context and custom view through getFunction, getViewTitle, getFlurryContext and setCustomView.
 */
package foodie.mock.foodie4mock.recipes;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.RecipeGroup;
import foodie.mock.foodie4mock.models.RecipeItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.recipe.RecipeDetailFragment;
import foodie.util.CacheUtil;
import foodie.util.DataViewContainer;

import java.util.List;

public class RecipesFragment extends RecipeSearchBaseFragment implements 
		RecipeListListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, DataViewContainer, ImageLoader.ImageLoaderListener {	
	
	/**
	 * Page size, sent as "limit". A reply with fewer items than this marks the last page.
	 */
	public static int RECIPES_PER_PAGE = 24;	
	protected Activity act;
	protected SharedPreferences prefs;
	protected View layout 			= null;
	protected ListView listView 	= null;
	protected RecipeListTask task   = null;
	protected RecipeFilterTask filterTask = null;
	protected RecipesAdapter oAdapter = null;
	protected ViewAnimator viewAnimator;
	protected View progress_loader;
	protected TextView loader_text;	
	protected RecipesPagerAdapter pAdapter;
	protected List<RecipeItem> recipes = null;
	protected List<RecipeGroup> recipeGroups = null;
	protected int num_results;
	protected CharSequence previousViewTitle;
	private RecipesAdapter oListAdapter;
	private View listLayout;
	private TextView titleView;
	/**
	 * Starts true so that no scroll-triggered load can begin before the first page arrives;
	 * onQueryComplete clears it.
	 */
	private Boolean inLoadingMore = true;
	private Boolean noRecipesLeft = false;
	/**
	 * Page 0 is the one loaded by getTask. onScroll pre-increments this for each further page.
	 */
	private int currentPage = 0;
	private boolean userScrolling = false;
	/**
	 * Makes the no-more-recipes toast appear only once per fragment instance.
	 */
	private boolean noRecipesLeftWarning = false;
	
	protected Cart cart = null;
	/**
	 * Hides the root of RecipeSearchBaseFragment. This one is set in onCreate, while the inherited
	 * one is set only in onCreateOptionsMenu.
	 */
	protected MasterFragmentActivity root = null;
	protected User user = null;
	protected ImageLoader imageLoader = null;


	/**
	 * Builds the first-page request with only a limit. Its cache key combines the endpoint, the
	 * current user's uid (empty when no user), the params and the tenant id, so cached first pages
	 * are kept apart per user and tenant for 24 hours.
	 */
	public RecipeListTask getTask() throws Exception {
		Bundle params = new Bundle();
		CacheInfo cacheInfo = new CacheInfo();
		
		params.putString("limit", Integer.toString(RecipesFragment.RECIPES_PER_PAGE));
		RecipeListTask task = new RecipeListTask(root, this.getFunction(), 
				params, this);
		cacheInfo.namespace = "recipes";
		cacheInfo.cachedHours = 24;
		User currentUser = this.root.getCurrentUser();
		cacheInfo.cacheKey = CacheUtil.generateCacheKey(this.getFunction() + 
				(currentUser != null ? currentUser.getUid() : ""), 
				params, null, this.root.getAppPreferences().getInt("tenant_id", 0));
		
		task.setCacheInfo(cacheInfo);		
		return task;
	}
	
	/**
	 * Builds a request for a later page; for example, page 2 sends limit 24 and page 2. Unlike
	 * getTask, the cache key has no user id. The request is also stored in the task field, which
	 * onDestroy cancels.
	 */
	public RecipeListTask getMoreListTask(int page) throws Exception {
		Bundle params = new Bundle();
		CacheInfo cacheInfo = new CacheInfo();
		
		params.putString("limit", Integer.toString(RecipesFragment.RECIPES_PER_PAGE));
		params.putString("page", Integer.toString(page));
		cacheInfo.namespace = "recipes";
		cacheInfo.cachedHours = 24;
		cacheInfo.cacheKey = CacheUtil.generateCacheKey(this.getFunction(), 
				params, null, this.root.getAppPreferences().getInt("tenant_id", 0));
		
		task = new RecipeListTask(root, this.getFunction(), 
				params, this);
		task.setCacheInfo(cacheInfo);		
		return task;
	}	
	
	public void setCustomView() {
		
	}
	
	public void refreshDataView() {
		updatePageTitle();
      	if (oListAdapter != null) {
      		oListAdapter.notifyDataSetChanged();
      	}
      	if (listView != null) {
      		listView.invalidateViews();
      	}
	}
	
	/**
	 * Uses the singular string when there is exactly one result and the plural one otherwise,
	 * including 0. titleView must exist, so this works only after onCreateView.
	 */
	public void updatePageTitle() {
		String title;
		if (num_results == 1) {
			title = String.format(root.getText(R.string.recipe_count).toString(), num_results);
		} else {
			title = String.format(root.getText(R.string.recipes_count).toString(), num_results);
		}
		this.titleView.setText(title);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setHasOptionsMenu(useActionbar);
        
		// Get the MasterFragmentActivity.
		this.act = getActivity();
		this.root = (MasterFragmentActivity) act;
		this.user = root.getCurrentUser();
		if (this.user != null) {
			this.cart = this.user.getCart();
		}
		this.prefs = root.getPreferences();
		
		// ImageLoader
		this.initImageLoader();
    }
    
    protected void initImageLoader() {
        this.imageLoader = new ImageLoader(this.root, this, this.root.getImageMemoryCache());
        this.imageLoader.setLoaderResource(R.drawable.light_background);
        this.imageLoader.setAnimationResource(R.anim.fadein);
        this.imageLoader.setNoImageResource(R.drawable.recipe_no_image);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	   	
    	// The layout is built once and kept in a field. When the view is recreated, the same view
    	// and list are returned and no new load starts.
    	if (layout == null) {
    	
	    	layout = inflater.inflate(R.layout.recipes_layout, container, false);
			this.titleView = (TextView) layout.findViewById(R.id.recipes_filter_name);
	    	viewAnimator = (ViewAnimator) layout.findViewById(R.id.view_animator);
	    	
    		progress_loader = layout.findViewById(R.id.progressloader);
    		loader_text = (TextView) progress_loader.findViewById(R.id.loadertext);
	       
	    	// List view
    		listLayout = inflater.inflate(R.layout.list_layout, container, false);
    		listView = (ListView) listLayout.findViewById(R.id.list_view);
	    	listView.setClickable(true);
	    	listView.setOnItemClickListener(this);
			viewAnimator.addView(listView);
	    	
	    	// Load recipes
			try {
				task = this.getTask();
				// The first page runs on the thread pool executor. Later pages use execute(),
				// which runs tasks one at a time.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				showError();
			}
			
			// Set the custom view.
			setCustomView();
    	}
    	
    	if (this.getViewTitle() != null) {
    		root.getActionBar().setTitle(this.getViewTitle());
    	}
    	return layout;
    }
        
    @Override
    public void onQueryStart(boolean status) {
    	// Show loading
    	if (currentPage > 0 && status) {
        	Toast.makeText(act, act.getText(R.string.loading_recipes), Toast.LENGTH_LONG).show();
    	}
    }
    
    @Override
    public void onQueryComplete(boolean status, List<RecipeItem> recipes, int num_results) {
    	
    	if (status) {
    		
        	// Show the recipes.
    		progress_loader.setVisibility(View.GONE);
        	progress_loader.startAnimation(root.getFadeOut());
    		
        	viewAnimator.setVisibility(View.VISIBLE);
        	viewAnimator.startAnimation(root.getFadeIn());
    
    		// Initialize recipelist if not initialized yet.
    		if (currentPage == 0 && (this.recipes == null || this.recipes.size() == 0)) {
    			this.recipes = recipes;
    			this.num_results = num_results;
    			this.updatePageTitle();

    			 oListAdapter = this.getRecipesAdapter();
    			 oListAdapter.setImageLoader(this.imageLoader);
			     listView.setAdapter(oListAdapter);
			     listView.setSelector(R.drawable.listview_selector);
			     listView.setOnScrollListener(this);
    		} else {
    			this.recipes.addAll(recipes);
    		}
    		
    		oListAdapter.notifyDataSetChanged();
    		
    		// Example: with 24 per page and num_results 50, pages arrive with 24, 24 and 2 items.
    		// After the third page, that page is short and 50 items are held, so loading stops.
    		if (recipes.size() == 0
    				|| recipes.size() < RECIPES_PER_PAGE
    				|| this.recipes.size() >= num_results) {
    			noRecipesLeft = true;
    		}
    		inLoadingMore = false;
    		
    	} else if (currentPage > 0) {
    		
    		// A failed later page undoes the increment made in onScroll, so the same page is
    		// requested on the next scroll to the bottom.
    		currentPage--;
    		inLoadingMore = false;
    		Toast.makeText(act, act.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
    	} else {
    		
    		showError();
    	}
    }
    
    /**
     * Builds the adapter from the class that AppConfig resolves for "recipes.RecipesAdapter",
     * using a (MasterFragmentActivity, int, Object) constructor. If the lookup or construction
     * throws, the stack trace is printed and a plain RecipesAdapter is built instead.
     */
    private RecipesAdapter getRecipesAdapter() {
    	
    	Class<?> fragmentClass = AppConfig.loadDynamicClass("recipes.RecipesAdapter");
       	Class<?> []cArg = new Class[3]; 
    		cArg[0] = MasterFragmentActivity.class;
    		cArg[1] = int.class;
    		cArg[2] = Object.class;
    	
    	RecipesAdapter adapter = null;
    	
    	try {
    		adapter = (RecipesAdapter) fragmentClass
				.getDeclaredConstructor(cArg)
				.newInstance(root, R.layout.recipe_list_item, recipes);
    	} catch (Exception e) {
			e.printStackTrace();
		}    	
    	
    	if (adapter == null) {
    		adapter = new RecipesAdapter(root, R.layout.recipe_list_item, recipes);
    	}
    	
    	return adapter;
    }

    /**
     * Replaces the loader's spinner with an error message in the error colour. It needs layout, so
     * it works only after onCreateView.
     */
    public void showError() {
    	
		Resources resources = act.getResources();
		
		layout.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);
		TextView tv = (TextView) layout.findViewById(R.id.loadertext);
		tv.setText(resources.getText(R.string.error_perform_action));
		tv.setTextColor(resources.getColor(R.color.errortext));
    }
    
    // Override this method to set an action bar title for this view.
    // With null, the title is left unchanged.
    public CharSequence getViewTitle() {
    	return null;
    }
    
	/*
	 * User actions
	 */
    @Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
    	
    	flurryRecipeDetailCall();
    	
		// Start recipe view.
    	Fragment fragment = AppConfig.getClassFragment("recipe.RecipeDetailFragment");
    	
    	if (fragment == null) {
    		fragment = new RecipeDetailFragment();
    	} 
		Bundle bundle = new Bundle();
		bundle.putString("guid", recipes.get(pos).getGuid());
		bundle.putString("easiness", recipes.get(pos).getEasiness());
		fragment.setArguments(bundle);
		root.pushFragment(fragment, "recipe"); 
    }
    
    protected void flurryRecipeDetailCall() {
    	this.root.agent.logEvent("Recipes - Recipe Detail " + 
    			this.getFlurryContext());
    }
    
    protected String getFlurryContext() {
    	return "(Suggestions)";
    }
    
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// We don't load more recipes if we have only a limited number of recipes,
		// and those have been shown already.
      	if (noRecipesLeft) {
          	// The bottom is reached when first visible index plus visible count covers the item
          	// count, for example 20 + 4 >= 24. userScrolling ignores onScroll calls that come from
          	// layout changes rather than from the user.
          	if (userScrolling && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
          		if (!noRecipesLeftWarning) {
	          		Toast.makeText(act, act.getText(R.string.no_more_recipes), Toast.LENGTH_LONG).show();
	          		noRecipesLeftWarning = true;
          		}
          	}
        } else if (userScrolling && ((firstVisibleItem + visibleItemCount) >= totalItemCount) && inLoadingMore == false) {
          	inLoadingMore = true;
        	// Get the next page of recipes
          	try
          	{
            	// currentPage is raised before the request, so the first extra request asks for
            	// page 1.
            	RecipeListTask task = getMoreListTask(++currentPage);
              	task.execute();
          	}
          	catch (Exception e)
          	{
          		Log.e("recipetask", "Exception in retrieving more recipes suggestion");
          		for (StackTraceElement ste : e.getStackTrace())
          		{
          			Log.e("recipetask", ste.toString());
          		}
          	}
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any state other than idle, including a fling, counts as the user scrolling.
        userScrolling = scrollState != SCROLL_STATE_IDLE;
	}

	protected String getFunction() {
		return "/api/recipe/suggestions";
	}
	
	public void setController(RecipesPagerAdapter pAdapter) {
		this.pAdapter = pAdapter;
	}
	
	@Override
	public void onDestroy() {				
		if (this.task != null) {
			// cancel(false) lets background work finish, but its result is not delivered to
			// onPostExecute. Only the task last stored in the field is cancelled.
			this.task.cancel(false);
		}
		this.cleanAdapters();
		super.onDestroy();		
	}
	
	public void cleanAdapters() {
		this.clean();
	}
	
	@Override
	public void clean() {
		if (this.imageLoader != null) {
			this.imageLoader.clean();
		}	
	}
}
