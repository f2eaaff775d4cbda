/*
 * Bean for one deduction rule: its order, the case it covers, the percentage of the item's score
 * deducted and whether the item then counts as passed. The nested enum maps string codes "0" to
 * "3" to those cases.
 */
package kd.data.idi.data;

/**
 * 通用扣分项配置：某种情况下扣除检查项分数的比例，以及是否视为通过
 */
public class DeductionGradeConfig {

    /**
     * 序号
     */
    private int seq;

    /**
     * 扣分项
     */
    private DeductionGradeItem item;

    /**
     * 扣分比例，0-100
     */
    private int percent;

    /**
     * 是否视为通过
     */
    private boolean pass;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public DeductionGradeItem getItem() {
        return item;
    }

    public void setItem(DeductionGradeItem item) {
        this.item = item;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Accepts any int; the 0-100 range is not enforced here.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    /**
     * Each constant carries a string code, and the static lookup below turns a stored code back
     * into its constant.
     */
    public enum DeductionGradeItem {
        /** 启动条件不满足 */
        STARTCONDITION_NOTMATCH("0"),
        /** 无关联单据 */
        NO_BILL("1"),
        /** 无发票 */
        NO_INVOICE("2"),
        /** 未命中任何规则 */
        NO_MATCH_RULE("3");

        private final String type;

        DeductionGradeItem(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Matches against each item's own code: "2" gives NO_INVOICE, while null or an unknown
         * code gives null.
         */
        public static DeductionGradeItem convertFromMatchType(String type) {
            if (type != null) {
                for (DeductionGradeItem e : DeductionGradeItem.values()) {
                    if (type.equals(e.type)) {
                        return e;
                    }
                }
            }
            return null;
        }
    }
}
