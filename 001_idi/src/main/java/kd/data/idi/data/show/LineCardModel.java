/*
 * Holds the style map and the ordered rows of one card. Rows are appended in call order, and the
 * style map is created on the first add.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 时间线节点下的卡片展现模型
 */
public class LineCardModel {

    private Map<String, String> lineCardStyle;
    private List<LineCardRowModel> lineRows = new ArrayList<>();

    public void addLineCardStyle(String key, String val) {
        // Because of lazy creation, getLineCardStyle returns null while no style has been set, and
        // a repeated key overwrites the earlier value.
        if (null == lineCardStyle) {
            lineCardStyle = new HashMap<>();
        }
        lineCardStyle.put(key, val);
    }

    public Map<String, String> getLineCardStyle() {
        return lineCardStyle;
    }

    public void addlineRows(LineCardRowModel row) {
        lineRows.add(row);
    }

    public List<LineCardRowModel> getLineRows() {
        return lineRows;
    }
}
