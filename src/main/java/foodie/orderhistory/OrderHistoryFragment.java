/*
 * Shows one status tab of the order history as a paged, endlessly scrolling list, and opens an
 * order's details when a row is tapped. onCreateView starts the first-page request once.
 * onQueryComplete builds the row adapter over the returned list. onScroll requests the next page
 * whenever the user reaches the last row, and onLoadMoreItems appends that page to the same list.
 * The inLoadingMore and noOrdersLeft flags are shared by these callbacks to keep scroll loading to
 * one request at a time and to stop it after the last page. getType and getFunction choose the
 * status and endpoint sent with every request.
 */
package foodie.orderhistory;

import android.app.Activity;
import android.app.AlertDialog;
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

import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.OrderHistoryItem;
import foodie.util.DataViewContainer;

import java.util.List;

public class OrderHistoryFragment extends BaseFoodieFragment implements
		ImageLoader.ImageLoaderListener, OrderHistoryListener, AbsListView.OnScrollListener,
		DataViewContainer, AdapterView.OnItemClickListener , CancelTaskListener{
	
	public static final String PROCESSING = "processing";
	public static final String COMPLETED = "completed";
	public static final String CANCELLED = "cancelled";
	/**
	 * Page size sent as the limit parameter; a response with fewer rows than this marks the list
	 * as complete.
	 */
	public static int ORDERS_PER_PAGE = 24;

	AlertDialog alert;
	CancelOrderTask cancelTask;

	protected OrderHistoryTask task;
	protected View layout = null;
	protected ListView listView = null;
	protected OrderHistoryPagerAdapter pAdapter = null;
	protected OrderHistoryRowAdapter oAdapter = null;
	protected Activity act;
	protected View progress_loader;

	protected MasterFragmentActivity root;
	protected TextView titleView;
	protected TextView loader_text;
	protected ViewAnimator viewAnimator;
	protected View listLayout;
	protected int num_results;

	protected List<OrderHistoryItem> orders = null;
	/**
	 * Starts true so scrolling cannot request a further page before the first page has arrived.
	 * Only a successful query clears it, so a failed first load also blocks scroll loading.
	 */
	protected Boolean inLoadingMore = true;
	protected Boolean noOrdersLeft = false;
	/**
	 * Last page requested. 0 is the initial request, which sends no page parameter; onScroll
	 * pre-increments it, so scroll loading asks for page 1, then 2, and so on.
	 */
	protected int currentPage = 0;
	protected boolean userScrolling = false;
	/**
	 * Set once the end-of-list toast has been shown, so the toast appears only once per fragment
	 * instance.
	 */
	protected boolean noOrdersLeftWarning = false;

	protected CharSequence previousViewTitle;
	protected ImageLoader imageLoader = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(useActionbar);
		act = this.getActivity();

		// The host activity must be a MasterFragmentActivity. root is needed by initImageLoader
		// and by every task constructor, so it is set before the image loader is built.
		root = (MasterFragmentActivity) act;
		initImageLoader();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle saved) {
		// The inflated layout is kept when the view is re-created, so views are looked up and the
		// first request is started only once per fragment instance.
		if (layout == null) {

			layout = inflater.inflate(R.layout.orderhistory_layout, group,
					false);

			titleView = (TextView) layout
					.findViewById(R.id.orderhistory_title);
			progress_loader = layout.findViewById(R.id.progressloader);
			loader_text = (TextView) progress_loader
					.findViewById(R.id.loadertext);

			listView = (ListView) layout.findViewById(R.id.list_view);
			listView.setClickable(true);
			listView.setOnItemClickListener(this);
			try {
				task = getTask();

				// The first page runs on the AsyncTask thread pool, not on the default executor
				// that later page requests use.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				// Failure to build or start the task shows the error text in the loader area.
				showError();
			}
		}

		return layout;
	}

	@Override
	public void refreshDataView() {
		// Only redraws the rows already held and makes the loader visible again; no request is
		// made here.
		progress_loader.setVisibility(View.VISIBLE);
		if (oAdapter != null) {
			oAdapter.notifyDataSetChanged();
		}

		if (listView != null) {
			listView.invalidateViews();
		}
	}

	protected void initImageLoader() {
		imageLoader = new foodie.mock.foodie4mock.ImageLoader(root, this,
				root.getImageMemoryCache());
		imageLoader.setLoaderResource(R.drawable.light_background);
		imageLoader.setAnimationResource(R.anim.fadein);
	}

	public OrderHistoryTask getTask() throws Exception {

		Bundle params = new Bundle();
		// Differs from getMoreListTask only in sending no page parameter and passing false as the
		// last task argument.
		params.putString("limit", Integer.toString(ORDERS_PER_PAGE));
		params.putString("type", getType());
		OrderHistoryTask task = new OrderHistoryTask(root, this.getFunction(),
				params, this, false);

		return task;

	}

	public OrderHistoryTask getMoreListTask(int page) throws Exception {

		Bundle params = new Bundle();
		params.putString("limit", Integer.toString(ORDERS_PER_PAGE));
		params.putString("type", getType());
		params.putString("page", Integer.toString(page));
		OrderHistoryTask task = new OrderHistoryTask(root, this.getFunction(),
				params, this, true);

		return task;

	}

	protected String getType() {
		return PROCESSING;
	}

	// ----------------------------------------------------------------------
	// Shutdown code.
	// ----------------------------------------------------------------------

	@Override
	public void onDestroy() {
		if (task != null) {
			// cancel(false) does not interrupt a running thread. Only the first-page or latest
			// refresh task is held here; scroll-loaded page tasks are not.
			task.cancel(false);
		}
		cleanAdapters();
		super.onDestroy();
	}

	public void setController(OrderHistoryPagerAdapter pAdapter) {
		this.pAdapter = pAdapter;
	}

	public void updatePageTitle() {

		String str;
		// A count of exactly 1 uses the singular format string; 0, 2 or any other count uses the
		// plural one, and both are formatted with the count.
		if (num_results == 1) {
			str = String.format(root.getText(R.string.order_count).toString(),
					num_results);
		} else {
			str = String.format(root.getText(R.string.orders_count).toString(),
					num_results);
		}
		titleView.setText(str);

	}

	public void cleanAdapters() {
		clean();
	}

	@Override
	public void clean() {
		if (imageLoader != null) {
			imageLoader.clean();
		}
	}

	/**
	 * Callback method to be invoked while the list view is being scrolled.
	 * Tracks whether the user is currently scrolling.
	 * 
	 * @param view
	 *            The view whose scroll state is being reported
	 * @param scrollState
	 *            The current scroll state; 0 means idle.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		userScrolling = (scrollState == 0) ? false : true;
	}

	// ----------------------------------------------------------------------
	// API functionality.
	// ----------------------------------------------------------------------

	protected String getFunction() {
		return "/api/order/list";
	}

	@Override
	public void onLoadMoreItems(Boolean success, List<OrderHistoryItem> orders,
			int num_results) {

		// Appends to the same list the adapter was built over, so notifyDataSetChanged is enough
		// to show the new rows. this.orders is non-null here because scroll loading stays blocked
		// until the first page succeeds.
		this.orders.addAll(orders);
		if (this.orders.size() == 0) {
			showNoItems();
		}
		oAdapter.notifyDataSetChanged();

		// The list is complete when the page is empty, holds less than a full page, or the total
		// from the first page is reached. For example, with 24 per page and 30 in total, page 1
		// returns 6 rows; 6 < 24 and 30 >= 30, so loading stops.
		if (orders.size() == 0 || orders.size() < this.ORDERS_PER_PAGE
				|| this.orders.size() >= this.num_results) {
			noOrdersLeft = true;
		}

		inLoadingMore = false;
	}

	@Override
	public void onQueryComplete(Boolean success, List<OrderHistoryItem> orders,
			int num_results) {

		if (success) {
			// Set invisible
			TextView tv = (TextView) layout
					.findViewById(R.id.no_orders_notice);
			tv.setVisibility(View.GONE);

			// The list and adapter are rebuilt only for the first page or when no list exists yet;
			// otherwise only the existing adapter is notified.
			if (currentPage == 0 || this.orders == null) {
				this.orders = orders;
				this.num_results = num_results;
				if (this.orders.size() == 0) {
					showNoItems();
				}
				oAdapter = new OrderHistoryRowAdapter(root,
						R.layout.orderhistory_row, this.orders);
				oAdapter.setImageLoader(imageLoader);
				listView.setAdapter(oAdapter);
				// The scroll listener is attached only after data exists, so scroll loading cannot
				// start against a missing adapter.
				listView.setOnScrollListener(this);
			}
			oAdapter.notifyDataSetChanged();

			// Same end-of-list test as onLoadMoreItems, but checked against the total passed to
			// this call.
			if (orders.size() == 0 || orders.size() < this.ORDERS_PER_PAGE
					|| this.orders.size() >= num_results) {
				noOrdersLeft = true;
			}
			inLoadingMore = false;
		} else {
			showError();
		}

		// The loader is hidden after success; after failure it stays visible to show the error.
		if (success) {
			progress_loader.setVisibility(View.GONE);
		}
	}

	@Override
	public void onQueryStart(boolean start) {
		// The toast appears only for requests after the first page.
		if (currentPage > 0 && start == true)
			Toast.makeText(act, act.getText(R.string.loading_orders),
					Toast.LENGTH_LONG).show();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (noOrdersLeft == true) {
			// firstVisibleItem + visibleItemCount >= totalItemCount means the last row is on
			// screen. For example, rows 20 to 23 visible out of 24 gives 20 + 4 >= 24.
			if (userScrolling
					&& (firstVisibleItem + visibleItemCount >= totalItemCount)
					&& noOrdersLeftWarning == false) {

				Toast.makeText(act, act.getText(R.string.no_more_orders),
						Toast.LENGTH_LONG).show();
				noOrdersLeftWarning = true;
			}
		} else {
			if (userScrolling
					&& (firstVisibleItem + visibleItemCount >= totalItemCount)
					&& (inLoadingMore == false)) {
				// Set before the task starts, so further scroll events do not start a second
				// request for the same page.
				inLoadingMore = true;
				try {
					// The pre-increment makes the first scroll load request page 1, after the
					// unpaged first request. If building the task throws, currentPage stays
					// advanced and inLoadingMore stays true, so scroll loading stops.
					OrderHistoryTask task = getMoreListTask(++currentPage);

					task.execute();
				} catch (Exception e) {
					Log.e("orderhistorytask",
							"Exception in retrieving more orderhistory items");
					StackTraceElement[] stackTrace = e.getStackTrace();
					for (StackTraceElement i : stackTrace) {
						Log.e("orderhistorytask", i.toString());
					}
				}
			}
		}

	}

	// ----------------------------------------------------------------------
	// Helper methods.
	// ----------------------------------------------------------------------

	public void showError() {
		Resources res = act.getResources();
		// The error text is written into the loader's text view, so the loader container has to
		// stay visible for it to show.
		layout.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);
		TextView notice = (TextView) layout
				.findViewById(R.id.no_orders_notice);
		notice.setVisibility(View.GONE);
		TextView tv = (TextView) layout.findViewById(R.id.loadertext);
		tv.setText(res.getText(R.string.error_perform_action));
		tv.setTextColor(res.getColor(R.color.errortext));
	}

	public void showNoItems() {
		Resources res = act.getResources();
		layout.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);
		TextView tv = (TextView) layout.findViewById(R.id.no_orders_notice);
		tv.setVisibility(View.VISIBLE);

		tv.setText(res.getText(R.string.orderhistory_no_orders));
		tv.setTextColor(res.getColor(R.color.gray));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The position indexes straight into orders, because the adapter was built over that same
		// list.
		int itemPosition = position;

		// ListView Clicked item value

		OrderHistoryItem order = orders.get(itemPosition);
		OrderDetailsFragment o = new OrderDetailsFragment();
		o.setOrder(order);
		o.setType(getType());
		// The details fragment also receives this tab's type before it is pushed.
		root.pushFragment(o, OrderDetailsFragment.TAG);

	}

	@Override
	public void onCancelRequestComplete(boolean result, int position) {
		// The loader is hidden first, then shown again on failure, because showError writes its
		// message inside the loader.
		progress_loader.setVisibility(View.GONE);

		if (result == true) {
			// position must be an index into orders. After the row is removed locally, the pager
			// adapter set through setController reloads every list tab from the server.
			orders.remove(position);
			refreshDataView();
			pAdapter.refreshDataFromServer();
		} else {
			progress_loader.setVisibility(View.VISIBLE);
			showError();
		}

	}

	public void refreshDataFromServer() {
		try {
			// Replaces the held task so that onDestroy cancels the latest one. currentPage is not
			// reset, so onQueryComplete rebuilds the list only while currentPage is still 0.
			task = getTask();
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
