/*
 * Builds one GradientDrawable from the button's styled attributes when it is inflated and sets it
 * as the background.
 */
package foodie.mock.foodie4mock.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import fi.foodie.Foodie.R;

/**
 * A button with a rounded background, coloured by bgColor with corners of borderRadius.
 */
public class RoundedButton extends Button {

	public RoundedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray custom = context.obtainStyledAttributes(attrs, R.styleable.RoundedButton);
		GradientDrawable background = new GradientDrawable();
		// Without bgColor the fill is foodie_green; without borderRadius the radius is 0, giving
		// square corners.
		background.setColor(custom.getColor(R.styleable.RoundedButton_bgColor, getResources().getColor(R.color.foodie_green)));
		background.setCornerRadius(custom.getDimension(R.styleable.RoundedButton_borderRadius, 0));
		setBackgroundDrawable(background);
		// Recycled only after both values are read, as a TypedArray must not be used once
		// recycled.
		custom.recycle();
	}
}
