package foodie.mock.foodie4mock.models;

import foodie.config.AppConfig;

/**
 * A customer linked to the user's account: one of the user's sub customers, or the main customer
 * (type MAIN) when the user is a sub customer.
 */
public class SubCustomer {

	public enum CustomerType {
		MAIN,
		SUB
	}

	public CustomerType type = CustomerType.SUB;

	private String first_name = "";
	private String last_name = "";
	private String email = "";
	private String account_num = "";
	private String client_user_id = "";
	/**
	 * Avatar image name; empty until the user search finds one.
	 */
	private String imguid = "";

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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAccount_num() {
		return account_num;
	}

	public void setAccount_num(String account_num) {
		this.account_num = account_num;
	}

	public String getClient_user_id() {
		return client_user_id;
	}

	public void setClient_user_id(String client_user_id) {
		this.client_user_id = client_user_id;
	}

	public String getImguid() {
		return imguid;
	}

	public void setImguid(String imguid) {
		this.imguid = imguid;
	}

	/**
	 * User images live under /images/user/ of the image domain, as for recipe authors.
	 */
	public String getImageUrl() {
		return AppConfig.getInstance().getImageDomain() + "/images/user/" + imguid;
	}
}
