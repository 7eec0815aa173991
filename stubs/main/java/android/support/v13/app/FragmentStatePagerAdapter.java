/*
 * Replacement for android.support.v13.app.FragmentStatePagerAdapter of the Android support
 * library (support-v13, not served here), written for this app: a PagerAdapter whose pages are
 * android.app.Fragments. A page's fragment is added to the FragmentManager when the pager needs
 * it and removed when the pager drops it; the removed fragment's saved state is kept and handed
 * to the fragment that getItem makes when that page comes back. It records nothing outside the
 * process.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager fragmentManager;
	/** The fragments of the pages the pager holds now, by position. */
	private final SparseArray<Fragment> pages = new SparseArray<Fragment>();
	/** Saved state of pages that were removed, by position. */
	private final SparseArray<Fragment.SavedState> removedStates = new SparseArray<Fragment.SavedState>();
	private FragmentTransaction transaction;
	private Fragment primary;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	/**
	 * Makes a new fragment for the page at position.
	 */
	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(ViewGroup container) {
		if (container.getId() == View.NO_ID)
			throw new IllegalStateException("The pager of " + getClass().getName() + " needs an id");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = pages.get(position);
		if (fragment != null)
			return fragment;
		fragment = getItem(position);
		Fragment.SavedState state = removedStates.get(position);
		if (state != null) {
			removedStates.remove(position);
			fragment.setInitialSavedState(state);
		}
		fragment.setMenuVisibility(false);
		pages.put(position, fragment);
		transaction().add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment.isAdded())
			removedStates.put(position, fragmentManager.saveFragmentInstanceState(fragment));
		if (pages.get(position) == fragment)
			pages.remove(position);
		if (primary == fragment)
			primary = null;
		transaction().remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment == primary)
			return;
		if (primary != null)
			primary.setMenuVisibility(false);
		if (fragment != null)
			fragment.setMenuVisibility(true);
		primary = fragment;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		Bundle state = new Bundle();
		for (int i = 0; i < removedStates.size(); i++)
			state.putParcelable("state" + removedStates.keyAt(i), removedStates.valueAt(i));
		for (int i = 0; i < pages.size(); i++) {
			Fragment fragment = pages.valueAt(i);
			if (fragment.isAdded())
				fragmentManager.putFragment(state, "page" + pages.keyAt(i), fragment);
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable saved, ClassLoader loader) {
		if (saved == null)
			return;
		Bundle state = (Bundle) saved;
		state.setClassLoader(loader);
		removedStates.clear();
		pages.clear();
		for (String key : state.keySet()) {
			if (key.startsWith("state")) {
				int position = Integer.parseInt(key.substring("state".length()));
				removedStates.put(position, (Fragment.SavedState) state.getParcelable(key));
			} else if (key.startsWith("page")) {
				int position = Integer.parseInt(key.substring("page".length()));
				Fragment fragment = fragmentManager.getFragment(state, key);
				if (fragment != null) {
					fragment.setMenuVisibility(false);
					pages.put(position, fragment);
				}
			}
		}
	}

	private FragmentTransaction transaction() {
		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		return transaction;
	}
}
