/*
 * Lists the fields shown in a check result's hover box and splits them by bill side when they are
 * extracted.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

/**
 * 检查项结果悬浮框的展示配置
 */
public class DecisionFrontEndConfig {

    /**
     * 源单字段的单据类型标识，其余为目标单字段
     */
    private static final String SRC_BILL = "srcbill";

    /**
     * 悬浮框展示的字段
     */
    private List<DecisionFrontEndConfigField> hoverFieldContents;

    public List<DecisionFrontEndConfigField> getHoverFieldContents() {
        return hoverFieldContents;
    }

    public void setHoverFieldContents(List<DecisionFrontEndConfigField> hoverFieldContents) {
        this.hoverFieldContents = hoverFieldContents;
    }

    /**
     * 抽取悬浮框中要展示的字段
     *
     * @param varSet   字段集合
     * @param billType 单据类型
     * @param isSrc    true 抽取源单字段，false 抽取目标单字段
     */
    public void extractProperties(Set<String> varSet, String billType, boolean isSrc) {
        if (hoverFieldContents == null) {
            return;
        }
        for (DecisionFrontEndConfigField field : hoverFieldContents) {
            // Comparing the equality result with isSrc picks one side. With isSrc true only fields
            // tagged srcbill pass; with false every other field passes, including those with a
            // null bill type. Fields without a property name are always skipped.
            if (field.getPropName() != null && SRC_BILL.equals(field.getBillType()) == isSrc) {
                varSet.add(field.getPropName());
            }
        }
    }
}
