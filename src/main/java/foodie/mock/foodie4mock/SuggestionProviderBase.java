/*
 * Base for autocomplete suggestion sources. A subclass supplies the ApiTask through getTask, and
 * getSuggestionList attaches cache settings to that task and runs it. Keywords arriving through
 * onComplete are reduced to their term strings and handed to the ProgressListener saved by the
 * most recent getSuggestionList call.
 */
package foodie.mock.foodie4mock;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.models.SearchKeyword;
import foodie.util.CacheUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class SuggestionProviderBase implements ApiSuggestionListener {
    public interface ProgressListener {
        void onComplete(List<String> terms);
    }

    /**
     * Serves as both the cache namespace and the log tag.
     */
    protected static String DOMAIN = "autocomplete";
    protected Activity activity = null;
    /**
     * The default of 7 days becomes 168 cached hours.
     */
    protected int cachedDays = 7;
    protected ProgressListener listener;

    protected ArrayList<String> suggestions = new ArrayList<String>();

    public SuggestionProviderBase(Activity activity) {
        this.activity = activity;
    }

    public void setCachedDays(int days) { cachedDays = days; }

    public void getSuggestionList(ProgressListener listener) {
        // The listener is stored before the task starts. A later call replaces it, so an earlier
        // caller receives nothing.
        this.listener = listener;
        Bundle params = new Bundle();
        CacheInfo cache_info = new CacheInfo();
        try {
            ApiTask task = getTask();
            cache_info.namespace = DOMAIN;
            cache_info.cachedHours = cachedDays*24;
            int tenant_id = ((MasterFragmentActivity) activity).getAppPreferences().getInt("tenant_id", 0);
            // The key combines the task function, an empty params bundle and the tenant id, which
            // is 0 when unset. Each tenant and function therefore gets its own cache entry.
            cache_info.cacheKey = CacheUtil.generateCacheKey(task.getFunction(), params, null, tenant_id);
            task.setCacheInfo(cache_info);
            task.execute();
        } catch (Exception e) {
            Log.e(DOMAIN, "Error in fetching the search terms");
            Log.e(DOMAIN, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onComplete(boolean success, List<SearchKeyword> keywords) {
        // The success flag is not checked. A non-null list is delivered either way, and a null
        // list means the listener is not called.
        if(listener != null && keywords != null) {
            List<String> terms = new ArrayList<String>(keywords.size());
            for(SearchKeyword kw : keywords) {
                terms.add(kw.term);
            }
            listener.onComplete(terms);
        }
    }

    protected abstract ApiTask getTask() throws Exception;

}
