/*
 * Default-store lookup whose base version returns null for any country.
 */
package foodie.config;

public class DefaultStore {
	public String getDefaultStore(String country, boolean isDemo){
		return null;
	}
}
