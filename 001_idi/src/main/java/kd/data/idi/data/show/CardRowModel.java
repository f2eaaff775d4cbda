/*
 * One row of a display card, also used for carousel items and a bill-flow title. It holds a main
 * and a secondary description list of items, each with its own style map, plus an optional status
 * icon and attached relation items. Event, highlight, decision and rule fields are held as given.
 * Style maps and the data list are created by their add methods, so their getters return null
 * until the first add or setter call.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.data.idi.data.MobileRelationItem;

public class CardRowModel {

    /**
     * Style for the whole row, separate from the styles of the two descriptions.
     */
    private Map<String, String> rowStyle;
    /**主描述**/
    private List<ItemModel> mainDesc;
    /**主描述style**/
    private Map<String, String> mainStyle;
    /**次描述**/
    private List<ItemModel> secondDesc;
    /**次描述style**/
    private Map<String, String> secondStyle;
    /**状态标志**/
    private RowItemModel statusIcon;
    /**
     * Filled one item at a time by addData or replaced whole by setDataList; addData appends to
     * whatever list is held, including one given to the setter.
     */
    private List<MobileRelationItem> dataList;
    /**显示类型*/
    private Integer detailDisplayType;
    /**
     * Event name and arguments are plain strings held for the consumer; nothing in this class
     * reads them.
     */
    private String eventName;
    private String eventArgs;
    private String highLightAttr;
    /**
     * Decision id and rule number are carried as given; a decision id field also sits on the bill
     * flow, carousel and index models.
     */
    private String decisionId;
    private String ruleNo;

    public Map<String, String> getRowStyle() {
        return rowStyle;
    }

    public void setRowStyle(Map<String, String> rowStyle) {
        this.rowStyle = rowStyle;
    }

    /**
     * A repeated key replaces the earlier value, so the last call for a key wins; the main and
     * second style add methods behave the same way.
     */
    public void addRowStyle(String key, String val) {
        if (null == rowStyle) {
            rowStyle = new HashMap<>();
        }
        rowStyle.put(key, val);
    }

    public List<ItemModel> getMainDesc() {
        return mainDesc;
    }

    public void setMainDesc(List<ItemModel> mainDesc) {
        this.mainDesc = mainDesc;
    }

    public List<ItemModel> getSecondDesc() {
        return secondDesc;
    }

    public void setSecondDesc(List<ItemModel> secondDesc) {
        this.secondDesc = secondDesc;
    }

    public void addMainStyle(String key, String val) {
        if (null == mainStyle) {
            mainStyle = new HashMap<>();
        }
        mainStyle.put(key, val);
    }

    public Map<String, String> getMainStyle() {
        return mainStyle;
    }

    public void setMainStyle(Map<String, String> mainStyle) {
        this.mainStyle = mainStyle;
    }

    public void addSecondStyle(String key, String val) {
        if (null == secondStyle) {
            secondStyle = new HashMap<>();
        }
        secondStyle.put(key, val);
    }

    public Map<String, String> getSecondStyle() {
        return secondStyle;
    }

    public void setSecondStyle(Map<String, String> secondStyle) {
        this.secondStyle = secondStyle;
    }

    public RowItemModel getStatusIcon() {
        return statusIcon;
    }

    public void setStatusIcon(RowItemModel statusIcon) {
        this.statusIcon = statusIcon;
    }

    public List<MobileRelationItem> getDataList() {
        return dataList;
    }

    public void setDataList(List<MobileRelationItem> dataList) {
        this.dataList = dataList;
    }

    public void addData(MobileRelationItem data) {
        if (null == dataList) {
            dataList = new ArrayList<>();
        }
        dataList.add(data);
    }

    public Integer getDetailDisplayType() {
        return detailDisplayType;
    }

    public void setDetailDisplayType(Integer detailDisplayType) {
        this.detailDisplayType = detailDisplayType;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }

    public void setEventArgs(String eventArgs) {
        this.eventArgs = eventArgs;
    }

    public String getHighLightAttr() {
        return highLightAttr;
    }

    public void setHighLightAttr(String highLightAttr) {
        this.highLightAttr = highLightAttr;
    }

    public String getDecisionId() {
        return decisionId;
    }

    public void setDecisionId(String decisionId) {
        this.decisionId = decisionId;
    }

    public String getRuleNo() {
        return ruleNo;
    }

    public void setRuleNo(String ruleNo) {
        this.ruleNo = ruleNo;
    }
}
