/*
 * Evaluates every exact(field, mode) call in a rule script by checking whether the named field
 * holds at most one distinct value. The check runs across all bills, within each bill, or within
 * each group of sub-entry rows, depending on the mode. The field is read either from the source
 * bill, limited to the start-condition rows, or from the whole target list. The boolean result is
 * stored under the processed call text in both value maps and replaces the call in the script, and
 * the entries read are added to the chain's entry set.
 */
package kd.data.idi.engine.functions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.engine.customrule.EntryRowRelationDTO;
import kd.data.idi.util.MetadataUtil;

/**
 * 精确分组函数
 */
public class ExactFunc {

    public static void dealFunc(CustomFuncInfoChain customFuncChain, DynamicObject srcObj, List<DynamicObject> targetObjList,
                                String startConditionEntry, List<Integer> matchStartConditionEntryIndexList,
                                EntryRowRelationDTO entryRowIndexRelationDto, MainEntityType targetMainType) {
        String regex = CustomFuncEnum.EXACT.getFuncName();
        String script = customFuncChain.getDealScript();
        Map<String, Object> funcValueMap = customFuncChain.getFuncValueMap();
        Map<String, Object> intactFuncValueMap = customFuncChain.getIntactFuncValueMap();
        Set<String> entrySet = customFuncChain.getEntrySet();
        String[] functionArr;
        String srcEntity = srcObj.getDataEntityType().getName();
        MainEntityType srcMainType = null;
        // The target entity name is taken from the first target bill and is null when the list is
        // empty.
        String targetEntity = CollectionUtils.isEmpty(targetObjList) ? null : targetObjList.get(0).getDataEntityType().getName();
        functionArr = new String[4];
        functionArr[3] = "0";
        // Uses the same search loop as ArrayDiffFunc: slot 3 holds the next start index and slot 1
        // the matched call text, and a null in either ends the loop.
        while (functionArr[3] != null) {
            functionArr = ScriptUtils.extractCustomFunc(script, regex, Integer.parseInt(functionArr[3]));
            if (functionArr[1] == null) {
                break;
            }

            srcMainType = srcMainType == null ? EntityMetadataCache.getDataEntityType(srcEntity) : srcMainType;
            String beforeSpecialDealScript = functionArr[1];
            String funcStr = CustomFuncSpecialDeal.specialDeal(beforeSpecialDealScript.replace(" ", ""));
            // Once spaces are removed, the trailing parenthesis and the exact( prefix are cut, so
            // the inner text splits into the field path and the mode.
            String funcInnerStr = funcStr.substring(0, funcStr.length() - 1).replace(regex + "(", "");
            String[] split = funcInnerStr.split(",");

            if (split.length != 2) {
                throw new KDBizException(ResManager.loadKDString("请在exact函数中配置两个参数。", "ExactFunc_0",
                        "data-idi-core"));
            }

            String modelType = split[1].trim();
            String field = split[0].trim();

            // 获取精确函数的参数 是否为原单字段
            String billEntity = funcInnerStr.substring(0, funcInnerStr.indexOf("_billObj"));
            boolean isSourceBill = billEntity.equals(srcEntity);
            List<DynamicObject> billList = new ArrayList<>(10);
            if (isSourceBill) {
                entrySet.addAll(ScriptUtils.getEntries(srcMainType, funcStr, new String[]{srcEntity}));
                billList.add(srcObj);
            } else {
                // Without target metadata the call is skipped: no result is recorded, the call
                // text stays in the script, and the search continues after it.
                if (targetMainType == null) {
                    continue;
                }
                // The targetisself_ marker is removed before resolving entries, and all target
                // bills are examined.
                entrySet.addAll(ScriptUtils.getEntries(targetMainType,
                        funcInnerStr.startsWith("targetisself_") ? funcInnerStr.replace("targetisself_", "") :
                                funcInnerStr, new String[]{targetEntity}));

                billList.addAll(targetObjList);
            }
            MainEntityType billMainType = isSourceBill ? srcMainType : targetMainType;
            Map<String, String> entryInfoMap = MetadataUtil.getEntryMapByScriptStr(billMainType, field);
            // 获取下标
            String tempStartConditionEntry = isSourceBill ? startConditionEntry : null;
            List<Integer> tempMatchStartConditionEntryIndexList = isSourceBill ? matchStartConditionEntryIndexList : null;
            boolean same = false;
            // Mode "0" pools the values of all bills, "1" checks each bill on its own, and "2"
            // checks each sub-entry group. Any other mode aborts with a business exception. For
            // example, bill A with [x, x] and bill B with [y] give false in mode 0 but true in
            // mode 1.
            switch (modelType) {
                case "0":
                    same = allBillCal(entryInfoMap, billList, tempStartConditionEntry, tempMatchStartConditionEntryIndexList,
                            entryRowIndexRelationDto);
                    break;
                case "1":
                    same = groupByBillCal(entryInfoMap, billList, tempStartConditionEntry, tempMatchStartConditionEntryIndexList,
                            entryRowIndexRelationDto);
                    break;
                case "2":
                    same = groupByBillEntryCal(entryInfoMap, billList, tempStartConditionEntry, tempMatchStartConditionEntryIndexList,
                            entryRowIndexRelationDto);
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("脚本执行出错，无法执行检查", "ScriptEngine_1",
                            "data-idi-core"));
            }

            // 记录精确校验结果
            funcValueMap.put(funcStr, same);
            intactFuncValueMap.put(funcStr, same);
            ScriptUtils.replaceStartIndexAndNewValue(String.valueOf(same), functionArr);
            script = ScriptUtils.assembleArray(functionArr);
        }
        customFuncChain.setDealScript(script);
    }

    /**
     * Needs a subEntryKey in the entry map; without one it behaves like the per-bill mode. Each
     * group returned by MetadataUtil.getFieldValueMap must hold at most one distinct value, and
     * the result is true only if every group passes. Bills that return no groups are skipped.
     */
    private static boolean groupByBillEntryCal(Map<String, String> entryInfoMap, List<DynamicObject> billList,
                                               String startConditionEntry, List<Integer> matchStartConditionEntryIndexList, EntryRowRelationDTO entryRowIndexRelationDto) {
        boolean same = true;
        String subEntryKey = entryInfoMap.get("subEntryKey");
        if (StringUtils.isNotEmpty(subEntryKey)) {
            if (CollectionUtils.isNotEmpty(billList)) {
                for (DynamicObject billObj : billList) {
                    Map<Integer, List<Object>> valueMap =
                            MetadataUtil.getFieldValueMap(billObj, entryInfoMap, startConditionEntry, matchStartConditionEntryIndexList,
                                    entryRowIndexRelationDto);
                    if (valueMap.isEmpty()) {
                        continue;
                    }
                    Set<Map.Entry<Integer, List<Object>>> entrySet = valueMap.entrySet();
                    for (Map.Entry<Integer, List<Object>> integerListEntry : entrySet) {
                        List<Object> subValueList = integerListEntry.getValue();
                        Set<Object> subValueSet = new HashSet<>(subValueList.size());
                        subValueSet.addAll(subValueList);
                        boolean subSame = subValueSet.isEmpty() || subValueSet.size() == 1;
                        same = same && subSame;
                    }
                }
            }
        } else {
            same = groupByBillCal(entryInfoMap, billList, startConditionEntry, matchStartConditionEntryIndexList, entryRowIndexRelationDto);
        }
        return same;
    }

    /**
     * Each bill's values are deduplicated by equals and hashCode. The result is false if any bill
     * yields two or more distinct values, and true for an empty bill list.
     */
    private static boolean groupByBillCal(Map<String, String> entryInfoMap, List<DynamicObject> billList, String startConditionEntry,
                                          List<Integer> matchStartConditionEntryIndexList, EntryRowRelationDTO entryRowIndexRelationDto) {
        boolean same = true;
        if (CollectionUtils.isNotEmpty(billList)) {
            for (DynamicObject billObj : billList) {
                Set<Object> valueSet = new HashSet<>(2);
                List<Object> valueList = MetadataUtil.getFieldValueList(billObj, entryInfoMap, startConditionEntry,
                        matchStartConditionEntryIndexList, entryRowIndexRelationDto);
                valueSet.addAll(valueList);
                boolean subSame = valueSet.isEmpty() || valueSet.size() == 1;
                same = same && subSame;
            }
        }
        return same;
    }

    /**
     * Pools the values of all bills into one set, so a single differing value anywhere gives
     * false, and no values at all gives true.
     */
    private static boolean allBillCal(Map<String, String> entryInfoMap, List<DynamicObject> billList, String startConditionEntry,
                                      List<Integer> matchStartConditionEntryIndexList, EntryRowRelationDTO entryRowIndexRelationDto) {
        Set<Object> valueSet = new HashSet<>(2);
        if (CollectionUtils.isNotEmpty(billList)) {
            for (DynamicObject billObj : billList) {
                List<Object> valueList = MetadataUtil.getFieldValueList(billObj, entryInfoMap, startConditionEntry,
                        matchStartConditionEntryIndexList, entryRowIndexRelationDto);
                valueSet.addAll(valueList);
            }
        }
        return valueSet.isEmpty() || valueSet.size() == 1;
    }

}
