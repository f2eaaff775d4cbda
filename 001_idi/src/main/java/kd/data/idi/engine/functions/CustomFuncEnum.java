/*
 * Names the custom script functions; each constant holds the literal name searched for in rule
 * scripts, as ExactFunc does with EXACT.
 */
package kd.data.idi.engine.functions;

public enum CustomFuncEnum {
    /**
     * 自定义函数
     */
    ARRAY_DIFF("arrayDiff"),
    SUM_ENTRY("sum_entry"),
    SUB_SET("subset"),
    DATE_DIFF_UNIT("dateDiffUnit"),

    EXACT("exact");

    private final String funcName;

    CustomFuncEnum(String funcName) {
        this.funcName = funcName;
    }

    public String getFuncName() {
        return funcName;
    }
}
