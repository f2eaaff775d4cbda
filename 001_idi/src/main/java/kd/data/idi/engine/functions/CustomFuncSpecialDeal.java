/*
 * Removes every valueToString( wrapper from a function script and keeps the argument inside it.
 * For each wrapper it counts parentheses to find the matching closing one, then splices out the
 * wrapper's name and both of its parentheses.
 */
package kd.data.idi.engine.functions;

/**
 * 自定义函数特殊处理：还原函数脚本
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
            // end starts on the wrapper's own opening parenthesis, so the depth becomes 1 at once;
            // for valueToString(f(x)) the scan stops at the last ')'.
            int end = start + VALUE_TO_STRING.length() - 1;
            for (; end < script.length(); end++) {
                char c = script.charAt(end);
                leftCount += c == '(' ? 1 : (c == ')' ? -1 : 0);
                if (leftCount == 0) {
                    break;
                }
            }
            // When the parentheses never balance, this and any later wrappers stay in the script
            // unchanged.
            if (end >= script.length()) {
                break;
            }
            script = script.substring(0, start) + script.substring(start + VALUE_TO_STRING.length(), end)
                    + script.substring(end + 1);
            // The search restarts at start because the inner text now begins there, so a wrapper
            // nested directly inside the removed one is found next.
            start = script.indexOf(VALUE_TO_STRING, start);
        }
        return script;
    }
}
