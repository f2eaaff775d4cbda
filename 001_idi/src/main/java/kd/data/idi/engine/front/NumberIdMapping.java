/*
 * Builds a two-way lookup between base data numbers and two id sets. The "old" ids are the ones
 * held in the given configs. The "new" ids are the ones StandardBaseDataConfig.loadBaseDataMap
 * returns for the same numbers under an entity type. createMapping fills all four maps in one pass
 * and fails if the number counts differ. The getters then translate a number or an id in either
 * direction, and each returns null when no configs were given.
 */
package kd.data.idi.engine.front;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.data.idi.data.basedata.StandardBaseDataConfig;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

public class NumberIdMapping {

    private Map<Object, String> oldIdToNumberMap;

    private Map<Object, String> newIdToNumberMap;

    private Map<String, Object> numberToOldIdMap;

    private Map<String, Object> numberToNewIdMap;


    public static NumberIdMapping createMapping(StandardBaseDataConfig[] standardBaseDataConfigs, String entityType) {
        NumberIdMapping numberIdMapping = new NumberIdMapping();
        if (standardBaseDataConfigs != null && standardBaseDataConfigs.length > 0) {
            // Capacity is twice the config count. If two configs share a number or an id, the
            // later one overwrites the earlier entry, so the maps can hold fewer entries than
            // there are configs.
            Map<Object, String> oldIdToNumberMap = new HashMap<>(standardBaseDataConfigs.length * 2);
            Map<String, Object> numberToOldIdMap = new HashMap<>(standardBaseDataConfigs.length * 2);
            for (StandardBaseDataConfig standardBaseDataConfig : standardBaseDataConfigs) {
                numberToOldIdMap.put(standardBaseDataConfig.getNumber(), standardBaseDataConfig.getId());
                oldIdToNumberMap.put(standardBaseDataConfig.getId(), standardBaseDataConfig.getNumber());
            }
            // New ids come from the loaded base data, keyed by number. The reverse map is derived
            // from it, so both directions agree.
            Map<String, Object> numberToNewIdMap = StandardBaseDataConfig.loadBaseDataMap(entityType, standardBaseDataConfigs);
            Map<Object, String> newIdToNumberMap = new HashMap<>(standardBaseDataConfigs.length * 2);
            numberToNewIdMap.forEach((number, newId) -> {
                newIdToNumberMap.put(newId, number);
            });
            numberIdMapping.setNewIdToNumberMap(newIdToNumberMap);
            numberIdMapping.setNumberToNewIdMap(numberToNewIdMap);
            numberIdMapping.setOldIdToNumberMap(oldIdToNumberMap);
            numberIdMapping.setNumberToOldIdMap(numberToOldIdMap);
            // A number missing from the loaded data shows up as a size gap. For example, configs
            // numbered A, B and C with only A and B loaded give 3 against 2. Both maps are logged
            // as JSON before the business exception aborts the whole mapping.
            if (numberToOldIdMap.size() != numberToNewIdMap.size()) {
                SchemaExecutorLogger.info("numberToOldIdMap:" + IDIJSONUtils.toJsonString(numberToOldIdMap));
                SchemaExecutorLogger.info("numberToNewIdMap:" + IDIJSONUtils.toJsonString(numberToNewIdMap));
                throw new KDBizException(ResManager.loadKDString("附件模板为空或被删除", "AIAttachmentExecutor_4",
                        "data-idi-core"));
            }
        }
        return numberIdMapping;
    }

    /**
     * With a null or empty config array the maps are never set, so every lookup returns null
     * instead of throwing.
     */
    public Object getOldIdByNumber(String number) {
        return numberToOldIdMap == null ? null : numberToOldIdMap.get(number);
    }

    public Object getNewIdByNumber(String number) {
        return numberToNewIdMap == null ? null : numberToNewIdMap.get(number);
    }

    public String getNumberByOldId(Object oldId) {
        return oldIdToNumberMap == null ? null : oldIdToNumberMap.get(oldId);
    }

    public String getNumberByNewId(Object newId) {
        return newIdToNumberMap == null ? null : newIdToNumberMap.get(newId);
    }

    protected Map<Object, String> getOldIdToNumberMap() {
        return oldIdToNumberMap;
    }

    protected void setOldIdToNumberMap(Map<Object, String> oldIdToNumberMap) {
        this.oldIdToNumberMap = oldIdToNumberMap;
    }

    public Map<Object, String> getNewIdToNumberMap() {
        return newIdToNumberMap;
    }

    protected void setNewIdToNumberMap(Map<Object, String> newIdToNumberMap) {
        this.newIdToNumberMap = newIdToNumberMap;
    }

    protected Map<String, Object> getNumberToOldIdMap() {
        return numberToOldIdMap;
    }

    protected void setNumberToOldIdMap(Map<String, Object> numberToOldIdMap) {
        this.numberToOldIdMap = numberToOldIdMap;
    }

    protected Map<String, Object> getNumberToNewIdMap() {
        return numberToNewIdMap;
    }

    protected void setNumberToNewIdMap(Map<String, Object> numberToNewIdMap) {
        this.numberToNewIdMap = numberToNewIdMap;
    }

}
