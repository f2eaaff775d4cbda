/*
 * Carries what the front end renders for a decision result: hover text, rows of hover content, an
 * optional table layout with head titles, bottom messages and free-form parameters. Each
 * addHoverContent call appends one row, creating the row list on first use. getCustomParamMap
 * likewise creates its map on first access, so callers can put entries straight away.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecisionFrontEndResult {
    /**
     * 前端展示的悬浮文本
     */
    private String hoverText;

    /**
     * 第一层list 用于区分每行展示
     * 第二层为该行的悬浮内容
     */
    private List<List<HoverContent>> hoverContent;

    /**
     * 前端展示是否为表格样式
     */
    private boolean tableStyle;

    /**
     * 表头标题
     */
    private List<String> headTitleList;

    /**
     * 自定义参数
     */
    private Map<String, Object> customParamMap;

    /**
     * 底部展示信息
     */
    private List<String> buttomMsgList;

    public String getHoverText() {
        return hoverText;
    }

    public void setHoverText(String hoverText) {
        this.hoverText = hoverText;
    }

    public List<List<HoverContent>> getHoverContent() {
        return hoverContent;
    }

    /**
     * 每个元素为一行内容
     */
    public void setHoverContent(List<List<HoverContent>> hoverContent) {
        this.hoverContent = hoverContent;
    }

    public void setTableStyle(boolean tableStyle) {
        this.tableStyle = tableStyle;
    }

    public boolean isTableStyle() {
        return tableStyle;
    }

    /**
     * 添加一行悬浮内容
     */
    public void addHoverContent(HoverContent... content) {
        // Creates the outer list lazily, so a result with no rows keeps hoverContent null.
        if (hoverContent == null) {
            hoverContent = new ArrayList<>();
        }
        // Arrays.asList returns a fixed-size list backed by the varargs array, so calling add on
        // this row later throws UnsupportedOperationException.
        hoverContent.add(Arrays.asList(content));
    }

    public void addHoverContent(List<HoverContent> contentList) {
        if (hoverContent == null) {
            hoverContent = new ArrayList<>();
        }
        // Stores the caller's list itself, so later changes to it appear in this row.
        hoverContent.add(contentList);
    }

    public List<String> getHeadTitleList() {
        return headTitleList;
    }

    public void setHeadTitleList(List<String> headTitleList) {
        this.headTitleList = headTitleList;
    }

    public Map<String, Object> getCustomParamMap() {
        // Never returns null after this, even when setCustomParamMap was given null. The 8 is only
        // an initial capacity.
        if(customParamMap == null){
            customParamMap = new HashMap<>(8);
        }
        return customParamMap;
    }

    public void setCustomParamMap(Map<String, Object> customParamMap) {
        this.customParamMap = customParamMap;
    }

    public List<String> getButtomMsgList() {
        return buttomMsgList;
    }

    public void setButtomMsgList(List<String> buttomMsgList) {
        this.buttomMsgList = buttomMsgList;
    }
}
