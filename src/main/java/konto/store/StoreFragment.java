/*
 * Replaces the third-tab builder with an empty method that does not call the parent's version.
 */
package konto.store;

import android.widget.TabHost;

public class StoreFragment extends foodie.mock.foodie4mock.store.StoreFragment {
	@Override
	public void generateTab3(TabHost tabhost) {
	}
}
