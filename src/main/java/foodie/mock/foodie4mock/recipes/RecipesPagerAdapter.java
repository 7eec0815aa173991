/*
 * Builds the recipe pages shown in a ViewPager and returns them by position. init fills two
 * parallel lists, fragments and titles, in the order categories, suggestions, popular and
 * favorites, which matches the public position constants. Pages that are RecipesFragment instances
 * get this adapter as their controller. The adapter registers itself with the hosting activity so
 * it can later refresh or clear every page at once. Subclasses can replace the suggestion page or
 * add a latest page by overriding the two protected hooks.
 */
package foodie.mock.foodie4mock.recipes;

import android.app.Activity;
import android.app.Fragment;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.util.DataViewContainer;

import java.util.ArrayList;
import java.util.List;

public class RecipesPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * getCount reports this fixed value, not the list size; init adds exactly four pages when
	 * setLatestRecipesFragment adds none.
	 */
	final int PAGE_COUNT  = 4;
	public static final int CATEGORIES = 0;
	public static final int SUGGESTION = 1;
	public static final int FAVORITES = 3;
	public static final int POPULAR = 2;

	protected Fragment fragment;
	/**
	 * Each page-adding step in this class adds to both lists together, so index i of m_fragments
	 * and m_titles describes the same page.
	 */
	protected List<Fragment> m_fragments = new ArrayList<Fragment>(PAGE_COUNT);
	protected List<CharSequence> m_titles = new ArrayList<CharSequence>(PAGE_COUNT);
	protected Activity activity;
	protected ViewPager pager;
	protected MasterFragmentActivity root;
	/** Constructor of the class */
	public RecipesPagerAdapter(Activity act, Fragment f, ViewPager pager) {
		super(act.getFragmentManager());
		activity = act;
		this.pager = pager;
		// The activity must be a MasterFragmentActivity, otherwise this cast throws
		// ClassCastException.
		this.root = (MasterFragmentActivity)act;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	/** Creates the fragments and titles of all pages and registers this adapter with the activity */
	public void init() {

        // categories page
        fragment = AppConfig.getClassFragment("recipes.RecipeCategoriesFragment");
        // A fragment class configured in AppConfig takes precedence; the built-in categories
        // fragment is used only when none is returned.
        if (fragment == null)
            fragment = (Fragment) new RecipeCategoriesFragment();
        ((BaseFoodieFragment) fragment).useActionBar(false);
        m_fragments.add(fragment);
        m_titles.add(activity.getText(R.string.recipes_categories));

		// recommended recipes page
		setRecommendedRecipesFragment();

		// latest recipes page
		setLatestRecipesFragment();

		// popular recipes page
		fragment = (Fragment) new PopularRecipesFragment();
		((BaseFoodieFragment)fragment).useActionBar(false);
		m_fragments.add(fragment);
		m_titles.add(activity.getText(R.string.recipes_popular));

		// favorite recipes page
		fragment = (Fragment) new FavoriteRecipesFragment();
		((BaseFoodieFragment)fragment).useActionBar(false);
		m_fragments.add(fragment);
		m_titles.add(activity.getText(R.string.fav_recipes));

		// Only RecipesFragment pages, including subclasses, receive this adapter as controller.
		for (Fragment f : m_fragments) {
			if (f instanceof RecipesFragment) {
				RecipesFragment rf = (RecipesFragment)f;
				rf.setController(this);
			}
		}

		MasterFragmentActivity root = (MasterFragmentActivity)activity;
		root.setRecipePagerAdapter(this);
	}

	protected void setRecommendedRecipesFragment() {
		fragment = AppConfig.getClassFragment("recipes.RecipesFragment");
		if (fragment == null)
			fragment = (Fragment) new RecipesFragment();
		((BaseFoodieFragment)fragment).useActionBar(false);
		m_fragments.add(fragment);
		m_titles.add(activity.getText(R.string.recipes_suggestion));
	}

    /**
     * Empty by default, so no latest page is added unless a subclass overrides this.
     */
    protected void setLatestRecipesFragment() {
    }

	@Override
	public Fragment getItem(int position) {
		// A position at or past the list size returns the entry before it, so with three pages
		// position 3 yields page 2; before init runs the list is empty and position 0 asks for
		// index -1, which throws.
		if (position < m_fragments.size())
			return m_fragments.get(position);
		else
			return m_fragments.get(position-1);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position < m_fragments.size())
			return m_titles.get(position);
		else
			return m_titles.get(position-1);
	}

	public void refresh() {
		for (Fragment f : m_fragments) {
			if (f instanceof DataViewContainer) {
				((DataViewContainer)f).refreshDataView();
			}
		}
	}

	/** Method to clean all the ArrayAdapter of the RecipesFragments */
	public void cleanFragmentAdapters(){

		for (Fragment f : m_fragments) {
			if (f instanceof RecipesFragment) {
				RecipesFragment rec = (RecipesFragment)f;
				rec.cleanAdapters();
			}
		}
	}
	


}
