/*
 * Evaluates each subset(...) call found in a rule script and rewrites it to the literal true or
 * false. For each call it parses two field parameters. It reads their values from the source bill
 * or the target bill, chosen by the entity prefix before "_billObj". It drops blank values and
 * tests whether every value of the first parameter equals some value of the second. The boolean is
 * recorded in the chain's two function-value maps under the normalised call text, the entries the
 * parameters touch are added to the chain's entry set, and the rewritten script is stored back on
 * the chain once the search loop ends.
 */
package kd.data.idi.engine.functions;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.data.idi.data.IDICompareType;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.util.MetadataUtil;
import kd.data.idi.util.ObjectValueCompareUtil;

/**
 * 判断集合之间是否存在子集关系
 */
public class SubsetFunc {

    /**
     * Function name passed to ScriptUtils.extractCustomFunc as the pattern to search for in the
     * script.
     */
    private static final String subsetFuncName = "subset";

    /**
     * The class offers only static methods, so it is not instantiated.
     */
    private SubsetFunc() {}

    /**
     * 子集处理
     */
    public static void dealFunc(CustomFuncInfoChain customFuncChain, DynamicObject srcObj,
        DynamicObject targetObj, String startConditionEntry,
        List<Integer> matchStartConditionEntryIndexList, MainEntityType targetMainType) {
        //正则参数
        String regex = subsetFuncName;
        //脚本
        String script = customFuncChain.getDealScript();
        //自定义函数返回值
        Map<String, Object> funcValueMap = customFuncChain.getFuncValueMap();
        //自定义函数返回值
        Map<String, Object> intactFuncValueMap = customFuncChain.getIntactFuncValueMap();
        //本规则涉及到的所有分录
        Set<String> entrySet = customFuncChain.getEntrySet();
        //源单实体实体
        String srcEntity = srcObj.getDataEntityType().getName();
        // Loaded lazily on the first subset call found and reused afterwards, so a script with no
        // subset call never reads the metadata cache.
        MainEntityType srcMainType = null;
        //目标单实体
        String targetEntity = targetObj != null ? targetObj.getDataEntityType().getName() : null;
        // Slot 3 holds the index where the next search starts; seeding it with "0" starts at the
        // beginning, and the loop ends when extraction returns no next index or no parameter text.
        String[] extractCustomAns = new String[4];
        extractCustomAns[3] = "0";
        while (extractCustomAns[3] != null) {
            extractCustomAns =
                ScriptUtils.extractCustomFunc(script, regex,
                    Integer.parseInt(extractCustomAns[3]));
            //说明没有该函数
            if (extractCustomAns[1] == null) {
                break;
            }
            //将脚本中的自定义函数转换成正常的脚本
            srcMainType =
                srcMainType == null ? EntityMetadataCache.getDataEntityType(srcEntity)
                    : srcMainType;
            String beforeSpecialDealScript = extractCustomAns[1];
            //先去掉中间可能有的空格
            String funcGroupStr =
                CustomFuncSpecialDeal.specialDeal(beforeSpecialDealScript.replace(" ", ""));
            // Drops the last character (the closing parenthesis) and the function prefix, so for
            // example "subset(a,b)" becomes "a,b"; funcGroupStr keeps the whole call text and
            // later serves as the map key.
            String funcStr =
                funcGroupStr.substring(0, funcGroupStr.length() - 1).replace("subset(", "");
            //参数1和参数2
            String[] params = funcStr.split(",");
            // Exactly two comma-separated parameters are required, so a parameter that itself
            // contains a comma also makes the count wrong and is rejected here.
            if (params.length != 2) {
                throw new KDBizException(
                    ResManager.loadKDString("请配置subset函数的两个参数。", "SubsetFunc_0",
                        "data-idi-core", new Object[0]));
            }
            String srcParam = params[0];
            String targetParam = params[1];
            if (srcParam == null || targetParam == null) {
                throw new KDBizException(
                    ResManager.loadKDString("函数参数均不为空才能保存。", "SubsetFunc_1", "data-idi-core",
                        new Object[0]));
            }
            // Each parameter must contain "_billObj"; the text before it is an entity name, and a
            // match with the source entity selects the source bill, any other name the target
            // bill.
            String srcParamBillEntity = srcParam.substring(0, srcParam.indexOf("_billObj"));
            //参数1 是否是源单字段
            boolean isSrcParamSourceBill = srcParamBillEntity.equals(srcEntity);
            //如果是源单则直接取源单字段作为具体参数，否则取目标单字段值作为参数
            Map<String, String> srcMap = MetadataUtil.getEntryMapByScriptStr(
                isSrcParamSourceBill ? srcMainType : targetMainType, srcParam);
            // Source-side values are limited to the rows of startConditionEntry listed in
            // matchStartConditionEntryIndexList, while the target side passes null for both.
            List<Object> paramValueList1 = MetadataUtil
                .getFieldValueList(isSrcParamSourceBill ? srcObj : targetObj, srcMap,
                    isSrcParamSourceBill ? startConditionEntry : null,
                    isSrcParamSourceBill ? matchStartConditionEntryIndexList : null, null);
            //记录有关系的分录
            if (isSrcParamSourceBill) {
                entrySet
                    .addAll(ScriptUtils.getEntries(srcMainType, srcParam, new String[] {srcEntity}));
            } else {
                // Target-bill entries are recorded only when a target object was supplied.
                if (targetEntity != null) {
                    entrySet.addAll(ScriptUtils.getEntries(targetMainType, srcParam,
                        new String[] {targetEntity}));
                }
            }

            String targetParamBillEntity = targetParam.substring(0, targetParam.indexOf("_billObj"));
            //参数2 是否是源单字段
            boolean isTargetParamSourceBill = targetParamBillEntity.equals(srcEntity);
            Map<String, String> targetMap = MetadataUtil.getEntryMapByScriptStr(
                isTargetParamSourceBill ? srcMainType : targetMainType, targetParam);
            List<Object> paramValueList2 = MetadataUtil
                .getFieldValueList(isTargetParamSourceBill ? srcObj : targetObj, targetMap,
                    isTargetParamSourceBill ? startConditionEntry : null,
                    isTargetParamSourceBill ? matchStartConditionEntryIndexList : null, null);
            //记录有关系的分录
            if (isTargetParamSourceBill) {
                entrySet.addAll(
                    ScriptUtils.getEntries(srcMainType, targetParam, new String[] {srcEntity}));
            } else {
                if (targetEntity != null) {
                    entrySet.addAll(ScriptUtils.getEntries(targetMainType, targetParam,
                        new String[] {targetEntity}));
                }
            }
            //参数1和参数2都过滤为0或者为空的值
            List<Object> valueList1 =
                paramValueList1.stream().filter(value1 -> {
                    // Blank values are dropped: a Long equal to 0, an empty or single-space
                    // string, or null; a zero held in any other numeric type, such as BigDecimal,
                    // is kept.
                    if (value1 instanceof Long) {
                        return (Long)value1 != 0L;
                    } else if (value1 instanceof String) {
                        return !"".equals(value1) && !" ".equals(value1);
                    } else {
                        return value1 != null;
                    }

                }).collect(Collectors.toList());

            List<Object> valueList2 =
                paramValueList2.stream().filter(value2 -> {
                    // Same filter for the second parameter, so both lists hold only non-blank
                    // values before they are compared.
                    if (value2 instanceof Long) {
                        return (Long)value2 != 0L;
                    } else if (value2 instanceof String) {
                        return !"".equals(value2) && !" ".equals(value2);
                    } else {
                        return value2 != null;
                    }

                }).collect(Collectors.toList());
            // Two empty lists leave result true, because neither check below fires and the loop
            // has nothing to test.
            boolean result = true;
            //参数1的值不为空，但参数2的值为空，那么一定不存在子集关系
            if (!valueList1.isEmpty() && valueList2.isEmpty()) {
                result = false;
            }
            //参数1的值为空，且参数2的值不为空，那么一定不存在子集关系
            if (valueList1.isEmpty() && !valueList2.isEmpty()) {
                result = false;
            }
            // Membership is tested, not counts: first values [1, 1, 2] against second values [2,
            // 1, 3] each find a match and keep true, while first values [1, 4] stop at 4 and give
            // false.
            for (Object value1 : valueList1) {
                boolean flag = false;
                for (Object value2 : valueList2) {
                    // Equality is decided by ObjectValueCompareUtil with BOOLEAN_EQUALS, so values
                    // of different Java types are matched by that utility's rules rather than by
                    // equals.
                    if (ObjectValueCompareUtil.valueCompare(value1, value2,
                        IDICompareType.BOOLEAN_EQUALS)) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    result = false;
                    break;
                }
            }
            // 记录自定义函数值，value为比较结果
            funcValueMap.put(funcGroupStr, result);
            intactFuncValueMap.put(funcGroupStr, result);
            //重新赋值脚本
            ScriptUtils.replaceStartIndexAndNewValue(String.valueOf(result), extractCustomAns);
            script = ScriptUtils.assembleArray(extractCustomAns);
        }
        // The chain's script is updated only after the loop, so later processing of the chain sees
        // every replaced call.
        customFuncChain.setDealScript(script);
    }

}
