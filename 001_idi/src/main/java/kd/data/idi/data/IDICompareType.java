/*
 * Six comparison operators, each paired with the symbol used in rule scripts, plus a lookup from
 * symbol to constant.
 */
package kd.data.idi.data;

/**
 * 规则脚本中的比较符
 */
public enum IDICompareType {
    BOOLEAN_EQUALS("=="),
    NOT_EQUALS("!="),
    GREATER_THAN(">"),
    GREATER_EQUALS(">="),
    LESS_THAN("<"),
    LESS_EQUALS("<=");

    private final String symbol;

    IDICompareType(String symbol) {
        this.symbol = symbol;
    }

    /**
     * 比较符转为比较类型，不是比较符时返回 null
     */
    public static IDICompareType typeToCompareType(String symbol) {
        if (symbol != null) {
            // Whitespace around the symbol is trimmed first, so " >= " matches GREATER_EQUALS,
            // while "=" matches nothing and gives null.
            String s = symbol.trim();
            for (IDICompareType e : IDICompareType.values()) {
                if (e.symbol.equals(s)) {
                    return e;
                }
            }
        }
        return null;
    }
}
