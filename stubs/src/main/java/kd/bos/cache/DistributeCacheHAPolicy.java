// Stand-in of the Kingdee Cosmic platform: the high-availability options of a distributed cache (kept, no effect in one JVM).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean localCache;
    private final boolean failover;

    public DistributeCacheHAPolicy(boolean localCache, boolean failover) {
        this.localCache = localCache;
        this.failover = failover;
    }
}
