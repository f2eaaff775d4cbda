/*
 * Describes one card row as a text title on the left and an ordered list of items on the right,
 * with separate style maps for the row, the left side and the right side. The style adders go
 * through TableLineNodeModel.put, which creates the map on first use and returns it, so each field
 * must be reassigned with the result.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 卡片中的一行：左侧标题，右侧若干值
 */
public class LineCardRowModel {

    private Map<String, String> rowStyle;
    private Map<String, String> leftStyle;
    private Map<String, String> rightStyle;
    private TextItemModel leftModel;
    /**
     * Accepts any ItemModel subtype and keeps insertion order; it starts empty, while the style
     * maps start null.
     */
    private List<ItemModel> rightModels = new ArrayList<>();

    public void addRowStyle(String key, String val) {
        rowStyle = TableLineNodeModel.put(rowStyle, key, val);
    }

    public Map<String, String> getRowStyle() {
        return rowStyle;
    }

    public void addLeftStyle(String key, String val) {
        leftStyle = TableLineNodeModel.put(leftStyle, key, val);
    }

    public Map<String, String> getLeftStyle() {
        return leftStyle;
    }

    public void addRightStyle(String key, String val) {
        rightStyle = TableLineNodeModel.put(rightStyle, key, val);
    }

    public Map<String, String> getRightStyle() {
        return rightStyle;
    }

    public TextItemModel getLeftModel() {
        return leftModel;
    }

    public void setLeftModel(TextItemModel leftModel) {
        this.leftModel = leftModel;
    }

    public void addRightModels(ItemModel model) {
        rightModels.add(model);
    }

    public List<ItemModel> getRightModels() {
        return rightModels;
    }
}
