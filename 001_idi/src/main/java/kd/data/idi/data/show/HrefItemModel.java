/*
 * Keeps the visible text of a clickable item and the map that goes with it. The constructor stores
 * both as given and tags the item with the href type string.
 */
package kd.data.idi.data.show;

import java.util.Map;

/**
 * 超链接展现item，点击时把 data 回传前端事件（事件名为 data 中的 action）
 */
public class HrefItemModel extends ItemModel {

    private String content;
    private Map<String, Object> data;

    public HrefItemModel(String content, Map<String, Object> data) {
        this.content = content;
        this.data = data;
        this.type = ItemTypeEnum.HREF.getType();
    }

    public String getContent() {
        return content;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
