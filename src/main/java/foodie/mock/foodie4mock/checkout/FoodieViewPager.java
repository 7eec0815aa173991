/*
 * Extends ViewPager with a flag that, when cleared, makes it neither handle nor intercept touch
 * events, which stops swiping between pages.
 */
package foodie.mock.foodie4mock.checkout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/*
    View pager that allows switching the paging on and off
 */

public class FoodieViewPager extends ViewPager
{
  /**
   * Paging starts enabled; setPagingEnabled can change it at any time, and the change applies from
   * the next touch event.
   */
  private boolean paging_enabled = true;

  public FoodieViewPager(Context context)
  {
    super(context);
  }

  public FoodieViewPager(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  /*
      Filter touch handling
   */
  public boolean onTouchEvent(MotionEvent ev)
  {
    return paging_enabled ? super.onTouchEvent(ev) : false;
  }

  @Override
  /*
      Filter touch handling
   */
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {
    // Not intercepting lets touches still reach the page's child views while swiping is off.
    return paging_enabled ? super.onInterceptTouchEvent(ev) : false;
  }

  public void setPagingEnabled(boolean enabled)
  {
    paging_enabled = enabled;
  }
}
