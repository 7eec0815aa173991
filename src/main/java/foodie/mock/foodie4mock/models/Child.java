package foodie.mock.foodie4mock.models;

/**
 * A child in the user's family, as FamilyChildrenTask reads it. Name and person id stay empty when
 * the entry has no "external" part.
 */
public class Child {
	private String born = "";
	private String first_name = "";
	private String last_name = "";
	private String person_id = "";

	public String getBorn() {
		return born;
	}

	public void setBorn(String born) {
		this.born = born;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public void setPerson_id(String person_id) {
		this.person_id = person_id;
	}
}
