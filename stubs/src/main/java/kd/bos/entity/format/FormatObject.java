// Stand-in of the Kingdee Cosmic platform: a user's format settings.
package kd.bos.entity.format;

import java.io.Serializable;

public class FormatObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private CurrencyFormatObject currencyFormat = new CurrencyFormatObject();

    public CurrencyFormatObject getCurrencyFormat() {
        return currencyFormat;
    }
}
