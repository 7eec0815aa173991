/*
 * Geocodes a ContactInfo in the background. doInBackground builds the address query, signs the
 * request path with an HMAC key from AppConfig, fetches it from DOMAIN and parses the reply into a
 * JSONObject. onPostExecute reads the first result's coordinates and reports them to the listener.
 * Any failure along the way ends in onLocationQueryFinish(false, 0, 0).
 */
package foodie.util;

import android.os.AsyncTask;
import android.util.Base64;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.checkout.ContactInfo;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// This class calculate latitudes and longitudes from an address using Google Maps API
public class AddressToLocationTask extends AsyncTask<Void, Void, JSONObject> {
	AddressToLocationListener listener;
	ContactInfo contact;
	String address = "";
	/**
	 * The host can be overridden with the "foodie.geocoding_url" system property.
	 */
	String DOMAIN = System.getProperty("foodie.geocoding_url", "https://maps.google.com");
	
	public AddressToLocationTask(ContactInfo contact, AddressToLocationListener listener) {
		this.contact = contact;
		this.listener = listener;
	}
	
	@Override
	protected JSONObject  doInBackground(Void... params) {
		// If the request fails, "{}" parses to an empty object. onPostExecute then finds no
		// "results" and reports failure.
		String result = "{}";
		
		// Example: street "x y", apt "2", city "z", empty state, zip "9" gives "x y+2,z,9", then
		// "x+y+2,z,9", and after encoding "x+y+2%2Cz%2C9". A null field throws and leads to the
		// failure path.
		try {
			address+=contact.street;
			
			//Generate street address
			if(contact.apt.length()>0) address+="+" + contact.apt;
			
			//Generate location string
			address+="," + contact.city + ",";
			if(contact.state.length()>0) address+=contact.state + "+";
			address+=contact.zip;
			
			//Make API call to Google Maps web service
			address = address.replaceAll(" ", "+");
			AppConfig config = AppConfig.getInstance();
			String client_id = config.getGoogleClientId();
			byte[] key = Base64.decode(config.getGoogleKey().getBytes(), Base64.URL_SAFE);
			// Encoding turns each '+' into %2B. The replace puts back the '+' separators, while
			// commas stay encoded.
			address = URLEncoder.encode(address, "UTF-8").replace("%2B", "+");
			String urlpart = "/maps/api/geocode/json?address=" + address + "&sensor=false&client=" + client_id;
			// The signature covers only the path and query, not DOMAIN.
			byte[] signature = Util.hmacSha1(urlpart, key);
			String sig_string = "&signature=" + Base64.encodeToString(signature, Base64.URL_SAFE);
			String url = DOMAIN + urlpart + sig_string;
			// Without NO_WRAP, encodeToString ends its output with a line break. This trim drops
			// that break and the character before it.
			url = url.substring(0, url.length() - 2);//remove last 2 characters
				
			//Get result
			result = Util.httpGetRequest(url, null);
		} catch(Exception e) {e.printStackTrace();}
		
		//Parse result from the API and return our object
		JSONObject object = new JSONObject();
		try {
			JSONTokener jtok = new JSONTokener(result);
			Object val = jtok.nextValue();
			if (!(val instanceof JSONObject))
				throw new JSONException("Invalid response. Response: "
						+ result);
			 object = (JSONObject) val;
		}catch(Exception e) {e.printStackTrace();}
		return object;
	}
	
	@Override
	protected void onPostExecute(JSONObject jsonObject) {
		 try {
			 
			 // Only the first result is used. A missing or empty "results" array throws and
			 // triggers the failure callback.
			 Double lon = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
				        .getJSONObject("geometry").getJSONObject("location")
				        .getDouble("lng");

			Double lat = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
			        .getJSONObject("geometry").getJSONObject("location")
			        .getDouble("lat");
			
			 listener.onLocationQueryFinish(true, lat, lon);
	
		 }catch(Exception e) {
			 e.printStackTrace();
			 listener.onLocationQueryFinish(false, 0, 0);
		 }
	}
}
