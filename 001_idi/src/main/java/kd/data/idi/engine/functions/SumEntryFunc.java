/*
 * Evaluates each sum_entry(...) call in a rule script and substitutes the text of the sum for the
 * call. For each call it reads the named entry field from the source or target bill and adds the
 * values into a rounded BigDecimal. The entity prefix before "_billObj" picks the bill, and an
 * optional second argument sets the number of decimals (default 2, capped at 10). Source sums go
 * straight into the chain's value maps. Target sums are stored per target object inside a nested
 * map, so runs against different target bills share one key. Involved entries are added to the
 * chain's entry set, and the rewritten script is saved back to the chain at the end.
 */
package kd.data.idi.engine.functions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.engine.customrule.EntryRowRelationDTO;
import kd.data.idi.util.MetadataUtil;

/**
 * 分录字段求和函数
 */
public class SumEntryFunc {

    /**
     * Function name used as the search pattern and as the prefix stripped from the call text.
     */
    private static final String sumEntryFunc = "sum_entry";

    /**
     * 分录字段求和
     */
    public static void dealFunc(CustomFuncInfoChain customFuncChain, DynamicObject srcObj,
        DynamicObject targetObj, String startConditionEntry,
        List<Integer> matchStartConditionEntryIndexList, EntryRowRelationDTO entryRowIndexRelationDto,
        MainEntityType targetMainType) {
        // 正则参数
        String regex = sumEntryFunc;
        // 脚本
        String script = customFuncChain.getDealScript();
        // 自定义函数返回值
        Map<String, Object> funcValueMap = customFuncChain.getFuncValueMap();
        // 自定义函数返回值
        Map<String, Object> intactFuncValueMap = customFuncChain.getIntactFuncValueMap();
        // 本规则涉及到的所有分录
        Set<String> entrySet = customFuncChain.getEntrySet();
        // 源单实体编码
        String srcEntity = srcObj.getDataEntityType().getName();
        // Loaded on the first call found and reused for later calls.
        MainEntityType srcMainType = null;
        // 目标单实体
        String targetEntity = targetObj != null ? targetObj.getDataEntityType().getName() : null;

        // 返回参数：【0】全函数，【1】参数，【2】函数前半部分，【3】下次起始位置
        String[] extractCustomAns = new String[4];
        extractCustomAns[3] = "0";
        while (extractCustomAns[3] != null) {
            extractCustomAns = ScriptUtils.extractCustomFunc(script, regex,
                Integer.parseInt(extractCustomAns[3]));
            // 说明没有该函数
            if (extractCustomAns[1] == null) {
                break;
            }
            //将脚本中的自定义函数转换成正常的脚本
            srcMainType = srcMainType == null ? EntityMetadataCache.getDataEntityType(srcEntity) : srcMainType;
            String beforeSpecialDealScript = extractCustomAns[1];
            //先去掉中间可能有的空格
            String funcStr = CustomFuncSpecialDeal.specialDeal(
                    beforeSpecialDealScript.replace(" ", ""));
            // Strips the closing parenthesis and "sum_entry(" to leave the argument text, for
            // example "sum_entry(p,4)" becomes "p,4".
            String funcInnerStr =
                funcStr.substring(0, funcStr.length() - 1).replace(sumEntryFunc + "(", "");
            // 参数实体
            String billEntity = funcInnerStr.substring(0, funcInnerStr.indexOf("_billObj"));
            // 是否是源单字段
            boolean isSourceBill = billEntity.equals(srcEntity);
            // 记录有关系的分录
            if (isSourceBill) {
                entrySet.addAll(
                    ScriptUtils.getEntries(srcMainType, funcInnerStr, new String[] {srcEntity}));
            } else {
                // Without a target object, a target-side call is skipped: it stays in the script
                // unreplaced, and the search continues from slot 3 of this extraction.
                if (targetEntity == null) {
                    // 目标单为空时，跳过
                    continue;
                }
                // The "targetisself_" prefix is removed only for finding the involved entries.
                entrySet.addAll(ScriptUtils.getEntries(targetMainType,
                    funcInnerStr.startsWith("targetisself_")
                        ? funcInnerStr.replace("targetisself_", "")
                        : funcInnerStr,
                    new String[] {targetEntity}));
            }
            String[] split = funcInnerStr.split(",");
            int scale = 2;
            String key = funcStr;
            // With a precision argument, "x,4" gives scale 4 and "x,15" gives 10; the short key
            // then leaves out the precision, while intactFuncValueMap keeps the full call text.
            if (split.length == 2) {
                // 限制最大保留小数点10位
                scale = Math.min(Integer.parseInt(split[1]), 10);
                key = CustomFuncEnum.SUM_ENTRY.getFuncName() + "(" + split[0] + ")";
            }
            // 对函数脚本结果进行计算替换
            Map<String, String> entryInfoMap = MetadataUtil.getEntryMapByScriptStr(
                isSourceBill ? srcMainType : targetMainType, split.length == 2 ? split[0] : funcInnerStr);
            // Source rows are limited by the start-condition entry, its matching row indexes and
            // the row relation object; the target bill passes null for all three.
            List<Object> fieldValueList =
                isSourceBill
                    ? MetadataUtil.getFieldValueList(
                        srcObj, entryInfoMap, startConditionEntry, matchStartConditionEntryIndexList,
                        entryRowIndexRelationDto)
                    : MetadataUtil.getFieldValueList(targetObj, entryInfoMap, null, null, null);
            BigDecimal sumValue = SumEntryFunc.sumField(fieldValueList, scale);
            if (isSourceBill) {
                // 记录自定义函数值，value为字段值
                funcValueMap.put(key, sumValue);
                intactFuncValueMap.put(funcStr, sumValue);
            } else {
                // The key maps to a HashMap from target object to its sum, created on first use,
                // so sums for several target bills coexist under one key.
                Map<Object, Object> targetSumDataMap = (Map<Object, Object>)funcValueMap
                    .computeIfAbsent(key, k -> new HashMap<>(2));
                targetSumDataMap.put(targetObj, sumValue);
                targetSumDataMap = (Map<Object, Object>)intactFuncValueMap.computeIfAbsent(funcStr,
                    k -> new HashMap<>(2));
                targetSumDataMap.put(targetObj, sumValue);
            }
            String funcValue = sumValue.toString();
            // 重新替换脚本
            ScriptUtils.replaceStartIndexAndNewValue(funcValue, extractCustomAns);
            script = ScriptUtils.assembleArray(extractCustomAns);
        }
        customFuncChain.setDealScript(script);
    }

    /**
     * 对字段值求和，并按精度四舍五入
     */
    public static BigDecimal sumField(List<Object> fieldValueList, int scale) {
        // Starts at zero, so an empty list yields zero at the requested scale, for example 0.00
        // for scale 2.
        BigDecimal fieldSumValue = BigDecimal.ZERO;
        try {
            for (Object val : fieldValueList) {
                BigDecimal decimalVal = null;
                if (val instanceof BigDecimal) {
                    decimalVal = (BigDecimal)val;
                } else if (val instanceof String) {
                    // A string must parse as a decimal; a parse failure is caught below.
                    decimalVal = new BigDecimal((String)val);
                }else if(val instanceof BigInteger) {
                    decimalVal = new BigDecimal((BigInteger)val);
                } 
                else if(val instanceof Number) {
                    // Other numbers go through double, so an Integer 3 becomes 3.0, and a Float
                    // keeps its binary approximation until the final rounding.
                    decimalVal = BigDecimal.valueOf(((Number)val).doubleValue());
                }
                // Null, or a value of any non-numeric type, is rejected.
                if(decimalVal == null) {
                    throw new KDBizException(
                        ResManager.loadKDString("sum_entry函数仅支持对数值类型字段求和。", "SumEntryFunc_0", "data-idi-core",
                            new Object[0]));
                }
                fieldSumValue = fieldSumValue.add(decimalVal);
            }
        } catch (Exception ex) {
            // Any failure in the loop, including the rejection above, is rethrown with the same
            // numeric-only message.
            throw new KDBizException(
                ResManager.loadKDString("sum_entry函数仅支持对数值类型字段求和。", "SumEntryFunc_0", "data-idi-core",
                    new Object[0]));
        }
        // Rounds half up once, on the total: 1.005 plus 2 gives 3.005, which becomes 3.01 at scale
        // 2.
        return fieldSumValue.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }
}
