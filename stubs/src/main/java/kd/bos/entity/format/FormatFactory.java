// Stand-in of the Kingdee Cosmic platform: the number and currency formatters built on java.text.DecimalFormat.
package kd.bos.entity.format;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;

public class FormatFactory implements IFormat {
    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static IFormat get(FormatTypes type) {
        return new FormatFactory(type);
    }

    @Override
    public Format getFormat(FormatObject formatObject) {
        CurrencyFormatObject cfo = formatObject.getCurrencyFormat();
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setGroupingSeparator(cfo.getGroupingSeparator().charAt(0));
        symbols.setDecimalSeparator(cfo.getDecimalSeparator().charAt(0));
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        if (type == FormatTypes.Currency) {
            String symbol = cfo.getCurrencySymbols() == null ? "" : cfo.getCurrencySymbols();
            format.setPositivePrefix(symbol);
            format.setNegativePrefix("-" + symbol);
            format.setMinimumFractionDigits(cfo.getMinimumFractionDigits());
            format.setMaximumFractionDigits(cfo.getMinimumFractionDigits());
        } else {
            format.setMaximumFractionDigits(10);
        }
        return format;
    }

    @Override
    public Format getCurrencyFormat(String pattern, String currencySymbol, int fractionDigits) {
        DecimalFormat format = grouped(pattern);
        String symbol = currencySymbol == null ? "" : currencySymbol;
        format.setPositivePrefix(symbol);
        format.setNegativePrefix("-" + symbol);
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        return format;
    }

    @Override
    public Format getNumberFormat(String pattern, int minFractionDigits, int maxFractionDigits) {
        DecimalFormat format = grouped(pattern);
        format.setMinimumFractionDigits(minFractionDigits);
        format.setMaximumFractionDigits(Math.max(minFractionDigits, maxFractionDigits));
        return format;
    }

    @Override
    public String formatZeroPos(String formatted, BigDecimal value, CurrencyFormatObject currencyFormat) {
        if (formatted != null && value != null && formatted.startsWith("-")) {
            String digits = formatted.replaceAll("[^0-9]", "");
            if (digits.matches("0*")) {
                return formatted.substring(1);
            }
        }
        return formatted;
    }

    private static DecimalFormat grouped(String pattern) {
        DecimalFormat format = new DecimalFormat("0");
        int comma = pattern == null ? -1 : pattern.lastIndexOf(',');
        if (comma >= 0) {
            format.setGroupingUsed(true);
            format.setGroupingSize(pattern.length() - comma - 1);
        }
        return format;
    }
}
