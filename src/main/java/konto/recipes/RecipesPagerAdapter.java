/*
 * Recipes pager that adds a latest-recipes page and, for signed-in users only, a suggestion page.
 * getCount gives 4 pages for anonymous users and 5 for others, which matches the suggestion page
 * being left out for anonymous users.
 */
package konto.recipes;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.view.ViewPager;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.recipes.RecipesFragment;

public class RecipesPagerAdapter extends foodie.mock.foodie4mock.recipes.RecipesPagerAdapter {
	int PAGE_COUNT = 5;
	
	public RecipesPagerAdapter(Activity act, Fragment f, ViewPager pager) {
		super(act, f, pager);
	}
	
	@Override
	public int getCount() {
		// The count is worked out again on each call, so it follows the current user's state.
		if(root.getCurrentUser().isAnonymous()){
			PAGE_COUNT = 4;
		}else{
			PAGE_COUNT = 5;
		}
		
		return PAGE_COUNT;
	}
	/** Add latest recipes */
	@Override
	protected void setLatestRecipesFragment() {
		fragment = new LatestRecipesFragment();
		((BaseFoodieFragment)fragment).useActionBar(false); 
		// The fragment and its title are added together so that m_fragments and m_titles keep
		// matching indexes.
		m_fragments.add(fragment);
		m_titles.add(activity.getText(R.string.recipes_latest));
	}
	
	@Override
	protected void setRecommendedRecipesFragment() {
		if(!root.getCurrentUser().isAnonymous()) {
			// Uses the configured fragment class if there is one, and otherwise the default
			// RecipesFragment.
			fragment = AppConfig.getClassFragment("recipes.RecipesFragment");
			if (fragment==null) fragment = new RecipesFragment();
			((BaseFoodieFragment)fragment).useActionBar(false); 
			m_fragments.add(fragment);
			m_titles.add(activity.getText(ee.lordalio.eprisma.R.string.recipes_suggestion));
		}
	}
	
}
