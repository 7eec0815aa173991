/*
 * Holds a store guid for filtering, which starts as an empty string rather than null.
 */
package foodie.mock.foodie4mock.home;

public class TargetFilterItem {
	public String store_guid;

	public TargetFilterItem() {
		store_guid = "";
	}
}
