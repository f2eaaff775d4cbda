// Stand-in of the Kingdee Cosmic platform: the shared (Redis) cache, kept in this JVM's memory with per-entry timeouts.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new HashMap<>();

    public synchronized void put(String key, String value, int timeoutSeconds) {
        long expires = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        entries.put(key, new Object[]{value, expires});
    }
}
