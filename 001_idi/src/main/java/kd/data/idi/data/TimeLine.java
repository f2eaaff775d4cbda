/*
 * Config for the future-plan view: the target-bill fields shown in each row and a remark field;
 * extractProperties adds both to a set the caller passes in.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

/**
 * 未来计划展示配置：展示的目标单字段与备注字段
 */
public class TimeLine {

    private List<String> rowFields;

    private String remark;

    public List<String> getRowFields() {
        return rowFields;
    }

    public void setRowFields(List<String> rowFields) {
        this.rowFields = rowFields;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 抽取要从目标单加载的字段
     */
    public void extractProperties(Set<String> propSet, String billType) {
        // rowFields is added as given; remark only when non-empty; billType is not read, and
        // repeated names are kept once by the Set.
        if (rowFields != null) {
            propSet.addAll(rowFields);
        }
        if (remark != null && !remark.isEmpty()) {
            propSet.add(remark);
        }
    }
}
