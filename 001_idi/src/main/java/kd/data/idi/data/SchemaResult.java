/*
 * Result of running a schema: status, score, area results and the schema that ran. status starts
 * at the success constant, so a result counts as successful unless a caller sets another status;
 * score starts at 0, not -1.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 方案执行结果
 */
public class SchemaResult {

    /**
     * 方案状态，见 IDICoreConstant.SCHEMARESULT_STATUS_*
     */
    private String status = IDICoreConstant.SCHEMARESULT_STATUS_SUCCESS;

    /**
     * 得分，-1 表示不计分
     */
    private int score;

    private List<AreaResult> areaResults;

    private Schema schema;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public List<AreaResult> getAreaResults() {
        return areaResults;
    }

    public void setAreaResults(List<AreaResult> areaResults) {
        this.areaResults = areaResults;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
