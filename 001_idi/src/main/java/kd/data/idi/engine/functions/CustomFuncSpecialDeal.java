package kd.data.idi.engine.functions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 自定义函数特殊处理：还原函数脚本，以及脚本运行时直接调用自定义函数
 */
public class CustomFuncSpecialDeal {

    private static final String VALUE_TO_STRING = "valueToString(";

    private CustomFuncSpecialDeal() {
    }

    /**
     * 去掉多语言字段处理时给函数参数加上的valueToString()，还原为配置的函数脚本，
     * 例如：exact(valueToString(a_billObj.entry.name),0) 还原为 exact(a_billObj.entry.name,0)
     */
    public static String specialDeal(String funcScript) {
        String script = funcScript;
        int start = script.indexOf(VALUE_TO_STRING);
        while (start > -1) {
            int leftCount = 0;
            int end = start + VALUE_TO_STRING.length() - 1;
            for (; end < script.length(); end++) {
                char c = script.charAt(end);
                leftCount += c == '(' ? 1 : (c == ')' ? -1 : 0);
                if (leftCount == 0) {
                    break;
                }
            }
            if (end >= script.length()) {
                break;
            }
            script = script.substring(0, start) + script.substring(start + VALUE_TO_STRING.length(), end)
                    + script.substring(end + 1);
            start = script.indexOf(VALUE_TO_STRING, start);
        }
        return script;
    }

    /**
     * 脚本运行时计算自定义函数，分录字段的参数值为各分录行的值（子分录字段为按分录行分组的值）
     */
    public static Object evalFunc(String funcName, List<Object> params) {
        if (CustomFuncEnum.SUM_ENTRY.getFuncName().equals(funcName)) {
            int scale = params.size() == 2 ? Math.min(Integer.parseInt(String.valueOf(params.get(1))), 10) : 2;
            List<Object> values = new ArrayList<>(8);
            flat(params.isEmpty() ? null : params.get(0), values, false);
            return SumEntryFunc.sumField(values, scale);
        }
        if (CustomFuncEnum.EXACT.getFuncName().equals(funcName)) {
            Object param = params.isEmpty() ? null : params.get(0);
            String modelType = params.size() > 1 ? String.valueOf(params.get(1)) : "0";
            if (!"0".equals(modelType) && !"1".equals(modelType) && !"2".equals(modelType)) {
                throw new KDBizException(ResManager.loadKDString("脚本执行出错，无法执行检查", "ScriptEngine_1",
                        "data-idi-core"));
            }
            List<Object> groups = new ArrayList<>(1);
            if ("2".equals(modelType) && param instanceof Collection
                    && ((Collection<?>) param).stream().allMatch(v -> v instanceof Collection)) {
                groups.addAll((Collection<?>) param);
            } else {
                groups.add(param);
            }
            for (Object group : groups) {
                List<Object> values = new ArrayList<>(8);
                flat(group, values, false);
                if (new HashSet<>(values).size() > 1) {
                    return false;
                }
            }
            return true;
        }
        boolean subset = CustomFuncEnum.SUB_SET.getFuncName().equals(funcName);
        if (params.size() != 2) {
            throw new KDBizException(subset
                    ? ResManager.loadKDString("请配置subset函数的两个参数。", "SubsetFunc_0", "data-idi-core")
                    : ResManager.loadKDString("请配置arrayDiff函数的两个参数。", "ArrayDiffFunc_0", "data-idi-core"));
        }
        List<Object> left = new ArrayList<>(8);
        List<Object> right = new ArrayList<>(8);
        flat(params.get(0), left, true);
        flat(params.get(1), right, true);
        if (left.isEmpty() != right.isEmpty()) {
            return false;
        }
        // subset：参数1的值都在参数2中；arrayDiff：两组值相同
        return !ArrayDiffFunc.ListHasDiffValue(left, right) && (subset || !ArrayDiffFunc.ListHasDiffValue(right, left));
    }

    private static void flat(Object value, List<Object> values, boolean skipEmpty) {
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                flat(item, values, skipEmpty);
            }
        } else if (value != null && !(skipEmpty && ("".equals(value) || " ".equals(value)
                || Integer.valueOf(0).equals(value) || Long.valueOf(0L).equals(value)))) {
            values.add(value);
        }
    }
}
