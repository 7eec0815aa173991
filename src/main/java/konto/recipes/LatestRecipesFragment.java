/*
 * Reuses the popular-recipes list but loads it from the recent-recipes endpoint under its own
 * analytics context.
 */
package konto.recipes;

import foodie.mock.foodie4mock.recipes.PopularRecipesFragment;

public class LatestRecipesFragment extends PopularRecipesFragment {

	@Override
	protected String getFunction() {
		return "/api/recipe/recent";
	}
	
	@Override
	protected String getFlurryContext() {
		return "(Recent)";
	}
}
