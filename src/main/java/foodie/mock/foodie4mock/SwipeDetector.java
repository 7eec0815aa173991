/*
 * Touch listener that follows a finger from DOWN to UP and compares horizontal and vertical
 * movement with two distance thresholds. It reports live progress and the final direction to a
 * CartSwipeListener. Every event is also passed to the view's own onTouchEvent, with UP turned
 * into CANCEL, so the view keeps its pressed feedback while this class chooses between a click and
 * a swipe. mSwipeDetected holds the gesture state and is reset on DOWN and UP.
 */
package foodie.mock.foodie4mock;

import android.view.MotionEvent;
import android.view.View;

import foodie.mock.foodie4mock.cart.CartSwipeListener;

	public class SwipeDetector implements View.OnTouchListener {

	    private static final String logTag = "SwipeDetector";
	    private CartSwipeListener swipeListener;
	    public float downX;
	    public float upX;
	    public float downY;
	    public float upY;
	    /**
	     * These defaults are always overwritten by the constructor arguments.
	     */
	    public int HORIZONTAL_MIN_DISTANCE = 180;
	    public int VERTICAL_MIN_DISTANCE = 80;

	    public SwipeDetector(CartSwipeListener listener, int minDistanceX, int minDistanceY) {
	        swipeListener = listener;
	        HORIZONTAL_MIN_DISTANCE = minDistanceX;
	        VERTICAL_MIN_DISTANCE = minDistanceY;
	    }

	    public static enum Action {
	        LR, // Left to Right
	        RL, // Right to Left
	        TB, // Top to bottom
	        BT, // Bottom to Top
	        SWIPE, // Horizontal swipe in progress
	        None // when no action was detected
	    }

	    protected Action mSwipeDetected = Action.None;

	    public boolean swipeDetected() {
	        return mSwipeDetected != Action.None;
	    }

	    public Action getAction() {
	        return mSwipeDetected;
	    }

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	// The view handles every event first. Its result is returned only for actions other
	    	// than DOWN, UP and MOVE.
	    	// On UP the view is given a CANCEL instead, so it clears its pressed state without
	    	// clicking; the click is performed below.
	    	MotionEvent viewEvent = MotionEvent.obtain(event);
	    	if (event.getAction() == MotionEvent.ACTION_UP) {
	    		viewEvent.setAction(MotionEvent.ACTION_CANCEL);
	    	}
	    	// The copy from obtain is recycled right after use, because it is a pooled event.
	    	boolean defaultResult = v.onTouchEvent(viewEvent);
	    	viewEvent.recycle();
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN: {
	            downX = event.getX();
	            downY = event.getY();
	            // Setting up to down makes an UP with no MOVE produce a delta of 0, which counts
	            // as a click.
	            upX = downX;
	            upY = downY;
	            mSwipeDetected = Action.None;
	            return false; 
	        }
	        case MotionEvent.ACTION_UP: {
	            // Uses the last MOVE position, not the UP coordinates. A positive delta means the
	            // finger moved left. With a threshold of 180, down 300 and last x 50 give 250,
	            // which reports RL; a delta of 100 reports None and performs a click.
	            float deltaX = downX - upX;
	            
	            if(swipeListener != null) {
	            	// The previous state is passed along with the result. A delta exactly equal to
	            	// the threshold falls through to the LR or RL branches.
	            	if(Math.abs(deltaX) < HORIZONTAL_MIN_DISTANCE) {
		            	swipeListener.onSwipeFinish(Action.None, mSwipeDetected);
		            	v.performClick();
		            } else if (deltaX < 0) {
		            	swipeListener.onSwipeFinish(Action.LR, mSwipeDetected);
		            } else if (deltaX > 0) {
		            	swipeListener.onSwipeFinish(Action.RL, mSwipeDetected);
		            }
	            }
	            
	            mSwipeDetected = Action.None;
	            return true;
	        }    
	        case MotionEvent.ACTION_MOVE: {
	            upX = event.getX();
	            upY = event.getY();

	            float deltaX = downX - upX;
	            float deltaY = downY - upY;
	            

	            // Past half the threshold (90 for 180, using integer division), the parent is
	            // stopped from intercepting, the state becomes SWIPE and onSwipe receives the live
	            // deltas.
	            if(Math.abs(deltaX) > HORIZONTAL_MIN_DISTANCE/2) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					mSwipeDetected = Action.SWIPE;
					if(swipeListener != null) {
						swipeListener.onSwipe(deltaX, deltaY);
					}
				}
	            // swipe horizontal?
	            if (Math.abs(deltaX) > HORIZONTAL_MIN_DISTANCE) {
	                // LR needs only the threshold, while RL needs 1.5 times it, 270 for 180.
	                // Between the two, the state stays SWIPE.
	                if (deltaX < 0) { mSwipeDetected = Action.LR; return true; }
	                if (deltaX > 0 & Math.abs(deltaX) > HORIZONTAL_MIN_DISTANCE+HORIZONTAL_MIN_DISTANCE/2) { mSwipeDetected = Action.RL; return true; }
	                return true; 
	            }

	            // swipe vertical?
	            if (Math.abs(deltaY) > VERTICAL_MIN_DISTANCE) {
	                // Vertical movement is classified only when the horizontal delta has not
	                // passed its threshold. A negative deltaY means the finger moved down.
	                if (deltaY < 0) { mSwipeDetected = Action.TB; return false; }
	                if (deltaY > 0) { mSwipeDetected = Action.BT; return false; }
	                return true; 
	            }
	            return true;
	        }
	        }
	        
	        // For any other action, such as CANCEL, the view's own result is returned and
	        // mSwipeDetected is left as it is until the next DOWN.
	        return defaultResult;
	    }
	}
