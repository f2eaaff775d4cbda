// Stand-in of the Kingdee Cosmic platform: the in-memory entries with timeouts behind the stand-in's caches.
package kd.bos.standin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExpiringMap {
    private final Map<String, Object[]> entries = new LinkedHashMap<>();

    /** Keeps the value for timeoutSeconds (forever when not positive); past maxSize (when positive) the oldest go. */
    public synchronized void put(String key, Object value, int timeoutSeconds, int maxSize) {
        entries.remove(key);
        long expires = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        entries.put(key, new Object[]{value, expires});
        Iterator<String> it = entries.keySet().iterator();
        while (maxSize > 0 && entries.size() > maxSize) {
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

    public synchronized void remove(String key) {
        entries.remove(key);
    }
}
