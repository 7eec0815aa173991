/*
 * Plain holder for a cache namespace, hours cached, and optional store GUID and key.
 */
package foodie.mock.foodie4mock.models;

public class CacheInfo {
    public String namespace;
    public int cachedHours;
    public String storeGuid = null;
    public String cacheKey = null;
}
