/*
 * Fetches a URL with an HTTP GET in the background, reads the whole body as UTF-8 text and pulls
 * one HTML string out of the JSON it holds. The result goes to an HtmlListener on the UI thread.
 * parseResponse accepts an object carrying page.content or an array whose first element carries
 * content.rendered. A network or parse failure delivers null.
 */
package foodie.mock.foodie4mock;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ParseHtmlFromUrlTask extends AsyncTask<Void, Void, String>{

	protected String url = "";
	private HtmlListener listener;
	public ParseHtmlFromUrlTask(Activity context, String url, ApiListener listener) throws Exception {
		super();
		this.url = url;
		// The listener must implement HtmlListener, or the constructor throws ClassCastException.
		this.listener = (HtmlListener) listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		String s = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);

            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            String resString;
            try {
            // The body is read line by line, and each line is appended with "\n", so line endings
            // in the result are always single newlines.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            resString = sb.toString();
            } finally {
                // The finally block shuts down the connection manager and closes the stream even
                // when reading fails.
                httpclient.getConnectionManager().shutdown();
                is.close();
            }
            return parseResponse(resString);
        } catch (Exception e) {
            e.printStackTrace();
        }
		// s is still null here, so any exception above delivers null to the listener.
		return s;
	}

	@Override
	protected void onPostExecute(String result) {
		if(listener != null) {
			listener.onQueryComplete(result);
		}
	}

	protected String parseResponse(String res) throws Exception {
		JSONTokener jtok = new JSONTokener(res); // check for valid json
		Object object = jtok.nextValue();
		// A JSON primitive such as true matches neither branch and yields "" rather than null.
		String content = "";
		if (object instanceof JSONObject) {
			content = ((JSONObject) object).getJSONObject("page").getString("content");
		} else if (object instanceof JSONArray) {
			// Only the first element of an array is read. An empty array throws, which makes the
			// task deliver null.
			content = ((JSONArray)object).getJSONObject(0).getJSONObject("content").getString("rendered");
		}
 		return content;
	}
}
