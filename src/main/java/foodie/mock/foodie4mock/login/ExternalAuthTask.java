/*
 * Performs an OAuth2 authorization-code exchange against the configured token URL on a background
 * thread. doInBackground posts a form-encoded body with HTTP Basic client credentials and returns
 * the raw response text, or null on any exception. onPostExecute then parses that text on the UI
 * thread and calls the listener once. On success it passes the access_token and id_token fields;
 * on failure it passes (false, null, null).
 */
package foodie.mock.foodie4mock.login;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import foodie.config.AppConfig;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExternalAuthTask extends AsyncTask<Void, Void, String> {
    ExternalAuthListener listener = null;
    String code = null;
    
    public ExternalAuthTask(String code, ExternalAuthListener listener) {
        this.listener = listener;
        this.code = code;
    }

    @Override
    protected String doInBackground(Void... arg0) {
      String result = null;
      try {
    	  AppConfig conf = AppConfig.getInstance();
    	  HttpClient httpclient = new DefaultHttpClient();
          HttpPost httpPost = new HttpPost(conf.getExternalAuthTokenUrl());
          // The header value is base64 of "clientId:clientSecret"; NO_WRAP keeps it on one line,
          // since a line break inside the header would corrupt it.
          String base64EncodedCredentials = "Basic " + Base64.encodeToString((conf.getExternalAuthClientId() + ":" + conf.getExternalAuthClientSecret()).getBytes(), Base64.NO_WRAP);
          httpPost.setHeader("Authorization", base64EncodedCredentials);
          httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
          
          String urlStr = conf.getExternalAuthRedirectUri();
        
        // LinkedHashMap keeps insertion order, so the body always lists redirect_uri, grant_type
        // and code in that order.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // The regex "\\\\" matches a single backslash, so every backslash in the configured
        // redirect URI is removed before encoding.
        params.put("redirect_uri", urlStr.replaceAll("\\\\", ""));
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        StringBuilder postData = new StringBuilder();
        // '&' is added only before the second and later pairs; for example, code "a b" is encoded
        // as code=a+b.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (postData.length() != 0)
                postData.append('&');
            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        StringEntity httpEntity = new StringEntity(postData.toString(), "UTF8");
        
          httpPost.setEntity(httpEntity);
          HttpResponse rep = httpclient.execute(httpPost);
          // The body is returned whatever the HTTP status, so an error reply fails only later, in
          // onPostExecute, if it lacks the expected fields.
          result = EntityUtils.toString(rep.getEntity());

      } catch(Exception e) {
    	  Log.e("debug", "caught error");
          e.printStackTrace();
          // null tells onPostExecute that the request itself failed.
          result = null;
      }
      return result;
    }

    @Override
    protected void onPostExecute(String response) {
        if(response == null) {
            listener.onAuthCallback(false, null, null);
        }
        else
        {
        	try {
	            JSONTokener jtok = new JSONTokener(response);
	            Object val = jtok.nextValue();
	            if (val instanceof JSONObject) {
	                JSONObject object = (JSONObject)val;
	                // The listener receives the id_token value as its refreshToken argument.
	                // getString throws if either key is missing, which sends control to the catch.
	                listener.onAuthCallback(true, object.getString("access_token"), object.getString("id_token"));
	            } else {
	                throw new JSONException("Invalid response. Response: " + response);
	            }
        	}
        	catch(Exception e)
        	{
        		// This catch handles JSONException and any other exception from parsing or from
        		// the listener, reporting failure.
        		listener.onAuthCallback(false, null, null);
        	}
        }
    } 
    
    public interface ExternalAuthListener {
        public void onAuthCallback(boolean status, String accessToken, String refreshToken);
    }

}
