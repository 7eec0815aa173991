/*
 * Drives SwipeDetector with hand-built down, move and up MotionEvents on one view. It checks the
 * action each gesture finishes with and whether the view's click listener ran. swipe builds the
 * row and the detector on its first call and reuses them afterwards, so a later gesture in the
 * same test meets whatever state an earlier one left behind.
 */
package foodie.mock.foodie4mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import foodie.mock.foodie4mock.cart.CartSwipeListener;

import java.util.ArrayList;
import java.util.List;

/** The cart row's swipe rule: a short move is a tap, a long one a left or right swipe. */
@RunWith(RobolectricTestRunner.class)
public class SwipeDetectorTest {
	/**
	 * Filled by onSwipeFinish in arrival order, one action per finished gesture, so a test can
	 * compare the whole sequence at once.
	 */
	private final List<SwipeDetector.Action> finished = new ArrayList<>();
	private boolean clicked;

	private View row;
	private SwipeDetector detector;

	/** A finger across the same row each time; toX equal to fromX is a tap with no move in between. */
	private void swipe(float fromX, float toX) {
		// Built once per test. JUnit makes a fresh instance for each test method, so the reuse
		// spans only the gestures of one test.
		if (detector == null) {
			FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
			row = new View(RuntimeEnvironment.getApplication());
			parent.addView(row);
			row.setOnClickListener(v -> clicked = true);
			detector = new SwipeDetector(new CartSwipeListener() {
				public void onSwipe(float slideX, float translateX) {}
				public void onSwipeFinish(SwipeDetector.Action action, SwipeDetector.Action first) { finished.add(action); }
			}, 180, 80);
		}
		// All three events carry the same timestamp, so no time passes between down and up.
		long t = SystemClock.uptimeMillis();
		detector.onTouch(row, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		if (toX != fromX)
			detector.onTouch(row, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 10, 0));
		detector.onTouch(row, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	@Test
	public void shortMoveIsATap() {
		swipe(300, 250);
		assertEquals(SwipeDetector.Action.None, finished.get(0));
		assertTrue(clicked);
	}

	@Test
	public void aTapWithoutMovesAfterASwipeIsATap() {
		// A 300-pixel right-to-left swipe comes first, then a tap at one point, which must still
		// finish as None and reach the click listener.
		swipe(400, 100);
		clicked = false;
		swipe(300, 300);
		assertEquals(List.of(SwipeDetector.Action.RL, SwipeDetector.Action.None), finished);
		assertTrue(clicked);
	}

	@Test
	public void longMovesAreSwipesByDirection() {
		swipe(400, 100);
		swipe(100, 400);
		assertEquals(List.of(SwipeDetector.Action.RL, SwipeDetector.Action.LR), finished);
	}
}
