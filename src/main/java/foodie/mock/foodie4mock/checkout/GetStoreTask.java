/*
 * Fetches one store's info by GUID from "/api/order/store_info" and keeps the raw JSON response on
 * disk in a "stores" file cache keyed by that GUID. doInBackground returns the cached text when a
 * file exists and calls the network only when it does not. onPostExecute then parses the text. On
 * status 200 it rewrites the cache entry and reports a CheckoutStore to the StoreListener; on any
 * other status or a parse failure it deletes the entry. get_from_cache runs the same parse
 * synchronously from disk without touching the network, and clear_cache empties the whole
 * namespace.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetStoreTask extends ApiTask {
	/**
	 * The constructor and clear_cache share this namespace, so clearing removes every store cached
	 * by any instance.
	 */
	private static final String CACHE_NAMESPACE = "stores";
    private FileCache cache = null;
	private String guid = null;

    public GetStoreTask(Activity context, String guid, StoreListener listener) throws Exception {
		cache = new FileCache(context, CACHE_NAMESPACE);
		this.guid = guid;

		Bundle params = new Bundle();
		params.putString("store_guid", guid);

		// The GUID is both the request parameter and the cache key, so each cached file always
		// belongs to the same request.
		super.init(context, "/api/order/store_info", params, listener);
	}

    /**
     * Returns false when building or clearing the cache throws; the exception itself is swallowed.
     */
    public static boolean clear_cache(Activity context) {
        boolean cleared = false;
        try {
            FileCache cache = new FileCache(context, CACHE_NAMESPACE);
            cache.clear();
            cleared = true;
        } catch (Exception e) {}
        return cleared;
    }

    /**
     * Runs on the calling thread and never notifies the listener. Returns null when there is no
     * cached file, when reading or parsing fails, or when the cached status is not 200.
     */
    public CheckoutStore get_from_cache() {
        File cached = cache.getFile(guid);
        CheckoutStore store = null;
        if(cached != null) {
            try {
                byte[] bytes = new byte[(int)cached.length()];
                FileInputStream in = new FileInputStream(cached);
                try {
                    in.read(bytes, 0, bytes.length);
                } finally {
                    in.close();
                }
                String result = new String(bytes);
                JSONTokener jtok = new JSONTokener(result);
                JSONObject object = (JSONObject)jtok.nextValue();
                // The cached body holds the full response envelope, so the store data sits under
                // message.store_info, just as in onPostExecute.
                if(object.getInt("status") == 200) {
                    store = new CheckoutStore();
                    JSONObject store_obj = object.getJSONObject("message").getJSONObject("store_info");
                    store.init_from_info_json(store_obj);
                }
            } catch (Exception e) {
                store = null;
            }
        }
        return store;
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        File cached = cache.getFile(guid);
        if(cached != null) {
            try {
                byte[] bytes = new byte[(int)cached.length()];
                FileInputStream in = new FileInputStream(cached);
                try {
                    in.read(bytes, 0, bytes.length);
                } finally {
                    in.close();
                }
                result = new String(bytes);
            } catch (Exception e) {}
        }
        if(result == null) {
            result = super.doInBackground(params);
        }
        return result;
    }

    @Override
	protected void onCancelled(String res) {
        // Cancellation is reported as a failure with a null store.
        StoreListener dlist = (StoreListener)listener;
        if(dlist != null) {
            dlist.onStore(false, null);
        }
    }

	@Override
	protected void onPostExecute(String result) {
		if(listener != null) {
			StoreListener dlist = (StoreListener)listener;
			if(result == null) {
				dlist.onStore(false, null);
			} else {
				// The file handle is taken before parsing so every failure branch below can delete
				// it, which makes the next run fetch from the network instead of re-serving a bad
				// body.
				File cached = cache.getFile(guid);
				try {
					JSONTokener jtok = new JSONTokener(result);
					JSONObject object = new JSONObject(jtok);
					if(object.getInt("status") == 200) {
						try {
							FileOutputStream out = new FileOutputStream(cached);
		    				byte[] bytes = result.getBytes();
					    	try {
					    		out.write(bytes, 0, bytes.length);
					    		out.flush();
					    	} finally {
					    		out.close();
					    	}
						} catch(Exception e) {
							// A failed write deletes the file, so a partial file is not served by
							// the next doInBackground.
							cached.delete();
						}
						CheckoutStore store = new CheckoutStore();
						JSONObject store_obj = object.getJSONObject("message").getJSONObject("store_info");
						store.init_from_info_json(store_obj);
						dlist.onStore(true, store);
					} else {
						Log.d("Foodie", "GetStore not ok: " + result);
						dlist.onStore(false, null);
						cached.delete();
					}
				} catch(JSONException e) {
					Log.d("Foodie", "GetStore not ok: " + e.toString());
					dlist.onStore(false, null);
					cached.delete();
				}
			}
		}
	}
	
	/**
	 * Subclasses implement only onStore; onQueryStart defaults to doing nothing.
	 */
	public static abstract class StoreListener implements ApiListener {
		public abstract void onStore(boolean success, CheckoutStore store);
		@Override
		public void onQueryStart(boolean start) {}
	}

}
