package foodie.mock.foodie4mock.models;

/**
 * A store owner (cooperative group) from /api/store/cooperative_groups.
 */
public class StoreOwner {
	private int id;
	private String name;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}
