/*
 * Holds the display precision and numeric unit for an indicator check, plus the value-type enum
 * whose localized labels come through an IDIEnumLoadKDStringBridge.
 */
package kd.data.idi.data;

import java.util.Set;

/**
 * 指标查询配置（该检查项类型未启用，见 MatchType.FASINDEX）
 */
public class FasindexConfig {

    /**
     * 显示精度
     */
    private int precision;

    /**
     * 数值单位
     */
    private NumericalUnitEnum numericalUnit;

    /**
     * Plain int; no range is enforced.
     */
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public NumericalUnitEnum getNumericalUnit() {
        return numericalUnit;
    }

    public void setNumericalUnit(NumericalUnitEnum numericalUnit) {
        this.numericalUnit = numericalUnit;
    }

    public void extractProperties(Set<String> varSet, String billType) {
        // 指标取自指标库，未引用单据字段
    }

    /**
     * 指标值类型，C_01、C_03 按百分比显示
     */
    public enum ValueTypeEnum {
        /**
         * Each constant keeps a bridge object rather than the text, so the label is fetched on
         * every getAlias call instead of being fixed when the enum loads.
         */
        C_01(new IDIEnumLoadKDStringBridge("比率", "FasindexConfig_0", "data-idi-core")),
        C_02(new IDIEnumLoadKDStringBridge("金额", "FasindexConfig_1", "data-idi-core")),
        C_03(new IDIEnumLoadKDStringBridge("增长率", "FasindexConfig_2", "data-idi-core"));

        private final IDIEnumLoadKDStringBridge alias;

        ValueTypeEnum(IDIEnumLoadKDStringBridge alias) {
            this.alias = alias;
        }

        public String getAlias() {
            return alias.loadKDString();
        }
    }
}
