/*
 * Fills the recipe header with the name, a visible description subtext and a line that joins
 * yield, easiness and cooking time. It hides the foodie meter and its bar, and starts the
 * ingredient list with a labelled heading.
 */
package konto.recipe;

import android.view.View;
import android.widget.TextView;

import ee.lordalio.eprisma.R;

public class RecipeDetailFragment extends foodie.mock.foodie4mock.recipe.RecipeDetailFragment {
	
	@Override
	public void setupBasicInfo() {
		TextView name = (TextView)infoPane.findViewById(R.id.recipe_name);
		TextView yield = (TextView)infoPane.findViewById(R.id.recipe_yield);
		TextView sub = (TextView)infoPane.findViewById(fi.foodie.Foodie.R.id.recipe_subtext);
		TextView foodieMeter = (TextView)infoPane.findViewById(R.id.foodie_meter);
		View foodieBar = infoPane.findViewById(fi.foodie.Foodie.R.id.foodie_bar);

		sub.setVisibility(View.VISIBLE);
		sub.setText(recipe.getDescription());
		
		foodieMeter.setVisibility(View.GONE);
		foodieBar.setVisibility(View.GONE);
		
		name.setText(recipe.getName());

		// The three texts are joined with " | ", so the line reads like "yield | easiness | time".
		yield.setText(recipe.getYieldText(activity)+" | "+recipe.getEasinessText(activity)+" | "+recipe.getCookingTimeText(activity));
	}
		
	@Override
	protected void addFirstTitle() {
		TextView txt = new TextView(activity);
		// The label is the ingredients string resource with a colon added, at text size 18.
		txt.setText(activity.getText(R.string.ingredients)+":");
		txt.setTextSize(18);
		ingredientList.addView(txt);
	}
}
