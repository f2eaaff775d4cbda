/*
 * Evaluates every arrayDiff(left, right) call in a rule script. For each call it gathers the field
 * values named by the two arguments from the source or target bill, drops blank values, and
 * decides whether both sides hold the same values. The boolean result is stored under the
 * processed call text in the chain's two value maps and is written back into the script in place
 * of the call. The entries the arguments touch are added to the chain's entry set.
 */
package kd.data.idi.engine.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.IDICompareType;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.util.MetadataUtil;
import kd.data.idi.util.ObjectValueCompareUtil;

public class ArrayDiffFunc {

    /**
     * Serves both as the search pattern passed to ScriptUtils.extractCustomFunc and as the prefix
     * stripped from each call to reach its arguments.
     */
    private static final String arrayDiffFuncName = "arrayDiff";

    public static void dealFunc(CustomFuncInfoChain customFuncChain, DynamicObject srcObj, DynamicObject targetObj,
                                String startConditionEntry, List<Integer> matchStartConditionEntryIndexList,
                                MainEntityType targetMainType) {
        String regex = arrayDiffFuncName;
        String script = customFuncChain.getDealScript();
        Map<String, Object> funcValueMap = customFuncChain.getFuncValueMap();
        Map<String, Object> intactFuncValueMap = customFuncChain.getIntactFuncValueMap();
        Set<String> entrySet = customFuncChain.getEntrySet();
        String srcEntity = srcObj.getDataEntityType().getName();
        MainEntityType srcMainType = null;
        String targetEntity = targetObj != null ? targetObj.getDataEntityType().getName() : null;
        // Slot 3 carries the start index for the next search as a string, and slot 1 carries the
        // matched call text. Seeding slot 3 with "0" starts at the head of the script, and the
        // loop ends when either slot comes back null.
        String[] extractCustomAns = new String[4];
        extractCustomAns[3] = "0";
        while (extractCustomAns[3] != null) {
            extractCustomAns = ScriptUtils.extractCustomFunc(script, regex, Integer.parseInt(extractCustomAns[3]));
            if (extractCustomAns[1] == null) {
                break;
            }

            // Source metadata is loaded only once, on the first call found.
            srcMainType = srcMainType == null ? EntityMetadataCache.getDataEntityType(srcEntity) : srcMainType;
            String beforeSpecialDealScript = extractCustomAns[1];
            String funcStr = CustomFuncSpecialDeal.specialDeal(beforeSpecialDealScript.replace(" ", ""));
            // Spaces are removed and the special handling is applied before the trailing
            // parenthesis and the arrayDiff( prefix are cut. The inner text must then split on
            // commas into exactly two arguments.
            String funcInnerStr = funcStr.substring(0, funcStr.length() - 1).replace(arrayDiffFuncName + "(", "");
            String[] filedOfScriptArr = funcInnerStr.split(",");
            if (filedOfScriptArr.length != 2) {
                throw new KDBizException(ResManager.loadKDString("请配置arrayDiff函数的两个参数。", "ArrayDiffFunc_0",
                        "data-idi-core"));
            }
            List<Object> leftValueList = new ArrayList<>(8);
            List<Object> rightValueList = new ArrayList<>(8);
            for (int i = 0; i < 2; i++) {
                String funcParam = filedOfScriptArr[i];
                // The part before the first dot, minus _billObj, names the bill. If it matches the
                // source entity, the source object is read, limited to the start-condition rows;
                // any other name reads the target object without that limit.
                String funcParaBillEntity = funcParam.substring(0, funcParam.indexOf(".")).replace("_billObj", "");
                boolean isSourceBill = funcParaBillEntity.equals(srcEntity);
                Map<String, String> entryMap = MetadataUtil.getEntryMapByScriptStr(isSourceBill ? srcMainType : targetMainType,
                        funcParam);
                List<Object> fieldValueList = MetadataUtil.getFieldValueList(isSourceBill ? srcObj : targetObj, entryMap,
                        isSourceBill ? startConditionEntry : null, isSourceBill ? matchStartConditionEntryIndexList : null, null);
                if (i == 0) {
                    leftValueList.addAll(fieldValueList);
                } else {
                    rightValueList.addAll(fieldValueList);
                }
                if (isSourceBill) {
                    entrySet.addAll(ScriptUtils.getEntries(srcMainType, funcParam, new String[]{srcEntity}));
                } else if (targetEntity != null) {
                    entrySet.addAll(ScriptUtils.getEntries(targetMainType, funcParam, new String[]{targetEntity}));
                }
            }

            boolean arrayDiff = true;

            // 过滤空
            if (CollectionUtils.isNotEmpty(leftValueList)) {
                List<Object> tempValueList = leftValueList;
                leftValueList = tempValueList.stream().filter(value ->
                {
                    if (value instanceof Integer) {
                        return (int) value != 0;
                    } else if (value instanceof Long) {
                        return (long) value != 0L;
                    } else if (value instanceof String) {
                        return !"".equals(value) && !" ".equals(value);
                    } else {
                        return value != null ? true : false;
                    }
                }).collect(Collectors.toList());
            }

            if (CollectionUtils.isNotEmpty(rightValueList)) {
                List<Object> tempValueList = rightValueList;
                rightValueList = tempValueList.stream().filter(value ->
                {
                    if (value instanceof Integer) {
                        return (int) value != 0;
                    } else if (value instanceof Long) {
                        return (long) value != 0L;
                    } else if (value instanceof String) {
                        return !"".equals(value) && !" ".equals(value);
                    } else {
                        return value != null ? true : false;
                    }
                }).collect(Collectors.toList());
            }

            // The result is true when both filtered lists are empty, or when each value on either
            // side has an equal on the other. Counts are ignored, so [5, 5] against [5] is true,
            // while [] against [3] or [1, 2] against [1] is false.
            if ((leftValueList.isEmpty() && !rightValueList.isEmpty()) || (!leftValueList.isEmpty() && rightValueList.isEmpty())) {
                arrayDiff = false;
            } else if (ListHasDiffValue(leftValueList, rightValueList)
                    || ListHasDiffValue(rightValueList, leftValueList)) {
                arrayDiff = false;
            }

            // The result is keyed by the processed call text, so identical calls write the same
            // entry.
            funcValueMap.put(funcStr, arrayDiff);
            intactFuncValueMap.put(funcStr, arrayDiff);
            // The call text is swapped for the literal true or false, and the script is
            // reassembled before the next search.
            ScriptUtils.replaceStartIndexAndNewValue(String.valueOf(arrayDiff), extractCustomAns);
            script = ScriptUtils.assembleArray(extractCustomAns);
        }
        customFuncChain.setDealScript(script);
    }

    /**
     * 判断当前集合在其他集合中有不同值
     */
    public static boolean ListHasDiffValue(List<Object> currentValueList, List<Object> otherEntryValueList) {
        for (Object source : currentValueList) {
            boolean currentSourceExistInOther = false;
            for (Object target : otherEntryValueList) {
                if (ObjectValueCompareUtil.valueCompare(source, target, IDICompareType.BOOLEAN_EQUALS)) {
                    currentSourceExistInOther = true;
                    break;
                }
            }
            if (!currentSourceExistInOther) {
                return true;
            }
        }
        return false;
    }
}
