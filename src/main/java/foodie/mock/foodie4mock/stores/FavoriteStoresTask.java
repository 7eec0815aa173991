package foodie.mock.foodie4mock.stores;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.models.User;

import java.util.ArrayList;

/**
 * Loads the user's favourite stores from /api/store/favourites, using StoreListTask's parsing.
 */
public class FavoriteStoresTask extends StoreListTask {
    public static String FUNCTION = "/api/store/favourites";
    protected User user = null;

    public FavoriteStoresTask (
            Activity activity,
            User user,
            Bundle params,
            StoreListListener listener)
            throws Exception
    {
        super(activity, FUNCTION, params, listener);
        this.user = user;
    }

    @Override
    protected void onPostExecute(String result)
    {
        listener.onQueryStart(false);
        if (result == null) {
            // A null result means the request gave nothing back; report failure with no list.
            listener.onQueryFinish(false, null);
        } else {
            try {
                parseResult(result);
                // The user is optional. When given, its favourites are set to the parsed stores
                // before the listener is told; a copy, as the listener adds the selected store to
                // its list.
                if (user != null) {
                    user.setFavoriteStores(new ArrayList<StoreItem>(stores));
                }
                listener.onQueryFinish(true, stores);
            } catch (Exception e) {
                Log.e("store", Log.getStackTraceString(e));
                listener.onQueryFinish(false, null);
            }
        }
    }
}
