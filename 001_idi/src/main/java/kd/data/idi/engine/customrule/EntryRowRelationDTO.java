/*
 * Records which rows of a flag entry pair with which rows of a target entry for a cross-entry
 * check, together with the entry data needed to evaluate them. gatherSubEntryData flattens a
 * sub-entry's rows from every parent row into one collection and records, per parent entry, which
 * parent row each flattened row came from. addEntryIdMap then stores pairs of row indexes.
 * Insertion order is kept for flag rows and for the targets within each, so iteration follows the
 * order in which pairs were added.
 */
package kd.data.idi.engine.customrule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 跨分录检查的分录行对应关系：标识分录的行号 -> 目标分录（或子分录）的行号
 */
public class EntryRowRelationDTO {

    /** 标识分录 */
    private String entryFlag;
    /** 目标分录 */
    private String targetEntryFlag;
    /** 目标分录是否为标识分录下的子分录 */
    private boolean trueSubEntry;
    /** 行对应关系 */
    private final LinkedHashMap<Integer, Set<Integer>> entryIdMap = new LinkedHashMap<>(16);
    /** 子分录 -> 父分录 */
    private final Map<String, String> subParentEntryMap = new HashMap<>(4);
    /** 分录 -> 分录数据（子分录为各父分录行下数据的汇总） */
    private final Map<String, DynamicObjectCollection> entryCollectionMap = new HashMap<>(4);
    /** 父分录行号 -> 该行下的子分录数据 */
    private final Map<Integer, DynamicObjectCollection> trueSubEntryCollectionMap = new HashMap<>(16);
    /** 父分录 -> （汇总后的子分录行号 -> 父分录行号） */
    private final Map<String, Map<Integer, Integer>> parentEntryIndexMap = new HashMap<>(4);

    /**
     * @return 对应的行组合数
     */
    public int getDataCount() {
        // Counts pairs, not flag rows: {0=[1,2], 1=[2]} gives 3. A pair added twice is stored
        // once, so it counts once.
        int count = 0;
        for (Set<Integer> indexes : entryIdMap.values()) {
            count += indexes.size();
        }
        return count;
    }

    public LinkedHashMap<Integer, Set<Integer>> getEntryIdMap() {
        return entryIdMap;
    }

    public void addEntryIdMap(int entryIndex, int targetEntryIndex) {
        // Creates the target set the first time a flag row is seen; adding the same pair again
        // changes nothing.
        entryIdMap.computeIfAbsent(entryIndex, k -> new LinkedHashSet<>(8)).add(targetEntryIndex);
    }

    public String getEntryFlag() {
        return entryFlag;
    }

    public void setEntryFlag(String entryFlag) {
        this.entryFlag = entryFlag;
    }

    public String getTargetEntryFlag() {
        return targetEntryFlag;
    }

    public void setTargetEntryFlag(String targetEntryFlag) {
        this.targetEntryFlag = targetEntryFlag;
    }

    public boolean isTrueSubEntry() {
        return trueSubEntry;
    }

    public void setTrueSubEntry(boolean trueSubEntry) {
        this.trueSubEntry = trueSubEntry;
    }

    public Map<String, String> getSubParentEntryMap() {
        return subParentEntryMap;
    }

    public void addSubParentEntryMap(String subEntry, String parentEntry) {
        subParentEntryMap.put(subEntry, parentEntry);
    }

    public Map<String, DynamicObjectCollection> getEntryCollectionMap() {
        return entryCollectionMap;
    }

    public void addEntryCollectionMap(String entryName, DynamicObjectCollection entryCollection) {
        entryCollectionMap.put(entryName, entryCollection);
    }

    public Map<Integer, DynamicObjectCollection> getTrueSubEntryCollectionMap() {
        return trueSubEntryCollectionMap;
    }

    public void addTrueSubEntryCollection(int parentIndex, DynamicObjectCollection subEntryCollection) {
        trueSubEntryCollectionMap.put(parentIndex, subEntryCollection);
    }

    public Map<String, Map<Integer, Integer>> getParentEntryIndexMap() {
        return parentEntryIndexMap;
    }

    /**
     * 汇总单据各父分录行下的子分录数据，并记录汇总后每行所属的父分录行号
     * @param target 汇总到的集合，为空时新建
     * @return 汇总后的子分录数据
     */
    public DynamicObjectCollection gatherSubEntryData(DynamicObject bill, String parentEntry, String subEntry,
            DynamicObjectCollection target) {
        // Passing an existing collection appends to it, so the recorded indexes continue from its
        // current size.
        DynamicObjectCollection result = target == null ? new DynamicObjectCollection() : target;
        // Links the sub-entry to its parent; a later call for the same sub-entry replaces the
        // link.
        addSubParentEntryMap(subEntry, parentEntry);
        // One index map per parent entry, reused across calls; its keys are positions in the
        // result, so gathering into a fresh collection writes keys from 0 again and replaces
        // earlier values.
        Map<Integer, Integer> indexMap = parentEntryIndexMap.computeIfAbsent(parentEntry, k -> new HashMap<>(16));
        DynamicObjectCollection parentRows = bill.getDynamicObjectCollection(parentEntry);
        // Parent rows are visited in order, so flattened rows keep parent order and, within each
        // parent, their own order.
        for (int parentIndex = 0; parentIndex < parentRows.size(); parentIndex++) {
            for (DynamicObject subRow : parentRows.get(parentIndex).getDynamicObjectCollection(subEntry)) {
                // Records the size before adding, which equals the new row's index. Example:
                // parent row 0 with two sub rows and row 1 with one gives {0=0, 1=0, 2=1}.
                indexMap.put(result.size(), parentIndex);
                result.add(subRow);
            }
        }
        return result;
    }
}
