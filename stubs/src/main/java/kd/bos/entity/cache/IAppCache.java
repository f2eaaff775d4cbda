// Stand-in of the Kingdee Cosmic platform: an application's cache of values with a timeout per entry.
package kd.bos.entity.cache;

public interface IAppCache {
    /** Keeps the value for timeoutSeconds (0 or less: no timeout). */
    void put(String key, Object value, int timeoutSeconds);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
