/*
 * Carries the outcome of checking one invoice image. It holds the invoice and image identifiers, a
 * pass flag, the per-rule results and two collections of related bills: duplicates, and linked
 * bills grouped by rule index. The two collections behave differently when unset.
 * getDuplicatedList creates and stores an empty list, while getContinuousListMap returns a
 * throwaway empty map. Entries for the map must therefore go through setContinuousListMap or
 * addContinuousListMap. serialNo keeps the results in the same order as the invoice numbers.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvoiceImageResult {
    private String invoiceNo;
    private String invoiceType;
    private String imageNo;
    private String imagePage;
    private boolean isPass;
    /**
     * One entry per evaluated rule; this stays null until setRuleResults is called.
     */
    private List<InvoiceImageRuleResult> ruleResults;
    /**
     * 重复发票单据列表
     * List<billId, billNo>
     */
    private List<List<String>> duplicatedList;
    /**
     * 拉通单据列表
     * Map<通过规则index, List<billId>>
     */
    private Map<Long, List<String>> continuousListMap;
    /**
     * 发票对应的billId
     */
    private long invoiceId;
    /**
     * 发票序号，用于发票结果排序，保持发票结果返回顺序与发票编号一致
     */
    private String  serialNo;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public boolean isPass() {
        return isPass;
    }

    public void setPass(boolean pass) {
        isPass = pass;
    }

    public List<InvoiceImageRuleResult> getRuleResults() {
        return ruleResults;
    }

    public void setRuleResults(List<InvoiceImageRuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }

    public void setImagePage(String imagePage) {
        this.imagePage = imagePage;
    }

    public String getImagePage() {
        return imagePage;
    }

    public void setDuplicatedList(List<List<String>> duplicatedList) {
        this.duplicatedList = duplicatedList;
    }

    /**
     * Creates and stores the list when it is null, so anything added to the returned list
     * persists.
     */
    public List<List<String>> getDuplicatedList() {
        if(duplicatedList == null){
            duplicatedList = new ArrayList<>();
        }
        return duplicatedList;
    }

    /**
     * Appends all given entries after any existing ones. Duplicate entries are kept. A null
     * argument makes addAll throw a NullPointerException.
     */
    public void addDuplicatedList(List<List<String>> duplicatedList) {
        if(this.duplicatedList == null){
            this.duplicatedList = new ArrayList<>();
        }
        this.duplicatedList.addAll(duplicatedList);
    }

    /**
     * When unset, returns a new empty map without storing it, so entries put into that map are
     * lost.
     */
    public Map<Long, List<String>> getContinuousListMap() {
        return continuousListMap == null ? new HashMap<>(8) : continuousListMap;
    }

    public void setContinuousListMap(Map<Long, List<String>> continuousListMap) {
        this.continuousListMap = continuousListMap;
    }

    /**
     * Uses putAll, so a rule index that is already present has its list replaced, not merged. For
     * example, {1:[a]} plus {1:[b]} gives {1:[b]}.
     */
    public void addContinuousListMap(Map<Long, List<String>> continuousListMap) {
        if(this.continuousListMap == null){
            this.continuousListMap = new HashMap<>(8);
        }
        this.continuousListMap.putAll(continuousListMap);
    }

    /**
     * A primitive long, so it reads 0 until set.
     */
    public long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
