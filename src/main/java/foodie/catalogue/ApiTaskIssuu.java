/*
 * Runs one HTTP GET off the main thread and hands the parsed JSON reply to a CatalogueListener.
 * doInBackground returns the body only for a 200 status, and null for any other status or I/O
 * error. onPostExecute then picks a path. A null body or any parse failure reports
 * onQueryComplete(false, null). An object with a "response" key becomes a list of CatalogueItem
 * passed to onQueryComplete(true, list). Any other object must carry "rsp", which goes to
 * onJsonComplete(true, ...).
 */
package foodie.catalogue;

import android.os.AsyncTask;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiTaskIssuu extends AsyncTask<String, String, String> {
	protected CatalogueListener listener;
	protected ArrayList<CatalogueItem> catalogues;

	public interface CatalogueListener extends ApiListener {
        public void onQueryComplete(boolean success, ArrayList<CatalogueItem> catalogues);
        public void onJsonComplete(boolean success, JSONObject response);
    }

	/**
	 * The listener is cast at construction, so a listener that does not implement
	 * CatalogueListener fails here with a ClassCastException rather than when the reply arrives.
	 */
	public ApiTaskIssuu(ApiListener listener) throws Exception {
		this.listener = (CatalogueListener) listener;
	}

	@Override
	protected String doInBackground(String... params) {
		HttpClient httpclient = new DefaultHttpClient();
		String responseString = null;
		try {
			HttpResponse response = httpclient.execute(new HttpGet(params[0]));
		    StatusLine statusLine = response.getStatusLine();
		    if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        response.getEntity().writeTo(out);
		        responseString = out.toString();
		        out.close();
		    } else{
		        // The content is closed before throwing so the connection is released; the
		        // IOException is caught below, which leaves the result null.
		        response.getEntity().getContent().close();
		        throw new IOException(statusLine.getReasonPhrase());
		    }
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return responseString;
	}

	@Override
	protected void onPostExecute(String result) {
		int i = 0;
		int len = 0;
		if(result == null) {
			listener.onQueryComplete(false, null);
		} else {
			try {
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();
				if(val instanceof JSONObject) {
					JSONObject object = (JSONObject) val;
					if(object.has("response")) {
						JSONObject response = object.getJSONObject("response");
						// numFound and docs must both be present, otherwise the whole reply goes
						// to the failure path below.
						int resultSize = response.getInt("numFound");
						JSONArray docs = response.getJSONArray("docs");
						catalogues = new ArrayList<CatalogueItem>(docs.length());
						len = docs.length();
						for(i = 0; i < len; i++) {
							JSONObject entry = docs.getJSONObject(i);
							// Each entry is parsed on its own: an entry missing any of the four
							// strings is logged and skipped, so three docs with one bad entry
							// yield a list of two.
							try {
								CatalogueItem item = new CatalogueItem();
								item.setDocID(entry.getString("docname"));
								item.setTitle(entry.getString("title"));
								item.setImgID(entry.getString("documentId"));
								item.setUsername(entry.getString("username"));
								catalogues.add(item);
							} catch(Exception e) {
								Log.e("entries", "entry parsing error");
								Log.e("entries", Log.getStackTraceString(e));
							}
						}
						listener.onQueryComplete(true, catalogues);
					} else {
						// A reply without "response" is taken as the other API's format; if it
						// also lacks "rsp", the exception is caught below and reported as a failed
						// query.
						JSONObject response = object.getJSONObject("rsp");
						listener.onJsonComplete(true, response);
					}
				} else {
					throw new JSONException("Invalid response. Response: " + result);
				}
			} catch(Exception e) {
				Log.e("product", "product detail parsing error");
				Log.e("product", Log.getStackTraceString(e));
				listener.onQueryComplete(false, null);
			}
		}
	}
}
