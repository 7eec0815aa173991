package foodie.mock.foodie4mock;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Html.ImageGetter that loads nothing: every <img> of the markup becomes an empty drawable of no
 * size, so text rendered with it shows no image and no placeholder box.
 */
public class EmptyImageGetter implements Html.ImageGetter {

	@Override
	public Drawable getDrawable(String source) {
		Drawable empty = new ColorDrawable(0);
		empty.setBounds(0, 0, 0, 0);
		return empty;
	}
}
