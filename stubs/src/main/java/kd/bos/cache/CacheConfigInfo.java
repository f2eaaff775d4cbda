// Stand-in of the Kingdee Cosmic platform: settings of a local memory cache (entry timeout, size limits).
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxMemSize;
    private int maxItemSize;

    /** Seconds an entry lives after it is put; 0 means no timeout. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    /** Most entries kept; the oldest goes first when full. 0 means no limit. */
    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }
}
