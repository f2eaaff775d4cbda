/*
 * Plain holder for a titled statistics block: a boolean flag, column headers and rows of cell
 * values, all set by callers with no checks.
 */
package kd.data.idi.data.show;

import java.util.List;

/**
 * 统计表格展现模型
 */
public class StatisticModel {

    private String title;
    private boolean table;
    private List<String> headList;
    /**
     * Each inner list is one row of cells; nothing in this class ties its length to headList.
     */
    private List<List<Object>> tableData;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTable() {
        return table;
    }

    public void setTable(boolean table) {
        this.table = table;
    }

    public List<String> getHeadList() {
        return headList;
    }

    public void setHeadList(List<String> headList) {
        this.headList = headList;
    }

    public List<List<Object>> getTableData() {
        return tableData;
    }

    public void setTableData(List<List<Object>> tableData) {
        this.tableData = tableData;
    }
}
