/*
 * Shows the alcohol warning view inside the layout it is given; the activity reference is stored
 * alongside but is not used by the visibility switch.
 */
package foodie.mock.foodie4mock.categories;

import android.view.View;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;

public class AlcoholWarning {
	
	MasterFragmentActivity root;
	View layout;
	
	public AlcoholWarning(MasterFragmentActivity root, View layout) {
		this.root = root;
		this.layout = layout;
	}
	
	public void showAlcoholText() {
		layout.findViewById(R.id.alcohol_warning).setVisibility(View.VISIBLE);
	}

}
