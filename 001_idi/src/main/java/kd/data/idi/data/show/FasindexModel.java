/*
 * Index-data model for a card: a title, rows of table data and a decision id; CardModel collects
 * these through addFasindexModel.
 */
package kd.data.idi.data.show;

import java.util.List;

/**
 * 指标数据模型
 */
public class FasindexModel {

    private String title;
    private List<FasindexTableDataModel> tableData;
    private String decisionId;

    public FasindexModel() {

    }

    /**
     * Stores the given list reference as is, so later changes to that list show through
     * getTableData; decisionId stays null.
     */
    public FasindexModel(String title, List<FasindexTableDataModel> tableData) {
        this.title = title;
        this.tableData = tableData;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<FasindexTableDataModel> getTableData() {
        return tableData;
    }

    public void setTableData(List<FasindexTableDataModel> tableData) {
        this.tableData = tableData;
    }

    public String getDecisionId() {
        return decisionId;
    }

    public void setDecisionId(String decisionId) {
        this.decisionId = decisionId;
    }
}
