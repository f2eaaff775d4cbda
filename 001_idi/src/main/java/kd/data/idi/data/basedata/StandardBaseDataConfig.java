/*
 * Maps configured base-data records, each an id plus a number, to database ids by querying the
 * given entity on those numbers. loadBaseData returns a primary-key array that falls back to the
 * configured ids. loadBaseDataMap returns a number-to-id lookup with no fallback.
 */
package kd.data.idi.data.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 标准基础数据配置
 * 编码全局唯一
 */
public class StandardBaseDataConfig {

    private Object id;
    private String number;

    public StandardBaseDataConfig() {
    }

    public StandardBaseDataConfig(Object id, String number) {
        this.id = id;
        this.number = number;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public static Object[] loadBaseData(String entityNumber, StandardBaseDataConfig[] standardBaseDataConfigs) {
        if (null == standardBaseDataConfigs || standardBaseDataConfigs.length <= 0) {
            return null;
        }
        List<String> numberList = new ArrayList<>(standardBaseDataConfigs.length);
        for (StandardBaseDataConfig standardBaseDataConfig : standardBaseDataConfigs) {
            numberList.add(standardBaseDataConfig.getNumber());
        }
        List<Object> pkList = QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter[]{new QFilter("number", "in", numberList)}, null, -1);
        // The fallback is all or nothing, and if any number matches, only the found keys return.
        // Example: configs X (id 1) and Y (id 2) with only X in the entity give X's database id
        // alone; with neither found, the result is [1, 2].
        if (CollectionUtils.isNotEmpty(pkList)) {
            return pkList.toArray(new Object[0]);
        }
        Object[] pks = new Object[standardBaseDataConfigs.length];
        int index = 0;
        for (StandardBaseDataConfig standardBaseDataConfig : standardBaseDataConfigs) {
            pks[index++] = standardBaseDataConfig.getId();
        }
        return pks;
    }

    /**
     * Returns null for a null or empty config array but an empty map when no number matches;
     * numbers missing from the entity get no entry, and configured ids are not used.
     */
    public static Map<String, Object> loadBaseDataMap(String entityNumber, StandardBaseDataConfig[] standardBaseDataConfigs) {
        if (null == standardBaseDataConfigs || standardBaseDataConfigs.length <= 0) {
            return null;
        }
        List<String> numberList = new ArrayList<>(standardBaseDataConfigs.length);
        for (StandardBaseDataConfig standardBaseDataConfig : standardBaseDataConfigs) {
            numberList.add(standardBaseDataConfig.getNumber());
        }
        Map<String, Object> numberToMap = new HashMap<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("loadBaseDataMap", entityNumber, "id,number",
                new QFilter[]{new QFilter("number", "in", numberList)}, null, -1)) {
            for (Row row : dataSet) {
                // If several rows share a number, the last row read overwrites the earlier id.
                numberToMap.put(row.getString("number"), row.get("id"));
            }
        }
        return numberToMap;
    }
}
