/*
 * Data holder for one family invitation. It keeps the name, email and account number of both the
 * customer who sent it and the one who received it, and every value is null until set.
 */
package foodie.mock.foodie4mock.models;

/**
 * A pending family invitation between two customers; the token answers it.
 */
public class Invitation {
	/**
	 * Each field is filled only by its own setter, which stores the value with no checks, so null
	 * or empty values pass through unchanged.
	 */
	private String sender_first_name, sender_last_name, sender_email, sender_account_num;
	private String receiver_first_name, receiver_last_name, receiver_email, receiver_account_num;
	private String token;

	public String getSender_first_name() {
		return sender_first_name;
	}

	public void setSender_first_name(String sender_first_name) {
		this.sender_first_name = sender_first_name;
	}

	public String getSender_last_name() {
		return sender_last_name;
	}

	public void setSender_last_name(String sender_last_name) {
		this.sender_last_name = sender_last_name;
	}

	public String getSender_email() {
		return sender_email;
	}

	public void setSender_email(String sender_email) {
		this.sender_email = sender_email;
	}

	public void setSender_account_num(String sender_account_num) {
		this.sender_account_num = sender_account_num;
	}

	public void setReceiver_first_name(String receiver_first_name) {
		this.receiver_first_name = receiver_first_name;
	}

	public void setReceiver_last_name(String receiver_last_name) {
		this.receiver_last_name = receiver_last_name;
	}

	public void setReceiver_email(String receiver_email) {
		this.receiver_email = receiver_email;
	}

	public void setReceiver_account_num(String receiver_account_num) {
		this.receiver_account_num = receiver_account_num;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
