package foodie.mock.foodie4mock.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The inner scroller of a card (the tab content). Sideways flings are reported to a swipe
 * listener, which the screens use to change tabs. While the outer scroller can still scroll up to
 * its offset, this view leaves the vertical scrolling to it.
 */
public class InnerScrollView extends ScrollView {

	public interface onSwipeListener {
		void onSwipeLeft();

		void onSwipeRight();
	}

	// A fling counts as a swipe when it runs at least this far sideways, and further than it
	// runs up or down.
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 200;

	private onSwipeListener swipeListener = null;
	private DetailScrollView parentScroller = null;
	private final GestureDetector gestureDetector;

	public InnerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
				if (swipeListener == null || start == null) {
					return false;
				}
				float dx = end.getX() - start.getX();
				float dy = end.getY() - start.getY();
				if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(dx) < Math.abs(dy) || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
					return false;
				}
				if (dx < 0) {
					swipeListener.onSwipeLeft();
				} else {
					swipeListener.onSwipeRight();
				}
				return true;
			}
		});
	}

	public void setOnSwipeListener(onSwipeListener listener) {
		swipeListener = listener;
	}

	public void setParentScroller(DetailScrollView scroller) {
		parentScroller = scroller;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch, also one that lands on a child, is seen by the swipe detector.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (parentScroller != null && getScrollY() == 0 && parentScroller.canScrollUp()) {
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
