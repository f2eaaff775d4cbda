/*
 * Plain bean of text attributes for a registered company. Capital and establishment date are also
 * strings, so nothing is parsed or format-checked here, and every field stays null until its
 * setter is called.
 */
package kd.data.idi.data;

/**
 * 工商信息。字段名即工商信息服务的目录标识（见 BusinessCatalogs），展示时按目录反射读取
 */
public class Company {

    /**
     * Because the display side looks fields up by name, renaming any field here changes what it
     * finds.
     */
    private String companyName;
    private String regStatus;
    private String legalPersonName;
    /**
     * Kept as text exactly as set, with no numeric parsing or unit handling.
     */
    private String regCapital;
    /**
     * A string, not a date type, so any format passed to the setter is kept as is.
     */
    private String establishDate;
    private String creditCode;
    private String regAddress;
    private String businessScope;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getRegStatus() {
        return regStatus;
    }

    public void setRegStatus(String regStatus) {
        this.regStatus = regStatus;
    }

    public String getLegalPersonName() {
        return legalPersonName;
    }

    public void setLegalPersonName(String legalPersonName) {
        this.legalPersonName = legalPersonName;
    }

    public String getRegCapital() {
        return regCapital;
    }

    public void setRegCapital(String regCapital) {
        this.regCapital = regCapital;
    }

    public String getEstablishDate() {
        return establishDate;
    }

    public void setEstablishDate(String establishDate) {
        this.establishDate = establishDate;
    }

    public String getCreditCode() {
        return creditCode;
    }

    public void setCreditCode(String creditCode) {
        this.creditCode = creditCode;
    }

    public String getRegAddress() {
        return regAddress;
    }

    public void setRegAddress(String regAddress) {
        this.regAddress = regAddress;
    }

    public String getBusinessScope() {
        return businessScope;
    }

    public void setBusinessScope(String businessScope) {
        this.businessScope = businessScope;
    }
}
