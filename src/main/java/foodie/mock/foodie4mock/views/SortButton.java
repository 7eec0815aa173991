package foodie.mock.foodie4mock.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import fi.foodie.Foodie.R;

/**
 * A sort option button that also carries a sort direction. The direction is the state_asc drawable
 * state, so a selector can show an up or down arrow for it.
 */
public class SortButton extends Button {

	private static final int[] STATE_ASC = { R.attr.state_asc };

	private boolean asc;

	public SortButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray custom = context.obtainStyledAttributes(attrs, R.styleable.sort_button);
		asc = custom.getBoolean(R.styleable.sort_button_state_asc, false);
		custom.recycle();
		refreshDrawableState();
	}

	public boolean isAsc() {
		return asc;
	}

	public void setAsc(boolean asc) {
		this.asc = asc;
		refreshDrawableState();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Runs from the super constructor too, while asc still has its default false.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (asc) {
			mergeDrawableStates(state, STATE_ASC);
		}
		return state;
	}
}
