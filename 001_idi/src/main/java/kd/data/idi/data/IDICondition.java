/*
 * Holds a condition as a filter, a hand-written expression and the script and description derived
 * from them. Its three extract methods add field names to a set supplied by the caller without
 * clearing it, so they can be called in turn to gather every field one condition touches. They
 * read the script's variables, the filter rows' field names and the values of field-to-field
 * comparisons.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.ScriptFormIdHandler;

/**
 * 条件公式：过滤条件与手写表达式，以及由两者转译出的脚本和描述
 */
public class IDICondition {

    /**
     * 过滤条件
     */
    private FilterCondition filterCondition;

    /**
     * 用户填写的描述
     */
    private LocaleString description;

    /**
     * 手写表达式
     */
    private String expression;

    /**
     * 转译后的表达式描述
     */
    private String exprTran;

    /**
     * 执行脚本
     */
    private String script;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    /**
     * 抽取脚本中引用的 billType 单据的属性（去掉 "billType_billObj." 前缀）
     *
     * @param varSet    属性集合
     * @param billType  脚本中的单据变量前缀
     * @param billTypes 脚本中出现的全部单据
     */
    public void extractProperties(Set<String> varSet, String billType, String[] billTypes) {
        if (StringUtils.isEmpty(script)) {
            return;
        }
        // Variables look like "<billType>_billObj.<field>". With billType "src", the variable
        // "src_billObj.amount" adds "amount", and variables of other bills are skipped.
        String typePrefix = billType + "_billObj.";
        // Every bill type in the script is handed to the extractor, while only variables with this
        // billType's prefix are kept here.
        for (String var : ScriptFormIdHandler.extractVariables(script, billTypes)) {
            if (var.startsWith(typePrefix)) {
                varSet.add(var.substring(typePrefix.length()));
            }
        }
    }

    /**
     * 抽取"字段等于/不等于"比较中作为值的源单字段
     */
    public static void extractFieldEqualProperties(Set<String> varSet, FilterCondition filterCondition) {
        // A null condition or one without rows leaves the set unchanged.
        if (filterCondition == null || filterCondition.getFilterRow() == null) {
            return;
        }
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            String compareType = row.getCompareType();
            // In a field-equal or field-not-equal row the value is the name of another field, so
            // that value is collected; rows of other compare types are ignored.
            if (CompareTypeEnum.FIELDEQUAL.getId().equals(compareType)
                    || CompareTypeEnum.FIELDNOTEQUAL.getId().equals(compareType)) {
                addFirstValue(varSet, row.getValue());
            }
        }
    }

    /**
     * 抽取过滤条件中用到的源单字段
     */
    public static void extractSrcProperties(Set<String> varSet, FilterCondition filterCondition) {
        if (filterCondition == null || filterCondition.getFilterRow() == null) {
            return;
        }
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            // Collects the left-hand field of every row whatever its compare type; rows with an
            // empty field name are skipped.
            if (StringUtils.isNotEmpty(row.getFieldName())) {
                varSet.add(row.getFieldName());
            }
        }
    }

    private static void addFirstValue(Set<String> varSet, List<FilterValue> values) {
        // Only the first value is used. A null list, an empty list or a null first value adds
        // nothing, and a value whose text is empty is skipped too.
        if (values != null && !values.isEmpty() && values.get(0).getValue() != null) {
            String field = String.valueOf(values.get(0).getValue());
            if (StringUtils.isNotEmpty(field)) {
                varSet.add(field);
            }
        }
    }
}
