/*
 * Turns the filter rows into tokens (row indices and bracket markers) and evaluates them by
 * recursive descent. parseOr splits at OR links, parseAnd gathers AND-linked pieces, and an
 * opening bracket recurses back into parseOr. Plain rows in one AND run go to the executor in a
 * single executeFilter call, and partial results are merged through logicCalculate. The cursor pos
 * is shared state, which calculate resets before parsing.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.util.StringUtils;

/**
 * 预警条件公式：按条件行的括号与逻辑（0 并且，1 或者）组合各条件的查重结果，并且优先于或者
 */
public class AlarmFormula {

    private static final String AND = "0";
    private static final String OR = "1";

    private final List<SimpleFilterRow> rows;
    private final AlarmExecutor executor;
    /** 记号：行下标（>=0）、左括号（-1）、右括号（-2） */
    private final List<Integer> tokens = new ArrayList<>(16);
    private int pos;

    private AlarmFormula(List<SimpleFilterRow> rows, AlarmExecutor executor) {
        this.rows = rows;
        this.executor = executor;
    }

    public static AlarmFormula createFormula(List<SimpleFilterRow> rows, AlarmExecutor executor) {
        AlarmFormula formula = new AlarmFormula(rows, executor);
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            // Opening brackets go before the row index and closing ones after, one token per
            // matching character; other characters are ignored. For example, row0 "(", row1 ")",
            // row2 none gives [-1, 0, 1, -2, 2].
            addBrackets(formula.tokens, row.getLeftBracket(), '(', -1);
            formula.tokens.add(i);
            addBrackets(formula.tokens, row.getRightBracket(), ')', -2);
        }
        return formula;
    }

    private static void addBrackets(List<Integer> tokens, String brackets, char bracket, int token) {
        if (StringUtils.isEmpty(brackets)) {
            return;
        }
        for (char c : brackets.toCharArray()) {
            if (c == bracket) {
                tokens.add(token);
            }
        }
    }

    public Map<Object, Map<String, Set<Object>>> calculate() {
        // Without an opening bracket the rows go to the executor unchanged in one call, and no
        // parsing is done.
        if (!tokens.contains(-1)) {
            return executor.executeFilter(rows);
        }
        pos = 0;
        return parseOr();
    }

    private Map<Object, Map<String, Set<Object>>> parseOr() {
        Map<Object, Map<String, Set<Object>>> result = parseAnd();
        // Stops at a closing bracket so the caller's parseAnd can step past it, and continues only
        // while the last consumed row links onward with OR.
        while (pos < tokens.size() && tokens.get(pos) != -2 && OR.equals(lastLogic())) {
            result = executor.logicCalculate(result, parseAnd(), OR);
        }
        return result;
    }

    /**
     * 连续的不带括号的并且条件一起查重，括号内的子公式求值后取交集
     */
    private Map<Object, Map<String, Set<Object>>> parseAnd() {
        List<SimpleFilterRow> plainRows = new ArrayList<>(rows.size());
        Map<Object, Map<String, Set<Object>>> result = null;
        boolean hasResult = false;
        while (pos < tokens.size()) {
            int token = tokens.get(pos++);
            if (token == -1) {
                Map<Object, Map<String, Set<Object>>> sub = parseOr();
                pos++;// 右括号
                result = hasResult ? executor.logicCalculate(result, sub, AND) : sub;
                hasResult = true;
            } else if (token >= 0) {
                // 括号已在公式中处理，查重时不再带上
                SimpleFilterRow row = rows.get(token).clone();
                row.setLeftBracket("");
                row.setRightBracket("");
                plainRows.add(row);
            }
            // An AND run ends at the end of the tokens, at a closing bracket, or when the last row
            // seen links onward with OR.
            if (pos >= tokens.size() || tokens.get(pos) == -2 || !AND.equals(lastLogic())) {
                break;
            }
        }
        // With A AND (B OR C) AND D, the tokens are [0,-1,1,2,-2,3]. B and C are filtered
        // separately and OR-merged, then A and D are filtered together in one call and AND-merged
        // with that result.
        if (!plainRows.isEmpty()) {
            Map<Object, Map<String, Set<Object>>> plain = executor.executeFilter(plainRows);
            result = hasResult ? executor.logicCalculate(result, plain, AND) : plain;
        }
        return result;
    }

    /**
     * 当前位置之前最近一行条件与下一行的逻辑
     */
    private String lastLogic() {
        for (int i = pos - 1; i >= 0; i--) {
            int token = tokens.get(i);
            if (token >= 0) {
                String logic = rows.get(token).getLogic();
                // Only a trimmed "1" means OR; null or any other value counts as AND, as does
                // having no row before pos.
                return OR.equals(logic == null ? null : logic.trim()) ? OR : AND;
            }
        }
        return AND;
    }
}
