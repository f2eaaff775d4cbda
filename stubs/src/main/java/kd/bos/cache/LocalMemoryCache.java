// Stand-in of the Kingdee Cosmic platform: a cache in this JVM's memory whose entries expire after the configured timeout.
package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final Map<String, Object[]> entries = new LinkedHashMap<>();
    private final CacheConfigInfo config;

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
    }

    public synchronized void put(String key, Object value) {
        entries.remove(key);
        long expires = config.getTimeout() > 0 ? System.currentTimeMillis() + config.getTimeout() * 1000L : Long.MAX_VALUE;
        entries.put(key, new Object[]{value, expires});
        int max = Math.max(config.getMaxItemSize(), config.getMaxMemSize());
        Iterator<String> it = entries.keySet().iterator();
        while (max > 0 && entries.size() > max) {
            it.next();
            it.remove();
        }
    }

    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }
}
