package foodie.mock.foodie4mock.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * The outer scroller for the details fragment. This is needed to handle the slanted pane
 * and the parallax effect for the background image. This handles a [TabHost > InnerScroller]
 * thing.
 */
public class DetailScrollView extends ScrollView {

	int offset = 0;
	private ImageView imageView = null;
	private InnerScrollView innerScroller = null;

	public DetailScrollView(Context context) {
		super(context);
	}

	public DetailScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DetailScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns the offset (number of pixels this view scrolls before the inner scroller takes over)
	 * @return number of pixels
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Sets the number of pixels this view scrolls before the inner scroller takes over
	 * @param offset number of pixels
	 */
	public void setOffset(final int offset) {
		this.offset = offset;
	}

	/**
	 * Set's the image to scroll as the user scrolls down the page
	 * @param scroller the background image this scroll view is controlling
	 */
	public void setImageScroller(final View scroller) {
		imageView = (ImageView)scroller;
	}

	/**
	 * The InnerScroller owned by this view's owner
	 * @param scroller the inner scroller (usually found in the Tab view)
	 */
	public void setInnerScroller(final InnerScrollView scroller) {
		innerScroller = scroller;
		// Gives the inner scroller a back-reference to this view.
		innerScroller.setParentScroller(this);
	}


	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {

		// Below the offset it scrolls normally and moves the image up at half speed, so y=200
		// shifts the image by -100.
		if (y < offset) {
			super.onScrollChanged(x, y, oldx, oldy);
			if (imageView != null) imageView.setY(y*-1f/2);
		}
		else {
			// Pinned at the offset, each further scroll nudges the inner scroller by one pixel.
			setScrollY(offset);
			if (innerScroller != null) {
				innerScroller.scrollBy(0, 1);
			}
		}
	}

	public boolean canScrollUp() {
		return getScrollY() < offset;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While the inner scroller is scrolled down, touches are consumed so this view stays put.
		if (innerScroller != null && innerScroller.getScrollY() > 0) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Sees every touch through onTouchEvent but returns false, so children still receive the
		// events.
		onTouchEvent(ev);

		return false;
	}
}
