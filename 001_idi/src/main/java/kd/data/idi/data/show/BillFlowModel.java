/*
 * Holds a card's bill-flow section: a title row, an ordered list of table-line nodes and a
 * decision id; a non-null instance stored in CardModel makes CardModel.isEmpty return false.
 */
package kd.data.idi.data.show;

import java.util.List;

public class BillFlowModel {
    private CardRowModel title;
    private List<TableLineNodeModel> tableLineNodeList;
    private String decisionId;

    public CardRowModel getTitle() {
        return title;
    }

    public void setTitle(CardRowModel title) {
        this.title = title;
    }

    public List<TableLineNodeModel> getTableLineNodeList() {
        return tableLineNodeList;
    }

    public void setTableLineNodeList(List<TableLineNodeModel> tableLineNodeList) {
        this.tableLineNodeList = tableLineNodeList;
    }

    public String getDecisionId() {
        return decisionId;
    }

    public void setDecisionId(String decisionId) {
        this.decisionId = decisionId;
    }
}
