/*
 * Fetches a single store through ApiTask and turns the response into a StoreItem for a
 * StoreListener. onPostExecute first ends the loading state with onQueryStart(false), then reports
 * through onQueryComplete. It passes true with the store for a JSON object with status 200, and
 * false with null otherwise.
 */
package foodie.mock.foodie4mock.store;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.FileCache;
import foodie.mock.foodie4mock.models.StoreItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StoreTask extends ApiTask {
    /**
     * Typed reference to the listener so onQueryComplete can be called; the constructor's cast
     * throws for any other listener type.
     */
    protected StoreListener listener;

    public StoreTask (Activity context, String function,
                      Bundle params, ApiListener listener) throws Exception
    {
        super(context, function, params, listener);
        this.listener = (StoreListener) listener;
    }

    @Override
    protected void onPostExecute(String result)
    {
        listener.onQueryStart(false);
        if (result == null) {
            listener.onQueryComplete(false, null);
        } else {
            try {
                JSONTokener jtok = new JSONTokener(result);
                Object val = jtok.nextValue();
                if (val instanceof JSONObject) {
                    JSONObject object = (JSONObject) val;
                    // A reply such as {"status":200,"message":{"store":{...}}} succeeds; any other
                    // status fails without reading message.
                    if (object.getInt("status") != 200) {
                        listener.onQueryComplete(false, null);
                    } else {
                        JSONObject obj = object.getJSONObject("message")
                                .getJSONObject("store");
                        StoreItem store = StoreItem.parseJson(obj);

                        // The raw store object is cached only when both a cache file and a
                        // namespace are set on the task.
                        if (cache_file != null && namespace != null) {
                            FileCache fc = new FileCache(context, namespace);
                            fc.writeJSONToCache(obj, cache_file);
                        }
                        listener.onQueryComplete(true, store);
                    }
                } else {
                    // A reply that parses to an array or a bare value becomes an exception, so it
                    // takes the same failure path as parse errors.
                    throw new JSONException("Invalid response. Response: "
                            + result);
                }
            } catch (Exception e) {
                Log.e("store", Log.getStackTraceString(e));
                listener.onQueryComplete(false, null);
            }
        }
    }
}
