// Stand-in of the Kingdee Cosmic platform: the named application caches, kept in this JVM's memory.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new HashMap<>();

    private final Map<String, Object[]> entries = new HashMap<>();

    public static synchronized IAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, k -> new AppCache());
    }

    @Override
    public synchronized void put(String key, Object value, int timeoutSeconds) {
        long expires = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        entries.put(key, new Object[]{value, expires});
    }

    @Override
    public synchronized <T> T get(String key, Class<T> type) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return type.cast(entry[0]);
    }

    @Override
    public synchronized void remove(String key) {
        entries.remove(key);
    }
}
