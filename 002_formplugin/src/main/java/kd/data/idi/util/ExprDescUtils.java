/*
 * Picks the text shown for a condition.
 */
package kd.data.idi.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.data.idi.data.IDICondition;

/**
 * 条件的显示描述
 */
public class ExprDescUtils {

    private ExprDescUtils() {
    }

    /**
     * 条件的显示描述：优先自定义描述，其次翻译后的表达式，最后原表达式
     *
     * @param condition 条件
     * @return 描述
     */
    public static String getExprDesc(IDICondition condition) {
        if (condition == null) {
            return "";
        }
        // The description can be any object and is read through toString; null counts as empty.
        String handDesc = condition.getDescription() != null ? condition.getDescription().toString() : "";
        if (StringUtils.isNotEmpty(handDesc)) {
            return handDesc;
        }
        // With no description and no exprTran the raw expression is returned, which may itself be
        // null.
        return StringUtils.isNotEmpty(condition.getExprTran()) ? condition.getExprTran() : condition.getExpression();
    }
}
