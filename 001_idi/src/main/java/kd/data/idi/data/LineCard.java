/*
 * Card shown under a timeline node, holding a list of labels and a list of rows. Both lists start
 * empty, so the add methods work at once; a setter replaces a list, and later adds go to the
 * replacement.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 时间线节点下的卡片：左侧为字段名，右侧为对应行的值
 */
public class LineCard {

    private List<HoverContent> leftText = new ArrayList<>();
    private List<List<HoverContent>> rightText = new ArrayList<>();

    public List<HoverContent> getLeftText() {
        return leftText;
    }

    public void setLeftText(List<HoverContent> leftText) {
        this.leftText = leftText;
    }

    public void addLeftText(HoverContent content) {
        leftText.add(content);
    }

    public List<List<HoverContent>> getRightText() {
        return rightText;
    }

    public void setRightText(List<List<HoverContent>> rightText) {
        this.rightText = rightText;
    }

    /**
     * Appends one whole row; the row list is kept as passed.
     */
    public void addRightText(List<HoverContent> contents) {
        rightText.add(contents);
    }
}
