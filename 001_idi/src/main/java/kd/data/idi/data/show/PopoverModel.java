/*
 * Collects popover content as an ordered list of rows. The timeline node list is set as a whole
 * and stays null unless a caller assigns it.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.List;

/**
 * 悬浮框：若干行，或一条时间线
 */
public class PopoverModel {

    private List<PopoverRowModel> popoverItemList = new ArrayList<>();
    /**
     * Unlike the row list this is not pre-initialized, so readers must handle null.
     */
    private List<TableLineNodeModel> tableLineNodeList;

    public void addRowItem(PopoverRowModel row) {
        popoverItemList.add(row);
    }

    public List<PopoverRowModel> getPopoverItemList() {
        return popoverItemList;
    }

    public List<TableLineNodeModel> getTableLineNodeList() {
        return tableLineNodeList;
    }

    public void setTableLineNodeList(List<TableLineNodeModel> tableLineNodeList) {
        this.tableLineNodeList = tableLineNodeList;
    }
}
