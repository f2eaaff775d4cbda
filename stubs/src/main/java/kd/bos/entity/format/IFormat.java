// Stand-in of the Kingdee Cosmic platform: builds java.text formats for one kind of value.
package kd.bos.entity.format;

import java.math.BigDecimal;
import java.text.Format;

public interface IFormat {
    /** The format that the user's settings describe. */
    Format getFormat(FormatObject formatObject);

    /** A currency format: grouping taken from the pattern, the symbol in front, a fixed number of decimals. */
    Format getCurrencyFormat(String pattern, String currencySymbol, int fractionDigits);

    /** A number format: grouping taken from the pattern, between minFractionDigits and maxFractionDigits decimals. */
    Format getNumberFormat(String pattern, int minFractionDigits, int maxFractionDigits);

    /** Fixes the text of a formatted zero: a zero is shown without sign ("-¥0.00" becomes "¥0.00"). */
    String formatZeroPos(String formatted, BigDecimal value, CurrencyFormatObject currencyFormat);
}
