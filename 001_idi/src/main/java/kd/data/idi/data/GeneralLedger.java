/*
 * Configuration for a general-ledger check: the condition that starts it, the bill fields holding
 * the organisation and the amount, and the accounting book, currency, account, account table and
 * asstactType to look up, each kept as an id, a number or both. Two maps link bill types and
 * organisations to lists of account tables. Apart from plain accessors, only extractProperties has
 * logic: it collects the bill fields that this configuration reads.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneralLedger {

    /**
     * Optional; when it is null, extractProperties skips it.
     */
    private IDICondition startCondition;
    private String orgField;
    /**
     * 核算账簿
     */
    private Long bookTypeId;
    private String bookTypeNumber;
    /**
     * 币种
     */
    private Long currencyId;
    /**
     * 金额字段
     */
    private String fieldNumber;
    /**
     * accountId and accountNumber are set independently, as are the bookType id and number;
     * nothing here keeps each pair in step.
     */
    private Long accountId;
    private String accountNumber;
    private String accountTableNumber;
    private List<Long> accountViewIds;
    /**
     * 根据单据类型映射关联科目表
     */
    private Map<String, List<String>> tableToAccountMap;
    /**
     * 根据核算组织映射关联科目表
     */
    private Map<String, List<String>> orgToAccountMap;

    private Long asstactTypeId;
    private String asstactTypeNumber;
    private String asstactTypeFlexField;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public String getOrgField() {
        return orgField;
    }

    public void setOrgField(String orgField) {
        this.orgField = orgField;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public List<Long> getAccountViewIds() {
        return accountViewIds;
    }

    public void setAccountViewIds(List<Long> accountViewIds) {
        this.accountViewIds = accountViewIds;
    }

    public Long getAsstactTypeId() {
        return asstactTypeId;
    }

    public void setAsstactTypeId(Long asstactTypeId) {
        this.asstactTypeId = asstactTypeId;
    }

    public String getAsstactTypeFlexField() {
        return asstactTypeFlexField;
    }

    public void setAsstactTypeFlexField(String asstactTypeFlexField) {
        this.asstactTypeFlexField = asstactTypeFlexField;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountTableNumber() {
        return accountTableNumber;
    }

    public void setAccountTableNumber(String accountTableNumber) {
        this.accountTableNumber = accountTableNumber;
    }

    public Map<String, List<String>> getTableToAccountMap() {
        return tableToAccountMap;
    }

    public void setTableToAccountMap(Map<String, List<String>> tableToAccountMap) {
        this.tableToAccountMap = tableToAccountMap;
    }

    public String getAsstactTypeNumber() {
        return asstactTypeNumber;
    }

    public void setAsstactTypeNumber(String asstactTypeNumber) {
        this.asstactTypeNumber = asstactTypeNumber;
    }

    public Map<String, List<String>> getOrgToAccountMap() {
        return orgToAccountMap;
    }

    public void setOrgToAccountMap(Map<String, List<String>> orgToAccountMap) {
        this.orgToAccountMap = orgToAccountMap;
    }

    /**
     * Adds orgField and fieldNumber when they are non-null, then lets the start condition add its
     * own fields, passing billType both alone and as a one-element array; for billType "X" the
     * condition receives ("X", {"X"}). Because varSet is a Set, a field named both here and in the
     * condition is kept once.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        if (this.getOrgField() != null) {
            varSet.add(this.getOrgField());
        }
        if (this.getFieldNumber() != null) {
            varSet.add(this.getFieldNumber());
        }

        if (this.getStartCondition() != null) {
            this.getStartCondition().extractProperties(varSet, billType, new String[]{billType});
        }
    }
}
