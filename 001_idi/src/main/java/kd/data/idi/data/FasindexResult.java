/*
 * Result of an indicator query: a title and a list of cards, each card holding one value, its
 * value type and the dimension rows that qualify it.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 指标查询结果
 */
public class FasindexResult {

    private String title;
    private List<FasindexCardDataResult> cardData;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<FasindexCardDataResult> getCardData() {
        return cardData;
    }

    public void setCardData(List<FasindexCardDataResult> cardData) {
        this.cardData = cardData;
    }

    /**
     * 一个指标值及其维度
     */
    public static class FasindexCardDataResult {

        private FasindexConfig.ValueTypeEnum valueType;
        /**
         * Typed as Object, so any number or text is accepted; valueType tells how it is to be
         * shown.
         */
        private Object value;
        private List<FasindexRow> dimension;

        public FasindexConfig.ValueTypeEnum getValueType() {
            return valueType;
        }

        public void setValueType(FasindexConfig.ValueTypeEnum valueType) {
            this.valueType = valueType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public List<FasindexRow> getDimension() {
            return dimension;
        }

        public void setDimension(List<FasindexRow> dimension) {
            this.dimension = dimension;
        }
    }

    /**
     * 维度名与维度值
     */
    public static class FasindexRow {
        /**
         * Public fields with no accessors; both are Object, so callers read and write them
         * directly without any conversion.
         */
        public Object displayDimension;
        public Object value;
    }
}
