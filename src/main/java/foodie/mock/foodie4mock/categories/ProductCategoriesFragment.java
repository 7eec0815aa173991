/*
 * Shows a two-level expandable list of product categories for the current user's store, fetched
 * with background CategoryTask requests. onCreateView inflates the layout once and starts the
 * top-level request (category "0"). Results come back through onQueryComplete, the
 * CategoryListener callback. A top-level result builds topList and the adapter. A subcategory
 * result is merged into the matching topList group. Clicking a group fetches its children once.
 * Clicking a child, or a group with fewer than two children, pushes a ProductsFilterFragment.
 * Every started task is kept in catTasks so onDestroy can cancel it, and subclasses change
 * behaviour through the protected hook methods.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.models.ProductGroup;
import foodie.util.CacheUtil;
import foodie.util.DataViewContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProductCategoriesFragment extends ProductSearchBaseFragment
implements CategoryTask.CategoryListener, DataViewContainer, ImageLoader.ImageLoaderListener{

	/**
	 * Null until the first onCreateView; once set, later onCreateView calls return the same view
	 * without fetching again.
	 */
	protected View layout = null;
	/**
	 * Only the most recently started task; catTasks holds all of them.
	 */
	protected CategoryTask catTask = null;
	private final List<CategoryTask> catTasks = new ArrayList<CategoryTask>();
	protected Activity act;
	protected String DOMAIN = "Categories";
	protected String type;
	/**
	 * Group positions whose children were already requested, so repeated clicks on a group do not
	 * start another fetch.
	 */
	protected List<Integer> expPositions = new ArrayList<Integer>();
	protected MasterFragmentActivity root;
	protected PagerTabStrip pagerTab;
	/**
	 * Top-level groups, built from the first successful top-level result; subcategory results
	 * append children into these entries in place.
	 */
	protected ArrayList<ProductGroup> topList;
	protected ImageLoader imageLoader = null;
	/**
	 * Set to this in initView and handed to every CategoryTask, so initView must run before any
	 * fetch.
	 */
	protected CategoryTask.CategoryListener listener;
	protected List<ProductGroup> children;
	protected ProductCategoryAdapter oAdapter;
	protected ExpandableListView listView;
	protected final String OFFER_CATEGORY			= "-5001";
	protected final String PERSONAL_CATEGORY		= "-5002";
	protected final String FEATURED_CATEGORY		= "-5003";
	protected final String FAVOURITES_CATEGORY		= "-5004";
	protected final String SUGGESTIONS_CATEGORY		= "-5003";

	CategoryPagerAdapter pAdapter;
	/**
	 * Set once in onCreate, so every successful result logs the time since the fragment was
	 * created, not since its own request.
	 */
	long startTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this.getActivity();
		// The host activity must be a MasterFragmentActivity or this cast throws; initImageLoader
		// relies on root, so it runs after.
		root = (MasterFragmentActivity)act;
		
		startTime = System.currentTimeMillis();

		initImageLoader();
	}
	
	protected ProductsFilterFragment getProductsFilterFragment() {		
		return new ProductsFilterFragment();
	}
	
	protected void initImageLoader() {
		// Uses the activity's shared memory cache and shows product_no_image for rows without an
		// image.
		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
		imageLoader.setNoImageResource(R.drawable.product_no_image);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle saved) {
	
		if(layout == null) {
			this.type = "PT,KT";
			initView(inflater, group);
			String topCategoryId = "0";
			// The name is store guid + type + category id, e.g. store guid G gives "GPT,KT0" for
			// the top level.
			String filename = root.getCurrentUser().getStoreGuid()+type+topCategoryId;
			// Position -1 is never used as an index, because retrieveCategoriesFromApi reads
			// topList only when topLevel is false.
			retrieveCategories(filename, true, topCategoryId, -1);	
		}
		
		return layout;
	}
	

	@Override
	public void onQueryStart(boolean loader) {
		
	}
	
	/**
	 * Override this method to add / modify categories
	 */
	protected ProductGroup customCategoryConvert(ProductGroup category, boolean toplevel) {
		return category;
	}

	@Override
	public void onQueryComplete(boolean success, ProductGroup category, boolean topCategory) {
		// Three outcomes are handled: success, a failed subcategory fetch, and a failed top-level
		// fetch.
		if(success) {
			
			layout.findViewById(R.id.progressloader).setVisibility(View.GONE);
			
			long resultTime = System.currentTimeMillis() - startTime;
			root.agent.logTime("LoadTime", resultTime);
			root.agent.logEvent("Timing - Productlist loading time in milliseconds: ", String.valueOf(resultTime));
			
			
			// Only top-level results pass through the customCategoryConvert hook.
			if(topCategory) category = customCategoryConvert(category, true);
			children = category.getChildren();
			
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.SORTED_KT_PT)) {
				Collections.sort(children, new Comparator<ProductGroup>() {	
					@Override
					public int compare(ProductGroup lhs, ProductGroup rhs) {

						// Sorts by type, highest first: with types 1 and 2, rhs - lhs is positive
						// for (1, 2), so the type 2 group comes first.
						return rhs.getType() - lhs.getType();
						
					}
				});
			}
			
			// A subcategory result finds its group by id, removes the loading placeholder if it is
			// the first child, and appends the fetched children; if no id matches, nothing is
			// added but the adapter still refreshes.
			if (!topCategory) {
				ProductGroup catItem = null;
				for(ProductGroup item: topList) {
					if(item.getId().contentEquals(category.getId())) {
						List<ProductGroup> topChildren = item.getChildren();
						if (topChildren.size() > 0 && topChildren.get(0).getName().contentEquals(getResources().getString(R.string.loading))) {
							topChildren.remove(0);
						}
						catItem = item;
						break;
					}
				}
				if(catItem != null) {
					for(ProductGroup child : children) {
						catItem.addChild(child);
					}
				}			
				Log.d("FoodieCache", "updating view");
				oAdapter.updateList(topList);
				oAdapter.notifyDataSetChanged();
				
			} else {
				// Copies the children so that addCustomCategories changes this fragment's own
				// list.
				topList = new ArrayList<ProductGroup>(children);
				
				// Allow overriding class to add folders
				topList = addCustomCategories(topList);
				
				layout.findViewById(R.id.progressloader).setVisibility(View.GONE);
				listView = (ExpandableListView) layout.findViewById(R.id.product_exp_list);
				listView.setSelector(R.drawable.listview_selector);
							
				// A config flag picks the adapter class; both adapters receive the same topList
				// reference that later merges mutate.
				if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CATEGORISED_OFFERS))
					oAdapter = new ProductsCategoryWithOffersAdapter(root, topList);
				else
					oAdapter = new ProductCategoryAdapter(root, topList);
				
				oAdapter.setImageLoader(imageLoader);
				if(listView != null) listView.setAdapter(oAdapter);
			}

			// Listeners are attached again on every successful result; they read topList when a
			// click happens, not when they are attached.
			listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					
					// Allow custom processing of group click first
					if (customGroupClick(topList.get(groupPosition).getId())) {
						// A true result from the hook consumes the click, so the group neither
						// expands nor fetches.
						return true;
					}
					
					if (!parent.isGroupExpanded(groupPosition)
							&& !expPositions.contains(groupPosition)) {
						// The position is recorded before the fetch starts, so clicks made while
						// the request is running do not start a second task.
						expPositions.add(groupPosition);

						String filename = root.getCurrentUser().getStoreGuid()+type+topList.get(groupPosition).getId();

						customRetrieveCategories(filename, false, topList.get(groupPosition).getId(), groupPosition);
						
						
						// The group is treated as a leaf only if both its reported count and its
						// loaded children are below two; it then opens the product list directly,
						// while the fetch started above still runs.
						if (topList.get(groupPosition).getNumChildren() < 2
								&& topList.get(groupPosition).getChildren().size() < 2) {

							ProductsFilterFragment frag = getProductsFilterFragment();
							// This fragment's own argument bundle is modified and handed to the
							// new fragment, so the fragment must have arguments set.
							Bundle args = getArguments();
							args.putString("category_id", topList.get(groupPosition).getId());
							args.putBoolean("show_items", topList.get(groupPosition).isShowItems());
							frag.setArguments(args);
							
							frag.setHasOptionsMenu(true);
							
							
							root.agent.logEvent("Products - Sub Category Opened");

							root.pushFragment(frag, "productlist");
							updateActionBarTitle(Util.capitalize(topList.get(
									groupPosition).getName()));

						}
					}
					// Returning false keeps the list's default expand and collapse behaviour.
					return false;
				}
			});

			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {

					// Rows without an id are skipped; the loading placeholder made by
					// addLoadingChild is given only a name.
					if (topList.get(groupPosition).getChildren()
							.get(childPosition).getId() != null) {
						
						// Allow only one click at a time (to prevent double loading)
						listView.setClickable(false);
						
						// This is the same shared bundle, so keys set by an earlier group click,
						// such as show_items, are still in it.
						Bundle args = getArguments();
						args.putString(
								"category_id",
								topList.get(groupPosition).getChildren()
										.get(childPosition).getId());
						
						ProductsFilterFragment frag = getProductsFilterFragment();
						frag.setArguments(args);
						
						root.pushFragment(frag, "productlist");
						
						listView.setClickable(true);
					}
					
					return false;
				}
			});
			

			
		} else if (!topCategory) {
			// A failed subcategory fetch drops the loading rows and lets those groups be fetched
			// again.
			for (int i = 0; i < topList.size(); i++) {
				List<ProductGroup> topChildren = topList.get(i).getChildren();
				if (topChildren.size() > 0 && topChildren.get(0).getName().contentEquals(getResources().getString(R.string.loading)))
					topChildren.remove(0);
				if (topChildren.isEmpty())
					expPositions.remove(Integer.valueOf(i));
			}
			oAdapter.notifyDataSetChanged();
			Toast.makeText(root, R.string.error_perform_action, Toast.LENGTH_SHORT).show();
		} else {
			// Top-level failure: the list is never built, so the progress bar is hidden and an
			// error message is shown in the loader text.
			Resources resources = root.getResources();
			layout.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);
			TextView tv = (TextView) layout.findViewById(R.id.loadertext);
			if(tv != null) {
				tv.setText(resources.getText(R.string.error_perform_action));
				tv.setTextColor(resources.getColor(R.color.errortext));
				tv.setVisibility(View.VISIBLE);
			 }
		}
	}
	
	protected void updateActionBarTitle(CharSequence title) {
		// Requires the host activity to have an action bar.
		root.getActionBar().setTitle(title);
	}
	
	/**
	 * Override this method to do custom actions after group item is clicked.
	 * @return true if processing should not continue, false otherwise
	 */
	protected boolean customGroupClick(String id) {
		return false;		
	}
	
	/**
	 * Override this method to do custom category retrieving, such as storing a group first.
	 * By default this simply calls retrieveCategories
	 */
	protected void customRetrieveCategories(String filename, boolean topLevel, String categoryId, int groupPosition) {
		retrieveCategories(filename, topLevel, categoryId, groupPosition);
	}
	
	
	/**
	 * Override to modify categories data args (might be more efficient than overriding retrieveCategories)
	 */
	protected Bundle createCategoryArguments(String category_id) {
		// E.g. "12" gives entry_type "PT,KT" and category_id "12"; the top level "0" sends no
		// category_id.
		Bundle params = new Bundle();
		params.putString("entry_type", type  );
		if (!category_id.contentEquals("0")) {
			params.putString("category_id", category_id);
		}
		return params;		
	}
	
	protected void initView(LayoutInflater inflater, ViewGroup group) {
		pAdapter = root.getCategoryPagerAdapter();
		// Inflated without attaching; the fragment framework attaches the returned view.
		layout =  inflater.inflate(R.layout.product_category_row, group, false);
		listView = (ExpandableListView) layout.findViewById(R.id.product_exp_list);
		listener = this;
	}

	protected void retrieveCategories(String filename,
			boolean topLevel, String categoryId, int groupPosition) {
		
		// Exceptions thrown while building or starting the task are only printed here.
		try {
			retrieveCategoriesFromApi(filename, topLevel, categoryId, groupPosition);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void retrieveCategoriesFromApi(String filename, boolean topLevel, String categoryId, int groupPosition) throws Exception {
		
		Log.v("filecache", "no cache, fetching from api");
		
		Bundle params = createCategoryArguments(categoryId);
		// An empty store country falls back to the saved "language" preference and then to the
		// app's UI language.
		String lang = root.getCurrentUser().getSelectedStoreCountry();

		if (lang.equals("")) {
			lang = root.getPreferences().getString("language", AppConfig.getInstance().getUILanguage());
		}

		params.putString("language", lang );

		// A placeholder row is added only when the group reports more than one child; smaller
		// groups are opened directly by the group click, so a placeholder would not be seen there.
		if (!topLevel && topList.get(groupPosition).getNumChildren() > 1)
			addLoadingChild(groupPosition);

		catTask = new CategoryTask(root,
				getFunction(), params, listener, topLevel);
		catTasks.add(catTask);

		// Results are cached for 24 hours; the key combines the endpoint, all params (language and
		// category id included), the store guid and the tenant id (default 0), so each store and
		// language gets its own entry.
		CacheInfo cacheInfo = new CacheInfo();
		cacheInfo.cachedHours = 24;
		cacheInfo.namespace = DOMAIN;
		cacheInfo.cacheKey = CacheUtil.generateCacheKey( getFunction(), params, root.getCurrentUser().getStoreGuid(), root.getAppPreferences().getInt("tenant_id",0));
		catTask.setCacheInfo(cacheInfo);

		// The thread pool lets several category requests run at once instead of queuing them one
		// after another.
		catTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected void addLoadingChild(int groupPosition) {
		// Has only a name, which onQueryComplete matches to find and remove it.
		ProductGroup loading = new ProductGroup();
		loading.setName(getResources().getString(R.string.loading));
		topList.get(groupPosition).addChild(loading);
		oAdapter.updateList(topList);
		oAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void refreshDataView() {
		if (listView != null) {
			listView.invalidate();
			listView.requestLayout();
		}
		if (oAdapter != null)
			oAdapter.notifyDataSetChanged();
	}

	protected ArrayList<ProductGroup> addCustomCategories(ArrayList<ProductGroup> list) {
		return list;
	}
	
	/**
	 * The endpoint is also part of the cache key.
	 */
	protected String getFunction() {
		return "/api/entry/category_children";
	}

	@Override
	public void onDestroy() {
		// Every started task is cancelled. A cancelled AsyncTask does not reach
		// onPostExecute.
		for (CategoryTask task : catTasks) {
			task.cancel(true);
		}
		
		// Image loader resources are released after the tasks are stopped.
		clean();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		
		if(listView != null) {
			listView.invalidate();
			// invalidateViews makes every visible row bind again on resume.
			listView.invalidateViews();
			listView.requestLayout();
		}
		
		super.onResume();
	}

	@Override
	public void clean() {
		if (imageLoader != null) imageLoader.clean();
	}
	
}
