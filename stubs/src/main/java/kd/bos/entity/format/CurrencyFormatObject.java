// Stand-in of the Kingdee Cosmic platform: a user's currency format (symbol, currency number, decimals, separators).
package kd.bos.entity.format;

import java.io.Serializable;

public class CurrencyFormatObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private String currencySymbols = "¥";
    private String currencyNumber = "CNY";
    private int minimumFractionDigits = 2;
    private String groupingSeparator = ",";
    private String decimalSeparator = ".";

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }

    public String getGroupingSeparator() {
        return groupingSeparator;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }
}
