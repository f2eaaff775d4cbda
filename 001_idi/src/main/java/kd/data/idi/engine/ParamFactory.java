/*
 * Reads tuning parameters from the idi_param_config table by param_key through a read-through
 * cache in region "param". A key with no value is cached as the marker "<null>", so later lookups
 * return the default without querying again. The typed getters parse the cached string on each
 * call, and the named getters fix each key and its default.
 */
package kd.data.idi.engine;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 参数详情查询工厂。
 */
public class ParamFactory {

    /**
     * Returns the raw string value, or null when the key has no value.
     */
    @SdkDeprecated
    public static String getString(String key) {

        String cacheParamVal = CacheManager.get("param", key);
        if (cacheParamVal != null) {
            // The marker keeps a missing key distinct from a cache miss, which CacheManager.get
            // reports as null.
            if ("<null>".equals(cacheParamVal)) { return null; }
            return cacheParamVal;
        }

        Object paramVal = innerGet(key);
        if (paramVal == null) {
            CacheManager.put("param", key, "<null>");
            return null;
        }

        String valStr = paramVal.toString();
        CacheManager.put("param", key, valStr);
        return valStr;
    }

    /**
     * Queries the table by key without using the cache. If several rows share a key, the loop
     * leaves the last row's value.
     */
    private static Object innerGet(String key) {

        QFilter filter = new QFilter("param_key", "=", key);
        Object paramValue = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("innerGet",
            "idi_param_config", "param_key,param_val", new QFilter[] { filter }, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    paramValue = row.get("param_val");
                }
            }
        }
        return paramValue;
    }

    public static boolean getBoolean(String key, boolean defaultVal) {

        String cacheParamVal = CacheManager.get("param", key);
        if (cacheParamVal != null) {
            if ("<null>".equals(cacheParamVal)) { return defaultVal; }
            // Only the exact lowercase string "true" counts as true; "TRUE" or "1" give false.
            return "true".equals(cacheParamVal);
        }

        Object paramVal = innerGet(key);
        if (paramVal == null) {
            CacheManager.put("param", key, "<null>");
            return defaultVal;
        }

        CacheManager.put("param", key, paramVal.toString());
        return "true".equals(paramVal);
    }

    public static int getInt(String key, int defaultVal) {

        String cacheParamVal = CacheManager.get("param", key);
        if (cacheParamVal != null) {
            if ("<null>".equals(cacheParamVal)) { return defaultVal; }
            // A non-numeric stored value throws NumberFormatException here, and it keeps throwing
            // on every call because the bad string is already cached.
            return Integer.parseInt(cacheParamVal);
        }

        Object paramVal = innerGet(key);
        if (paramVal == null) {
            CacheManager.put("param", key, "<null>");
            return defaultVal;
        }

        CacheManager.put("param", key, paramVal.toString());
        // The value is cached before parsing, so a parse failure here also reaches the cached path
        // on later calls.
        return Integer.parseInt(paramVal.toString());
    }

    public static int getTimeOut() {
        return getInt("timeout", 5000);
    }

    public static int getReadTimeOut() {
        return getInt("readtimeout", 180000);
    }

    /**
     * To get the configuration record from db with the paramkey.
     * @param key the param key.
     * @return the record with the key, description and value of the param.
     */
    public static DynamicObject getParam(String key) {

        // Unlike the getters, this reads the table directly on every call and returns the whole
        // record.
        QFilter filter = new QFilter("param_key", "=", key);
        return QueryServiceHelper.queryOne("idi_param_config", "param_key,param_desc,param_val",
            new QFilter[] { filter });
    }

    public static int getNumbAll() {
        return getInt("numb_all", 500);
    }

    public static int getNumbClassification() {
        return getInt("numb_classification", 50);
    }

    public static boolean getBotpInterface() {
        String value = getString("botp_interface");
        // A missing key or any value other than exactly "false" gives true.
        return !"false".equals(value);
    }

    public static boolean getUseInvoiceCloud() {
        return getBoolean("isUseInvoiceCloud", false);
    }

    public static boolean getGPTAllAttachmentFieldAtNull() {
        return getBoolean("gptAllAttachmentFieldAtNull", true);
    }
}
