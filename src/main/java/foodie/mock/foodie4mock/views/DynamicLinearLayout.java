/*
 * Places children left to right in rows, wrapping to a new row when the next child would reach the
 * available width, and stacks the rows top to bottom. onMeasure stores one rectangle per child in
 * child_pos, and onLayout places each child from it. Layout therefore depends on the last
 * completed measure pass.
 */
package foodie.mock.foodie4mock.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * This is like a FlowLayout in that it goes through the list and fills up
 * the allocated space. It's vertical, though.
 */
public class DynamicLinearLayout extends ViewGroup {

	private ArrayList<Rect> child_pos = null;
	private int horizontal_spacing = 4;
	private int vertical_spacing = 4;

	public DynamicLinearLayout(Context context) {
		super(context);
		inflate_me();
	}

	public DynamicLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate_me();
	}

	private void inflate_me() {
	}

	@Override
	public void onMeasure(int w, int h) {

		// The cast requires the parent to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
		int row_width;
		int i = 0;
		int total_height = 0;
		int total_width = params.width;

		// For MATCH_PARENT or WRAP_CONTENT the width comes from the default measure; otherwise the
		// exact pixel width in the params is used and the incoming specs are ignored.
		if(params.width == ViewGroup.LayoutParams.MATCH_PARENT ||
		   params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			super.onMeasure(w, h);
			total_width = getMeasuredWidth();

			//FIXME: Below is a hack, but it works
			if (total_width <= 0) return;
		}

		child_pos = new ArrayList<Rect>();

		while (i < getChildCount()) {
			row_width = 0;
			int row_height = 0;
			View c = null;
			while (i < getChildCount() && row_width < total_width) {
				Rect pos = new Rect();
				pos.left = row_width;
				pos.top = total_height;
				c = getChildAt(i);
				c.measure(MeasureSpec.makeMeasureSpec(
						total_width,
						MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(
								0,
								MeasureSpec.UNSPECIFIED));

				int cw = c.getMeasuredWidth();
				// Capping keeps any child plus spacing below the row width, so the first child of
				// a row always fits and the loop moves on. With width 100 and spacing 4, a 120 px
				// child is cut to 95, leaving row_width at 99.
				if (cw + horizontal_spacing >= total_width) {
					/* We make sure the item's size is smaller
					 * than total_width
					 */
					cw = total_width - horizontal_spacing - 1;
				}

				row_width += cw;
				pos.right = row_width;
				row_width += horizontal_spacing;
				pos.bottom = pos.top + c.getMeasuredHeight();

				if (row_width < total_width) {
					row_height = Math.max(row_height, c.getMeasuredHeight());
				}

				child_pos.add(pos);
				i++;
			}
			// The child that pushed the row to the full width is dropped from this row and
			// measured again as the first child of the next row.
			if (row_width >= total_width) {
				i--;
				/* The last item overflowed the width,
				 * we need to remove it.
				 */
				child_pos.remove(child_pos.size()-1);
			}
			if (c != null) {
				// Each row adds its tallest fitting child plus vertical_spacing, including after
				// the last row.
				total_height += row_height + vertical_spacing;
			}
		}

		setMeasuredDimension(total_width, total_height);
	}

	@Override
	public void onLayout(boolean chg, int left, int top, int right, int bottom) {
		if (child_pos != null) {
			for (int i = 0; i < getChildCount(); i++ ) {
				View v = getChildAt(i);
				Rect pos = child_pos.get(i);
				v.layout(pos.left, pos.top, pos.right, pos.bottom);
			}
		}
	}
}
