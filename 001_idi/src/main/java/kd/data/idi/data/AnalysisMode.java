/*
 * Two analysis modes, each tied to a fixed string code: "0" for scoring and "1" for non-scoring.
 */
package kd.data.idi.data;

/**
 * 分析模式：计分 / 不计分
 */
public enum AnalysisMode {
    /** 计分模式 */
    SCORE("0"),
    /** 不计分模式 */
    NOSCORE("1");

    private final String type;

    AnalysisMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
