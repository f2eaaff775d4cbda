/*
 * Wraps two platform cache facilities for this module. The put, get and del helpers store strings
 * in an application cache region and prefix every key with the current account id and the module's
 * type segment. The two getLocalMemoryCache overloads return per-account local memory caches: one
 * named by IDI_CHECK with a fixed timeout, and one named "token" with a caller-given timeout.
 */
package kd.data.idi.engine;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;

public class CacheManager {
    private static final String IDI_CHECK = "IDI_CHECK";

    private static IAppCache getLocalCache() {
        return AppCache.get("kd.data.idi.engine.CacheManager");
    }

    /**
     * The key is account id + ".data-idi." + type + "." + key. For example, type "t" and key "k"
     * become "<acctId>.data-idi.t.k", so different accounts and types never share an entry.
     */
    public static String makeCacheKey(String type, String key) {
        return CacheKeyUtil.getAcctId() + ".data-idi." + type + "." + key;
    }

    public static void put(String type, String key, String val) {
        // Uses a fixed lifetime argument of 300. Use the four-argument overload to choose another
        // value.
        getLocalCache().put(makeCacheKey(type,key), val, 300);
    }

    public static String get(String type, String key) {
        // Reads the entry as a String under the same composed key that put wrote.
        return (String)getLocalCache().get(makeCacheKey(type,key),String.class);
    }


    public static void del(String type, String key) {
        getLocalCache().remove(makeCacheKey(type, key));
    }

    public static void put(String type, String key, String val, int invalid) {
        getLocalCache().put(makeCacheKey(type, key), val, invalid);
    }

    /**
     * 获取本地缓存实例<br>
     * 仅限于在单实例部署环境
     */
    public static LocalMemoryCache getLocalMemoryCache() {
        CacheConfigInfo info = new CacheConfigInfo();
        // A timeout of 60 * 20 = 1200 with a memory size limit of 10000, under the IDI_CHECK name
        // for the current account.
        info.setTimeout(60 * 20);
        info.setMaxMemSize(10000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), IDI_CHECK, info);
    }

    /**
     * 获取本地缓存实例<br>
     * 仅限于在单实例部署环境
     * @param timeOut 超时时间
     */
    public static LocalMemoryCache getLocalMemoryCache(int timeOut) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(timeOut);
        // Unlike the no-argument overload, this limits item size to 5000 rather than memory size,
        // and uses the "token" cache name.
        info.setMaxItemSize(5000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "token", info);
    }
}
