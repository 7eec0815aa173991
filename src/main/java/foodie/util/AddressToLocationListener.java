/*
 * Callback for geocoding results; the task passes 0, 0 when success is false.
 */
package foodie.util;

public interface AddressToLocationListener {
	public void onLocationQueryFinish(boolean success, double lat, double lon);
}
