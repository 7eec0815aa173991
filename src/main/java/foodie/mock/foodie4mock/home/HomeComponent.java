/*
 * Describes one block of the home screen: its kind, a layout bundle, an API parameter bundle and a
 * function name. Equality looks only at the type, so two components of the same kind match even
 * when their bundles or function differ, and list lookups such as contains or indexOf find a
 * component by kind alone.
 */
package foodie.mock.foodie4mock.home;

import android.os.Bundle;

public class HomeComponent {

	private Bundle layoutParams;
	private componentType type;
	private Bundle compParams;
	private String function;

	public enum componentType {
		BLOG, BANNER, COLLECTIONS, OFFERS, LOGINCARD, FEATUREDDEALS, PERSONALDEALS, HEROTEASER, PRODUCTCATEGORIES,HELP
	}

	public HomeComponent() {
	}

	public HomeComponent(componentType typ) {

		this.type = typ;
	}

	public componentType getType() {
		return type;
	}

	public void setType(componentType type) {
		this.type = type;
	}

	public Bundle getCompParams() {
		return compParams;
	}

	public void setCompParams(Bundle apiParams) {
		this.compParams = apiParams;
	}

	public Bundle getLayoutParams() {
		return layoutParams;
	}

	public void setLayoutParams(Bundle params) {
		this.layoutParams = params;
	}
	
	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof HomeComponent) {
			HomeComponent comp = (HomeComponent) obj;
			// Bundles and function are ignored; two components whose type is still null also
			// compare equal.
			return comp.getType() == type;
		}
		return false;
	}

}
