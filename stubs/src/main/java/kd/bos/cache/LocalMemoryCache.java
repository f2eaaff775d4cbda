// Stand-in of the Kingdee Cosmic platform: a cache in this JVM's memory whose entries expire after the configured timeout.
package kd.bos.cache;

import kd.bos.standin.ExpiringMap;

public class LocalMemoryCache {
    private final ExpiringMap entries = new ExpiringMap();
    private final CacheConfigInfo config;

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
    }

    public void put(String key, Object value) {
        entries.put(key, value, config.getTimeout(), Math.max(config.getMaxItemSize(), config.getMaxMemSize()));
    }

    public Object get(String key) {
        return entries.get(key);
    }
}
