/*
 * Display model of one indicator value: the value as text, a value-type string and its list of
 * dimensions. The value is a String, so any numeric use needs parsing; the dimension list is null
 * until set.
 */
package kd.data.idi.data.show;

import java.util.List;

/**
 * 指标值展现模型
 */
public class FasindexTableDataModel {

    private String value;
    private String valueType;
    private List<DimensionModel> dimension;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public List<DimensionModel> getDimension() {
        return dimension;
    }

    public void setDimension(List<DimensionModel> dimension) {
        this.dimension = dimension;
    }
}
