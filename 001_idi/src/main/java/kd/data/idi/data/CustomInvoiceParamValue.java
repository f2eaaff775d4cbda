/*
 * Bundles three invoice parameter values with the index of the entry row they relate to. Equality
 * and hashing use only the three values, so two instances that differ only in row index are equal
 * and collapse to one entry in a hash set.
 */
package kd.data.idi.data;

import java.util.Objects;

import kd.bos.util.StringUtils;

public class CustomInvoiceParamValue {
    /**
     * The sole constructor always assigns this field, so the initial -2 never survives
     * construction.
     */
    private int entryRowIndex = -2;//默认不与分录行关联
    private String clientIdValue;
    private String secretValue;
    private String bxdKeyValue;

    public CustomInvoiceParamValue(int entryRowIndex, String clientIdValue, String secretValue, String bxdKeyValue) {
        this.entryRowIndex = entryRowIndex;
        this.clientIdValue = clientIdValue;
        this.secretValue = secretValue;
        this.bxdKeyValue = bxdKeyValue;
    }

    public int getEntryRowIndex() {
        return entryRowIndex;
    }

    public void setEntryRowIndex(int entryRowIndex) {
        this.entryRowIndex = entryRowIndex;
    }

    public String getClientIdValue() {
        return clientIdValue;
    }

    public void setClientIdValue(String clientIdValue) {
        this.clientIdValue = clientIdValue;
    }

    public String getSecretValue() {
        return secretValue;
    }

    public void setSecretValue(String secretValue) {
        this.secretValue = secretValue;
    }

    public String getBxdKeyValue() {
        return bxdKeyValue;
    }

    public void setBxdKeyValue(String bxdKeyValue) {
        this.bxdKeyValue = bxdKeyValue;
    }

    /**
     * True only when each of the three values is empty according to StringUtils.isEmpty; the row
     * index is not considered.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(this.clientIdValue) && StringUtils.isEmpty(this.secretValue) && StringUtils.isEmpty(this.bxdKeyValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomInvoiceParamValue that = (CustomInvoiceParamValue) o;
        // entryRowIndex is left out both here and in hashCode, which keeps the two consistent with
        // each other.
        return Objects.equals(clientIdValue, that.clientIdValue) && Objects.equals(secretValue, that.secretValue) && Objects.equals(bxdKeyValue, that.bxdKeyValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientIdValue, secretValue, bxdKeyValue);
    }

    @Override
    public String toString() {
        return "CustomInvoiceParamValue{" +
                "entryRowIndex=" + entryRowIndex +
                ", clientIdValue='" + clientIdValue + '\'' +
                ", secretValue='" + secretValue + '\'' +
                ", bxdKeyValue='" + bxdKeyValue + '\'' +
                '}';
    }
}
