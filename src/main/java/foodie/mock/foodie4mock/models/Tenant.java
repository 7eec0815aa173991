package foodie.mock.foodie4mock.models;

/**
 * A tenant (store group) of a multi-tenant build. Id -1 stands for "all stores".
 */
public class Tenant {
	private int id;
	private String name;
	private String id_name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The tenant's text id, sent as the terms parameter.
	 */
	public String getId_name() {
		return id_name;
	}

	public void setId_name(String id_name) {
		this.id_name = id_name;
	}
}
