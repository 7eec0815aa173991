package foodie.mock.foodie4mock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import fi.foodie.Foodie.R;
import foodie.replacement.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BiFunction;

/**
 * The host's part of a run under Robolectric: starts the API replacement, points the app at it, launches
 * MasterFragmentActivity as the manifest's launcher does, and lets a person's steps act on the screen
 * (tap a text, type into a field, back) and read it (visible texts, a PNG). The start command and the
 * job tests both go through it.
 */
public class AppDriver {
	public final ApiServer server;
	public final ActivityController<MasterFragmentActivity> controller;
	public final MasterFragmentActivity activity;

	private AppDriver(ApiServer server) {
		this(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private AppDriver(ApiServer server, Intent launch) {
		this.server = server;
		System.setProperty("foodie.api_url", server.url());
		System.setProperty("foodie.image_domain", server.url());
		ApiServer.OUTSIDE_PATHS.forEach((setting, path) -> System.setProperty(setting, server.url() + path));
		warmUpNativeGraphics();
		// The device's sound: Robolectric's media player plays only what it is told of (the scanner's beep).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.beep), new ShadowMediaPlayer.MediaInfo(200, 0));
		controller = Robolectric.buildActivity(MasterFragmentActivity.class, launch).setup();
		activity = controller.get();
		settle();
	}

	/**
	 * Robolectric's native graphics sets up its JNI class references on first use; when that first use
	 * is two of the app's image decodes at once on background threads, the process aborts. So the host
	 * decodes one small file on the main thread first.
	 */
	private static void warmUpNativeGraphics() {
		try {
			File file = File.createTempFile("warmup", ".png");
			try (OutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			BitmapFactory.decodeFile(file.getPath());
			file.delete();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the replacement and the app, and waits until the app's loading is done. */
	public static AppDriver start() throws Exception {
		return new AppDriver(newProcess(ApiServer.start()));
	}

	/** A new process of the app starts in the device's language, whatever an earlier one set. */
	private static ApiServer newProcess(ApiServer server) {
		Locale.setDefault(Locale.US);
		return server;
	}

	/** Closes the app's activity and launches it again, as the launcher icon does; the app's stored data stays. */
	public AppDriver relaunch() {
		controller.pause().stop().destroy();
		return new AppDriver(newProcess(server));
	}

	/** The app's own restart (it finishes and starts its activity again), as Android carries it out. */
	public AppDriver restarted() {
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (!activity.isFinishing() || next == null)
			throw new AssertionError("the app did not restart; the screen shows " + texts());
		// the finished activity's dialogs go with it, as its windows do on Android
		for (View w : windows()) {
			Context c = w.getContext();
			while (c instanceof ContextWrapper && c != activity)
				c = ((ContextWrapper) c).getBaseContext();
			if (c == activity && w != activity.getWindow().getDecorView())
				activity.getWindowManager().removeViewImmediate(w);
		}
		controller.pause().stop().destroy();
		return new AppDriver(server, next);
	}

	public void stop() {
		server.stop();
	}

	/**
	 * Runs the main looper, its clock moving on so that animations and delayed posts play, until it and
	 * the background tasks (AsyncTasks) are all idle, for 30 s of real time at most.
	 */
	public void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (View w : windows())
				computeScroll(w);
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && serialIdle() && !handingOver()
					&& shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
			try {
				Thread.sleep(idle ? 20 : 5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Whether AsyncTask's serial executor, which runs the app's tasks one after another, holds none: a task
	 * stays its active one from its hand-over to the pool until it has posted its result.
	 */
	private static boolean serialIdle() {
		try {
			Object serial = AsyncTask.SERIAL_EXECUTOR;
			Field active = serial.getClass().getDeclaredField("mActive");
			Field tasks = serial.getClass().getDeclaredField("mTasks");
			active.setAccessible(true);
			tasks.setAccessible(true);
			synchronized (serial) {
				return active.get(serial) == null && ((java.util.Collection<?>) tasks.get(serial)).isEmpty();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Whether a task is on its way to an AsyncTask thread: the pool hands it over through a queue that
	 * is always empty, and the thread counts as active only once it runs it, so under load a task can
	 * be neither queued nor active for a while. Such a thread is runnable; an idle one waits.
	 */
	private static boolean handingOver() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("AsyncTask #") && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED))
				return true;
		return false;
	}

	/** What a frame's drawing does for scrolling views: the drawer's slide and scrollers move on. */
	private void computeScroll(View v) {
		v.computeScroll();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				computeScroll(((ViewGroup) v).getChildAt(i));
	}

	/** The root views of the app's windows (the activity's, then dialogs and popups), bottom to top. */
	@SuppressWarnings("unchecked")
	public List<View> windows() {
		try {
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			List<View> list = new ArrayList<>((List<View>) views.get(instance));
			list.removeIf(v -> !v.isShown());
			return list;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts a person sees, window by window in the order of the view tree. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		for (View w : windows())
			collectTexts(w, out);
		return out;
	}

	private void collectTexts(View v, List<String> out) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t == null || t.length() == 0)
				t = ((TextView) v).getHint();
			if (t != null && t.toString().trim().length() > 0)
				out.add(t.toString().trim());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Taps the topmost visible view showing this text, or described by it (an image button such as the
	 * drawer's "Open menu"), else the empty field showing it as its hint: its clickable parent, or its row in a list.
	 */
	public void tap(String text) {
		View target = shown(text);
		for (View v = target; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable()) {
				v.performClick();
				break;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				if (!(list.getAdapter() instanceof ListAdapter) || ((ListAdapter) list.getAdapter()).isEnabled(position))
					list.performItemClick(v, position, list.getItemIdAtPosition(position));
				break;
			}
		}
		settle();
	}

	/** The topmost visible view showing this text or described by it, else the empty field showing it as its hint. */
	private View shown(String text) {
		View target = null;
		for (View w : windows()) {
			View found = findText(w, text);
			if (found != null)
				target = found;
		}
		if (target == null)
			for (View w : windows()) {
				View found = findHint(w, text);
				if (found != null)
					target = found;
			}
		if (target == null)
			throw new AssertionError("no view shows \"" + text + "\"; the screen shows " + texts());
		return target;
	}

	/** Swipes across the view showing this text by four tenths of the screen's width: leftward or rightward. */
	public void swipe(String text, boolean leftward) {
		touch(text, 0, 0, (int) ((leftward ? -0.4f : 0.4f) * activity.getWindow().getDecorView().getWidth()));
	}

	private View findText(View v, String text) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return null;
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())
				|| text.equals(String.valueOf(v.getContentDescription())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Types into the topmost visible field with this id name (as R.id names it), the one on the screen first. */
	public void type(String idName, String text) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		TextView field = null;
		for (View w : windows()) {
			View v = findOnScreen(w, id);
			if (v == null)
				v = w.findViewById(id);
			if (v instanceof TextView && v.isShown())
				field = (TextView) v;
		}
		if (field == null)
			throw new AssertionError("no visible field " + idName);
		field.requestFocus();
		field.setText(text);
		settle();
	}

	/** The view with this id that shows on the screen (a pager keeps its other pages laid out beside it). */
	private View findOnScreen(View v, int id) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return null;
		if (v.getId() == id)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findOnScreen(((ViewGroup) v).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Presses back: a dialog on top takes it, else the activity. */
	public void back() {
		List<View> ws = windows();
		View top = ws.get(ws.size() - 1);
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/**
	 * Draws the windows, bottom to top, into one PNG of the screen's size. View animations (fade-ins)
	 * start on their first frame, so a first frame is drawn and the clock moves on a second before the one
	 * that is kept.
	 */
	public void screenshot(File png) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		drawScreen(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		drawScreen(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void drawScreen(Canvas canvas) throws Exception {
		canvas.drawColor(Color.WHITE);
		for (View w : windows()) {
			// A frame's time, as the framework sets it before it draws: animations read it.
			Field attachInfo = View.class.getDeclaredField("mAttachInfo");
			attachInfo.setAccessible(true);
			Object info = attachInfo.get(w);
			Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
			drawingTime.setAccessible(true);
			drawingTime.setLong(info, SystemClock.uptimeMillis());
			int[] at = new int[2];
			w.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			w.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Scrolls the view showing this text into sight, as a person's swipe does: the scrolling views
	 * around it move as Android's accessibility scroll asks them to. While no view shows it, a finger
	 * drags the topmost list or scroll view that goes further down, whose rows come as they scroll in.
	 */
	public void reveal(String text) {
		View target = null;
		for (List<String> seen = null; ; ) {
			for (View w : windows())
				target = target != null ? target : findAny(w, text);
			if (target != null)
				break;
			View list = null;
			for (View w : windows())
				list = scrollable(w, list);
			if (list == null || texts().equals(seen))
				throw new AssertionError("no view shows \"" + text + "\"; the screen shows " + texts());
			seen = texts();
			drag(list, list.getHeight() / 2, true);
		}
		target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
		settle();
	}

	/** The last shown view in the tree's order, from found on, that can scroll further down. */
	private View scrollable(View v, View found) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return found;
		if (v.canScrollVertically(1))
			found = v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found = scrollable(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	private View findAny(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findAny(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Touches the rating bar of the top window at this many stars, as a person's finger sets it. */
	public void stars(int stars) {
		List<View> ws = windows();
		RatingBar bar = findBar(ws.get(ws.size() - 1));
		if (bar == null)
			throw new AssertionError("no rating bar on the screen");
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / bar.getNumStars();
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		settle();
	}

	private RatingBar findBar(View v) {
		if (v instanceof RatingBar && v.isShown())
			return (RatingBar) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				RatingBar found = findBar(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The device's position fix, as its GPS and its network give it to the apps listening and as their last known location. */
	public void locate(double lat, double lon) {
		for (String provider : List.of(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			fix.setAccuracy(10);
			fix.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		}
		settle();
	}

	/** The device's location setting turned off, as a person does in the system settings. */
	public void locationOff() {
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
	}

	/**
	 * Types into the field that has the focus, as a search field opened from the action bar. A
	 * drop-down of suggestions that has rows for the text shows, as on a device (under Robolectric the
	 * window never counts as visible, so the framework leaves it closed).
	 */
	public void write(String text) {
		View focus = activity.getWindow().getCurrentFocus();
		if (!(focus instanceof TextView))
			throw new AssertionError("no field has the focus");
		((TextView) focus).setText(text);
		settle();
		if (focus instanceof AutoCompleteTextView) {
			AutoCompleteTextView field = (AutoCompleteTextView) focus;
			if (field.enoughToFilter() && field.getAdapter() != null && field.getAdapter().getCount() > 0) {
				field.showDropDown();
				settle();
			}
		}
	}

	/** Presses the keyboard's action key (search, go, done) in the field that has the focus. */
	public void enter() {
		View focus = activity.getWindow().getCurrentFocus();
		if (!(focus instanceof TextView))
			throw new AssertionError("no field has the focus");
		((TextView) focus).onEditorAction(((TextView) focus).getImeOptions() & EditorInfo.IME_MASK_ACTION);
		settle();
	}

	/** Presses the device's menu key: the screen's options menu shows the items its action bar has no room for. */
	public void menu() {
		View decor = activity.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		settle();
	}

	/** Types into the first field of the topmost window, for a dialog's field that has no id (step "type=:TEXT"). */
	public void typeInTop(String text) {
		List<View> ws = windows();
		List<View> views = new ArrayList<>(List.of(ws.get(ws.size() - 1)));
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			if (v instanceof android.widget.EditText && v.isShown()) {
				v.requestFocus();
				((TextView) v).setText(text);
				settle();
				return;
			}
			if (v instanceof ViewGroup)
				for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++)
					views.add(((ViewGroup) v).getChildAt(j));
		}
		throw new AssertionError("no field on top; the screen shows " + texts());
	}

	/**
	 * A finger on the screen, as Android delivers it to the window: down at the centre of the topmost view
	 * showing this text, moved by (x, y) px, then dx px across in a few moves (a swipe), then up; dx 0 is a
	 * tap (steps "touch=TEXT:X,Y" and "swipe=TEXT:DX").
	 */
	public void touch(String text, int x, int y, int dx) {
		View target = null, window = null;
		for (View w : windows()) {
			View found = findText(w, text);
			if (found != null) {
				target = found;
				window = w;
			}
		}
		if (target == null)
			throw new AssertionError("no view shows \"" + text + "\"; the screen shows " + texts());
		int[] at = new int[2];
		target.getLocationInWindow(at);
		float cx = at[0] + target.getWidth() / 2f + x, cy = at[1] + target.getHeight() / 2f + y;
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
		for (int i = 1; i <= 5 && dx != 0; i++)
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, cx + dx * i / 5f, cy, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, cx + dx, cy, 0));
		settle();
	}

	/**
	 * The contacts app's answer to the app's pick of a contact (ACTION_PICK on contacts): this person, whose
	 * e-mail address and phone number (either may be null) the contacts provider then gives.
	 */
	public void pickContact(String email, String phone) {
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		if (pick == null || !Intent.ACTION_PICK.equals(pick.intent.getAction()))
			throw new AssertionError("the app asks for no contact");
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				String path = uri.toString();
				boolean phones = path.startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
				if (!phones && !path.startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
					MatrixCursor person = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
					person.addRow(new Object[] {"1", phone == null ? "0" : "1"});
					return person;
				}
				MatrixCursor data = new MatrixCursor(new String[] {"data1"});
				if ((phones ? phone : email) != null)
					data.addRow(new Object[] {phones ? phone : email});
				return data;
			}

			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
		settle();
	}

	/** Drags a finger up from the view showing this text by dy px, as a person scrolls a list (the drawer) further down. */
	public void scrollUp(String text, int dy) {
		drag(shown(text), dy, false);
	}

	/** A finger's drag up by dy px from the middle of target; held still before it lifts, the view flings no further. */
	private void drag(View target, int dy, boolean hold) {
		View window = target.getRootView();
		int[] at = new int[2];
		target.getLocationInWindow(at);
		float cx = at[0] + target.getWidth() / 2f, cy = at[1] + target.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
		for (int i = 1; i <= 5; i++)
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, cx, cy - dy * i / 5f, 0));
		long end = t + (hold ? 1000 : 50);
		if (hold)
			window.dispatchTouchEvent(MotionEvent.obtain(t, end, MotionEvent.ACTION_MOVE, cx, cy - dy, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, end + 10, MotionEvent.ACTION_UP, cx, cy - dy, 0));
		settle();
	}

	/**
	 * What the topmost web view does with the page it was asked to load: the host fetches it and hands
	 * each redirect to the view's client (shouldOverrideUrlLoading), as a WebView does, until the
	 * client takes one or a page comes; the client hears of each page that the view loads
	 * (onLoadResource), as the online payment's return needs.
	 */
	@SuppressWarnings("deprecation")
	public void loadWebView() throws Exception {
		WebView view = null;
		for (View w : windows()) {
			WebView found = findWebView(w);
			if (found != null)
				view = found;
		}
		if (view == null)
			throw new AssertionError("no web view is shown");
		android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
		String url = shadowOf(view).getLastLoadedUrl();
		while (url != null) {
			client.onLoadResource(view, url);
			String location = null;
			if (url.startsWith("http://")) {
				HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
				http.setInstanceFollowRedirects(false);
				location = http.getResponseCode() / 100 == 3 ? http.getHeaderField("Location") : null;
				http.disconnect();
			}
			url = location == null || client.shouldOverrideUrlLoading(view, location) ? null : location;
		}
		settle();
	}

	private WebView findWebView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the view showing text in the list row that shows row (a row's own button). */
	public void tapInRow(String row, String text) {
		View v = null;
		for (View w : windows()) {
			View found = findText(w, row);
			if (found != null)
				v = found;
		}
		while (v != null && !(v.getParent() instanceof AdapterView))
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		View target = v == null ? null : findText(v, text);
		if (target == null)
			throw new AssertionError("no row of \"" + row + "\" shows \"" + text + "\"; the screen shows " + texts());
		while (!target.isClickable())
			target = (View) target.getParent();
		target.performClick();
		settle();
	}

	/**
	 * Answers the picture request the app made last (a camera's or the gallery's) with this picture, as
	 * the device's app does: the camera gives a small bitmap in "data", the gallery the picture's
	 * address in the device's media store (MediaStoreStandIn), which resolves it to the file.
	 */
	public void answerWithPicture(File picture) {
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent answer = new Intent();
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction()))
			answer.putExtra("data", BitmapFactory.decodeFile(picture.getPath()));
		else
			answer.setData(MediaStoreStandIn.add(picture));
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
		settle();
	}

	/** The device's media store as far as the app uses it: pictures as files, each found by its address. */
	public static class MediaStoreStandIn extends ContentProvider {
		private static final List<File> FILES = new ArrayList<>();

		static Uri add(File file) {
			FILES.add(file);
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, FILES.size());
		}

		private static File file(Uri uri) {
			return FILES.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			try {
				return add(File.createTempFile("picture", ".jpg"));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
			cursor.addRow(new Object[] {ContentUris.parseId(uri), file(uri).getPath()});
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	/**
	 * Types into the search field on the screen (the action bar's SearchView) as a person does, so its
	 * suggestions show; with submit, presses the keyboard's search key after.
	 */
	public void search(String text, boolean submit) {
		SearchView field = null;
		for (View w : windows())
			field = searchView(w, field);
		if (field == null)
			throw new AssertionError("no search field on the screen");
		// the window a person types in is shown and has the focus, so the field's suggestions drop down
		ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(), "handleAppVisibility",
				ClassParameter.from(boolean.class, true));
		controller.windowFocusChanged(true);
		settle();
		field.setQuery(text, submit);
		settle();
	}

	private SearchView searchView(View v, SearchView found) {
		if (v instanceof SearchView && v.isShown())
			return (SearchView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found = searchView(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	/**
	 * Holds a picture in front of the open camera: its preview delivers one frame of it to the app.
	 * picture gives the frame (NV21) for the preview's width and height.
	 */
	public void showToCamera(BiFunction<Integer, Integer, byte[]> picture) throws Exception {
		Camera camera = null;
		List<View> views = new ArrayList<>(windows());
		while (!views.isEmpty()) {
			View v = views.remove(0);
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					views.add(((ViewGroup) v).getChildAt(i));
			for (Field f : v.getClass().getDeclaredFields())
				if (f.getType() == Camera.class) {
					f.setAccessible(true);
					camera = camera != null ? camera : (Camera) f.get(v);
				}
		}
		if (camera == null)
			throw new AssertionError("no open camera; the screen shows " + texts());
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(picture.apply(size.width, size.height));
		settle();
	}

	/** Holds an EAN-13 code of these digits in front of the open camera (step "scan=EAN"). */
	public void scan(String ean) throws Exception {
		showToCamera((w, h) -> ean13Frame(ean, w, h));
	}

	/** A camera frame (NV21) of an EAN-13 code, black bars on white, across the middle of the picture. */
	private static byte[] ean13Frame(String ean, int width, int height) {
		BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, width * 3 / 4, height / 2);
		byte[] nv21 = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 0xFF);
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if (code.get(x, y))
					nv21[(y + height / 4) * width + x + width / 8] = 0;
		return nv21;
	}

	/** The visible empty text view whose hint is this text (a bar that a person taps to enter a value). */
	private View findHint(View v, String text) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return null;
		if (v instanceof TextView && ((TextView) v).length() == 0 && text.equals(String.valueOf(((TextView) v).getHint()).trim()))
			return v;
		for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			View found = findHint(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Runs one step as the start command gives it: "tap=TEXT", "type=ID:TEXT", "type=:TEXT",
	 * "touch=TEXT:X,Y", "swipe=TEXT:DX", "scroll=TEXT", "back", "menu", "locate=LAT,LON", "locate=off", "load", "write=TEXT"
	 * (into the focused field), "enter", "query=TEXT" (types into the search field), "search=TEXT"
	 * (and searches), "scan=EAN", "picture=FILE" or "contact=EMAIL,PHONE" (either may be empty).
	 */
	public void step(String step) throws Exception {
		if (step.equals("back"))
			back();
		else if (step.equals("menu"))
			menu();
		else if (step.startsWith("touch=") || step.startsWith("swipe=")) {
			String text = step.substring(6, step.lastIndexOf(':'));
			String[] at = step.substring(step.lastIndexOf(':') + 1).split(",");
			if (step.startsWith("touch="))
				touch(text, Integer.parseInt(at[0]), Integer.parseInt(at[1]), 0);
			else
				touch(text, 0, 0, Integer.parseInt(at[0]));
		} else if (step.startsWith("type=:"))
			typeInTop(step.substring(6));
		else if (step.startsWith("tap="))
			tap(step.substring(4));
		else if (step.startsWith("scroll="))
			reveal(step.substring(7));
		else if (step.startsWith("query=") || step.startsWith("search="))
			search(step.substring(step.indexOf('=') + 1), step.startsWith("search="));
		else if (step.startsWith("type=") && step.indexOf(':') > 0)
			type(step.substring(5, step.indexOf(':')), step.substring(step.indexOf(':') + 1));
		else if (step.startsWith("write="))
			write(step.substring(6));
		else if (step.equals("enter"))
			enter();
		else if (step.equals("load"))
			loadWebView();
		else if (step.startsWith("scan="))
			scan(step.substring(5));
		else if (step.startsWith("picture="))
			answerWithPicture(new File(step.substring(8)));
		else if (step.startsWith("contact=") && step.indexOf(',') > 0) {
			String[] who = step.substring(8).split(",", -1);
			pickContact(who[0].isEmpty() ? null : who[0], who[1].isEmpty() ? null : who[1]);
		}
		else if (step.equals("locate=off"))
			locationOff();
		else if (step.startsWith("locate=") && step.indexOf(',') > 0)
			locate(Double.parseDouble(step.substring(7, step.indexOf(','))), Double.parseDouble(step.substring(step.indexOf(',') + 1)));
		else
			throw new IllegalArgumentException("unknown step " + step);
	}
}
