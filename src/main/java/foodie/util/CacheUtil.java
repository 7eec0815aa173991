package foodie.util;

import android.os.Bundle;

import foodie.config.AppConfig;

import java.util.Set;

public final class CacheUtil {
    
	/*
	 * Generate unique String as a hash to use it as a cache key
	 * Paremeters:
	 * function -> API Function name like stores or products
	 * params -> parameter bundle (city, guid...) 
	 * store_guid -> appended when not null
	 * tenant_id -> appended when multi tenant is enabled
	 */
	public static String generateCacheKey(String function, Bundle params, String store_guid, int tenant_id) {
		StringBuffer cacheKey = new StringBuffer();
		// Slashes become underscores, e.g. "stores/list" gives "stores_list".
		String strippedFunction = function.replaceAll("/", "_");
		
		//Append function name to cache key
		cacheKey.append(strippedFunction);
		
		// If there are additionnal parameters
		if (params != null) {
			Set<String> keys = params.keySet();
			for (String key : keys) {
				// Null and empty values are skipped, so they produce the same key as an absent
				// parameter.
				if (params.get(key)==null || params.get(key).toString() == null || params.get(key).toString().isEmpty()) continue;						
				// Key and value are joined with no separator, e.g. city "Oulu" appends "cityOulu",
				// in keySet order.
				cacheKey.append (key+params.get(key).toString());
			}
		}
		
		//If there is a store guid
		if (store_guid != null) {
			cacheKey.append (store_guid);
		}

		// The tenant id is only part of the key when multi-tenant mode is enabled.
		if(AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)) cacheKey.append(tenant_id);
		return cacheKey.toString();
	}
}
