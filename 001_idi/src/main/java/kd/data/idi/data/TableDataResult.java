/*
 * Table result with a title, rows of contents and a popover list. The lists start empty so addData
 * and addPopover work at once; the setters replace them, and the getters return the live lists, so
 * caller edits show here.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格结果：每行数据及其悬浮提示
 */
public class TableDataResult {

    private String title;
    private List<List<HoverContent>> data = new ArrayList<>();
    private List<HoverContent> popover = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<List<HoverContent>> getData() {
        return data;
    }

    public void setData(List<List<HoverContent>> data) {
        this.data = data;
    }

    public void addData(List<HoverContent> row) {
        data.add(row);
    }

    public List<HoverContent> getPopover() {
        return popover;
    }

    public void setPopover(List<HoverContent> popover) {
        this.popover = popover;
    }

    public void addPopover(HoverContent content) {
        popover.add(content);
    }
}
