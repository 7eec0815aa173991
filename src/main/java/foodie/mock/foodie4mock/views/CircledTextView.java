package foodie.mock.foodie4mock.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.TextView;

import fi.foodie.Foodie.R;

/**
 * A text view with a circle around it
 */
public class CircledTextView extends TextView {

	/**
	 * Creates a circled text view
	 * @param context the application/activity context
	 * @param attrs attributes
	 */
	public CircledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(attrs);
	}

	/**
	 * Creates a circled text view without the circle background
	 * @param context the application/activity context
	 */
	public CircledTextView(Context context) {
		// Without attributes no circle background is set.
		super(context);
	}

	public CircledTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs);
	}

	private void initView(AttributeSet attrs) {
		TypedArray custom = getContext().obtainStyledAttributes(attrs, R.styleable.CircledTextView);
		// A missing radius gives a zero-sized oval. The diameter is radius*2 rounded, so 10.3
		// gives 21.
		float radius = custom.getDimension(R.styleable.CircledTextView_radius, 0);
		int bgColor = custom.getResourceId(R.styleable.CircledTextView_bgColor, R.color.white);
		ShapeDrawable background;

		OvalShape os = new OvalShape();
		background = new ShapeDrawable(os);
		background.setIntrinsicWidth(Math.round(radius*2));
		background.setIntrinsicHeight(Math.round(radius*2));

		// A resource id of 0 leaves the paint at its default color.
		if (bgColor > 0) {
			background.getPaint().setColor(getResources().getColor(bgColor));
		}

		setBackgroundDrawable(background);
        // The TypedArray is returned to the pool once read.
        custom.recycle();
	}
}
