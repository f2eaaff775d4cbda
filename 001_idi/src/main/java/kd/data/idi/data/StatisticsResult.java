/*
 * Table result of a statistics check: two display flags, a list of titles and rows of untyped
 * cells. Both flags default to false and both lists to null until set.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 统计类（数据统计、账表查询）检查项的表格结果
 */
public class StatisticsResult {

    /**
     * 是否以首行为表头
     */
    private boolean headMode;
    /**
     * 是否不以表格展示
     */
    private boolean notTable;
    private List<String> titleList;
    /**
     * Each inner list is one row; cells are Object, so renderers must handle mixed value types.
     */
    private List<List<Object>> dataTable;

    public boolean isHeadMode() {
        return headMode;
    }

    public void setHeadMode(boolean headMode) {
        this.headMode = headMode;
    }

    public boolean isNotTable() {
        return notTable;
    }

    public void setNotTable(boolean notTable) {
        this.notTable = notTable;
    }

    public List<String> getTitleList() {
        return titleList;
    }

    public void setTitleList(List<String> titleList) {
        this.titleList = titleList;
    }

    public List<List<Object>> getDataTable() {
        return dataTable;
    }

    public void setDataTable(List<List<Object>> dataTable) {
        this.dataTable = dataTable;
    }
}
