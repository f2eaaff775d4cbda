/*
 * Base of the displayable items. Each subclass shown here fills the protected type in its
 * constructor, and styles and an optional popover are attached later through the shared setters.
 */
package kd.data.idi.data.show;

import java.util.HashMap;
import java.util.Map;

/**
 * 前端展现项：类型、样式及悬浮框
 */
public abstract class ItemModel {

    protected String type;
    private Map<String, String> itemStyle;
    private PopoverModel popover;

    public String getType() {
        return type;
    }

    public void addItemStyle(String key, String val) {
        // The map is created lazily, so getItemStyle returns null until the first style is added.
        if (null == itemStyle) {
            itemStyle = new HashMap<>();
        }
        itemStyle.put(key, val);
    }

    public Map<String, String> getItemStyle() {
        return itemStyle;
    }

    public void setItemStyle(Map<String, String> itemStyle) {
        this.itemStyle = itemStyle;
    }

    public PopoverModel getPopover() {
        return popover;
    }

    public void setPopover(PopoverModel popover) {
        this.popover = popover;
    }
}
