/*
 * Recipe list adapter that hides the foodie meter on each row. The constructor casts its untyped
 * argument to List.
 */
package konto.recipes;

import android.view.View;

import foodie.mock.foodie4mock.MasterFragmentActivity;

import java.util.List;

public class RecipesAdapter extends foodie.mock.foodie4mock.recipes.RecipesAdapter {

	public RecipesAdapter(MasterFragmentActivity act, int resource, Object arrayList) {
		super(act, resource, (List) arrayList);
	}
	
	@Override
	protected void setFoodieMeter(foodie.mock.foodie4mock.recipes.RecipesAdapter.ViewHolder vh){
		// Rows whose holder has no meter view are skipped.
		if(vh.recipeFoodieMeter != null){
			vh.recipeFoodieMeter.setVisibility(View.GONE);
		}
	}
}
