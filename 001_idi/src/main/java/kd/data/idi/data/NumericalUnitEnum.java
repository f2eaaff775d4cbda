/*
 * Display units for indicator values. Each constant pairs a suffix, either a fixed symbol or
 * localized text, with a scale that calUnitScale uses to convert a raw value to that unit before
 * showing it.
 */
package kd.data.idi.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 指标数值的显示单位
 */
public enum NumericalUnitEnum {
    NULL("", 1),
    PERCENTAGE("%", -100),
    THOUSAND(new IDIEnumLoadKDStringBridge("千", "NumericalUnitEnum_0", "data-idi-core"), 1000),
    TEN_THOUSAND(new IDIEnumLoadKDStringBridge("万", "NumericalUnitEnum_1", "data-idi-core"), 10000),
    MILLION(new IDIEnumLoadKDStringBridge("百万", "NumericalUnitEnum_2", "data-idi-core"), 1000000),
    HUNDRED_MILLION(new IDIEnumLoadKDStringBridge("亿", "NumericalUnitEnum_3", "data-idi-core"), 100000000);

    private final String symbol;
    private final IDIEnumLoadKDStringBridge bridge;
    /** 正数为除数，负数为乘数 */
    private final int scale;

    NumericalUnitEnum(String symbol, int scale) {
        this.symbol = symbol;
        this.bridge = null;
        this.scale = scale;
    }

    NumericalUnitEnum(IDIEnumLoadKDStringBridge bridge, int scale) {
        this.symbol = null;
        this.bridge = bridge;
        this.scale = scale;
    }

    /**
     * 单位后缀
     */
    public String getName() {
        // Exactly one of bridge and symbol is non-null, as each constructor sets the other to
        // null; NULL gives an empty suffix.
        return bridge == null ? symbol : bridge.loadKDString();
    }

    /**
     * 按单位换算并保留 precision 位小数
     */
    public BigDecimal calUnitScale(BigDecimal value, int precision) {
        // value must be non-null. Example: TEN_THOUSAND with 123456 and precision 2 divides to
        // 12.345600 at six places, then rounds to 12.35; PERCENTAGE with 0.1234 multiplies by 100
        // to 12.34.
        BigDecimal unit = BigDecimal.valueOf(Math.abs(scale));
        // Dividing at precision + 4 places keeps extra digits so the last setScale does the
        // visible rounding; NULL's scale of 1 leaves the value unchanged apart from scale.
        BigDecimal v = scale < 0 ? value.multiply(unit) : value.divide(unit, precision + 4, RoundingMode.HALF_UP);
        return v.setScale(precision, RoundingMode.HALF_UP);
    }
}
