/*
 * One request's recognition output: request number, bill number, audit code, and two lists of
 * LcDataDetail split into invoices and other attachments.
 */
package kd.data.idi.data.attachment;

import java.util.List;

/**
 * 附件 AI 检查（LC）一次请求的识别结果：发票类与其他附件
 */
public class LcProcessResult {

    private String requestNo;
    private String billNo;
    private String auditCode;
    /**
     * Both lists are null until set, so code that iterates them must check for null first.
     */
    private List<LcDataDetail> invoiceList;
    private List<LcDataDetail> othersList;

    public String getRequestNo() {
        return requestNo;
    }

    public void setRequestNo(String requestNo) {
        this.requestNo = requestNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setAuditCode(String auditCode) {
        this.auditCode = auditCode;
    }

    public List<LcDataDetail> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<LcDataDetail> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public List<LcDataDetail> getOthersList() {
        return othersList;
    }

    public void setOthersList(List<LcDataDetail> othersList) {
        this.othersList = othersList;
    }
}
