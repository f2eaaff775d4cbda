/*
 * Pairs one area with the decision results produced for it.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 分区执行结果
 */
public class AreaResult {

    private Area area;

    private List<DecisionResult> decisionResults;

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public List<DecisionResult> getDecisionResults() {
        return decisionResults;
    }

    public void setDecisionResults(List<DecisionResult> decisionResults) {
        this.decisionResults = decisionResults;
    }

    /**
     * Creates the list lazily, so getDecisionResults returns null until a result is added or a
     * list is set; results keep their insertion order.
     */
    public void addDecisionResult(DecisionResult decisionResult) {
        if (decisionResults == null) {
            decisionResults = new ArrayList<>(4);
        }
        decisionResults.add(decisionResult);
    }
}
