// Stand-in of the Kingdee Cosmic platform: hands out the local memory caches, the shared cache and the temporary file cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> localCaches = new HashMap<>();
    private final Map<String, DistributeSessionlessCache> distributeCaches = new HashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The cache of (region, type); created with the given settings the first time it is asked for. */
    public synchronized LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
    }

    /**
     * Ignores the policy and stays in-process, unlike the platform's node-shared cache.
     */
    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return distributeCaches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
