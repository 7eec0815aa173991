/*
 * ProductsFragment variant that lists the products of one custom entry set. Its title comes from
 * the "pageTitle" argument, its endpoint is "/api/custom_entry_set/entries", and its analytics
 * event and context are tagged "(Offers)".
 */
package foodie.mock.foodie4mock.home;

import foodie.mock.foodie4mock.categories.ProductsFragment;

public class ProductCustomtSetFragment extends ProductsFragment {


	@Override
	public CharSequence getViewTitle() {

		// Falls back to "" when the arguments carry no "pageTitle".
		return getArguments().getString("pageTitle", "");
	}

	
	@Override
	protected String getFunction() {
		return "/api/custom_entry_set/entries";
	}

	@Override
	protected void flurryProductDetailCall() {
		root.agent.logEvent("Products - Product Detail (Offers)");
	}
	
	
	@Override
	protected String getFlurryContext() {
		return "(Offers)";
	}
	
}
