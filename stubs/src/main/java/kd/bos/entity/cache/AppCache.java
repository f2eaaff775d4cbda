// Stand-in of the Kingdee Cosmic platform: the named application caches, kept in this JVM's memory.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.ExpiringMap;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new HashMap<>();

    private final ExpiringMap entries = new ExpiringMap();

    public static synchronized IAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, k -> new AppCache());
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        entries.put(key, value, timeoutSeconds, 0);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(entries.get(key));
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }
}
