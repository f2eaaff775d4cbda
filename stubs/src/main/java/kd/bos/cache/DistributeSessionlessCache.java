// Stand-in of the Kingdee Cosmic platform: the shared (Redis) cache, kept in this JVM's memory with per-entry timeouts.
package kd.bos.cache;

import kd.bos.standin.ExpiringMap;

public class DistributeSessionlessCache {
    private final ExpiringMap entries = new ExpiringMap();

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, value, timeoutSeconds, 0);
    }
}
