/*
 * Keeps the items of one popover row in the order they were added, plus an optional style map
 * created on the first addPopoverRowStyle call.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 悬浮框中的一行
 */
public class PopoverRowModel {

    private List<ItemModel> popoverRow = new ArrayList<>();
    private Map<String, String> popoverRowStyle;

    public void addItem(ItemModel item) {
        popoverRow.add(item);
    }

    public List<ItemModel> getPopoverRow() {
        return popoverRow;
    }

    public void addPopoverRowStyle(String key, String val) {
        // Until the first call, getPopoverRowStyle returns null; a later put with the same key
        // replaces the earlier value.
        if (null == popoverRowStyle) {
            popoverRowStyle = new HashMap<>();
        }
        popoverRowStyle.put(key, val);
    }

    public Map<String, String> getPopoverRowStyle() {
        return popoverRowStyle;
    }
}
