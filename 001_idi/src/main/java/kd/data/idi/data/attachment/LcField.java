/*
 * One recognized field: key, sign, type string, source, confidence and value, plus nested
 * sub-fields for entry fields. All properties are mutable and null until set.
 */
package kd.data.idi.data.attachment;

import java.math.BigDecimal;
import java.util.List;

/**
 * 附件 AI 检查（LC）识别出的一个字段；分录字段的 tableFields 为各行的子字段
 */
public class LcField {

    private String fieldKey;
    private String fieldSign;
    private String fieldType;
    private String source;
    /**
     * Held as given; no range is enforced.
     */
    private BigDecimal confidence;
    /**
     * Untyped Object, so its runtime type depends on what the code filling this field stored;
     * readers must check or convert it.
     */
    private Object value;
    /**
     * Recursive: each element is itself an LcField that may carry its own tableFields, so a full
     * walk of the values must recurse.
     */
    private List<LcField> tableFields;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldSign() {
        return fieldSign;
    }

    public void setFieldSign(String fieldSign) {
        this.fieldSign = fieldSign;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public BigDecimal getConfidence() {
        return confidence;
    }

    public void setConfidence(BigDecimal confidence) {
        this.confidence = confidence;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<LcField> getTableFields() {
        return tableFields;
    }

    public void setTableFields(List<LcField> tableFields) {
        this.tableFields = tableFields;
    }
}
