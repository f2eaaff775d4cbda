/*
 * Plain mutable config holding the list of per-bill-type nodes and the bill type and date field
 * the deadline is read from. No setter checks its value, so any field may be null.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 上下游关键单据节点配置
 */
public class BillFlowConfig {

    /**
     * 各单据类型节点
     */
    private List<BillFlowConfigDetail> detailList;

    /**
     * 截止日期取值单据
     */
    private String billTypeNumberOfDeadline;

    /**
     * 截止日期取值字段
     */
    private String dateFieldOfDeadline;

    /**
     * Returns the stored list itself, not a copy, so changes made through it affect this config.
     */
    public List<BillFlowConfigDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<BillFlowConfigDetail> detailList) {
        this.detailList = detailList;
    }

    public String getBillTypeNumberOfDeadline() {
        return billTypeNumberOfDeadline;
    }

    public void setBillTypeNumberOfDeadline(String billTypeNumberOfDeadline) {
        this.billTypeNumberOfDeadline = billTypeNumberOfDeadline;
    }

    public String getDateFieldOfDeadline() {
        return dateFieldOfDeadline;
    }

    public void setDateFieldOfDeadline(String dateFieldOfDeadline) {
        this.dateFieldOfDeadline = dateFieldOfDeadline;
    }
}
